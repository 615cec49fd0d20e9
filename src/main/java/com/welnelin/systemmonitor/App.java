package com.welnelin.systemmonitor;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context where static code and services can reach it.
 */
public class App extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
