/*
 * Signs a user in by chaining steps, each started from the previous one's callback. The account
 * picker result starts mMainRunnable on a new thread, which gets a Google OAuth token, exchanges
 * it over HTTPS for chat credentials and calls XMPPClientHelper.Login. OnLoginTaskComplete then
 * asks GCMHTTPHelper for a device registration id, OnGetDevRegIDTaskDone sends that id over the
 * chat connection, and OnSendMessageTaskComplete ends the activity. Success returns user, token,
 * email and regId as RESULT_OK extras and as a local broadcast. A failure goes to FailEnd, whose
 * dialog returns result code 2 with an "error" extra. The caller must supply non-empty "senderID"
 * and "pref_name" extras.
 */
package com.cydenia.kvideoV4;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.cydenia.kvideov4.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class XMPPGoogleAuthActivity extends Activity implements XMPPClientHelper.OnTaskCompleteListener, GCMHTTPHelper.OnGCMHTTPListener {

	/**
	 * Action of the local broadcast sent by SuccessEnd; it carries the same extras as the result
	 * intent.
	 */
	public static final String				XMPP_GOOGLE_SIGNED_IN_BROADCAST = "xmppGoogleSignedInBroadcast";
	
	public static final String				TAG = "XMPPGoogleAuthActivity";
	/**
	 * The OAuth access token is appended directly after the trailing "=" to form the request URL.
	 */
	private static final String 			TEK_XMPP_ADDRESS = "https://chat-server.example:5281/oauth_google_token?access_token=";
	
	/**
	 * The two request codes tell onActivityResult whether a result came from the consent screen or
	 * from the account picker.
	 */
	private static final int				XMPPGOOGLEACTIVITY_AUTH_REQUEST_CODE = 0;
	private static final int				XMPPGOOGLEACTIVITY_ACCOUNT_PICKER = 1;
	
	private ProgressDialog 					mDialog;
	private XMPPClientHelper				mXMPPClientHelper;
	private GCMHTTPHelper					mGCMHttpHelper;
	private String 							mEmail;
    private String 							mScope;
    private String 							mToken;
    private String 							mSenderId;
    private String 							mPrefName;
    private String 							mXMPPUser;
    private String 							mXMPPToken;
    private String							mDevRegId;
    /**
     * Set by GetToken when it has launched the consent screen, so that mMainRunnable stops without
     * failing and waits for that screen's result.
     */
    private boolean							mUserRecoverableAuthEx = false;
    /**
     * True between onStart and onStop, and from an onCreate that fails. FailEnd shows its dialog
     * only while this is set.
     */
    static boolean 							mActive = false;
    
    public XMPPGoogleAuthActivity() {
    	// GoogleAuthUtil expects the "oauth2:" prefix followed by space-separated scope URLs.
    	mScope = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/userinfo.email";
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mSenderId = intent.getStringExtra("senderID");
        mPrefName =  intent.getStringExtra("pref_name");
       
        // Both extras must be non-null and non-empty; the sender id and preference name are later
        // passed to GCMHTTPHelper.
        if (null != mSenderId && mSenderId.length() > 0 && null != mPrefName && mPrefName.length() > 0) {
        	showGoogleAccountPicker();
        } else {
        	// Not started yet, but able to show the dialog that ends this activity.
        	mActive = true;
        	FailEnd("intent_data_err");
        }
	}
	
   @Override
	public void onBackPressed() {
		// mActive is cleared first, so any FailEnd that runs after this point shows no dialog.
		mActive = false;
		if (null != mXMPPClientHelper) {
			mXMPPClientHelper.Release();
		}
		
		 if (null != mDialog) {
		    	if (mDialog.isShowing()) {
		    		mDialog.dismiss();
		    	}
		    }
		 
		finish();
		super.onBackPressed();
	}

	@Override
    protected void onStart() {
        super.onStart();
        mActive = true;
    }
	 
	@Override
    protected void onStop() {
        super.onStop();
        mActive = false;
    }
	 
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // After the user grants consent, the whole runnable runs again, starting with a new token
        // request.
        if (requestCode == XMPPGOOGLEACTIVITY_AUTH_REQUEST_CODE) {
        	if (resultCode == Activity.RESULT_OK) {
        		Log.i(TAG, "Activity RESULT_OK.  Starting thread");
        		Thread t = new Thread(mMainRunnable);
        		t.start();
        	} else {
        		FailEnd("auth_req_fail");
        	}
        } else if (requestCode == XMPPGOOGLEACTIVITY_ACCOUNT_PICKER) {
        	if (resultCode == Activity.RESULT_OK) {
        		// On a successful pick, data holds the chosen account name, which becomes the
        		// email used for the token.
        		String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        		Log.d(TAG, "Account Name=" + accountName);
        		
        		mEmail = accountName;
            	// Network work runs on a plain thread; the progress dialog is shown here on the UI
            	// thread and dismissed by SuccessEnd or FailEnd.
            	Thread t = new Thread(mMainRunnable);
            	t.start();
            	
            	mDialog = new ProgressDialog(this);
    		    mDialog.setTitle(getResources().getString(R.string.logging_in));
    		    mDialog.setMessage(getResources().getString(R.string.please_wait));
    		    mDialog.show();
        	} else if (resultCode == Activity.RESULT_CANCELED) {
        		Log.d(TAG, "Account picker cancelled");
        		// Finishing without setResult returns the default RESULT_CANCELED to the caller.
        		finish();
        	} else {
        		FailEnd("acc_pick_fail");
        	}
        }
	}
	 
	private void showGoogleAccountPicker() {
		// Only Google accounts are offered, and the true flag prompts even when only one account
		// exists.
		Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE}, true, null, null, null, null);
		startActivityForResult(googlePicker, XMPPGOOGLEACTIVITY_ACCOUNT_PICKER);
	}
	
	/**
	 * Called from worker threads and listener callbacks, so the dialog is posted to the UI thread;
	 * when mActive is false it only logs and releases the helper.
	 */
	private void FailEnd(final String errMsg) {
		Log.i(TAG, "FailEnd <" + errMsg + ">");
		
		if (null != mXMPPClientHelper) {
			mXMPPClientHelper.Release();
		}
		
		if (mActive) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (null != mDialog) {
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
					}
				
					new AlertDialog.Builder(XMPPGoogleAuthActivity.this)
					.setTitle(getResources().getString(R.string.login_failed))
					.setMessage("Error: "+errMsg)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.putExtra("error", errMsg);
							// Code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so
							// callers can tell this failure apart from those results.
							setResult(2, intent);
							finish();
						}
					}).show();
				}
			});
		}
	}
	
	/**
	 * Can be called off the UI thread, so the result is set and the activity finished inside
	 * runOnUiThread.
	 */
	private void SuccessEnd() {
		Log.i(TAG, "SuccessEnd");
		if (null != mXMPPClientHelper) {
			mXMPPClientHelper.Release();
		}
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != mDialog) {
	            	if (mDialog.isShowing()) {
	            		mDialog.dismiss();
	            	}
				}
            	
            	Intent intent = new Intent();
            	intent.putExtra("user", mXMPPUser);
				intent.putExtra("token", mXMPPToken);
				intent.putExtra("email", mEmail);
				intent.putExtra("regId", mDevRegId);
				
				// The copy constructor carries over all four extras, so the broadcast and the
				// result hold the same data.
				Intent brcIntent = new Intent(intent);
				brcIntent.setAction(XMPP_GOOGLE_SIGNED_IN_BROADCAST);
				//Let anyone else who is interested know about this
				LocalBroadcastManager.getInstance(XMPPGoogleAuthActivity.this).sendBroadcast(brcIntent);
				
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * Attempts to retrieve the token, if network is not available or any other error occurs --
	 * error code is displayed and the attempt is stopped.
	 */
	private Runnable        mMainRunnable = new Runnable() {
		// Runs on a worker thread started from onActivityResult, and runs twice when the consent
		// screen was needed.
		public void run() {
			
			// An empty account name only logs, and the runnable then returns.
			if (mEmail.length() <= 0) {
				Log.e(TAG, "Account name invalid");
			} else {
				Log.i(TAG, "Account name: "+mEmail);
                mToken = GetToken();
                
                // A token that is null or 8 characters or shorter counts as a failure.
                if (null == mToken || mToken.length() <= 8) {
                	Log.e(TAG, "Failed to retrieve token");
                	// GetToken has already launched the consent screen, so the retry comes through
                	// onActivityResult with the auth request code.
                	if (mUserRecoverableAuthEx) {
                		mUserRecoverableAuthEx = false;
                		return;
                	}
                    FailEnd("no_auth_token_err");
                } else {
                	ArrayList<String> list = GetCydeniaUserInfo();
                	
                	// Two entries are needed, user at 0 and token at 1; the empty list returned
                	// after a failed request leads to xmpp_userinfo_err.
                	if (null != list && list.size() > 1) {
                		Log.i(TAG, "Success. Trying to login to XMPP.");
                		mXMPPUser = list.get(0);
                		mXMPPToken = list.get(1);
                		
                		// The activity is the listener, so the login result comes back in
                		// OnLoginTaskComplete.
                		mXMPPClientHelper = new XMPPClientHelper(XMPPGoogleAuthActivity.this, mXMPPUser, mXMPPToken, XMPPGoogleAuthActivity.this);
                		mXMPPClientHelper.Login();
                	} else {
                		Log.e(TAG, "Failed (no data)");
                		FailEnd("xmpp_userinfo_err");
                	}
                	return;
                }
			}
		}
	};
	
	/**
	 * Contact GoogleAuthUtil to get the token.
	 */
	private String GetToken() {
		// getToken blocks on the network, so this runs only from mMainRunnable's worker thread; it
		// returns null after any caught exception.
		String token = null;
		
		try {
			Bundle mAppActivities = new Bundle();
			mAppActivities.putString("request_visible_actions", "");
			token = GoogleAuthUtil.getToken(
					this, mEmail, mScope, mAppActivities);
		} catch (UserRecoverableAuthException e) {
			Log.e(TAG, "UserRecoverableAuthException");
			// The flag is set before the consent screen starts, so mMainRunnable sees it when this
			// method returns null.
			mUserRecoverableAuthEx = true;
			startActivityForResult(e.getIntent(), XMPPGOOGLEACTIVITY_AUTH_REQUEST_CODE);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "IOException");
			e.printStackTrace();
		} catch (GoogleAuthException e) {
			Log.e(TAG, "GoogleAuthException");
			e.printStackTrace();
		}
			
		return token;
	}
	
	/**
	 * Makes an HTTPS request to the XMPP server to get the information about this user.
	 * We get back the user ID and the password that can be used to log on to the XMPP server.
	 */
	private ArrayList<String> GetCydeniaUserInfo() {
		HttpsURLConnection		urlConnection = null;
		URL 					url;
		// Stays empty on any caught error or missing key; it is never null.
		ArrayList<String>		cred = new ArrayList<String>(); 
		
		try {
			Log.i(TAG, "Full URL : <" + TEK_XMPP_ADDRESS + ">");
			
            url = new URL(TEK_XMPP_ADDRESS + mToken);
            
            urlConnection = (HttpsURLConnection) url.openConnection();
            Reader rd = new InputStreamReader(urlConnection.getInputStream());
    		
    		BufferedReader streamReader = new BufferedReader(rd);
    		StringBuilder responseStrBuilder = new StringBuilder();
    		
    		String inputStr;
    		// Lines are joined without separators before the whole response is parsed as one JSON
    		// object.
    		while ((inputStr = streamReader.readLine()) != null) {
    			responseStrBuilder.append(inputStr);
    		}
    		
    		Log.i(TAG, "Got all the responses");
    		
            JSONObject json = new JSONObject(responseStrBuilder.toString());
            
            Log.i(TAG, "Got json response");
	            
            // For example, the response {"user":"u1","token":"t1"} yields the list ["u1", "t1"];
            // both keys must be present.
            if (json.has("user") && json.has("token")) {
            	String user = json.optString("user");
            	String token = json.optString("token");
            	
            	Log.i(TAG,"User: "+user);
            	
            	cred.add(0, user);
            	cred.add(1, token);
            } else {
            	Log.e(TAG, "Invalid data received from the XMPP server");
            }
        } catch (IOException e) {
        	Log.e(TAG, "IOException");
            e.printStackTrace();
        } catch (JSONException e) {
        	Log.e(TAG, "JSONException");
            e.printStackTrace();
		}
		
		// Runs after both the success and the caught-exception paths.
		if (urlConnection != null) {
			urlConnection.disconnect();
		}
		
		return cred;
	}

	@Override
	public void OnLoginTaskComplete(boolean success) {
		// A successful login leads to the registration id request, which uses the sender id and
		// preference name from the starting intent.
		if (success) {
			Log.i(TAG, "OnLoginTaskComplete: success.  Sending regID.");
			mGCMHttpHelper = new GCMHTTPHelper(this, mSenderId, mPrefName, this);
			mGCMHttpHelper.GetDeviceRegistrationID();
		} else {
			FailEnd("xmpp_login_err");
		}
	}

	@Override
	public void OnUnregisterDevRegIDTaskDone(boolean success) {
		//Not needed
	}

	@Override
	public void OnGetDevRegIDTaskDone(String regId) {
		Log.i(TAG, "OnGetDevRegIDTaskDone: " +regId);

		// The id is sent as a plain body under the key "message", so the message body is just the
		// id, with the REG_ID (chat) type.
		if (null != regId && regId.length() > 0) {
			mDevRegId = regId;
			
			HashMap<String, String> tmpMap = new HashMap<String, String>();
			tmpMap.put("message", mDevRegId);
			Log.i(TAG, "Successfully obtained registration ID <" + mDevRegId + ">");
			mXMPPClientHelper.SendMessage(XMPPClientHelper.XMPP_MSG_TYPE_REG_ID, tmpMap, true, "message");
		} else {
			FailEnd("no_reg_id_err");
		}
	}

	@Override
	public void OnSendMessageTaskComplete(boolean success) {
		Log.i(TAG, "OnGetDevRegIDTaskDone");
		
		// Sending the id is the last step, so its result decides how the activity ends.
		if (success) {
			Log.i(TAG, "Successfully sent Reg ID to the XMPP server");
			SuccessEnd();
		} else {
			Log.i(TAG, "Failed to send Reg ID to the XMPP server");
			FailEnd("reg_id_xmpp_fail");
		}
	}
}
