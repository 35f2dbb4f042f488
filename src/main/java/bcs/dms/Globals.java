package bcs.dms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;

import bcs.dms.activities.ExternalActivity;
import bcs.dms.activities.FragmentPopupActivity;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.StartupActivity;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.api.DeviceAPI;
import bcs.dms.api.User;
import bcs.dms.fragments.PopupFragment;
import bcs.dms.live_events.Heartbeat;
import bcs.dms.live_events.LiveEvents;
import bcs.dms.services.HeartbeatReceiver;
import bcs.dms.utilities.ActionBarUtilities;
import bcs.dms.utilities.SharedDataUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * State shared by the whole app: the logged-in user, the activity in front, and the calls that
 * pages and helpers make without holding an activity of their own.
 */
public class Globals
{
	/**
	 * Starts as a fresh User, not null, so members can be read before any login.
	 */
	public static User currentUser = new User();
	/**
	 * Null when no screen is in front. Every method here that reads it tests for null or casts
	 * only after an instanceof.
	 */
	public static Activity currentActivity = null;
	public static Set<Activity> activitySet = new HashSet<Activity>();

	/**
	 * Reads the server's "2000-01-01T10:00:00+02:00"; null when it can't.
	 */
	public static Date parseDateTime(String dateTime)
	{
		try {
			// The pattern's Z takes a zone with no colon, so the regex drops the zone's last
			// colon: "2000-01-01T10:00:00+02:00" becomes "2000-01-01T10:00:00+0200". A null string
			// throws in replaceAll and ends as null below.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(dateTime.replaceAll(":(\\d\\d)$", "$1"));
		} catch (ParseException e) {
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * The base of the users' pictures; a picture's name starts with "/".
	 */
	public static String getImageUrl()
	{
		return "https://static1.app.example/809244/pics";
	}

	public static Typeface getRegularFont()
	{
		return Typeface.DEFAULT;
	}

	public static Typeface getBoldFont()
	{
		return Typeface.DEFAULT_BOLD;
	}

	public static void showPopup(PopupFragment popup)
	{
		if (currentActivity instanceof FragmentPopupActivity)
			((FragmentPopupActivity)currentActivity).showPopup(popup);
	}

	public static boolean isCurrentActivityMain()
	{
		// Compares the exact class: a subclass of MainActivity does not count as the main screen.
		return currentActivity != null && currentActivity.getClass().equals(MainActivity.class);
	}

	/**
	 * Logs in again with the stored login: the start screen tests it and forwards.
	 */
	public static void doLogin()
	{
		Activity activity = currentActivity;
		if (activity == null)
			return;
		// The start screen is started before this one finishes.
		activity.startActivity(new Intent(activity, StartupActivity.class));
		activity.finish();
	}

	/**
	 * Logs out on the server and the device, forgets the stored login, stops the background work
	 * and shows the logged-out screen.
	 */
	public static void logout()
	{
		// Kept in a final local so the task finishes this same screen even if another comes to the
		// front meanwhile.
		final Activity activity = currentActivity;
		if (activity == null)
			return;
		// Local state and background work end on the calling thread before the server is told.
		LiveEvents.clearData();
		Heartbeat.begone();
		HeartbeatReceiver.end();
		ChatSidebar.end();
		ActionBarUtilities.end();
		SharedDataUtility.logout(activity);
		// The server calls run off the main thread. The screen change runs in onPostExecute on the
		// main thread, only after both calls returned.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params)
			{
				DeviceAPI.logout(SharedDataUtility.registrationId(activity));
				User.logout();
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				activity.startActivity(new Intent(activity, ExternalActivity.class));
				activity.finish();
			}
		}.execute();
	}

	/**
	 * Runs JavaScript in the page in front of the main screen.
	 */
	public static void callJavascript(String javascript)
	{
		// Dropped without effect when the main screen isn't in front.
		if (isCurrentActivityMain())
			((MainActivity)currentActivity).callJavascript(javascript);
	}
}
