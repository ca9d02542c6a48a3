package com.cydenia.libcar_android.baseclass;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cydenia.kvideo.CameraRequestHelper;
import com.cydenia.kvideo.baseclass.TekFinderActivity;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideo.service.CameraFinderParcelable;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * TekFinderFragment
 * 
 * This is a generic sub-class of the fragment class that will allow your
 * fragment to perform quick camera searches
 * 
 * Please always call the parent's TekFinderFragment::onResume and
 * TekFinderFragment::onPause when overriding the onResume and onPause
 * callbacks so that the library can function correctly.
 */
public abstract class TekFinderFragment extends Fragment
{
	private static final String TAG = "TekFinderFragment";
	
	/**
	 * Each fragment instance has its own lock. Here it covers the copies in both receivers and the
	 * replacement of the application camera list in onResume.
	 */
	private final Object mCamListLock = new Object();
	
	/*
	 * This is called whenever a new camera is found.
	 */
	public abstract void OnCameraFound(HashMap<String, ArrayList<CameraFinderParcelable>> cameraList);
	
	/*
	 * This is called whenever a camera is lost.
	 */
	public abstract void OnCameraLost(HashMap<String, ArrayList<CameraFinderParcelable>> cameraList);
	
	public abstract void OnFragmentVisibilityChange(boolean visible);
	
	/*
	 * Checks if the specified device type is inside the list of devices.
	 */
	private boolean DeviceCheck(String dev)
	{
		boolean ret = false;
		// Get access to the application stored list of devices
		TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
		ArrayList<String> searchDevices = tekApp.mApplicationDevices;
		
		// An empty device list matches nothing. Because equals is called on the stored entry, a
		// null dev gives false rather than throwing.
		for (String str : searchDevices)
		{
			if (str.equals(dev) == true)
			{
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	private void RegisterBroadcastReceivers()
	{
		Log.d(TAG, "Registering broadcast receivers");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCameraFoundReceiver,
		        new IntentFilter("tekActivityCamFoundBroadcast"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mCameraLostReceiver,
		        new IntentFilter("tekActivityCamLostBroadcast"));
	}
	
	private void DeregisterBroadcastReceivers()
	{
		Log.d(TAG, "Deregistering broadcast receivers");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraFoundReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mCameraLostReceiver);
	}
	
	/*
	 * Broadcast receivers for when there is a new camera found.
	 */
	private BroadcastReceiver mCameraFoundReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the application context
			TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
			
			// Extract the model from the intent
			String model = intent.getStringExtra("Model");
			
			// Check if we are searching for this specific type of model 
			if (DeviceCheck(model) == false)
			{
				return;
			}
			
			// Create a new copy so that we are not working directly on the GLOBAL structure
			// Use synchronization based on the camera list lock!
			HashMap<String, ArrayList<CameraFinderParcelable>> tmpHash;
			synchronized (mCamListLock) {
				// The copy constructor makes a new map, but the per-model ArrayLists inside are
				// the same objects as in the application list. OnCameraFound can change which keys
				// its map has without touching the shared map, but not the lists.
				tmpHash = new HashMap<String, ArrayList<CameraFinderParcelable>>(tekApp.mApplicationCameraList);
			}
			
			OnCameraFound(tmpHash);
		}
	};
	
	/*
	 * Broadcast receivers for when a camera goes offline.
	 */
	private BroadcastReceiver mCameraLostReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the application context
			TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
			
			// Extract the model from the intent
			String model = intent.getStringExtra("Model");
			
			// Check if we are searching for this specific type of model 
			if (DeviceCheck(model) == false)
			{
				return;
			}
			
			// Create a new copy so that we are not working directly on the GLOBAL structure
			// Use synchronization based on the camera list lock!
			HashMap<String, ArrayList<CameraFinderParcelable>> tmpHash;
			synchronized (mCamListLock) {
				tmpHash = new HashMap<String, ArrayList<CameraFinderParcelable>>(tekApp.mApplicationCameraList);
			}
			
