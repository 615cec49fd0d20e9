/*
 * Drives the background-history settings screen end to end under Robolectric with native graphics.
 * Recording is switched on and off through the screen's switch, and HistoryBgService is built by
 * hand from the start request the screen leaves behind. The live and saved-report screens are then
 * checked by their percentage texts and by rendering their chart into a bitmap. The second test
 * places schedule files and alarms before the screen opens and checks what the screen lists,
 * removes and cancels. HistoryBgService's static history and listeners are shared by both the
 * service and the checks, so waits poll history instead of relying on timing alone.
 */
package com.welnelin.systemmonitor.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.historybg.HistoryBgActivity;
import com.welnelin.systemmonitor.historybg.HistoryBgService;
import com.welnelin.systemmonitor.historybg.HistoryRecord;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.welnelin.systemmonitor.settings.SettingsTest.fragment;
import static com.welnelin.systemmonitor.settings.SettingsTest.tap;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MemoryShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BgHistoryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The cast fails if the id belongs to some other kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private TwoStatePreference status(Activity settings) {
        // Returns the switch that records while checked; record and stop toggle it and then look
        // for the resulting start or stop request.
        return (TwoStatePreference) fragment(settings).findPreference(app.getString(R.string.history_bg_status_key));
    }

    /** Switches recording on: the service starts as Android starts it. */
    private ServiceController<HistoryBgService> record(Activity settings) {
        // Checking the switch makes the screen request a start of HistoryBgService; Robolectric
        // only records that request, so the next line builds the service from its intent and
        // delivers create and a start command with flags 0 and start id 1.
        status(settings).setChecked(true);
        return Robolectric.buildService(HistoryBgService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Polls the service's shared history list through Device.await, which runs main-thread posts
     * between checks and fails after about five seconds.
     */
    private static void awaitSamples(final int samples) throws Exception {
        Device.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return HistoryBgService.history.size() >= samples;
            }
        });
    }

    /** Whether the chart shows its line, drawn as on screen. */
    private static boolean drawsLine(Activity activity) {
        // The chart must already be laid out: a zero width or height makes createBitmap throw.
        View chart = activity.findViewById(R.id.monitorview);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        // Only a pixel of exactly the line colour counts; native graphics mode is what makes draw
        // put real pixels into the bitmap.
        return Device.shows(bitmap, activity.getResources().getColor(R.color.lineColor));
    }

    private void stop(Activity settings, ServiceController<HistoryBgService> service) {
        status(settings).setChecked(false);
        assertEquals(HistoryBgService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Android destroys a stopped service after the screen's callback has returned.
        service.destroy();
    }

    private static float percent(Activity activity, int id) {
        String text = text(activity, id);
        // The text must be digits and dots followed by a percent sign, so "42.5%" gives 42.5; any
        // other text fails with that text as the message.
        assertTrue(text, text.matches("[\\d.]+%"));
        return Float.parseFloat(text.replace("%", ""));
    }

    @Test
    public void recordsLiveThenListsSeesAndDeletesEachRecordingAtItsSwitchOff() throws Exception {
        // Samples as often as the sampler allows.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt(app.getString(R.string.settings_app_ram_updatefreq_key), 0).commit();
        // setup takes the screen through create, start and resume, so its preferences exist before
        // the lookups below.
        ActivityController<SettingsBgHistory> screen = Robolectric.buildActivity(SettingsBgHistory.class).setup();
        Activity settings = screen.get();
        Preference schedule = fragment(settings).findPreference("schedule_key");
        String title = schedule.getTitle().toString();
        // A pause and resume must leave the schedule entry's title unchanged, so any refresh done
        // on resume has to produce the same text.
        screen.pause().resume();
        assertEquals(title, schedule.getTitle().toString());
        // Entry 1 of the top-level list opens the live view; its start intent is captured here,
        // before recording begins.
        tap(settings, fragment(settings).getPreferenceScreen().getPreference(1));
        Intent liveIntent = shadowOf(settings).getNextStartedActivity();
        ServiceController<HistoryBgService> service = record(settings);
        awaitSamples(1);
        // The live screen is built only after history holds a sample, then gets three more samples
        // and 300 ms of main-thread posts before its figures are read.
        FragmentActivity live = Robolectric.buildActivity(HistoryBgActivity.class, liveIntent).setup().get();
        awaitSamples(4);
        Device.run(300);
        float min = percent(live, R.id.usageMin);
        float avg = percent(live, R.id.usageAvg);
        // min > 0 shows real usage was recorded, and min <= avg <= max must hold for any set of
        // values, e.g. 20, 30 and 40 give avg 30.
        assertTrue(min > 0 && min <= avg && avg <= percent(live, R.id.usageMax));
        // The last value is checked only for its format, since it can be any recorded value.
        percent(live, R.id.usageLast);
        assertTrue(drawsLine(live));
        stop(settings, service);

        // Each recording is listed at its switch-off, under the name the settings screen parses.
        PreferenceCategory list = (PreferenceCategory) fragment(settings)
                .findPreference(app.getString(R.string.saved_history_key));
        // The first recording is listed once it has been switched off.
        assertEquals(1, list.getPreferenceCount());
        // Three samples are enough here, since this recording only has to add a second saved
        // entry.
        service = record(settings);
        awaitSamples(3);
        stop(settings, service);
        assertEquals(2, list.getPreferenceCount());
        // The title is the label without the quotes that the file name puts around it.
        assertEquals("RAM usage", list.getPreference(0).getTitle().toString());
        // listFiles returns the files in no defined order, which is why the opened reports are
        // compared as a set further down.
        File[] saved = app.getDir("history", 0).listFiles();
        assertEquals(2, saved.length);
        // A saved name is the quoted label followed by two numbers joined by a dash, the same
        // shape the schedule test writes with its start and end times.
        assertTrue(saved[0].getName(), saved[0].getName().matches("\"RAM usage\"\\d+-\\d+"));

        // Counted before the reports are viewed and compared afterwards, so opening a saved report
        // must leave HistoryBgService.listeners as it found it.
        int listeners = HistoryBgService.listeners.size();
        Set<String> reports = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            tap(settings, list.getPreference(i));
            // Item 0 of the entry's dialog opens the report; its intent names the saved file in
            // the SEE_ONLY extra.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            Intent report = shadowOf(settings).getNextStartedActivity();
            reports.add(report.getStringExtra("SEE_ONLY"));
            FragmentActivity reportView = Robolectric.buildActivity(HistoryBgActivity.class, report).setup().get();
            Device.run(100);
            // The records are loaded straight from disk under that name, and the screen's last
            // value must equal the final record with one decimal, e.g. 37.25 is shown as "37.3%".
            @SuppressWarnings("unchecked")
            List<HistoryRecord> records = (List<HistoryRecord>) BatteryService.loadObjectFromDir(app, "history",
                    report.getStringExtra("SEE_ONLY"));
            assertEquals(String.format("%.1f%%", records.get(records.size() - 1).value), text(reportView, R.id.usageLast));
            assertTrue(drawsLine(reportView));
        }
        // Both names must be present, so each entry opened its own recording and not the same one
        // twice.
        assertEquals(new HashSet<>(Arrays.asList(saved[0].getName(), saved[1].getName())), reports);
        assertEquals(listeners, HistoryBgService.listeners.size());

        tap(settings, list.getPreference(0));
        // Item 1 deletes the recording: the file and its list entry both go, leaving one of each.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(1, app.getDir("history", 0).listFiles().length);
        assertEquals(1, list.getPreferenceCount());
    }

    @Test
    public void schedulesAreListedExpiredOnesRemovedAndDeletingCancelsTheAlarms() throws Exception {
        long now = System.currentTimeMillis();
        // Trip runs from one to two hours ahead, while Old ended an hour ago, so its whole window
        // is already past.
        long start = now + 3600000, end = now + 7200000;
        File schedules = app.getDir("schedules", 0);
        File trip = new File(schedules, "\"Trip\"" + start + "-" + end);
        File old = new File(schedules, "\"Old\"" + (now - 7200000) + "-" + (now - 3600000));
        assertTrue(trip.createNewFile() && old.createNewFile());
        AlarmManager alarms = (AlarmManager) app.getSystemService(AlarmManager.class);
        Intent recording = new Intent(app, HistoryBgService.class);
        // Each alarm is a service PendingIntent for HistoryBgService with its time, cast to int,
        // as request code; Android matches PendingIntents by intent and request code, so the final
        // check passes only if the screen cancels ones built the same way.
        alarms.set(AlarmManager.RTC_WAKEUP, start, PendingIntent.getService(app, (int) start, recording, 0));
        alarms.set(AlarmManager.RTC_WAKEUP, end, PendingIntent.getService(app, (int) end, recording, 0));

        Activity settings = Robolectric.buildActivity(SettingsBgHistory.class).setup().get();
        // Opening the screen is enough to delete the file whose end time has passed.
        assertFalse(old.exists());
        PreferenceCategory scheduled = (PreferenceCategory) fragment(settings)
                .findPreference(app.getString(R.string.history_bg_scheduled_key));
        assertEquals(1, scheduled.getPreferenceCount());
        // Only Trip is listed, titled by the label inside the quotes.
        assertEquals("Trip", scheduled.getPreference(0).getTitle().toString());

        Preference entry = scheduled.getPreference(0);
        // No keeps the schedule; idling the main looper runs whatever work the click posted before
        // the file is checked.
        tap(settings, entry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(trip.exists());
        // Yes deletes the file, removes the now empty category from the screen and cancels both
        // alarms.
        tap(settings, entry);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(trip.exists());
        assertNull(fragment(settings).findPreference(app.getString(R.string.history_bg_scheduled_key)));
        assertEquals(Arrays.asList(), shadowOf(alarms).getScheduledAlarms());
    }
}
