/*
 * Runs the app end to end for a person to look at rather than to assert anything. It first plants
 * fake device state through Device (a frequency table, a battery broadcast, a running app and
 * network counters) so the very first samples see it. It then starts MainActivity from its launch
 * intent, visits every pager page and drives three seconds of sampling on each, then prints the
 * page's visible texts and saves the whole window as a PNG. The activity lifecycle is wound down
 * and the fake apps stopped at the end so nothing keeps running.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.lite.R;
import com.welnelin.systemmonitor.util.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app in Robolectric as the launcher does, lets each page sample this machine, prints
 * what it shows and writes a screenshot of it to target/screenshots/. Run with
 * mvn test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Device.MemoryShadow.class)
public class Launcher {

    /**
     * The class-level qualifiers fix the window at 360 by 640 dp at xhdpi, so every screenshot has
     * the same pixel size.
     */
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File screenshots = new File("target/screenshots");
        // mkdirs also creates target when it is missing and does nothing if the folder already
        // exists.
        screenshots.mkdirs();
        // The phone's part: a frequency table, a battery, network counters and a running app.
        Device.writeTimeInState(new File("target/time_in_state"),
                "300000 4200\n1000000 1500\n1800000 700\n");
        // Level 76 and temperature 312, which the battery page shows as 31.2.
        Device.sendBattery(context, 76, 312, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Device.startApp(context, "com.example.busy", "Busy app");
        Device.addTraffic(1000000, 200000);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup drives the activity through create, start and resume, so the pager and its first
        // fragments exist when it returns.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Passing false switches pages at once instead of scrolling, so the loop below samples
            // the page actually shown.
            pager.setCurrentItem(i, false);
            // Each second adds more traffic than the last (0, then 150000, then 300000 downward),
            // so the network page sees changing speeds.
            for (int second = 0; second < 3; second++) {
                Device.addTraffic(150000 * second, 20000 * second);
                Device.run(1000);
            }
            System.out.println("== " + pager.getAdapter().getPageTitle(i));
            View page = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
            printTexts(page);
            View root = activity.getWindow().getDecorView();
            // The decor view has been laid out by setup, so its width and height are the window
            // size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Pages are numbered from 1 in the file name; try-with-resources closes the stream
            // even if compress throws.
            try (OutputStream out = new FileOutputStream(new File(screenshots, "page" + (i + 1) + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Lifecycle calls run in the reverse order of setup, and stopApps then ends the fake app
        // started above.
        controller.pause().stop().destroy();
        Device.stopApps();
        System.out.println("Screenshots: " + screenshots.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so only visible texts print;
        // Buttons and other TextView subclasses print too.
        if (view instanceof TextView && view.isShown()) {
            // Views without a positive id print with an empty name instead of a resource lookup
            // that would fail.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth first in child order, so texts print in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
