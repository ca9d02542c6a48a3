/*
 * Shows an edit box for one text setting whose id, starting value, length limits and blocked
 * characters come from the fragment arguments. A confirmed value goes back to the fragment tagged
 * "CameraSettings" through changeString(id, text), and then this fragment is popped off the back
 * stack. Confirmation comes from the send button or from an editor action with a key-down event.
 * Both paths check minChars and show a warning dialog when the text is too short. Cancel pops
 * without reporting anything. The soft keyboard is forced up on focus and on resume, and it is
 * hidden whenever the fragment leaves.
 */
package com.cydenia.kvideo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TextEntryFragment extends Fragment {
	
	protected static final String TAG = "TextEntryFragment";
	/**
	 * Passed back unchanged to changeString, so the receiver knows which setting the text belongs
	 * to.
	 */
	private int id;
	private String value;
	private int maxChars = 0;
	private int minChars = 0;
	private String disabledChars = "";

	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The arguments bundle must be set before the fragment is shown, or this line throws. A
		// missing "max" or "min" key reads as 0.
		Bundle args = getArguments();
		id = args.getInt("id");
		value = args.getString("value");
		maxChars = args.getInt("max");
		minChars = args.getInt("min");
		disabledChars = args.getString("disabledChars");
		
		View v = inflater.inflate(R.layout.text_entry_layout, container, false); 
		final EditText textbox = (EditText) v.findViewById(R.id.editText1);
		InputFilter maxCharsFilter = new InputFilter.LengthFilter(maxChars);
		Log.i(TAG,"checking for disabled chars: "+disabledChars);
		if (disabledChars != null && disabledChars != "") {
			InputFilter filter = new InputFilter() { 
			    // Rejects the whole inserted chunk if any of its characters is disabled: returning
			    // "" inserts nothing, and returning null keeps the input as typed. With
			    // disabledChars "/", pasting "a/b" inserts nothing at all.
			    public CharSequence filter(CharSequence source, int start, int end, 
			    		Spanned dest, int dstart, int dend) { 
			    	for (int i = start; i < end; i++) { 
			    		Log.i(TAG,"Checking character ("+source.charAt(i)+") against: "+disabledChars);
			    		if (disabledChars.contains(String.valueOf(source.charAt(i)))) {
			    			return "";
			    		}
			        } 
			        return null; 
			    }
			};
			// The blocked-character filter runs first, then the length limit trims whatever it let
			// through.
			textbox.setFilters(new InputFilter[] { filter, maxCharsFilter }); 
		} else {
			Log.i(TAG,"No disabled chars");
			textbox.setFilters(new InputFilter[] { maxCharsFilter }); 
		}
		// Called after setFilters, so the starting value also passes through both filters.
		textbox.setText(value);
		textbox.requestFocus();
		
		final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		
		Button sendButton = (Button) v.findViewById(R.id.sendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Accepts lengths equal to the minimum: with minChars 4, "abc" shows the warning
				// and "abcd" is sent.
				if (textbox.getText().length() >= minChars) {
					imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
					// Assumes a CameraSettingsFragment is registered under this tag; if none is
					// found, sfrag is null and changeString throws.
					Fragment frag = getFragmentManager().findFragmentByTag("CameraSettings");
					CameraSettingsFragment sfrag = (CameraSettingsFragment)frag;
					// The value is handed over before popBackStack, while this fragment's view and
					// text are still current.
					sfrag.changeString(id, textbox.getText().toString());
					getFragmentManager().popBackStack();
				} else {
					// Builds "<start text> <minChars> <end text>", for example " 4 " between the
					// two resource strings.
					String msg = getResources().getString(R.string.string_min_length_warning_start);
					msg += " "+minChars+" ";
					msg += getResources().getString(R.string.string_min_length_warning_end);
					new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getString(R.string.warning))
								.setMessage(msg)
								.setPositiveButton(getResources().getString(R.string.ok), 
										new DialogInterface.OnClickListener() {
											// Empty handler, so the button only dismisses the
											// dialog.
											public void onClick(DialogInterface dialog, int which) {  }
								}).show();
				}
			}
			
		});
		
		Button cancelButton = (Button) v.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The window token comes from this fragment's view, so the keyboard is hidden
				// before the view is removed by the pop.
				imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
				getFragmentManager().popBackStack();
			}
			
		});
		
		TextView.OnEditorActionListener handler = new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // A too-short value triggers the warning on any editor action, whether or not a
                // key event came with it.
                if (textbox.getText().length() < minChars) {
                	String msg = getResources().getString(R.string.string_min_length_warning_start);
					msg += " "+minChars+" ";
					msg += getResources().getString(R.string.string_min_length_warning_end);
					new AlertDialog.Builder(getActivity())
								.setTitle(getResources().getString(R.string.warning))
								.setMessage(msg)
								.setPositiveButton(getResources().getString(R.string.ok), 
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {  }
								}).show();
                	
                } else if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Sends only for a key event that is a key-down. When the event is null,
                    // nothing is sent and false is returned, which leaves the action to default
                    // handling.
                    imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
                    Fragment frag = getFragmentManager().findFragmentByTag("CameraSettings");
                	CameraSettingsFragment sfrag = (CameraSettingsFragment)frag;
                	sfrag.changeString(id, v.getText().toString());
                	getFragmentManager().popBackStack();
                    handled = true;
                }
                return handled;
            }
        };
        
        textbox.setOnEditorActionListener(handler);
        
        textbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// SHOW_FORCED keeps the keyboard up even when focus was not gained through a
					// user touch.
					imm.toggleSoftInputFromWindow(textbox.getWindowToken(),InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else {
					imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
				}
					
			}
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Focus and keyboard are requested again because onFocusChange fires only when focus
		// actually changes.
		EditText textbox = (EditText) getView().findViewById(R.id.editText1);
		textbox.requestFocus();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(textbox.getWindowToken(),InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	@Override
	public void onStop() {
		Log.i(TAG,"onStop");
		super.onStop();
		// Hides the keyboard when the fragment stops, however it was left.
		EditText textbox = (EditText) getView().findViewById(R.id.editText1);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textbox.getWindowToken(), 0);
	}
}
