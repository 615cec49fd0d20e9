package com.welnelin.systemmonitor;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.MemoryShadow.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ViewPager pager;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pager = (ViewPager) activity.findViewById(R.id.pager);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        Device.stopApps();
    }

    private View page(int position) throws InterruptedException {
        pager.setCurrentItem(position);
        Device.run(100);
        Fragment fragment = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
        return fragment.getView();
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSevenPagesInOrderAndOpensSettings() throws Exception {
        Class<?>[] classes = {NetworkFragment.class, IoFragment.class, RamFragment.class,
                CpuFreqFragment.class, TopAppsFragment.class, CpuTempFragment.class, GpuFragment.class};
        assertEquals(7, pager.getAdapter().getCount());
        for (int i = 0; i < classes.length; i++) {
            page(i);
            assertEquals(classes[i], activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getClass());
        }
        assertEquals("Network", pager.getAdapter().getPageTitle(0));
        assertEquals("Battery", pager.getAdapter().getPageTitle(6));

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ramPageShowsThisMachinesMemory() throws Exception {
        View page = page(2);
        Device.run(1500);
        assertTrue(text(page, R.id.usageAvg), text(page, R.id.usageAvg).matches("\\d+%"));
        assertTrue(text(page, R.id.totalRamValue).matches("[1-9]\\d* MB"));
    }
}
