package com.cydenia.kvideoV4;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.cydenia.kvideoV4.service.GCMHTTPIntentService;

/**
 * This BroadcastReceiver is used to dispatch the GCM HTTP request to 
 * the service that will handle this request asynchronously 
 *
 */
public class GCMHTTPBroadcastReceiver extends WakefulBroadcastReceiver {
	private static final String TAG = "GCMHTTPBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");
		
		// Redirects the broadcast intent explicitly to GCMHTTPIntentService in this package.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GCMHTTPIntentService.class.getName());
		// Start the service, keeping the device awake while it is launching.
		Log.i(TAG,"Starting IntentService");
		// The wake lock is held until the service reports the intent as complete.
		startWakefulService(context, (intent.setComponent(comp)));
		setResultCode(Activity.RESULT_OK);
	}
}
