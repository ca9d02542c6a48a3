/*
 * A VideoView that, after calling the base start or pause, announces the change through
 * LocalBroadcastManager with action CUSTOM_VIDEOVIEW_PLAY_BCAST and a status extra of "play" or
 * "pause", so receivers in the same process can follow playback without holding a reference to the
 * view.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {
	
	private static final String TAG = "CustomVideoView";
	public static final String CUSTOM_VIDEOVIEW_PLAY_BCAST = "customVideoViewPlayBcast";

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context) {
		super(context);
	}
	
	@Override
	public void start() {
		super.start();
		Log.i(TAG, "Status: Start");
		
		// Receivers register for this action and read the status extra. The broadcast goes out on
		// each call, with no check of the prior state.
		Intent intent = new Intent(CUSTOM_VIDEOVIEW_PLAY_BCAST);
		intent.putExtra("status", "play");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	@Override
	public void pause() {
		super.pause();
		Log.i(TAG, "Status: Pause");
		
		Intent intent = new Intent(CUSTOM_VIDEOVIEW_PLAY_BCAST);
		intent.putExtra("status", "pause");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
	
	interface PlayPauseListener {
		
	    void onPlay();
	    void onPause();
	}
}
