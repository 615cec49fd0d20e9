/*
 * Background thread that repeatedly measures per-process CPU share, network bytes and memory, and
 * hands a sorted list of AppEntry rows to a list adapter on the handler's thread. Each cycle takes
 * the process set, samples every process before and after a sleep using a fresh thread pool per
 * pass, and turns the differences into entries. Packages unknown to the PackageManager are added
 * to ignoredPackages and skipped in later cycles unless showAllProcesses is set. Byte buffers for
 * reading process stat data come from a shared pool and go back to it at the end of each cycle.
 * The loop runs until running becomes false.
 */
package com.welnelin.systemmonitor.fragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.resources.R;
import com.welnelin.systemmonitor.util.CpuInfo;
import com.welnelin.systemmonitor.pool.BufferPool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressLint("UseSparseArrays")
public final class StatsCollector extends Thread {

    /**
     * Milliseconds between the two samples of a cycle, from a setting stored in seconds (default
     * 1, giving 1000).
     */
    public static int updateInterval;
    private final ActivityManager activityManager;
    private BufferPool<byte[]> buffers = new BufferPool<>();
    /**
     * Maps pid to uid so the reflective lookup runs once per pid.
     */
    private SparseIntArray uidCache = new SparseIntArray(100);
    private PackageManager packageManager;
    /**
     * Whole-system stat lines read around the sampling window; their totals give the cycle length
     * used for per-process shares.
     */
    public String statAfter, statBefore;
    public boolean running, firstRun, showAllProcesses;
    /**
     * Two system stat readings, before and after the sleep, from which the overall usage percent
     * is computed.
     */
    private String[] statSamples = new String[2];
    private Handler handler;
    private Set<String> ignoredPackages = new HashSet<>();
    /**
     * Consulted before asking the PackageManager for a label.
     */
    private Map<String, String> labelCache = new HashMap<>();
    public List<AppEntry> results = new ArrayList<>(200);
    public AppListAdapter adapter;
    private View progressView;
    /**
     * Decides the order of the rows handed to the adapter.
     */
    public Comparator<AppEntry> comparator;

