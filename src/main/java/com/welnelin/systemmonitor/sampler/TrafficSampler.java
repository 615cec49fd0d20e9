/*
 * Measures network bytes received and sent during each interval from TrafficStats. read() stores
 * the counters in a Snapshot, and compute() subtracts them from fresh readings. Wi-Fi figures are
 * not read directly but derived as total minus mobile, so any other non-mobile traffic is counted
 * as Wi-Fi.
 */
package com.welnelin.systemmonitor.sampler;

import android.content.Context;
import android.net.TrafficStats;

import com.welnelin.systemmonitor.App;

public final class TrafficSampler extends PeriodicSampler
{
	private Snapshot previous = new Snapshot();
	
	public long totalRx;
	public long mobileRx;
	public long wifiRx;

	public long totalTx;
	public long mobileTx;
	public long wifiTx;

	public long mobileTotal;
	public long wifiTotal;
	public long totalBytes;

	/** Formats the byte counts for the screen. */
	public Context context = App.context;

	public TrafficSampler(long interval, Listener listener)
	{
		super(interval, listener);
		start();
	}
	
	@Override
	protected final void read()
	{
		previous.mobileRx = TrafficStats.getMobileRxBytes();
		previous.totalRx = TrafficStats.getTotalRxBytes();
		previous.mobileTx = TrafficStats.getMobileTxBytes();
		previous.totalTx = TrafficStats.getTotalTxBytes();
	}

	@Override
	protected final void compute()
	{
		// An unsupported counter returns the same UNSUPPORTED value both times, so its delta is
		// zero.
		totalRx = TrafficStats.getTotalRxBytes() - previous.totalRx;
		totalTx = TrafficStats.getTotalTxBytes() - previous.totalTx;
		totalBytes = totalRx + totalTx;

		mobileRx = TrafficStats.getMobileRxBytes() - previous.mobileRx;
		mobileTx = TrafficStats.getMobileTxBytes() - previous.mobileTx;
		mobileTotal = mobileRx + mobileTx;

		// A total of 5000 bytes received with 2000 on mobile gives 3000 bytes for Wi-Fi.
		wifiRx = totalRx - mobileRx;
		wifiTx = totalTx - mobileTx;
		wifiTotal = wifiRx + wifiTx;
	}
	
	/**
	 * Holds the four counters captured by the last read().
	 */
	final class Snapshot
	{
		long mobileRx, totalRx, mobileTx, totalTx;
	}
}
