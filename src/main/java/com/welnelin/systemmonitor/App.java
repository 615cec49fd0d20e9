package com.welnelin.systemmonitor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.lite.R;

/**
 * Keeps the application context where static code and services can reach it, and starts the
 * battery history as BootService does, unless it is off.
 */
public class App extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.battery_history_key), true)) {
            startService(new Intent(this, BatteryService.class));
        }
    }
}
