/*
 * Each test logs in through the start screen and checks the main screen: the first page, the
 * action bar's counters, the left menu with back, the try-again view after a load error, and a
 * chosen file reaching the page.
 */
package bcs.dms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.fragments.WebFragment;
import bcs.dms.webview.clients.BaseWebChromeClient;

public class MainActivityTest extends AppTest
{
	/**
	 * One back-stack entry for each page opened with openFragment.
	 */
	private int pages(MainActivity main)
	{
		return main.getSupportFragmentManager().getBackStackEntryCount();
	}

	@Test
	public void theMainScreenShowsItsPageCountersAndMenu() throws Exception
	{
		final MainActivity main = loggedIn("carol", "carol-pass");
		// The start intent carries no URL, so onCreate opens "go" with the stack cleared.
		assertEquals("https://app.example/go", topUrl(main));

		final ActionBar bar = main.getSupportActionBar();
		Wait.until(() -> bar.isShowing());
		View saves = bar.getCustomView().findViewById(R.id.topbar_faves);
		assertEquals("5", ((TextView)saves.findViewById(R.id.count)).getText().toString());
		assertEquals(View.INVISIBLE, bar.getCustomView().findViewById(R.id.topbar_messages).findViewById(R.id.count).getVisibility());

		tap(saves);
		// The rest of the tap opens nothing more
		long now = SystemClock.uptimeMillis();
		saves.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("https://app.example/messages/saves", topUrl(main));
		// The saves page went on top of "go" without clearing it.
		assertEquals(2, pages(main));
		WebFragment savesPage = (WebFragment)main.getSupportFragmentManager().findFragmentById(R.id.main_area);

		// The left menu opens from its button, and back closes it before it pops a page
		tap(bar.getCustomView().findViewById(R.id.actionbar_left));
		View search = main.findViewById(R.id.menu_items).findViewWithTag("search");
		assertTrue(search.isShown());
		// Back closes an open side menu before anything else, leaving the pages as they were.
		main.onBackPressed();
		assertFalse(search.isShown());
		assertEquals(2, pages(main));
		// With two pages the next back pops one instead of finishing.
		main.onBackPressed();
		assertEquals("https://app.example/go", topUrl(main));
		// The popped page keeps no reloader
		assertNull(savesPage.reloader);

		search.performClick();
		assertEquals("https://app.example/search", topUrl(main));
		// The menu item's route replaced the whole stack with one page.
		assertEquals(1, pages(main));
	}

	@Test
	public void aPageErrorShowsTryAgainAndATapReloads() throws Exception
	{
		MainActivity main = loggedIn("alice", "alice-pass");
		WebView page = topPage(main);
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "no host", "https://app.example/go");
		// onReceivedError hands the WebView to NoPageFound, which hides it behind the try-again
		// view.
		assertEquals(View.GONE, page.getVisibility());

		View tryAgain = ((View)page.getParent()).findViewById(R.id.click_try_again);
		tap(tryAgain);
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// One tap reloads the page once and takes the try-again view out of the window.
		assertFalse(tryAgain.isAttachedToWindow());
	}

	@Test
	public void aChosenFileReachesThePage() throws Exception
	{
		MainActivity main = loggedIn("alice", "alice-pass");
		final Uri[] chosen = new Uri[1];
		((BaseWebChromeClient)shadowOf(topPage(main)).getWebChromeClient()).openFileChooser(new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value)
			{
				chosen[0] = value;
			}
		});
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		// The result goes through onActivityResult to BaseWebChromeClient.checkActivityResult,
		// which gives the picked URI to the callback the page passed in.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pictures/1")));
		assertEquals(Uri.parse("content://pictures/1"), chosen[0]);
	}
}