    public StatsCollector(AppListAdapter adapter, Context context, Handler handler, View
            progressView) {
        this.adapter = adapter;
        this.activityManager = (ActivityManager) context.getSystemService(Context
                .ACTIVITY_SERVICE);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        updateInterval = sharedPref.getInt(App.context.getString(R.string
                        .settings_app_topapps_updatefreq_key),
                1) * 1000;
        packageManager = context.getPackageManager();
        this.handler = handler;
        this.progressView = progressView;
        // Flips the progress view: it is shown if it was gone and hidden otherwise; each posted
        // update hides it again.
        if (progressView.getVisibility() == View.GONE) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void run() {
        running = true;
        firstRun = true;
        while (running) {
            Map<Integer, ProcessSample> before = new HashMap<>();
            Map<Integer, ProcessSample> after = new HashMap<>();

            Set<CpuInfo.ProcessEntry> processes = CpuInfo.processes();
            // Get our baseline cpu millis and usage info
            collectStats(processes, before, false);
            statSamples[0] = CpuInfo.readStat();
            statBefore = CpuInfo.readStat();
            // Give the CPU some time before taking our closing sample
            try {
                // The first cycle waits only 100 ms so a list appears quickly; later cycles wait
                // the full updateInterval.
                Thread.sleep(firstRun ? 100 : updateInterval);
                firstRun = false;
            } catch (InterruptedException e) {
            }
            statSamples[1] = CpuInfo.readStat();
            float systemUsage = Math.round(CpuInfo.computeUsage(statSamples[0], statSamples[1]));


            collectStats(processes, after, true);
            statAfter = CpuInfo.readStat();

            // Total cpu time elapsed between the two samples
            long statBeforeSum = CpuInfo.totalTime(statBefore.split(" "));
            long statAfterSum = CpuInfo.totalTime(statAfter.split(" "));
            // Total CPU time between the two readings, for example sums of 1000 and 1250 give a
            // cycle of 250.
            long cycle = statAfterSum - statBeforeSum;

            results.clear();
            float maxUsage = CpuInfo.maxUsage(0);
            for (CpuInfo.ProcessEntry process : processes) {
                ProcessSample sampleBefore = before.get(process.pid);
                ProcessSample sampleAfter = after.get(process.pid);
                if (sampleBefore != null && sampleAfter != null) {
                    String name = process.name;
                    // Uses the part before the first colon as the package, so "com.example:remote"
                    // maps to "com.example".
                    String pkgName = name.split(":")[0];
                    if (ignoredPackages.contains(pkgName) && !showAllProcesses) {
                        continue;
                    }

                    try {
                        AppEntry stat = new AppEntry();
                        String displayName = labelCache.get(pkgName);
                        if (displayName == null) {
                            try {
                                ApplicationInfo ai = packageManager.getApplicationInfo(pkgName,
                                        PackageManager.GET_META_DATA);
                                displayName = ai.loadLabel(packageManager).toString();
                            } catch (PackageManager.NameNotFoundException e) {
                                // With "show all processes" on it is listed by its process name.
                                if (!showAllProcesses) {
                                    // Rethrowing reaches the outer catch, which adds the package
                                    // to ignoredPackages and drops it from this and later cycles.
                                    throw e;
                                }
                                displayName = name;
                            }
                        }

                        String cpuBefore = sampleBefore.cpuStat;
                        String cpuAfter = sampleAfter.cpuStat;
                        // Network bytes for the window, the after total minus the before total of
                        // received plus sent bytes.
                        long bytes = (sampleAfter.rxBytes + sampleAfter.txBytes)
                                - (sampleBefore.rxBytes + sampleBefore.txBytes);

                        float cpuUsage = CpuInfo.processUsage(maxUsage, cpuBefore,
                                cpuAfter, cycle, systemUsage);
                        if (process.name.contains(":")) {
                            // The greedy first group runs to the last colon, so "a:b:c" keeps only
                            // "c".
                            stat.processName = name.replaceFirst("(.*:)(.*)", "$2");
                        }
                        stat.label = displayName;
                        stat.pkg = pkgName;
                        stat.cpu = cpuUsage;
                        stat.bytes = bytes;
                        stat.memory = sampleAfter.memory;
                        results.add(stat);
                    } catch (PackageManager.NameNotFoundException ignored) {
                        ignoredPackages.add(pkgName);
                    }
                }
            }
            try {
                // If sorting throws ArrayIndexOutOfBoundsException, the list is left in whatever
                // order it has.
                Collections.sort(results, comparator);
            } catch (ArrayIndexOutOfBoundsException e) {
            }

            // The adapter gets a copy, taken here because results is cleared and refilled by the
            // next cycle on this thread.
            final List<AppEntry> items = new ArrayList<>(results);
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    adapter.items = items;
                    adapter.notifyDataSetChanged();
                    progressView.setVisibility(View.GONE);
                }
            });

            // Return our buffers to the pool
            for (ProcessSample sample : before.values()) {
                // Buffers are released only after both passes are read, because each sample's
                // cpuStat came from its own buffer.
                buffers.release(sample.rawBuffer);
            }
            for (ProcessSample sample : after.values()) {
                buffers.release(sample.rawBuffer);
            }

