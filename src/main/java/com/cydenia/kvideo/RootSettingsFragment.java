/*
 * Shows a list of settings menu rows and, on a tap, swaps in a detail fragment for the tapped row.
 * The rows and their matching API paths arrive in the argument bundle, which onCreate and
 * onActivityCreated both read. A row's index picks the same index in both lists, so the two lists
 * must line up. A local broadcast receiver is registered in onCreate and unregistered in
 * onDestroy. It keeps the address, base URL and camera status current, and the click handler reads
 * those fields when it builds the next fragment's arguments.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

public class RootSettingsFragment extends ListFragment {
	private static final String TAG = "RootSettingsFragment";
	/**
	 * Built in onCreateView and attached to the list in onViewCreated, so it is null until the
	 * view exists.
	 */
	RootSettingsAdapter _sa = null;
	/**
	 * Empty means no camera address is known; the click handler blocks every row but one while
	 * this is null or empty.
	 */
	String ipAddress = ""; // by default, not connected
	CameraRequestHelper.CameraStatus status = null;
	String CustomFont = null;
	ArrayList<String> menuItems = null;
	ArrayList<String> apiPaths = null;
	/**
	 * onCreate overwrites this with the "baseURL" argument, which is null if that key is missing.
	 * After that, each ping broadcast overwrites it again.
	 */
	String baseURL = "http://10.1.0.1/cgi-bin/";
	/**
	 * Set from the "isChildFragment" argument. It picks the fragment manager for transactions and
	 * is passed on to camera settings screens.
	 */
	private boolean mIsChildFragment = false;
	/**
	 * Only values above zero replace the default container id in the click handler, so both -1 and
	 * 0 mean the default container.
	 */
	int mCustomViewResId = -1;
	
	/**
	 * Nested instances must use the parent fragment's getChildFragmentManager so replacements go
	 * into the parent fragment's own back stack. Top-level instances use the activity's manager.
	 */
	private FragmentManager getLocalFragmentManager() {
		FragmentManager fragManager = null;
		if(mIsChildFragment) {
			Log.d(TAG, "This is a child fragment");
			fragManager = getParentFragment().getChildFragmentManager();
		} else {
			fragManager = getFragmentManager();
		}
		return fragManager;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // register for local ping broadcast
		 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver, new IntentFilter("localPingBroadcastConstant"));
		// getArguments() must be non-null, because every read below dereferences it; the fragment
		// has to be given arguments before it is created.
		mIsChildFragment = getArguments().getBoolean("isChildFragment", false);
		 // Only an empty address takes the "address" argument; an address that is already set is
		 // kept.
		 if(ipAddress == "")
		 	ipAddress = getArguments().getString("address");
		 baseURL = getArguments().getString("baseURL");
		 menuItems = getArguments().getStringArrayList("menu_items");
		 CustomFont = getArguments().getString("custom_font");
		 // getInt returns 0 when the key is absent, and the click handler treats 0 the same as -1.
		 mCustomViewResId = getArguments().getInt("CustomViewResID");
		 status = (CameraRequestHelper.CameraStatus) getArguments().getSerializable("CameraStatus");
		 // A missing list is only logged; no default list is put in its place.
		 if (menuItems == null) { // we accept no default
		 	Log.w(TAG, "You must add an ArrayList<String> (\"menu_items\") of root settings menu items in your bundle");
		 } else {
		 	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Got menu items: " + menuItems);
		 }
		 apiPaths = getArguments().getStringArrayList("api_paths");
		 if (apiPaths == null) { // we accept no default
		 	Log.w(TAG, "You must add an ArrayList<String> (\"api_paths\") of api paths that match your menu items in your bundle");
		 } else {
		 	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Got api paths: " + apiPaths);
		 }
		 

		 Log.i(TAG, "onCreate RootSettingsFragment");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 Log.i(TAG, "onActivityCreated");
		 // Re-reads the same keys as onCreate, so the bundle's lists replace menuItems and
		 // apiPaths again. baseURL, status and the custom view id are not re-read here, so values
		 // from the ping receiver survive.
		 if(ipAddress == "")
		 	ipAddress = getArguments().getString("address");
		 menuItems = getArguments().getStringArrayList("menu_items");
		 CustomFont = getArguments().getString("custom_font");
		 if (menuItems == null) { // we accept no default
		 	Log.w(TAG, "You must add an ArrayList<String> (\"menu_items\") of root settings menu items in your bundle");
		 } else {
		 	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Got menu items: " + menuItems);
		 }
		 apiPaths = getArguments().getStringArrayList("api_paths");
		 if (apiPaths == null) { // we accept no default
		 	Log.w(TAG, "You must add an ArrayList<String> (\"api_paths\") of api paths that match your menu items in your bundle");
		 } else {
		 	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Got api paths: " + apiPaths);
		 }
		 super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy RootSettingsFragment");
		// Pairs with the registration in onCreate. Without it, the receiver would keep getting
		// pings after the fragment is gone.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView RootSettingsFragment");
		 View v = inflater.inflate(R.layout.root_settings_layout, container, false);
		 // Rows follow the order of the "menu_items" list that onCreate read.
		 _sa = new RootSettingsAdapter(getActivity(), menuItems, CustomFont);
		 return v;
	}
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
		 Log.i(TAG, "onViewCreated RootSettingsFragment");
		 getListView().setAdapter(_sa);
		 getListView().invalidate();
		 getListView().setOnItemClickListener(
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
					// The row at index 5 opens even with no address. Every other row needs a
					// non-empty ipAddress; otherwise a dialog asks the user to connect.
					if (position != 5 && (ipAddress == null || ipAddress.equals(""))) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setMessage(R.string.please_connect_to_wifi).show();
					} else {
						// The same index goes into both lists. For example, with menu_items [A, B]
						// and api_paths [pathA, pathB], tapping row 1 opens B with pathB.
						String api_path = apiPaths.get(position);
						String menu_name = menuItems.get(position);
						int viewResId = R.id.realtabcontent; // the caller may pass its own container id instead
						if (mCustomViewResId > 0)
							viewResId = mCustomViewResId;
						// Rows are matched by their visible text, not their index, so the system
						// info screen opens wherever that string sits in the list.
						if (getResources().getString(R.string.system_information).equals(menu_name)) {
							SystemInfoSettingsFragment frag = new SystemInfoSettingsFragment();
							Bundle b = new Bundle();
							// Passes the status held at tap time, which is the latest one a ping
							// delivered.
							b.putSerializable("status", status);
							b.putString("custom_font", CustomFont);
							b.putInt("CustomViewResID", viewResId);
							frag.setArguments(b);
							FragmentTransaction transaction = getLocalFragmentManager().beginTransaction();
							transaction.replace(viewResId, frag, "SystemInfoSettings");
							// Both branches use the same back-stack name, so Back pops the detail
							// screen and returns to this list.
							transaction.addToBackStack("CameraSettingsBackStack");							
							transaction.commit();
						} else {
							CameraSettingsFragment frag = new CameraSettingsFragment();
							Bundle b = new Bundle();
							b.putString("apiAddress", baseURL);
							b.putString("apiURL", api_path);
							b.putString("custom_font", CustomFont);
							b.putInt("CustomViewResID", viewResId);
							b.putBoolean("isChildFragment", mIsChildFragment);
							frag.setArguments(b);
							FragmentTransaction transaction = getLocalFragmentManager().beginTransaction();
							transaction.replace(viewResId, frag, "CameraSettings");
							transaction.addToBackStack("CameraSettingsBackStack");							
							transaction.commit();
						}
					}
				}
			});
	 }
	/**
	 * Updates only fields, not the list, so a ping changes what the next tap sends on but not what
	 * is shown.
	 */
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = intent.getBooleanExtra("connected", false);
			String address = intent.getStringExtra("address");
			String base = intent.getStringExtra("baseURL");
			// A disconnect clears the address, base URL and status together, so the click handler
			// then blocks rows that need a connection.
			if (connected == false) {
				ipAddress = "";
				baseURL = ""; // gone
				status = null;
			} else {
				// A connected ping replaces the address and base URL even when its extras are
				// null.
				ipAddress = address;
				baseURL = base;
				// a ping without a status (a discovery answer) keeps the one held
				CameraRequestHelper.CameraStatus s = (CameraRequestHelper.CameraStatus)intent.getSerializableExtra("status");
				if (s != null)
					status = s;
			}
		}
	};
}
