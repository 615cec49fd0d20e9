/*
 * Checks CpuInfo's arithmetic on hand-written /proc/stat and /proc/PID/stat lines, its reading of
 * the machine's own stat file into a caller-sized array, and its frequency table read from a file
 * that Device writes. For frequencies, resetTimes takes a baseline that later reads subtract, and
 * init drops that baseline again.
 */
package com.welnelin.systemmonitor.util;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CpuInfoTest {
    private static final String BEFORE = "cpu  100 0 100 700 100 0 0 0 0 0";
    private static final String AFTER = "cpu  200 0 200 1300 300 0 0 0 0 0";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void statLinesSumTheirNumbersAndCountIowaitAsIdle() {
        // The line has two spaces after "cpu", so split leaves an empty token; totalTime must skip
        // it as well as the label, giving 100 + 100 + 700 + 100 = 1000.
        assertEquals(1000, CpuInfo.totalTime(BEFORE.split(" ")));
        // 1000 jiffies passed, 800 of them idle or waiting for I/O.
        assertEquals(20f, CpuInfo.computeUsage(BEFORE, AFTER), 0.001f);
        // Identical lines mean no time passed, and a missing earlier line leaves nothing to
        // compare; both give 0.
        assertEquals(0f, CpuInfo.computeUsage(BEFORE, BEFORE), 0f);
        assertEquals(0f, CpuInfo.computeUsage(null, AFTER), 0f);
    }

    @Test
    public void processUsageIsItsShareOfTheCycleAtMostTheSystemUsage() {
        // The process name contains a space, so fields must be counted from after its closing
        // parenthesis; counted from the start of the line they would shift by one.
        String before = "42 (my app) S 1 42 42 0 -1 4194560 100 0 0 0 30 20 0 0 20 0 1 0";
        String after = "42 (my app) S 1 42 42 0 -1 4194560 100 0 0 0 80 70 0 0 20 0 1 0";
        // utime + stime rose by 100 jiffies of a 400-jiffy cycle.
        assertEquals(25f, CpuInfo.processUsage(100, before, after, 400, 90), 0.001f);
        // The last argument caps the result: 25 is above 10, so 10 is returned.
        assertEquals(10f, CpuInfo.processUsage(100, before, after, 400, 10), 0f);
        // A missing later line gives 0.
        assertEquals(0f, CpuInfo.processUsage(100, before, null, 400, 90), 0f);
    }

    @Test
    public void readStatsGivesTheAggregateThenEachCore() {
        String[] stats = new String[CpuInfo.getCoreCount() + 2];
        CpuInfo.readStats(stats);
        assertEquals("cpu", stats[0].split(" ")[0]);
        assertEquals("cpu0", stats[1].split(" ")[0]);
        assertNotNull(stats[CpuInfo.getCoreCount()]);
        // One more slot than there are cores: no line fills it.
        assertNull(stats[CpuInfo.getCoreCount() + 1]);
        assertEquals(100f, CpuInfo.maxUsage(0), 0f);
    }

    @Test
    public void frequenciesCountFromTheLastResetUntilBoot() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Frequencies are in kHz with times in 10 ms units, and resetTimes keeps these first
        // counts as the baseline.
        File table = Device.writeTimeInState(folder.newFile(), "300000 100\n1000000 300\n");
        CpuInfo.resetTimes(context);
        Device.writeTimeInState(table, "300000 400\n1000000 400\n");
        // Since the reset, 300000 kHz gained 300 units (3000 ms) and 1 GHz gained 100 units (1000
        // ms), so the first entry holds 3000 of 4000 ms, 75%; a third entry with frequency 0
        // follows the table's rows.
        List<CpuInfo.FreqEntry> entries = CpuInfo.readFrequencies(context);
        assertEquals(3, entries.size());
        assertEquals(3000, entries.get(0).time);
        assertEquals(75f, entries.get(0).percent, 0.001f);
        assertEquals("1.00 GHz", entries.get(1).label);
        assertEquals(1000, entries.get(1).time);
        assertEquals(0, entries.get(2).frequency);

        // init drops the baseline, so the first entry counts all 400 units, 4000 ms.
        CpuInfo.init(context);
        assertEquals(4000, CpuInfo.readFrequencies(context).get(0).time);

        // Without the table readFrequencies must throw instead of returning an empty list.
        table.delete();
        try {
            CpuInfo.readFrequencies(context);
            throw new AssertionError("a missing table must throw");
        } catch (IOException expected) {
        }
    }
}