            try {
                // A short pause between cycles, added to the updateInterval wait.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void collectStats(Set<CpuInfo.ProcessEntry> processes, Map<Integer, ProcessSample> results,
                              boolean getMemory) {
        // Half the cores, at least two: 8 cores give 4 threads, while 1, 2 or 3 cores give 2.
        int maximumPoolSize = Math.max(Runtime.getRuntime().availableProcessors() / 2, 2);
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

        for (CpuInfo.ProcessEntry process : processes) {
            ProcessSample sample = results.get(process.pid);
            // Traffic counters are read per uid, so processes that share a uid report the same
            // byte totals.
            int uid = resolveUid(process.pid);
            if (sample == null) {
                sample = new ProcessSample();
                results.put(process.pid, sample);
            }
            // Every task writes a different field of the same sample, so the tasks of one process
            // can run at once.
            threadPool.execute(new CpuStatThread(process, sample, buffers));
            threadPool.execute(new RxBytesThread(process, sample, uid));
            threadPool.execute(new TxBytesThread(process, sample, uid));
            if (getMemory) {
                threadPool.execute(new MemoryInfoThread(activityManager, process, sample));
            }
        }

        // Wait for the queued tasks to finish
        while (threadPool.getCompletedTaskCount() < processes.size() * 2) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        threadPool.shutdown();
        try {
            threadPool.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private int resolveUid(int pid) {
        // SparseIntArray.get returns 0 for an absent key, so a cached uid of 0 is looked up again
        // each time.
        int val = uidCache.get(pid);
        if (val != 0) {
            return val;
        } else {
            try {
                // getUidForPid is looked up by reflection and invoked as a static method with a
                // null target.
                Method method = android.os.Process.class.getMethod("getUidForPid",
                        int.class);
                method.setAccessible(true);
                Integer uid = (Integer) method.invoke(null, pid);
                if (uid != null) {
                    uidCache.put(pid, uid);
                    return uid;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the lookup fails or returns null, the pid itself is passed on as the uid.
        return pid;
    }

    private static final class CpuStatThread extends Thread {

        CpuInfo.ProcessEntry process;
        ProcessSample sample;
        BufferPool<byte[]> buffers;

        public CpuStatThread(CpuInfo.ProcessEntry process, ProcessSample sample,
                             BufferPool<byte[]> buffers) {
            this.process = process;
            this.sample = sample;
            this.buffers = buffers;
        }

        @Override
        public final void run() {
            // Reuses a pooled buffer when one is available and allocates 512 bytes when the pool
            // is empty.
            sample.rawBuffer = buffers.acquire();
            if (sample.rawBuffer == null) {
                sample.rawBuffer = new byte[512];
            }
            sample.cpuStat = CpuInfo.readProcessStat(process.pid, sample.rawBuffer);
        }
    }

    private static final class RxBytesThread extends Thread {
        CpuInfo.ProcessEntry process;
        ProcessSample sample;
        int uid;

        public RxBytesThread(CpuInfo.ProcessEntry process, ProcessSample sample, int uid) {
            this.process = process;
            this.sample = sample;
            this.uid = uid;
        }

        @Override
        public final void run() {
            setPriority(MIN_PRIORITY);
            // Adds the uid's total received bytes to the sample; each pass creates new samples, so
            // the field starts at zero.
            sample.rxBytes += TrafficStats.getUidRxBytes(uid);
        }
    }

    private static final class TxBytesThread extends Thread {
        CpuInfo.ProcessEntry process;
        ProcessSample sample;
        int uid;

        public TxBytesThread(CpuInfo.ProcessEntry process, ProcessSample sample, int uid) {
            this.process = process;
            this.sample = sample;
            this.uid = uid;
        }

        @Override
        public final void run() {
            setPriority(MIN_PRIORITY);
            sample.txBytes = TrafficStats.getUidTxBytes(uid);
        }
    }

    private static final class MemoryInfoThread extends Thread {
        CpuInfo.ProcessEntry process;
        ProcessSample sample;
        ActivityManager activityManager;

        public MemoryInfoThread(ActivityManager activityManager, CpuInfo.ProcessEntry process,
                                ProcessSample sample) {
            this.process = process;
            this.sample = sample;
            this.activityManager = activityManager;
        }

        @Override
        public final void run() {
            setPriority(MIN_PRIORITY);
            int[] id = {process.pid};
            // The returned array matches the pid array, so a single pid gives a single entry.
            Debug.MemoryInfo info[] = activityManager.getProcessMemoryInfo(id);
            long memory = 0;
            memory += info[0].dalvikPss;
            memory += info[0].nativePss;
            memory += info[0].otherPss;
            // The PSS figures are in kilobytes; for example 10 + 20 + 5 = 35 KB becomes 35840
            // bytes.
            memory = memory * 1024;
            sample.memory = memory;
        }
    }

    /**
     * One per process per sampling pass, filled in by the concurrent tasks and read once the pass
     * has finished.
     */
    private static final class ProcessSample {
        String cpuStat;
        long rxBytes;
        long txBytes;
        byte[] rawBuffer;
        long memory;
    }
}
