/*
 * Reuses the battery chart for recorded percentages. initialize clears and rescales the chart.
 * addEntry hands each entry to the UI thread, so the samples list that the chart draws only ever
 * changes there.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.util.AttributeSet;

import com.welnelin.systemmonitor.battery.BatteryEntry;

/**
 * The battery chart used for any percentage recorded over time.
 */
public class TimeMonitorView extends BatteryMonitorView {

    public TimeMonitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts an empty chart in the plain colours, with every sample drawn against a scale of
     * 100 ... 0: the battery's colours by level don't apply.
     */
    public void initialize() {
        // Call this before adding entries. Any entry that was posted but has not run yet still
        // lands after the clear.
        samples.clear();
        setColorScheme(1);
        showScale = true;
        scaleMax = 100;
    }

    /**
     * Entries may come from a sampler's thread: they join the drawn list on the UI thread.
     */
    public void addEntry(final BatteryEntry entry) {
        post(new Runnable() {
            @Override
            public void run() {
                samples.add(entry);
            }
        });
    }
}
