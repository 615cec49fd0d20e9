/*
 * Computes CPU usage for all cores together and for each core. It reads CpuInfo stats before and
 * after the sleep and passes each start/end pair to computeUsage, then scales the result by an
 * active-to-total time ratio. Slot 0 of usage and of the stat arrays is the aggregate. A core's
 * usage[i] therefore pairs with activeTimes[i - 1], and offline cores get -1 in both.
 */
package com.welnelin.systemmonitor.sampler;

import com.welnelin.systemmonitor.util.CpuInfo;
import com.welnelin.systemmonitor.util.FormatUtils;

public final class CpuUsageSampler extends PeriodicSampler
{
	private int coreCount = CpuInfo.getCoreCount();

	/**
	 * This works only because coreCount is declared above, and field initializers run in order. It
	 * gives slot 0 for the aggregate plus one slot per core, while the time arrays hold only
	 * coreCount slots.
	 */
	public float[] usage = new float[coreCount + 1];
	public int[] activeTimes;
	public int[] idleTimes;
	public int[] totalTimes;

	private String[][] statPairs;
	private String[] startStats;
	private String[] endStats;
		
	public CpuUsageSampler(long interval, Listener listener)
	{
		super(interval, listener);

		statPairs = new String[coreCount + 1][2];
		startStats = new String[coreCount + 1];
		endStats = new String[coreCount + 1];
		
		activeTimes = new int[coreCount];
		idleTimes = new int[coreCount];
		totalTimes = new int[coreCount];
		
		start();
	}
	
	@Override
	protected final void read()
	{
		CpuInfo.readStats(startStats);

		// The bound is inclusive because the stat arrays include the aggregate slot.
		for (int i = 0; i <= coreCount; i++)
			statPairs[i][0] = startStats[i];
	}
	
	@Override
	protected final void compute()
	{
		for (int i = 0; i < coreCount; i++)
		{
			activeTimes[i] = CpuInfo.getActiveTime(i);
			idleTimes[i] = CpuInfo.getIdleTime(i);
			totalTimes[i] = CpuInfo.getTotalTime(i);
		}

		CpuInfo.readStats(endStats);
		
		for (int i = 0; i <= coreCount; i++)
		{
			
			statPairs[i][1] = endStats[i];
			
			// Calculate usages.
			usage[i] = CpuInfo.computeUsage(statPairs[i][0], statPairs[i][1]);
			
			if (i == 0)
			{
				int active = 0, total = 0;
				
				for (int t: activeTimes)
					active += t;
				for (int t: totalTimes)
					total += t;
				
				// With active times 30 and 50 over totals 100 and 100, the aggregate usage is
				// scaled by 80 / 200 = 0.4.
				usage[0] *= ((float)active / (float)total);
			}
			else if (!CpuInfo.isOffline(i - 1))
			{
				usage[i] *= ((float)activeTimes[i - 1] / (float)totalTimes[i - 1]);
			}
			else
			{
				activeTimes[i - 1] = -1;
				usage[i] = -1;
			}
		}
	}
	
	public final String getUsageText(int core)
	{
		return FormatUtils.formatPercent(usage[core]);
	}
	
	/**
	 * core is zero-based here, unlike getUsageText, where index 0 is the aggregate.
	 */
	public final String getActiveTimeText(int core)
	{
		return FormatUtils.formatValue(activeTimes[core]);
	}
}
