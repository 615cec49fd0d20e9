/*
 * A separate type for recorded samples that adds nothing to BatteryEntry, so lists of it still
 * feed the battery chart.
 */
package com.welnelin.systemmonitor.historybg;

import com.welnelin.systemmonitor.battery.BatteryEntry;

/**
 * One sample of a background recording: a value at a time, as the battery chart takes it.
 */
public class HistoryRecord extends BatteryEntry {
    private static final long serialVersionUID = 1L;

    public HistoryRecord(long time, float value) {
        super(time, value);
    }
}
