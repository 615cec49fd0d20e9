/*
 * Robolectric tests that start a fresh MainActivity before each test, switch its pager to one
 * page, let Device.run drive the app's sampling, then check the texts and views that page shows.
 * The fake memory shadow applies to every test, and stop tears the activity down and ends any fake
 * apps so the next test starts empty. page must be called before a page's views are read, because
 * the pager creates that page's fragment only when it becomes current or a neighbour. Fake device
 * state (traffic, battery, apps, the frequency table) is set up through Device, some of it before
 * and some after the page is shown.
 */
package com.welnelin.systemmonitor;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.systemmonitor.fragments.AppEntry;
import com.welnelin.systemmonitor.fragments.AppListAdapter;
import com.welnelin.systemmonitor.fragments.CpuFreqFragment;
import com.welnelin.systemmonitor.fragments.CpuTempFragment;
import com.welnelin.systemmonitor.fragments.GpuFragment;
import com.welnelin.systemmonitor.fragments.IoFragment;
import com.welnelin.systemmonitor.fragments.NetworkFragment;
import com.welnelin.systemmonitor.fragments.RamFragment;
import com.welnelin.systemmonitor.fragments.TopAppsFragment;
import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.util.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MemoryShadow.class)
public class MainActivityTest {
    /**
     * Set by start before each test and used by stop and the menu clicks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewPager pager;
    /**
     * Holds the fake frequency table, which is deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        // Without this, fake apps from one test would appear in the next test's app list.
        Device.stopApps();
    }

    private View page(int position) throws InterruptedException {
        pager.setCurrentItem(position);
        // Lets the work posted by the page switch run so the fragment is attached and has taken a
        // sample.
        Device.run(100);
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return fragment.getView();
    }

    private String text(View page, int id) {
        // Throws if the id is missing from the page or is not a TextView.
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSevenPagesInOrderAndOpensSettings() throws Exception {
        // Pager positions 0 to 6 must hold these fragment classes in this order.
        Class<?>[] classes = {NetworkFragment.class, IoFragment.class, RamFragment.class,
                CpuFreqFragment.class, TopAppsFragment.class, CpuTempFragment.class, GpuFragment.class};
        assertEquals(7, pager.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            // Showing each page creates its fragment so the tag lookup finds it.
            page(i);
            assertEquals(classes[i], activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getClass());
        }
        assertEquals("Network", pager.getAdapter().getPageTitle(0));
        assertEquals("Battery", pager.getAdapter().getPageTitle(6));

        // The menu click starts Settings, and the shadow hands back that intent.
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void networkPageShowsTrafficBetweenSamples() throws Exception {
        View page = page(0);
        // Six rounds add 300000 and 40000 bytes every 400 ms, 2.4 seconds of sampling in all.
        for (int i = 0; i < 6; i++) {
            Device.addTraffic(300000, 40000);
            Device.run(400);
        }
        // The first assert carries the actual text as its message; the pattern demands a nonzero
        // leading digit and the kB unit.
        assertTrue(text(page, R.id.readSpeedValue), text(page, R.id.readSpeedValue).matches("[1-9][\\d.]* kB"));
        assertTrue(text(page, R.id.writeSpeedValue).matches("[1-9][\\d.]* kB"));
        MonitorView graph = (MonitorView) page.findViewById(R.id.monitorview);
        // The graph's scale must cover its largest sampled value so no point is drawn off the top.
        assertTrue(graph.scale >= Collections.max(graph.values));
    }

    @Test
    public void diskPageShowsUtilisationAndSpeeds() throws Exception {
        View page = page(1);
        Device.run(1500);
        assertTrue(text(page, R.id.usageAvg).matches("\\d+%"));
        // Any byte unit passes, from plain B up to GB.
        assertTrue(text(page, R.id.readSpeedValue).matches("[\\d.]+ [kMG]?B"));
        assertFalse(((MonitorView) page.findViewById(R.id.monitorview)).values.isEmpty());
    }

    @Test
    public void ramPageShowsThisMachinesMemory() throws Exception {
        View page = page(2);
        Device.run(1500);
        long totalKb = 0;
        // Reads the host machine's real meminfo, so the expected total is whatever this machine
        // has; a line "MemTotal: 16318412 kB" strips to 16318412 and gives "15935 MB".
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            if (line.startsWith("MemTotal:")) {
                totalKb = Long.parseLong(line.replaceAll("\\D", ""));
            }
        }
        assertEquals(totalKb / 1024 + " MB", text(page, R.id.totalRamValue));
        long free = Long.parseLong(text(page, R.id.freeRamValue).replace(" MB", ""));
        long used = Long.parseLong(text(page, R.id.usedRamValue).replace(" MB", ""));
        // Free and used in whole MB must add up to exactly the total.
        assertEquals(totalKb / 1024, free + used);
        assertTrue(text(page, R.id.usageAvg).matches("\\d+%"));
    }

    @Test
    public void cpuFrequencyPageSelectsRefreshesAndResets() throws Exception {
        // Two states, 3000 and 1000 units; the page shows 3000 as "0:00:30", so a unit is a
        // hundredth of a second.
        File table = Device.writeTimeInState(folder.newFile(), "300000 3000\n1200000 1000\n");
        View page = page(3);
        ViewGroup rows = (ViewGroup) page.findViewById(R.id.cpu0);
        // Three rows: the two frequencies plus a deep-sleep row.
        assertEquals(3, rows.getChildCount());
        assertEquals("300 MHz", text(rows.getChildAt(0), R.id.tvFreq));
        assertEquals("0:00:30", text(rows.getChildAt(0), R.id.tvFreqTime));
        assertEquals("Deep sleep", text(rows.getChildAt(2), R.id.tvFreq));

        // A row click selects it and turns its frequency text white; after the pie click the white
        // text is on the deep-sleep row.
        rows.getChildAt(1).performClick();
        assertEquals(Color.WHITE, ((TextView) rows.getChildAt(1).findViewById(R.id.tvFreq)).getCurrentTextColor());
        page.findViewById(R.id.pie).performClick();
        assertEquals(Color.WHITE, ((TextView) rows.getChildAt(2).findViewById(R.id.tvFreq)).getCurrentTextColor());

        // Rewriting the table and using the replay menu reloads it: 5000 units show as "0:00:50".
        Device.writeTimeInState(table, "300000 5000\n1200000 1000\n");
        shadowOf(activity).clickMenuItem(R.id.replay);
        assertEquals("0:00:50", text(rows.getChildAt(0), R.id.tvFreqTime));

        shadowOf(activity).clickMenuItem(R.id.resetFrequencies);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(100);
        assertEquals("0:00:00", text(rows.getChildAt(0), R.id.tvFreqTime));

        // With the table gone, a refresh shows the not-found view.
        table.delete();
        shadowOf(activity).clickMenuItem(R.id.replay);
        assertEquals(View.VISIBLE, page.findViewById(R.id.freqsFileNotFound).getVisibility());
    }

    @Test
    public void topAppsPageListsSortsAndShowsAllProcessesOnlyWhenToggled() throws Exception {
        // Two apps and one plain process, so by default the list holds only the two apps.
        Device.startApp(activity, "com.example.busy", "Busy app");
        Device.startApp(activity, "com.example.another", "Another app");
        Device.startProcess("busy-tool");
        View page = page(4);
        // Three seconds of sampling gives every entry measured CPU and memory.
        Device.run(3000);
        ListView list = (ListView) page.findViewById(android.R.id.list);
        AppListAdapter adapter = (AppListAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        for (AppEntry entry : adapter.items) {
            assertTrue(entry.label, entry.cpu > 1 && entry.memory > 0);
        }
        // Sorting by name puts "Another app" first and "Busy app" second.
        page.findViewById(R.id.buttonName).performClick();
        assertEquals("Another app", adapter.getItem(0).label);
        // A null convertView makes the adapter build a fresh row for position 1.
        View row = adapter.getView(1, null, list);
        assertEquals("Busy app", text(row, R.id.appName));
        assertTrue(text(row, R.id.appCpu).matches("[\\d.]+%"));

        // The menu item flips the stored "showAllProcesses" preference, which then adds plain
        // processes such as busy-tool to the list.
        shadowOf(activity).clickMenuItem(R.id.menu_show_all_processes);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("showAllProcesses", false));
        Device.run(3000);
        AppEntry tool = null;
        for (AppEntry entry : adapter.items) {
            tool = entry.label.equals("busy-tool") ? entry : tool;
        }
        assertTrue(tool.cpu > 1 && tool.memory > 0);
        assertTrue(adapter.getCount() > 2);

        // A second click turns the preference off again, and after the next samples only the two
        // apps remain.
        shadowOf(activity).clickMenuItem(R.id.menu_show_all_processes);
        Device.run(3000);
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void cpuLoadPageShowsCurrentMinMaxAverage() throws Exception {
        View page = page(5);
        Device.run(2500);
        long min = Long.parseLong(text(page, R.id.cpuTempMinValue));
        long max = Long.parseLong(text(page, R.id.cpuTempMaxValue));
        long avg = Long.parseLong(text(page, R.id.cpuTempAvgValue));
        long current = Long.parseLong(text(page, R.id.cpuTempCurrentValue));
        // Whatever the readings are, current and average must sit between min and max, and max at
        // most 1000.
        assertTrue(min <= avg && avg <= max && min <= current && current <= max && max <= 1000);
    }

    @Test
    public void batteryPageShowsTheBatteryBroadcast() throws Exception {
        // Level 76, temperature 312 and discharging: the page shows 312 as "31.2", health as the
        // raw constant, the level 76 and then 100.
        Device.sendBattery(activity, 76, 312, BatteryManager.BATTERY_STATUS_DISCHARGING);
        View page = page(6);
        Device.run(1500);
        assertEquals("31.2", text(page, R.id.statValue0));
        assertEquals(String.valueOf(BatteryManager.BATTERY_HEALTH_GOOD), text(page, R.id.statValue1));
        assertEquals("76", text(page, R.id.statValue2));
        assertEquals("100", text(page, R.id.statValue3));
    }
}
