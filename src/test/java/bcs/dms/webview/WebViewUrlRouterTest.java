/*
 * Tests how links in the main screen's pages are routed. link hands a url to the page's
 * WebViewClient and idles the looper, pages counts back stack entries and front gives the fragment
 * in the main area. Internal links push, clear or keep pages, relative paths resolve against the
 * site, some pages set the action bar's checkmark script, message links open a MessageFragment,
 * other sites open an ExternalWebFragment with a browser client, and without a network an alert is
 * shown.
 */
package bcs.dms.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.R;
import bcs.dms.activities.MainActivity;
import bcs.dms.activities.StartupActivity;
import bcs.dms.fragments.ExternalWebFragment;
import bcs.dms.fragments.MessageFragment;
import bcs.dms.fragments.popups.AlertPopup;
import bcs.dms.webview.clients.BrowserWebViewClient;

public class WebViewUrlRouterTest extends AppTest
{
	private MainActivity main;

	@Before
	public void openMain() throws Exception
	{
		// last is static, so it is reset before each test.
		WebViewUrlRouter.last = null;
		main = loggedIn("alice", "alice-pass");
	}

	private boolean link(String url)
	{
		return link(topPage(main), url);
	}

	private boolean link(WebView page, String url)
	{
		// The return value tells whether the app took the url itself; false lets the WebView load
		// it in place.
		boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		shadowOf(Looper.getMainLooper()).idle();
		return handled;
	}

	private int pages()
	{
		return main.getSupportFragmentManager().getBackStackEntryCount();
	}

	private Fragment front()
	{
		return main.getSupportFragmentManager().findFragmentById(R.id.main_area);
	}

	/**
	 * The JavaScript that the action bar's checkmark sends to the page in front.
	 */
	private String checkmark()
	{
		// The tap makes the front page load the script, so its top url is the javascript: call.
		tap(main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_right));
		return topUrl(main);
	}

	@Test
	public void internalLinksStackClearAndSetTheActionBar() throws Exception
	{
		assertTrue(link("https://app.example/messages"));
		assertEquals(2, pages());
		assertTrue(link("/search"));
		assertEquals(1, pages());
		// The search index url is loaded in place rather than routed, leaving one page.
		assertFalse(link("https://app.example/search/index"));
		assertEquals(1, pages());

		link("search/filters");
		assertEquals("https://app.example/search/filters", topUrl(main));
		assertEquals("javascript:submit_filter_form()", checkmark());
		// Submitting filters to the index leaves one page, whose url carries the query.
		link("search/index?age=30");
		assertEquals(1, pages());
		assertEquals("https://app.example/search/index?age=30", topUrl(main));

		WebView results = topPage(main);
		link("profile/edit#pictures");
		assertEquals(2, pages());
		assertEquals("javascript:Profile.Editing.submit_form()", checkmark());
		link("profile");
		assertEquals(1, pages());
		assertEquals("https://app.example/search/index?age=30", topUrl(main));
		// Going back from edit rebuilds the results page as a new WebView with the same url; a
		// further profile link then pushes the profile.
		assertNotSame(results, topPage(main));
		link("profile");
		assertEquals(2, pages());
		assertEquals("https://app.example/profile", topUrl(main));
	}

	@Test
	public void messagesAndOtherSitesOpenTheirOwnPages() throws Exception
	{
		link("messages/read?id=7");
		assertTrue(front() instanceof MessageFragment);

		link((WebView)main.findViewById(R.id.popup__message__webview), "https://elsewhere.example/page");
		assertTrue(front() instanceof ExternalWebFragment);
		assertEquals("https://elsewhere.example/page", topUrl(main));
		assertTrue(shadowOf(topPage(main)).getWebViewClient() instanceof BrowserWebViewClient);
		// Links inside the external page load in that page.
		assertFalse(link("https://elsewhere.example/next"));
	}

	@Test
	public void withoutConnectionAnAlertAndAnEmptyLinkLogsIn() throws Exception
	{
		ConnectivityManager manager = (ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(null);
		// Without a network the link is consumed, no page is added and the alert popup explains
		// why.
		assertTrue(link("messages"));
		assertEquals(1, pages());
		AlertPopup alert = (AlertPopup)main.getSupportFragmentManager().findFragmentByTag("popup");
		assertEquals("No internet detected. Please try again.", ((TextView)alert.getView().findViewById(R.id.text)).getText().toString());

		// An empty url is consumed and starts StartupActivity.
		assertTrue(link(""));
		next(main, StartupActivity.class);
	}
}
