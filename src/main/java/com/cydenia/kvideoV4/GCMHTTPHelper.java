/*
 * Gets or drops this device's GCM registration ID off the UI thread and reports the outcome
 * through OnGCMHTTPListener. Each public call starts a fresh AsyncTask. Registration stores the ID
 * in the preferences file named by GlobalsKvideoV4.SHARED_PREF_ACC_NAME, under the key passed as
 * sharedPrefName. The listener is called from onPostExecute, on the UI thread. mRegID is shared by
 * the helper and its registration tasks.
 */
package com.cydenia.kvideoV4;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMHTTPHelper
{
	public static final String TAG = "GCMHTTPHelper";
    private Activity mActivity;
    private String mSenderID;
    private String mSharedPrefName;
    private String mRegID;
	private OnGCMHTTPListener mCallback;
	
	/**
	 * Registration reports the ID, or an empty string on any failure. Unregistration reports false
	 * only when the GCM call threw IOException.
	 */
	public interface OnGCMHTTPListener
	{
		public void OnGetDevRegIDTaskDone(String registrationID);
		public void OnUnregisterDevRegIDTaskDone(boolean success);
	}
	
	public GCMHTTPHelper(Activity activity, String senderID, String sharedPrefName, OnGCMHTTPListener listener)
	{
		mActivity = activity;
		mSenderID = senderID;
		mSharedPrefName = sharedPrefName;
		mCallback = listener;
	}
	
    public void GetDeviceRegistrationID()
    {
    	new GetDevRegIDTask().execute();
    }
    
	public void UnregisterDeviceRegistrationID()
	{
		new UnregisterDevRegIDTask().execute();
	}
    
    private class UnregisterDevRegIDTask extends AsyncTask<String, Void, Void>
    {
    	private boolean mSuccess = true;
    	@Override
        protected Void doInBackground(String... arg0)
    	{
    		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mActivity);
    		try
    		{
				gcm.unregister();
			}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			mSuccess = false;
			}
    		return null;
    	}
    	
    	@Override
        protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		// With no listener the result is dropped.
    		if (mCallback != null)
    			mCallback.OnUnregisterDevRegIDTaskDone(mSuccess);
    	}
    }
    
    private class GetDevRegIDTask extends AsyncTask<String, Void, Void>
    {
    	private boolean mSuccess = true;
    	@Override
        protected Void doInBackground(String... arg0)
    	{
    		// A missing activity, sender ID or preference name fails the task without contacting
    		// GCM, and the listener still receives "".
    		if (mActivity == null || 
    		    mSenderID == null ||
    		    mSharedPrefName == null)
    		{
    			Log.e(TAG,"Invalid parameters specified");
    			mSuccess = false;
    		}
    		else
    		{
    			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mActivity);
    			try
    			{
					// On IOException mRegID is cleared, so the check below reports failure
					// rather than a previous ID.
					mRegID = gcm.register(mSenderID);
				}
    			catch (IOException e)
    			{
					e.printStackTrace();
					mRegID = null;
				}
			
    			if (mRegID != null && mRegID.length() > 0)
    			{
    				// A one-character key skips storing the ID, yet the task still reports success
    				// with it.
    				if (mSharedPrefName != null && mSharedPrefName.length() > 1)
    				{
    					SharedPreferences accs = mActivity.getSharedPreferences(GlobalsKvideoV4.SHARED_PREF_ACC_NAME, Context.MODE_MULTI_PROCESS);
                    	SharedPreferences.Editor editor = accs.edit();	
    					editor.putString(mSharedPrefName,mRegID );
                    	// commit writes synchronously, which is acceptable here because this code
                    	// runs on the background thread.
                    	editor.commit();// applies changes
    				}
    			}
    			else
    				mSuccess = false;
    		}
			return null;
    	}
    	
    	@Override
        protected void onPostExecute(Void result)
    	{
    		super.onPostExecute(result);
    		if (!mSuccess)
    			mRegID = "";
    		if (mCallback != null)
				mCallback.OnGetDevRegIDTaskDone(mRegID);
    	}
    }
}
