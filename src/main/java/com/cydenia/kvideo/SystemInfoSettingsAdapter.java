/*
 * Supplies the rows of a system information list: one fixed app-version row, then one row per item
 * id in the current camera status. The status first comes from the constructor. A local ping
 * receiver, also registered in the constructor, later replaces or clears it and calls
 * notifyDataSetChanged so the list redraws with the new row count. getPosition maps a row index to
 * a title, and getView builds each row fresh, filling its subtitle from the package info or the
 * matching status field. onDestroy must be called to unregister the receiver.
 */
package com.cydenia.kvideo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SystemInfoSettingsAdapter extends ArrayAdapter<Object> {
	private LayoutInflater vi;
	/**
	 * Fixed rows, kept apart from ArrayAdapter's own storage. getCount and getPosition read this
	 * list rather than the superclass one.
	 */
	ArrayList<Setting> items; // custom object array
	private static final String TAG = "SystemInfoSettingsAdapter";
	/**
	 * While this is null, only the fixed rows are counted.
	 */
	private CameraRequestHelper.CameraStatus status = null; // get status as it comes for more info
	String CustomFont = null;
	private BroadcastReceiver cameraPing = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean connected = intent.getBooleanExtra("connected", false);
			// A connected ping with no status keeps the one held. A disconnect triggers a redraw
			// only if there was a status to drop.
			if (connected == true) {
				CameraRequestHelper.CameraStatus s = (CameraRequestHelper.CameraStatus) intent.getSerializableExtra("status");
				if ( s != null) {
					status = s;
					// notify data set changed, will include our new status items
					SystemInfoSettingsAdapter.this.notifyDataSetChanged(); // we NEED this for making it actually refresh
				}			  
			} else if (status != null) {
				status = null;
				SystemInfoSettingsAdapter.this.notifyDataSetChanged(); // we NEED this for making it actually refresh
			}
		}
	};
	
	public SystemInfoSettingsAdapter(Context context, CameraRequestHelper.CameraStatus currentStatus, String font) {
		// The resource id 0 is never used, because getView inflates info_item itself.
		super(context, 0);
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<Setting>();
		items.add(new Setting(context.getResources().getString(R.string.app_version), 0));
		status = currentStatus;
		// setup receivers
		LocalBroadcastManager.getInstance(context).registerReceiver(cameraPing, new IntentFilter("localPingBroadcastConstant"));
		CustomFont = font;
	}
	/**
	 * getContext() returns the context given to the constructor, so this unregisters the receiver
	 * from the same manager it was registered with.
	 */
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cameraPing);
	}
	
	@Override
	public void remove(Object v) {
	    // Removes from both lists so they stay in step.
	    super.remove(v);
	    items.remove(v);
	}

	@Override
	public void clear() {
	    super.clear();
	    items.clear();
	}
	@Override
	public int getCount(){
		// For example, one fixed row and a status listing four item ids give 5 rows; with no
		// status there is 1.
		int count = items.size();
		if (status != null) // we know about the status, so know how many items to add
			count += status.items.size();
		return count;

	}
	public Setting getPosition(int position) {
		Setting s;
		// Positions below items.size() are fixed rows; later ones index status.items by offset.
		// For example, with one fixed row, position 3 reads status.items[2] and returns pos 3.
		if (position < items.size()) {
			s = items.get(position);
		} else {
			int offset = position - items.size(); // relative position within status.items
			if (status != null) { // all better, we have status items then
				Integer sid = status.items.get(offset);
				if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_MODEL) { // firmware / model
					return new Setting(getContext().getResources().getString(R.string.firmwaremodel), offset + 1);
				} else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_SDCARD_FREE) { // SD card storage
					return new Setting(getContext().getResources().getString(R.string.sd_card), offset +1);
				} else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_LAST_GPS_ASSIST) { // last GPS assist
					return new Setting(getContext().getResources().getString(R.string.last_gps_assist), offset + 1);
				} else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_FIXTYPE) { // GPS fix type
					return new Setting(getContext().getResources().getString(R.string.gps_fix_type), offset +1);
				} else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_CALIBRATED) { // calibrated
					return new Setting(getContext().getResources().getString(R.string.calibrated), offset + 1);
				} else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_TEMP) { // temperature
					return new Setting(getContext().getResources().getString(R.string.temperature), offset + 1);
				} else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_BATTERY) { // battery
					return new Setting(getContext().getResources().getString(R.string.battery), offset + 1);
				}
				
			}
			// With no status, or an item id matching none of the cases above, the row gets an
			// empty name at its raw position.
			s = new Setting("", position);
		}
		return s;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEmpty() {
		// Only the fixed rows count here, so the status never affects this answer.
		if (items.size() == 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
    	Setting setting = getPosition(position);
    	// Inflates a new row on every call and ignores convertView, so no subtitle or listener
    	// carries over from another row.
    	View v = vi.inflate(R.layout.info_item, parent, false);
    	TextView textView = (TextView) v.findViewById(R.id.list_item_entry_title);
    	
    	String name =  setting.name;
    	
    	TextView subtitle = (TextView) v.findViewById(R.id.list_item_entry_summary);

    	if(CustomFont != null)
    	{
          	Typeface tf = Typeface.createFromAsset(getContext().getAssets(), CustomFont);

           	if( tf != null)
           	{    
           		textView.setTypeface(tf, Typeface.ITALIC);
           		subtitle.setTypeface(tf, Typeface.NORMAL);
           		// A trailing space is added to the title only when the custom font loads.
           		name = name + " ";
           	}
    	}
    	
    	 textView.setText(name);
     	 // setOnClickListener marks the view clickable even when given null, so these rows take
     	 // the tap themselves and the list's item click never fires for them.
     	 // setLongClickable(false) then undoes the long-click flag that setOnLongClickListener
     	 // set.
     	 if (position != 0) { // don't make the non clickable things clickable
    	 	v.setOnClickListener(null);
		 	v.setOnLongClickListener(null);
		 	v.setLongClickable(false);
         }
    	 if (position == 0) {
    		String version;
			try {
				version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
				subtitle.setText(version);
			} catch (PackageManager.NameNotFoundException e) {
				subtitle.setText(getContext().getResources().getString(R.string.unknown));
			}

    	 } else if (status != null) {
    		 // Subtracts 1 for the version row at position 0, matching getPosition's offset while
    		 // items holds one row.
    		 Integer sid = status.items.get(position - 1); // to overcome our hard coded about item added
    		 if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_MODEL) {
    			 subtitle.setText(String.format("%s / %s", status.fwVersion, status.model));
    		 } else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_SDCARD_FREE) {
    			 // For example, sdcardFree 5000 gives 5000 / 1024, which is shown as 4 MB free.
    			 subtitle.setText(String.format("%d MB free", (int)(status.sdcardFree / 1024))); // truncate to whole MB
    		 } else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_LAST_GPS_ASSIST) {
    			 SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
    			 subtitle.setText(df.format(status.lastGPSAssist));
    		 } else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_FIXTYPE) {
    			 // A fixType other than 1, 2 or 3 leaves the subtitle as the layout set it.
    			 if (status.fixType == 1) { // no fix
    				 subtitle.setText(getContext().getResources().getString(R.string.no_fix));
    			 } else if (status.fixType == 2) { // 2D fix
    				 subtitle.setText(getContext().getResources().getString(R.string.twod_fix));
    			 } else if (status.fixType == 3) { // 3D fix
    				 subtitle.setText(getContext().getResources().getString(R.string.threed_fix));    				 
    			 }
    		 } else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_CALIBRATED) {
    			 subtitle.setText(status.calibrated);
    		 } else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_TEMP) {
    			 subtitle.setText(String.format("%d C", status.temperature));
    		 } else if (sid == CameraRequestHelper.CameraStatus.STATUS_ITEM_ID_BATTERY) {
    			 // Zero or below shows the charging text; 75 shows "75%".
    			 if (status.battery <= 0) {
    				 subtitle.setText(getContext().getResources().getString(R.string.charging));
    			 } else {
    				 subtitle.setText(String.valueOf(status.battery) + "%");
    			 }
    		 }
    	 }
         return v;
	}
	@Override
	public Setting getItem(int position) {
		// Delegates to getPosition, so a list lookup gets the same Setting that titled the row.
		return getPosition(position);
	}
	
	/**
	 * One row's title and its list position.
	 */
	public static class Setting {
		public final String name;
		public final int pos;
		public Setting(String name, int pos) {
			this.name = name;
			this.pos = pos;
		}
	}
}
