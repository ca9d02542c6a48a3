package com.cydenia.kvideo.baseclass;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.CameraRequestHelper;
import com.cydenia.kvideo.service.CameraFinderParcelable;
import com.cydenia.kvideo.service.ICameraFinderService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Realistically the only thing you need to add is:
 * OnCameraFound()
 * OnCameraLost()
 */
public abstract class TekFinderActivity extends FragmentActivity {

	private static final String TAG = "TekFinderActivity";
	private final Object mCamListLock = new Object();
	// True once this activity has bound to the service; it unbinds when destroyed.
	private boolean mBound = false;
	
	public final static String TEK_ACTIVITY_CAM_FOUND_BROADCAST = "tekActivityCamFoundBroadcast"; 	
	public final static String TEK_ACTIVITY_CAM_LOST_BROADCAST = "tekActivityCamLostBroadcast";
	private BroadcastReceiver   mCameraFoundReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			TekFinderApplication tekApp = (TekFinderApplication) getApplicationContext();
			ArrayList<String> searchDevices = tekApp.mApplicationDevices;

			
			String model = intent.getStringExtra("Model");
			String serial = intent.getStringExtra("SerialNo");
			String ipAddress = intent.getStringExtra("Address");
		
			if(DeviceCheck(model))
			{
				try
				{
					Log.i(TAG, "FOUND Broadcast received for device <" + 
							model + "><" + serial + "><" + ipAddress + ">");	
					HashMap<String, ArrayList<CameraFinderParcelable>> tmpHash = null;
					synchronized(mCamListLock)
					{
						tekApp.mApplicationCameraList = (HashMap<String, ArrayList<CameraFinderParcelable>>) tekApp.mApplicationCameraFinderService.GetDevices(searchDevices);
						tmpHash = new HashMap<String, ArrayList<CameraFinderParcelable>>(tekApp.mApplicationCameraList);
					}
					
					OnCameraFound(tmpHash);
					
					// This Activity may also want the information, so just rebroadcast it
					// while adding the updated list.
					Intent sndIntent = new Intent(intent);
					sndIntent.setAction(TEK_ACTIVITY_CAM_FOUND_BROADCAST);
					sndIntent.putExtra("DeviceList", tmpHash);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sndIntent);						
				} 
				catch (RemoteException e) 
				{
					Log.e(TAG, "Failed to retrieve CameraFinderParcelable from the service: ");
					e.printStackTrace();
				}
			}
			else
			{
				Log.d(TAG, "(FOUND) Ignoring device <" + model + ">");				
			}
		}
	};
	

	private BroadcastReceiver mCameraLostReceiver = new BroadcastReceiver() 
	{		
		public void onReceive(Context context, Intent intent)
		{			
			TekFinderApplication tekApp = (TekFinderApplication) getApplicationContext();
			ArrayList<String> searchDevices = tekApp.mApplicationDevices;

			
			String model = intent.getStringExtra("Model");
			
			if(DeviceCheck(model))
			{
				Log.i(TAG, "LOST Broadcast received for device <" + model + ">");
    	    	
				try
				{
					HashMap<String, ArrayList<CameraFinderParcelable>> tmpHash = null;
					synchronized(mCamListLock)
					{		
						tekApp.mApplicationCameraList = (HashMap<String, ArrayList<CameraFinderParcelable>>) tekApp.mApplicationCameraFinderService.GetDevices(searchDevices);
						tmpHash = new HashMap<String, ArrayList<CameraFinderParcelable>>(tekApp.mApplicationCameraList);
					}
					
					OnCameraLost(tmpHash);
					
					// This Activity also wants the data.
					Intent sndIntent = new Intent(intent);
					sndIntent.setAction(TEK_ACTIVITY_CAM_LOST_BROADCAST);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sndIntent);		
				} 
				catch (RemoteException e) 
				{
					Log.e(TAG, "Failed to retrieve CameraFinderParcelable from the service: ");
					e.printStackTrace();
				}
				
			}
			else
			{
				Log.d(TAG, "(LOST) Ignoring device <" + model + ">");							
			}
		}
	};	
	

	private boolean DeviceCheck(String dev)
	{
		TekFinderApplication tekApp = (TekFinderApplication) getApplicationContext();
		ArrayList<String> searchDevices = tekApp.mApplicationDevices;
		for (String device : searchDevices) 
		{
			if (device.equals(dev))
			{
				return true;
			}
		}
		
		return false;
	}
	private ServiceConnection mConnection = new ServiceConnection() 
	{
	    // Called when the connection with the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) 
	    {
	    	TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();

	        // This gets an instance of the AIDL interface, which we can use to call on the service
	        appCtx.mApplicationCameraFinderService = ICameraFinderService.Stub.asInterface(service);

	        Log.i(TAG, "Registering application with devices " + appCtx.mApplicationDevices.toString());
	        
	        RegisterApplication();
	    }

	    // Called when the connection with the service disconnects unexpectedly
	    public void onServiceDisconnected(ComponentName className) 
	    {
	        Log.e(TAG, "Service has unexpectedly disconnected");
	    }
	};
	
	private void RegisterBroadcastReceivers()
	{
		Log.d(TAG, "Registering broadcast receivers");
		
		// Register with broadcast receivers
		this.registerReceiver(mCameraFoundReceiver, new IntentFilter(
                "tekCameraFoundBroadcast"), CameraFinder.CAMERA_BROADCAST_PERMISSION, null);
		this.registerReceiver(mCameraLostReceiver, new IntentFilter(
                "tekCameraLostBroadcast"), CameraFinder.CAMERA_BROADCAST_PERMISSION, null);		
	}
	
	private void DeregisterBroadcastReceivers()
	{
		Log.d(TAG, "Deregistering broadcast receivers");
		
		// Deregister with broadcast receivers
		unregisterReceiver(mCameraFoundReceiver);
		unregisterReceiver(mCameraLostReceiver);	
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}	


	@Override
	protected void onDestroy()
	{
		if(mBound)
		{
			unbindService(mConnection);
			mBound = false;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume");
		
		RegisterBroadcastReceivers();
		
		// Check to see if the service was unexpectedly closed because
		// we'll need to re-bind to the service whenever this Activity
		// starts.
		TekFinderApplication tekApp = (TekFinderApplication) getApplicationContext();
		if(tekApp.mApplicationCameraFinderService == null)
		{
			Log.d(TAG, "Application has not bound to the service");
			BindToListener();
		}
		else
		{
			try
			{
				synchronized(mCamListLock)
				{
					tekApp.mApplicationCameraList = (HashMap<String, ArrayList<CameraFinderParcelable>>) tekApp.mApplicationCameraFinderService.GetDevices(tekApp.mApplicationDevices);
				}
			} 
			catch (RemoteException e)
			{
				Log.e(TAG, "Failed to retrieve CameraFinderParcelable from the service: ");
				tekApp.mApplicationCameraFinderService = null;
				// as a safety, let's just rebind the listener to see if that
				// works.
				BindToListener();				
				e.printStackTrace();
				
			}			
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d(TAG, "onPause");
		
		DeregisterBroadcastReceivers();
	}
	

	public boolean TekCheckExistence(String model, String ipaddr)
	{	
		ArrayList<CameraFinderParcelable> camArr;		
		boolean retVal = false;
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		
		if(appCtx.mApplicationCameraList == null)
		{
			Log.e(TAG, "BUG found.  Shouldn't be in here");
		}
		else
		{
			HashMap<String, ArrayList<CameraFinderParcelable>> tmpHash = new HashMap<String, ArrayList<CameraFinderParcelable>>(appCtx.mApplicationCameraList);
			
			camArr = tmpHash.get(model);
			if(camArr != null)
			{ 
				for (CameraFinderParcelable parc : camArr) 
				{
					if(parc.mAddress.equals(ipaddr))
					{
						retVal = true;
						break;
					}
				}				
			}
		}
		return retVal;
	}
	
	/**
	 * Clears all of the local data.  You need to restart the service if you want it to
	 * repopulate with data.
	 */
	public void TekClearData()
	{
		synchronized(mCamListLock)
		{
			TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
			appCtx.mApplicationCameraList.clear();
		}
	}
	
	/**
	 * Method to parse the CameraFinderParcelable into a structure the apps can
	 * use.
	 * @return the camera data, or null if the address is missing or too short
	 */
	public HashMap<String, String> TekParcelableToArray(CameraFinderParcelable camParce)
	{
		HashMap<String, String> tmp = new HashMap<String, String>();

		String addr = camParce.mAddress;
		if((addr == null) || (addr.length() < 7))
		{
			Log.e(TAG, "TekServiceGetCamera: IP null or invalid length");
			tmp = null;
		}
		else
		{
			tmp.put("Model", camParce.mModel);
			tmp.put("IPAddress", addr);
			if(camParce.mAuthenticated)
			{
				tmp.put("BaseURL", "https://" + addr + "/cgi-bin");
			}
			else
			{
				tmp.put("BaseURL", "http://" + addr + "/cgi-bin");				
			}
		}	

		return tmp;
	}
	
	
	private CameraFinderParcelable GetCameraParcelable(String devType, String ipaddress)
	{
		CameraFinderParcelable camParce = null;
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		HashMap<String, ArrayList<CameraFinderParcelable>> cameraList = appCtx.mApplicationCameraList;
		
		if(cameraList == null)
		{
			Log.e(TAG, "TekServiceGetCamera: Camera list null");
		}
		else
		{
			if( (devType == null) || (devType.length() < 1) || (ipaddress == null) || (ipaddress.length() < 1))
			{
				Log.e(TAG, "Invalid parameter specified.");
			}
			else
			{
				ArrayList<CameraFinderParcelable> camArr = cameraList.get(devType);
				if((camArr == null) || (camArr.size() < 1))
				{
					Log.e(TAG, "TekServiceGetCamera: Camera array null or size less than 1");								
				}
				else
				{
					// we now have a collection of cameras matching the 
					// device type.
					// Let's find the matching ip address for the camera.  If it doesn't find the camera, return a null
					for (CameraFinderParcelable parc : camArr) 
					{
						if(parc.mAddress.equals(ipaddress))
						{
							camParce = parc;
							break;
						}
					}
					
					if(camParce == null)
					{
						Log.e(TAG, "TekServiceGetCamera: CameraFinderParcelable NULL!");			
					}
				}
			}

		}
		return camParce;
	}
	
	public CameraRequestHelper.CameraStatus TekServiceGetCameraStatus(String devType, String ipaddress)
	{
		CameraFinderParcelable camParce = GetCameraParcelable(devType, ipaddress);
		
		return (camParce == null) ? null : camParce.mCamStatus;
	}
	
	
	/**
	 * Returns the camera data in the form of a hash array.
	 * @param devType
	 * @param ipaddress
	 * @return
	 */
	public HashMap<String, String> TekServiceGetCamera(String devType, String ipaddress)
	{
		CameraFinderParcelable camParce = GetCameraParcelable(devType, ipaddress);		
		return (camParce == null) ? null : TekParcelableToArray(camParce);	
	}
	
	/**
	 * This is to return a camera with the specified device type at a specific index position.
	 * This is used as a test function due to the fact that you might not know what IP address 
	 * the camera is provisioned with over the air so we can test the functionality of the SDK with
	 * a specific camera
	 * @param devType
	 * @param index
	 * @return
	 */
	public HashMap<String, String> TekServiceGetCamera(String devType, int index)
	{
		CameraFinderParcelable camParce = null;
		HashMap<String, String> tmp = null;
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		HashMap<String, ArrayList<CameraFinderParcelable>> cameraList = appCtx.mApplicationCameraList;
		
		if(cameraList == null)
		{
			Log.e(TAG, "TekServiceGetCamera: Camera list null");
		}
		else
		{
			if((devType == null) || (devType.length() < 1))
			{
				Log.e(TAG, "Invalid parameter specified.");
			}
			else
			{
				ArrayList<CameraFinderParcelable> camArr = cameraList.get(devType);
				if((camArr == null) || (camArr.size() < 1))
				{
					Log.e(TAG, "TekServiceGetCamera: Camera array null or size less than 1");								
				}
				else
				{
					camParce = (index < camArr.size()) ? camArr.get(index) : null;
					if(camParce == null)
					{
						Log.e(TAG, "TekServiceGetCamera: CameraFinderParcelable NULL!");			
					}
					else
					{
						tmp = TekParcelableToArray(camParce);
					}
				}
			}

		}
		return tmp;	
		
	}

	
	/**
	 * Returns all of the cameras discovered by the service.
	 * @return
	 */
	public HashMap<String, ArrayList<CameraFinderParcelable>> TekServiceGetCameras()
	{
		Log.d(TAG, "Trying to retrieve cameras");
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		return appCtx.mApplicationCameraList;
	}
	
	/**
	 * Forces the service to restart itself
	 */
	public void TekServiceRestart()
	{
		Log.d(TAG, "TekService restart request received");
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		try 
		{
			if(appCtx.mApplicationCameraFinderService != null)
			{
				appCtx.mApplicationCameraFinderService.RestartService();
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Failed to restart service: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Forces the service to clear its data
	 */
	public void TekServiceClearData()
	{
		Log.d(TAG, "TekService clear data request received");
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		try 
		{
			if(appCtx.mApplicationCameraFinderService != null)
			{
				appCtx.mApplicationCameraFinderService.ClearData();
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Failed to clear data: ");
			e.printStackTrace();
		}
	}

	
	/**
	 * Tells the service to stop.  The service must be started from
	 * within the Application class using:
	 * Intent i = new Intent("com.cydenia.kvideo.service.CameraFinderService");
	 * i.setPackage(getPackageName());
	 * startService(i);
	 */
	public void TekServiceStop()
	{
		Log.d(TAG, "TekService stop request received");
		
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		try 
		{
			if(appCtx.mApplicationCameraFinderService != null)
			{
				appCtx.mApplicationCameraFinderService.StopService();
			}
		}
		catch (RemoteException e)
		{
			Log.e(TAG, "Failed to stop service: ");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the current version of the service.
	 * @return
	 */
	public String TekServiceGetVersion()
	{
		String version = "";
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();		
		Log.d(TAG, "TekService GetVersion request received");
		
		if(appCtx.mApplicationCameraFinderService != null)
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
	
	/**
	 * Returns the current PID of the service.
	 * @return
	 */
	public int TekServiceGetPID()
	{
		int pid = 0;
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();		
		Log.d(TAG, "TekService GetPID request received");
		
		if(appCtx.mApplicationCameraFinderService != null)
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
	
	/**
	 * Method to identify yourself to the background service.
	 * This registers you with the service so the service knows what data
	 * to send to the user.
	 * 
	 * @return
	 */
	private int RegisterApplication()
	{
		int result = -1;
		TekFinderApplication appCtx = (TekFinderApplication)getApplicationContext();
		ArrayList<String> devices = appCtx.mApplicationDevices;
		
		if((devices == null) || (devices.size() <= 0) || (appCtx.mApplicationCameraFinderService == null))
		{
			Log.e(TAG, "RegisterApplication: Invalid arguments.  Failed");
		}
		else
		{
	        // Can't call any of the Stub methods until we are connected to the service
			// Have the AIDL interface register the application with the service.
	        try
	        {
	        	result = appCtx.mApplicationCameraFinderService.RegisterApplication(android.os.Process.myPid(), appCtx.mApplicationDevices);
	        }
	        catch (RemoteException e) 
	        {
	        	Log.e(TAG, "RemoteException: Failed to register:");
	        	e.printStackTrace();
	        }
		}
		return result;
	}
	
	public void BindToListener()
	{
	
        // Create an intent and bind to the service.
        Log.i(TAG, "BindToListener");
		
        Intent servIntent = new Intent("com.cydenia.kvideo.service.CameraFinderService");
        servIntent.setPackage(getPackageName());
        if(! bindService(servIntent, mConnection, Context.BIND_AUTO_CREATE))
        { 
            Log.e(TAG, "Failed to bind to service");	
        }
        else
        {
        	mBound = true;
        	Log.i(TAG, "Successfully bound to the service");
        }
	}
	
	/**
	 * Override this method to receive information when a camera is discovered.
	 * The map holds, for each device model, the list of cameras found for it.
	 * 
	 * Go through all of the devices for a specific camera model:
	 * 	for (CameraFinderParcelable camera : cameras.get(model)) 
	 *  {
	 *     // use camera.mAddress, camera.mAuthenticated, camera.mCamStatus
	 *  }
	 *  
	 * @param cameras
	 */
	public abstract void OnCameraFound(HashMap<String, ArrayList<CameraFinderParcelable>> cameras);

	
	/**
	 * Override this to receive information when a camera has been lost.
	 * This will be triggered with the whole list of cameras, not a camera object
	 * that needs to be removed from the list.
	 * 
	 * @param cameras
	 */
	public abstract void OnCameraLost(HashMap<String, ArrayList<CameraFinderParcelable>> cameras);
}
