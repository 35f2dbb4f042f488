/*
 * Logs in, sends the page's logout link through the WebView client, and checks that the server
 * session, the device record, the stored login, the chat sidebar and the main screen are all
 * ended.
 */
package bcs.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import bcs.dms.activities.ExternalActivity;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.helpers.ChatSidebar;
import bcs.dms.utilities.SharedDataUtility;

import org.junit.Test;
import org.robolectric.Shadows;

public class LogoutTest extends AppTest
{
	@Test
	public void theLogoutLinkLogsOutEverywhereAndShowsTheLoggedOutScreen() throws Exception
	{
		MainActivity main = loggedIn("alice", "alice-pass");
		// The push registration runs on a background task, so the device id is read only once it
		// is stored.
		Wait.until(() -> !SharedDataUtility.registrationId(context()).equals(""));
		String device = SharedDataUtility.registrationId(context());
		assertTrue(server.loggedIn(101));

		WebView page = (WebView)main.findViewById(R.id.webview);
		// True means the app's router handled the link instead of the WebView loading it.
		assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app.example/go/logout"));
		next(main, ExternalActivity.class);

		assertFalse(server.loggedIn(101));
		assertEquals("logged out", server.deviceState(device));
		assertEquals(0, SharedDataUtility.loginId(context()));
		assertEquals("", SharedDataUtility.loginPassword(context()));
		assertNull(ChatSidebar.getTopbarView());
		assertTrue(main.isFinishing());
	}
}
