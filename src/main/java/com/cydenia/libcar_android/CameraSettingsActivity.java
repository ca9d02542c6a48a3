package com.cydenia.libcar_android;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cydenia.kvideo.CameraSettingsFragment;
import com.cydenia.kvideo.DateTimeFragment;
import com.cydenia.kvideo.RootSettingsFragment;
import com.cydenia.kvideo.baseclass.TekFinderActivity;
import com.cydenia.kvideo.service.CameraFinderParcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the root settings menu for one camera, chosen by the DeviceType and IPAddress intent
 * extras.
 */
public class CameraSettingsActivity extends TekFinderActivity
implements CameraSettingsFragment.OnCameraSettingsFragmentListener, DateTimeFragment.OnDateTimeChangedListener
{

protected static final String TAG = "CameraSettingsActivity";

private Bundle            m_bldSettings;
private String            mIPAddress = "";
private String            mBaseURL = "";
private String 			  mDeviceType = "";

private HashMap<String, FragInfo> m_mapFragInfo = new HashMap<String, FragInfo>();

/**
 * This class is used to store the activities and fragments tags, classes
 * and the arguments they will use.<p>
 * The tag is needed for when the fragment is displayed, argumets do not need
 * to be passed, then they can just be passed as null
 */
public static class FragInfo
{
public Fragment fragment;
public String   tag;
public Bundle   args;
public Class    clss;

public FragInfo( String tag, Class clazz, Bundle args )
{
	this.tag   = tag;
	this.clss  = clazz;
	this.args  = args;
}
}

@Override
protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.single_layout);
	
	// Order matters: ProcessOnCreate fills mIPAddress and mBaseURL, and InitialiseFragBundle puts
	// the "Settings" entry into m_mapFragInfo. ShowSettingsFragment reads both.
	this.ProcessOnCreate();
	InitialiseFragBundle();

	this.ShowSettingsFragment();
	
	this.SetActionBarStyle();
}

@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	super.onCreateOptionsMenu(menu);
	// The friend mode button shows the mode now in effect.
	String currentMode = getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS).getString("friendMode", "");
	menu.add(0, GlobalsLibCarAndroid.MENU_ITEM_SET_FRIEND_MODE, 0, "").setIcon(currentMode.equals("friend") ? R.drawable.menu_icon_friend_mode : R.drawable.menu_icon_normal_mode)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	// Returning true lets the menu be shown.
	return true;
}// onCreateOptionsMenu()

@Override
public boolean onOptionsItemSelected (MenuItem item)
{
	super.onOptionsItemSelected(item);
	boolean didHandle = false;
    // Handle what button was pressed
	int buttonID = item.getItemId();
	switch(buttonID) {
		case android.R.id.home:
		{
			Log.i(TAG, "Up pressed");
			this.finish();
    		didHandle = true;
		}
		break;
		
		case GlobalsLibCarAndroid.MENU_ITEM_SET_FRIEND_MODE: {

			Log.i(TAG, "Set friend mode button pressed");
			SharedPreferences pref = getSharedPreferences(
					"accountInfo", 
					Context.MODE_MULTI_PROCESS);
			String currentMode = pref.getString(
					"friendMode", 
					"");
			// Any value other than "friend", including a missing key, switches to friend mode. The
			// icon shows the mode now in effect.
			if(currentMode.equals("friend")) {
				item.setIcon(R.drawable.menu_icon_normal_mode);
				SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putString(
						"friendMode", 
						"normal");
				// commit writes synchronously, so the new mode is stored before this method
				// returns.
				prefEditor.commit();
			}
			else {
				item.setIcon(R.drawable.menu_icon_friend_mode);
				SharedPreferences.Editor prefEditor = pref.edit();
				prefEditor.putString(
						"friendMode", 
						"friend");
				prefEditor.commit();
			}

		}// case 1
		break;
		
		default:
			break;
	}// switch() 
	
	
	return didHandle;
}// onOptionsItemSelected ()


@Override
protected void onDestroy()
{
	super.onDestroy();
}

@Override
protected void onResume()
{
	super.onResume();
}

@Override
protected void onPause()
{
	super.onPause();
}

/**
 * Shows the root settings fragment for the selected camera
 * @return - false if there was a problem showing the fragment, true if it's OK
 */
private boolean ShowSettingsFragment()
{
	FragmentManager    fragMan = getSupportFragmentManager();
	FragmentTransaction fragTrans= fragMan.beginTransaction();
	FragInfo           fragInfo;
	
	RootSettingsFragment settingsFrag = new RootSettingsFragment();
	if ( mIPAddress.length() < 7 )
	{
		return false;
	}

	fragInfo = m_mapFragInfo.get("Settings");
	// args is the bundle built in InitialiseFragBundle, so these values are added next to
	// menu_items and api_paths in that same bundle.
	fragInfo.args.putString("address", mIPAddress);
	fragInfo.args.putString("baseURL", mBaseURL);
	fragInfo.args.putString("DeviceType", mDeviceType);
	fragInfo.args.putSerializable("CameraStatus", TekServiceGetCameraStatus(mDeviceType,mIPAddress));

	// Tells the fragment which container it is shown in.
	fragInfo.args.putInt("CustomViewResID", R.id.single_frame_layout );
	settingsFrag.setArguments(fragInfo.args);

	fragTrans.replace(R.id.single_frame_layout, 
			settingsFrag, "SETTINGS");
	fragTrans.setCustomAnimations(R.animator.fadein, R.animator.fadeout);
	fragTrans.commit();
	// Runs the commit now rather than later on the main loop.
	fragMan.executePendingTransactions();

	return true;
}

