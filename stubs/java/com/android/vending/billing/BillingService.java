package com.android.vending.billing;

import android.content.Context;

/**
 * STAND-IN for the app store's billing service, which no registry serves: it takes no payment and
 * answers every purchase unpaid. Only a test's own call to answerPaidForTest makes it answer paid.
 */
public class BillingService
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static boolean paid = false;

	public static void answerPaidForTest(boolean answerPaid)
	{
		paid = answerPaid;
	}

	/**
	 * Asks the store to buy the product; the answer is the store's response code.
	 */
	public static int purchase(Context context, String sku)
	{
		return paid ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED;
	}
}
