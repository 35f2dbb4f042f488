/*
 * Handles push messages delivered through a wakeful broadcast and shows a notification when the
 * counts they carry exceed the stored ones, then releases the wake lock. Messages with no user
 * extra, or for a user other than the logged-in id, are dropped. sendNotification parses the badge
 * JSON, picks a title from the counts that rose, stores all three new counts and posts one
 * notification that opens the main activity; clearNotifications removes it.
 */
package bcs.dms.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import bcs.dms.R;
import bcs.dms.activities.MainActivity;
import bcs.dms.utilities.SharedDataUtility;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService
{
	public static final int NOTIFICATION_ID = 8008135;
	NotificationCompat.Builder builder;

	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	public static final String TAG = "GCM Demo";

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
			}
			// If it's a regular GCM message, do some work.
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				if (extras.containsKey("user"))
				{
					// The user extra is parsed as an integer, so a non-numeric value throws here.
					if (Integer.parseInt(extras.getString("user")) != SharedDataUtility.loginId(this.getApplicationContext()))
					{
						GcmBroadcastReceiver.completeWakefulIntent(intent);
						return;
					}
				} else
				{
					GcmBroadcastReceiver.completeWakefulIntent(intent);
					return;
				}

				// A missing badge passes an empty string, which fails to parse as JSON, so no
				// notification is shown.
				this.sendNotification(extras.containsKey("badge") ? extras.getString("badge") : "");
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private NotificationManager mNotificationManager;

	private void sendNotification(String msg)
	{
		int views;
		int faves;
		int messages;

		try
		{
			JSONObject response = new JSONObject(msg);
			views = response.getInt("view");
			faves = response.getInt("fave");
			messages = response.getInt("message");
		} catch (JSONException ex)
		{
			return;
		}

		String title = "";

		// The checks run in order and each later match overwrites the title, so messages outrank
		// saves and saves outrank views; e.g. views and messages both up gives the message title.
		if (views > SharedDataUtility.newViews(this.getApplicationContext()))
		{
			title = "Someone has viewed your profile";
		}
		if (faves > SharedDataUtility.newFaves(this.getApplicationContext()))
		{
			title = "Someone has saved your profile";
		}
		if (messages > SharedDataUtility.newMessages(this.getApplicationContext()))
		{
			title = "You have a new message";
		}

		// Counts are stored only when at least one rose, so if every count stayed the same or fell
		// the stored values are left as they were.
		if (title.isEmpty() || title.equals(""))
		{
			return;
		}

		SharedDataUtility.setNewMessages(this.getApplicationContext(), messages);
		SharedDataUtility.setNewFaves(this.getApplicationContext(), faves);
		SharedDataUtility.setNewViews(this.getApplicationContext(), views);

		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notification).setContentTitle("New Activity!")
				.setContentText(title);

		mBuilder.setContentIntent(contentIntent);
		// Posting under a fixed id replaces any earlier notification instead of stacking a new
		// one; clearNotifications cancels that same id.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	public static void clearNotifications(Context context)
	{
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