			OnCameraLost(tmpHash);
		}
	};
	
	/*
	 * Default onCreate() function for fragments.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/*
	 * Default onDestroy() function for fragments.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	/*
	 * This needs to be called from the sub-class, it has to be called
	 * at the beginning of the onResume() override inside the SubClass.
	 * Rebinds to the service if the application is not bound to it,
	 * otherwise fetches the current list of cameras from the service.
	 */
	@Override
    public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		
		// Start registering the broadcast receivers for new cameras
		RegisterBroadcastReceivers();
		
		// This needs an attached fragment whose application is a TekFinderApplication and whose
		// activity is a TekFinderActivity. Every helper below makes the same cast.
		TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
		// With no service, this pass only starts binding. The camera list keeps its previous value
		// until a later onResume finds the service.
		if (tekApp.mApplicationCameraFinderService == null)
		{
			Log.e(TAG, "CRITICAL ERROR: Application has not bound to the service");
			
			TekFinderActivity activity = (TekFinderActivity)getActivity();
			activity.BindToListener();
		}
		else
		{
			try
			{
				/*
				 * Make sure to always use synchronization when accessing this because
				 * it is being modified by another thread!
				 */
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<CameraFinderParcelable>> tmpMap;
				// The whole map is replaced under the lock, never merged, so devices missing from
				// the service's answer disappear from the list.
				synchronized (mCamListLock) {
					tmpMap = (HashMap<String, ArrayList<CameraFinderParcelable>>) tekApp.mApplicationCameraFinderService.GetDevices(tekApp.mApplicationDevices);
					tekApp.mApplicationCameraList = tmpMap;
				}
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to retrieve CameraFinderParcelable from the service: ");
				TekFinderActivity activity = (TekFinderActivity)getActivity();
				// Setting the application TekService object to NULL so that
				// OnResume() will manually re-establish the connection for us
				tekApp.mApplicationCameraFinderService = null;
				activity.BindToListener();
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * This needs to be called from the sub-class, it has to be called
	 * at the beginning of the onPause() override inside the SubClass.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
		
		// Stop registering the broadcast receivers for new cameras
		DeregisterBroadcastReceivers();
	}
	
	/*
	 * Default internal used function for checking if a specific camera is in our list.
	 */
	public boolean TekCheckExistence(String model, String ipaddr)
	{
		boolean ret = false;
		
		TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
		/*
		 * Make sure that we grab a local copy of the application's camera list.  This is so that
		 * it will not be modified while we are working on it.  If we need modifications, then
		 * the application's camera list will be updated.
		 */
		if (tekApp.mApplicationCameraList == null)
		{
			Log.e(TAG, "BUG found.  Shouldn't be in here");
		}
		else
		{
			HashMap<String, ArrayList<CameraFinderParcelable>> tmpHash;
			tmpHash = new HashMap<String, ArrayList<CameraFinderParcelable>>(tekApp.mApplicationCameraList);
			
			// An unknown model gives a null list here, so the result stays false.
			ArrayList<CameraFinderParcelable> camArr = tmpHash.get(model);
			if (camArr != null)
			{
				for (CameraFinderParcelable parc : camArr)
				{
					if (parc.mAddress.equals(ipaddr) == true)
					{
						ret = true;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/*
	 * Transforms the given CameraFinderParcelable into an easy-to-use map of strings.
	 */
	public HashMap<String, String> TekParcelableToArray(CameraFinderParcelable camParce)
	{
		HashMap<String, String> tmp = new HashMap<String, String>();
		// A null parcelable gives null, not an empty map. Callers must check for null.
		if (camParce == null)
		{
			Log.e(TAG, "TekServiceGetCamera: parameter NULL");
			tmp = null;
			return tmp;
		}
		
		// Get the IP address string and make sure it is valid
		String addr = camParce.mAddress;
		// A dotted IPv4 address has at least 7 characters, as in 1.2.3.4. Shorter or null
		// addresses return null instead of a partial map.
		if ((addr == null) || (addr.length() < 7))
		{
			Log.e(TAG, "TekServiceGetCamera: IP null or invalid length");
			tmp = null;
			return tmp;
		}
		tmp.put("Model", camParce.mModel);
		tmp.put("IPAddress", addr);
		tmp.put("Version", camParce.mVersion);
		CameraRequestHelper.CameraStatus camstat = camParce.mCamStatus;
		// The status is only logged, and no status fields are added to the returned map.
		if (camstat != null)
		{
			Log.e(TAG, "Version: <" + camstat.fwVersion + ">" +
			           "<" + camstat.sdcardCapacity + ">" +
			           "<" + camstat.sdcardFree +">");
		}
		if (camParce.mAuthenticated == true)
		{
			tmp.put("BaseURL", "https://" + addr + "/cgi-bin");
		}
		else
		{
			tmp.put("BaseURL", "http://" + addr + "/cgi-bin");
		}
		return tmp;
	}
	
	/*
	 * Returns the CameraFinderParcelable that is based on the IP Address that is given.
	 */
	private CameraFinderParcelable GetCameraParcelable(String devType, String ipaddress)
	{
		CameraFinderParcelable ret = null;
		
		TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
		HashMap<String, ArrayList<CameraFinderParcelable>> cameraList = tekApp.mApplicationCameraList;
		if (cameraList == null)
		{
			Log.e(TAG, "TekServiceGetCamera: Camera list null");
			return ret;
		}
		
		// Empty strings are rejected just like nulls.
		if ((devType == null) || (devType.length() < 1) ||
		    (ipaddress == null) || (ipaddress.length() < 1))
		{
			Log.e(TAG, "Invalid parameter specified.");
			return ret;
		}
		
		ArrayList<CameraFinderParcelable> camArr = cameraList.get(devType);
		if ((camArr == null) || (camArr.size() < 1))
		{
			Log.e(TAG, "TekServiceGetCamera: Camera array null or size less than 1");
			return ret;
		}
		
		// If several entries share the address, the first one in list order is returned.
		for (CameraFinderParcelable parc : camArr)
		{
			if (parc.mAddress.equals(ipaddress) == true)
			{
				ret = parc;
				break;
			}
		}
		
		if (ret == null)
		{
			Log.e(TAG, "TekServiceGetCamera: CameraFinderParcelable NULL!");
			return ret;
		}
		
		return ret;
	}
	
	public CameraRequestHelper.CameraStatus TekServiceGetCameraStatus(String devType, String ipaddress)
	{
		CameraFinderParcelable parce = null;
		parce = GetCameraParcelable(devType, ipaddress);
		if (parce == null)
		{
			return null;
		}
		return parce.mCamStatus;
	}
	
	public HashMap<String, String> TekServiceGetCamera(String devType, String ipaddress)
	{
		CameraFinderParcelable parce = null;
		parce = GetCameraParcelable(devType, ipaddress);
		if (parce == null)
		{
			return null;
		}
		return TekParcelableToArray(parce);
	}
	
	/*
	 * Returns the camera at the given index of the device type's list,
	 * transformed into a map of strings.
	 */
	public HashMap<String, String> TekServiceGetCamera(String devType, int index)
	{
		HashMap<String, String> ret = null;
		
		TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
		HashMap<String, ArrayList<CameraFinderParcelable>> cameraList = tekApp.mApplicationCameraList;
		if (cameraList == null)
		{
			Log.e(TAG, "TekServiceGetCamera: Camera list null");
			return ret;
		}
		
		if ((devType == null) || (devType.length() < 1))
		{
			Log.e(TAG, "Invalid parameter specified.");
			return ret;
		}
		
		ArrayList<CameraFinderParcelable> camArr = cameraList.get(devType);
		if ((camArr == null) || (camArr.size() < 1))
		{
			Log.e(TAG, "TekServiceGetCamera: Camera array null or size less than 1");
			return ret;
		}
		// An index past the last camera gives no camera.
		CameraFinderParcelable camParce = (index < camArr.size()) ? camArr.get(index) : null;
		if (camParce == null)
		{
			Log.e(TAG, "TekServiceGetCamera: CameraFinderParcelable NULL!");
			return ret;
		}
		
		return TekParcelableToArray(camParce);
	}
	
	/*
	 * Returns the Map - which contains model names as the key and arraylists of CameraFinderParcelable
	 * structures which will contain all of the cameras for that specific device type.
	 */
	public HashMap<String, ArrayList<CameraFinderParcelable>> TekServiceGetCameras()
	{
		Log.d(TAG, "Trying to retrieve cameras");
		TekFinderApplication tekApp = (TekFinderApplication)getActivity().getApplicationContext();
		
		// This returns the application's own map, not a copy. Changes made by the caller affect
		// the shared list. The result may be null before the first fetch.
		return tekApp.mApplicationCameraList;
	}
	
	/*
	 * Restarts the TekService
	 */
	public void TekServiceRestart()
	{
		Log.d(TAG, "TekService restart request received");
		TekFinderApplication appCtx = (TekFinderApplication)getActivity().getApplicationContext();
		// When the service is not bound, restart is silently skipped. A RemoteException is logged
		// and not rethrown.
		if (appCtx.mApplicationCameraFinderService != null)
		{
			try
			{
				appCtx.mApplicationCameraFinderService.RestartService();
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to restart service: ");
				e.printStackTrace();
			}
		}
	}
	
	public void TekServiceStop()
	{
		Log.d(TAG, "TekService stop request received");
		TekFinderApplication appCtx = (TekFinderApplication)getActivity().getApplicationContext();
		// When the service is not bound, stop is silently skipped. A RemoteException is logged and
		// not rethrown.
		if (appCtx.mApplicationCameraFinderService != null)
		{
			try
			{
				appCtx.mApplicationCameraFinderService.StopService();
			}
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to stop service: ");
				e.printStackTrace();
			}
		}
	}
	
	public String TekServiceGetVersion()
	{
		String version = "";
		TekFinderApplication appCtx = (TekFinderApplication)getActivity().getApplicationContext();
		Log.d(TAG, "TekService GetVersion request received");
		if (appCtx.mApplicationCameraFinderService != null)
		{
			try
			{
				version = appCtx.mApplicationCameraFinderService.GetServiceVersion();
			} 
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to retrieve service PID: ");
				e.printStackTrace();
			}
		}
		return version;
	}
	
	public int TekServiceGetPID()
	{
		// The result is 0 when the service is not bound or the remote call fails.
		int pid = 0;
		TekFinderApplication appCtx = (TekFinderApplication)getActivity().getApplicationContext();
		Log.d(TAG, "TekService GetPID request received");
		if (appCtx.mApplicationCameraFinderService != null)
		{
			try
			{
				pid = appCtx.mApplicationCameraFinderService.GetServicePID();
			} 
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to retrieve service PID: ");
				e.printStackTrace();
			}
		}
		return pid;
	}
	
	/*
	 * These are the callback functions that get called whenever a visibility occurs
	 * for this specific fragment.  A boolean var here will determine if it is visible
	 * or not and therefore allow you to make decisions (e.g. disable polling when visibility is false)
	 */
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser)
	{
	    // The superclass is updated first, so getUserVisibleHint() already returns the new value
	    // inside OnFragmentVisibilityChange.
	    super.setUserVisibleHint(isVisibleToUser);
	    OnFragmentVisibilityChange(isVisibleToUser);
	}
	
	
}
