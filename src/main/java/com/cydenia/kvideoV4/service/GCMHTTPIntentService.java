/*
 * Handles Google Cloud Messaging intents handed over by GCMHTTPBroadcastReceiver, one at a time on
 * the IntentService worker thread. The message type picks the branch: send errors and server
 * deletions go to sendNotification, which posts only for emergency events. Normal messages have
 * their "message" extra parsed as JSON with action, message, userEmail and locInfo fields. An
 * emerg_record action posts one emergency notification that opens GCMHTTPHandleEmergActivity with
 * the original extras, and clear_notif cancels it through the shared NOTIFICATION_ID.
 */
package com.cydenia.kvideoV4.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cydenia.kvideoV4.GCMHTTPBroadcastReceiver;
import com.cydenia.kvideoV4.GCMHTTPHandleEmergActivity;
import com.cydenia.kvideov4.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHTTPIntentService extends IntentService {
	/**
	 * Same id is used to post and to cancel, so a new emergency notification replaces the one
	 * shown.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = "GCMHTTPIntentService";
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Internal codes passed to sendNotification; only MESSAGE_TYPE_EVENT_EMERG leads to a posted
	 * notification.
	 */
	private static final int MESSAGE_TYPE_EVENT_EMERG = 0;
	private static final int MESSAGE_TYPE_SEND_ERROR = 1;
	private static final int MESSAGE_TYPE_DELETED = 2;

	public GCMHTTPIntentService() {
		super("GCMHTTPIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Log.i(TAG, "onHandleIntent");

		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				sendNotification("Send error: " + extras.toString(), null, MESSAGE_TYPE_SEND_ERROR);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString(), null, MESSAGE_TYPE_DELETED);
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				String msg;
				String action = null;
				String message = null;
				String userEmail = null;
				String locInfo = null;
				JSONObject json = null;

				Log.i(TAG, "MESSAGE_TYPE_MESSAGE received");

				msg = extras.getString("message");
				Log.i(TAG, "MSG<" + msg + ">");
				try {
					// A malformed message leaves json null, so the else branch below logs instead
					// of posting.
					json = new JSONObject(msg);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An empty object {} is rejected the same way as a parse failure.
				if (json != null && json.length() > 0) {
					// A failure partway leaves later fields null, and the check below then rejects
					// the message.
					try {
						if (json.has("action")) {
							action = json.getString("action");
						}
						if (json.has("message")) {
							message = json.getString("message");
						}
						if (json.has("userEmail")) {
							userEmail = json.getString("userEmail");
						}
						if (json.has("locInfo")) {
							locInfo = json.getString("locInfo");
						}
					} catch (JSONException e) {
						Log.e(TAG, "Failed to read parameters from json object");
						e.printStackTrace();
					}

					// All four fields must be present even for actions that use only some of them.
					if(action != null && message != null && userEmail != null && locInfo != null) {
						if (action.equals("hello")) {
							/* Display the message to the user? */
						} else if (action.equals("clear_notif")) {
							clearNotification();
						} 
						// A separate if, but action holds one value, so at most one of these
						// branches runs.
						if (action.equals("emerg_record")) {
							sendNotification(message + " from " + userEmail, extras, MESSAGE_TYPE_EVENT_EMERG);
						}

						// Logs the raw JSON text, not the parsed message field.
						Log.i(TAG, "Received: Action<" + action + "><" + msg
								+ "> from <" + userEmail + ">");
					} else {
						Log.e(TAG, "Missing parameters in the GCM message");
					}
				} else {
					Log.e(TAG, "NULL/Failed to parse JSON message");
				}
			} else if (GoogleCloudMessaging.ERROR_SERVICE_NOT_AVAILABLE
					.equals(messageType)) {
				Log.e(TAG, "ERROR_SERVICE_NOT_AVAILABLE received");
			} else if (GoogleCloudMessaging.ERROR_MAIN_THREAD
					.equals(messageType)) {
				Log.e(TAG, "ERROR_MAIN_THREAD received");
			} else {
				Log.e(TAG, "Unknown message type received");
			}
		} else {
			/* We received a bundle with nothing in it? */
			Log.e(TAG, "Empty bundle received?");
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMHTTPBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String msg, Bundle extras, int msg_type) {
		// Looked up and stored on every call, the same way clearNotification does before
		// cancelling.
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Log.i(TAG, "sendNotification");
		
		switch(msg_type) {
		case MESSAGE_TYPE_EVENT_EMERG:
			Log.i(TAG, "Handling type MESSAGE_TYPE_EVENT_EMERG");
			// SINGLE_TOP lets an activity already on top receive this intent through onNewIntent
			// instead of a new instance starting.
			Intent intent = new Intent(this, GCMHTTPHandleEmergActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (extras != null) {
				intent.putExtras(extras);
				// The custom action is set only together with extras; the emergency call always
				// passes them.
				intent.setAction("com.cydenia.kvideoV4.GCM_EMERG_NOTIFICATION");
			}
			// FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching request code 0 and
			// this intent, so the next call creates a fresh one carrying the current extras; this
			// returned object is not used further.
			PendingIntent ignore = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					this)
					.setSmallIcon(R.drawable.ic_stat_cloud)
					.setContentTitle("Emergency Notification")
					.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
					.setContentText(msg).setTicker(msg).setAutoCancel(true).setVibrate(new long[] {0, 3000})
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

			mBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
			break;
			// Send-error and deleted types end here and only log.
			default:
			Log.e(TAG, "Not handling the event");
			break;
		}
	}
	/**
	 * Cancels the notification posted under NOTIFICATION_ID; nothing happens if none is shown.
	 */
	private void clearNotification() {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(NOTIFICATION_ID);
	}
}
