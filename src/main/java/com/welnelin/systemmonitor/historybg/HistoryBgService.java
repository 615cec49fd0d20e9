/*
 * Each service instance begins a fresh recording: onCreate clears the shared history and starts a
 * memory sampler, which calls onSample at the RAM page's interval. While the recording preference
 * is on, each sample is appended under the history lock. The recording is then written to a new
 * file whose name carries the start and latest times, and the previous file is deleted. After that
 * every listener is told. onDestroy stops the sampler.
 */
package com.welnelin.systemmonitor.historybg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.sampler.MemorySampler;
import com.welnelin.systemmonitor.sampler.PeriodicSampler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the RAM usage while it runs and keeps the recording saved in the "history" directory at
 * each sample, named '"' + title + '"' + start millis + '-' + last sample millis.
 */
public class HistoryBgService extends Service implements PeriodicSampler.Listener {
    private static final String TITLE = "RAM usage";

    /**
     * The recording in progress, oldest first; lock it to read or change it.
     */
    public static final List<HistoryRecord> history = new ArrayList<>();
    /**
     * A copy-on-write list, so listeners may register or leave while onSample is iterating over
     * them.
     */
    public static final List<HistoryListener> listeners = new CopyOnWriteArrayList<>();

    private MemorySampler sampler;
    /**
     * Start of this recording in ms since the epoch; it stays fixed in every file name.
     */
    private long start;
    private File file;

    public interface HistoryListener {
        void onHistoryUpdated(boolean newFile);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (history) {
            history.clear();
        }
        start = System.currentTimeMillis();
        // The RAM page's update interval, stored in seconds.
        int interval = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(getString(R.string.settings_app_ram_updatefreq_key), 1) * 1000;
        sampler = new MemorySampler(interval, this, this);
    }

    @Override
    public void onSample() {
        // Once recording is switched off no sample is kept, so the file listed then stays as it is.
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.history_bg_status_key), false)) {
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (history) {
            history.add(new HistoryRecord(now, sampler.usagePercent));
            // The file named up to this sample replaces the previous one.
            if (file != null) {
                file.delete();
            }
            // A recording started at 1000 with a sample at 61000 is saved as the title in double
            // quotes followed by 1000-61000.
            file = new File(getDir("history", 0), '"' + TITLE + '"' + start + '-' + now);
            // A copy of the list is saved, so the file holds this moment's samples whatever is
            // added later.
            BatteryService.saveObjectToDir(this, "history", file.getName(), new ArrayList<>(history));
        }
        for (HistoryListener listener : listeners) {
            listener.onHistoryUpdated(false);
        }
    }

    @Override
    public void onDestroy() {
        sampler.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancels the alarms that start and stop a recording scheduled from start to end; each is
     * told apart by its time, as its request code.
     */
    public static void cancelSchedule(long start, long end, Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent recording = new Intent(context, HistoryBgService.class);
        // A PendingIntent matches only one created with the same intent and the same request code.
        // The casts keep the low 32 bits of each time, so the alarms must have been created with
        // the same casts.
        alarms.cancel(PendingIntent.getService(context, (int) start, recording, 0));
        alarms.cancel(PendingIntent.getService(context, (int) end, recording, 0));
    }
}
