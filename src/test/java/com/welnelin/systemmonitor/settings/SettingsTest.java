/*
 * Checks the settings screens under Robolectric by acting as a user would, with menu clicks, taps
 * on list rows and dialog buttons, and then reads the effect where the app keeps it: shared
 * preferences, static fields of fragments and samplers, stored objects, requested activities and
 * services, and broadcasts. Activities built through open are collected so that pause can stop
 * them after each test. Every tap and button press idles the main looper afterwards, so posted
 * dialog and click work has run before the assertions. The static fragment and tap helpers are
 * also used by BgHistoryTest in the same package.
 */
package com.welnelin.systemmonitor.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.battery.BatteryPredictor;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.fragments.RamFragment;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.sampler.LoadSampler;
import com.welnelin.systemmonitor.util.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MemoryShadow.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the controller of every activity a test opened, the main screen included, in opening
     * order; pause walks them after each test.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private Activity open(Intent intent) throws ClassNotFoundException {
        // The class comes by name from the intent's component, so this opens whatever screen a
        // click asked for; an intent without a component throws here.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(
                intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Stops the main screen's samplers. */
    @After
    public void pause() {
        // JUnit runs this after failed tests too, so samplers started by one test do not keep
        // running into the next.
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause();
        }
    }

    static PreferenceFragment fragment(Activity activity) {
        // Every settings screen must keep its PreferenceFragment in contentFrame; without one this
        // returns null and the caller fails.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** Taps the entry as a user does, in the screen's list. */
    static void tap(Activity activity, Preference preference) {
        // The rows come from the list's adapter, where entries inside categories are rows as well,
        // so category entries can be tapped this way.
        ListView list = (ListView) fragment(activity).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity; a preference that is not shown is silently not
            // clicked, and the failure only appears at the caller's next assertion.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Idling runs the click's posted work, such as showing a dialog or starting an activity,
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Preference find(Activity activity, int key) {
        return fragment(activity).findPreference(app.getString(key));
    }

    /**
     * Presses a button of the most recently shown dialog, so it must come right after the tap that
     * opened that dialog.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreensMenuOpensSettingsWhoseEntriesOpenEachScreen() throws Exception {
        Activity main = open(new Intent(app, MainActivity.class));
        // The menu click only records a start request, and open then builds the requested settings
        // screen from it.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = open(shadowOf(main).getNextStartedActivity());
        List<String> screens = new ArrayList<>();
        // Entries are tapped in list order and each resulting screen must hold a preference
        // screen; the expected string fixes both which screens open and in what order.
        for (int i = 0; i < fragment(settings).getPreferenceScreen().getPreferenceCount(); i++) {
            tap(settings, fragment(settings).getPreferenceScreen().getPreference(i));
            Activity screen = open(shadowOf(settings).getNextStartedActivity());
            assertNotNull(fragment(screen).getPreferenceScreen());
            screens.add(screen.getClass().getSimpleName());
        }
        assertEquals("[SettingsApp, SettingsAbout, SettingsBgHistory, SettingsFloating, SettingsFull,"
                + " SettingsNotifications]", screens.toString());
    }

    @Test
    public void themeChoiceIsStoredAndRelaunchesTheAppBackToSettings() throws Exception {
        // Choosing the value "1" must store the int 1 under "theme", finish the settings screen
        // and start the app again.
        Activity appSettings = Robolectric.buildActivity(SettingsApp.class).setup().get();
        ((ListPreference) find(appSettings, R.string.settings_theme_choose_key)).setValue("1");
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("theme", 0));
        assertTrue(appSettings.isFinishing());

        Activity main = open(shadowOf(appSettings).getNextStartedActivity());
        assertEquals(MainActivity.class, main.getClass());
        // The restarted main screen must use the dark theme and at once start Settings again,
        // which returns the user to the settings.
        assertEquals(R.style.AppThemeDark, (int) shadowOf(main).callGetThemeResId());
        assertEquals(Settings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void intervalsStrategyHistoryAndSizeReachTheirUsers() throws Exception {
        // Added to opened by hand because it is not built through open, so pause stops it after
        // the test as well.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(main);
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(5);
        Activity appSettings = Robolectric.buildActivity(SettingsApp.class).setup().get();
        SeekBarPreference ram = (SeekBarPreference) find(appSettings, R.string.settings_app_ram_updatefreq_key);
        tap(appSettings, ram);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // This SeekBar is only the event source: onProgressChanged is called directly with the new
        // position and fromUser true.
        SeekBar bar = new SeekBar(app);
        ram.onProgressChanged(bar, 3, true);
        // Confirming must close the dialog and store the chosen position.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt(app.getString(R.string.settings_app_ram_updatefreq_key), 0));
        // Position 3 is taken as seconds: the RAM page's interval becomes 3000 ms and the summary
        // reads "3 s".
        assertEquals(3000, RamFragment.refreshInterval);
        assertEquals("3 s", ram.getSummary().toString());
        SeekBarPreference cpu = (SeekBarPreference) find(appSettings, R.string.settings_app_cpu_updatefreq_key);
        assertEquals("CPU load", cpu.getTitle().toString());
        tap(appSettings, cpu);
        cpu.onProgressChanged(bar, 2, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        // After pause and resume there must be exactly one running load sampler, at 2000 from
        // position 2; a second entry would mean an old sampler kept running.
        main.pause().resume();
        assertEquals("[2000]", cpuLoadIntervals());
        // Recreating the activity and selecting the page again must not leave the previous sampler
        // running either.
        main.recreate();
        ((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(5);
        assertEquals("[2000]", cpuLoadIntervals());

        ((ListPreference) find(appSettings, R.string.battery_strategy_key)).setValue("1");
        // The strategy value "1" must be readable back as 1 through BatteryService.getStrategy.
        assertEquals(1, (int) BatteryService.getStrategy(app));

        ((CheckBoxPreference) find(appSettings, R.string.battery_history_key)).setChecked(false);
        // Unchecking battery history must request a stop of BatteryService and checking it must
        // request a start; both requests are only recorded by Robolectric, not run.
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        ((CheckBoxPreference) find(appSettings, R.string.battery_history_key)).setChecked(true);
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Position 12 must be stored as the Integer 12: the assertion below compares Objects, so a
        // stored Long 12 would not match.
        SeekBarPreference size = (SeekBarPreference) find(appSettings, R.string.battery_history_size_key);
        tap(appSettings, size);
        size.onProgressChanged(bar, 12, true);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(12, BatteryService.loadObject(app, "BATT_HIST_SIZE_FILE"));
    }

    private static String cpuLoadIntervals() {
        List<Long> intervals = new ArrayList<>();
        // Walks every live thread for LoadSampler instances; one whose running flag is off is
        // skipped even if its thread has not ended, and the intervals are joined as e.g. "[2000]".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof LoadSampler && ((LoadSampler) thread).running) {
                intervals.add(((LoadSampler) thread).interval);
            }
        }
        return intervals.toString();
    }

    @Test
    public void clearEntriesAskFirstAndOnlyYesClears() throws Exception {
        Activity appSettings = Robolectric.buildActivity(SettingsApp.class).setup().get();
        // One sample gives the predictor's cache something to clear.
        BatteryPredictor.addSample(app, false, 50, 1000);
        tap(appSettings, find(appSettings, R.string.battery_clear_stats_key));
        // No must leave the cache filled, and only Yes empties it.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(BatteryPredictor.cache.isEmpty());
        tap(appSettings, find(appSettings, R.string.battery_clear_stats_key));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(BatteryPredictor.cache.isEmpty());

        tap(appSettings, find(appSettings, R.string.batteryhistoryclearkey));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // Clearing the history has no direct effect to read here; it shows as a broadcast with the
        // boolean extra "clear", which only Yes sends.
        assertNull(clearRequest());
        tap(appSettings, find(appSettings, R.string.batteryhistoryclearkey));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(clearRequest());
    }

    /**
     * Scans every broadcast the app has sent so far and returns the first with clear set to true,
     * or null if there is none.
     */
    private Intent clearRequest() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getBooleanExtra("clear", false)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aboutShowsTheAppAndSendsFeedback() throws Exception {
        Activity about = Robolectric.buildActivity(SettingsAbout.class).setup().get();
        // The version entry must show the app name, version "1.0" and an icon; tapping the email
        // entry must request a send intent whose subject is the app name.
        Preference version = fragment(about).findPreference("versionKey");
        assertEquals("System Monitor", version.getTitle().toString());
        assertEquals("1.0", version.getSummary().toString());
        assertNotNull(version.getIcon());
        tap(about, find(about, R.string.email_key));
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("System Monitor", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void floatingFullAndNotificationScreensOpen() throws Exception {
        // Each of these screens must show exactly one top-level preference.
        for (Class<? extends Activity> screen : new Class[]{SettingsFloating.class, SettingsFull.class,
                SettingsNotifications.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertEquals(1, fragment(activity).getPreferenceScreen().getPreferenceCount());
        }
    }
}
