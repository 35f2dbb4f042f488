/*
 * Tests the Android interface that pages call on the main and the external screens. android
 * fetches it from a WebView, and popup idles the looper and returns the dialog tagged popup.
 * Posting a tagline shows a loader that cannot be cancelled until the page receives the new post,
 * and confirm, openPopup, startLoading and stopLoading show and remove their popups; on the
 * external screen confirm shows no alert.
 */
package bcs.dms.webview.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import bcs.dms.AppTest;
import bcs.dms.LoadedUrls;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.activities.ExternalActivity;
import bcs.dms.activities.FragmentPopupActivity;
import bcs.dms.activities.MainActivity;
import bcs.dms.fragments.popups.AlertPopup;
import bcs.dms.fragments.popups.LoaderPopup;
import bcs.dms.fragments.popups.WebPopup;

public class BaseInterfaceTest extends AppTest
{
	private static BaseInterface android(WebView page)
	{
		return (BaseInterface)shadowOf(page).getJavascriptInterface("Android");
	}

	private static DialogFragment popup(FragmentPopupActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag("popup");
	}

	@Test
	public void aPostedTaglineReachesThePageBehindALoader() throws Exception
	{
		MainActivity main = loggedIn("alice", "alice-pass");
		android(topPage(main)).postTagline("Out for \"coffee\"");
		// Runs the pending show of the loader without idling the looper, so it is seen before the
		// post completes.
		main.getSupportFragmentManager().executePendingTransactions();
		DialogFragment loader = (DialogFragment)main.getSupportFragmentManager().findFragmentByTag("popup");
		assertTrue(loader instanceof LoaderPopup);
		assertFalse(loader.isCancelable());
		Wait.until(() -> popup(main) == null);
		// The expected call escapes the slashes in the picture url and the quotes in the text, and
		// ends with user id 101 and tagline id 1.
		assertTrue(LoadedUrls.ALL.contains("javascript:Taglines.build_post(\"https:\\/\\/static1.app.example\\/809244\\/pics\\/alice_small.png\",\"Alice\",\"Out for \\\"coffee\\\"\",101,1)"));
	}

	@Test
	public void pagePopupsOpenAndCloseOnBothScreens() throws Exception
	{
		MainActivity main = loggedIn("bob", "bob-pass");
		BaseInterface android = android(topPage(main));
		android.confirm("Delete it?");
		assertEquals("Delete it?", ((TextView)popup(main).getView().findViewById(R.id.text)).getText().toString());
		// A tap on the popup area closes the confirm alert.
		tap(popup(main).getView().findViewById(R.id.popup));
		assertNull(popup(main));
		// openPopup with a width and height loads help under the android host.
		android.openPopup("help", 300, 200);
		assertEquals("https://android.app.example/help", shadowOf((WebView)popup(main).getView().findViewById(R.id.webview)).getLastLoadedUrl());
		android.closePopup();
		assertNull(popup(main));

		ExternalActivity external = Robolectric.buildActivity(ExternalActivity.class).setup().get();
		android = android((WebView)external.findViewById(R.id.webview));
		android.openPopup("terms");
		assertTrue(popup(external) instanceof WebPopup);
		// startLoading replaces the web popup with a loader, and stopLoading leaves no popup.
		android.startLoading();
		assertTrue(popup(external) instanceof LoaderPopup);
		android.stopLoading();
		assertNull(popup(external));
		android.confirm("Not here");
		assertFalse(popup(external) instanceof AlertPopup);
	}
}
