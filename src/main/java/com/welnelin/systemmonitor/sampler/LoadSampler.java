/*
 * Records CpuInfo.getLoad() scaled by ten into a history on each read(), then recomputes min, max
 * and integer average over every stored sample. compute() is empty, so the listener sees values
 * from before the sleep.
 */
package com.welnelin.systemmonitor.sampler;

import android.content.Context;

import com.welnelin.systemmonitor.util.CpuInfo;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class LoadSampler extends PeriodicSampler
{
	private List<Integer> history;

	public int current;
	public int min;
	public int max;
	public int average;

	public Context appContext;

	public LoadSampler(
		long interval,
		Listener listener,
		Context context
	)
	{
		super(interval, listener);

		this.appContext = context.getApplicationContext();
		this.history = new LinkedList<Integer>();

		start();
	}

	@Override
	protected final void read()
	{
		this.current = CpuInfo.getLoad() * 10;
		// The history is never trimmed, so the statistics cover every sample since construction.
		this.history.add(this.current);

		this.min = Collections.min(this.history);
		this.max = Collections.max(this.history);

		int sum = 0;

		for (Integer i: this.history)
		{
			sum += i;
		}

		// Integer division truncates: samples 10, 20 and 25 give 55 / 3 = 18.
		this.average = sum / this.history.size();
	}

	@Override
	protected final void compute() {}
}
