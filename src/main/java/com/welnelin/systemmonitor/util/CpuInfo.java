/*
 * Static readers of kernel CPU files, for three uses. Usage figures come in pairs: a caller keeps
 * one /proc/stat or /proc/PID/stat text, reads another one later, and passes both to computeUsage
 * or processUsage, which work on the differences. Frequency times are counted from a baseline kept
 * in shared preferences: init clears it at boot, resetTimes stores the current counters and
 * readFrequencies subtracts them. Every file is read fresh on each call; nothing is cached.
 */
package com.welnelin.systemmonitor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CPU figures read from /proc and /sys: usage from /proc/stat, per-process times, the load
 * average and the time spent at each frequency.
 */
public final class CpuInfo {
    /**
     * The kernel's table of time spent at each frequency; a device without cpufreq stats has none.
     */
    static String timeInStatePath = "/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state";
    /**
     * Holds the counters taken at the last reset, in ms by frequency; deep sleep is frequency 0.
     */
    private static final String BASELINE_PREFS = "cpu_freq_baseline";
    /**
     * Baseline key for deep sleep. It equals String.valueOf(0L), the key that readFrequencies
     * looks up for its frequency 0 entry.
     */
    private static final String DEEP_SLEEP = "0";

    public static final class FreqEntry {
        /** In kHz; 0 stands for deep sleep. */
        public long frequency;
        public String label;
        /** Milliseconds since the last reset. */
        public long time;
        public float percent;
    }

    public static final class ProcessEntry {
        public int pid;
        public String name;
    }

    /**
     * Called on boot: the kernel's counters started again, so the stored baseline no longer
     * applies.
     */
    public static void init(Context context) throws IOException {
        // commit writes at once, so the cleared baseline is already stored before anything reads
        // it.
        baseline(context).edit().clear().commit();
    }

    /**
     * Stores the current counters, so that readFrequencies counts from now on.
     */
    public static void resetTimes(Context context) throws IOException {
        SharedPreferences.Editor editor = baseline(context).edit();
        // The keys are the frequencies as decimal strings, so readFrequencies finds them with
        // String.valueOf of the same number.
        for (Map.Entry<Long, Long> state : readTimeInState().entrySet()) {
            editor.putLong(String.valueOf(state.getKey()), state.getValue());
        }
        // Deep sleep time is stored in the baseline too, so a reset zeroes it as well.
        editor.putLong(DEEP_SLEEP, deepSleepTime());
        editor.commit();
    }

    /**
     * @return one entry per frequency and a last one for deep sleep, each less the baseline
     * @throws IOException when the kernel has no time-in-state table
     */
    public static List<FreqEntry> readFrequencies(Context context) throws IOException {
        SharedPreferences baseline = baseline(context);
        List<FreqEntry> entries = new ArrayList<>();
        Map<Long, Long> states = readTimeInState();
        // Deep sleep is added under key 0 after the frequencies; a LinkedHashMap keeps insertion
        // order, so it comes last.
        states.put(0L, deepSleepTime());
        long total = 0;
        for (Map.Entry<Long, Long> state : states.entrySet()) {
            FreqEntry entry = new FreqEntry();
            entry.frequency = state.getKey();
            entry.label = entry.frequency == 0 ? "Deep sleep"
                    : FormatUtils.formatFrequency(entry.frequency);
            // Clamped at 0: when a counter is below its baseline, the entry shows 0 instead of a
            // negative time.
            entry.time = Math.max(0, state.getValue()
                    - baseline.getLong(String.valueOf(entry.frequency), 0));
            total += entry.time;
            entries.add(entry);
        }
        for (FreqEntry entry : entries) {
            // With 3000 ms at one frequency and 1000 ms in deep sleep, the total is 4000, giving
            // 75 and 25 percent. A total of 0 gives 0 everywhere rather than dividing by zero.
            entry.percent = total == 0 ? 0 : 100f * entry.time / total;
        }
        return entries;
    }

    private static SharedPreferences baseline(Context context) {
        return context.getSharedPreferences(BASELINE_PREFS, Context.MODE_PRIVATE);
    }

    private static long deepSleepTime() {
        // Time since boot including sleep, minus time since boot while awake, leaves the time
        // spent asleep, in ms.
        return SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
    }

