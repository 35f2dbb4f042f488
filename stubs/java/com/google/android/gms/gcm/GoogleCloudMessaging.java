package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

/**
 * STAND-IN for Google Cloud Messaging, the push service of Google Play services, which no
 * registry here serves. It hands out a registration id made from the app and its senders, and
 * reads a push's type from the intent as the push service delivers it ("message_type", absent
 * for a plain message). It sends and receives nothing over the network.
 */
public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context)
	{
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Made locally, unlike Google Play services, which registers over the network.
	 */
	public String register(String... senderIds) throws IOException
	{
		String key = context.getPackageName() + Arrays.toString(senderIds);
		return UUID.nameUUIDFromBytes(key.getBytes("UTF-8")).toString();
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
