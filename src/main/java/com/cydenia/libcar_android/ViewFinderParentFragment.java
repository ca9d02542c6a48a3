package com.cydenia.libcar_android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cydenia.kvideo.CameraSettingsFragment;
import com.cydenia.kvideo.ViewFinderFragment;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideo.service.CameraFinderParcelable;
import com.cydenia.libcar_android.baseclass.TekFinderFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Viewfinder on top and camera settings below, for the camera selected in the application object.
 */
public class ViewFinderParentFragment extends TekFinderFragment 
implements CameraSettingsFragment.OnCameraSettingsFragmentListener {
	
private final static String TAG = "ViewFinderFragment";

private String mDeviceType = "";
private String mIPAddress = "";


private boolean mFragmentVisible = false;
	
private void DisplayNotConnected() {
	
	Log.e(TAG, "DEV_TYPE/IPAddress empty!");
}
	
/**
 * Returns true on error. The address comes from the service lookup, not straight from the
 * application object.
 */
private boolean ProcessOnCreate()
{
    boolean errorPresent = false;
    
	TekFinderApplication app = (TekFinderApplication)this.getActivity().getApplication();
	
	this.mDeviceType = app.mApplicationSelectedCamDevType;
	String ipaddr = app.mApplicationSelectedCamIPAddress;
    
    if (this.mDeviceType.length() > 0) {
		HashMap<String, String> camArr = TekServiceGetCamera(this.mDeviceType, ipaddr);
		if(camArr == null) {
			errorPresent = true;
		}
		else {
			this.mIPAddress = camArr.get("IPAddress");
		}// if()
    }
    else {
        Log.e(TAG, "Invalid device type specified");
        errorPresent = true;
    }// if()

    return errorPresent;
}// ProcessOnCreate()

/**
 * Do the things to initialise the fragments. 
 */	
private void InitialiseFragment()
{
	Log.d(TAG, "InitialiseFragment()");
	// If there was an error, just say so
	if (ProcessOnCreate()) {
		DisplayNotConnected();
	}
	else {
		// mIPAddress is valid
		AddViewFinder();
		AddViewFinderSettings();
		
		// If in landscape, hide the bottom menu
		   LinearLayout layBottom = (LinearLayout)getView().findViewById(R.id.vfBottom);
		   if (layBottom != null) {
       			if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
       				layBottom.setVisibility(View.GONE);
       			}
       			else {
       				layBottom.setVisibility(View.VISIBLE);
       			}
       		}
	}// if()

}// InitialiseFragment()

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);
	Log.i(TAG,"onViewCreated");
	
	// The view exists only from here on, so vfBottom can be looked up.
	InitialiseFragment();
}// onViewCreated()


@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
}

@Override
public View onCreateView(LayoutInflater inflater, 
						 ViewGroup container,
		                 Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);
	
	Log.i(TAG,"onCreateView");
		
	// Parent container for the top and bottom frames
	View viewFinderView = inflater.inflate(R.layout.viewfinder, container, false);
	
	// Set the background color of the top frame
	LinearLayout layTop = (LinearLayout) viewFinderView.findViewById(R.id.vfTop);
	layTop.setBackgroundColor(getResources().getColor(R.color.black));
	
	return viewFinderView;
}// onCreateView()

// The camera settings fragment. This is the bottom part
private void AddViewFinderSettings() {
	Log.i(TAG,"AddViewFinderSettings");
	CameraSettingsFragment frag = new CameraSettingsFragment();
	Bundle b = new Bundle();
	b.putString("apiAddress","http://"+this.mIPAddress+"/cgi-bin/");
	b.putString("apiURL","api/settings/camera");
	b.putInt("CustomViewResID", R.id.viewfinder_bottom);
	b.putBoolean("isChildFragment", true);
	frag.setArguments(b);
	
	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	transaction.replace(R.id.viewfinder_bottom, 
		frag, "CameraSettings");
	// Added to the back stack, so a back press can pop the settings pane.
	transaction.addToBackStack("CameraSettingsBackStack");
	transaction.commit();
    getChildFragmentManager().executePendingTransactions();
}// AddViewFinderSettings

@Override 
public void onPause() {
    super.onPause();
    
    // Only the viewfinder is removed on pause; the settings fragment stays in place.
    RemoveViewFinder();
}