    /**
     * @return ms by frequency in kHz, in the kernel's order; its lines are "kHz 10ms-units"
     */
    private static Map<Long, Long> readTimeInState() throws IOException {
        Map<Long, Long> states = new LinkedHashMap<>();
        for (String line : readLines(timeInStatePath)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2) {
                // The kernel counts in 10 ms units, so the line "300000 1234" becomes 300000 kHz
                // mapped to 12340 ms.
                states.put(Long.parseLong(fields[0]), Long.parseLong(fields[1]) * 10);
            }
        }
        return states;
    }

    /**
     * @return every process with a command line; its name is the first word of that line
     */
    public static Set<ProcessEntry> processes() {
        Set<ProcessEntry> processes = new HashSet<>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return processes;
        }
        // One buffer serves every process, and only the first 256 bytes of each command line are
        // read, so longer names are cut.
        byte[] buffer = new byte[256];
        for (File dir : dirs) {
            // Only the numeric entries of /proc are processes; others, such as self or meminfo,
            // are skipped.
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            try (InputStream in = new FileInputStream(new File(dir, "cmdline"))) {
                // read returns -1 for an empty file, and max turns that into 0. A process with an
                // empty command line, such as a kernel thread, is then skipped.
                int length = Math.max(0, in.read(buffer));
                int end = 0;
                // Arguments are separated by NUL bytes, so the name ends at the first 0 byte.
                while (end < length && buffer[end] != 0) {
                    end++;
                }
                if (end > 0) {
                    ProcessEntry process = new ProcessEntry();
                    process.pid = Integer.parseInt(dir.getName());
                    process.name = new String(buffer, 0, end);
                    processes.add(process);
                }
            } catch (IOException e) {
                // The process ended while the list was read.
            }
        }
        return processes;
    }

    /**
     * @return the aggregate "cpu" line of /proc/stat
     */
    public static String readStat() {
        // A one-slot array asks readStats for the aggregate line only; every core line then fails
        // the index check.
        String[] stats = new String[1];
        readStats(stats);
        return stats[0];
    }

    /**
     * Fills out[0] with the aggregate line of /proc/stat and out[i] with core i - 1's line, or
     * null where that core is offline.
     */
    public static void readStats(String[] out) {
        for (int i = 0; i < out.length; i++) {
            // Slots are cleared first, so a core whose line is absent from this read stays null
            // and counts as offline.
            out[i] = null;
        }
        try {
            for (String line : readLines("/proc/stat")) {
                if (line.startsWith("cpu ")) {
                    out[0] = line;
                } else if (line.startsWith("cpu")) {
                    // For "cpu3 12 ..." the index is 3 + 1 = 4; lines for cores beyond the array
                    // are dropped.
                    int index = Integer.parseInt(line.substring(3, line.indexOf(' '))) + 1;
                    if (index < out.length) {
                        out[index] = line;
                    }
                }
            }
        } catch (IOException e) {
            // On a read failure, every slot stays null.
            e.printStackTrace();
        }
    }

    /**
     * @param fields a stat line split on spaces
     * @return the sum of its numbers; the label and empty strings are skipped
     */
    public static long totalTime(String[] fields) {
        long total = 0;
        for (String field : fields) {
            // Requiring a leading digit filters out the "cpu" label and any empty strings left by
            // the split.
            if (!field.isEmpty() && Character.isDigit(field.charAt(0))) {
                total += Long.parseLong(field);
            }
        }
        return total;
    }

    /**
     * @return the percent of time busy between two stat lines of the same CPU; idle includes
     * iowait; 0 when either line is missing or no time passed
     */
    public static float computeUsage(String before, String after) {
        if (before == null || after == null) {
            return 0;
        }
        String[] start = before.split(" +");
        String[] end = after.split(" +");
        // Worked example: totals going from 1000 to 1200 and idle going from 800 to 850 give 200 -
        // 50 = 150 busy out of 200, which is 75 percent.
        long total = totalTime(end) - totalTime(start);
        long idle = idleTime(end) - idleTime(start);
        // A total that did not grow gives 0, rather than dividing by zero or going negative.
        return total <= 0 ? 0 : 100f * (total - idle) / total;
    }

    /**
     * @param fields a stat line split on spaces: the label, then user, nice, system, idle,
     *               iowait, ...
     * @return idle + iowait
     */
    private static long idleTime(String[] fields) {
        // Indexes 4 and 5 because index 0 is the label: "cpu  10 20 30 40 50" splits into cpu, 10,
        // 20, 30, 40, 50, so the result is 40 + 50.
        return Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
    }

    /**
     * @param core 0 for the whole CPU, or i for core i - 1, as in readStats
     * @return the percent that stands for all of it: 100 times the share of its cores online
     */
    public static float maxUsage(int core) {
        // Each call rereads /proc/stat.
        String[] stats = new String[getCoreCount() + 1];
        readStats(stats);
        if (core > 0) {
            // A single core counts as all or nothing: 100 while it is online, 0 while it is
            // offline.
            return stats[core] == null ? 0 : 100;
        }
        int online = 0;
        for (int i = 1; i < stats.length; i++) {
            if (stats[i] != null) {
                online++;
            }
        }
        // With 8 cores and 6 online, the whole CPU's maximum is 75.
        return 100f * online / getCoreCount();
    }

    /**
     * @return /proc/PID/stat, read into the buffer, or null when the process is gone
     */
    public static String readProcessStat(int pid, byte[] buffer) {
        try (InputStream in = new FileInputStream("/proc/" + pid + "/stat")) {
            // A single read into the caller's buffer, so a stat longer than the buffer is cut at
            // the buffer's size.
            int length = in.read(buffer);
            return length < 0 ? null : new String(buffer, 0, length);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * @param cycle the CPU time, in jiffies, that passed between the two process stats
     * @return the process's share of maxUsage in that time, at most systemUsage
     */
    public static float processUsage(float maxUsage, String before, String after, long cycle,
                                     float systemUsage) {
        if (before == null || after == null || cycle <= 0) {
            return 0;
        }
        // The process's share of the system's jiffies, scaled to maxUsage: 30 of 200 jiffies with
        // a maximum of 100 gives 15. The cap keeps a process from showing more than the whole
        // system.
        float usage = (processTime(after) - processTime(before)) * maxUsage / cycle;
        return Math.min(usage, systemUsage);
    }

    /**
     * @return utime + stime of a /proc/PID/stat text: fields 14 and 15, counted after the
     * command name, which may hold spaces and ends at the last ')'
     */
    private static long processTime(String stat) {
        // Skipping ") " after the name makes fields[0] the state, which is field 3, so utime,
        // field 14, is at index 11.
        String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
        return Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
    }

    public static int getCoreCount() {
        return Runtime.getRuntime().availableProcessors();
    }

    public static int getActiveTime(int core) {
        // Counters since boot, in jiffies, for one core. Each call rereads /proc/stat, and an
        // offline core, whose line is null, gives 0.
        String[] fields = coreFields(core);
        return fields == null ? 0 : (int) (totalTime(fields) - idleTime(fields));
    }

    public static int getIdleTime(int core) {
        String[] fields = coreFields(core);
        return fields == null ? 0 : (int) idleTime(fields);
    }

    public static int getTotalTime(int core) {
        String[] fields = coreFields(core);
        return fields == null ? 0 : (int) totalTime(fields);
    }

    public static boolean isOffline(int core) {
        return coreFields(core) == null;
    }

    private static String[] coreFields(int core) {
        // The array has core + 2 slots so that index core + 1, this core's own line, exists; the
        // lower slots are filled as well and then ignored.
        String[] stats = new String[core + 2];
        readStats(stats);
        return stats[core + 1] == null ? null : stats[core + 1].split(" +");
    }

    /**
     * @return the 1-minute load average as a percent of the cores, at most 100
     */
    public static int getLoad() {
        try {
            float load = Float.parseFloat(readLines("/proc/loadavg").get(0).split(" ")[0]);
            // A load of 3.0 on 4 cores gives 75; a load of 6.0 would give 150 and is capped at
            // 100.
            return (int) Math.min(100, 100 * load / getCoreCount());
        } catch (IOException e) {
            return 0;
        }
    }

    private static List<String> readLines(String path) throws IOException {
        List<String> lines = new ArrayList<>();
        // The reader is closed even when a line fails to read, and the exception then reaches the
        // caller.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
