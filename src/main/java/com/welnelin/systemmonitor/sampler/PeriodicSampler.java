/*
 * Runs a sampling loop on its own thread. Each pass calls read(), sleeps, calls compute(),
 * notifies the listener, then sleeps another 100 ms, and it repeats until shutdown() sets running
 * to false. Subclasses call start() at the end of their constructors, after their own fields are
 * ready.
 */
package com.welnelin.systemmonitor.sampler;

public abstract class PeriodicSampler extends Thread
{
	public long interval;
	public Boolean running;
	public boolean startup;
	public boolean enabled;
	private Listener listener;
	
	public PeriodicSampler(
		long interval,
		Listener listener
	)
	{
		this.interval = interval;
		this.running = true;
		this.startup = true;
		this.enabled = true;
		this.listener = listener;
	}
	
	@Override
	public void run()
	{
		while (running)
		{
			// Read.
			read();

			// Sleep.
			try
			{
				// While startup and enabled are both true, the first wait is only 100 ms so a
				// sample arrives quickly. After that the full interval is used.
				Thread.sleep(startup && enabled ? 100 : interval);
				startup = false;
			}
			catch (InterruptedException ex) {}

			// Compute.
			compute();

			// Trigger updates, if there are listeners.
			synchronized (running)
			{
				if (running && listener != null)
				{
					try
					{
						// Exceptions other than NullPointerException thrown by the listener escape
						// and end the thread.
						listener.onSample();
					}
					catch (NullPointerException ex) {}
				}
			}

			// Sleep.
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The loop checks running only once per pass, so a pass already in progress may still call
	 * read() and compute() after this.
	 */
	public final void shutdown()
	{
		synchronized (running)
		{
			running = false;
		}
	}
	
	protected abstract void read();
	protected abstract void compute();
	
	public static interface Listener
	{
		public void onSample();
	}
}
