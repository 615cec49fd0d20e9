/*
 * Estimates free and used memory from /proc/meminfo plus the PSS of background processes. read()
 * parses MemTotal, MemFree and Cached into MemInfoReader's reusable buffer and subtracts the
 * low-memory threshold taken once in the constructor. It then adds back the memory of background
 * processes and converts the figures to megabytes. compute() is empty, so the listener sees values
 * from before the sleep.
 */
package com.welnelin.systemmonitor.sampler;

import android.app.ActivityManager;
import android.content.Context;
import android.os.StrictMode;

import com.welnelin.systemmonitor.meminfo.MemInfoReader;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MemorySampler extends PeriodicSampler
{
	private Context context;
	private ActivityManager am;
	private MemInfoReader memInfo;
	
	private long thresholdBytes;

	public long totalMb;
	public long freeMb;
	public long usedMb;
	public float usagePercent;
	
	public MemorySampler(long interval, Listener listener, Context context)
	{
		super(interval, listener);
		
		this.context = context;
	    this.am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    this.memInfo = new MemInfoReader();
	    
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		// Captured only here, so the threshold is not refreshed on later samples.
		thresholdBytes = info.threshold;
		
		start();
	}

	@Override
	protected final void read()
	{
		// Get memory info.
		// Disk reads are allowed on this thread only for the /proc read. The finally block
		// restores the prior policy even when the read throws.
		StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskReads();
		
		try
		{
			// Resetting first means a failed read leaves zeros rather than the previous sample's
			// values.
			memInfo.total = 0;
			memInfo.free = 0;
			memInfo.cached = 0;
			
			FileInputStream in = new FileInputStream("/proc/meminfo");
			// A single read call is made, so only the bytes it returns are scanned. A return of -1
			// skips the loop entirely.
			int len = in.read(memInfo.buffer);
			
			in.close();
			
			final int BUFLEN = memInfo.buffer.length;
			int count = 0;
			
			// The scan stops after three matches. Keys are tested only at line starts, because the
			// inner while advances i to the newline and the loop step moves past it.
			for (int i = 0; i < len && count < 3; i++)
			{
				if (MemInfoReader.matchesAt(memInfo.buffer, i, "MemTotal"))
				{
					// Skip the eight characters of "MemTotal" so parsing starts after the key.
					i += 8;
					memInfo.total = MemInfoReader.parseKilobytes(memInfo.buffer, i);
					count++;
				}
				else if (MemInfoReader.matchesAt(memInfo.buffer, i, "MemFree"))
				{
					i += 7;
					memInfo.free = MemInfoReader.parseKilobytes(memInfo.buffer, i);
					count++;
				}
				else if (MemInfoReader.matchesAt(memInfo.buffer, i, "Cached"))
				{
					i += 6;
					memInfo.cached = MemInfoReader.parseKilobytes(memInfo.buffer, i);
					count++;
				}
				
				while (i < BUFLEN && memInfo.buffer[i] != '\n')
					i++;
			}
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
		finally
		{
			StrictMode.setThreadPolicy(savedPolicy);
		}
	
		// Memory = FREE + CACHED - THRESHOLD
		long free = memInfo.free + memInfo.cached - thresholdBytes;
		
		// Clamp at zero when the threshold exceeds free plus cached.
		if (free < 0) free = 0;
		
		// Memory held by background processes counts as reclaimable.
	    List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
	    // A set drops duplicate pids before the array for getProcessMemoryInfo is built.
	    Set<Integer> pids = new HashSet<Integer>();
	    
	    for (ActivityManager.RunningAppProcessInfo info: infos)
	    {
	    	if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
	    		pids.add(info.pid);
	    }
	    
	    int[] pidArray = new int[pids.size()];
	    int t = 0;
	    
	    for (Integer i: pids)
	    	pidArray[t++] = i;
	    
		// The PSS fields are in kilobytes, so multiplying by 1024 adds bytes to free.
		android.os.Debug.MemoryInfo[] allInfos = am.getProcessMemoryInfo(pidArray);
		
		for (android.os.Debug.MemoryInfo info: allInfos)
			free += (info.dalvikPss + info.nativePss + info.otherPss) * 1024;
		
		// Convert to MB.
		freeMb = free / 1024 / 1024;
		totalMb = memInfo.total / 1024 / 1024;
		usedMb = totalMb - freeMb;
		// Total 2000 and free 500 give used 1500, which is 75%.
		usagePercent = (float)(100 * (usedMb / (double)totalMb));
	}
	
	@Override
	protected final void compute() {}
}
