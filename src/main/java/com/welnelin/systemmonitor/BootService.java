/*
 * Broadcast receiver that initializes CPU information and then starts the battery history service
 * if the matching preference allows it. startBatteryHistory is static so it can run without a
 * receiver instance.
 */
package com.welnelin.systemmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.lite.R;

import java.io.IOException;

public class BootService extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A failed CPU info read is only printed, so the battery service still starts.
        try {
            com.welnelin.systemmonitor.util.CpuInfo.init(context);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // start battery service
        startBatteryHistory(context);

    }

    /**
     * Starts BatteryService unless the battery history preference is false; the app's start
     * calls it too.
     */
    public static void startBatteryHistory(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key string comes from App.context, while the preferences come from the passed
        // context. With no stored value, the default true starts the service.
        if (prefs.getBoolean(App.context.getString(R.string.battery_history_key), true)) {
            Intent batteryService = new Intent(context, BatteryService.class);
            context.startService(batteryService);
        }
    }
}
