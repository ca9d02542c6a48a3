/*
 * Lets the user type a friend's email and sends it as an add-friend XMPP message, showing a wait
 * dialog and then a toast or an error dialog. A text watcher enables the add button only while the
 * email box holds text; a press hides the keyboard and starts an AddFriendTask. The task logs in
 * with the XMPP user and token stored in the "accountInfo" preferences, then blocks its worker
 * thread on a monitor. Helper callbacks wake it either on login failure or once the message send
 * reports its result. onPostExecute then reads the recorded success flag to pick the outcome.
 */
package com.cydenia.libcar_android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cydenia.kvideo.WifiController;
import com.cydenia.kvideoV4.XMPPClientHelper;

import java.util.HashMap;

public class AddFriendActivity extends Activity {

private static final String TAG = "AddFriendActivity";

/**
 * Each press with text builds a new task and overwrites this reference; an earlier task is not
 * cancelled and keeps running.
 */
private AddFriendTask 	mAddFriendTask;


@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.add_friend_layout);
		

    // Handle styling of the action bar here
    ActionBar actionBar = getActionBar();
    if (actionBar != null) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setTitle(getResources().getString(R.string.add_friend));
    	 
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
	
	// Add button
	Button addBtn = (Button) findViewById(R.id.add_button);
	// Stays disabled until the text watcher below sees at least one character.
	addBtn.setEnabled(false);
	addBtn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.i(TAG, "Add friend button pressed");
			
			// The root view supplies the window token that the input method manager needs to hide
			// the keyboard.
			HideInputMethod(v.getRootView());
				
			EditText editTxt = (EditText) findViewById(R.id.friends_email);
			String friendEmail = editTxt.getText().toString();
			
			// Currently the only check is whether there 
			// is any text in the edit box
			if (friendEmail.length() > 0) {
				Log.i(TAG, "Trying to add email <" +friendEmail +">");
				
				// An AsyncTask instance can execute only once, so every press needs a new task.
				mAddFriendTask = new AddFriendTask(friendEmail);
				mAddFriendTask.execute();

			}
			
			
		}
		
	});// OnClickListener()
	
	// Email text field
	EditText editTxt = (EditText) findViewById(R.id.friends_email);
	
	editTxt.addTextChangedListener(new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			Button addBtn = (Button) findViewById(R.id.add_button);
			// Deleting the last character disables the button again; whitespace-only text still
			// counts as text and enables it.
			if (s.length() <= 0) {
				addBtn.setEnabled(false);
			}
			else {
				addBtn.setEnabled(true);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	});// TextChangeListener()
    
}// onCreate()

// Handle ActionBar button clicks here
@Override
public boolean onOptionsItemSelected (MenuItem item) {
	// Only the home item is handled and returns true; every other item returns false, whatever the
	// superclass did.
	super.onOptionsItemSelected(item);
	int buttonID = item.getItemId();

	switch (buttonID)
    {

    	// Back arrow. Go to previous activity
    	case android.R.id.home:
    		Log.i(TAG, "Up pressed");
			this.finish();
			return true;
			
    	default:
    		return false;
	}// switch()
}// onOptionsItemSelected ()

