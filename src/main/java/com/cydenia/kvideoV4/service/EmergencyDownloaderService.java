/*
 * Runs per-camera download work for supported cameras, driven by camera found and lost broadcasts.
 * A found broadcast records the serial's address and, the first time that serial is seen, starts
 * an EmergencyDownloaderDownloadLoop sharing the service's LocationUpdater. A lost broadcast stops
 * that loop and drops both map entries. Separately, a 30-second fixed-rate timer rebuilds the
 * EmergencyDownloader list from the address map, and a second timer sends heartbeat broadcasts
 * every five minutes. onDestroy cancels both timers and stops every loop, downloader and the
 * location updater.
 */
package com.cydenia.kvideoV4.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.LocationUpdater;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideoV4.EmergencyDownloader;
import com.cydenia.kvideoV4.EmergencyDownloaderDownloadLoop;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class EmergencyDownloaderService extends Service {
	public static final String TAG = "EmergencyDownloaderService";
	/**
	 * Period of the UpdateDatabase timer; 30 s becomes 30000 ms.
	 */
	private static final int DEVICE_CHECK_INTERVAL = 30;	//seconds
	/**
	 * 5*60 = 300 s, so heartbeats go out every 300000 ms.
	 */
	private static final int GCM_WIFI_HACK_HEARTBEAT_INTERVAL = 5*60;	//seconds
	/**
	 * Bound clients get this Messenger's binder; IncomingHandler only passes messages to the base
	 * Handler.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Serial to its running loop; consulted to avoid starting a second loop for one serial and to
	 * find the loop to stop.
	 */
	private ConcurrentHashMap<String, EmergencyDownloaderDownloadLoop> mDeviceMap;
	/**
	 * Serial to last reported address, read by UpdateDatabase to build downloader URLs.
	 */
	private ConcurrentHashMap<String, String> mDeviceIPMap;
	private Timer mTimer;
	private Timer mGCMWifiTimer;
	/**
	 * Holds the downloaders started by the most recent UpdateDatabase tick.
	 */
	private ArrayList<EmergencyDownloader> mDownloader;
	private LocationUpdater mLocationUpdater;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		RegisterBroadcastReceivers();

		mDeviceMap = new ConcurrentHashMap<String, EmergencyDownloaderDownloadLoop>();
		mDeviceIPMap = new ConcurrentHashMap<String, String>();
		mDownloader = new ArrayList<EmergencyDownloader>();
		
		mLocationUpdater = new LocationUpdater(this);
		mLocationUpdater.Start(0, 5.0f, 1000.0f);

		mTimer = new Timer();
		// First run is immediate (delay 0), then every 30 s on the timer's own thread.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				UpdateDatabase();
			}

		}, 0, DEVICE_CHECK_INTERVAL*1000);
		
		mGCMWifiTimer = new Timer();
		mGCMWifiTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				GCMHackSendHeartBeat();
			}
		}, 0, GCM_WIFI_HACK_HEARTBEAT_INTERVAL*1000);
	}

	private void UpdateDatabase() {
		for (EmergencyDownloader down : mDownloader) {
			down.Stop();
		}
		mDownloader.clear();

		// Iteration over a ConcurrentHashMap is weakly consistent, so entries that receivers add
		// or remove during the loop may or may not be seen.
		for (ConcurrentHashMap.Entry<String, String> entry : mDeviceIPMap.entrySet()) {
			String url = "http://" + entry.getValue() + "/cgi-bin";
			EmergencyDownloader downloader = new EmergencyDownloader(
					EmergencyDownloaderService.this, entry.getKey(), url);
			mDownloader.add(downloader);
			downloader.Start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		DeregisterBroadcastReceivers();
		
		if(mTimer != null) {
			mTimer.cancel();
		}
		
		if(mGCMWifiTimer != null) {
			mGCMWifiTimer.cancel();
		}

		// Every running loop is stopped here.
		for (ConcurrentHashMap.Entry<String, EmergencyDownloaderDownloadLoop> entry : mDeviceMap
				.entrySet()) {
			if(entry != null && entry.getValue() != null) {
				entry.getValue().Stop();
			}
		}
		
		for (EmergencyDownloader down : mDownloader) {
			down.Stop();
		}
		
		if(mLocationUpdater != null) {
			mLocationUpdater.Stop();
		}
	}

	/**
	 * START_STICKY asks the system to recreate the service after it is killed, possibly with a
	 * null intent, which is only logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received startId " + startId + ":" + intent);
		return START_STICKY;
	}

	/**
	 * Exact, case-sensitive match against the application's model list; a null model never
	 * matches.
	 */
	private boolean DeviceCheck(String dev) {
		boolean found = false;
		TekFinderApplication tekApp;
		ArrayList<String> searchDevices;

		tekApp = (TekFinderApplication) getApplicationContext();

		searchDevices = tekApp.mApplicationDevices;
		for(String device : searchDevices) {
			if(device.equals(dev)) {
				found |= true;
				break;
			}
		}
		
		return found;
	}

	private BroadcastReceiver mCameraFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String deviceModel, deviceIp;
			String deviceSerialNo;
			deviceModel = intent.getStringExtra("Model");
			deviceSerialNo = intent.getStringExtra("SerialNo");
			deviceIp = intent.getStringExtra("Address");

			if (DeviceCheck(deviceModel) && deviceSerialNo != null) {
				EmergencyDownloaderDownloadLoop deviceLoop;
				
				// The address is stored on every found broadcast, so a repeat refreshes it even
				// when a loop already runs.
				deviceLoop = mDeviceMap.get(deviceSerialNo);
				mDeviceIPMap.put(deviceSerialNo, deviceIp);
				
				if(deviceLoop == null) {
					/* Device was not found before, start the downloader loop */
					Log.i(TAG, "Starting downloader loop for this device");
					deviceLoop = new EmergencyDownloaderDownloadLoop(EmergencyDownloaderService.this, deviceSerialNo, mLocationUpdater);
					deviceLoop.Start();
					mDeviceMap.put(deviceSerialNo, deviceLoop);
				}
			} else {
				Log.d(TAG, "(FOUND) Ignoring device <" + deviceModel + ">");
			}
		}
	};

	private BroadcastReceiver mCameraLostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String deviceModel;
			String deviceSerialNo;
			deviceModel = intent.getStringExtra("Model");
			deviceSerialNo = intent.getStringExtra("SerialNo");

			if (DeviceCheck(deviceModel) && deviceSerialNo != null) {
				EmergencyDownloaderDownloadLoop deviceLoop;
				Log.i(TAG, "LOST Broadcast received for device <"+deviceModel+">");

				// The loop is stopped before both entries are removed; for an unknown serial the
				// removals do nothing.
				deviceLoop = mDeviceMap.get(deviceSerialNo);
				if(deviceLoop != null) {
					deviceLoop.Stop();
				}
				mDeviceMap.remove(deviceSerialNo);
				mDeviceIPMap.remove(deviceSerialNo);
			} else {
				Log.d(TAG, "(LOST) Ignoring device <" + deviceModel + ">");
			}
		}
	};

	/**
	 * Only senders holding CameraFinder.CAMERA_BROADCAST_PERMISSION can reach these receivers.
	 */
	private void RegisterBroadcastReceivers() {
		/* Register for broadcast listening. */
		registerReceiver(mCameraFoundReceiver, new IntentFilter(
				"tekCameraFoundBroadcast"), CameraFinder.CAMERA_BROADCAST_PERMISSION, null);
		registerReceiver(mCameraLostReceiver, new IntentFilter(
				"tekCameraLostBroadcast"), CameraFinder.CAMERA_BROADCAST_PERMISSION, null);
	}

	private void DeregisterBroadcastReceivers() {
		/* Unregister the broadcast listening. */
		unregisterReceiver(mCameraFoundReceiver);
		unregisterReceiver(mCameraLostReceiver);
	}
	
	/**
	 * Broadcasts two heartbeat actions with no extras, on mGCMWifiTimer's thread: once at start,
	 * then every 300 s.
	 */
	private void GCMHackSendHeartBeat() {
		Log.d(TAG, "HACK: Sending GCM heartbeat");
		Intent i = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");          
		sendBroadcast(i);
		Intent j = new Intent("com.google.android.intent.action.MCS_HEARTBEAT"); 
		sendBroadcast(j);
	}

}
