/*
 * Schedules an inexact repeating alarm, about once a minute, that broadcasts to this receiver,
 * which then sends a refresh request on a background task whenever the device is connected. start
 * replaces any earlier alarm; end cancels it and clears the static references.
 */
package bcs.dms.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import bcs.dms.api.Requester;
import bcs.dms.utilities.ConnectionUtilities;

public class HeartbeatReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if (ConnectionUtilities.isConnected())
			{
				// The request runs in an AsyncTask because onReceive executes on the main thread.
				new BoomBoom().execute();
			}
		} catch (Exception ex)
		{
		}
	}

	private static AlarmManager alarmMgr;
	private static PendingIntent alarmIntent;

	private class BoomBoom extends AsyncTask<Void, Void, Void>
	{

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				Requester.doRequest("go/refresh");
			} catch (Exception ex)
			{
			}
			return null;
		}

	}

	public static void start(Activity activity)
	{
		if (alarmMgr != null)
		{
			end();
		}

		alarmMgr = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

		Intent intent = new Intent(activity, HeartbeatReceiver.class);
		alarmIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);

		// ELAPSED_REALTIME does not wake the device, and a first trigger time of 0 is already
		// past, so the first broadcast comes as soon as possible.
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 0, 1000 * 60, alarmIntent);
	}

	public static void end()
	{
		if (alarmMgr != null)
		{
			alarmMgr.cancel(alarmIntent);
			alarmMgr = null;
			alarmIntent = null;
		}
	}

}
