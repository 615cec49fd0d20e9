/*
 * All state lives in a static map that is loaded lazily from a stored file. Every public method
 * that touches the map is synchronized and calls initialize first, and addSample writes the whole
 * map back after each sample. getPredictions walks level by level from the current level and
 * averages the samples chosen by the stored strategy. Each average is added to a running time, so
 * an entry's time is the sum of all the steps before it.
 */
package com.welnelin.systemmonitor.battery;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Learns how long the battery takes for each level step, charging and discharging, and predicts
 * when the coming levels will be reached.
 */
public final class BatteryPredictor {
    private static final String SAMPLES_FILE = "PREDICTOR_SAMPLES";
    private static final String ENABLED_FILE = "PREDICTOR_ENABLED";
    /** Strategy 0 estimates a step from the samples of the level it reaches. */
    private static final int STRATEGY_LEVEL = 0;

    /**
     * Milliseconds taken to reach a level, by direction and level (see direction); null until
     * initialize.
     */
    public static HashMap<String, List<Long>> cache;

    @SuppressWarnings("unchecked")
    public static synchronized void initialize(Context context) {
        if (cache == null) {
            // The file is loaded once per process; when the load gives null, an empty map is used
            // instead.
            cache = (HashMap<String, List<Long>>) BatteryService.loadObject(context, SAMPLES_FILE);
            if (cache == null) {
                cache = new HashMap<>();
            }
        }
    }

    /**
     * Keeps the time one level step took to reach level, in the given direction.
     */
    public static synchronized void addSample(Context context, boolean charging, int level, long msPerLevel) {
        initialize(context);
        // Keys look like "+57" or "-12": the direction sign, followed by the level that was
        // reached.
        String key = direction(charging) + level;
        if (!cache.containsKey(key)) {
            cache.put(key, new ArrayList<Long>());
        }
        cache.get(key).add(msPerLevel);
        // The whole map is rewritten after every sample, so each save grows with the number of
        // samples kept.
        BatteryService.saveObject(context, SAMPLES_FILE, cache);
    }

    /**
     * @return from now and level, one entry per level step up to 100 when charging or down to 0
     * when discharging, until a step has no samples to estimate it from; empty when disabled
     */
    public static synchronized List<BatteryEntry> getPredictions(Context context, boolean charging, int level) {
        initialize(context);
        List<BatteryEntry> predictions = new ArrayList<>();
        if (!isEnabled(context)) {
            return predictions;
        }
        int strategy = BatteryService.getStrategy(context);
        long time = System.currentTimeMillis();
        int step = charging ? 1 : -1;
        // Charging at 98 predicts steps to 99 and 100, and discharging at 2 predicts 1 and 0.
        // Charging at 100 predicts nothing.
        for (int next = level + step; next >= 0 && next <= 100; next += step) {
            List<Long> samples = new ArrayList<>();
            for (String key : cache.keySet()) {
                // Strategy 0 uses only the samples for the level being reached. Any other strategy
                // pools every sample in that direction, so every step gets the same average.
                if (strategy == STRATEGY_LEVEL ? key.equals(direction(charging) + next)
                        : key.startsWith(direction(charging))) {
                    samples.addAll(cache.get(key));
                }
            }
            if (samples.isEmpty()) {
                // Prediction stops at the first level with no samples, since every later time
                // would rest on that unknown step.
                break;
            }
            long sum = 0;
            for (long sample : samples) {
                sum += sample;
            }
            // The average is an integer: samples of 60000 and 90000 give 75000, so this entry
            // lands 75 s after the previous one.
            time += sum / samples.size();
            predictions.add(new BatteryEntry(time, next));
        }
        return predictions;
    }

    public static synchronized void reset(Context context) {
        cache = new HashMap<>();
        BatteryService.saveObject(context, SAMPLES_FILE, cache);
    }

    public static void setEnabled(Context context, boolean enabled) {
        BatteryService.saveObject(context, ENABLED_FILE, enabled);
    }

    private static boolean isEnabled(Context context) {
        // Anything except a stored false, including nothing stored yet, counts as enabled.
        return !Boolean.FALSE.equals(BatteryService.loadObject(context, ENABLED_FILE));
    }

    /**
     * @return the start of the samples' keys: "+" for charging or "-" for discharging; the level
     * follows
     */
    private static String direction(boolean charging) {
        return charging ? "+" : "-";
    }
}
