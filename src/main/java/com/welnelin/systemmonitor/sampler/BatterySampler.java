/*
 * Polls battery temperature, level, scale and health from the BatteryInfo singleton. read() does
 * nothing, so every value is taken in compute(), after the cycle's sleep and just before the
 * listener is notified.
 */
package com.welnelin.systemmonitor.sampler;

import com.welnelin.systemmonitor.info.BatteryInfo;

public final class BatterySampler extends PeriodicSampler
{
	public float temperature;
	public int health;
	public int level;
	public int scale;
	
	public BatterySampler(long interval, Listener listener)
	{
		super(interval, listener);
		
		start();
	}
	
	@Override
	protected final void read() {}
	
	@Override
	protected final void compute()
	{
		temperature = BatteryInfo.getInstance().getTemperature();
		level = BatteryInfo.getInstance().getLevel();
		scale = BatteryInfo.getInstance().getScale();
		health = BatteryInfo.getInstance().getHealth();
	}
}
