package bcs.dms.activities.helpers;

import android.app.Activity;
import android.os.AsyncTask;

import bcs.dms.Globals;
import bcs.dms.fragments.popups.AlertPopup;

import com.android.vending.billing.BillingService;

/**
 * Buys an upgrade through the store's billing service and grants it on the server once paid.
 */
public class Purchaser
{
	public static void simpleBuy(final String sku)
	{
		// Read once, on the caller's thread, and used for the billing call and the alert's text.
		final Activity activity = Globals.currentActivity;

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params)
			{
				// Any billing response but OK ends as false, and the user sees the alert.
				if(BillingService.purchase(activity, sku) != BillingService.BILLING_RESPONSE_RESULT_OK)
					return false;
				return Globals.currentUser.upgrade(sku);
			}

			@Override
			protected void onPostExecute(Boolean upgraded)
			{
				if(upgraded)
					resetPremium();
				else
					Globals.showPopup(AlertPopup.createInstance(activity, "The purchase was not completed."));
			}
		}.execute();
	}

	/**
	 * Asks the server again whether the user is premium.
	 */
	public static void resetPremium()
	{
		new Thread() {
			@Override
			public void run()
			{
				// On its own thread, off the main one; nothing waits for the answer.
				Globals.currentUser.isPremium(true);
			}
		}.start();
	}
}
