/*
 * Each call reads one counter column from the disk statistics file. Take two readings some time
 * apart and pass them to sumDelta to get the total change across all devices.
 */
package com.welnelin.systemmonitor.info;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the per-device counters of /proc/diskstats.
 */
public final class ProcFileReader {
    static String diskStatsPath = "/proc/diskstats";

    /**
     * @param n the kernel's field number, counted after the device name: 3 is sectors read, 7
     *          sectors written and 10 milliseconds spent doing I/O
     * @return that field of each line, in file order; empty when the file can't be read
     */
    public static List<Long> readColumn(int n) {
        List<Long> column = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(diskStatsPath))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Major number, minor number and device name come before field 1.
                String[] fields = line.trim().split("\\s+");
                if (fields.length > n + 2) {
                    column.add(Long.parseLong(fields[n + 2]));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return column;
    }

    /**
     * @return the sum of end minus start, row by row, over the rows both lists hold
     */
    public static long sumDelta(List<Long> start, List<Long> end) {
        long sum = 0;
        for (int i = 0; i < Math.min(start.size(), end.size()); i++) {
            // Rows are matched by position, so both readings must list the devices in the same
            // order; extra rows in the longer list are ignored.
            sum += end.get(i) - start.get(i);
        }
        return sum;
    }
}
