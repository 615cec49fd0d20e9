/*
 * Plain serializable record with no logic. The serialVersionUID is fixed, so stored readings stay
 * readable as long as the fields are unchanged.
 */
package com.welnelin.systemmonitor.battery;

import java.io.Serializable;

/**
 * One battery reading, as BatteryService stores it.
 */
public class BatteryInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean charging;
    /** Percent. */
    public int level;
    /** Tenths of a degree Celsius, as the broadcast gives it. */
    public int temperature;
    /** Milliseconds since the epoch. */
    public long time;
}
