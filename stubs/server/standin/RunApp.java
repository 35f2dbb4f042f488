package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import bcs.dms.activities.StartupActivity;
import bcs.dms.utilities.SharedDataUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the stand-in server and the app from its launcher activity on
 * Robolectric, with the login given as -Dlogin and -Dpassword stored the way the app stores it,
 * lets it run for -Dseconds, and prints the screen it reached and what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
	@Test
	public void run() throws Exception
	{
		StandInServer.startFresh();
		SharedDataUtility.setLogin(RuntimeEnvironment.getApplication(), 0, System.getProperty("login", "alice"), System.getProperty("password", "alice-pass"));
		Activity screen = Robolectric.buildActivity(StartupActivity.class).setup().get();
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "5"));
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
			{
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				System.out.println("-> " + next.getComponent().getShortClassName());
			}
			Thread.sleep(50);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		describe(screen.getWindow().getDecorView(), "  ");
		StandInServer.shutDown();
	}

	private static void describe(View view, String indent)
	{
		if (view instanceof WebView)
			System.out.println(indent + "page: " + shadowOf((WebView)view).getLastLoadedUrl() + (view.isShown() ? "" : " (loading)"));
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				describe(((ViewGroup)view).getChildAt(i), indent);
	}
}
