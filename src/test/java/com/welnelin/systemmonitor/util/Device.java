/*
 * Static helpers shared by the tests: two Robolectric shadows enabled through @Config, a writer
 * that points CpuInfo at a table file, senders for battery and traffic figures, real busy OS
 * processes for process lists, and polling loops that let sampler threads post to the main looper
 * while the test thread waits. Their state is static and outlives a single test: started processes
 * stay listed until stopApps, traffic totals only grow, and CpuInfo keeps the last table path.
 */
package com.welnelin.systemmonitor.util;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part that Robolectric does not: memory per process, the battery broadcast,
 * a time-in-state table and packages for running processes. The app's code reads them as on a
 * device.
 */
public final class Device {
    /**
     * Processes from startProcess, kept so that stopApps can end them.
     */
    private static final List<Process> processes = new ArrayList<>();
    /**
     * Running totals, since the traffic shadow is given an absolute byte count, not an increment.
     */
    private static int received;
    private static int sent;

    /**
     * One Debug.MemoryInfo per pid, as a phone gives, filled from this machine's
     * /proc/PID/status.
     */
    @Implements(ActivityManager.class)
    public static class MemoryShadow extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                // Each pid gets a new MemoryInfo, so a pid without a readable status still has an
                // all-zero entry rather than null.
                infos[i] = new Debug.MemoryInfo();
                try {
                    // Reads the test machine's own /proc, so only Linux yields figures; elsewhere
                    // each read fails and every value stays 0.
                    for (String line : Files.readAllLines(new File("/proc/" + pids[i] + "/status").toPath())) {
                        if (line.startsWith("VmRSS:")) {
                            // A line such as "VmRSS:  1234 kB" keeps only its digits, giving 1234.
                            infos[i].nativePss = Integer.parseInt(line.replaceAll("\\D", ""));
                        }
                    }
                } catch (IOException e) {
                    // The process is gone: it holds no memory.
                }
            }
            return infos;
        }
    }

    /**
     * A wallpaper for the widget configuration's preview: Robolectric's own shadow can't load on
     * SDK 35.
     */
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        @Implementation
        protected Drawable getDrawable() {
            return new ColorDrawable(Color.DKGRAY);
        }
    }

    /**
     * Writes the kernel's time-in-state table ("kHz 10ms-units" lines) and points CpuInfo at it.
     */
    public static File writeTimeInState(File file, String table) throws IOException {
        Files.write(file.toPath(), table.getBytes(StandardCharsets.US_ASCII));
        // The path is a static field of CpuInfo and stays set afterwards, so later reads in the
        // same JVM use this file.
        CpuInfo.timeInStatePath = file.getPath();
        return file;
    }

    public static void sendBattery(Context context, int level, int temperatureTenths, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperatureTenths)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        // Sent sticky, so a receiver registered later still gets these values; with scale 100,
        // level is a percentage.
        context.sendStickyBroadcast(battery);
    }

    /**
     * Starts a busy process of this machine, for a minute at most, under a package name and
     * installs that package.
     */
    public static void startApp(Context context, String pkg, String label) throws IOException {
        // The process gets the package name as its process name before the package is installed.
        startProcess(pkg);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Starts a busy process of this machine, for a minute at most, that no package holds.
     */
    public static void startProcess(String name) throws IOException {
        // exec -a sets the name the process shows, so it can be found by name; the loop keeps a
        // core busy until bash's SECONDS counter reaches 60, which ends the process even if
        // stopApps is never called.
        processes.add(new ProcessBuilder("bash", "-c", "exec -a " + name + " bash -c 'while [ $SECONDS -lt 60 ]; do :; done'").start());
    }

    public static void stopApps() {
        // Each process is destroyed, and the list is then cleared so a second call does nothing.
        for (Process process : processes) {
            process.destroy();
        }
        processes.clear();
    }

    /**
     * Counts bytes through the network interfaces.
     */
    public static void addTraffic(int rx, int tx) {
        // Each call adds to the totals, so addTraffic(10, 5) twice reports 20 bytes received and
        // 10 sent.
        ShadowTrafficStats.setTotalRxBytes(received += rx);
        ShadowTrafficStats.setTotalTxBytes(sent += tx);
    }

    /**
     * @return how many broadcasts of that action the app has sent
     */
    public static int broadcasts(String action) {
        int count = 0;
        // A copy, since the app's threads may be sending more meanwhile.
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    /**
     * @return whether any pixel of the bitmap has exactly that colour
     */
    public static boolean shows(Bitmap bitmap, int color) {
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // Only exact ARGB equality counts, so blended pixels of a near colour do not; the
                // scan stops at the first match.
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the UI thread's posts until the condition holds, for five seconds at most.
     */
    public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // each round sleeps 20 ms and then runs the main looper's pending posts.
        for (int waited = 0; !condition.call(); waited += 20) {
            // Only the sleeps are counted, so failure comes after about 5 s plus the time spent
            // running posts.
            if (waited > 5000) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lets the sampler threads run for a while, handing their posts to the UI thread.
     */
    public static void run(long ms) throws InterruptedException {
        // Waits in 50 ms steps, rounding up: run(300) sleeps 6 times and run(120) sleeps 3 times,
        // 150 ms.
        for (long waited = 0; waited < ms; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
