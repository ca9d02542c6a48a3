/*
 * Exposes the process-wide CameraFinder singleton to other processes through a bound AIDL
 * interface. Each binder method fetches the singleton with the application context and forwards to
 * it: restart, clear data, register an app PID with serial numbers to search for, query found
 * devices, or stop. onCreate restarts the finder when the service is created, and onStartCommand
 * returns START_STICKY so the system recreates the service after killing it. StopService halts the
 * finder first and then asks the system to stop the service.
 */
package com.cydenia.kvideo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.cydenia.kvideo.CameraFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CameraFinderService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Every client receives the same stub instance. Calls from other processes run on binder
		// threads, not the main thread.
		return ICameraFinderServiceStub;
	}

	@Override
    public void onCreate()
    {
   		super.onCreate();
		Log.d(TAG, "onCreate.  Starting camera finder version <"+VERSION+">");
    	CameraFinder camFinder = CameraFinder.getInstance(getApplicationContext());
    	// The search starts when the service is created, before any client has bound or
    	// registered.
    	camFinder.Restart();
	}
    
	@Override
    public void onDestroy()
    {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		Log.d(TAG, "onStartCommand");
		return START_STICKY;
	}

	@Override
    public boolean onUnbind(Intent intent)
    {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}
    
	private final ICameraFinderService.Stub ICameraFinderServiceStub = new ICameraFinderService.Stub()
	{
		@Override
		public void RestartService() throws RemoteException
		{
			Log.i(TAG, "Restarting CameraFinderService");
			CameraFinder camFinder = CameraFinder.getInstance(getApplicationContext());
			camFinder.Restart();
		}

		@Override
		public void ClearData() throws RemoteException
		{
			Log.i(TAG, "Clearing internal data");
			CameraFinder camFinder = CameraFinder.getInstance(getApplicationContext());
			camFinder.ClearData();
		}

		@Override
		public String GetServiceVersion() throws RemoteException
		{
			return VERSION;
		}

		// Returns 0 on success, -1 for a zero PID and -2 for a null or empty model list.
		@Override
		public int RegisterApplication(int appPid, List<String> serialNumber) throws RemoteException
		{
			int res = 0;
			Log.i(TAG, "Registering application");
			CameraFinder camFinder = CameraFinder.getInstance(getApplicationContext());
			Integer pid = appPid;
			ArrayList<String> models = (ArrayList<String>)serialNumber;
			Log.i(TAG, "App PID "+pid+"Devices: "+models);
			// The PID test comes first, so a call with PID 0 and an empty list returns -1, not -2.
			if (pid == 0)
			{
				Log.e(TAG, "PID is zero.  Failed to register application");
				res = -1;
			}
			else if (models == null || models.size()<1)
			{
				Log.e(TAG, "No devices specified.  Failed to register application");
				res = -2;
			}
			else
				camFinder.AddToSearch(pid, models);
			return res;
		}

		@Override
		public HashMap<String, ArrayList<CameraFinderParcelable>> GetDevices(List<String> serialNumber) throws RemoteException
		{
			Log.i(TAG, "GetDevices request received for "+serialNumber.toString());
			CameraFinder camFinder = CameraFinder.getInstance(getApplicationContext());
			return camFinder.GetCameras((ArrayList<String>)serialNumber);
		}

		@Override
		public void StopService() throws RemoteException
		{
			Log.i(TAG, "Stopping CameraFinderService");
			CameraFinder camFinder = CameraFinder.getInstance(getApplicationContext());
			// The finder is stopped before stopSelf, so the search ends whether or not the service
			// is then destroyed.
			camFinder.Stop();
			stopSelf();	
		}

		@Override
		public int GetServicePID() throws RemoteException
		{
			Log.i(TAG, "Retrieving service PID");
			// This is the PID of the process hosting this service, not that of the caller.
			return android.os.Process.myPid();
		}
	};

	private static final String TAG = "CameraFinderService";
	private static final String VERSION = "0.1.0";
}
