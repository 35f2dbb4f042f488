/*
 * Checks the message popup both when replying to a received message and when writing a new one.
 * send idles the looper, reports the message page as finished so the input is shown, fills it and
 * taps send. The test follows a read link from the main page, recovers from a load error with try
 * again, and confirms that each message is echoed into the page with quotes escaped and reaches
 * the server.
 */
package bcs.dms.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.LoadedUrls;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.activities.MainActivity;
import bcs.dms.api.Message;
import bcs.dms.api.User;
import bcs.dms.webview.WebViewUtilities;

public class MessageFragmentTest extends AppTest
{
	private void send(MainActivity main, String text)
	{
		shadowOf(Looper.getMainLooper()).idle();
		WebView page = (WebView)main.findViewById(R.id.popup__message__webview);
		// Robolectric's WebView does not run client callbacks by itself, so onPageFinished is
		// called with the last loaded url; afterwards the send button's parent must be visible.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		View button = main.findViewById(R.id.popup__message__send);
		assertEquals(View.VISIBLE, ((View)button.getParent()).getVisibility());
		((EditText)main.findViewById(R.id.popup__message__new)).setText(text);
		tap(button);
	}

	@Test
	public void aReplyAndANewMessageAreEchoedAndSent() throws Exception
	{
		WebViewUtilities.initialize(context(), true);
		User.login("bob", "bob-pass");
		// Gives the alice login a message, which the read link with id=1 below opens.
		Message.send(101, "Hello Alice");

		MainActivity main = loggedIn("alice", "alice-pass");
		WebView page = topPage(main);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app.example/messages/read?id=1");
		shadowOf(Looper.getMainLooper()).idle();
		WebView message = (WebView)main.findViewById(R.id.popup__message__webview);
		assertEquals("https://app.example/messages/read?id=1", shadowOf(message).getLastLoadedUrl());
		// Reports a load error with code -2 and a no-host description; the try-again tap must
		// reload the page exactly once.
		shadowOf(message).getWebViewClient().onReceivedError(message, -2, "no host", "https://app.example/messages/read?id=1");
		tap(((View)message.getParent()).findViewById(R.id.click_try_again));
		assertEquals(1, shadowOf(message).getReloadInvocations());
		send(main, "Hi 'Bob'");
		// Single quotes in the text are escaped with backslashes inside the single-quoted
		// JavaScript string.
		assertTrue(LoadedUrls.ALL.contains("javascript:generate_new_echo('Hi \\'Bob\\'');"));
		// The wait confirms the server counts one unread message for id 102 after the reply.
		Wait.until(() -> server.unread(102) == 1);

		message = (WebView)main.findViewById(R.id.popup__message__webview);
		// A new-message link from inside the popup replaces it with one for id 103, so the view is
		// looked up again.
		shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, "https://app.example/messages/new?id=103");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://app.example/messages/new?id=103", shadowOf((WebView)main.findViewById(R.id.popup__message__webview)).getLastLoadedUrl());
		send(main, "Hi Carol");
		Wait.until(() -> server.unread(103) == 1);
	}
}
