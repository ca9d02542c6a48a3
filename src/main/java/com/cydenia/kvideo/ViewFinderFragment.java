/*
 * Shows a camera's live RTSP video inside a fragment, swapping a searching panel for a StreamView
 * when the camera connects and back again when it disconnects or the stream stops or fails. Two
 * local broadcast receivers listen to the same action: one adds or removes the stream on
 * connection changes while the fragment is started, and the other counts disconnect messages and
 * updates the battery icon and recording indicator from a camera status. The record button sends
 * an HTTP GET to the camera address to start or stop recording, and a one-second timer flashes the
 * button and shows the elapsed time. Fragment arguments decide which overlays appear (battery,
 * record button) and whether the video is full screen, and the lifecycle methods open the stream
 * on start and resume and tear it down on pause.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Also acts as the StreamViewListener for each StreamView it creates, so stream stop and failure
 * callbacks come back here.
 */
public class ViewFinderFragment extends Fragment implements StreamViewListener {
	private KGLSetup _glsetup = null;

	protected static final String TAG="ViewFinderActivity";
	private StreamView _sv = null;
	private ExecutorService _pool = null;
	protected static final int SHOW_SETTINGS = 0;
	private RelativeLayout videoLayout = null;
	private LinearLayout searchingLayout = null;
	private FutureTask<Integer> task = null;
	private boolean running = false;
	/**
	 * Counts disconnect messages received while started and is never reset, so it only grows.
	 */
	private int _counter = 0;
	boolean _connected = false;
	/**
	 * Set before a StreamView is posted for creation and cleared only after it is removed, so
	 * overlapping add calls create just one view.
	 */
	boolean _added = false;
	/**
	 * True between onStart and onStop; the receivers only change the stream or searching panel
	 * while it is set.
	 */
	private boolean _started = false;
	private boolean _running = false;
	/**
	 * Camera host used for both the RTSP URL and the record API URLs; emptied when a disconnect is
	 * handled while started.
	 */
	private String  _address = "";
	private ProgressBar _searchingProgress;
	private TextView    _searchingText;
    private Button _retryButton;

	private ImageView battery20  = null;
	private ImageView battery40  = null;
	private ImageView battery60  = null;
	private ImageView battery80  = null;
	private ImageView battery100 = null;
	private ImageView batterycharge = null;
    private ImageButton recordButton = null;
    private boolean isRecording = false;

    private Timer recordingTimer = null;
    private TextView recordTime = null;
    /**
     * Backdated start of the recording, so the elapsed time can continue from a duration the
     * camera reports.
     */
    private Date startTime = null;

	// broadcast receiver to listen for connection changes
	// and then add or remove the video stream
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A missing extra counts as a disconnect. The flag and address are stored even when
			// not started, so onResume can reopen the stream later.
			_connected = intent.getBooleanExtra("connected", false);
			String address = intent.getStringExtra("address");
			_address = address;

