/*
 * Hosts three pages in a ViewPager that is driven by an action-bar dropdown, and keeps the two
 * selections in step in both directions. An offline flag, set through the splash-screen callbacks,
 * keeps navigation on page 1 or later and greys out the settings menu item. While the activity
 * lives, the emergency downloader service stays bound. The automatic connector service is bound or
 * unbound as the "friendMode" value in the "accountInfo" preferences switches to or away from
 * "friend". Activity results are forwarded to listeners as local broadcasts.
 */
package com.valretor.VicoViewer;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.cydenia.kvideo.CameraSettingsFragment;
import com.cydenia.kvideo.DateTimeFragment;
import com.cydenia.kvideo.SocialNetworkHelper;
import com.cydenia.kvideo.baseclass.TekFinderActivity;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideo.service.CameraFinderParcelable;
import com.cydenia.kvideoV4.service.AutomaticConnectorService;
import com.cydenia.kvideoV4.service.EmergencyDownloaderService;
import com.cydenia.libcar_android.CameraSettingsActivity;
import com.cydenia.libcar_android.MainSplashConnectFragment;
import com.cydenia.libcar_android.adapter.SpinnerNavigationAdapter;
import com.cydenia.libcar_android.model.NavSpinnerItem;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity 
		extends TekFinderActivity
		implements ActionBar.OnNavigationListener, CameraSettingsFragment.OnCameraSettingsFragmentListener, MainSplashConnectFragment.OnStatusChangeListener, DateTimeFragment.OnDateTimeChangedListener
{
	protected static final String TAG = "MainActivity";
	
	//Enum-like vars
	private static final int START_PAGE_IDX = 1;

	/**
	 * Held as a field so that onDestroy can unregister the same instance that onCreate registered.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener;

	private SpinnerPagerAdapter mPagerAdapter;               //Handles all the pages
	private ViewPager mViewPager;                            //Encompasses the pages in one overall frame
	private ArrayList<NavSpinnerItem> mNavSpinner;           //The actionbar objects which we will add to the SpinnerAdapter
	private SpinnerNavigationAdapter mNavAdapter;            //Handles displaying the SpinnerItems in an actionbar spinner
	/**
	 * Starts empty and takes a saved value only when TekCheckExistence accepts the saved model and
	 * address pair.
	 */
	private String mIPAddress = "";                          //The IP address of the selected camera
	private String mModel = "";
	
	/**
	 * Written by OfflineMode and OnlineMode. Read by the page, navigation and menu callbacks to
	 * decide whether page 0 may be shown and whether settings is enabled.
	 */
	private volatile boolean mOfflineMode = false; //Are we offline (or are we online)
	public final Object  mUIRefreshLock = new Object();
	
	/**
	 * Stays null until onCreateOptionsMenu runs; until then MenuItemStatus only logs.
	 */
	private Menu mOptionsMenu = null; //Keeps track of the ActionBar options menu

    /**
     * Passed to bindService in onCreate and to unbindService in onDestroy; both calls must get
     * this same instance.
     */
    protected ServiceConnection mEmergDownloaderServConn = new ServiceConnection() 
    {    	
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Log.d(TAG, className.getClassName() + " onServiceConnected");
        	
        }
 
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	Log.d(TAG, className.getClassName() + " onServiceDisconnected");
        }    	
    };
    
    /**
     * Bound and unbound by the friendMode preference listener; unbindService must get the same
     * instance that bindService got.
     */
    protected ServiceConnection mAutoConnectorServConn = new ServiceConnection() 
    {    	
		@Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            Log.d(TAG, className.getClassName() + " onServiceConnected");
        	
        }
 
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        	Log.d(TAG, className.getClassName() + " onServiceDisconnected");
        }    	
    };
    
    
	/**
	 * Adds the dropdown entries in the same order as the pager's pages 0 to 2, so a list position
	 * is also a page index. Then it selects START_PAGE_IDX, the entry at index 1.
	 */
	private void SetupNavSpinner()
	{
		ActionBar actionBar;
		
		//Sets up the action bar
		actionBar = getActionBar();		
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST); //Tells the ActionBar to display as a dropdown list
		
		//Setting object statuses
		mNavSpinner = new ArrayList<NavSpinnerItem>(); //Populating the spinner of the action bar
		mNavSpinner.add(new NavSpinnerItem(getResources().getString(R.string.viewfinder_tab_text), R.drawable.menu_icon_viewfinder));
		mNavSpinner.add(new NavSpinnerItem(getResources().getString(R.string.title_my_valretor), (getApplicationInfo().icon)));
		mNavSpinner.add(new NavSpinnerItem(getResources().getString(R.string.title_videos), R.drawable.menu_icon_files));

		mNavAdapter = new SpinnerNavigationAdapter(this.getApplicationContext(), 
				                                   mNavSpinner);
		actionBar.setListNavigationCallbacks(mNavAdapter, this); //Tells handler (which is this class) which items to call
		
		//Sets main viewing page to start page
		actionBar.setSelectedNavigationItem(START_PAGE_IDX); 
	}	
	
    private void SetupViewPager()
	{
		//Loading ViewPager
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 5 is larger than the three pages, so all of them stay created once loaded.
		mViewPager.setOffscreenPageLimit(5);
		mPagerAdapter = new SpinnerPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
					@Override
			public void onPageScrollStateChanged(int state)
			{
			}

					@Override
			public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels)
			{
			}
  
					@Override
			public void onPageSelected(int position)
			{
				// When offline, a swipe to page 0 is pushed back to page 1: position 0 gives
				// tmpPos 1, while positions 1 and 2 pass through unchanged.
				int tmpPos = position;
							
				if(mOfflineMode)
				{
					Log.i(TAG, "In offline mode <" + position + "><1>");					
					//Do not allow to go to tabs before the start page
					if(position <= START_PAGE_IDX)
					{
				    	tmpPos= START_PAGE_IDX;
					}
					mViewPager.setCurrentItem(tmpPos);
				}
								
				//Keeps the actionbar and viewpager in sync (used for swipe gesture)
				if(getActionBar().getSelectedNavigationIndex() != tmpPos)
				{
					// If this reaches onNavigationItemSelected, its getCurrentItem check finds the
					// pager already on tmpPos and does not move it again.
					getActionBar().setSelectedNavigationItem(tmpPos);
				}
			}
		});		
	}
	
	/**
	 * The menu is stored before inflating so that MenuItemStatus can reach it. The settings item
	 * then matches the current offline flag, even if OfflineMode ran before any menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		
		//Setting up menu
		mOptionsMenu = menu;
	    getMenuInflater().inflate(R.menu.actionbar_menu, menu);
	    
	    if(mOfflineMode)
	    {
	    	MenuItemStatus(false);
	    }
	    else
	    {
	    	MenuItemStatus(true);
	    }	    
	    
	    return true;
	}
	

	/**
	 * Only the settings item is handled. It opens CameraSettingsActivity with the application's
	 * selected camera type and IP address as extras; any other item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		Intent tmpIntent;
		TekFinderApplication app;
		boolean retStatus;
		
		super.onOptionsItemSelected(item);		
		
		retStatus = false;
		if(item.getItemId() == R.id.action_settings)
		{
			tmpIntent = new Intent(this, CameraSettingsActivity.class);
			app = (TekFinderApplication) getApplication();
			tmpIntent.putExtra("DeviceType", app.mApplicationSelectedCamDevType);
			tmpIntent.putExtra("IPAddress", app.mApplicationSelectedCamIPAddress);
			startActivity(tmpIntent);
			retStatus=true;
		}		
		
        return retStatus;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
				
		setContentView(R.layout.view_pager_layout);
		getActionBar().setDisplayShowTitleEnabled(false);
		
		InitialiseSocialNetwork();
		// The pager must exist before SetupNavSpinner selects the start item, because
		// onNavigationItemSelected only moves the pager when mViewPager is set and otherwise just
		// logs an error.
		SetupViewPager();
	    SetupNavSpinner();
		
		// Reacts only to the friendMode key. A value of "friend" binds the automatic connector
		// with BIND_AUTO_CREATE, which creates the service if it is not running. Any other value,
		// including a missing key read as "", unbinds it.
		mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
			{
				
				if(key.equals("friendMode"))
				{
					Log.i(TAG, "SharedPreference: FriendMode changed");
					
					//Friend mode changed
					if(prefs.getString(key, "").equals("friend"))
					{
						Log.i(TAG, "Set to friend mode.  Starting autoconnector service");
						Intent intentAutoConnector  = new Intent(MainActivity.this.getApplicationContext(), AutomaticConnectorService.class);
						bindService( intentAutoConnector, mAutoConnectorServConn,  Context.BIND_AUTO_CREATE);
					}
					else
					{
						Log.i(TAG, "Set to normal mode.  Stopping autoconnector service");
						unbindService(mAutoConnectorServConn);						
					}
				}
			}
		};
		// Uses the same store name and mode as onDestroy, where this listener is removed.
		SharedPreferences accountPrefs = getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS);
		accountPrefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
		// Friend mode stored by an earlier run binds the connector now, as a switch to it would.
		if(accountPrefs.getString("friendMode", "").equals("friend"))
			mPrefChangeListener.onSharedPreferenceChanged(accountPrefs, "friendMode");
		
		// Watches found cameras for emergency videos while this activity lives.
		bindService(new Intent(this, EmergencyDownloaderService.class), mEmergDownloaderServConn, Context.BIND_AUTO_CREATE);
				
		//If finished a saveState before, restore from there
		if(savedInstanceState != null)
		{
			String ipAddress;
			String model;
			
			ipAddress = savedInstanceState.getString("IPAddress");
			model = savedInstanceState.getString("Model");
			
			// When the check fails, both fields keep their empty-string defaults.
			if(TekCheckExistence(model, ipAddress))
			{
				mIPAddress = ipAddress;
				mModel = model;
				Log.i(TAG, "Retrieving saved instance <" + mModel + "," + mIPAddress + ">");
			}
		}
	}

	/**
	 * Undoes what onCreate set up, the preference listener and the emergency downloader binding,
	 * before the superclass teardown runs.
	 */
	@Override
	protected void onDestroy()
	{
		getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS).unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
		unbindService(mEmergDownloaderServConn);
		super.onDestroy();
	}
	
	public void OnCameraFound(HashMap<String, ArrayList<CameraFinderParcelable>> cameraDeviceList)
	{
		//Camera found
		
	}
	
	public void OnCameraLost(HashMap<String, ArrayList<CameraFinderParcelable>> cameraDeviceList)
	{
		//Camera lost
	}
	
	/**
	 * Sets up the helper singleton and gives each of its error kinds a string resource id for the
	 * message it reports.
	 */
	private void InitialiseSocialNetwork()
	{
		SocialNetworkHelper.initSocialNetworkHelper("YOUR_FACEBOOK_APP_ID", "YOUR_GOOGLE_API_KEY");
				
		//Setting messages to report
		SocialNetworkHelper.getInstance().residAuthenticationError = R.string.error_authentication;
		SocialNetworkHelper.getInstance().residFileNotFoundError = R.string.error_file_not_found;
		SocialNetworkHelper.getInstance().residIllegalStateError = R.string.error_illegal_state;
		SocialNetworkHelper.getInstance().residInternetError = R.string.error_internet_connection;
		SocialNetworkHelper.getInstance().residIOError = R.string.error_io;
		SocialNetworkHelper.getInstance().residJSONError = R.string.error_json;
		SocialNetworkHelper.getInstance().residTryAgainError = R.string.share_error_try_again;
		SocialNetworkHelper.getInstance().residUnknownError = R.string.error_unknown;
	}
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) 
	{		
		// When offline, list positions 0 and 1 both map to page 1 and the dropdown is moved back
		// to match: choosing item 0 selects item 1 and shows page 1.
		int tmpPos = itemPosition;
		
		if(mViewPager != null)
		{
			if(mOfflineMode)
			{
				Log.i(TAG, "In offline mode");
				//Do not allow to go to tabs before the start page
				if(itemPosition <= START_PAGE_IDX)
				{
					tmpPos = START_PAGE_IDX;
				}
				if(getActionBar().getSelectedNavigationIndex() != tmpPos)
				{
					getActionBar().setSelectedNavigationItem(tmpPos);
				}
			}
						
			// Skips the move when the pager already shows tmpPos, as happens after a swipe has
			// updated the dropdown.
			if(mViewPager.getCurrentItem() != tmpPos)
			{
				mViewPager.setCurrentItem(tmpPos);				
			}
		}
		else
		{		
			Log.e(TAG, "ViewPager object is null");
		}
		
		// Returns true in every branch, marking the selection as handled.
		return true;
	}	
	
	/**
	 * Enables or disables the settings item and sets its icon, greyed out when disabled. If the
	 * menu is not yet created or has no settings item, it only logs.
	 */
	private void MenuItemStatus(boolean status)
	{
	    MenuItem settings;
	    Drawable settingsIcon;
	    
	    if(mOptionsMenu != null)
	    {
	    	//Enable menu items
		    settings = mOptionsMenu.findItem(R.id.action_settings);
		    
		    // Reloading the icon on each call gives the enabled state an unfiltered drawable,
		    // which undoes an earlier grey. mutate() below gives the greyed copy its own state so
		    // the filter does not spread to other users of the same resource.
		    settingsIcon = getResources().getDrawable(R.drawable.menu_icon_settings2);
		    
		    if(settings == null)
		    {
		    	Log.e(TAG, "menu items are NULL");
		    }
		    	
		    if(settings != null)
		    {
		    	if(!status)
		    	{
		    		//Set color gray
		    		settingsIcon.mutate().setColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN);
		    	}
		    		
		    	settings.setEnabled(status);
		    	settings.setIcon(settingsIcon);
		    }	    	
	    }
	    else
	    {
	    	Log.e(TAG, "mOptionsMenu is NULL");
	    }
	}	
	
	/**
	 * Moves the pager to page 1 before raising the flag, disables settings, then clears the
	 * service-side data.
	 */
	public void OfflineMode()
	{
		Log.i(TAG, "OfflineMode()");
		
		//Ensure everything is disabled
		mViewPager.setCurrentItem(START_PAGE_IDX);
		mOfflineMode = true;
		
		MenuItemStatus(false);
		
		TekServiceClearData();
	}
	
	/**
	 * Clears the flag and re-enables settings; the current page stays where it is.
	 */
	public void OnlineMode()
	{
		Log.i(TAG, "OnlineMode()");
		
		mOfflineMode = false;		
		MenuItemStatus(true);				
	}
	
	//Called by the splash screen when offline mode has been set
	public void SetOfflineMode()
	{
		OfflineMode();
	}

	//Called by the splash screen when online mode has been set
	public void SetOnlineMode()
	{
		OnlineMode();
	}

	public void CameraSettingsRequestReconnect()
	{
		//Camera requests a reconnect
		Log.d(TAG, "NETWORK DISCONNECTED!!");
	}

	public void onDateTimeChanged(Fragment sender, int id, String name, boolean button)
	{
		//The date setting posts its own change
	}

	/**
	 * Clears the service-side data first, then the activity's own data, using the base class
	 * methods.
	 */
	public void OnDisconnectPressed()
	{	
		Log.i(TAG, "OnDisconnectPressed()");
			
		TekServiceClearData();
		TekClearData();
	}

	/**
	 * Results that carry data are copied with the request and result codes added as "Request" and
	 * "Result" extras, then sent locally under the action "shareActivityResult". Results with null
	 * data are dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.i(TAG, "onActivityResult()");
		
		if(data != null)
		{
			// Works on a copy so that the added extras and action do not change the intent passed
			// in.
			Intent tmpIntent = new Intent(data);
			
			tmpIntent.putExtra("Request", requestCode);
			tmpIntent.putExtra("Result", resultCode);
			tmpIntent.setAction("shareActivityResult");
	
			LocalBroadcastManager.getInstance(this).sendBroadcast(tmpIntent);
		}
	}
}
