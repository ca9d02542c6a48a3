/*
 * Finds nearby Wi‑Fi access points whose SSID starts with a configured prefix and connects the
 * device to one of them, either at once or after the user picks it in a dialog. One shared
 * instance, made by getInstance, registers its receivers on the application context. Connect
 * enables Wi‑Fi, registers the scan receiver and starts a scan. Scan results then either connect
 * directly or open a selector, which hands the chosen index to m_apSelected through an in-package
 * broadcast and the fields m_apIndex and m_password. Supplicant and network-state receivers start
 * new scans while scanning is active, and on an authentication error they broadcast a failure and
 * remove the last network used.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WifiController
{
	protected static final String TAG = "WifiController";
	
	/**
	 * Action sent by the selector to m_apSelected; the receiver reads m_apIndex, not the "APIndex"
	 * extra.
	 */
	public static final String WIFI_AP_SELECTION_BROADCAST = "wifiApSelectionBroadcast";
	/**
	 * Sent by m_apStateChanged when the supplicant reports an authentication error; no receiver
	 * for it is registered in this class.
	 */
	public static final String WIFI_AP_AUTHENTICATION_FAIL = "wifiApAuthenticationFail";
	
	/**
	 * Security classes from both getSecurity overloads; a saved configuration matches a scanned AP
	 * only when both give the same class.
	 */
	public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;
	
	/**
	 * Cleared by Cleanup so the next getInstance builds and registers a fresh controller.
	 */
	private static WifiController instance = null;
	
	/**
	 * Empty means every scanned AP is kept; otherwise an SSID must start with it,
	 * case-sensitively.
	 */
	private String m_apPrefix = "";
	/**
	 * When non-empty, a single matching AP is joined without a dialog, and a choice in the
	 * selector skips the password prompt.
	 */
	private String m_defaultPass = "";
	/**
	 * Password that m_apSelected passes to ConnectToAp; the selector sets it before sending the
	 * selection broadcast.
	 */
	private String m_password = "";
	
	private WifiManager m_wifiman = null;
	
	/**
	 * Replaced on each scan callback, so the index chosen in the dialog is resolved against the
	 * latest filtered list.
	 */
	private ArrayList<ScanResult> m_wifiAp;
	
	/**
	 * Backing list of the open selector's adapter; later scans refill this same object so the
	 * adapter sees the change.
	 */
	private ArrayList<String> m_apList;
	private ArrayAdapter<String> m_apAdapter;
	
	/**
	 * Written by the dialog click handler and read by m_apSelected.
	 */
	private volatile int m_apIndex;
	
	/**
	 * Set just before each selection broadcast and cleared by m_apSelected, so each broadcast
	 * leads to at most one connection attempt.
	 */
	private volatile boolean m_apSelectionPending = false;
	
	private EditText m_txtPass;
	
	/**
	 * Kept so the password prompt's OK button can also close the selector.
	 */
	private DialogInterface m_selectorDialog;
	
	private AlertDialog m_wifiDialog;
	
	/**
	 * Application context used for receivers, system services and broadcasts; m_Actcontext is only
	 * used to build dialogs and get the input method service.
	 */
	public Context m_context = null;
	public Context m_Actcontext = null;
	
	/**
	 * Set by Disconnect and cleared by Connect; while true, selection broadcasts and scan results
	 * are ignored.
	 */
	private volatile boolean m_stop = false;
	
	/**
	 * Tracks whether m_scanResults is registered, so register and unregister stay paired; Android
	 * throws when unregistering a receiver that is not registered.
	 */
	private volatile boolean m_scanRegistered = false;
	/**
	 * Tells the state-change receivers whether to start another scan.
	 */
	private boolean m_scanStarted = false;
	
	/**
	 * Network id last passed to enableNetwork, or -1; it can be a saved configuration that was
	 * reused, and m_apStateChanged removes it on an authentication error.
	 */
	private int m_lastWifiCfgId = -1;
	
		
    private BroadcastReceiver m_apSelected = new BroadcastReceiver()
    {
		@Override 
		public void onReceive(Context ctx, Intent intent)
		{
			if(!m_stop)
			{
				if(!m_apSelectionPending)
				{
					Log.i(TAG, "m_apSelected : No AP selection pending");
					return;
				}
				// Cleared before connecting, so a repeated broadcast is logged and dropped.
				m_apSelectionPending = false;
				Log.d(TAG, "Access point index selected <" + m_apIndex + ">  Connecting to AP <" + m_wifiAp.get(m_apIndex).SSID + ">");
				ConnectToAp(m_wifiAp.get(m_apIndex), m_password);
			}
			else
			{
				Log.i(TAG, "m_apSelected : Stop detected");
			}
		}		
    };

	private BroadcastReceiver m_scanResults = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			Log.i(TAG, "Scan result callback");						
			boolean criteriaMet = false;
			// A new list each callback, so the list the open dialog was built from is not changed
			// under it.
			ArrayList<ScanResult> wifiAP = new ArrayList<ScanResult>();
			wifiAP.clear();
				
			if(!m_stop)
			{
				List<ScanResult> scanResults = m_wifiman.getScanResults();
				for( ScanResult result : scanResults) 
				{
					// Example: with prefix "CAM", "CAM_01" is kept and "Home" is dropped.
					if(m_apPrefix.length() >= 1)
					{
						criteriaMet = result.SSID.startsWith(m_apPrefix);
						if(criteriaMet)
						{
							wifiAP.add(result);
						}
					}
					else
					{
						wifiAP.add(result);
					}
				}
					
				m_wifiAp = wifiAP;
				
				// Example: default password "abc12345" with one match connects directly, two
				// matches open the selector, and none rescans; with no default password even one
				// or zero matches go to the selector rather than rescanning.
				if((m_defaultPass.length() == 0) || (wifiAP.size() > 1))
				{
					// The dialog is built in a runnable posted to the main looper, after this
					// callback returns.
					Handler mainHandler = new Handler(Looper.getMainLooper());
					final ArrayList<ScanResult> tempAp = m_wifiAp;
					
					// Only one selector at a time; if it is already showing, its list is refreshed
					// in place.
					if((m_wifiDialog == null) || (!m_wifiDialog.isShowing()))
					{
						mainHandler.post(new Runnable()
						{
					        @Override
					        public void run()	
					        {
					            // Update on UI thread goes here
								ShowAPSelector(tempAp);
					        }
						});
					}
					else
					{
						// These stay null until ShowAPSelector has run, so the refresh is skipped
						// then.
						if((m_apList != null) && (m_apAdapter != null))
						{
							final ArrayList<String> apList;
							apList = new ArrayList<String>();
												
							for (ScanResult scan : tempAp)
							{
								apList.add(scan.SSID);
							}
							
							Log.i(TAG, "Updating AP datasets");
							// Clear and addAll keep the list object the adapter holds; assigning a
							// new list would leave the dialog showing the old entries.
							m_apList.clear();
							m_apList.addAll(apList);
							m_apAdapter.notifyDataSetChanged();
						}
						else
						{
							Log.i(TAG, "Dialog parameters null (dialog loading?)");
						}
					}
				}
				else if(wifiAP.size() == 1) // If there is only 1 wifi AP, then just connect without asking the user
				{
					Log.d(TAG, "Only 1 matching AP found.  Connecting to <" + wifiAP.get(0).SSID + ">");

					if((m_wifiDialog != null) && m_wifiDialog.isShowing())
					{
						Log.i(TAG, "AP selection dialog currently open.  Closing");
						m_wifiDialog.dismiss();
					}
					
					// Unregistering first keeps later scan results from starting a second
					// connection.
					StopScanListener();
					ConnectToAp(wifiAP.get(0), m_defaultPass);
				}
				else
				{
					Log.i(TAG, "No APs found.  Re-scanning");
					// Results return through this receiver, so scanning repeats until a match
					// appears or Disconnect sets m_stop.
					StartWifiScan();
				}
			}
			else
			{
				Log.i(TAG, "m_scanResults : Stop detected");
			}
		}
	};
	
    /**
     * getWifiApState is looked up by reflection; any failure leaves state at 0 and the method
     * returns false.
     */
    public static boolean IsWifiAPMode(Context ctx)
    {
    	int state = 0;
     	boolean result = false;
    	WifiManager wifiAPManager = null;
    	
		wifiAPManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    	 
    	Log.i(TAG, "IsWifiAPMode");

    	try
		{
			Method method = wifiAPManager.getClass().getMethod("getWifiApState");
			state = (Integer) method.invoke(wifiAPManager);
		}
		catch(Exception e)
    	{
			Log.e(TAG, "Reflection exception: getWifiApState");
    		e.printStackTrace();
    	}

    	// Some platforms report the AP state offset by 10
    	if(state >= 10)
    	{
    		state -= 10;
    	}
    	// Example: a reported 13 becomes 3 and gives true; 11 becomes 1 and gives false.
    	if(state == 3)
    	{
    		Log.i(TAG, "IsWifiAPMode: AP mode");
    		result = true;
    	}
    	else
    	{
    		Log.i(TAG, "IsWifiAPMode: Normal mode");
    	}
    	
    	return result;
    }
    
    /**
     * Makes a blocking HTTP GET to a fixed web address, with a 2000 ms connect timeout and a 3000
     * ms socket read timeout, and returns false only when the request throws.
     */
    public static boolean CheckInternetConnection()
    {
    	boolean result = false;
    	
        HttpGet httpGet = new HttpGet("http://www.google.com");
        
        HttpParams httpParameters = new BasicHttpParams();
    	
        int timeoutConnection = 2000;
    	
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        
    	int timeoutSocket = 3000;
    	
    	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
    	
    	DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
    	
    	try
    	{
    		Log.i(TAG, "Checking network connection...");
    		// Any response, including an error status, counts as connected because only the
    		// exception paths leave result false.
    		httpclient.execute(httpGet);
            result = true;
            Log.i(TAG, "Connection OK");
        }
    	catch (ClientProtocolException e)
    	{
        	e.printStackTrace();
        }
    	catch(IOException e)
    	{
        	e.printStackTrace();
    	}
    	finally
    	{
    		// Runs on success and failure alike, releasing the client's connections.
    		httpclient.getConnectionManager().shutdown();
    	}
    	if(result == false)
    	{
    		Log.i(TAG, "Connection unavailable");
    	}
    	
    	return result;
    }
    
	private WifiController() 
	{
	}

	/**
	 * Fetches the WifiManager again on each call; it only asks to enable Wi‑Fi when it is off and
	 * not already turning on, and enabling completes asynchronously.
	 */
	private void EnableWifi()
	{
		m_wifiman = (WifiManager)m_context.getSystemService(Context.WIFI_SERVICE);
	    
		if(!m_wifiman.isWifiEnabled() == true)
	    {
			Log.d(TAG,"Wifi is currently disabled.  Enabling.");
			
	    	if(m_wifiman.getWifiState() != WifiManager.WIFI_STATE_ENABLING)
	    	{
	    		m_wifiman.setWifiEnabled(true);
	    	}
	    }
	}
	
	private void InitialiseWifi()
	{
		// Receivers are registered before Wi‑Fi is enabled so no state broadcast from the start-up
		// is missed.
		RegisterListeners();				
		EnableWifi();
	}
	
	/**
	 * The first call, or the first after Cleanup, fixes the application context used for every
	 * receiver. Later calls only replace the activity context that dialogs are built with.
	 */
	public static WifiController getInstance(Context appCtx, Context actCtx) 
	{
		if(instance == null)
		{
			instance = new WifiController();
			instance.m_context = appCtx;
			instance.InitialiseWifi();
		}
			
		instance.m_Actcontext = actCtx;
			
		return instance;
	}
	
	/**
	 * Returns -1 only when no application context is set; m_stop is cleared before the scan starts
	 * so its results are not ignored.
	 */
	public int Connect()
	{
		int result = 0;
		
		if(m_context == null)
		{
			Log.e(TAG,"Activity context = null");
			result = -1;
		}
		else
		{
			DisconnectFromAp();
			EnableWifi();
			StartScanListener();
			m_stop = false;
			StartWifiScan();
		}
		return result;
	}
	

	/**
	 * The scan receiver is removed before m_stop is set, so no new scan result can start a
	 * connection; saved network configurations are left in place.
	 */
	public int Disconnect()
	{
		int result = 0;
		
		if(m_context == null)
		{
			Log.e(TAG,"Activity context = null");
			result = -1;
		}
		else
		{
			StopScanListener();
			m_stop = true;
			DisconnectFromAp();
		}
		
		return result;
	}
	
	/**
	 * DeregisterListeners has already removed the scan receiver, so the StopScanListener inside
	 * Disconnect finds the flag false and does nothing.
	 */
	public int Cleanup()
	{
		DeregisterListeners();
		Disconnect();
		// The next getInstance makes a new controller, which registers its listeners again.
		instance = null;
		
		return 0;
	}
	
	public void SetApPrefix(String AP_prefix)
	{
		m_apPrefix = AP_prefix;
	}
	
	public void setDefaultPassword(String password)
	{
		m_defaultPass = password;
	}
	
	/**
	 * PSK is checked first, then EAP or 802.1X; otherwise the network counts as WEP only if its
	 * first key slot is set.
	 */
	private int getSecurity(WifiConfiguration config) 
	{
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) 
        {
            return SECURITY_PSK;
        }
        if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) 
        {
            return SECURITY_EAP;
        }
        
        return (config.wepKeys[0] != null) ? SECURITY_WEP : SECURITY_NONE;
        
    }

	/**
	 * Substring tests on the capabilities text, with WEP tested first; for example
	 * "[WPA2-PSK-CCMP][ESS]" gives SECURITY_PSK and "[WPA2-EAP-CCMP]" gives SECURITY_EAP.
	 */
	private int getSecurity(ScanResult result) 
	{
        if (result.capabilities.contains("WEP")) 
        {
            return SECURITY_WEP;
        } 
        else if (result.capabilities.contains("PSK")) 
        {
            return SECURITY_PSK;
        } 
        else if (result.capabilities.contains("EAP")) 
        {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }
	
	private WifiConfiguration CheckExistingWifiConfig(ScanResult ap)
	{
		WifiConfiguration result = null;
		
		List<WifiConfiguration> configured = m_wifiman.getConfiguredNetworks();
		
		for(WifiConfiguration config : configured)
		{
			String existingSSID = config.SSID;
			// Saved configurations hold the SSID in double quotes, so the scanned name is quoted
			// before the case-insensitive compare; the first match with the same security class
			// wins, and null means none.
			String newSSID = "\"" + ap.SSID + "\"";
			
			if((existingSSID != null) && existingSSID.equalsIgnoreCase(newSSID))
			{
				// SSID match.  Now checking security parameter
				if(getSecurity(ap) == getSecurity(config))
				{
					result = config;
					Log.i(TAG, "Matching SSID and security parameter found");
					break;
				}
				else
				{
					Log.e(TAG, "Matching SSID found but security parameter does not match");
				}
			}
		}
		
		return result;
	}
	
	private Boolean DisconnectFromAp()
	{
		return m_wifiman.disconnect();
	}
	
	/**
	 * Reuses a matching saved configuration or adds a new one, then asks the framework to join it;
	 * enableNetwork with true disables the other networks. Returns false when adding fails.
	 */
	private Boolean ConnectToAp(ScanResult ap, String pass)
	{
		WifiConfiguration wifiConfig = null;
		boolean reply = false;
		
		// Reset first so a failed add leaves -1 rather than an older id.
		m_lastWifiCfgId = -1;
		
		wifiConfig = CheckExistingWifiConfig(ap);
		if(wifiConfig == null)
		{
			Log.d(TAG, "Existing wifi config not found.  Creating a new one <" + ap.SSID + ">");
			m_lastWifiCfgId = AddWifiNetwork(ap.SSID, pass);
			if(m_lastWifiCfgId < 0)
			{
				Log.e(TAG, "Failed to add wifi network!");
				return false;
			}
		}
		else
		{
			Log.d(TAG, "Existing wifi config FOUND!");
			m_lastWifiCfgId = wifiConfig.networkId;
		}										
		m_wifiman.disconnect();
		reply = m_wifiman.enableNetwork(m_lastWifiCfgId, true);
		
		return reply;
	}
	
	/**
	 * Builds a WPA/WPA2 pre-shared-key configuration whatever the AP's security, quoting SSID and
	 * key, and returns the new network id from addNetwork.
	 */
	private int AddWifiNetwork(String ssid, String pass)
	{
    	WifiConfiguration wifiConfig = new WifiConfiguration();
    	wifiConfig.SSID = "\"" + ssid + "\"";
    	wifiConfig.preSharedKey = "\"" + pass + "\"";
        
        wifiConfig.status = WifiConfiguration.Status.ENABLED;
        
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
           
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
           
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);

        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);      
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        
        return m_wifiman.addNetwork(wifiConfig);
	}
	
	private boolean DelWifiNetwork(int netId)
	{
		return m_wifiman.removeNetwork(netId);
	}
	
	private void StartWifiScan()
	{
		// Results arrive asynchronously through m_scanResults, and only while it is registered.
		m_wifiman.startScan();
	}
	
	
	/**
	 * Builds a non-cancelable single-choice list of the SSIDs; a tap broadcasts the selection at
	 * once when a default password is set or a saved configuration exists, and otherwise asks for
	 * a password first.
	 */
	private void ShowAPSelector(ArrayList<ScanResult> aps)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(m_Actcontext);
		builder.setTitle(R.string.wifi_ap_cameras_found); 
		builder.setCancelable(false);
		
		m_apList = new ArrayList<String>();
					
		for (ScanResult scan : aps)
		{
			m_apList.add(scan.SSID);
		}
		
		m_apAdapter = new ArrayAdapter<String>(m_Actcontext, android.R.layout.simple_spinner_dropdown_item, m_apList);
		
		// The button also closes the dialog, so the next scan result finds no dialog showing and
		// opens a new one.
		builder.setNegativeButton("Refresh", new AlertDialog.OnClickListener() 
		{
	       @Override
	       public void onClick(DialogInterface dialog, int which) 
	       { 
	    	   Log.i(TAG, "Refreshing AP list");
	    	   m_wifiman.startScan();
	       }
		});

		// Returning true consumes every key; Back stops the scan receiver and closes the selector.
		builder.setOnKeyListener(new AlertDialog.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					StopScanListener();
					dialog.dismiss();
				}
				return true;
			}
		});
		
		// Item 0 is only pre-checked; nothing happens until the user taps an item.
		builder.setSingleChoiceItems(m_apAdapter, 0, 
			   new DialogInterface.OnClickListener() 
			   {
					public void onClick(DialogInterface dialog, int which) 
					{				
						// The 'which' argument contains the index position of the selected item
						Log.d(TAG, "Selected AP index: " + which);
						m_selectorDialog = dialog;
						m_apIndex = which;
						
						if(m_defaultPass.length() == 0)
						{
							
							WifiConfiguration wifiConfig = CheckExistingWifiConfig(m_wifiAp.get(m_apIndex));
							
							if(wifiConfig == null)
							{
								Log.i(TAG, "Existing wifi config not found.  Need password");

								AlertDialog.Builder alert = new AlertDialog.Builder(m_Actcontext);

								alert.setTitle("AP Password");

								m_txtPass = new EditText(m_Actcontext);
								//change edit text the password mode

								m_txtPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
								
								m_txtPass.setOnKeyListener(new View.OnKeyListener()
								{
									@Override
									public boolean onKey(View v, int keyCode, KeyEvent event) 
									{
										if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
										{        

											// hide virtual keyboard
											InputMethodManager imm =  (InputMethodManager)m_Actcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
											imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
										}		
										return false;
									}
								});										

								alert.setView(m_txtPass);

								alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int whichButton) 
									{										
										String pass = m_txtPass.getText().toString();

										Log.d(TAG, "Password entered");
										// Under 8 characters nothing is stored or sent; the prompt
										// still closes and the selector stays open for another
										// choice.
										if(pass.length() >= 8)
										{
											// Stored before the broadcast because m_apSelected
											// reads it when connecting.
											m_password = pass;										
											StopScanListener();
											dialog.dismiss();												
											m_selectorDialog.dismiss();
											
											Intent tmpIntent = new Intent(WifiController.WIFI_AP_SELECTION_BROADCAST);
											tmpIntent.putExtra("APIndex", m_apIndex);
											// Limits delivery to this application's own receivers.
											tmpIntent.setPackage(m_context.getPackageName());
											// Set before sending so m_apSelected sees it as
											// pending.
											m_apSelectionPending = true;
											m_context.sendBroadcast(tmpIntent);	    															
										}
										// Hide virtual keyboard
										InputMethodManager imm =  (InputMethodManager)m_Actcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(m_txtPass.getWindowToken(), 0); 									}
								});

								alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
								{
									public void onClick(DialogInterface dialog, int whichButton) 
									{
										Log.d(TAG, "Password: Cancelled");
										// Hide virtual keyboard
										InputMethodManager imm =  (InputMethodManager)m_Actcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(m_txtPass.getWindowToken(), 0); 																		}
								});

								alert.show();
							}
							else
							{
								// m_password is left unchanged here; ConnectToAp will find the
								// same saved configuration and not use the password.
								Log.i(TAG, "Existing wifi config found.  Trying to connect");
								
								StopScanListener();
								
								Intent tmpIntent = new Intent(WifiController.WIFI_AP_SELECTION_BROADCAST);
								tmpIntent.putExtra("APIndex", m_apIndex);
								tmpIntent.setPackage(m_context.getPackageName());
								m_apSelectionPending = true;
								m_context.sendBroadcast(tmpIntent);	    						
	    						
								dialog.dismiss();
							}
						}
						else
						{
							// If no saved configuration exists, ConnectToAp adds one with this
							// default password.
							m_password = m_defaultPass;
							
							Intent tmpIntent = new Intent(WifiController.WIFI_AP_SELECTION_BROADCAST);
							tmpIntent.putExtra("APIndex", m_apIndex);
							tmpIntent.setPackage(m_context.getPackageName());
							m_apSelectionPending = true;
							m_context.sendBroadcast(tmpIntent);	    						
							
							StopScanListener();							
							dialog.dismiss();
						}
					}  
		});
			
		m_wifiDialog = builder.create();
		m_wifiDialog.show();
	}
		
	/**
	 * Must be paired with DeregisterListeners; the three fixed receivers stay registered until
	 * Cleanup.
	 */
	private void RegisterListeners()
	{
		StartScanListener();
	    m_context.registerReceiver(m_apSelected, new IntentFilter(WIFI_AP_SELECTION_BROADCAST));
		m_context.registerReceiver(m_apStateChanged,  new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
		m_context.registerReceiver(m_nwStateChanged,  new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}
	
	/**
	 * m_scanStarted is set on every call, but the receiver is registered only once.
	 */
	private void StartScanListener()
	{
		m_scanStarted = true;
		
		if(m_scanRegistered == false)
		{
			m_scanRegistered = true;
	    	m_context.registerReceiver(m_scanResults, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
	}
	
	/**
	 * m_scanStarted is cleared on every call, but the receiver is unregistered only if it was
	 * registered.
	 */
	private void StopScanListener()
	{
		m_scanStarted = false;
		
		if(m_scanRegistered == true)
		{
			m_scanRegistered = false;
			m_context.unregisterReceiver(m_scanResults);
		}
	}
	
	private void DeregisterListeners()
	{
		StopScanListener();
		m_context.unregisterReceiver(m_apSelected);
		m_context.unregisterReceiver(m_apStateChanged);
		m_context.unregisterReceiver(m_nwStateChanged);
	}
	
	
	
	/**
	 * Logs the new supplicant state, handles an authentication error, then starts another scan if
	 * scanning is active; it does not check m_stop.
	 */
	private BroadcastReceiver m_apStateChanged = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context ctx, Intent intent) 
		{
          	Intent tmpIntent;
          	Log.d(TAG, "SUPPLICANT_STATE_CHANGED_ACTION");
          	SupplicantState supl_state = ((SupplicantState)intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE));
          	
          	switch(supl_state) 
          	{
              	case ASSOCIATED:
              		Log.d(TAG, "Wifi associated to AP");
              		break;
              	case DISCONNECTED:
              	case DORMANT:
              	case INACTIVE:
              	case INVALID:
              		Log.d(TAG, "Wifi disconnected from AP");
              		break;
              	default:
              		Log.d(TAG, "NW unknown: " + supl_state.toString());
          	}

          	// The error extra is read with -1 as the default, so the failure branch runs only when
          	// the broadcast carries ERROR_AUTHENTICATING.
          	int supl_error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);

          	if(supl_error == WifiManager.ERROR_AUTHENTICATING) 
          	{          		
          		Log.e(TAG, "Failed to authenticate.");
          		
              	tmpIntent = new Intent(WifiController.WIFI_AP_AUTHENTICATION_FAIL);
          	    m_context.sendBroadcast(tmpIntent);	    		
          	    
          	    // When no network was joined here the id is -1, removal fails and is only logged.
          	    if(!DelWifiNetwork(m_lastWifiCfgId))
          	    {
          	    	Log.e(TAG, "Failed to remove wifi network");
          	    }
          	}
          	// Each supplicant change starts a new scan while the scan receiver is active, so the
          	// selector list keeps refreshing.
          	if(m_scanStarted)
          	{
          		m_wifiman.startScan();
          	}
		}
	};
    
	/**
	 * Logs connection changes and, like m_apStateChanged, starts another scan while scanning is
	 * active.
	 */
	private BroadcastReceiver m_nwStateChanged = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context ctx, Intent intent) 
		{
          	Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION");

          	NetworkInfo nwinf = ((NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
          	if (nwinf.isConnected()) 
          	{
          		Log.d(TAG, "Wifi connected to a network (AP)!");
          	} 
          	else 
          	{
          		NetworkInfo.State state = nwinf.getState();
          		if (state == NetworkInfo.State.DISCONNECTED || state == NetworkInfo.State.DISCONNECTING) 
          		{
          			Log.d(TAG, "Wifi disconnected(ing) from network");
          		}
          	}
          	if(m_scanStarted)
          	{
          		m_wifiman.startScan();
          	}
		}
	};	
}
