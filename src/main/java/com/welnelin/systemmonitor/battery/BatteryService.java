/*
 * Runs a background service that turns battery-changed broadcasts and two in-app request actions
 * into BatteryInfo snapshots. Each accepted snapshot adds level and temperature entries to rolling
 * histories, feeds a timing sample to BatteryPredictor and is saved as serialized files. The
 * receiver passes every broadcast to a single-thread executor, so updates run one after another
 * against the shared static fields currentInfo, previousInfo, history, temperatureHistory and
 * predictions. After an update it broadcasts UPDATED_BATT_INFO and asks the battery widget to
 * redraw. The static setters store a setting, then send UPDATE_REQUEST so the running service
 * recomputes predictions, and all persistence goes through exclusively locked files.
 */
package com.welnelin.systemmonitor.battery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.IBinder;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.widget.BatteryWidgetProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BatteryService extends Service {

    /**
     * Private file holding the history window in hours; it is read on every accepted reading and
     * gets the default of 48 written on first use.
     */
    private static final String BATT_HIST_SIZE_FILE = "BATT_HIST_SIZE_FILE";
    private static final String STRATEGY_FILE = "STRATEGY_FILE";
    /**
     * Broadcast after each processed update so listeners can reload the static fields or the saved
     * files.
     */
    private static final String UPDATED_BATT_INFO = "com.example.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE";
    /**
     * Request that only re-sends the update notice and refreshes the widget, without recomputing
     * anything, and only once a reading exists.
     */
    private static final String INFO_REQUEST = "com.example.systemmonitor.battery.ACTION_INFO_REQUEST";
    /**
     * Request that recomputes predictions for the current level; requestReset also sends it, with
     * the "clear" extra.
     */
    private static final String UPDATE_REQUEST = "com.example.systemmonitor.battery.ACTION_UPDATE_REQUEST";

    /**
     * One worker thread for the whole process, so queued updates run in arrival order and never
     * overlap.
     */
    private static final ExecutorService UPDATES = Executors.newSingleThreadExecutor();
    /**
     * Held statically so onStartCommand registers it only once, until onDestroy sets it back to
     * null.
     */
    private static BatteryChangeReceiver receiver;
    /**
     * Latest accepted reading; null until the first battery broadcast is processed, and null again
     * after a clear.
     */
    public static BatteryInfo currentInfo;
    /**
     * The reading that currentInfo replaced; predictor samples are the time and level differences
     * between these two.
     */
    public static BatteryInfo previousInfo;

    /**
     * Level entries kept oldest first; the trimming loop relies on this order because it stops at
     * the first recent entry. Loaded lazily on the first update.
     */
    public static List<BatteryEntry> history;
    /**
     * One entry per accepted reading, holding the raw EXTRA_TEMPERATURE value (tenths of a degree
     * Celsius), trimmed to the same window as history.
     */
    public static List<BatteryEntry> temperatureHistory;
    /**
     * Replaced as a whole by BatteryPredictor.getPredictions on each recompute and saved to
     * PREDICTION_ARRAY.
     */
    public static List<BatteryEntry> predictions;

    public final class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // Broadcasts are handled one at a time, in arrival order, on one background thread, so
            // no two updates share the current and previous info or the lists at the same time.
            UPDATES.execute(new BatteryUpdateThread(context, intent));
        }
    }

    /**
     * Only its run() is used, as a task on the executor thread; the Thread itself is never
     * started.
     */
    private final class BatteryUpdateThread extends Thread {
        private Context context;
        private Intent intent;

        private long timeSinceLastChange;
        private int levelChange;


        public BatteryUpdateThread(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
        @Override
        public final void run() {

            // A clear request arrives with the UPDATE_REQUEST action, so this flag is checked
            // first to send it down the battery-changed path.
            boolean clear = intent.getBooleanExtra("clear", false);

            if (clear || intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                if (clear) {
                    previousInfo = null;
                    currentInfo = null;
                    history.clear();
                    predictions.clear();
                    temperatureHistory.clear();
                    saveBatteryHistory(context);
                    saveTemperatureHistory(context);
                    savePredictions(context);

                    // The clear intent has no battery extras, so the last sticky
                    // ACTION_BATTERY_CHANGED intent is fetched (a null receiver returns it without
                    // registering) and parsed instead; with currentInfo now null, that reading is
                    // always accepted.
                    intent = registerReceiver(null,
                            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

                }

                BatteryInfo info = new BatteryInfo();

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery on the charger counts as charging, so it is not mistaken for
                // discharging.
                info.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;


                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Scales to a percentage: level 150 of scale 200 gives 0.75 × 100 = 75. The int
                // cast truncates, so 0.996 × 100 becomes 99.
                info.level = (int) (((float) level / (float) scale) * 100.0f);

                info.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

                info.time = System.currentTimeMillis();

                // Marks a level drop while charging; the flag keeps that reading out of the
                // predictor samples.
                boolean previousWasDifferentState = false;

                if (currentInfo != null) {
                    if (info.level < currentInfo.level && info.charging)
                        previousWasDifferentState = true;

                    // Drops the reading when neither level nor charging state changed, so repeat
                    // broadcasts (for example temperature or voltage changes) touch no history,
                    // file or listener.
                    if (currentInfo.level - info.level == 0
                            && currentInfo.charging == info.charging) {
                        return;
                    }

                    // The old reading moves into previousInfo only after the duplicate check, so
                    // previousInfo always differs from currentInfo in level or charging.
                    previousInfo = currentInfo;
                }

                currentInfo = info;

                // Filled from the file on the first update after the process starts; the loader
                // gives an empty list when the file is missing or unreadable.
                if (history == null)
                    history = loadBatteryHistory(context);

                if (temperatureHistory == null)
                    temperatureHistory = loadTemperatureHistory(context);


                // Read on every update, so a setHistorySize call takes effect at the next accepted
                // reading; the first run stores 48.
                Integer sizeObj = (Integer) loadObject(context, BATT_HIST_SIZE_FILE);
                int histSize = 48;
                if (sizeObj == null) {
                    saveObject(context, BATT_HIST_SIZE_FILE, histSize);
                } else {
                    histSize = sizeObj;
                }

                // writeObjectToFile locks the object it serializes, so holding this monitor keeps
                // a save from serializing the list halfway through a change.
                synchronized (history) {

                    // Only add to the history if the level changed
                    if (previousInfo == null || ((previousInfo != null) &&
                            (Math.abs(currentInfo.level - previousInfo.level) != 0))) {
                        // A change in charging state alone adds no level entry; the first reading
                        // after start or a clear is always added.
                        history.add(new BatteryEntry(currentInfo.time, currentInfo.level));

                        try {
                            Iterator<BatteryEntry> itr = history.iterator();
                            while (itr.hasNext()) {
                                BatteryEntry batteryEntry = itr.next();
                                // Removes entries from the front while they are older than the
                                // window. With 48 hours the limit is 48 × 3600 × 1000 =
                                // 172,800,000 ms; the long literals keep the product from
                                // overflowing int.
                                if ((currentInfo.time - batteryEntry.time) > (histSize * 3600L * 1000L)) {
                                    itr.remove();
                                } else {
                                    break;
                                }
                            }
                        } catch (ClassCastException e) {
                            // A loaded list whose items are not BatteryEntry throws
                            // ClassCastException in the loop, and the history then restarts with
                            // only this reading.
                            history = new LinkedList<BatteryEntry>();
                            history.add(new BatteryEntry(currentInfo.time, currentInfo.level));
                        }

                    }

                }


                synchronized (temperatureHistory) {
                    // Added for every accepted reading, including one where only the charging
                    // state changed.
                    temperatureHistory.add(new BatteryEntry(currentInfo.time, currentInfo.temperature));
                    Iterator<BatteryEntry> itr2 = temperatureHistory.iterator();

                    while (itr2.hasNext()) {
                        BatteryEntry temperatureEntry = itr2.next();
                        if ((currentInfo.time - temperatureEntry.time) > histSize * 3600L * 1000L) {
                            itr2.remove();
                        } else {
                            break;
                        }
                    }
                }

                // Saved only after both lists are updated and their locks released.
                saveCurrentBatteryInfo(context);
                saveTemperatureHistory(context);
                saveBatteryHistory(context);

                // Feed the predictor with the time taken for the level change while the
                // charging state stayed the same
                boolean notChangedStatus = (previousInfo != null) &&
                        (currentInfo.charging == previousInfo.charging) && (!previousWasDifferentState);
                if (notChangedStatus) {
                    // Time from the previous reading to now. For example, a 80→79 drop while
                    // discharging ten minutes apart gives a 600,000 ms sample for level 79. Only a
                    // one-step move in the expected direction is used, so the division by
                    // |levelChange| divides by 1.
                    timeSinceLastChange = System.currentTimeMillis() - previousInfo.time;
                    levelChange = currentInfo.level - previousInfo.level;

                    // If the level moved one step in the expected direction
                    if ((currentInfo.charging && levelChange == 1) || (!currentInfo.charging && levelChange == -1))
                        BatteryPredictor.addSample(context, currentInfo.charging, currentInfo.level,
                                timeSinceLastChange / Math.abs(levelChange));
                }


                // Reinitialize the predictor when there was no previous info or the
                // charging/discharging status changed
                if (previousInfo == null || (previousInfo.charging != currentInfo.charging)) {
                    // Runs on the first reading and at each switch between charging and
                    // discharging: the cache is cleared, then the predictor is initialized again
                    // with the application context.
                    BatteryPredictor.cache = null;
                    BatteryPredictor.initialize(App.context);
                }


                if (currentInfo != null) {

                    // Recomputed on every accepted reading and saved before the broadcast, so
                    // listeners that read PREDICTION_ARRAY see the new list.
                    predictions =
                            BatteryPredictor.getPredictions(context, currentInfo.charging, currentInfo.level);

                    savePredictions(context);

                    Intent batteryInfoUpdate = new Intent();
                    batteryInfoUpdate.setAction(UPDATED_BATT_INFO);
                    context.sendBroadcast(batteryInfoUpdate);
                    widgetUpdate(context);
                }
            } else if (currentInfo != null && intent.getAction().equals(UPDATE_REQUEST)) {
                predictions = BatteryPredictor
                        .getPredictions(context, currentInfo.charging, currentInfo.level);
                savePredictions(context);
                Intent batteryInfoUpdate = new Intent();
                batteryInfoUpdate.setAction(UPDATED_BATT_INFO);
                context.sendBroadcast(batteryInfoUpdate);
                widgetUpdate(context);
            } else if (currentInfo != null && intent.getAction().equals(INFO_REQUEST)) {
                Intent batteryInfoUpdate = new Intent();
                batteryInfoUpdate.setAction(UPDATED_BATT_INFO);
                context.sendBroadcast(batteryInfoUpdate);
                widgetUpdate(context);
            }
        }

    }

    /**
     * Sends the standard widget-update broadcast straight to BatteryWidgetProvider with the IDs of
     * every placed instance, so each one redraws with the new state.
     */
    private static void widgetUpdate(Context context) {
        Intent intent = new Intent(context, BatteryWidgetProvider.class);

        ComponentName widget = new ComponentName(context, BatteryWidgetProvider.class);

        int[] ids = AppWidgetManager.getInstance(
                context).getAppWidgetIds(widget);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);


        context.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, a one-shot alarm 5 seconds later starts the service
        // again; an RTC alarm does not wake the device, so if the device is asleep it fires at the
        // next wake.
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent restartService = new Intent(App.context,
                BatteryService.class);
        PendingIntent restartServicePI = PendingIntent.getService(
                App.context, 0, restartService, 0);
        alarmService.set(AlarmManager.RTC,
                System.currentTimeMillis() + 5000, restartServicePI);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (receiver == null) {
            receiver = new BatteryChangeReceiver();
            // Registering for the sticky battery broadcast also delivers its current value at
            // once, so the first reading comes in right after start.
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // From Android 13, receivers for app-defined actions must declare export; not exported
            // limits the two request actions to this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, new IntentFilter(INFO_REQUEST), Context.RECEIVER_NOT_EXPORTED);
                registerReceiver(receiver, new IntentFilter(UPDATE_REQUEST), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, new IntentFilter(INFO_REQUEST));
                registerReceiver(receiver, new IntentFilter(UPDATE_REQUEST));
            }
        }
        // Asks the system to recreate the service after killing it, which runs onStartCommand and
        // registers the receiver again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
        receiver = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Parses the sticky battery intent in the same way as run(), without touching the service's
     * static state.
     */
    public static BatteryInfo readBatteryInfo(Context context) {

        Intent batteryState = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        BatteryInfo info = new BatteryInfo();
        int status = batteryState.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        info.charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;


        int level = batteryState.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryState.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        info.level = (int) (((float) level / (float) scale) * 100.0f);

        info.temperature = batteryState.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);

        info.time = System.currentTimeMillis();

        return info;
    }

    /**
     * Existing entries are trimmed to the new window only when the next accepted reading arrives.
     */
    public static void setHistorySize(Context context, int newHistSize) {
        saveObject(context, BATT_HIST_SIZE_FILE, newHistSize);
    }


    public static void saveCurrentBatteryInfo(Context context) {
        saveObject(context, "CURRENT_BATTERY_INFO", currentInfo);
    }

    public static BatteryInfo loadCurrentBatteryInfo(Context context) {
        return (BatteryInfo) loadObject(context, "CURRENT_BATTERY_INFO");
    }

    public static void saveBatteryHistory(Context context) {
        saveObject(context, "BATTERY_HISTORY_FILE", history);
    }

    @SuppressWarnings("unchecked")
    public static List<BatteryEntry> loadBatteryHistory(Context context) {
        Object obj = loadObject(context, "BATTERY_HISTORY_FILE");
        // The cast is unchecked, so a list with other element types only fails later, when it is
        // iterated.
        return obj == null ? new LinkedList<BatteryEntry>() : (List<BatteryEntry>) obj;
    }

    @SuppressWarnings("unchecked")
    public static List<BatteryEntry> loadTemperatureHistory(Context context) {
        Object obj = loadObject(context, "TEMPERATURE_HISTORY_FILE");
        return obj == null ? new LinkedList<BatteryEntry>() : (List<BatteryEntry>) obj;
    }

    public static void saveTemperatureHistory(Context context) {
        // Serialization finishes in memory before the file is opened, so when this exception is
        // swallowed, the file keeps its earlier contents.
        try {
            saveObject(context, "TEMPERATURE_HISTORY_FILE", temperatureHistory);
        } catch (ConcurrentModificationException e) {
        }
    }

    public static void savePredictions(Context context) {
        saveObject(context, "PREDICTION_ARRAY", predictions);
    }

    @SuppressWarnings("unchecked")
    public static List<BatteryEntry> loadPredictions(Context context) {
        // Returns null when the file is missing or cannot be read.
        return (List<BatteryEntry>) loadObject(context, "PREDICTION_ARRAY");
    }

    public static void setStrategy(int type, Context context) {
        // Stored first, then UPDATE_REQUEST makes the running service recompute predictions.
        saveObject(context, STRATEGY_FILE, type);
        context.sendBroadcast(new Intent(UPDATE_REQUEST));
    }

    public static Integer getStrategy(Context context) {
        Object obj = loadObject(context, STRATEGY_FILE);

        // A first read stores the default 0, which also sends an UPDATE_REQUEST.
        if (obj == null)
            setStrategy(0, context);
        return obj == null ? 0 : (Integer) obj;
    }

    public static void resetPredictor(Context context) {
        BatteryPredictor.reset(context);
        context.sendBroadcast(new Intent(UPDATE_REQUEST));
    }

    public static void setPredictionEnabled(Context context, boolean predictionEnabled) {
        BatteryPredictor.setEnabled(context, predictionEnabled);
        context.sendBroadcast(new Intent(UPDATE_REQUEST));
    }

    /**
     * Handled by the first branch of run() whether or not a reading exists; it empties all three
     * lists and their files, then reads the battery afresh.
     */
    public static void requestReset(Context context) {
        Intent intent = new Intent(UPDATE_REQUEST);
        intent.putExtra("clear", true);
        context.sendBroadcast(intent);
    }

    // ----------------------- Thread-safe/blocking object loading and writing ---------------------

    public static void saveObject(Context context, String file, Object object) {
        // The name is resolved inside the app's private files directory.
        File f = context.getFileStreamPath(file);
        writeObjectToFile(f, object);
    }

    private static void writeObjectToFile(File f, Object object) {
        try {
            // The same monitor that run() holds while changing the lists; a null object throws
            // NullPointerException here, and nothing catches it.
            synchronized (object) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(object);
                // Serialized in memory first, so the file is opened and locked only for the short
                // write.
                byte[] data = bos.toByteArray();

                out.close();
                bos.close();

                // Create a random access file (writing with this type of file does not overwrite the
                // entire file, it allows us to randomly modify the file.)
                RandomAccessFile rFile = new RandomAccessFile(f, "rws");

                // lock the file for thread safe operations across processes
                FileChannel channel = rFile.getChannel();
                // Blocks until this process holds the exclusive lock on the whole file, which also
                // waits out other processes.
                FileLock lock = channel.lock();

                // Write the bytes.
                rFile.write(data);

                // Release the lock and close the file
                lock.release();
                rFile.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    public static byte[] readBytesFromDir(Context context, String filesDir, String filesName) {
        File dir = context.getDir(filesDir, Context.MODE_PRIVATE);

        File f = new File(dir, filesName);

        byte[] data = null;

        try {
            // Create a random access file (writing with this type of file does not overwrite the
            // entire file, it allows us to randomly modify the file.)
            RandomAccessFile rFile = new RandomAccessFile(f, "rws");
            // lock the file for thread safe operations across processes
            FileChannel channel = rFile.getChannel();
            FileLock lock = channel.lock();

            // The whole file is read in one call. Mode "rws" creates a missing file, so a missing
            // file yields an empty array, not null.
            data = new byte[(int) rFile.length()];

            // Read the bytes.
            rFile.read(data);

            // Release the lock and close the file
            lock.release();
            rFile.close();

        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    public static void writeBytesToDir(Context context, String filesDir, String filesName, byte[] data) {
        File dir = context.getDir(filesDir, Context.MODE_PRIVATE);

        File f = new File(dir, filesName);

        try {
            synchronized (data) {


                // Create a random access file (writing with this type of file does not overwrite the
                // entire file, it allows us to randomly modify the file.)
                RandomAccessFile rFile = new RandomAccessFile(f, "rws");

                // lock the file for thread safe operations across processes
                FileChannel channel = rFile.getChannel();
                FileLock lock = channel.lock();

                // Write the bytes, and drop what a longer earlier write left after them.
                rFile.write(data);
                // Cuts off any bytes a longer earlier write left past the new data.
                rFile.setLength(data.length);

                // Release the lock and close the file
                lock.release();
                rFile.close();
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * getDir creates the named private directory if needed; the object is read from there instead
     * of the files directory.
     */
    public static Object loadObjectFromDir(Context context, String filesDir, String filesName) {
        File dir = context.getDir(filesDir, Context.MODE_PRIVATE);
        File f = new File(dir, filesName);
        return readObjectFromFile(f);
    }

    public static Object loadObject(Context context, String file) {
        File f = context.getFileStreamPath(file);
        return readObjectFromFile(f);
    }

    private static Object readObjectFromFile(File f) {
        byte[] data;

        Object obj = null;

        try {
            // Create a random access file (writing with this type of file does not overwrite the
            // entire file, it allows us to randomly modify the file.)
            RandomAccessFile rFile = new RandomAccessFile(f, "rws");

            // lock the file for thread safe operations across processes
            FileChannel channel = rFile.getChannel();
            FileLock lock = channel.lock();

            // A missing file is created empty here, and deserializing zero bytes throws an
            // IOException, so the method returns null; the loaders above depend on this for their
            // first-run defaults.
            data = new byte[(int) rFile.length()];

            // Read the bytes.
            rFile.read(data);

            // Release the lock and close the file
            lock.release();
            rFile.close();

            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            ObjectInput in = new ObjectInputStream(bis);
            obj = in.readObject();
            bis.close();
            in.close();
        } catch (IOException | ClassNotFoundException e) {
            obj = null;
        }
        return obj;
    }

    /**
     * Same locking and serialization as saveObject, but inside a named private directory from
     * getDir.
     */
    public static void saveObjectToDir(Context context, String filesDir, String filesName,
                                       Object object) {
        File dir = context.getDir(filesDir, Context.MODE_PRIVATE);
        File f = new File(dir, filesName);

        writeObjectToFile(f, object);
    }
}
