/*
 * Verifies how push messages become notifications. push sends a receive broadcast as the push
 * service would, runs the service that the receiver started on the given intent, reads the
 * notification under the service's id and clears it, so each call starts empty. A notification
 * appears only for the stored login's user and only when a badge count rose.
 */
package bcs.dms.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import bcs.dms.AppTest;
import bcs.dms.utilities.SharedDataUtility;

public class GcmIntentServiceTest extends AppTest
{
	/**
	 * Delivers a push as the push service does and returns the notification shown, if any.
	 */
	private Notification push(String user, String badge)
	{
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("bcs.dms").setPackage("bcs.dms");
		// A null user leaves the extra out entirely, for the push without a user.
		if(user != null)
			push.putExtra("user", user);
		push.putExtra("badge", badge);
		context().sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent is called directly on the started intent, so the work runs synchronously
		// in the test.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		NotificationManager manager = (NotificationManager)context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		// Clearing here means the next push returns null unless it shows a new notification.
		GcmIntentService.clearNotifications(context());
		return shown;
	}

	@Test
	public void aPushNotifiesTheLoggedInUserOnlyWhenACountGrew() throws Exception
	{
		SharedDataUtility.setLogin(context(), 101, "alice", "alice-pass");
		String viewed = "{\"view\":1,\"fave\":0,\"message\":0}";
		assertEquals("Someone has viewed your profile", shadowOf(push("101", viewed)).getContentText());
		assertEquals(1, SharedDataUtility.newViews(context()));

		// Repeating the same counts shows nothing, and so does a push for another user or for
		// none; in the last push the message count rising from 0 to 1 picks the message text
		// although views also grew.
		assertNull(push("101", viewed));
		assertNull(push("102", "{\"view\":5,\"fave\":5,\"message\":5}"));
		assertNull(push(null, "{\"view\":5,\"fave\":5,\"message\":5}"));
		assertEquals("You have a new message", shadowOf(push("101", "{\"view\":2,\"fave\":1,\"message\":1}")).getContentText());
	}
}
