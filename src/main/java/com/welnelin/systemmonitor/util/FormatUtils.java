/*
 * Static helpers that turn sampled numbers (milliseconds, percentages, kilohertz, byte counts,
 * megabytes and dates) into display text, each a single stateless call that uses the default
 * locale wherever a pattern is involved.
 */
package com.welnelin.systemmonitor.util;

import android.content.Context;
import android.text.format.Formatter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Turns the sampled figures into the texts the screens show.
 */
public final class FormatUtils {

    /**
     * @return hours, minutes and seconds, e.g. 3723000 gives "1:02:03"
     */
    public static String formatDuration(long ms) {
        // Integer division drops leftover milliseconds, so 3723999 also gives 3723 seconds; hours
        // never wrap, so 90000000 ms gives "25:00:00".
        long seconds = ms / 1000;
        return String.format(Locale.getDefault(), "%d:%02d:%02d", seconds / 3600,
                seconds / 60 % 60, seconds % 60);
    }

    public static String formatPercent(float percent) {
        return String.format(Locale.getDefault(), "%.1f%%", percent);
    }

    /**
     * @param kHz a frequency in kilohertz, as the kernel gives it
     */
    public static String formatFrequency(long kHz) {
        // From 1000000 kHz up it shows GHz with two decimals, so 1800000 gives "1.80 GHz"; below
        // that integer division truncates, so 300000 gives "300 MHz" and 999999 gives "999 MHz".
        return kHz >= 1000000
                ? String.format(Locale.getDefault(), "%.2f GHz", kHz / 1000000.0)
                : String.format(Locale.getDefault(), "%d MHz", kHz / 1000);
    }

    /**
     * @return the number with at most two decimals and none when whole
     */
    public static String formatValue(double value) {
        // DecimalFormat rounds half-even by default; 1.5 gives "1.5" and 2.0 gives "2".
        return new DecimalFormat("0.##").format(value);
    }

    /**
     * @return the whole number as it is, e.g. 500 gives "500"
     */
    public static String formatValue(int value, Context context) {
        return String.valueOf(value);
    }

    /**
     * @return a byte count in the largest fitting unit, e.g. "1.5 MB"
     */
    public static String formatValue(double bytes, Context context) {
        // The cast drops any fraction of a byte before Android picks the unit and the locale's
        // number style.
        return Formatter.formatFileSize(context, (long) bytes);
    }

    public static String formatMb(long mb) {
        return mb + " MB";
    }

    public static String formatDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(date);
    }
}
