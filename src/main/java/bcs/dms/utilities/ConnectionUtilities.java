package bcs.dms.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bcs.dms.Globals;

public class ConnectionUtilities
{
	/**
	 * Whether the device has a connected network; false when no activity is there to ask.
	 */
	public static boolean isConnected()
	{
		if (Globals.currentActivity == null)
		{
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager)Globals.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when there is no network; a network can also exist without being connected yet.
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
