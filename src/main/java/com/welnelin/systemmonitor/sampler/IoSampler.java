/*
 * Measures disk activity over each interval from three ProcFileReader columns, read in read() and
 * again in compute(). Utilization is the largest per-entry change in column 10 divided by the
 * elapsed wall-clock milliseconds, capped at 100 percent. Read and write byte counts are the
 * summed sector changes of columns 3 and 7, times 512.
 */
package com.welnelin.systemmonitor.sampler;

import android.content.Context;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.info.ProcFileReader;

import java.util.List;

public final class IoSampler extends PeriodicSampler
{
	long startTime;
	long endTime;

	private List<Long> startCpuTimes;
	private List<Long> startReadSectors;
	private List<Long> startWriteSectors;

	private List<Long> endCpuTimes;
	private List<Long> endReadSectors;
	private List<Long> endWriteSectors;

	public long readBytes;
	public long writeBytes;
	public float utilization;

	/** Formats the byte counts for the screen. */
	public Context context = App.context;
	
	public IoSampler(long interval, Listener listener)
	{
		super(interval, listener);
		start();
	}
	
	@Override
	protected final void read()
	{
		// Collect data.
		startCpuTimes = ProcFileReader.readColumn(10);
		startReadSectors = ProcFileReader.readColumn(3);
		startWriteSectors = ProcFileReader.readColumn(7);

		startTime = System.currentTimeMillis();
	}
	
	@Override
	protected final void compute()
	{
		// Collect data.
		endCpuTimes = ProcFileReader.readColumn(10);
		endReadSectors = ProcFileReader.readColumn(3);
		endWriteSectors = ProcFileReader.readColumn(7);

		endTime = System.currentTimeMillis();

		// Calculate utilization.
		// Elapsed wall-clock milliseconds between read() and compute().
		long deltaT = endTime - startTime;
		long max = 0;

		// The largest per-entry increase stands for the busiest device; entries whose counter did
		// not grow leave max at 0.
		for (int i = 0; i < startCpuTimes.size(); i++)
		{
			long dt = 0;
			// An entry missing from the end snapshot contributes dt 0 instead of throwing.
			if (i < startCpuTimes.size() && i < endCpuTimes.size())
			{
				long start = startCpuTimes.get(i);
				long end = endCpuTimes.get(i);
				dt = end - start;
				if (dt > max)
				{
					max = dt;
				}
			}
		}

		// A max of 250 over a deltaT of 1000 gives 25; a max of 1500 is capped to 100.
		utilization = (float)(100 * Math.min(1, max / (double)deltaT));

		// Calculate bytes read/written during the interval.
		long deltaSectorsRead = ProcFileReader.sumDelta(startReadSectors, endReadSectors);
		// Each sector counts as 512 bytes, so 8 sectors give 4096 bytes.
		readBytes = deltaSectorsRead * 512;
		long deltaSectorsWritten = ProcFileReader.sumDelta(startWriteSectors, endWriteSectors);
		writeBytes = deltaSectorsWritten * 512;
	}
}
