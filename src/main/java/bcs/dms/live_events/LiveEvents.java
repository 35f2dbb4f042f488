/*
 * Long-polls a per-channel URL on a background thread and hands each JSON reply to every
 * registered listener on the main thread. awaken starts a poller only once setChannel has supplied
 * a channel, and begone stops it by clearing its run flag. The Last-Modified and ETag from the
 * previous reply are static, so a replacement poller picks up where the last one stopped, while
 * clearData forgets them.
 */
package bcs.dms.live_events;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import bcs.dms.utilities.RequestUtilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveEvents extends Thread
{
	/**
	 * Bound to the main looper, so listeners run on the UI thread; each message's obj is the
	 * parsed reply.
	 */
	private static class EventHandler extends Handler
	{
		public EventHandler(Looper looper)
		{
		    super(looper);
		}
		
		@Override
		public void handleMessage(Message inputMessage)
		{
			JSONObject json = (JSONObject)inputMessage.obj;
			
			for (LiveEventListener listener : LiveEvents.listeners)
			{
				listener.handleResponse(json);
			}
		}
	}
	
	private static String channel = null;
	private static String etag = null;
	private static long lastModified = 0;
	
	private static ArrayList<LiveEventListener> listeners = new ArrayList<LiveEventListener>();
	
	private static LiveEvents singleton = null;

	public synchronized static void clearData() 
	{
		channel = null;
		etag = null;
		lastModified = 0;
		
		begone();
	}
	public synchronized static void awaken()
	{
		if (channel == null)
		{
			return;
		}
		
		// A stopped poller is replaced with a new thread, since a Java thread can be started only
		// once.
		if (singleton == null || !singleton.running)
		{
			singleton = new LiveEvents(channel);
			singleton.start();
		}
	}
	public synchronized static void begone()
	{
		if (singleton != null)
		{
			singleton.running = false;
		}
		
		singleton = null;
	}
	public static void restart()
	{
		begone();
		awaken();
	}
	
	public static void addLiveEventListener(LiveEventListener listener)
	{
		listeners.add(listener);
	}
	public static void removeLiveEventListener(LiveEventListener listener)
	{
		listeners.remove(listener);
	}
	
	public synchronized static void setChannel(String newChannel)
	{
		// Setting the same channel again does nothing. Disconnecting the open connection ends the
		// pending read, so the poller's next request uses the new URL.
		if (channel == null || !(channel.equals(newChannel)))
		{
			channel = newChannel;
			
			if (singleton != null)
			{
				HttpURLConnection open = singleton.connection;
				if (singleton.running && open != null)
				{
					open.disconnect();
				}
				
				try { singleton.url = new URL("https://app.example/live_events/" + LiveEvents.channel); }
				catch (MalformedURLException ex) { }
				
				if (!singleton.running)
				{
					singleton.start();
				}
			}
		}
	}
	
	private Handler mHandler;
	private volatile boolean running = true;
	private URL url = null;
	private HttpURLConnection connection = null;
	private JSONObject json;
	
	private LiveEvents(String channel)
	{
		try
		{
	        this.url = new URL("https://app.example/live_events/" + channel);
		}
		catch (Exception ex) { }
		
        this.mHandler = new EventHandler(Looper.getMainLooper());
	}
	
	private boolean connectionTest()
	{
		return true;
	}
	
	@Override
	public void run()
	{
		while (this.running)
		{
			if (this.connectionTest())
			{
				this.request();
			}
		}
	}
	
	private void request()
	{
		try
		{
			synchronized (this)
			{
				this.connection = (HttpURLConnection)this.url.openConnection();
				// With no stored Last-Modified the current time is sent, so the first request asks
				// only for changes from now on.
				this.connection.setIfModifiedSince(lastModified == 0 ? (new Date()).getTime() : lastModified);
				if (etag != null)
				{
					this.connection.addRequestProperty("If-None-Match", etag);
				}
			}
			// Blocks until the server answers. A body that is not JSON ends in the JSONException
			// catch, so no message is sent and the stored headers stay as they were.
			this.json = new JSONObject(RequestUtilities.streamToString(this.connection.getInputStream()));
			this.mHandler.sendMessage(mHandler.obtainMessage(0, this.json));
			
			// Stored only after a successful parse and dispatch, so the next poll is conditional
			// on this reply.
			lastModified = this.connection.getLastModified();
			etag = this.connection.getHeaderField("ETag");
			this.connection = null;
		}
		catch (JSONException ex) { }
		catch (SocketTimeoutException ex) { }
		catch (IOException ex) 
		{
			//Failed ... check if disconnected
			if (this.running && !this.connectionTest())
			{
				ex.printStackTrace();
			}
		}
	}
}
