/*
 * Watches camera found and lost broadcasts and keeps one Wi-Fi access point session alive while at
 * least one supported camera is known. A found broadcast for a model in the application's list
 * stores the serial and address in mDeviceIPMap. If the map was empty beforehand, NewSession
 * builds a WifiAPController with an MD5-hex SSID and password and arms a one-shot timer. Each
 * found camera's address is then passed to the controller, and a lost broadcast that empties the
 * map disables it. Receivers are registered in onCreate and removed in onDestroy, which also
 * disables the access point if any camera is still mapped.
 */
package com.cydenia.kvideoV4.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideoV4.WifiAPController;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Spawns a new access point (New Session) when the first supported device is found
 * and passes the camera address to it.
 * When the last device is lost, the access point is disabled.
 */
public class AutomaticConnectorService extends Service {
	public static final String TAG = "AutomaticConnectorService";
	/**
	 * Seconds CheckConnectedDevices waits on mCheckTimeout; multiplied by 1000 because Object.wait
	 * takes milliseconds.
	 */
	private static final int DEVICE_FOUND_BROADCAST_TIMEOUT = 30;
	/**
	 * Seconds between NewSession and the timer firing; 10 becomes a 10000 ms delay.
	 */
	private static final int DELAY_BEFORE_MODE_CHANGE = 10;
	private final Object mCheckTimeout = new Object();
	/**
	 * Serial number to IP address of each supported camera currently seen; keyed by serial, so a
	 * repeated found broadcast overwrites rather than adds, and the map's size decides when a
	 * session starts or ends.
	 */
	private ConcurrentHashMap<String, String> mDeviceIPMap = new ConcurrentHashMap<String, String>();
	private Timer mTimer;
	/**
	 * Null until the first NewSession, then replaced by a fresh controller on every later session.
	 */
	private WifiAPController mWifiAPController;
	@Override
	public void onCreate() {
		super.onCreate();
		
		RegisterBroadcastReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		DeregisterBroadcastReceivers();
		
		// Null if no session was ever started.
		if(mTimer != null) {
			mTimer.cancel();
		}
		if(mWifiAPController != null && mDeviceIPMap.size() > 0) {
			//A session is still active, so disable its access point
			mWifiAPController.Disable();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Exact, case-sensitive linear search of the application's mApplicationDevices list; a null
	 * model never matches, so broadcasts without a Model extra are ignored.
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
			

			// A listed model and a serial are both required; the address may be null and is still
			// stored.
			if (DeviceCheck(deviceModel) && deviceSerialNo != null) {
				Log.i(TAG, "Found Broadcast received for device <"+deviceModel+">");
				
				if(mDeviceIPMap.size() <= 0) {
					//No devices are connected
					NewSession();
				}
				
				// The put comes after the empty check so the first camera sees an empty map and
				// starts the session; a repeat broadcast for the same serial only refreshes its
				// address.
				mDeviceIPMap.put(deviceSerialNo, deviceIp);
				if(mWifiAPController != null) {
					// Every found camera overwrites the address given to the controller, so the
					// most recently found one wins.
					mWifiAPController.SetCameraAPInfo(deviceIp);
				}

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
				Log.i(TAG, "LOST Broadcast received for device <"+deviceModel+">");

				// Removing an unknown serial changes nothing, but if the map is already empty the
				// access point is disabled again.
				mDeviceIPMap.remove(deviceSerialNo);
				if(mDeviceIPMap.size() <= 0) {
					//Last device was lost, so disable the access point
					if(mWifiAPController != null) {
						mWifiAPController.Disable();
					}
				}
			}
		}
	};
	
	/**
	 * Builds a new access point identity from the current time and a random long, hashes each to
	 * hex, creates a controller with them, then restarts the one-shot check timer.
	 */
	private void NewSession() {
		String APSSID;
		String APPass;

		APSSID = Long.toString(System.currentTimeMillis());
		APPass = Long.toString(new SecureRandom().nextLong());
		
		/* Need to cut iff > 31 bytes */
		if(APSSID.length() >= 32) {
			// Keeps the first 31 characters before hashing; the hashed length does not depend on
			// this.
			APSSID = APSSID.substring(0, 31);
		}
		if(APPass.length() >= 32) {
			APPass = APPass.substring(0, 31);
		}
		// After hashing, both values are 32 lowercase hex characters whatever the input length.
		APSSID = GenerateMD5(APSSID);
		APPass = GenerateMD5(APPass);

		Log.i(TAG, "New Session: AP SSID <" + APSSID + ">");

		mWifiAPController = new WifiAPController(APSSID, APPass, AutomaticConnectorService.this);
		
		// Cancels a pending check from an earlier session so only one timer runs.
		if(mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				CheckConnectedDevices();
			}
		}, DELAY_BEFORE_MODE_CHANGE*1000);
	}
	
	/**
	 * Runs on the Timer thread and blocks it for up to 30000 ms on mCheckTimeout; a notify on that
	 * lock or an interrupt ends the wait early.
	 */
	private void CheckConnectedDevices() {
		synchronized (mCheckTimeout) {
			try
			{
				mCheckTimeout.wait(DEVICE_FOUND_BROADCAST_TIMEOUT*1000);
			}
			catch (InterruptedException ex)
			{
				Log.i(TAG, "Transmit sleep interrupted");
			}
		}
		
	}
	
	/**
	 * Only senders holding CameraFinder.CAMERA_BROADCAST_PERMISSION can reach these receivers.
	 */
	private void RegisterBroadcastReceivers() {
		/* Register for broadcast listening. */
		registerReceiver(mCameraFoundReceiver, new IntentFilter("tekCameraFoundBroadcast"), CameraFinder.CAMERA_BROADCAST_PERMISSION, null);
		registerReceiver(mCameraLostReceiver, new IntentFilter("tekCameraLostBroadcast"), CameraFinder.CAMERA_BROADCAST_PERMISSION, null);
	}

	/**
	 * Must pair with RegisterBroadcastReceivers; unregistering a receiver that is not registered
	 * throws IllegalArgumentException.
	 */
	private void DeregisterBroadcastReceivers() {
		/* Unregister the broadcast listening. */
		unregisterReceiver(mCameraFoundReceiver);
		unregisterReceiver(mCameraLostReceiver);
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset with MD5 and returns lowercase
	 * hex; returns null only when MD5 is unavailable.
	 */
	private String GenerateMD5(String value) {
		byte[] message;
		MessageDigest md5;
		byte[] digest;
		StringBuilder sb;
		int len;
		String hashValue;
		
		hashValue = null;

		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			message = value.getBytes();
			md5.update(message);
			
			digest = md5.digest();
			len = digest.length;
			// Two hex characters per digest byte, so the 16-byte MD5 digest gives 32.
			sb = new StringBuilder(len << 1);
	        for (int i = 0; i < len; i++) {
	            // High nibble first: byte 0xA3 gives 'a' then '3'; the masks drop the sign
	            // extension of negative bytes.
	            sb.append(Character.forDigit((digest[i] & 0xf0) >> 4, 16));
	            sb.append(Character.forDigit(digest[i] & 0x0f, 16));
	        }

	        hashValue = sb.toString();
	    } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return hashValue;
	}


}
