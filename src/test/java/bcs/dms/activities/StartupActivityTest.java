/*
 * Drives StartupActivity through its login outcomes. launch stores a login in shared data and
 * builds the activity through setup, and next polls until the activity has asked to start another
 * screen, then takes that intent. The tests check which screen follows a good login, a refused
 * login and a login the server never answered, and that one retry tap after the server returns
 * logs in once.
 */
package bcs.dms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;

import bcs.dms.AppTest;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.utilities.SharedDataUtility;
import standin.StandInServer;

public class StartupActivityTest extends AppTest
{
	/**
	 * Stores the credentials under login id 0 before building, so the activity's startup reads
	 * them; after a good login the stored id must read 101.
	 */
	private StartupActivity launch(String login, String password)
	{
		SharedDataUtility.setLogin(context(), 0, login, password);
		return Robolectric.buildActivity(StartupActivity.class).setup().get();
	}

	private static Intent next(final StartupActivity activity) throws Exception
	{
		// Waiting with peek leaves the intent queued, so getNextStartedActivity below removes
		// exactly the one that was waited for.
		Wait.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void aGoodLoginOpensTheMainScreenOnGo() throws Exception
	{
		StartupActivity activity = launch("alice", "alice-pass");
		Intent intent = next(activity);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("go", intent.getStringExtra("WEBVIEW_URL"));
		assertEquals(101, SharedDataUtility.loginId(context()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aRefusedLoginOpensTheLoggedOutScreen() throws Exception
	{
		Intent intent = next(launch("alice", "wrong"));
		assertEquals(ExternalActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void withoutAnAnswerTryAgainLogsInOnceTheServerIsBack() throws Exception
	{
		StandInServer.shutDown();
		final StartupActivity activity = launch("bob", "bob-pass");
		// With the server down the login cannot succeed, so the test waits for the try-again view
		// to be shown.
		Wait.until(() -> activity.findViewById(R.id.click_try_again) != null);

		StandInServer.startFresh();
		long now = SystemClock.uptimeMillis();
		// Dispatches a full down, move, up gesture with shared timestamps rather than calling
		// performClick, so the view's own touch handling produces the tap.
		for(int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			activity.findViewById(R.id.click_try_again).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
		assertEquals(MainActivity.class.getName(), next(activity).getComponent().getClassName());
		// One tap, one login: nothing more opens once every task has run
		Wait.forQueuedTasks();
		assertNull(shadowOf(activity).peekNextStartedActivity());
	}
}
