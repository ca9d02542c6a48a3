/*
 * Tracks the device position from GPS fixes between a Start and a Stop call. Start seeds a shared
 * latest reading from the last known GPS fix and registers a listener that overwrites that reading
 * on each new fix. It then drops the seed if it is too inaccurate or over ten minutes old.
 * GetCurrentLocation hands out a copy of that reading, and Stop unregisters the listener, which
 * needs the manager that Start obtains.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class LocationUpdater {

	private LocationManager mLocationManager;
	private LocationListener mLocationListener;
	private Context mCtx;
	private final String TAG = "LocationUpdater";
	private boolean mStarted = false;
	private long mPollingFreq;
	private float mMinDistance;
	/**
	 * Written by Start and by the listener callback, and read by GetCurrentLocation; volatile
	 * makes each write visible to other threads.
	 */
	private volatile Location mBestReading;
	private float mMinAccuracy;
	/**
	 * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
	 */
	private static final long TEN_MIN = 10 * 60 * 1000;
	
	
	public LocationUpdater(Context ctx)
	{
		mCtx = ctx;
		mLocationListener = new LocationListener() {
		    public void onLocationChanged(Location location) {
		    	Log.i(TAG, "onLocationChanged");
		    	 // Each fix replaces the reading as it is, without the accuracy and age check that
		    	 // Start applies to the seed.
		    	 mBestReading = location;
		    	    // Update application state with new best location
		    	Log.i(TAG, "Current location: " + mBestReading.getLongitude() +"," + mBestReading.getLatitude());
		    }
		    public void onStatusChanged(String provider, int status, Bundle extras) {
		    }
		    @Override
		    public void onProviderDisabled(String provider) {
		    }
		    @Override
		    public void onProviderEnabled(String provider) {
		    }
		  };
		  
	}

	public boolean Start(long polling_freq, float min_distance, float min_accuracy)
	{
		// A second Start without a Stop is rejected, so the listener is registered only once.
		if(mStarted)
		{
			Log.e(TAG,"Location updater already started");
			return false;
		}
		mBestReading = null;
		mLocationManager = (LocationManager) mCtx.getSystemService(Context.LOCATION_SERVICE);
		if(mLocationManager == null)
		{
			Log.e(TAG, "Serious error: Location manager NULL");
			return false;
		}
		
		// Provider states are queried but not acted upon; GPS updates are always requested
		mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		mStarted = true;
		mPollingFreq = polling_freq;
		mMinDistance = min_distance;
		mMinAccuracy = min_accuracy;
		
		Log.i(TAG, "GPS location provider enabled");
		Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Seeding from the last GPS fix lets a reading be returned before the first callback
		// arrives.
		if(loc != null)
		{
			if(mBestReading == null)
			{
				mBestReading = loc;
			}
			else if (loc.getAccuracy() < mBestReading.getAccuracy() ||
					loc.getTime() > mBestReading.getTime()) 
				{
					mBestReading = loc;
				}
			
		}
		
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mPollingFreq, 
				mMinDistance, mLocationListener);
		
		// With min_accuracy 20, a seed with accuracy 50 is dropped, and so is a fix stamped 15
		// minutes ago, since now minus 600000 is still later than its time.
		if(mBestReading != null && (mBestReading.getAccuracy() > min_accuracy || System.currentTimeMillis() - TEN_MIN > mBestReading.getTime()))
		{
			mBestReading = null;
		}
	
		if(mBestReading != null)
		{
			Log.i(TAG, "Current best reading : " + mBestReading.getLongitude() +"," + mBestReading.getLatitude());
		}
		else
		{
			Log.e(TAG, "No current best reading");
		}
			
		return true;
	}
	
	public void Stop()
	{
		mStarted = false;
		mLocationManager.removeUpdates(mLocationListener);
	}
	
	public Location GetCurrentLocation()
	{
		if(mBestReading == null)
		{
			return null;
		}
		// A copy keeps callers from changing the shared reading.
		return new Location(mBestReading);
	}
	
	private Location BestLastKnownLocation(float minAccuracy, long maxAge) 
	{
		  Location bestResult = null;
		  float bestAccuracy = Float.MAX_VALUE;
		  long bestTime = Long.MIN_VALUE;
		  List<String> matchingProviders = mLocationManager.getAllProviders();
		  for (String provider: matchingProviders) 
		  {
			    Location location = mLocationManager.getLastKnownLocation(provider);
			    if (location != null) 
			    {
			      float accuracy = location.getAccuracy();
			      long time = location.getTime();

			      if (accuracy < bestAccuracy) 
			      {
			        bestResult = location;
			        bestAccuracy = accuracy;
			        bestTime = time;
			      }
			    }

		  }
		  
		  // If no provider has a fix, bestAccuracy stays at Float.MAX_VALUE, so the result is
		  // null.
		  if (bestAccuracy > minAccuracy || (System.currentTimeMillis() - bestTime) > maxAge) 
		  {
			    bestResult = null;
		  }
		  
		  return bestResult;

	}

}
