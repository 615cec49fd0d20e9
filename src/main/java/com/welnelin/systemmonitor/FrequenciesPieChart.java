/*
 * Draws a ring chart of slices, each arc sweeping percent × 3.6 degrees clockwise from the top,
 * and writes the selected slice's name, percentage and description in the center. setSlices keeps
 * the caller's list and derives the gap between arcs from the slice with the smallest value;
 * setSelected picks the highlighted slice. onDraw computes two concentric bounds from the view
 * size, then walks the slices in list order, advancing the start angle and color index together,
 * so a slice's list position decides both its colors and whether it is selected. onMeasure forces
 * a square sized by the smaller measured side.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FrequenciesPieChart extends View {

    /**
     * Held by reference, not copied; onDraw walks it in list order.
     */
    private List<Slice> slices;

    private Paint sliceRingPaint;
    private Paint labelPaint;
    private RectF outerBounds;
    private Paint trackRingPaint;
    private RectF innerBounds;
    /**
     * Degrees left empty between neighbouring arcs: 0 with no slices, otherwise between 1 and 4.
     */
    private float sliceGap;

    private String smallFontFamily;

    /**
     * Color used for every arc and for the label when useSingleColor is set.
     */
    private int centerColor;
    private int backgroundFill;
    private boolean circleShape;

    public void setPaintBackground(boolean paintBackground) {
        this.paintBackground = paintBackground;
    }

    private boolean paintBackground;
    private float viewWidth;
    private float viewHeight;
    private Paint backgroundPaint;
    private Paint highlightRingPaint;

    private boolean useSingleColor;
    /**
     * List position of the highlighted slice; a negative index matches no slice.
     */
    private int selectedIndex;


    public FrequenciesPieChart(Context context) {
        super(context);
        initPaints(context);
    }

    public void setValues(List<Slice> values) {
       setSlices(values, 0, false);
    }


    /**
     * Stores the values, recomputes the arc gap and wraps selected into range; an empty list
     * leaves selectedIndex unchanged.
     */
    public final void setSlices(List<Slice> values, int selected, boolean redraw) {
        this.slices = values;

        if (this.slices.size() == 0) {
            sliceGap = 0;
        } else {
            // The smallest slice by value sets the gap: its sweep in degrees, clamped to 1..4. So
            // 0.5 % gives 1.8 and 5 % gives 4.
            sliceGap = Math.min(4, Math.max(1, Collections.min(slices).percent * 3.6f));
            // Wraps with %, so 7 with 3 slices selects index 1; negative values stay negative.
            selectedIndex = selected % values.size();
        }

        if (redraw) postInvalidate();
    }

    /**
     * Sum of the raw slice values; 0 for an empty list.
     */
    private long getValuesSum() {
        long sum = 0;
        for (Slice slice : slices) {
            sum += slice.value;
        }
        return sum;
    }

    public void setSelected(int index) {
        // With no slices, the selection resets to 0.
        selectedIndex = slices != null && slices.size() > 0 ? index % slices.size() : 0;
        postInvalidate();
    }

    /**
     * Six color pairs: the first color draws the slice arc, the second the outer track and the
     * selected label. Slices past the sixth reuse the pairs in order.
     */
    public static int[][] sliceColors = {
            {0xff33b5e5, 0xff0099cc},
            {0xff99cc00, 0xff669900},
            {0xffffbb33, 0xffff8800},
            {0xffff4444, 0xffcc0000},
            {0xffef67f1, 0xffff00ff},
            {0xffaa66cc, 0xff9933cc}
    };

    private void initPaints(Context context) {


        circleShape = true;
        backgroundFill = Color.TRANSPARENT;

        //noinspection unchecked
        slices = new LinkedList<>();
        Collections.sort(slices);

        // The slice arcs use an 18 dp stroke, the highlight paint 20 dp and the outer track around
        // the selected slice 5 dp.
        sliceRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sliceRingPaint.setStyle(Paint.Style.STROKE);
        sliceRingPaint.setStrokeWidth(MonitorView.dpToPx(18f, context.getResources()));

        highlightRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        highlightRingPaint.setStyle(Paint.Style.STROKE);
        highlightRingPaint.setStrokeWidth(MonitorView.dpToPx(20f, context.getResources()));

        trackRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackRingPaint.setStyle(Paint.Style.STROKE);
        trackRingPaint.setStrokeWidth(MonitorView.dpToPx(5f, context.getResources()));

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(MonitorView.dpToPx(20f, context.getResources()));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        // get the color used for labels throughout the UI
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // Red is the fallback when the theme has no primary text color.
        labelPaint.setColor(a.getColor(0, Color.RED));
        a.recycle();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.argb(255, 255, 255, 255));
        smallFontFamily = "sans-serif-thin";

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Uses the smaller spec size for both sides, whatever the spec mode, so the chart stays
        // square.
        int size = Math.min(widthSize, heightSize);

        setMeasuredDimension(size, size);
    }

    public FrequenciesPieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);


    }

    public FrequenciesPieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Nothing at all is drawn, background included, when there are no slices.
        if (slices.size() == 0) return;

        viewWidth = getWidth() > 1 ? getWidth() : canvas.getWidth();
        viewHeight = getHeight() > 1 ? getHeight() : canvas.getHeight();
        float radiusFactor = 0.48f;


        // bounds
        float radius = radiusFactor * Math.min(viewWidth, viewHeight);
        float cx = (viewWidth) / 2;
        float cy = (viewHeight) / 2;
        // Half the track stroke; insetting by it keeps the 5 dp track inside the radius. For a 400
        // px view at 1 px per dp, the radius is 192, the outer bounds half-size 189.5 and the
        // inner one 192 - 23.5 = 168.5.
        float strokeSize = trackRingPaint.getStrokeWidth() / 2;
        if (outerBounds == null) outerBounds = new RectF();
        outerBounds.top = cy - (radius - strokeSize);
        outerBounds.bottom = cy + (radius - strokeSize);
        outerBounds.left = cx - (radius - strokeSize);
        outerBounds.right = cx + (radius - strokeSize);
        // The inner ring is inset past the track and half the slice stroke, plus a 12 dp gap, so
        // the two rings do not touch.
        float innerInsetSize = strokeSize + sliceRingPaint.getStrokeWidth() / 2;
        innerInsetSize += MonitorView.dpToPx(12, getResources());

        if (innerBounds == null)
            innerBounds = new RectF();
        innerBounds.top = cy - radius + innerInsetSize;
        innerBounds.bottom = cy + radius - innerInsetSize;
        innerBounds.left = cx - radius + innerInsetSize;
        innerBounds.right = cx + radius - innerInsetSize;

        // draw background if necessary
        if (backgroundFill != Color.TRANSPARENT) {

            backgroundPaint.setColor(backgroundFill);
            if (circleShape) {
                canvas.drawCircle(cx, cy, radius, backgroundPaint);
            } else {
                canvas.drawRect(outerBounds, backgroundPaint);
            }
        }

        int colorIndex = 0;

        // first draw the slices
        float startAngle = -90;

        // -90 degrees is the top, and Canvas arcs sweep clockwise from there.
        for (Slice slice : slices) {
            float angle = slice.percent * 3.6f;

            int highColor;
            if (useSingleColor) {
                highColor = centerColor;
            } else {
                highColor = sliceColors[colorIndex % sliceColors.length][0];
            }

            int trackColor;
            if (useSingleColor) {
                trackColor = centerColor;
            } else {
                trackColor = sliceColors[colorIndex % sliceColors.length][1];
            }


            sliceRingPaint.setColor(highColor);
            highlightRingPaint.setColor(highColor);

            trackRingPaint.setColor(trackColor);

            // Half the gap is added to the start and taken off the sweep, so each arc leaves space
            // before it. Arcs of 1 degree or less are not drawn, but they still advance the angle
            // and the color index.
            float sliceGapWeight = 0.5f * sliceGap;
            if (angle > 1)
                canvas.drawArc(innerBounds, startAngle + sliceGapWeight, angle - sliceGapWeight, false, sliceRingPaint);

            // Only the selected slice gets the outer track arc and the center text, drawn in its
            // track color.
            if (selectedIndex == colorIndex) {
                String percentage = FormatUtils.formatPercent(slice.percent);
                String label = slice.name;
                String description = slice.description;
                float percentTxtSize = 0.25f * viewHeight;
                float nameSize = 0.1f * viewHeight;
                float descriptionSize = nameSize;


                // Vertical layout around cy, for a 400 px tall view: the percent text is 100 px
                // and the name text 40 px. The name baseline is at cy + 78.3, the percentage 48 px
                // higher at cy + 30.3, and the description 90 px above that at cy - 59.7.
                float offset = (percentTxtSize + nameSize * 2) / 2.3f;
                float percentTxtOffset = cy + offset;

                if (angle > 1)
                    canvas.drawArc(outerBounds, startAngle + sliceGapWeight, angle - sliceGapWeight, false, trackRingPaint);

                labelPaint.setColor(trackColor);

                labelPaint.setTypeface(Typeface.create(smallFontFamily, Typeface.NORMAL));
                labelPaint.setTextSize(nameSize);
                // Shrinks the name in 0.1 px steps until it is no wider than the radius.
                while (labelPaint.measureText(label) > radius) {
                    labelPaint.setTextSize(labelPaint.getTextSize() - 0.1f);
                }
                canvas.drawText(label, cx, percentTxtOffset, labelPaint);

                percentTxtOffset -= nameSize * 1.2f;

                labelPaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
                labelPaint.setTextSize(percentTxtSize);
                canvas.drawText(percentage, cx, percentTxtOffset, labelPaint);

                labelPaint.setTypeface(Typeface.create(smallFontFamily, Typeface.NORMAL));
                labelPaint.setTextSize(descriptionSize);
                canvas.drawText(description, cx, percentTxtOffset - percentTxtSize * 0.9f, labelPaint);

            }

            colorIndex++;
            startAngle += angle;
        }
    }

    public void setSmallFont(String font) {
        smallFontFamily = font;
    }


    /**
     * Ordered by value alone, so Collections.min in setSlices finds the smallest value, not the
     * smallest percent. Comparing with anything other than a Slice throws ClassCastException.
     */
    public static final class Slice implements Comparable {
        /**
         * Percent share; times 3.6 gives degrees, so 25 is a quarter turn.
         */
        public float percent;
        public long value;
        public String description;
        public String name;

        @Override
        public final int compareTo(Object another) {
            long l = ((Slice) another).value;
            return value < l ? -1 : (value > l ? 1 : 0);
        }
    }
}
