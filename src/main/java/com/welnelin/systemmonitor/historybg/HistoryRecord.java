package com.welnelin.systemmonitor.historybg;

import java.io.Serializable;

/**
 * One sample of a background recording.
 */
public class HistoryRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Milliseconds since the epoch. */
    public long time;
    public float value;

    public HistoryRecord(long time, float value) {
        this.time = time;
        this.value = value;
    }
}
