/*
 * Shows a date picker and a 24-hour time picker for one setting whose value is a string of seconds
 * since 1970, displayed in UTC. On OK, the picked date and time are turned back into seconds and
 * handed via changeString to the CameraSettingsFragment tagged "CameraSettings", then the fragment
 * pops the back stack; Cancel only pops. The arguments bundle must hold an int "id", passed
 * through to changeString, and a string "value".
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateTimeFragment extends Fragment {
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	/**
	 * Holds the host activity as a listener, assigned in onAttach.
	 */
	OnDateTimeChangedListener mCallback;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		final int id = args.getInt("id");
		String value = args.getString("value");
		// value is in seconds, not milliseconds, and a missing or non-numeric value makes
		// parseLong throw. Example: "86400" becomes 86400000 ms, which is 1970-01-02 00:00 UTC.
		long epoch = Long.parseLong(value);
		
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(epoch * 1000);
		
		View v = inflater.inflate(R.layout.date_time_picker_dialog_fragment, container, false);
		Button cancelButton = (Button) v.findViewById(R.id.cancel);
		Button okButton = (Button) v.findViewById(R.id.ok);
		datePicker = (DatePicker) v.findViewById(R.id.datePicker);
		timePicker = (TimePicker) v.findViewById(R.id.timePicker);
    	
		// Calendar months run 0 to 11, as DatePicker's do, so MONTH is passed through unchanged.
		datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GregorianCalendar gc = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				gc.setTimeZone(TimeZone.getTimeZone("UTC"));
				// The milliseconds are divided by 1000, dropping any remainder; the calendar's
				// zone was set to UTC, matching the calendar that filled the pickers.
				Long secsSince1970 = gc.getTimeInMillis() / 1000;
				
				// This needs a CameraSettingsFragment registered under this tag in the same
				// FragmentManager; the new value is passed as a decimal string.
				Fragment frag = getFragmentManager().findFragmentByTag("CameraSettings");
				CameraSettingsFragment sfrag = (CameraSettingsFragment) frag;
				sfrag.changeString(id, String.valueOf(secsSince1970));
				
				getFragmentManager().popBackStack();
			}
		});
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
				
			}
		});
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // This makes sure that the container activity has implemented
	    // the callback interface. If not, it throws an exception
	    try {
	    	mCallback = (OnDateTimeChangedListener) activity;
	    } catch (ClassCastException e) {
	    	throw new ClassCastException(activity.toString() + " must implement OnDateTimeChangedListener");
	    }
	}
	
	public interface OnDateTimeChangedListener {
		public void onDateTimeChanged(Fragment sender, int id, String name, boolean button);
	}
}
