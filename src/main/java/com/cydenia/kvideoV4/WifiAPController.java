/*
 * Switches the phone's Wi-Fi hotspot on or off through WifiManager's setWifiApEnabled and
 * getWifiApState, reached by reflection, and sends a hotspot SSID and password to a camera over
 * HTTP. Enable, Disable and toggleWiFiAP each start a SetWifiAPTask. Its background thread runs
 * setWifiApEnabled, which turns station Wi-Fi off, switches the hotspot and polls its state.
 * mWifiAsyncTask holds a running Enable or Disable task until onPostExecute clears it.
 * getWifiAPState also recomputes the state constants, and the static ones are shared by every
 * instance.
 */
package com.cydenia.kvideoV4;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.cydenia.kvideo.Helpers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class WifiAPController 
{
    private WifiManager mWifi;
    private SetWifiAPTask mWifiAsyncTask;
	private String mSsid;
	private String mPass;
	private Context mCtx;
	/**
	 * getWifiAPState sets this to 10 when the platform reports shifted states and never sets it
	 * back to 0, so the shift lasts for the whole process.
	 */
	private static int apStateOffset = 0;
	private static int WIFI_AP_STATE_DISABLING = apStateOffset + 0;
	private static int WIFI_AP_STATE_DISABLED = apStateOffset + 1;
	public int WIFI_AP_STATE_ENABLING = apStateOffset + 2;
	public int WIFI_AP_STATE_ENABLED = apStateOffset + 3;
	private static int WIFI_AP_STATE_FAILED = apStateOffset + 4;
	private static final int WIFI_AP_STATE_UNKNOWN = -1;
    /**
     * Indexed by the state minus apStateOffset, so a state outside 0..4 after the offset throws
     * ArrayIndexOutOfBoundsException in getWifiAPState.
     */
    private final String[] WIFI_STATE_TEXTSTATE = new String[] {
            "DISABLING", "DISABLED", "ENABLING", 
            "ENABLED", "FAILED"};
    private String TAG = "WifiAPController";
    /**
     * Holds a WifiManager station state captured on the first enable, or -1 when none is recorded.
     * It decides whether Wi-Fi is turned back on after a disable.
     */
    private int stateWifiWasIn = WIFI_AP_STATE_UNKNOWN;
    /**
     * Because this is true, every disable switches station Wi-Fi back on, whatever stateWifiWasIn
     * holds.
     */
    private boolean alwaysEnableWifi = true;
    
	public WifiAPController(String ssid, String pass, Context ctx) 
	{
		mSsid = ssid;
		mPass = pass;
		mCtx = ctx;
		mWifi = (WifiManager)mCtx.getSystemService(android.content.Context.WIFI_SERVICE);
	}
	
	public WifiAPController() 
	{
		
	}
	
	public void SetCameraAPInfo(String ipAddress)
	{
		SetCamWifiAPDetails apDetails = new SetCamWifiAPDetails(ipAddress);
		apDetails.execute();
	}
	
	/**
	 * Returns true when a new task was started. Returns false, and does nothing, while an Enable
	 * or Disable task is still running.
	 */
	public boolean Enable()
	{
		boolean taskWasCreated = true;
		
		if (mWifiAsyncTask == null)
		{
			mWifiAsyncTask = new SetWifiAPTask(true,mSsid,mPass,mCtx);
	    	mWifiAsyncTask.execute();
		}
		else
			taskWasCreated = false;
		
		return taskWasCreated;
	}
	
	/**
	 * Uses the same guard as Enable and shares mWifiAsyncTask with it, so these two methods never
	 * run an enable and a disable at once.
	 */
	public boolean Disable()
	{
		boolean taskWasCreated = false;
		
		if (mWifiAsyncTask == null)
		{
			mWifiAsyncTask = new SetWifiAPTask(false,mSsid,mPass,mCtx);
			mWifiAsyncTask.execute();	
			taskWasCreated = true;
		}
		
		return taskWasCreated;
	}

    /**
     * Picks the opposite of the current state: ENABLED or ENABLING leads to a disable, anything
     * else, including -1, to an enable. This task is not stored in mWifiAsyncTask, so Enable and
     * Disable do not wait for it.
     */
    public void toggleWiFiAP() 
    {
        boolean wifiApIsOn = false;

        // Java evaluates the call before reading the constant, so each comparison uses the offset
        // just detected.
        if (getWifiAPState() == WIFI_AP_STATE_ENABLED || 
        	getWifiAPState() == WIFI_AP_STATE_ENABLING)
        {
            wifiApIsOn = true;
        }

        new SetWifiAPTask(!wifiApIsOn,mSsid,mPass,mCtx).execute();
    }

    /**
     * Runs on the background thread and blocks for up to about 5 seconds in each wait loop. It
     * returns the AP state read right after the switch call, before any waiting, or -1 when
     * reflection fails; SetWifiAPTask ignores this value.
     */
    private int setWifiApEnabled(boolean enabled, String SSID, String key) 
    {
        Log.d(TAG, "setWifiApEnabled "+enabled);
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = SSID;
        wifiConfiguration.preSharedKey = key;
        // Sets up a WPA2 personal network: RSN protocol, CCMP cipher and a pre-shared key.
        wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);

        // Only the first enable after a reset records the station state, so repeated enables keep
        // the earlier value.
        if (enabled && stateWifiWasIn == WIFI_AP_STATE_UNKNOWN)
        {
            stateWifiWasIn = mWifi.getWifiState();
        }

        if (enabled && mWifi.getConnectionInfo() != null)
        {
            mWifi.setWifiEnabled(false);
            // wait for wifi to disable
            int loop = 10;
            // Ten passes of 500 ms cap the wait at about 5 seconds. If Wi-Fi has not reached
            // DISABLED by then, the code goes on anyway.
            while (loop > 0 && mWifi.getWifiState() != WifiManager.WIFI_STATE_DISABLED) 
            {
                Log.d(TAG,"disable wifi: waiting, pass: "+(10 - loop));
                try {
                    Thread.sleep(500);
                    loop--;
                } catch (Exception e) {
                }
            }
            Log.d(TAG,"disable wifi: done, pass: "+(10 - loop));
        }
        int state = WIFI_AP_STATE_UNKNOWN;
        try {
            Log.d(TAG, (enabled ? "enabling" : "disabling") + " wifi ap: calling");
            mWifi.setWifiEnabled(false);
            Method method = mWifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            method.invoke(mWifi, wifiConfiguration, enabled);
            
            Method getApStateMethod = mWifi.getClass().getMethod("getWifiApState");
            state = (Integer)getApStateMethod.invoke(mWifi);
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        
        if (!enabled)
        {
            int loop = 10;
            // Waits while the AP is disabling, enabled or failed, so the loop ends on DISABLED,
            // ENABLING or an unknown state, or after 10 passes.
            while (loop > 0 && (getWifiAPState() == WIFI_AP_STATE_DISABLING || getWifiAPState() == WIFI_AP_STATE_ENABLED  || getWifiAPState() == WIFI_AP_STATE_FAILED)) 
            {
                Log.d(TAG,(enabled ? "enabling" : "disabling") + " wifi ap: waiting, pass: "+(10 - loop));
                try 
                {
                    Thread.sleep(500);
                    loop--;
                }
                catch (Exception e)
            	{
                }
            }
            Log.d(TAG,(enabled ? "enabling" : "disabling") + " wifi ap: done, pass: "+(10 - loop));

            // reenable wifi if it was enabled before
            if (stateWifiWasIn == WifiManager.WIFI_STATE_ENABLED || stateWifiWasIn == WifiManager.WIFI_STATE_ENABLING || stateWifiWasIn == WifiManager.WIFI_STATE_UNKNOWN ||alwaysEnableWifi)
            {
                mWifi.setWifiEnabled(true);
            }
            // reset our stateWifiWasIn
            stateWifiWasIn = WIFI_AP_STATE_UNKNOWN;
        }
        else if (enabled)
        {
            int loop = 10;
            // wait until we know for sure it has been enabled or failed before returning
            while (loop > 0 && (getWifiAPState() == WIFI_AP_STATE_ENABLING  || getWifiAPState() == WIFI_AP_STATE_DISABLED || getWifiAPState() == WIFI_AP_STATE_FAILED)) {
                Log.d(TAG,(enabled ? "enabling" : "disabling") + " wifi ap: waiting, pass: "+(10 - loop));
                try {
                    Thread.sleep(500);
                    loop--;
                } catch (Exception e) {
                }
            }
            Log.d(TAG,(enabled ? "enabling" : "disabling") + " wifi ap: done, pass: "+(10 - loop));

        }

        return state;
    }

    /**
     * Returns the raw platform value, offset included, or -1 when the reflective call fails.
     */
    public int getWifiAPState() 
    {
        int wifiApState = WIFI_AP_STATE_UNKNOWN;
        try 
        {
            Method getApStateMethod = mWifi.getClass().getMethod("getWifiApState");
            wifiApState = (Integer) getApStateMethod.invoke(mWifi);
        } 
        catch (Exception e) 
        {
        	Log.e(TAG,"Reflection exception: getWifiApState");
        	e.printStackTrace();
        }

        // some platforms report the AP states offset by 10
        if (wifiApState >= 10)
            apStateOffset = 10;

        // Example: a raw value of 13 sets the offset to 10, so ENABLED becomes 13 and the log
        // looks up index 13 - 10 = 3, "ENABLED".
        WIFI_AP_STATE_DISABLING = apStateOffset + 0;
        WIFI_AP_STATE_DISABLED = apStateOffset + 1;
        WIFI_AP_STATE_ENABLING = apStateOffset + 2;
        WIFI_AP_STATE_ENABLED = apStateOffset + 3;
        WIFI_AP_STATE_FAILED = apStateOffset + 4;

        Log.d(TAG, "getWifiAPState.state " + (wifiApState == WIFI_AP_STATE_UNKNOWN ? "UNKNOWN" : WIFI_STATE_TEXTSTATE[wifiApState - apStateOffset]));
        return wifiApState;
    }

    class SetWifiAPTask extends AsyncTask<Void, Void, Void>
    {
    	boolean mMode;
    	String mSsid;
    	String mPass;
    	
    	public SetWifiAPTask(boolean wifiAPMode, String Ssid, String Pass, Context ctx)
    	{
    		mMode = wifiAPMode;
    		mSsid = Ssid;
    		mPass = Pass;
    	}
    	
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onPostExecute(Void result)
        {
        	super.onPostExecute(result);
        	// Runs on the UI thread once the switch finishes, which lets Enable or Disable start a
        	// new task.
        	mWifiAsyncTask = null;
        }

        @Override
        protected Void doInBackground(Void... params) 
        {
        	setWifiApEnabled(mMode,mSsid,mPass);
        	return null;
        }
    }
    
    class SetCamWifiAPDetails extends AsyncTask<Void, Void, Void>
    {
    	String mIPAddress;
    	String mURL;
    	
    	public SetCamWifiAPDetails(String ipAddress)
    	{
    		mIPAddress = ipAddress;
    		mURL = "http://"+mIPAddress+"/cgi-bin/api/settings/cloud";
    	}
    	
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onPostExecute(Void result)
        {
        	super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... params) 
        {
        	Log.i(TAG,"Trying to download cloud settings");
        	String xmlPre = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<CameraSettings>\r\n<Section name=\"Alert_Email_Mobile_AP_Setup\">\r\n<Personal_Hotspot_AP_Name-Wifi_SSID>";
        	String xmlMid = "</Personal_Hotspot_AP_Name-Wifi_SSID>\r\n<WiFi_Password>world1</WiFi_Password>\r\n</Section>\r\n</CameraSettings>";
        	// htmlEncode escapes characters such as < and &, so the SSID cannot break the XML
        	// element around it.
        	String xmlFinal = xmlPre + TextUtils.htmlEncode(mSsid) + xmlMid;
        	int response = postUrl(mURL, xmlFinal);
			// The password request is sent only if the SSID request returned 200. Any other
			// status, including -1 from postUrl, stops here.
			if (response != HttpStatus.SC_OK)
				Log.e(TAG,"Failed to set AP SSID "+response);
			else
        	{
				xmlPre = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<CameraSettings>\r\n<Section name=\"Alert_Email_Mobile_AP_Setup\">\r\n<WiFi_Password>";
				xmlMid = "</WiFi_Password>\r\n</Section>\r\n</CameraSettings>";
				xmlFinal = xmlPre + TextUtils.htmlEncode(mPass) + xmlMid;
				response = postUrl(mURL, xmlFinal);
				if (response != HttpStatus.SC_OK)
					Log.e(TAG,"Failed to set AP Password"+response);
			}

        	return null;
        }
    }
    
	// post a string to the server url
	private int postUrl(String URL,String xmlPayload)
	{
		String locale_code = Locale.getDefault().toString();
		HttpClient httpclient = Helpers.getNewHttpClient();
		// The default locale is passed as a query parameter, for example "?locale=en_US".
		HttpPost httppost = new HttpPost(URL + "?locale=" + locale_code);
		try
		{
			httppost.setEntity(new StringEntity(xmlPayload, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			return response.getStatusLine().getStatusCode();
		}
		catch (ClientProtocolException e)
		{		
			e.printStackTrace();
		}
		catch (IOException e)
		{		
			e.printStackTrace();
		}
		// Reached only after a protocol or I/O error, so callers get -1, which never matches an
		// HTTP status.
		return -1;
	}
}
