/*
 * Holds state that every activity shares: the service interface, the device models to search for
 * and the latest camera map for each model. On creation it starts the camera finder service in
 * this package, but only when the package manager resolves it, so activities can bind to it later.
 */
package com.cydenia.kvideo.baseclass;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.cydenia.kvideo.service.CameraFinderParcelable;
import com.cydenia.kvideo.service.ICameraFinderService;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class TekFinderApplication extends Application {

	private final static String TAG = "TekFinderApplication"; 
    /**
     * Null until an activity's service connection sets it; activities rebind when they find it
     * null.
     */
    public ICameraFinderService mApplicationCameraFinderService;

    /**
     * Models matched against broadcasts; registration with the service fails if this is null or
     * empty.
     */
    public ArrayList<String> mApplicationDevices;

    public volatile String mApplicationSelectedCamIPAddress = "";
    public volatile String mApplicationSelectedCamDevType = "";
    
    // Cameras per device model, as last reported by the service.
    public volatile HashMap<String, ArrayList<CameraFinderParcelable>> mApplicationCameraList; 
    
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Start the camera finder service so that the activities can bind to it.
        Log.i(TAG, "Starting camera finder service");
        Intent servInt = new Intent("com.cydenia.kvideo.service.CameraFinderService");
        servInt.setPackage(getPackageName());
        Intent.createChooser(servInt, "Choose App");
        
        if(getPackageManager().resolveService(servInt, 0) != null)
        {
            // A null result means no matching service was found.
            if(startService(servInt) == null)
            {
            	Log.e(TAG, "Failed to start:  Service does not exist!");
            }

        }
    }
    
}
