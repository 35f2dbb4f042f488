/*
 * Keeps one background thread that wakes every five seconds and, when no update has been recorded
 * for ten seconds and the device is connected, sends a refresh request. awaken starts the single
 * thread, begone lets its loop end after the current sleep, and updated stamps the shared time.
 */
package bcs.dms.live_events;

import android.util.Log;

import bcs.dms.api.Requester;
import bcs.dms.utilities.ConnectionUtilities;

import java.io.IOException;
import java.util.Date;

public class Heartbeat extends Thread
{
	private static long lastUpdated = 0;
	
	private static Heartbeat singleton = null;
	
	public static synchronized void awaken()
	{
		if (singleton == null)
		{
			singleton = new Heartbeat();
			singleton.start();
		}
	}
	public static synchronized void begone()
	{
		if (singleton != null)
		{
			singleton.running = false;
			singleton = null;
		}
	}
	public static void updated()
	{
		lastUpdated = new Date().getTime();
	}
	
	private volatile boolean running = true;
	private int sleepTime = 5000;
	private int interval = 10000;
	
	@Override
	public void run()
	{
		while (this.running)
		{
			try { this.beat(); }
			catch (InterruptedException ex) { }
		}
	}
	
	private void beat() throws InterruptedException
	{
		sleep(this.sleepTime);
		
		// Example: updated at 0 and checked at 15000 gives 0 + 10000 < 15000, so it beats.
		if (Heartbeat.lastUpdated + this.interval < new Date().getTime())
		{
			Log.v("Beat", "Boom Boom");
			
			if (ConnectionUtilities.isConnected())
			{
				try { Requester.doRequest("go/refresh"); }
				catch (IOException ex) { }
				
				Heartbeat.updated();
			}
		}
	}
}