@Override
public void OnCameraFound(
		HashMap<String, ArrayList<CameraFinderParcelable>> devicesFound) {
}

@Override
public void OnCameraLost(
		HashMap<String, ArrayList<CameraFinderParcelable>> devicesLost) {
	
	
	// Finishes only when the camera shown here is gone, not when some other device is lost.
	boolean exists = TekCheckExistence(
				this.mDeviceType, 
				this.mIPAddress);
	
	if(!exists) {
		Log.i(TAG, "OnCameraLost: Lost the camera.  Finishing");
		this.finish();
	}
}// OnCameraLost()

/**
 * Returns true on error. When the service has no matching camera, mIPAddress and mBaseURL keep
 * their defaults.
 */
private boolean ProcessOnCreate()
{
	Bundle b = getIntent().getExtras();
	boolean errorPresent = false;
	
	mDeviceType = b.getString("DeviceType");
	String ipaddr = b.getString("IPAddress");
	if (mDeviceType.length() > 0) {
		HashMap<String, String> camArr = TekServiceGetCamera(mDeviceType, ipaddr);
		if(camArr == null) {
			errorPresent = true;
		}
		else {
			mIPAddress = camArr.get("IPAddress");
			mBaseURL = camArr.get("BaseURL");
		}// if()
	}
	else {
		Log.e(TAG, "Invalid device type specified");
		errorPresent = true;
	}// if()

	return errorPresent;
}// ProcessOnCreate()

private void SetActionBarStyle() {
    ActionBar actionBar = this.getActionBar();
    if (actionBar != null) {
    	// Title for the action bar. Default to "Settings"
    	actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle(getResources().getString(R.string.menu_settings));
    	 
    	 // Set the title text color manually
	     int titleId = Resources.getSystem().getIdentifier(
                     "action_bar_title", "id", "android");
	     TextView actionbarTitle = (TextView) findViewById(titleId);
	     // A platform whose action bar has no view with that id keeps its own title color.
	     if (actionbarTitle != null) {
	         actionbarTitle
	                    .setTextColor(getResources().getColor(R.color.theme_text_color_title));
	     }
    }
    else {
    	Log.e(TAG,"ActionBar is null");
    }
}// SetActionBarStyle()

/**
 * Initialise the fragments. This stores the class, the tag, (and subsequently, the 
 * Fragment later on, once things have been instantiated
 */	
private void InitialiseFragBundle()
{
    // menu_items and api_paths are matched by index, so both lists must keep the same order and
    // length (six).
    m_bldSettings = new Bundle();
    // Put items (menu items for the settings page) into a
    // list and add it to the bundle 
    
    /////////////////////////////////
    // The titles of the menu
    ArrayList<String> items = new ArrayList<String>();
    items.add(getResources().getString(R.string.camera_settings));
    items.add(getResources().getString(R.string.system_settings));  
    items.add(getResources().getString(R.string.alert_settings));    
    items.add(getResources().getString(R.string.cloud_settings));    
    items.add(getResources().getString(R.string.ldws_settings));    
    items.add(getResources().getString(R.string.system_information));    

    // The settings page APIs
    ArrayList<String> api = new ArrayList<String>();
    api.add(getResources().getString(R.string.api_camera_settings)); 
    api.add(getResources().getString(R.string.api_system_settings)); 
    api.add(getResources().getString(R.string.api_alert_settings)); 
    api.add(getResources().getString(R.string.api_cloud_settings)); 
    api.add(getResources().getString(R.string.api_ldws_settings)); 
    // System information has no API path; this text keeps the two lists the same length.
    api.add("NO API - handled internally"); 
 
    m_bldSettings.putStringArrayList("menu_items",items);
    m_bldSettings.putStringArrayList("api_paths",api);

    FragInfo fragInfo = new FragInfo("Settings", RootSettingsFragment.class, m_bldSettings);
    m_mapFragInfo.put(fragInfo.tag, fragInfo);        
    
}//InitialiseFragBundle()

@Override
public void CameraSettingsRequestReconnect() {
	
	// Only logs; this screen takes no reconnect action.
	Log.d(TAG, "NETWORK DISCONNECTED!!");
}

@Override
public void onDateTimeChanged(Fragment sender, int id, String name, boolean button) {
	// The date setting posts its own change
}

}
