/*
 * Custom view that draws a battery percentage as concentric circles sized to the smaller side of
 * the view. setValue stores the level and asks for a redraw, while the width and colour setters
 * only store their values, which take effect on the next draw. onDraw derives every dimension from
 * one unit, a thousandth of that side, so the drawing scales with whatever view or bitmap it is
 * drawn into.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A battery level as a circle: a background disc, an inner ring, an arc of the level from 12
 * o'clock, an outer ring and the percentage in the middle. Widths are in thousandths of the
 * circle's diameter.
 */
public class BatteryCircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    /**
     * The level drawn, expected from 0 to 100; the arc sweeps 3.6 degrees per percent.
     */
    private int value;
    private int textColor = Color.WHITE;
    private int innerCircleWidth = 100;
    private int innerCircleColor = Color.GRAY;
    private int outerCircleWidth = 10;
    private int percentageCircleWidth = 100;
    /**
     * Fill inside the rings; it stays 0, a fully transparent colour, until it is set.
     */
    private int innerCircleBgColor;

    public BatteryCircleView(Context context) {
        super(context);
    }

    public BatteryCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param percent the level, 0 to 100
     */
    public void setValue(int percent) {
        value = percent;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getInnerCircleWidth() {
        return innerCircleWidth;
    }

    public void setInnerCircleWidth(int innerCircleWidth) {
        this.innerCircleWidth = innerCircleWidth;
    }

    public int getInnerCircleColor() {
        return innerCircleColor;
    }

    public void setInnerCircleColor(int innerCircleColor) {
        this.innerCircleColor = innerCircleColor;
    }

    public int getOuterCircleWidth() {
        return outerCircleWidth;
    }

    public void setOuterCircleWidth(int outerCircleWidth) {
        this.outerCircleWidth = outerCircleWidth;
    }

    public int getPercentageCircleWidth() {
        return percentageCircleWidth;
    }

    public void setPercentageCircleWidth(int percentageCircleWidth) {
        this.percentageCircleWidth = percentageCircleWidth;
    }

    public int getInnerCircleBgColor() {
        return innerCircleBgColor;
    }

    public void setInnerCircleBgColor(int innerCircleBgColor) {
        this.innerCircleBgColor = innerCircleBgColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A view drawn straight to a bitmap has no size of its own: the canvas gives it.
        float width = getWidth() > 0 ? getWidth() : canvas.getWidth();
        float height = getHeight() > 0 ? getHeight() : canvas.getHeight();
        float size = Math.min(width, height);
        // For a 500 px square the unit is 0.5 px, so the default outer ring of 10 is 5 px and the
        // 100-wide rings are 50 px.
        float unit = size / 1000;
        float outer = outerCircleWidth * unit;
        // The centre line of the inner ring and of the arc, inside the outer ring.
        float radius = size / 2 - outer - Math.max(innerCircleWidth, percentageCircleWidth) * unit / 2;
        // This is the square for the oval and the arc, centred in the view even when the view is
        // not square. With size 500 and the defaults, the radius is 250 - 5 - 25 = 220, so the 50
        // px stroke spans 195 to 245 from the centre.
        ring.set(width / 2 - radius, height / 2 - radius, width / 2 + radius, height / 2 + radius);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(innerCircleBgColor);
        // The disc is filled out to the centre line of the ring, so the inner half of the ring
        // stroke drawn next covers its edge.
        canvas.drawCircle(width / 2, height / 2, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(innerCircleColor);
        paint.setStrokeWidth(innerCircleWidth * unit);
        canvas.drawOval(ring, paint);

        paint.setColor(textColor);
        paint.setStrokeWidth(percentageCircleWidth * unit);
        // The arc starts at -90 degrees, which is 12 o'clock, and sweeps clockwise; 75 percent
        // sweeps 270 degrees, ending at 9 o'clock.
        canvas.drawArc(ring, -90, value * 3.6f, false, paint);

        paint.setStrokeWidth(outer);
        // It is still in the text colour set for the arc. The radius (size - outer) / 2 puts the
        // stroke's outer edge exactly at half the smaller side, so the ring is never clipped.
        canvas.drawCircle(width / 2, height / 2, (size - outer) / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 5);
        // The text size is a fifth of the side, 100 px for a 500 px view. Lowering the baseline by
        // a third of that puts the digits roughly at the vertical centre.
        canvas.drawText(value + "%", width / 2, height / 2 + paint.getTextSize() / 3, paint);
    }
}
