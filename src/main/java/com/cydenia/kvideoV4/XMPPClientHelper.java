/*
 * Wraps a Smack XMPP TCP connection so the app can log in and then send a few kinds of messages
 * from background threads. Login starts a LoginTask that opens a new connection with TLS required,
 * logs in, reads the roster and announces an available presence. SendMessage starts a
 * SendMessageTask that reuses that same mConnection, so it must follow a successful login,
 * otherwise it reports failure. Each task reports to the listener from onPostExecute on the UI
 * thread, passing true when its error flag stayed false. Release ends the SmackAndroid setup made
 * in the constructor and cancels any task still running.
 */
package com.cydenia.kvideoV4;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.TCPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONObject;

/**
 * This class handles putting together messages such as regID, emergency and add friend and
 * sending them to the XMPP server over a TCP connection.  Messages are sent either as the plain
 * value of a single key or packed as a json object.
 */
public class XMPPClientHelper {

	private static final String TAG = "XMPPClientHelper";
	
	//Message types accepted by SendMessage
	public static final int XMPP_MSG_TYPE_REG_ID = 0;
	public static final int XMPP_MSG_TYPE_EMERG_MSG = 1;
	public static final int XMPP_MSG_TYPE_ADD_FRIEND = 2;
	
	/**
	 * Replaced by each LoginTask run and only read by SendMessageTask; null until the first login
	 * starts.
	 */
	private TCPConnection 		mConnection;
	private SmackAndroid		mSmackAndroid;
	/**
	 * Only the most recent task of each kind is kept, so Release can cancel that one; calling
	 * Login or SendMessage again overwrites the reference.
	 */
	private LoginTask 			mLoginTask;
	private SendMessageTask		mMessageTask;
	private String 				mUser;
	private String 				mToken;
	private Context 			mCtx;
	/**
	 * May be null; both tasks check it before reporting.
	 */
	OnTaskCompleteListener 		mCallback;
	
	//This is the interface for callback when the task is completed
	public interface OnTaskCompleteListener  {
		void OnLoginTaskComplete(boolean success);
		void OnSendMessageTaskComplete(boolean success);
	}
	
	/**
	 * SmackAndroid.init runs once per helper here and is matched by onDestroy in Release.
	 */
	public XMPPClientHelper(Context ctx, String user, String token, OnTaskCompleteListener listener) {
		mUser = user;
		mToken = token;
		mCtx = ctx;
		mCallback = listener;
		
		mSmackAndroid = SmackAndroid.init(mCtx);
	}
	
	/**
	 * Only tasks in the RUNNING state are cancelled; a cancelled AsyncTask gets onCancelled
	 * instead of onPostExecute, so the listener then receives no result.
	 */
	public void Release() {
		Log.i(TAG, "Release()");
		mSmackAndroid.onDestroy();
		
		if (mLoginTask != null) {
			if (mLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
				mLoginTask.cancel(true);
			}
		}
		
		if (mMessageTask != null) {
			if (mMessageTask.getStatus() == AsyncTask.Status.RUNNING) {
				mMessageTask.cancel(true);
			}
		}
	}
	
	private class LoginTask extends AsyncTask<String, Void, Void>
    {
        /**
         * Set only when an XMPPException is caught; onPostExecute reports its negation.
         */
        private boolean 	mError = false;
        
        @Override
        protected Void doInBackground(String... params) {
        	Log.i(TAG, "LoginTask: doInBackground()");
                       
            //We have to insert our XMPP server in so we connect to it
            ConnectionConfiguration tcpConfig = new ConnectionConfiguration("chat-server.example", 5223);
            // With the required mode the connection fails unless TLS can be negotiated.
            tcpConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            mConnection = new TCPConnection(tcpConfig);
        	
            try
            {
                Log.i(TAG, "Connecting");

                // Registers PLAIN at preference index 0, ahead of other SASL mechanisms, and must
                // happen before connect and login.
                SASLAuthentication.supportSASLMechanism("PLAIN", 0);
                mConnection.connect();
                Log.i(TAG, "Logging in");
                // The login name is the user plus a fixed domain, and the token serves as the
                // password.
                mConnection.login(mUser+"@chat-server.example", mToken);
                Log.i(TAG, "Logged in as " + mConnection.getUser());
    
                // The roster is read only to log its entry count.
                Roster roster = mConnection.getRoster();
                Log.i(TAG, "Number of friends: " + roster.getEntryCount());
                
                //Announce that we are available
                Presence status = new Presence(Presence.Type.available);
                status.setStatus("Hello! I'm online!");
                mConnection.sendPacket(status);
                
            } catch (XMPPException ex) {
                Log.i(TAG, "Failed : ");
                ex.printStackTrace();
                
                // After a failure the connection is left disconnected, so a later SendMessageTask
                // fails its connected check.
                if (mConnection != null && mConnection.isConnected()) {
                	mConnection.disconnect();
                }
                mError = true;
            }
            return null;
        }
    
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            
            Log.i(TAG, "LoginTask: OnPostExecute()");
            
