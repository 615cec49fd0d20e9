/*
 * Writes a two-row disk statistics table to a temporary file, points ProcFileReader at it and
 * checks that readColumn picks one numbered field from every row and that sumDelta adds the
 * per-row differences.
 */
package com.welnelin.systemmonitor.info;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class ProcFileReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheKernelsNumberedFieldsAfterTheDeviceName() throws Exception {
        File diskStats = folder.newFile();
        Files.write(diskStats.toPath(), Arrays.asList(
                "   8       0 sda 10 1 300 4 50 5 700 8 0 1000 12",
                " 253       1 dm-1 11 2 301 5 51 6 701 9 0 1001 13"));
        // ProcFileReader reads from this static path, so setting it makes readColumn parse these
        // rows; fields count from 1 after the device name, so in "sda 10 1 300" column 3 is 300.
        ProcFileReader.diskStatsPath = diskStats.getPath();
        assertEquals(Arrays.asList(300L, 301L), ProcFileReader.readColumn(3));
        assertEquals(Arrays.asList(700L, 701L), ProcFileReader.readColumn(7));
        assertEquals(Arrays.asList(1000L, 1001L), ProcFileReader.readColumn(10));
    }

    @Test
    public void sumDeltaAddsTheRowDifferencesOfTheRowsBothHold() {
        // (3 - 1) + (15 - 10) = 7; the 99 has no partner in the shorter list and adds nothing.
        assertEquals(7, ProcFileReader.sumDelta(Arrays.asList(1L, 10L), Arrays.asList(3L, 15L, 99L)));
    }
}
