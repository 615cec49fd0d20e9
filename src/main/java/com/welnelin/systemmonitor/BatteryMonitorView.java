/*
 * Draws a battery history chart on an Android view, as a filled area with a line over it, and can
 * add a faded predicted continuation. Callers pass samples through setValues and predictions
 * through setPredictionArray. onDraw works out the plot size, a five-segment time scale and the x
 * position of the newest sample, then draws the grid. It calls drawSeries twice, once filled and
 * once as a line, and then draws the time and date labels below the plot. drawSeries reads fields
 * that only onDraw sets (canvas, startX, margin, segmentDuration, chartHeight, chartWidth), so it
 * must run after them in the same draw. The zoom and pan methods only change scrollOffset or
 * panOffset and request a redraw.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welnelin.systemmonitor.battery.BatteryEntry;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.util.FormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BatteryMonitorView extends View {

    /**
     * Plot height in pixels: the view height minus 2.5 text heights, which leaves room for the two
     * label rows underneath. It is set on each draw.
     */
    private float chartHeight;
    /**
     * Plot width in pixels after the scale label column is subtracted.
     */
    private int chartWidth;
    /**
     * The canvas of the current onDraw call, kept here so drawSeries can draw on it.
     */
    private Canvas canvas;
    private Paint linePaint;
    private Paint textPaint;
    private Paint gridPaint;
    private Paint borderPaint;
    private Paint fillPaint;
    private Paint overlayPaint;
    /**
     * Public and replaceable. setValues copies into this list rather than replacing it, and the
     * drawing code treats the last element as the newest sample.
     */
    public List<BatteryEntry> samples;


    /**
     * Visible time range in milliseconds: the preferred hour count times 3,600,000.
     */
    private long visibleRangeMillis;


    /**
     * Milliseconds from the first sample to the last prediction, or to the last sample when there
     * are no predictions.
     */
    private long dataSpanMillis;
    /**
     * X of the pan reference time. With panOffset at zero, the newest sample is drawn here.
     */
    private float startX;
    /**
     * X of the last point drawn by drawSeries; the prediction path starts from it.
     */
    private float lastX;
    /**
     * Width of the scale label column, zero unless showScale is set; the plot is shifted right by
     * this width.
     */
    public float labelAreaWidth;

    /**
     * Extra milliseconds added to the five-segment span. zoomIn raises it and zoomOut lowers it.
     */
    private long scrollOffset;

    /**
     * Milliseconds covered by one grid segment of width margin.
     */
    private float segmentDuration;
    /**
     * Pixel width of one grid segment. It starts at 50 dp, but each draw resets it to a fifth of
     * chartWidth, so a value given to setMargin lasts only until the next draw.
     */
    private float margin;
    private float gridStartX;
    private int backgroundColor;
    public boolean showScale;

    public float scaleMax;
    private boolean customColors;
    public boolean unlicensed;
    public Rect textBounds;

    private Path path;
    /**
     * Pan amount in percent of one segment; each pan step moves the view by half a segment.
     */
    private float panOffset;
    private int colorScheme;
    /**
     * Predicted entries, drawn faded after the samples on the 0 to 100 scale.
     */
    private List<BatteryEntry> predictions;

    /**
     * Converts density-independent pixels to pixels; at a density factor of 2, 10 dp gives 20 px.
     */
    private static float dpToPx(float dp, Resources resources) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    public void setLineWidth(float dp) {
        linePaint.setStrokeWidth(dpToPx(dp, getResources()));
    }

    /**
     * Besides setting the size, re-measures the formatted 1000, used as the widest expected value
     * label, into textBounds and adds 16 dp of spare width.
     */
    public void setTextSize(int dp) {
        textPaint.setTextSize(dpToPx(dp, getResources()));

        String text = FormatUtils.formatValue(1000, getContext());
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        textBounds.right += dpToPx(16, getResources());
    }

    private void initPaints(Context c) {
        // Makes sure samples is non-null, so setValues and onDraw can use it without a check.
        if (samples == null) {
            samples = new ArrayList<>();
        }

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(c.getResources().getColor(R.color.lineColor));
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dpToPx(2f, c.getResources()));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(c.getResources().getColor(R.color.fillColor));
        fillPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(Color.argb(255, 120, 120, 120));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dpToPx(1f, c.getResources()));

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(Color.argb(120, 120, 120, 120));
        overlayPaint.setStyle(Paint.Style.FILL);

        gridPaint = new Paint();
        gridPaint.setAntiAlias(true);
        gridPaint.setColor(c.getResources().getColor(R.color.gridColor));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(dpToPx(10f, getResources()));


        // Theme preference 1 gives white labels and any other value gives black, replacing the
        // gray set just above.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs.getInt("theme", 0) == 1) {
            textPaint.setColor(0xFFFFFFFF);
        } else {
            textPaint.setColor(0xFF000000);
        }

        path = new Path();
        // Only the initial segment width; onDraw replaces it on every draw.
        margin = dpToPx(50f, getResources());
        backgroundColor = 0;
        textBounds = new Rect();

        // Pre-measures the formatted 1000 label plus 4 dp, the same measurement that setTextSize
        // repeats with 16 dp.
        String worstMax = FormatUtils.formatValue(1000, c);
        textPaint.getTextBounds(worstMax, 0, worstMax.length(
        ), textBounds);
        textBounds.right += dpToPx(4f, c.getResources());

        scrollOffset = 0;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public BatteryMonitorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

    public BatteryMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public BatteryMonitorView(Context context) {
        super(context);
        initPaints(context);
    }

    /**
     * Reads the visible range in hours from preferences, 12 when unset; onDraw multiplies it by
     * 3,600,000 ms.
     */
    private long getDefaultVisible() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        return p.getInt(getContext().getString(R.string.battery_visible_range_key), 12);
    }

    /**
     * Builds one path through the samples and draws it with the given paint. With fill true, the
     * path is closed down to the plot bottom to make an area; otherwise it stays an open line. It
     * needs a non-empty samples list and the geometry that onDraw sets first.
     */
    private void drawSeries(boolean fill, Paint paint) {

        // The path object is shared by both calls, so it is reset before each series.
        path.reset();

        boolean started = false, finished = false;
        BatteryEntry lastE = null;

        lastX = 0;

        // reference time that is mapped to startX
        long startMillis = (long) (samples.get(samples.size() - 1).time - 0.01 * panOffset * segmentDuration);
        for (BatteryEntry e : samples) {
            // skip values below 1 and, unless a scale is shown, repeated integer levels
            if (e.value >= 1 && (showScale || lastE == null || (int) lastE.value != (int) e.value)) {
                // Maps time to x as (time - startMillis) / segmentDuration * margin + startX. With
                // 4,320,000 ms segments and a 200 px margin, a sample 4,320,000 ms before
                // startMillis lands 200 px left of startX. A panOffset of 50 moves startMillis
                // half a segment back, which shifts every point 100 px right.
                lastX = e.time - startMillis;
                lastX /= segmentDuration;
                lastX *= margin;
                lastX += startX;


                // The first kept sample at or right of the left edge opens the path; kept samples
                // before it add no points.
                if (lastX >= 0 && !started) {

                    // begin the path at the previous sample so the line enters from the left
                    if (lastE == null)
                        lastE = e;
                    float firstX = lastE.time - startMillis;
                    firstX /= segmentDuration;
                    firstX *= margin;
                    firstX += startX;

                    float lastY;
                    if (showScale) {
                        // Y grows downward: a value equal to scaleMax (or 100 without a scale)
                        // maps to 0 at the top, and half of that value maps to chartHeight / 2.
                        lastY = chartHeight - (lastE.value / scaleMax) * chartHeight;
                    } else {
                        lastY = chartHeight - (lastE.value / 100f) * chartHeight;
                    }

                    // Clamps the entry point to the left edge so the line starts inside the plot.
                    if (firstX < 0) firstX = 0;
                    // A fill path starts on the plot bottom so that its closing segment runs along
                    // the bottom.
                    if (fill) {
                        path.moveTo(firstX, chartHeight);
                        path.lineTo(firstX, lastY);
                    } else {
                        path.moveTo(firstX, lastY);
                    }
                    started = true;
                }


                if (lastX >= 0) {
                    float newY;
                    if (showScale) {
                        newY = chartHeight - (e.value / scaleMax) * chartHeight;
                    } else {
                        newY = chartHeight - (e.value / 100f) * chartHeight;
                    }
                    path.lineTo(lastX, newY);

                    // The first point past the right edge sets finished, and the next drawn point
                    // ends the loop, so the path reaches one point beyond that edge point.
                    if (finished) break;
                    if (lastX > chartWidth) {
                        finished = true;
                    }
                }
                // Only kept samples become lastE, so the repeat check compares against the last
                // drawn level, not the previous entry in the list.
                lastE = e;
            }
        }

        // Drops from the last point to the bottom and closes the path, forming the area under the
        // curve.
        if (fill) {
            path.lineTo(lastX, chartHeight);
            path.close();
        }

        canvas.drawPath(path, paint);
        if (predictions != null) {
            path.reset();

            // Predictions continue from the last drawn x at the newest sample's level, using the 0
            // to 100 scale even when showScale is set.
            if (fill) {
                path.moveTo(lastX, chartHeight);
                path.lineTo(lastX, chartHeight - ((samples.get(samples.size() - 1).value / 100f)) * chartHeight);
            } else {
                path.moveTo(lastX, chartHeight - ((samples.get(samples.size() - 1).value / 100f)) * chartHeight);
            }

            // Uses the same time-to-x mapping and one-point overshoot as the sample loop. finished
            // carries over, so if the samples already passed the right edge, only one prediction
            // point is added.
            for (BatteryEntry e : predictions) {
                lastX = e.time - startMillis;
                lastX /= segmentDuration;
                lastX *= margin;
                lastX += startX;

                path.lineTo(lastX, chartHeight - (e.value / 100f) * chartHeight);

                if (finished) break;
                if (lastX > chartWidth) {
                    finished = true;
                }
            }

            if (fill) {
                path.lineTo(lastX, chartHeight);
                path.close();
            }

            // The predicted part is faded. The paint's own alpha is restored because the same paint
            // draws the next series.
            int alpha = 50;
            int paintAlpha = paint.getAlpha();
            paint.setAlpha(alpha);
            canvas.drawPath(path, paint);
            paint.setAlpha(paintAlpha);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Automatic colors apply only while customColors is false and no scale is shown. Scheme 0
        // is recomputed on every draw. The other schemes go through setPaintColors, which sets
        // customColors, so they are applied once and then kept.
        if (!customColors && !showScale) {


            if (colorScheme == 0) {
                int lastLevel = 0;
                if (samples.size() != 0) {
                    // The newest level picks the colors by quarter: below 25, below 50, below 75,
                    // or else the top quarter. With no samples the level counts as 0.
                    lastLevel = (int) samples.get(samples.size() - 1).value;
                }

                // Q1
                if (lastLevel < 25) {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ1Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ1Line));
                } else if (lastLevel < 50) {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ2Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ2Line));

                    // Q3
                } else if (lastLevel < 75) {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ3Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ3Line));

                    // Q4
                } else {
                    fillPaint.setColor(getResources().getColor(R.color.batteryQ4Fill));
                    linePaint.setColor(getResources().getColor(R.color.batteryQ4Line));
                }
                // In this scheme, grid lines take the fill color.
                gridPaint.setColor(fillPaint.getColor());

            } else if (colorScheme == 1) {
                setPaintColors(getResources().getColor(R.color.fillColorDark), getResources().getColor(R.color.gridColorDark), getResources().getColor(R.color.lineColor));
            } else {

                int alpha = 190;
                setPaintColors(Color.argb(alpha, 255, 255, 255), Color.argb(alpha / 190 * 128, 255, 255, 255), 0xffffffff);
            }
        }


        this.canvas = canvas;

        canvas.drawColor(backgroundColor);
        // Falls back to the canvas size when the view has not been laid out yet.
        int height = getHeight() > 0 ? getHeight() : canvas.getHeight();
        // The time row sits one text height below the plot and the date row 2.3 text heights below
        // it.
        chartHeight = height - textPaint.getTextSize() * 2.5f;

        chartWidth = getWidth() > 0 ? getWidth() : canvas.getWidth();
        // Ten equal bands give eleven horizontal grid lines and scale labels.
        float smallStep = (chartHeight) / 10f;


        labelAreaWidth = 0;
        if (showScale) {
            float xOffset = dpToPx(8f, getResources());

            textPaint.setTextAlign(Paint.Align.LEFT);
            // Labels run from scaleMax at the top down to 0; with scaleMax 500, the values 500,
            // 450 and so on down to 0 are formatted. The widest label plus 8 dp on each side sets
            // the column width.
            for (int i = 0; i <= 10; i++) {
                String v = FormatUtils.formatValue((int) (scaleMax * ((10 - i) / 10f)), getContext());

                textPaint.getTextBounds(v, 0, v.length(), textBounds);
                labelAreaWidth = Math.max(labelAreaWidth, textBounds.right + xOffset * 2);

                canvas.drawText(v, xOffset, smallStep * i, textPaint);
            }
        }

        // The scale labels are drawn before the empty check, so an empty chart still shows them.
        chartWidth -= labelAreaWidth;

        if (samples == null || samples.size() == 0) {
            return;
        }

        canvas.save();
        // From here on, the plot is drawn starting right of the label column; restore undoes this
        // before the overlay.
        canvas.translate(labelAreaWidth, 0);

        if (predictions != null && predictions.size() != 0) {
            dataSpanMillis = predictions.get(predictions.size() - 1).time - samples.get(0).time;
        } else {
            dataSpanMillis = samples.get(samples.size() - 1).time - samples.get(0).time;
        }

        // Converts hours from preferences to milliseconds: 12 gives 43,200,000.
        visibleRangeMillis = 60 * 60 * 1000 * getDefaultVisible();

        // chartWidth is an int, so the division truncates: a 1003 px plot gives 200 px segments.
        margin = chartWidth / 5;

        // The five segments span the smaller of the data span and the visible range, plus the zoom
        // offset. For 6 h of data, a 12 h range and no zoom: 21,600,000 / 5 = 4,320,000 ms per
        // segment. A single sample spans nothing, so it takes the visible range.
        segmentDuration = (scrollOffset + (dataSpanMillis > 0 ? Math.min(dataSpanMillis, visibleRangeMillis) : visibleRangeMillis)) / 5;

        long sampleSpan = samples.get(samples.size() - 1).time - samples.get(0).time;

        // With a scale, the newest sample sits on the right edge. Otherwise it sits at the sample
        // span's width in pixels, capped at half the plot. For example, 6 h of samples at
        // 4,320,000 ms per segment fills all five segments, so the cap puts the newest sample at
        // the middle.
        if (showScale) {
            startX = chartWidth;
        } else {
            startX = sampleSpan / segmentDuration * margin;
            startX = Math.min(startX, chartWidth / 2f);
        }

        // When the prediction span in pixels is smaller than startX, startX moves right by the
        // difference between the two.
        if (predictions != null && predictions.size() > 0) {
            long predictionSpan = predictions.get(predictions.size() - 1).time - predictions.get(0).time;
            float stretch = predictionSpan / segmentDuration * margin;
            if (stretch < startX) {
                startX = startX - stretch + startX;
            }
        }

        for (int i = 0; i <= 10; i++) {
            canvas.drawLine(0, smallStep * i, chartWidth, smallStep * i, gridPaint);
        }

        // Vertical lines go every margin pixels, up to one segment past the right edge.
        for (float x = gridStartX; x <= chartWidth + margin; x += margin) {
            canvas.drawLine(x, 0, x, chartHeight, gridPaint);
        }

        // The fill is drawn first so the line ends up on top of the area.
        drawSeries(true, fillPaint);
        drawSeries(false, linePaint);

        java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());
        textPaint.setTextAlign(Paint.Align.CENTER);

        // The first label sits at x = margin, and start is the time mapped to that x, which is the
        // inverse of drawSeries' mapping. Each further label is one segment to the right and
        // segmentDuration later.
        float labelStartX = startX - margin;

        long start = (long) (samples.get(samples.size() - 1).time - 0.01 * panOffset * segmentDuration - (labelStartX / margin) * segmentDuration);

        // Four label pairs, at 1 to 4 segment widths; none are drawn at the edges.
        for (int i = 1; i < 5; i++) {
            Date t = new Date(start);
            canvas.drawText(timeFormat.format(t), i * margin, chartHeight + textPaint.getTextSize(), textPaint);
            canvas.drawText(FormatUtils.formatDate(t), i * margin, chartHeight + textPaint.getTextSize() * 2.3f, textPaint);
            start += segmentDuration;
        }

        canvas.restore();

        // Covers the whole view, labels included, with black, then draws a title centered in the
        // plot area.
        if (unlicensed) {
            canvas.drawColor(Color.BLACK);

            final String labelString = this.getContext().getString(R.string.unlicensed_dialog_title);
            Rect textBounds = new Rect();
            float ratio = 0.2f;
            // The title size starts at a fifth of the smaller plot side and shrinks in 0.1 px
            // steps until the title is narrower than the plot. textPaint keeps the reduced size
            // afterwards.
            textPaint.setTextSize(Math.min(chartWidth, chartHeight) * ratio);
            do {
                textPaint.setTextSize(textPaint.getTextSize() - 0.1f);
                textPaint.getTextBounds(labelString, 0, labelString.length(), textBounds);
            } while (textBounds.right >= chartWidth);
            canvas.drawText(labelString, chartWidth / 2, chartHeight / 2f + textPaint.getTextSize() / 2f, textPaint);
        }
    }

    /**
     * Needs at least three entries: the fill, grid and line colors, in that order.
     */
    public void setColors(int[] values) {
        setPaintColors(values[0], values[1], values[2]);
    }

    /**
     * Sets customColors, which turns off onDraw's level-based coloring; nothing in this class
     * clears it again.
     */
    private void setPaintColors(int fill, int grid, int line) {
        fillPaint.setColor(fill);
        gridPaint.setColor(grid);
        linePaint.setColor(line);

        customColors = true;
    }

    public void setBgColor(int color) {
        this.backgroundColor = color;
    }

    public void setMargin(float margin) {
        this.margin = margin;
    }

    /**
     * Copies the entries into the kept list, so later additions to or removals from the caller's
     * list do not reach the chart. An empty list makes onDraw stop before drawing the grid.
     */
    public void setValues(List<BatteryEntry> values) {
        samples.clear();
        samples.addAll(values);
    }

    /**
     * The first call, or one with the kept list again, keeps the caller's list itself. Other
     * calls clear the kept list and copy into it.
     */
    public void setPredictionArray(List<BatteryEntry> predictions) {
        if (this.predictions == null || this.predictions == predictions) {
            this.predictions = predictions;
        } else {
            this.predictions.clear();
            this.predictions.addAll(predictions);
        }
    }

    /**
     * Both zoom steps are a tenth of the smaller of the five-segment span and the data span. With
     * 21,600,000 ms for each, the step is 2,160,000 ms, which changes each segment by 432,000 ms.
     * Both values come from the last draw, so before the first draw the step is 0.
     */
    public final void zoomIn() {
        long delta = (long) (0.1 * Math.min(segmentDuration * 5, dataSpanMillis));
        scrollOffset += delta;
        postInvalidate();
    }

    public final void zoomOut() {
        long delta = (long) (0.1 * Math.min(segmentDuration * 5, dataSpanMillis));
        scrollOffset -= delta;
        if (dataSpanMillis - delta < delta) {
            scrollOffset += delta;
        }
        postInvalidate();
    }

    /**
     * Adds half a segment to panOffset, moving startMillis back so the curve shifts right by
     * margin / 2 and earlier samples come into view.
     */
    public final void panBack() {
        panOffset += 50;

        postInvalidate();
    }


    /**
     * The reverse of panBack; panOffset has no limit in either direction.
     */
    public final void panForward() {
        panOffset -= 50;
        postInvalidate();
    }


    /**
     * 0 picks colors from the newest level, 1 a fixed dark set and any other value white; this
     * applies only while customColors is false.
     */
    public void setColorScheme(int colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setLabelColor(int labelColor) {
        textPaint.setColor(labelColor);
    }

    public void setGridWidth(float dp) {
        gridPaint.setStrokeWidth(dpToPx(dp, getResources()));
    }
}
