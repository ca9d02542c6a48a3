/*
 * Shows the system information list and opens an about dialog when its first row is tapped. The
 * camera status and font arrive in the arguments and go to a new adapter in onCreateView. That
 * adapter listens for pings until onDestroyView releases it.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

public class SystemInfoSettingsFragment extends ListFragment {
	private static final String TAG = "systemInfoSettingsFragment";
	/**
	 * Replaced each time the view is created, so each view gets its own adapter and receiver.
	 */
	SystemInfoSettingsAdapter _sa = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 View v = inflater.inflate(R.layout.root_settings_layout, container, false);
		 // getArguments() must be non-null here; a missing "status" key gives a null status, and
		 // the adapter then shows only the version row.
		 CameraRequestHelper.CameraStatus status = (CameraRequestHelper.CameraStatus)getArguments().getSerializable("status");
		 String font = getArguments().getString("custom_font");
		 _sa = new SystemInfoSettingsAdapter(getActivity(), status, font);
		 return v;
	}
	@Override
	public void onDestroyView() {
		 // Each onCreateView registers a new receiver through the adapter, so each onDestroyView
		 // has to unregister that one.
		 super.onDestroyView();
		 // the adapter's ping receiver goes with the view that made it
		 _sa.onDestroy();
	}
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
		 getListView().setAdapter(_sa);
		 getListView().invalidate();
		 getListView().setOnItemClickListener(
				  new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
			// Only the version row opens a dialog; the adapter makes the other rows consume their
			// own taps.
			if (position == 0) {
				AlertDialog.Builder dbuilder = new AlertDialog.Builder(getActivity());
				WebView wv = new WebView(getActivity());
				// The about text is wrapped in a white font tag to match the black WebView
				// background set below.
				String htmlString = "<font color=\"white\">";
				htmlString = htmlString + getResources().getString(R.string.aboutHTMLString);
				htmlString = htmlString + "</font>";
				// A null base URL means relative links in the about text resolve against nothing.
				wv.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
				wv.setBackgroundColor(0xFF000000);
				dbuilder.setView(wv);
				dbuilder.setTitle(getResources().getString(R.string.about));
				// A null listener means the button just dismisses the dialog.
				dbuilder.setPositiveButton(getResources().getString(R.string.ok), null);
		    	dbuilder.show();
			}
		}
		  }
		  );
	 }
}