			if(_started)
			{
				if(_connected)
				{
					addVideoStream(address);
				}
				else
				{
					removeVideoStream(false);

					// forget address
					_address = "";
				}
			}
		}
	};
	
	/**
	 * Runs on every ping message, connected or not, and also drives the battery and recording
	 * overlays from the camera status it carries.
	 */
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean connected = intent.getBooleanExtra("connected", false);
			KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Got " + (connected ? "connected" : "disconnected") + " constant message");
			String address = intent.getStringExtra("address");

			if(_started && !connected)
			{
				_counter++;

                // Switches to the retry panel on every fourth disconnect message, at counts 4, 8,
                // 12 and so on; between those counts a retry leaves the searching state showing.
                if(_counter % 4 == 0)
                {
                    _searchingProgress.setVisibility(View.GONE);
                    _retryButton.setVisibility(View.VISIBLE);
					_searchingText.setText(getResources().getString(R.string.please_connect_to_wifi));
                }
			}

			String battery = getArguments().getString("display_battery");
			String recording = getArguments().getString("recording");
			CameraRequestHelper.CameraStatus status = (CameraRequestHelper.CameraStatus)intent.getSerializableExtra("status");

			if(status != null)
			{
				KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, status.toString());

				// battery20 is found only when display_battery was "yes" at view creation, so its
				// null check stands for all six icons being in place.
				if((battery != null) && (battery.equals("yes")))
				if(battery20 != null)
				{
					battery20.setVisibility(View.GONE);
					battery40.setVisibility(View.GONE);
					battery60.setVisibility(View.GONE);
					battery80.setVisibility(View.GONE);
					battery100.setVisibility(View.GONE);
					batterycharge.setVisibility(View.GONE);

					ImageView toShow = null;

					// All icons are hidden first so only one shows. For example, 80 picks the 80
					// icon, 95 or more the full icon, 1 to 34 the 20 icon, and 0 or less the
					// charge icon.
					if(status.battery >= 95)
					{
						toShow = battery100;
					}
					else if(status.battery >= 75)
					{
						toShow = battery80;
					}
					else if(status.battery >= 55)
					{
						toShow = battery60;
					}
					else if(status.battery >= 35)
					{
						toShow = battery40;
					}
					else if(status.battery > 0)
					{
						toShow = battery20;
					}
					else
					{
						toShow = batterycharge;
					}

					if(toShow != null)
					{
						toShow.setVisibility(View.VISIBLE);
						toShow.bringToFront();
					}
				}

				// A recording value of -1 leaves the button and timer as they are; 1 starts the
				// timer and any other value stops it.
				if((recording != null) && (status.recording != -1) && (recording.equals("yes")))
				{
					if(recordButton != null)
					{
                        KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Recording status: " + status.recording);
						recordButton.setVisibility(View.VISIBLE);
						recordButton.bringToFront();

                        if(status.recording  == 1)
                        {
                            KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Start recording flasher");

                            // Does nothing if a timer is already running, so repeated status
                            // messages reporting 1 keep the first start time.
                            startRecordingTimer(status.recording_duration);

							isRecording = true;
                        }
                        else
                        {
                            KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Stop recording flasher");

                            isRecording = false;

                            stopRecordingTimer();
                        }
					}
				}
			}
			else
			{
				KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "No camera status");
			}
		}
	};

    /**
     * Starts one timer at a time. Backdating the start by the given seconds makes the display
     * continue from them; with 90, the first tick shows 00:01:30.
     */
    private void startRecordingTimer(int withTimeInSeconds)
    {
        if(recordingTimer == null)
        {
            startTime = new Date();
            startTime.setTime(startTime.getTime() - (withTimeInSeconds * 1000));

            if(recordTime != null)
            {
                recordTime.setVisibility(View.VISIBLE);
                recordTime.bringToFront();
            }

            TimerTask ttask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's own thread, after which the fragment may already be
                    // detached from its activity.
                    if (getActivity() == null)
                        return;
                    // View changes must happen on the UI thread, so each tick posts its work
                    // there.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            // Toggling the selected state on each tick makes the button flash, one
                            // second on and one second off.
                            if (recordButton.isSelected()) {
                                recordButton.setSelected(false);
                            } else {
                                recordButton.setSelected(true);
                            }

                            if(recordTime != null) {
                                Date currtime = new Date();
                                // Example: 3725 seconds gives 62 minutes and 5 seconds, then 1
                                // hour and 2 minutes, shown as 01:02:05.
                                int elapsedSeconds = (int) ((currtime.getTime() - startTime.getTime())/1000);
                                int minutes = elapsedSeconds / 60;
                                int seconds = elapsedSeconds % 60;
                                int hours = minutes / 60;
                                minutes = minutes % 60;
                                String elapsed = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "elapsed is: " + elapsed);
                                recordTime.setText(elapsed);
                            }
                            else{
                                KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "no record time string");
                            }
                        }
                    });
                }
            };

            recordingTimer = new Timer();
            // First tick runs at once and then every 1000 ms.
            recordingTimer.schedule(ttask, 0, 1000);
        }
    }

    /**
     * Cancelling stops further ticks, and clearing the field lets the next start create a new
     * timer. The button is deselected so it doesn't stay lit after flashing.
     */
    private void stopRecordingTimer()
    {
        if(recordingTimer != null)
        {
            recordingTimer.cancel();
            recordingTimer = null;

            recordButton.setSelected(false);
        }
    }
	
	/**
	 * Fragments need a public no-argument constructor so the framework can recreate them.
	 */
	public ViewFinderFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both receivers use the same action, so each ping message reaches both. They stay
		// registered until onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("localPingBroadcastConstant"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver,
				new IntentFilter("localPingBroadcastConstant"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.activity_view_finder, container, false);

		// Every lifecycle step reads getArguments(), so the fragment must be created with an
		// arguments Bundle.
		if(getArguments().getBoolean("HideRecordButton"))
		{
			v.findViewById(R.id.startStopRecordButton).setVisibility(View.GONE);
		}

		// A single setup object is created per view and passed to each StreamView created later.
		_glsetup = new KGLSetup(getActivity());
		_pool = Executors.newFixedThreadPool(1);
		searchingLayout = (LinearLayout)v.findViewById(R.id.searchingLayout);
		videoLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);

		_searchingText = (TextView)searchingLayout.findViewById(R.id.searchingText);
		_retryButton   = (Button)searchingLayout.findViewById(R.id.retryButton);
		_searchingProgress = (ProgressBar)searchingLayout.findViewById(R.id.searchingProgress);

        // retry button (when app gives up searching for a camera)
		_retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_searchingProgress.setVisibility(View.VISIBLE);
				_retryButton.setVisibility(View.GONE);
				_searchingText.setText(getResources().getString(R.string.searching));
			}
		});

        // the status bar overlay (battery indicator)
		try
		{
			// grab references to battery state images
			String battery = getArguments().getString("display_battery");

			if((battery != null) && (battery.equals("yes")))
			{
				battery40 = (ImageView)v.findViewById(R.id.battery40);
				battery60 = (ImageView)v.findViewById(R.id.battery60);
				battery80 = (ImageView)v.findViewById(R.id.battery80);
				battery100 = (ImageView)v.findViewById(R.id.battery100);
				batterycharge = (ImageView)v.findViewById(R.id.batterycharge);
				battery20 = (ImageView)v.findViewById(R.id.battery20);
			}
		}
		catch(Exception e)
		{
			Log.w(TAG, "Failed to get battery image(s)");
		}

		String recording = getArguments().getString("recording");

		if((recording != null) && (recording.equals("yes")))
        {
            recordButton = (ImageButton)v.findViewById(R.id.startStopRecordButton);
            // Kept invisible until a camera status reports the recording state.
            recordButton.setVisibility(View.INVISIBLE);
			recordButton.setBackgroundDrawable(null);

            recordTime = (TextView)v.findViewById(R.id.elapsedRecordTime);
            recordTime.setVisibility(View.INVISIBLE);

			recordButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					final String API_RECORD = "/cgi-bin/api/remote/record";
					final String API_STOP = "/cgi-bin/api/remote/stop";

					if(!isRecording)
					{
					}
						// isRecording changes only through status messages, so the command sent
						// follows the last state the camera reported.
						String api_cmd = "http://" + _address + API_RECORD;

						if(isRecording)
						{
							api_cmd = "http://" + _address + API_STOP;
						}

						HttpGetAsyncTaskWithResult task = new HttpGetAsyncTaskWithResult() {
							@Override
							protected void onPostExecute(HttpGetResult result) {
								KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "recording start/stop onPostExecute");

								// Only a 200 response is acted on, and its body text decides
								// whether to start or stop the timer. Other statuses are just
								// logged.
								if(result.status == 200)
								{
									KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Started/Stopped recording");

									// response could be "Recording is enabled"
									// or "Recording is disabled". We can use
									// this to start/stop the recording timer
									if(result.data.contains("Recording is enabled"))
									{
										// Recording has just begun, so the timer counts from zero.
										startRecordingTimer(0);
									}
									else if(result.data.contains("Recording is disabled"))
									{
										stopRecordingTimer();
									}
								}
								else
								{
									KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to start/stop recording");
								}
							}
						};

						task.execute(api_cmd);
				}
			});
        }

		// return the video fragment view
		return v;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Set before the stream is opened so broadcasts arriving from here on can add or remove
		// it.
		_started = true;

		String ipaddr = getArguments().getString("IPAddress");
		String model = getArguments().getString("Model");

		// Both the IP address and the model must be non-empty to open the stream at once.
		// Otherwise the fragment waits for a connected broadcast.
		if(ipaddr != null && ipaddr.length() > 0 && model != null && model.length() > 0)
		{
			// add video layer
			_address = ipaddr;
			addVideoStream(_address);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// resume stream
		if (_sv != null) {
			_sv.onResume();
		}

		// onPause removed the stream, so it is reopened here if the last message reported the
		// camera as connected.
		if(_connected)
		{
			addVideoStream(_address);
		}
	}

	@Override
	public void onPause() {
		KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "onPause");
		super.onPause();

		if (_sv != null) {
			_sv.onPause();
		}

		// Removes the view without restarting. The timer is stopped and the button hidden until
		// the next camera status shows them again.
		removeVideoStream(false);

        stopRecordingTimer();

        if(recordButton != null){
            recordButton.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// After this, broadcasts still update _connected and _address but no longer add or remove
		// the stream.
		_started = false;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);
		// A status that came while paused or stopped may have started the timer again.
		stopRecordingTimer();
		super.onDestroy();
	}

	@Override
	public void StreamViewResized(StreamView sv, Rect rect) {

	}

	@Override
	public void StreamViewStarted(StreamView sv) {
		// May be called from outside the UI thread, so the button is raised above the new video
		// view through runOnUiThread.
		if(recordButton != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordButton.bringToFront();
				}
			});
		}
	}

	@Override
	public void StreamViewStopped(StreamView sv) {
		KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "StreamViewStopped");

		// Ignores callbacks from a view that has already been replaced. The stream is reopened
		// only if the fragment is visible.
		if(sv == _sv)
		{
			removeVideoStream(this.isVisible());
		}
	}

	@Override
	public void StreamViewFailed(StreamView sv) {
		KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "StreamViewFailed");

		if(sv == _sv)
		{
			removeVideoStream(this.isVisible());
		}
	}

	@Override
	public void StreamViewGotTouch(StreamView sv, Point coords,
								   Rect relativeSize, Byte pointerCount) {

	}

	@Override
	public void StreamViewGotTouchMove(StreamView sv, Point originCoords,
									   Point relativeCoords, Rect relativeSize, Byte pointerCount) {

	}

	@Override
	public void StreamViewGotTouchRelease(StreamView sv, Point coords,
										  Rect relativeSize, Byte pointerCount) {

	}

	@Override
	public void StreamViewGotTouchCancel(StreamView sv, Point coords,
										 Rect relativeSize, Byte pointerCount) {

	}

	/**
	 * Returns true if any running task's base activity belongs to this app's package, and false
	 * otherwise.
	 */
	public boolean isRunning(Context ctx) {
		ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ctx.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (ctx.getPackageName().equalsIgnoreCase(task.baseActivity.getPackageName()))
				return true;
		}

		return false;
	}

	private void addVideoStream(final String address)
	{
		// The flag is set before posting, because onStart, onResume and broadcasts can each call
		// this before the runnable has run.
		if(!_added)
		{
			if(_sv != null)
			{
			}

			_added = true;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					searchingLayout.setVisibility(View.INVISIBLE);

                    _sv = new StreamView(getActivity(), ViewFinderFragment.this, _glsetup);
                    _sv.enableInputEvents(false);

					// MATCH_PARENT plus the four align rules make the stream view fill videoLayout.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

					_sv.setId(1);
					videoLayout.addView(_sv, lp);

					String aspect = getArguments().getString("aspect");

					if((aspect != null) && (aspect.equals("fullscreen")))
					{
						_sv.setFullScreen(true);
					}

                    _sv.open(String.format("rtsp://%s/stream2", address));
                }
            });
        }
    }

	private void removeVideoStream(final boolean andRestart)
	{
		// Does nothing when the fragment is detached or no stream exists. The runnable reads _sv
		// when it runs, not when it is posted.
		Activity act = getActivity();

		if(act != null)
		{
			if(_sv != null)
			{
				act.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						videoLayout.removeView(_sv);

						try
						{
							// A failed close is ignored, and the state below is reset anyway.
							_sv.close();
						}
						catch(IOException exc)
						{
						}

						_sv = null;
						// Clearing the flag lets addVideoStream run again, as the restart just
						// below needs it to. The restart uses the current _address.
						_added = false;
						searchingLayout.setVisibility(View.VISIBLE);

						if(andRestart)
						{
							KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Restarting stream");

							addVideoStream(_address);
						}
					}
				});
			}
		}
	}
}
