/*
 * Runs a real CpuUsageSampler until its listener has fired twice, then checks that it holds one
 * usage figure more than there are cores, each between 0 and 100 and shown with a percent sign.
 */
package com.welnelin.systemmonitor.sampler;

import com.welnelin.systemmonitor.util.CpuInfo;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CpuUsageSamplerTest {

    @Test
    public void givesTheCallerUsageOfEachCore() throws Exception {
        // Two callbacks are awaited, so at least two readings have been taken before any figure is
        // checked.
        final CountDownLatch samples = new CountDownLatch(2);
        CpuUsageSampler sampler = new CpuUsageSampler(200, new PeriodicSampler.Listener() {
            @Override
            public void onSample() {
                samples.countDown();
            }
        });
        assertTrue(samples.await(5, TimeUnit.SECONDS));
        sampler.shutdown();
        // Indices run from 0 to the core count inclusive, which is why the loop below uses <=.
        assertEquals(CpuInfo.getCoreCount() + 1, sampler.usage.length);
        for (int core = 0; core <= CpuInfo.getCoreCount(); core++) {
            assertTrue(sampler.usage[core] >= 0 && sampler.usage[core] <= 100);
            assertTrue(sampler.getUsageText(core).endsWith("%"));
        }
        assertTrue(sampler.totalTimes[0] > 0);
    }
}
