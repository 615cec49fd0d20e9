/*
 * Data holder for one row of the top apps list. Its comparators sort by name, ignoring case, or by
 * one figure in descending order.
 */
package com.welnelin.systemmonitor.fragments;

import java.util.Comparator;

/**
 * One app's figures in the top apps list, and the orders the list can be sorted in.
 */
public final class AppEntry {
    public String label;
    public String pkg;
    /**
     * The part after ':' of a process name such as "com.example:remote", or null.
     */
    public String processName;
    public float cpu;
    public long memory;
    public long bytes;

    public static final class NameComparator implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            // Case is ignored, so "maps" and "Maps" tie. Both labels must be non-null.
            return a.label.compareToIgnoreCase(b.label);
        }
    }

    /**
     * The figure comparators put the largest first.
     */
    public static final class CpuComparator implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            // The arguments are swapped so the larger figure comes first: a cpu of 12.5 sorts
            // before 3.0. Float.compare ranks NaN above every number, so NaN sorts first.
            return Float.compare(b.cpu, a.cpu);
        }
    }

    public static final class MemoryComparator implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            return Long.compare(b.memory, a.memory);
        }
    }

    /**
     * Orders by the list's fourth figure, the network bytes.
     */
    public static final class CpuTimeComparator implements Comparator<AppEntry> {
        @Override
        public int compare(AppEntry a, AppEntry b) {
            return Long.compare(b.bytes, a.bytes);
        }
    }
}