            if (null != mCallback) {
            	mCallback.OnLoginTaskComplete(!mError);
            }
        }
    }
	
	/**
	 * Builds one message from a key/value map and sends it over the shared connection; the
	 * constructor arguments fix the message type and the body format.
	 */
	private class SendMessageTask extends AsyncTask<String, Void, Void> {
		private boolean							mError = false;
		private int								mMsgType;
		private HashMap<String, String>			mMsg;
		private boolean							mPlain = false;
		private String							mPlainKey;

		public SendMessageTask(int msg_type, HashMap<String, String> msg, boolean plainMsg, String key) {
			mMsgType = msg_type;
			mMsg = msg;
			mPlainKey = key;
			mPlain = plainMsg;
		}
		
		@Override
        protected Void doInBackground(String... params) {
			Log.i(TAG, "SendMessageTask: doInBackground()");
            
			// The connection must exist, be connected and be authenticated, which holds only after
			// LoginTask succeeded.
			if (null != mConnection && mConnection.isConnected() && mConnection.isAuthenticated()) {
                    
				Message msg = null;
				
				// Every type goes to the same recipient and differs only in XMPP message type:
				// REG_ID is chat, EMERG_MSG is groupchat, ADD_FRIEND is headline; any other value
				// sets the error and sends nothing.
				switch (mMsgType) {
				case XMPP_MSG_TYPE_REG_ID:
					Log.i(TAG, "Trying to send XMPP_MSG_TYPE_REG_ID");
                    msg = new Message("server@backend.example", Message.Type.chat);
                    break;
				case XMPP_MSG_TYPE_EMERG_MSG:
					Log.i(TAG, "Trying to send XMPP_MSG_TYPE_EMERG_MSG");
                    msg = new Message("server@backend.example", Message.Type.groupchat);
					break;
				case XMPP_MSG_TYPE_ADD_FRIEND:
					Log.i(TAG, "Trying to send XMPP_MSG_TYPE_ADD_FRIEND");
                    msg = new Message("server@backend.example", Message.Type.headline);
					break;
				default:
					Log.i(TAG, "Unsupported message type");
					mError = true;
					return null;
				}
				
				if (null != msg) {
					String finalMsg = "";
					
					// For a map {"message":"abc"} with key "message", plain mode sends the body
					// abc, while JSON mode sends {"message":"abc"}; an empty map in JSON mode is
					// an error.
					if (mPlain) {
						finalMsg = mMsg.get(mPlainKey);
					} else {
						JSONObject json = new JSONObject(mMsg);
						if (json.length() > 0) {
							finalMsg = json.toString();
						} else {
							Log.e(TAG, "Empty json object");
							mError = true;
							return null;
						}
					}
                    Log.d(TAG, "Message being sent: <" + finalMsg + ">");
                    msg.setBody(finalMsg);
                    mConnection.sendPacket(msg);
				}
			} else {
				Log.e(TAG, "SendMessageTask: doInBackground() - XMPP object not connected to the server");
                mError = true;
			}
			
			return null;
		}
		
		@Override
     	protected void onPostExecute(Void result) {
 			super.onPostExecute(result);
 			
 			Log.i(TAG, "SendMessageTask: OnPostExecute()");
 			
 			if (null != mCallback) {
 				mCallback.OnSendMessageTaskComplete(!mError);
 			}
 		}
	}
	
	/**
	 * A new task is made for every call; THREAD_POOL_EXECUTOR lets it run alongside other
	 * AsyncTasks instead of queueing behind them.
	 */
	public void Login() {
		mLoginTask = new LoginTask();
		mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Call only after OnLoginTaskComplete(true), because the task needs the authenticated
	 * connection that LoginTask created.
	 */
	public void SendMessage(int msg_type, HashMap<String, String> message, boolean plainMsg, String key){
		mMessageTask = new SendMessageTask(msg_type, message, plainMsg, key);
		mMessageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
