/*
 * Lazy singleton whose getters hold no state. Each call reads the latest sticky battery broadcast
 * again, so values are current, but every call is a round trip to the system. App.context must
 * already be set.
 */
package com.welnelin.systemmonitor.info;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.welnelin.systemmonitor.App;

/**
 * Reads the battery figures from the sticky ACTION_BATTERY_CHANGED broadcast; each figure is 0
 * while the system has sent none.
 */
public final class BatteryInfo {
    private static BatteryInfo instance;

    /**
     * Synchronized so that two threads can't each create an instance.
     */
    public static synchronized BatteryInfo getInstance() {
        if (instance == null) {
            instance = new BatteryInfo();
        }
        return instance;
    }

    /**
     * @return degrees Celsius; the broadcast gives tenths of a degree
     */
    public float getTemperature() {
        // A broadcast value of 315 gives 31.5.
        return readExtra(BatteryManager.EXTRA_TEMPERATURE) / 10f;
    }

    public int getLevel() {
        return readExtra(BatteryManager.EXTRA_LEVEL);
    }

    public int getScale() {
        return readExtra(BatteryManager.EXTRA_SCALE);
    }

    public int getHealth() {
        return readExtra(BatteryManager.EXTRA_HEALTH);
    }

    private int readExtra(String name) {
        // A null receiver returns the last sticky broadcast without registering anything.
        Intent battery = App.context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing extra also reads as 0.
        return battery == null ? 0 : battery.getIntExtra(name, 0);
    }
}
