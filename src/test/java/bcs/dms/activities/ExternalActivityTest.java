/*
 * Each test builds the logged-out screen and drives it through the JavaScript interface its
 * WebView registers as "Android", as the landing page would: logging in, gathering a login, and
 * walking a registration.
 */
package bcs.dms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import bcs.dms.AppTest;
import bcs.dms.R;
import bcs.dms.utilities.SharedDataUtility;
import bcs.dms.webview.clients.ExternalWebViewClient;
import bcs.dms.webview.interfaces.BaseInterface;

public class ExternalActivityTest extends AppTest
{
	private ExternalActivity activity;
	private ShadowWebView page;

	/**
	 * Each call builds a new activity and replaces both fields, so later checks see only the
	 * newest screen.
	 */
	private BaseInterface open()
	{
		activity = Robolectric.buildActivity(ExternalActivity.class).setup().get();
		page = shadowOf((WebView)activity.findViewById(R.id.webview));
		return (BaseInterface)page.getJavascriptInterface("Android");
	}

	@Test
	public void theLandingPageLogsInToTheMainScreen() throws Exception
	{
		BaseInterface android = open();
		assertEquals("https://app.example/", page.getLastLoadedUrl());
		assertTrue(page.getWebViewClient() instanceof ExternalWebViewClient);

		android.login("carol", "carol-pass");
		assertTrue(activity.isFinishing());
		// A login passes through the start screen, which tests it and then opens the main screen.
		next(next(activity, StartupActivity.class), MainActivity.class);
		assertEquals(103, SharedDataUtility.loginId(context()));
	}

	@Test
	public void aGatheredLoginLogsInOnTheGoLinkAndBySession() throws Exception
	{
		BaseInterface android = open();
		android.gatherLogin("bob", "bob-pass");
		assertEquals("bob", SharedDataUtility.loginUsername(context()));
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(null, "https://app.example/go"));
		next(activity, StartupActivity.class);

		open().login();
		next(activity, StartupActivity.class);
	}

	@Test
	public void backWalksTheRegistrationAndTheEmptyLinkStopsIt() throws Exception
	{
		BaseInterface android = open();
		WebViewClient client = page.getWebViewClient();
		android.startRegistration();
		android.registrationSteps(2);
		((WebView)activity.findViewById(R.id.webview)).loadUrl("https://app.example/register/2");
		// With registering on and 2 steps, back either steps the page back or stops the
		// registration; neither branch finishes the activity.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		// The client handles the landing URL itself and the landing page loads again; the back
		// below finishing the activity shows the registration is off.
		assertTrue(client.shouldOverrideUrlLoading(null, "https://app.example/"));
		assertEquals("https://app.example/", page.getLastLoadedUrl());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
