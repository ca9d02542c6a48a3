/*
 * Static helpers shared across the app: a level-filtered debug logger, a large-screen check, a
 * network connectivity check and a CPU-information probe. The debug level is process-wide static
 * state and starts at KVIDEO_DEBUG_NONE.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class KUtils
{
	private static final String TAG = "KUtils";
	public static final int NETWORK_CAMERA = 1;
	public static final int NETWORK_CAMERA_INTERNET = 2;
	public static final int NETWORK_INTERNET = 3;
	public static final int NETWORK_NONE = 4;
	

	public static final int KVIDEO_DEBUG_ERROR = 1;
	public static final int KVIDEO_DEBUG_WARNING = 2;
	public static final int KVIDEO_DEBUG_VERBOSE = 3;
	public static final int KVIDEO_DEBUG_NONE = 4;
	private static int kvideoDebugLevel = KVIDEO_DEBUG_NONE;
	private static boolean DEBUG = false;
    public static void kvideoSetDebugLevel(int debugLevel) {
    	kvideoDebugLevel = debugLevel;
    }
    public static void KVIDEO_DEBUG(int level, String tag, String debug) {
    	// A message prints when the configured level is at most the message's own level. With the
    	// default NONE (4) nothing prints. After setting WARNING (2), only VERBOSE (3) and WARNING
    	// (2) messages pass, and ERROR (1) is dropped.
    	if (kvideoDebugLevel <= level) { 
    		Log.i(tag, debug);
    	}
    }
	public static boolean hasLargeDisplay(Context context) {
	   // Retrieve screen size from configuration
	   // see if we have large display
	   int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	   // Masking keeps only the size bits, so both LARGE and XLARGE screens count as large.
	   return (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	public static int supportedVideoStreams()
	{
		String result = "";
		try {
			String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
			ProcessBuilder processBuilder = new ProcessBuilder(DATA);
			Process process = processBuilder.start();
			InputStream inputStream = process.getInputStream();
			byte[] buffer = new byte[1024];
			int count;
			// Reads the command's output in 1024-byte chunks until end of stream; on an
			// IOException the text gathered so far is still logged below.
			while((count = inputStream.read(buffer))!=-1){
				result = result + new String(buffer, 0, count);
			}
			inputStream.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, result);
		// Right now simply return 1 until we parse and determine max streams
		// supported based on the CPU information.
		return 1;
	}
	public static boolean connectedToNetwork(Context context) {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
	    for (int i=0;i<netInfo.length;i++) {
	    	KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "network info: " + netInfo[i].toString());	    	
	    }
	    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    // The earlier loop only logs every network; the answer depends solely on the active one,
	    // and is false when there is none.
	    return (activeNetInfo != null && activeNetInfo.isConnected());
	}
}
