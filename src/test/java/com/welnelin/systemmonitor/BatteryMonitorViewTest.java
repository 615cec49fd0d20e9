/*
 * Robolectric tests with native graphics that render BatteryMonitorView into 400 by 300 bitmaps
 * and compare pixels or captured label texts. levels builds a falling battery series that each
 * test hands to the view, and the view is laid out before every draw. The first test checks that
 * each change to the inputs or the viewport (predictions, zoom, pan) alters the picture and that a
 * colour scheme draws the same twice. The second test records drawText calls instead of painting
 * them.
 */
package com.welnelin.systemmonitor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.welnelin.systemmonitor.battery.BatteryEntry;
import com.welnelin.systemmonitor.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryMonitorViewTest {

    private static Bitmap draw(BatteryMonitorView view) {
        // The bitmap matches the 400 by 300 layout so the whole view lands on it.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static List<BatteryEntry> levels(long start, int from, int to) {
        List<BatteryEntry> entries = new ArrayList<>();
        // Each level point lasts 600000 ms (ten minutes), so every 5-point step is 50 minutes;
        // levels(start, 90, 60) gives seven entries, 90 at start and 60 at start plus 18000000 ms.
        for (int level = from; level >= to; level -= 5) {
            entries.add(new BatteryEntry(start + (from - level) * 600000L, level));
        }
        return entries;
    }

    @Test
    public void drawsSamplesAndFadedPredictionsThenZoomsAndPans() {
        BatteryMonitorView view = new BatteryMonitorView(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Starting 18000000 ms back puts the last sample, level 60, exactly at now.
        view.setValues(levels(now - 18000000L, 90, 60));
        // Without a layout the view has no size and would draw nothing.
        view.layout(0, 0, 400, 300);
        Bitmap samples = draw(view);
        // Levels from 50 to 75 take the third quarter's line colour.
        assertTrue(Device.shows(samples, view.getResources().getColor(com.welnelin.systemmonitor.lite.R.color.batteryQ3Line)));

        // Twelve predicted levels, 55 at now down to 0 at now plus 33000000 ms.
        List<BatteryEntry> predictions = levels(now, 55, 0);
        view.setPredictionArray(predictions);
        // Handing the same list again keeps its predictions.
        view.setPredictionArray(predictions);
        Bitmap predicted = draw(view);
        assertFalse(predicted.sameAs(samples));
        view.zoomIn();
        Bitmap zoomed = draw(view);
        assertFalse(zoomed.sameAs(predicted));
        view.panBack();
        Bitmap panned = draw(view);
        assertFalse(panned.sameAs(zoomed));

        // The faded predictions leave the translucent fill of scheme 2 as it was.
        view.setColorScheme(2);
        Bitmap translucent = draw(view);
        // Drawing twice with no change must give identical pixels.
        assertTrue(draw(view).sameAs(translucent));
    }

    @Test
    public void oneSampleSpreadsTheTimeLabelsOverTheVisibleRange() {
        BatteryMonitorView view = new BatteryMonitorView(RuntimeEnvironment.getApplication());
        // From 50 down to 50 yields a single entry.
        view.setValues(levels(System.currentTimeMillis(), 50, 50));
        view.layout(0, 0, 400, 300);
        final List<String> labels = new ArrayList<>();
        // This Canvas records every text passed to this drawText overload and paints nothing, so
        // labels holds them in draw order.
        view.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });
        // Time and date of each label in turn: the times are a segment apart.
        assertNotEquals(labels.get(0), labels.get(2));
    }
}
