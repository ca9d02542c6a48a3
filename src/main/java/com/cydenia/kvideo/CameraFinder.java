package com.cydenia.kvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cydenia.kvideo.service.CameraFinderParcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Engine behind CameraFinderService. Runs CameraSearcherRunnable on its own thread, keeps one
 * CameraFinderData per camera and tells the applications about found and lost cameras through the
 * global broadcasts "tekCameraFoundBroadcast" and "tekCameraLostBroadcast".
 */
public class CameraFinder
{
	public static final String CAMERA_FOUND_BROADCAST = "tekCameraFoundBroadcast";
	public static final String CAMERA_LOST_BROADCAST = "tekCameraLostBroadcast";
	// Held by this app (signature level): receivers that need it take the broadcasts from no other app.
	public static final String CAMERA_BROADCAST_PERMISSION = "com.valretor.VicoViewer.permission.CAMERA_FINDER";

	private static CameraFinder mInstance = null;

	private final Context mContext;
	private CameraSearcherRunnable mSearcher = null;
	private final HashMap<Integer, ArrayList<String>> mApplications = new HashMap<Integer, ArrayList<String>>();
	// Registered models; null until an application registers, which lets the searcher accept any model.
	private ArrayList<String> mModels = null;
	private final HashMap<String, CameraFinderData> mCameras = new HashMap<String, CameraFinderData>();

	public static synchronized CameraFinder getInstance(Context appCtx)
	{
		if (mInstance == null)
			mInstance = new CameraFinder(appCtx.getApplicationContext());
		return mInstance;
	}

	private CameraFinder(Context ctx)
	{
		mContext = ctx;
		IntentFilter filter = new IntentFilter(CameraSearcherRunnable.LOCAL_PING_BROADCAST);
		filter.addAction(CameraSearcherRunnable.LOCAL_PING_BROADCAST_CONSTANT);
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mPingReceiver, filter);
	}

	public synchronized void Restart()
	{
		Stop();
		Log.i(TAG, "Starting camera search for " + mModels);
		mSearcher = new CameraSearcherRunnable(mContext, mModels, null, null, null, "xml");
		new Thread(mSearcher, "CameraSearcher").start();
		// The searcher marks itself running once its thread starts: wait for that, so that a Stop right after holds.
		while (!mSearcher.running)
			Thread.yield();
	}

	public synchronized void Stop()
	{
		if (mSearcher != null)
			mSearcher.running = false;
		mSearcher = null;
	}

	public synchronized void ClearData()
	{
		// Reported lost first, as the searcher's disconnected ping would, since that ping finds none left.
		for (CameraFinderData cam : mCameras.values())
			SendCameraBroadcast(CAMERA_LOST_BROADCAST, cam);
		mCameras.clear();
		if (mSearcher != null)
			mSearcher.forceRestart();
	}

	public synchronized void AddToSearch(Integer pid, ArrayList<String> models)
	{
		mApplications.put(pid, new ArrayList<String>(models));
		ArrayList<String> all = new ArrayList<String>();
		for (ArrayList<String> appModels : mApplications.values())
			for (String model : appModels)
				if (!all.contains(model))
					all.add(model);
		if (!all.equals(mModels))
		{
			mModels = all;
			Restart();
		}
	}

	public synchronized HashMap<String, ArrayList<CameraFinderParcelable>> GetCameras(ArrayList<String> models)
	{
		HashMap<String, ArrayList<CameraFinderParcelable>> result = new HashMap<String, ArrayList<CameraFinderParcelable>>();
		for (CameraFinderData cam : mCameras.values())
		{
			if (!models.contains(cam.mModel))
				continue;
			ArrayList<CameraFinderParcelable> list = result.get(cam.mModel);
			if (list == null)
			{
				list = new ArrayList<CameraFinderParcelable>();
				result.put(cam.mModel, list);
			}
			list.add(new CameraFinderParcelable(cam.mSerialNo, cam.mModel, cam.mAddress, cam.mVersion, cam.mAuthenticated, cam.mCamStatus));
		}
		return result;
	}

	// The registered model that the reported one names; with no status the first registered model.
	private String registeredModel(CameraRequestHelper.CameraStatus status)
	{
		if (mModels == null)
			return null;
		for (String model : mModels)
			if (status.model != null && status.model.contains(model))
				return model;
		return mModels.isEmpty() ? null : mModels.get(0);
	}

	private synchronized void OnPing(Intent intent)
	{
		boolean connected = intent.getBooleanExtra("connected", false);
		String address = intent.getStringExtra("address");
		if (!connected)
		{
			for (CameraFinderData cam : mCameras.values())
				SendCameraBroadcast(CAMERA_LOST_BROADCAST, cam);
			mCameras.clear();
			return;
		}
		CameraRequestHelper.CameraStatus status = (CameraRequestHelper.CameraStatus) intent.getSerializableExtra("status");
		// A camera is reported once its status is known; the searcher polls it right after the first sighting.
		if (address == null || address.length() == 0 || status == null)
			return;
		String model = registeredModel(status);
		if (model == null)
			return;
		String baseURL = intent.getStringExtra("baseURL");
		boolean authenticated = baseURL != null && baseURL.startsWith("https");
		CameraFinderData cam = mCameras.get(address);
		boolean isNew = (cam == null);
		// Discovery reports no serial number, so the address stands for it.
		cam = new CameraFinderData(address, model, address, status.fwVersion, System.currentTimeMillis(), authenticated, status);
		mCameras.put(address, cam);
		if (isNew)
			SendCameraBroadcast(CAMERA_FOUND_BROADCAST, cam);
	}

	private void SendCameraBroadcast(String action, CameraFinderData cam)
	{
		Log.i(TAG, action + " " + cam.mModel + " at " + cam.mAddress);
		Intent intent = new Intent(action);
		intent.putExtra("Model", cam.mModel);
		intent.putExtra("SerialNo", cam.mSerialNo);
		intent.putExtra("Address", cam.mAddress);
		mContext.sendBroadcast(intent);
	}

	private final BroadcastReceiver mPingReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			OnPing(intent);
		}
	};

	private static final String TAG = "CameraFinder";
}
