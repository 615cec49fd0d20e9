/*
 * Scrolling line graph fed from other threads. addValue appends under the list's lock, trims the
 * list to what the current width can show, grows the scale unless it is fixed, and posts a redraw.
 * onDraw runs on the UI thread and takes the same lock while it builds a closed path: it rises
 * from the bottom edge, passes through each sample and drops back down. It draws a quarter grid,
 * fills the path and then strokes it.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Graph of the latest samples, oldest on the left, from 0 at the bottom to scale at the top.
 */
public class MonitorView extends View {

    public enum LabelType {
        RATE
    }

    /**
     * Oldest first; the sampler threads append to it while the UI thread draws it.
     */
    public List<Float> values = Collections.synchronizedList(new ArrayList<Float>());
    /**
     * The value drawn at the top edge; larger values are clipped to it when drawn.
     */
    public double scale = 100;
    /**
     * When false, the scale rises to the largest value added.
     */
    public boolean fixedScale;

    private boolean drawBorders;
    private LabelType labelType;
    /**
     * Horizontal distance between neighbouring samples: 4 dp converted to pixels once, at
     * construction.
     */
    private final float step;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Path path = new Path();

    public MonitorView(Context context) {
        this(context, null);
    }

    public MonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        step = dpToPx(4, res);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(2, res));
        linePaint.setColor(res.getColor(R.color.lineColor));
        fillPaint.setColor(res.getColor(R.color.fillColor));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(res.getColor(R.color.gridColor));
        gridPaint.setTextSize(dpToPx(12, res));
    }

    /**
     * Converts dp to pixels with the display density; at density 2, 4 dp is 8 px.
     */
    public static float dpToPx(float dp, Resources res) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    public void setDrawBorders(boolean drawBorders) {
        this.drawBorders = drawBorders;
    }

    public void setLabelType(LabelType labelType) {
        this.labelType = labelType;
    }

    /**
     * Appends the value and drops the oldest ones that no longer fit the width.
     */
    public void addValue(float value, boolean redraw) {
        synchronized (values) {
            values.add(value);
            // On a 400 px wide view with an 8 px step, 51 values fit, counting one at each edge.
            int fit = (int) (getWidth() / step) + 1;
            // Before layout the width is 0 and nothing is dropped, so values added early stay
            // until the first call made after layout.
            while (getWidth() > 0 && values.size() > fit) {
                values.remove(0);
            }
        }
        // Nothing in this class lowers the scale again, so one spike keeps the graph scaled to it.
        if (!fixedScale && value > scale) {
            scale = value;
        }
        if (redraw) {
            // postInvalidate, unlike invalidate, may be called from a thread other than the UI
            // thread.
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(0, height * i / 4, width, height * i / 4, gridPaint);
        }
        if (drawBorders) {
            canvas.drawRect(0, 0, width - 1, height - 1, gridPaint);
        }
        path.reset();
        synchronized (values) {
            // The newest value sits at the right edge.
            float x = width - (values.size() - 1) * step;
            path.moveTo(x, height);
            for (Float value : values) {
                // A value at or above scale reaches the top edge; half of scale is drawn at height
                // / 2.
                path.lineTo(x, height - (float) (Math.min(value, scale) / scale) * height);
                x += step;
            }
            // The path drops to the bottom at the last sample's x, so the fill has a floor under
            // the line.
            path.lineTo(x - step, height);
        }
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, linePaint);
        if (labelType == LabelType.RATE) {
            // The scale is shown as a rate at the top left, 4 px in and one text height down, so
            // the text stays inside the view.
            canvas.drawText(FormatUtils.formatValue(scale, getContext()) + "/s", 4,
                    gridPaint.getTextSize(), gridPaint);
        }
    }
}
