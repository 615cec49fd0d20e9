/*
 * Robolectric tests of BatteryService and BatteryPredictor, which keep their history, readings,
 * predictions and cache in static fields. forgetTheLastRun clears those fields before every test,
 * and stopService destroys any started service and removes the crash handler afterwards. battery
 * sends a battery broadcast and blocks until the service has broadcast one more update, so each
 * assertion after it sees that reading already processed. The predictor tests call the static API
 * directly with no service running.
 */
package com.welnelin.systemmonitor.battery;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.util.Device;
import com.welnelin.systemmonitor.widget.BatteryWidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryServiceTest {
    /**
     * The service broadcasts this action after each processed reading, and Device.broadcasts
     * counts how many have gone out.
     */
    private static final String UPDATED = "com.example.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE";
    private Application app;
    private ServiceController<BatteryService> service;

    @Before
    public void forgetTheLastRun() {
        app = RuntimeEnvironment.getApplication();
        // Static state would otherwise carry readings and predictions over from earlier tests.
        BatteryService.currentInfo = null;
        BatteryService.previousInfo = null;
        BatteryService.history = null;
        BatteryService.temperatureHistory = null;
        BatteryPredictor.cache = null;
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
        // Puts back the default handler so later crashes are not silently collected by a finished
        // test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private void battery(final int level, final int temperature, int status) throws Exception {
        // The count is taken before sending, so an update that has already gone out is not
        // mistaken for this one.
        final int updates = updates();
        Device.sendBattery(app, level, temperature, status);
        Device.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates() > updates;
            }
        });
    }

    private static int updates() {
        return Device.broadcasts(UPDATED);
    }

    @Test
    public void appStartAndBootStartTheServiceUnlessHistoryIsOff() throws Exception {
        // The app has started as Android starts it.
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A boot-complete broadcast must start the service again.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.run(50);
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // commit writes synchronously, so the onCreate call below already sees history switched
        // off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.battery_history_key), false).commit();
        app.onCreate();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.run(50);
        // Null means neither the app start nor the boot broadcast started anything.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsTrimsPredictsSavesAndRedrawsWidgets() throws Exception {
        // A registered widget gives the service an id to draw for; the image is saved as the id
        // followed by "bttrywidgetimg.png".
        int widget = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(BatteryWidgetProvider.class, R.layout.battery_widget_layout);
        // An hour of history; a level from two hours ago is past it.
        List<BatteryEntry> old = new ArrayList<>(Arrays.asList(
                new BatteryEntry(System.currentTimeMillis() - 2 * 3600 * 1000, 90)));
        // Saved before the service starts, so the service begins from this two-hour-old level.
        BatteryService.saveObject(app, "BATTERY_HISTORY_FILE", old);
        BatteryService.setHistorySize(app, 1);
        final List<Throwable> crashes = new ArrayList<>();
        // Collects exceptions from any thread, such as one raised by the early strategy change, so
        // they can be asserted away at the end.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        // Creates the service and delivers one start command with flags 0 and start id 1.
        service = Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        // This update request comes before any reading.
        BatteryService.setStrategy(1, app);

        battery(80, 300, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(1, BatteryService.loadBatteryHistory(app).size());
        // Only the new reading of 80 survives; the saved 90 fell outside the one-hour history.
        assertEquals(80f, BatteryService.history.get(0).value, 0f);
        assertEquals(300f, BatteryService.loadTemperatureHistory(app).get(0).value, 0f);
        assertTrue(app.getFileStreamPath(widget + "bttrywidgetimg.png").exists());
        assertTrue(crashes.isEmpty());

        battery(79, 310, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(2, BatteryService.history.size());
        // One discharging step learnt: every level down to 0 is predicted from it.
        assertEquals(79, BatteryService.loadPredictions(app).size());
        // Index 78 is the 79th prediction, the one that reaches level 0.
        assertEquals(0f, BatteryService.predictions.get(78).value, 0f);
        assertEquals(79, BatteryService.loadCurrentBatteryInfo(app).level);

        // Switching to charging must drop the discharging predictions, since no charging step has
        // been learnt.
        battery(79, 310, BatteryManager.BATTERY_STATUS_CHARGING);
        assertTrue(BatteryService.loadCurrentBatteryInfo(app).charging);
        assertTrue(BatteryService.predictions.isEmpty());

        final int updates = updates();
        // The reset is carried out asynchronously, so the test waits for the next update
        // broadcast.
        BatteryService.requestReset(app);
        Device.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return updates() > updates;
            }
        });
        // The wiped history holds only the reading taken after the clear.
        assertEquals(1, BatteryService.loadBatteryHistory(app).size());
        assertEquals(1, BatteryService.temperatureHistory.size());
    }

    @Test
    public void shorterBytesReplaceLongerOnes() {
        // The second write replaces the whole file, so no trailing 2 or 3 survives.
        BatteryService.writeBytesToDir(app, "bytes", "data", new byte[]{1, 2, 3});
        BatteryService.writeBytesToDir(app, "bytes", "data", new byte[]{4});
        assertArrayEquals(new byte[]{4}, BatteryService.readBytesFromDir(app, "bytes", "data"));
    }

    @Test
    public void predictionsFollowTheStrategyAndStopWithoutSamples() {
        // Discharging took 1000 at level 50 and 3000 at level 49; charging took 500 at level 52.
        BatteryPredictor.addSample(app, false, 50, 1000);
        BatteryPredictor.addSample(app, false, 49, 3000);
        BatteryPredictor.addSample(app, true, 52, 500);

        BatteryService.setStrategy(0, app);
        // Strategy 0 predicts only levels with their own sample: from 51 that is 50 and 49, spaced
        // by 49's 3000.
        List<BatteryEntry> byLevel = BatteryPredictor.getPredictions(app, false, 51);
        assertEquals(2, byLevel.size());
        assertEquals(50f, byLevel.get(0).value, 0f);
        assertEquals(3000, byLevel.get(1).time - byLevel.get(0).time);

        BatteryService.setStrategy(1, app);
        // Strategy 1 uses the direction's average, (1000 + 3000) / 2 = 2000 per level, for all 51
        // levels from 50 down to 0.
        List<BatteryEntry> byDirection = BatteryPredictor.getPredictions(app, false, 51);
        assertEquals(51, byDirection.size());
        assertEquals(2000, byDirection.get(50).time - byDirection.get(49).time);
        // Charging from 51 predicts the 49 levels from 52 up to 100.
        assertEquals(49, BatteryPredictor.getPredictions(app, true, 51).size());

        BatteryPredictor.setEnabled(app, false);
        assertTrue(BatteryPredictor.getPredictions(app, false, 51).isEmpty());
        BatteryPredictor.setEnabled(app, true);
        // Clearing the cache makes the next call rebuild predictions from the stored samples,
        // which survived the disable.
        BatteryPredictor.cache = null;
        assertFalse(BatteryPredictor.getPredictions(app, false, 51).isEmpty());
        // reset wipes the samples themselves, so nothing is left to predict from.
        BatteryPredictor.reset(app);
        assertTrue(BatteryPredictor.getPredictions(app, false, 51).isEmpty());
    }
}
