/*
 * Process start: the context is stored before anything else, because static readers such as
 * info.BatteryInfo dereference App.context and would fail while it is still null.
 */
package com.welnelin.systemmonitor;

import android.app.Application;
import android.content.Context;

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
        BootService.startBatteryHistory(this);
    }
}
