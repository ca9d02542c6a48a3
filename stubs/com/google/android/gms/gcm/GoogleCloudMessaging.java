// Stand-in for Google Play services' GoogleCloudMessaging (GCM, shut down and not available here): register() hands out a
// registration id derived from the app package and the sender ids; getMessageType reads the "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERROR_MAIN_THREAD = "MAIN_THREAD";

	private static GoogleCloudMessaging sInstance;

	private final String mPackageName;
	private String mRegistrationId;

	private GoogleCloudMessaging(Context context)
	{
		mPackageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleCloudMessaging(context);
		}
		return sInstance;
	}

	public synchronized String register(String... senderIds) throws IOException
	{
		String source = mPackageName + ":" + Arrays.toString(senderIds);
		mRegistrationId = "regid-" + UUID.nameUUIDFromBytes(source.getBytes("UTF-8"));
		return mRegistrationId;
	}

	public synchronized void unregister() throws IOException
	{
		mRegistrationId = null;
	}

	public String getMessageType(Intent intent)
	{
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
