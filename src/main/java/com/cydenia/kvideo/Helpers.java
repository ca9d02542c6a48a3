/*
 * Static helpers for a video client. They provide a modal message dialog, HTTP commands sent to a
 * server at a caller-given base URL, paths and deletion for a local video and thumbnail pair, and
 * lookup of the device's Wi-Fi IP address. The two network commands each run on a new thread and
 * report back through the abstract listener classes at the bottom, which are invoked on that
 * thread. getIPAddress relies on getFirstNetworkInterface. That method chooses an interface in one
 * of two ways, depending on whether isWifiAPMode reports hotspot mode, and in hotspot mode it
 * reads interface names from /proc/net/wireless.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Helpers 
{
	/**
	 * The extension strings also act as selectors in getFileForName, which picks the Movies or
	 * Pictures folder by comparing against them.
	 */
	public static final String EXT_MP4 = ".mp4";
	public static final String EXT_JPG = ".jpeg";
	
	private static final String TAG = "Helpers";
	private static boolean DEBUG = true;

	/**
	 * The dialog cannot be dismissed with back or by touching outside; only the positive button
	 * closes it. It must be shown from the UI thread.
	 */
	public static void showPopup(Context context, String title, String message, String ok)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// set title
		alertDialogBuilder.setTitle(title);
		// set dialog message
		alertDialogBuilder
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(ok,new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog,int id) 
			{
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * Sends DELETE to baseURL/api/video/delete/name on a new thread and returns at once. name is
	 * appended as is, so characters that are not valid in a URL path reach the server unencoded.
	 * callback runs on the worker thread, so any UI work inside it must be posted back to the main
	 * thread.
	 */
	public static void deleteNetworkFileForName(final String baseURL, final String name, final OnDeleteFinishedListener callback)
	{
		Runnable run = new Runnable()
		{
			@Override
			public void run() 
			{
				URL url;
				HttpURLConnection urlConnection = null;
				try 
				{
					url = new URL(baseURL + "/api/video/delete/" + name);
					
					if(DEBUG)Log.i(TAG, "Deleting at url: " + url);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("DELETE");
					
					// Called after the method is set and before connect(), because connection
					// settings cannot change once connected. It is the call that can throw the key
					// and algorithm exceptions caught below.
					SSLTrustModifier.relaxHostChecking(urlConnection);

					// Only the read wait is limited, to 3 seconds; connecting uses the platform
					// default timeout.
					urlConnection.setReadTimeout(3000);
					urlConnection.connect();

					// getResponseCode reads the status line. Only 200 counts as success, so other
					// 2xx codes such as 204 report failure.
					if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						callback.OnDeleteFinished(true);
					}
					else
					{
						if(DEBUG)Log.i(TAG, "Failed delete, response code " + String.valueOf(urlConnection.getResponseCode()));
						callback.OnDeleteFinished(false);
					}
				}
				catch (MalformedURLException e) 
				{
					if(DEBUG)Log.i(TAG, "Malformed URL");
					callback.OnDeleteFinished(false);
				}
				catch(ProtocolException e)
				{
					if(DEBUG)Log.i(TAG, "Protocol exception deleting video " + name);
					if(DEBUG)e.printStackTrace();
					callback.OnDeleteFinished(false);
				}
				catch (IOException e) 
				{
					if(DEBUG)Log.i(TAG, "IOException");
					if(DEBUG)e.printStackTrace();
					callback.OnDeleteFinished(false);
				} 
				catch (KeyManagementException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
				}
				catch (KeyStoreException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// disconnect runs on every path, including after exceptions, so the connection
					// is closed whatever the outcome.
					if(urlConnection != null)
						urlConnection.disconnect();
				}
			}
		};
		Thread th = new Thread(run);
		th.start();
	}
	
	/**
	 * Same pattern as deleteNetworkFileForName, but a GET to baseURL/api/remote/stop. Success
	 * again means exactly HTTP 200, reported on the worker thread.
	 */
	public static void sendStopRecording(final String baseURL, final OnSentCommandListener callback)
	{
		Runnable run = new Runnable()
		{
			@Override
			public void run() 
			{
				URL url;
				HttpURLConnection urlConnection = null;
				try 
				{
					url = new URL(baseURL + "/api/remote/stop");
					
					if(DEBUG)Log.i(TAG, "Sending command: " + url);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					
					SSLTrustModifier.relaxHostChecking(urlConnection);

					urlConnection.setReadTimeout(3000);
					urlConnection.connect();

					if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						callback.OnSentCommand(true);
					}
					else
					{
						if(DEBUG)Log.i(TAG, "Failed to stop recording, response code " + String.valueOf(urlConnection.getResponseCode()));
						callback.OnSentCommand(false);
					}
				}
				catch (MalformedURLException e) 
				{
					if(DEBUG)Log.i(TAG, "Malformed URL");
					callback.OnSentCommand(false);
				}
				catch(ProtocolException e)
				{
					if(DEBUG)Log.i(TAG, "Protocol exception stopping recording");
					if(DEBUG)e.printStackTrace();
					callback.OnSentCommand(false);
				}
				catch (IOException e) 
				{
					if(DEBUG)Log.i(TAG, "IOException");
					if(DEBUG)e.printStackTrace();
					callback.OnSentCommand(false);
				} catch (KeyManagementException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyStoreException e) {
					e.printStackTrace();
				}
				finally
				{
					if(urlConnection != null)
						urlConnection.disconnect();
				}
			}
		};
		Thread th = new Thread(run);
		th.start();
	}

	/**
	 * Deletes the video first, and the thumbnail only if the video went, so a failed video delete
	 * leaves both files. The result reflects only the video: a missing or undeletable thumbnail
	 * still returns true. File.delete also returns false for a missing file, so a name with no
	 * video returns false.
	 */
	public static boolean deleteFileForName(String name)
	{
		boolean success = true;

		File filejpg = getFileForName(name, EXT_JPG);
		File filemp4 = getFileForName(name, EXT_MP4);

		if(!filemp4.delete()) //delete video first
		{
			if(DEBUG)Log.i(TAG, "Failed to delete video file");
			success = false;
		}
		else
		{
			if(!filejpg.delete()) //assuming deleting the video worked, try to delete the thumb
			{
				if(DEBUG)Log.i(TAG, "Failed to delete thumbnail file");
			}
		}

		return success;
	}

	/**
	 * Example: name clip with EXT_MP4 gives Movies/cameraMovies/clip.mp4 in public external
	 * storage, and with EXT_JPG it gives Pictures/cameraMovies/clip.jpeg. Any other extension goes
	 * to cameraMovies at the external storage root. Matching uses equals, so the extension must
	 * match exactly, leading dot included.
	 */
	public static File getFileForName(String name, String filetype)
	{
		File newpath;

		if(filetype.equals(EXT_MP4))
		{
			newpath = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_MOVIES), "cameraMovies");
		}
		else if(filetype.equals(EXT_JPG))
		{
			newpath = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_PICTURES), "cameraMovies");
		}
		else
		{
			newpath = new File(Environment.getExternalStorageDirectory(), "cameraMovies");
		}

		return new File(newpath, name + filetype);
	}

	/**
	 * Creates f's parent folders and then f as an empty file. For a path such as /sdcard/a/b.mp4,
	 * the part after the last separator is cut, giving /sdcard/a. If f already is a directory, it
	 * serves as its own parent.
	 */
	public static boolean createFile(File f)
	{
		File path = f;

		if(DEBUG)Log.i(TAG, "Trying to create file: " + f.getAbsolutePath());

		if(!f.isDirectory())
		{
			String filepath = f.getAbsolutePath();
			filepath = filepath.substring(0, filepath.lastIndexOf(File.separator));
			if(DEBUG)Log.i(TAG, "Substringed to " + filepath);
			path = new File(filepath);
		}

		// mkdirs also returns false when the folders already exist, so its result is only logged
		// and path.exists() decides whether to go on.
		if(!path.mkdirs())
		{
			if(DEBUG)Log.i(TAG, "Failed to create dirs");
		}

		if(path.exists())
		{
			try 
			{
				if(!f.createNewFile())
				{
					if(DEBUG)Log.i(TAG, "File already exists");
				}
				else
				{
					if(DEBUG)Log.i(TAG, "Created the file");
				}

				// Returns true both when the file was created and when it already existed. False
				// comes only from a missing folder or an IOException from createNewFile.
				return true;
			} catch (IOException e) 
			{
				if(DEBUG)Log.i(TAG, "Failed to create the file");
			}
		}
		else
		{
			if(DEBUG)Log.i(TAG, "Failed to create the path");
		}

		return false;
	}
	
	/**
	 * Returns the first non-loopback address of the requested family on the interface
	 * getFirstNetworkInterface picks. It returns an empty string when there is no interface, no
	 * such address, or any exception. Addresses are uppercased, so IPv6 hex digits come back in
	 * capitals.
	 */
	public static String getIPAddress(boolean useIPv4, Context context)
	{
		try 
		{
			NetworkInterface intf = getFirstNetworkInterface(context);

			if(intf != null)
			{
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for(InetAddress addr : addrs) 
				{
					if(!addr.isLoopbackAddress()) 
					{
						String sAddr = addr.getHostAddress().toUpperCase();

						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
						if (useIPv4)
						{
							if (isIPv4) 
								return sAddr;
						}
						else
						{
							if (!isIPv4)
							{
								// Example: FE80::1%WLAN0 becomes FE80::1.
								int delim = sAddr.indexOf('%'); // drop ip6 
								return delim<0 ? sAddr : sAddr.substring(0, delim);
							}
						}
					}
				}
			}
		}
		catch (Exception ex) { } // for now eat exceptions
		return "";
	}
	
	/** Checks the access point state through the hidden getWifiApState method **/
	public static Boolean isWifiAPMode(WifiManager wifi_h)
	{
		// Reads the hotspot state by reflection. Any failure, including a missing method or a
		// state with no matching enum constant, is logged and gives false.
		Boolean isWifiAP = false;
		try
		{
			int tmpState;
			WIFI_AP_STATE ret;
			Method method = wifi_h.getClass().getMethod("getWifiApState");
			ret = WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
			tmpState = (Integer) method.invoke(wifi_h);
	        // Example: a reported 13 becomes 3 and a plain 3 stays 3. A reported 10 is not reduced
	        // and has no constant, so it ends in the catch.
	        if (tmpState > 10)
	            tmpState = tmpState - 10; //normalize states reported with an offset of 10

			// The state number is used as an ordinal, so the order of the WIFI_AP_STATE constants
			// must not change.
			ret = WIFI_AP_STATE.values()[tmpState];

			// Enabling counts as AP mode as well as enabled.
			isWifiAP = (ret == WIFI_AP_STATE.WIFI_AP_STATE_ENABLING ||
					ret == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED);
		}
		catch(Exception e)
		{
			Log.e(TAG, "", e);
			isWifiAP = false;
		}
		
		return isWifiAP;
	}
	
	public static List<String> getInterfaceName() 
	{
		BufferedReader tmpReader = null;
		String tmpLine = "";
		String tmpName = "";
		List<String> interfacesNames = new ArrayList<String>();

		try 
		{
			// The first two lines of /proc/net/wireless are headers. For each later line, the text
			// before the colon is trimmed, so '  wlan0: 0000' yields wlan0. A line with no colon
			// makes substring throw, which returns null like an unreadable file. A file with only
			// headers gives an empty list.
			tmpReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/wireless")));
			// Trash two first lines
			tmpLine = tmpReader.readLine();
			tmpLine = tmpReader.readLine();

			while ((tmpLine = tmpReader.readLine()) != null) 
			{
				tmpName = tmpLine.substring(0, tmpLine.indexOf(':'));
				tmpName = tmpName.trim();

				interfacesNames.add(tmpName);
			}

			tmpReader.close();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}

		return interfacesNames;
	}
	
    /**
     * Picks the Wi-Fi interface. In hotspot mode it walks the names from /proc/net/wireless and
     * returns the first that is not p2p, loopback, point-to-point or virtual, supports multicast,
     * and has a non-loopback IPv4 or IPv6 address. Otherwise it returns the first interface that
     * owns an address equal to the Wi-Fi IP. Returns null when nothing matches.
     */
    public static NetworkInterface getFirstNetworkInterface(Context context) 
    {
    	WifiManager wifi_h = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	int wifiIP = wifi_h.getConnectionInfo().getIpAddress();
    	boolean apMode = Helpers.isWifiAPMode(wifi_h);
    	
    	NetworkInterface tmpIface;
    	int reverseWifiIP = Integer.reverseBytes(wifiIP);
    	
    	if(apMode)
    	{
    		List<String> intfList = getInterfaceName();
    		
    		Log.i(TAG, "Wifi in AP mode");
    		
    		if(intfList == null || intfList.size() <= 0)
    		{
    			Log.i(TAG, "No wifi interfaces found");
    			return null;
    		}
    		
    		//some cases network interfaces may have a link-local usb address 
    		//plus possibly several other addresses. Just check for any IP from
    		//any interface from any key netIface in this list
    		for(String netIface : intfList)
    		{
    			try
    			{
    				tmpIface = NetworkInterface.getByName(netIface);
    				
    				if(tmpIface == null)
    					continue;
    				
    				String tmpName = tmpIface.getName();
    				
    				if(tmpName.contains("p2p") ||
    						tmpIface.isLoopback() ||
    						tmpIface.isPointToPoint() ||
    						tmpIface.isVirtual() ||
    						!tmpIface.supportsMulticast())
    				{
    					continue;
    				}
    				
    				boolean hasIPv4 = false;
    				boolean hasIPv6 = false;
    				List<InetAddress> addrs = Collections.list(tmpIface.getInetAddresses());
    				for(InetAddress addr : addrs)
    				{
    					String sAddr;
    					
    					if(!addr.isLoopbackAddress()) 
    					{
    						sAddr = addr.getHostAddress().toUpperCase();

    						int delim = sAddr.indexOf('%'); //drop ip6 port suffix

    						if(delim != -1)
    							sAddr = sAddr.substring(0, delim);
    						
    						// The flags only move from false to true, so one IPv4 or IPv6 address
    						// anywhere in the list is enough.
    						if(!hasIPv4)
    							hasIPv4 = InetAddressUtils.isIPv4Address(sAddr);
    						
    						if(!hasIPv6)
    							hasIPv6 = InetAddressUtils.isIPv6Address(sAddr);
    					}
    				}
    				
    				if(hasIPv4 || hasIPv6)
    					return tmpIface;
    			}
    			catch(Exception e)
    			{
    				//skip interfaces that cannot be inspected
    			}
    		}
    	}
    	else
    	{
    		try 
    		{
    			List<NetworkInterface> netIfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

    			for(NetworkInterface netIface : netIfaces)
    			{
    				Enumeration<InetAddress> addrs = netIface.getInetAddresses();
    				tmpIface = netIface;

    				while(addrs.hasMoreElements()) 
    				{
    					InetAddress inetAddress = addrs.nextElement();

    					final byte[] addressBytes = inetAddress.getAddress();
    					// IPv6 addresses are 16 bytes, and only their first four are read and
    					// compared here.
    					int ip = byteArrayToInt(addressBytes, 0);

    					if (ip == wifiIP || ip == reverseWifiIP) 	//wifiManager may return the address in either byte order
    					{
    						return tmpIface;
    					}
    				}

    			}
    		}
    		catch(Exception e)
    		{
    			//ignore and report no interface
    		}
    	}

        return null;
    }
    
    public static final int byteArrayToInt(byte[] arr, int offset) 
    {
        if (arr == null || arr.length - offset < 4) 
        {
            return -1;
        }

        int r0 = (arr[offset] & 0xFF) << 24;
        int r1 = (arr[offset + 1] & 0xFF) << 16;
        int r2 = (arr[offset + 2] & 0xFF) << 8;
        int r3 = arr[offset + 3] & 0xFF;

        return r0 + r1 + r2 + r3;
    }
    
    /**
     * Seconds since the Unix epoch: milliseconds divided by 1000 with the fraction dropped, passed
     * through an int before being returned as a long.
     */
    public static long GetUnixTime()
    {
        Calendar cal = Calendar.getInstance();
        long msecs = cal.getTimeInMillis();
        int secs = (int)(msecs / 1000);
        
        return secs;
    }

    /** Allows untrusted SSL certs **/
	public static HttpClient getNewHttpClient() 
	{
	    try 
	    {
	        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
	        // load(null, null) initialises an empty key store, which is handed to
	        // MySSLSocketFactory.
	        trustStore.load(null, null);

	        SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
	        // ALLOW_ALL_HOSTNAME_VERIFIER accepts a certificate on an https connection whatever
	        // host name it names.
	        sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        // The thread-safe connection manager lets one client serve requests from several
	        // threads. Callers shut it down through getConnectionManager() when they are done.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } 
	    catch (Exception e) 
	    {
	        // Any setup failure falls back to a default client with the standard scheme registry.
	        return new DefaultHttpClient();
	    }
	}
	
	/**
	 * isWifiAPMode maps a state number to a constant by ordinal: 0 disabling, 1 disabled, 2
	 * enabling, 3 enabled, 4 failed.
	 */
	public enum WIFI_AP_STATE 
	{
		WIFI_AP_STATE_DISABLING, WIFI_AP_STATE_DISABLED, WIFI_AP_STATE_ENABLING,
		WIFI_AP_STATE_ENABLED, WIFI_AP_STATE_FAILED
	};

	/**
	 * Result callbacks for the network commands. They are invoked on the worker thread that sent
	 * the request, not on the UI thread.
	 */
	public static abstract class OnSentCommandListener
	{
		public abstract void OnSentCommand(boolean success);
	}
	
	public static abstract class OnDeleteFinishedListener
	{
		public abstract void OnDeleteFinished(boolean success);
	}
}
