package bcs.dms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import bcs.dms.activities.MainActivity;
import bcs.dms.activities.StartupActivity;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.activities.helpers.MenuBuilder;
import bcs.dms.api.User;
import bcs.dms.live_events.Heartbeat;
import bcs.dms.live_events.LiveEvents;
import bcs.dms.services.HeartbeatReceiver;
import bcs.dms.utilities.ActionBarUtilities;
import bcs.dms.utilities.SharedDataUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Runs each test against a fresh stand-in server, and leaves none of the app's shared state behind.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected StandInServer server;
	/**
	 * The lifecycle of the activity that next() started last.
	 */
	protected static ActivityController<?> controller;

	@Before
	public void startServer() throws Exception
	{
		// A new server and an empty URL log for every test.
		server = StandInServer.startFresh();
		LoadedUrls.ALL.clear();
	}

	@After
	public void stopApp()
	{
		// Static singletons outlive a test's activities, so the local part of Globals.logout()
		// runs here, with MenuBuilder.end() added.
		StandInServer.shutDown();
		LiveEvents.clearData();
		Heartbeat.begone();
		HeartbeatReceiver.end();
		ChatSidebar.end();
		MenuBuilder.end();
		ActionBarUtilities.end();
		// Otherwise the next test would reach this test's dead screens and user.
		Globals.currentActivity = null;
		Globals.activitySet.clear();
		Globals.currentUser = new User();
	}

	protected static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The activity that the given one started next, started as the system would.
	 */
	protected static <T extends Activity> T next(final Activity from, Class<T> type) throws Exception
	{
		// Polls because some starts come from a background task's onPostExecute, as logout's does.
		Wait.until(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, as the system would.
		ActivityController<T> started = Robolectric.buildActivity(type, intent).setup();
		controller = started;
		return started.get();
	}

	protected static void tap(View view)
	{
		long now = SystemClock.uptimeMillis();
		// A view that doesn't take the down gets none of the rest of the gesture
		if(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)))
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		// Idles the main looper so work posted by the tap, such as fragment commits, has run.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * The WebView of the page in front of the main screen.
	 */
	protected static WebView topPage(MainActivity main)
	{
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup area = (ViewGroup)main.findViewById(R.id.main_area);
		// The last child of main_area is the page in front.
		return (WebView)area.getChildAt(area.getChildCount() - 1).findViewById(R.id.webview);
	}

	protected static String topUrl(MainActivity main)
	{
		return shadowOf(topPage(main)).getLastLoadedUrl();
	}

	/**
	 * Launches the app with a stored login and returns the main screen it opens.
	 */
	protected static MainActivity loggedIn(String login, String password) throws Exception
	{
		// Stored before the start screen is created, since it reads the login.
		SharedDataUtility.setLogin(context(), 0, login, password);
		return next(Robolectric.buildActivity(StartupActivity.class).setup().get(), MainActivity.class);
	}
}
