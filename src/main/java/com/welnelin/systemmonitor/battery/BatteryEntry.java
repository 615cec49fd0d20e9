/*
 * Serializable pair of a time and a value, so lists of entries can be saved to files and read back
 * as they are.
 */
package com.welnelin.systemmonitor.battery;

import java.io.Serializable;

/**
 * A value at a time: a level or temperature of the history, or a predicted level.
 */
public class BatteryEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Milliseconds since the epoch. */
    public long time;
    public float value;

    public BatteryEntry(long time, float value) {
        this.time = time;
        this.value = value;
    }
}
