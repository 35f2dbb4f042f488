/*
 * Tests the upgrade flows started through the page's Android interface. The rate popup cannot be
 * cancelled, its nevermind button closes it, rating opens the store page and grants premium, and
 * rating a second time shows an alert. A store purchase is granted only when the billing service
 * answers paid, and the finally block turns that answer back off so later tests see unpaid
 * purchases.
 */
package bcs.dms.fragments.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import org.junit.Test;

import bcs.dms.AppTest;
import bcs.dms.Globals;
import bcs.dms.R;
import bcs.dms.Wait;
import bcs.dms.activities.MainActivity;
import bcs.dms.webview.interfaces.BaseInterface;

public class RatingPopupTest extends AppTest
{
	private MainActivity main;

	private BaseInterface android(String login) throws Exception
	{
		main = loggedIn(login, login + "-pass");
		// Takes the object registered on the top page under the name Android, the one page scripts
		// call.
		return (BaseInterface)shadowOf(topPage(main)).getJavascriptInterface("Android");
	}

	private DialogFragment popup()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment)main.getSupportFragmentManager().findFragmentByTag("popup");
	}

	private String alert() throws Exception
	{
		// The alert's text is read only once the popup in front is an AlertPopup.
		Wait.until(() -> popup() instanceof AlertPopup);
		return ((TextView)popup().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void ratingGivesPremiumOnceAndOpensTheStore() throws Exception
	{
		BaseInterface android = android("alice");
		assertFalse(Globals.currentUser.isPremium());

		android.upgrade("rate");
		// A tap on the popup's own area leaves it open, and it reports itself as not cancelable.
		tap(popup().getView().findViewById(R.id.popup));
		assertFalse(popup().isCancelable());
		popup().getView().findViewById(R.id.nevermind).performClick();
		assertNull(popup());

		android.upgrade("rate");
		popup().getView().findViewById(R.id.rate).performClick();
		// The store intent opens the app's own package through the market scheme.
		assertEquals("market://details?id=bcs.dms", shadowOf(main).getNextStartedActivity().getDataString());
		Wait.until(() -> Globals.currentUser.isPremium());
		assertFalse(Globals.currentUser.premiumExpired());

		android.upgrade("rate");
		popup().getView().findViewById(R.id.rate).performClick();
		assertEquals("You have already rated this app", alert());
	}

	@Test
	public void aPurchaseIsGrantedOnlyWhenTheStoreWasPaid() throws Exception
	{
		BaseInterface android = android("carol");
		android.upgrade("premium_month");
		assertEquals("The purchase was not completed.", alert());
		// isPremium(true) stays false while the billing answer is unpaid.
		assertFalse(Globals.currentUser.isPremium(true));

		BillingService.answerPaidForTest(true);
		try
		{
			android.upgrade("premium_month");
			Wait.until(() -> Globals.currentUser.isPremium());
			assertTrue(Globals.currentUser.isPremium(true));
		}
		finally
		{
			BillingService.answerPaidForTest(false);
		}
	}
}