// Hide the input method
private void HideInputMethod(View v) {
	InputMethodManager imm =
			(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	if(imm != null) {
		if(v != null) {
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}// if()
}// HideInputMethod()


@Override
protected void onPause() {
	super.onPause();
}

@Override
protected void onResume() {
	super.onResume();
}

/**
 * Runs login and send on a worker thread, which waits until a helper callback notifies it or 5
 * seconds pass.
 */
private class AddFriendTask extends 
		AsyncTask<Void,Void,Void> 
		implements XMPPClientHelper.OnTaskCompleteListener {
	
	private AlertDialog 		mDialog;
	private XMPPClientHelper 	mXMPPClientHelper;
	private String 				mFriendEmail;
	/**
	 * Shared monitor: doInBackground waits on it, and the helper callbacks notify it through
	 * NotifyObject.
	 */
	private Object 				mWait = new Object();
	/**
	 * Written only by OnSendMessageTaskComplete and read in onPostExecute; it stays false after a
	 * timeout, a failed login or no connection.
	 */
	private boolean 			mSuccess = false;
	
	// Constructor
	public AddFriendTask(String friendEmail) {
		mFriendEmail = friendEmail;
	}// AddFriendTask()
	
	// Exit with an error
	private void ErrExit(final String title, final String text) {
		
		// Dismisses the wait dialog created in onPreExecute, so it must run after that dialog
		// exists.
		AddFriendActivity.this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mDialog.dismiss();
				
				new AlertDialog.Builder(AddFriendActivity.this)
				.setTitle(title)
				.setMessage(text)
				.setNeutralButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	
						dialog.dismiss();
			        }
			    }).show();
			}// run()
			
		});// runOnUiThread
		
	}// ErrExit()
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// onPreExecute already runs on the UI thread, so this Runnable runs at once and mDialog is
		// set before doInBackground starts.
		AddFriendActivity.this.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				
				mDialog = new AlertDialog.Builder(AddFriendActivity.this)
						.setTitle("Adding")
						.setMessage("Please wait...")
						.create();
				mDialog.show();
				
			}//run()
		});
	}// onPreExecute
	
	@Override
	protected Void doInBackground(Void... params) {

		// Check internet connectivity
		if(!WifiController.CheckInternetConnection()) {
			// Nothing is sent here, so mSuccess stays false and onPostExecute shows the
			// "Connection Error" dialog.
			Log.i(TAG, "No internet connection");
		}
		else {
			SharedPreferences pref = getSharedPreferences(
					"accountInfo", 
					Context.MODE_MULTI_PROCESS);
	    	String XMPPUser = pref.getString(
	    			"xmppUser", 
	    			"");
	    	String XMPPToken = pref.getString(
	    			"xmppToken", 
	    			"");
			
			// Passing this task as listener routes login and send completion into
			// OnLoginTaskComplete and OnSendMessageTaskComplete.
			mXMPPClientHelper = new XMPPClientHelper(
					AddFriendActivity.this, 
					XMPPUser, 
					XMPPToken, 
					AddFriendTask.this);
			
			mXMPPClientHelper.Login();
			
			// Wait for the login and the message to be sent
            Log.i(TAG,"Waiting for login/send message");
			synchronized(mWait) {
				try {
					// Waits at most 5000 ms. For example, if login succeeds but the send result
					// comes after 5 s, the wait ends with mSuccess still false, so failure is
					// shown.
					mWait.wait(5000);
				} catch(InterruptedException e) {
					e.printStackTrace();
					Log.e(TAG,"Timed out waiting for XMPPClientHelper to send message");
				} finally {
					// Runs however the wait ended: by notify, by timeout or by interrupt.
					mXMPPClientHelper.Release();
				}// try
			}// synchronized
		}// if(available)
		
		return null;
	}// doInBackground()
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		if (mSuccess) {
			Log.i(TAG, "AddFriendTask: OnPostExecute() Success.");
			AddFriendActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(mDialog != null && mDialog.isShowing()) {
						mDialog.dismiss();
					}// if()
					
			        Toast toaster = Toast.makeText(
			        		AddFriendActivity.this, 
			        		"Added a friend successfully", 
			        		Toast.LENGTH_LONG);
			        toaster.show();
				}// run()
			});
		}
		else {
			Log.e(TAG, "AddFriendTask: OnPostExecute() Failed.");
			ErrExit("Connection Error", "Please check the internet connection");
		}
		
		
		// Drops the activity's reference once this task has shown its outcome.
		mAddFriendTask = null;
		
	}// onPostExecute()
	
	private void NotifyObject() {
		// notify needs the monitor held; it wakes the worker waiting in doInBackground.
		synchronized(mWait) {
			mWait.notify();
		}// synchronized
	}// NotifyObject
	
	@Override
	public void OnLoginTaskComplete(boolean result) {
		// On success the friend's email goes out under the key "message", and the worker keeps
		// waiting for the send callback. googleEmail is only logged.
		if(result) {
	        HashMap<String, String> tmpMap = new HashMap<String, String>();
	        
	        SharedPreferences pref = getSharedPreferences(
					"accountInfo", 
					Context.MODE_MULTI_PROCESS);
	        String googleEmail = pref.getString(
	        		"googleEmail",
	        		"");
	        
	        Log.i(TAG,"AddFriendTask: OnLoginTaskComplete() success <"+googleEmail+">");
	        tmpMap.put("message",mFriendEmail);    	        	
	        mXMPPClientHelper.SendMessage(XMPPClientHelper.XMPP_MSG_TYPE_ADD_FRIEND, tmpMap, true, "message");
	        
	        // result will be called then.  Don't call NotifyObject() now
		}
		else {
			Log.e(TAG, "AddFriendTask: OnLoginTaskComplete() failed");
			// Without a notify here, a failed login would leave the worker waiting the full 5
			// seconds.
			NotifyObject();
		}

		
	}// OnLoginTaskComplete()

	// result is a boolean to represent the success/failure of
	// sending the XMPP message
	@Override
	public void OnSendMessageTaskComplete(boolean result) {
		Log.i(TAG, "AddFriendTask: OnSendMessageTaskComplete()");
		
		// Update
		mSuccess = result;
		// The flag is set before notify, so the woken worker returns and onPostExecute reads the
		// send result.
		NotifyObject();
	}// OnSendMessageTaskComplete()
	
}// class AddFriendTask

}// AddFriendActivity()