@Override 
public void onResume() {
    super.onResume();
    // Re-added only while visible and with a camera; replace swaps out any fragment already in
    // each container. A camera lost meanwhile is looked up again on the next visibility change.
    if (mFragmentVisible && this.mIPAddress.length() > 0) {
    	Log.i(TAG,"Fragment visible.  Adding viewfinder");
    	AddViewFinder();
    	// Add the settings fragment
    	AddViewFinderSettings();
    }
}// onResume()

private void RemoveViewFinder() {
	// Remove the ViewFinder first
    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
    Fragment fragOld = getChildFragmentManager().
    			findFragmentByTag("ViewFinder");
    // Nothing is committed when no fragment is tagged "ViewFinder".
    if(fragOld != null) {
	    transaction.remove(fragOld);
	    transaction.commit();
	    getChildFragmentManager().executePendingTransactions();
    }
}// RemoveViewFinder()

private void AddViewFinder() {
	// Add the ViewFinderFragment
    ViewFinderFragment vfFrag = new ViewFinderFragment();
    Bundle b = new Bundle();
    Log.i(TAG,"AddViewFinder");
    
    b.putInt("parentViewId", R.id.viewfinder_top);
    b.putString("IPAddress", this.mIPAddress);
    b.putString("Model", this.mDeviceType);
    b.putBoolean("HideRecordButton", true);
    vfFrag.setArguments(b);

	FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
	// The "ViewFinder" tag is how RemoveViewFinder finds this fragment again.
	transaction.replace(R.id.viewfinder_top, vfFrag, "ViewFinder");
	transaction.commit();
	getChildFragmentManager().executePendingTransactions();
}// AddViewFinder()

@Override
public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	// In landscape mode the bottom part is hidden, since nothing
	// higher up can be shrunk
	LinearLayout layBottom = (LinearLayout)getView().findViewById(R.id.vfBottom);
	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		layBottom.setVisibility(View.GONE);
	}
	else {
		layBottom.setVisibility(View.VISIBLE);
	}// if()
}// onConfigurationChanged()

@Override
public void CameraSettingsRequestReconnect() {
	Log.i(TAG,"CameraSettingsRequestReconnect.  Finishing activity");
	
}

@Override
public void OnCameraFound(
		HashMap<String, ArrayList<CameraFinderParcelable>> devicesFound) {

}

@Override
public void OnCameraLost(
		HashMap<String, ArrayList<CameraFinderParcelable>> devicesLost) {

	boolean exists = TekCheckExistence(
						this.mDeviceType, 
						this.mIPAddress);
	
	if(!exists) {
		Log.i(TAG, "OnCameraLost: Lost the camera.  Finishing");

        // Clearing the fields, rather than finishing, makes the next visibility change
        // reinitialise from the application's selected camera.
        this.mDeviceType = "";
        this.mIPAddress = "";
	}
}// OnCameraLost()

@Override
public void OnFragmentVisibilityChange(boolean visibility) {
		if(visibility) {
			this.mFragmentVisible = true;
			Log.i(TAG,"Fragment is visible");
		}
		else {
			// Becoming invisible only records the flag; the fragments are left as they are.
			this.mFragmentVisible = false;
			Log.i(TAG,"Fragment became invisible");
                        return;
		}
		// The fragment has been made visible.  Check status of the camera
		if(this.mDeviceType.length() > 0 && this.mIPAddress.length() > 0) {
			boolean exists = TekCheckExistence(
								this.mDeviceType, 
								this.mIPAddress);
			if(!exists) {
				Log.i(TAG, "OnCameraLost: Lost the camera");
                this.mDeviceType = "";
                this.mIPAddress = "";
                // Reinitialising rereads the selection from the application object, which may
                // point to a different camera.
                this.InitialiseFragment();
			}
			else {
				// Camera was found again by the Service.
				// mIPAddress is valid
				AddViewFinder();
				AddViewFinderSettings();
			}// if()
		}
		else{
            Log.i(TAG,"Camera details invalid.  Reinitialising fragment");
            // The view may not exist yet
            if(getView() != null) {
				this.InitialiseFragment();
            }
            else {
				Log.e(TAG, "View is NULL for this fragment");
            }
		}// if()
	
}// OnFragmentVisibilityChange()

}
