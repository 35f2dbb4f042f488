/*
 * Tracks live activities in Globals: start and resume add the activity and make it current, finish
 * removes it and clears current only if it was that activity, and pause changes nothing.
 */
package bcs.dms.utilities;

import android.app.Activity;

import bcs.dms.Globals;

public class ActivityUtilities
{
	public static void start(Activity activity)
	{
		Globals.activitySet.add(activity);
		Globals.currentActivity = activity;
	}
	public static void resume(Activity activity)
	{
		ActivityUtilities.start(activity);
	}
	public static void pause(Activity activity)
	{
		//Go ahead and do nothing, we deal with that in finish instead.
	}
	public static void finish(Activity activity)
	{
		if (Globals.currentActivity != null && Globals.currentActivity.equals(activity))
		{
			Globals.currentActivity = null;
		}
		Globals.activitySet.remove(activity);
	}
}
