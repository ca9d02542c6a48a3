package com.cydenia.kvideo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gdata.client.uploader.ProgressListener;
import com.google.gdata.client.uploader.ResumableHttpFileUploader;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.util.ServiceException;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import junit.framework.Assert;

/**
 * Singleton that queues share objects and uploads them one at a time on a background thread.
 * Progress and results are reported to the UI through local broadcasts.
 */
public class SocialNetworkHelper {
	private static final String TAG = "SocialNetworkHelper";
	private static String DEVELOPER_KEY = "";
	private static String FACEBOOK_APP_ID = "";
	
	/**
	 * Set to true for debug messages
	 */
	static boolean DEBUG = false;
	
    /**
     * Chunk size constants
     */
    private static final int DEFAULT_CHUNK_SIZE = 10000000;
    
	/**
	 * Created on the first getInstance call. objectQueue and the Facebook objects are assigned
	 * only there.
	 */
	private static SocialNetworkHelper instance = null;
	/**
	 * Objects waiting to be shared, in FIFO order. The object being uploaded is taken out of this
	 * list and held in currentObject instead.
	 */
	private ArrayList<SocialNetworkObject> objectQueue;
	
	private SharedPreferences mPrefs;

	Context _context;
	/**
	 * The upload running now. Each start replaces it, so cancel calls always reach the most recent
	 * upload thread.
	 */
	private CancellableRunnable _task;
	
	/**
	 * Object currently being shared
	 */
	SocialNetworkObject currentObject = null;

	public static final String RESUMABLE_UPLOAD_URL =
	        "https://uploads.gdata.youtube.com/resumable/feeds/api/"+
	        "users/default/uploads";

	/**
	 * Facebook parameters
	 */
	Facebook facebook = null;
	AsyncFacebookRunner mAsyncRunner = null;
	
    /**
     * Serializable so it can travel as the "object" extra in the broadcast intents. path
     * identifies the object for status checks and cancellation.
     */
    public static class SocialNetworkObject implements Serializable {
    	private static final long serialVersionUID = 1L;
    	
    	public boolean facebook = false;
    	public boolean youtube = false;
    	public String title;
    	public String description;
        public File path;
        public String youtubeAccountName;
        public String name;
    }
    
    /**
     * Used to relay progress back to the main GUI thread
     */
    public static final String SOCIAL_NETWORK_SHARE_STARTED = "SocialNetworkShareStarted";
    /**
     * Progress broadcasts carry "progress" as a percentage from 0 to 100, plus the "object".
     */
    public static final String SOCIAL_NETWORK_SHARE_PROGRESS = "SocialNetworkShareProgress";
    public static final String SOCIAL_NETWORK_SHARE_FACEBOOK_AUTHENTICATED = "SocialNetworkShareFacebookkAuthed";
    public static final String SOCIAL_NETWORK_SHARE_YOUTUBE_AUTH_ERROR = "SocialNetworkShareYoutubeAuth";
    /**
     * Finished broadcasts carry "success" and "object" and, from the upload threads, "error".
     */
    public static final String SOCIAL_NETWORK_SHARE_FINISHED = "SocialNetworkShareFinished";
	public static final int ACCOUNT_PICKER_REQUEST_CODE = 1002; /// need to pass back in activity resume
	public static final int AUTH_REQUEST_CODE = 1003; /// need to pass back in activity resume
	public static final int GOOGLE_AUTH_REQUEST_CODE = 1004; /// need to pass back in activity resume
	public static final String AUTHTOKENSCOPE_YOUTUBE = "oauth2:https://www.googleapis.com/auth/youtube";
	public Activity mainActivity;

	/**
	 * Constructors
	 */
	protected SocialNetworkHelper() {
	}

	/**
	 * Must be called before getInstance. The app id is read only when the instance is first built,
	 * so a later call does not change the Facebook object already created.
	 */
	public static void initSocialNetworkHelper(String facebookAppId, String youtubeDeveloperKey) {
		 FACEBOOK_APP_ID = facebookAppId;
		 DEVELOPER_KEY = youtubeDeveloperKey;
	}
	
	/**
	 * Builds the instance on the first call. The Facebook app id in effect at that moment stays
	 * with the instance for its lifetime.
	 */
	public static SocialNetworkHelper getInstance() {
		Assert.assertTrue(FACEBOOK_APP_ID!="");
		Assert.assertTrue(DEVELOPER_KEY!="");
		if (instance == null) {
			instance = new SocialNetworkHelper();

		    // Initialize Facebook
		    instance.facebook = new Facebook(FACEBOOK_APP_ID);
		    instance.mAsyncRunner = new AsyncFacebookRunner(instance.facebook);
		    instance.objectQueue =  new ArrayList<SocialNetworkObject>();
		}
		
		return instance;
	}

	/**
	 * Every broadcast and every error string lookup uses this context, including those made from
	 * upload threads. Set it before sharing starts.
	 */
	public void setContext(Context c) {
		_context = c;
	}
	
	public static final int NOT_SHARING = 0;
	public static final int SHARING_IN_QUEUE = 1;
	public static final int SHARING_NOW = 2;

	/**
	 * Appends to the end of the queue. Nothing new starts if an upload is already running.
	 */
	public void share(SocialNetworkObject obj, Activity activity) {
		if (DEBUG) Log.i("SocialNetworkHelper", "Sharing " + obj.name);
		objectQueue.add(obj);
		
		// Start sharing if nothing is in progress
		checkNextShare(activity);
	}

	/**
	 * Is a shared object at path being shared
	 * @param objectPath
	 * @return NOT_SHARING, SHARING_IN_QUEUE, or SHARING_NOW
	 */
	public int isSharingAtPath(File objectPath) {
		// A null path always gives NOT_SHARING. The current object is checked before the queue, so
		// a path that is both uploading and queued again reports SHARING_NOW.
		if (objectPath != null)
		{
			// Check the object being shared now
			if (currentObject != null && objectPath.equals(currentObject.path))
				return SHARING_NOW;
		
			// Check the objects waiting in the queue
			for (SocialNetworkObject obj : objectQueue) {
				if (objectPath.equals(obj.path)) {
					return SHARING_IN_QUEUE;
				}
			}
		}
		return NOT_SHARING;
	}
	
	/**
	 * Check if we need to start sharing the current item
	 */
	final void checkNextShare(Activity activity)
	{
		// Check if anything is being shared
		if (currentObject == null)
		{
			// No.  Start sharing next item?
			if (objectQueue.size() > 0) // Start sharing?
			{
				// Take the next object from the queue
				currentObject = objectQueue.remove(0);
				// Facebook takes precedence: an object flagged for both networks is uploaded only
				// to Facebook.
				if (currentObject.facebook) {
					startFacebookUpload(currentObject, activity);
				} else if (currentObject.youtube) {
					startYoutubeUpload(currentObject, true, activity);
				} else { // No network selected
					if (DEBUG) Log.v(TAG,"Not sharing object to anywhere!");
					// An object with neither flag is dropped without a started or finished
					// broadcast. The remaining queue is not advanced by this call.
					currentObject = null;
				}
			}
		} else {
			if (DEBUG) Log.i(TAG,"Already sharing " + currentObject.name);
		}

	}
	
	/**
	 * Cancel a share currently in progress
	 * @param objectPath
	 * @param activity
	 */
	public void cancelShareAtPath(File objectPath, Activity activity)
	{
		// Check the currently being shared object?
		if (currentObject != null && objectPath.equals(currentObject.path)) {
			// Cancel sharing with the thread. An upload from startUploadRequest has no thread task.
			if (_task != null)
				_task.cancel();
			// The cancelled thread still runs to its end, where it leaves currentObject alone, as it
			// no longer holds its object. Note that objectPath must be non-null because equals is
			// called on it.
			currentObject = null;
		}
		
		// Check the object queue?
		for (SocialNetworkObject obj : objectQueue) {
			if (objectPath.equals(obj.path)) {
				// A remove from the queue
				objectQueue.remove(obj);
				// Removes only the first queued match. Breaking right after the removal also ends
				// the for-each before its iterator sees the modified list.
				break;
			}
		}
		
		// Runs even when nothing matched, so an idle helper picks up queued work.
		checkNextShare(activity);
	}
	
	/**
	 * If Upload failed due to failed auth, we can try again once resumed
	 */
	public void resumeSharing(Activity activity)
	{
		if (currentObject != null) {
			// Restarts as a YouTube upload whatever the object's flags are. sendstart is false so
			// no second started broadcast is sent.
			startYoutubeUpload(currentObject, false, activity);
		}
	}

	/**
	 * We are not going to retry uploading this item
	 */
	public void cancelResume(Activity activity) {
		if (currentObject != null)
		{
			// Cancel sharing with the thread, we are not going to restart youtube
			if (_task != null)
				_task.cancel();
			currentObject = null;
			checkNextShare(activity);
		}
	}
	
	/**
	 * Posts one multipart/related request: an Atom metadata part, the raw video bytes, then the
	 * closing boundary. Returns false when the file is missing or the connection cannot be opened.
	 */
	private boolean uploadVideo(YouTubeService service, String _authToken, Activity activity)
			throws IOException, ServiceException , InterruptedException {

		// Check if the file exists
		boolean success = false;
		File videoFile = currentObject.path;
		if (!videoFile.exists()) {
			if (DEBUG) Log.v(TAG,"Sorry, that video doesn't exist.");
			success =  false;
		} else {

			// The boundary separates each part of the request body it can be
			// anything as long as it
			// doesn't occur in the content
			String boundary = "f93dcbA3";

			// Line break
			String end = "\r\n";

			///////////////////////////////////////////////
			// create the body for this request
			String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" "
					+ "xmlns:media=\"http://search.yahoo.com/mrss/\" "
					+ "xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
					+ "<media:group>"
					+ "<media:title type=\"plain\">" + xmlEscape(currentObject.title) + "</media:title>"
					+ "<media:description type=\"plain\">" + xmlEscape(currentObject.description) + "</media:description>"
					+ "<media:category "
					+ "scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">People"
					+ "</media:category>"
					+ "<media:keywords></media:keywords>"
					+ "</media:group>"
					+ "<yt:private/>"
					+ "</entry>";

			// The metadata part
			StringBuilder sb = new StringBuilder();
			// Each part starts with "--" plus the boundary. A blank line ends the part headers.
			sb.append("--").append(boundary).append(end);
			sb.append("Content-Type: application/atom+xml; charset=UTF-8")
					.append(end);
			sb.append(end);
			sb.append(xml).append(end);

			// The file part
			sb.append("--").append(boundary).append(end);
			sb.append("Content-Type: video/mp4").append(end);
			sb.append("Content-Transfer-Encoding: binary").append(end);
			sb.append(end);
			String part1 = sb.toString();

			StringBuilder sb2 = new StringBuilder();
			// The closing delimiter is the boundary with a trailing "--".
			sb2.append(end).append("--").append(boundary).append("--");
			String part2 = sb2.toString();

			try {
				InputStream videoStream = new FileInputStream(videoFile);
				URL url = new URL("https://uploads.gdata.youtube.com/feeds/api/users/default/uploads");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type","multipart/related; boundary=\"" + boundary + "\"");
				conn.setRequestProperty("Host", "uploads.gdata.youtube.com");
				conn.setRequestProperty("Authorization", "Bearer " + _authToken);			        	
				conn.setRequestProperty("GData-Version", "2");
				conn.setRequestProperty("X-GData-Key", "key=" + DEVELOPER_KEY);
			    conn.setRequestProperty("Slug", "video.mp4");
			    // Must equal the bytes actually written: part1, then the whole file, then part2.
			    // part2 is 14 bytes, so a 500-byte part1 and a 1,000,000-byte file give 1,000,514.
			    // Both this sum and the writes use getBytes(), so they agree.
			    conn.setRequestProperty("Content-Length", "" + (part1.getBytes().length
			            + videoFile.length() + part2.getBytes().length));
			    conn.setRequestProperty("Connection", "close");
			    conn.setDoOutput(true);
			    conn.setDoInput(true);
			    conn.setUseCaches(false);
			    
			    try {
			    	conn.connect();
			    	if (DEBUG) Log.v(TAG,"" + videoFile.length());
			    } catch (IOException ex) {
					if (DEBUG) Log.v(TAG,ex.getMessage(),ex);
			    	return false;
			    }
				
				OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			    // Adding the meta data to the OutputStream
			    os.write(part1.getBytes());
			    int bytesRead;
			    byte[] buffer = new byte[1024*8];
			    long done = 0;
			    long lengthOfVideo = videoFile.length();
			    // read file and write it into form...
			    while ((bytesRead = videoStream.read(buffer)) != -1) {
			        os.write(buffer, 0, bytesRead);
		            done += bytesRead;
		            if (DEBUG) Log.v(TAG,"done: " + done + "/"+lengthOfVideo);
			    }
			    os.write(part2.getBytes());
			    os.flush();
				
				// Get response
				InputStream is = null;
				
				String response = "";
				// An error status surfaces from getInputStream as FileNotFoundException, which is
				// how this path reports failure.
				try {
					is = conn.getInputStream();
					response = "Success! " + is.toString();
					success = true;
				} catch (FileNotFoundException ex) {
					success =  false;
					response = "Error!" + conn.getErrorStream().toString();
				}
				if (DEBUG) Log.v(TAG,response);

			} catch (MalformedURLException e) {
				if (DEBUG) Log.v(TAG, e.getMessage(), e);
			} catch (IOException e) {
				if (DEBUG) Log.v(TAG, e.getMessage(), e);
			}
		}
		
		return success;
	}

	public void selectGoogleAccount(Activity currentActivity)
	{
		// Only Google accounts are offered. The choice comes back in onActivityResult with
		// ACCOUNT_PICKER_REQUEST_CODE.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
						new String[] { "com.google"}, false, null, null, null, null);
		currentActivity.startActivityForResult(intent, ACCOUNT_PICKER_REQUEST_CODE);
	}

	/**
	 * Returns true only when the stored session is still valid. Otherwise it starts authorization
	 * and returns false; success is announced later by the
	 * SOCIAL_NETWORK_SHARE_FACEBOOK_AUTHENTICATED broadcast.
	 */
	public boolean selectFacebookAccount(Activity currentActivity)
	{
		boolean val = false;
		
		// Restore the saved Facebook session
		mPrefs = currentActivity.getPreferences(Context.MODE_PRIVATE);
        String access_token = mPrefs.getString("access_token", null);
        if (DEBUG) Log.i(TAG,"access_token present:" + (access_token != null));
        long expires = mPrefs.getLong("access_expires", 0);
        if(access_token != null) {
            facebook.setAccessToken(access_token);
        }
        // 0 is the default when no expiry was saved, and is not passed on.
        if(expires != 0) {
            facebook.setAccessExpires(expires);
        }
        
        // Not logged into facebook yet: ask the user to authorize the app
        if (!facebook.isSessionValid()) {
        	String[] permissions = { "publish_stream", "video_upload", "user_videos"};
        	if (DEBUG) Log.i(TAG,"Autorizing facebook with: " + permissions.toString());
            facebook.authorize(currentActivity, 
                permissions,
                new Facebook.DialogListener() {
	                	@Override
	                    public void onComplete(Bundle values) {
		                    if (DEBUG) Log.v(TAG,"Facebook authorize complete");
		                    // Saved so the next call can restore the session without asking the
		                    // user again.
		                    SharedPreferences.Editor editor = mPrefs.edit();
		                    editor.putString("access_token", facebook.getAccessToken());
		                    editor.putLong("access_expires", facebook.getAccessExpires());
		                    editor.commit();
		                    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_FACEBOOK_AUTHENTICATED);
		                    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
		                }
	                	
	                    @Override
	                    public void onFacebookError(FacebookError fe) {
		                    if (DEBUG) Log.v(TAG,"Facebook authorize facebook error: " + fe);
	                    }
	
	                    @Override
	                    public void onError(DialogError e) {
		                    if (DEBUG) Log.v(TAG,"Facebook authorize dialog error");
	                    }
	
	                    @Override
	                    public void onCancel() {
		                    if (DEBUG) Log.v(TAG,"Facebook authorize cancel");
	                    }
                });
        }
        else {
            if (DEBUG) Log.i(TAG,"facebook session is valid");
            facebook.extendAccessTokenIfNeeded(currentActivity, null);
            val = true;
        }
        
        return val;
	}
	
	/**
	 * The activity must forward its onActivityResult here, or authorize never completes.
	 */
	public void facebookAuthorizeCallback(int requestCode, int resultCode, Intent data) {
	       facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Starts an upload request thread to youtube
	 */
	public void startUploadRequest(final Activity current, final String accountname, SocialNetworkObject obj) throws Exception {
		// Bypasses objectQueue. Setting currentObject before the task starts makes isSharingAtPath
		// report this object and rejects a second request.
		if (currentObject == null) {
			currentObject = obj;
			AsyncTask requesttoken = new AsyncTask() {
				@Override
				protected Object doInBackground(Object... arg0) {
					try {
						getAndUseAuthTokenBlocking(current,accountname); 
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}};
			
			requesttoken.execute((Void) null);
		} else {
			if (DEBUG) Log.v(TAG,"Currently we don't support multiple items on the queue");
			throw new Exception("Multiple uploads not supported");
		}
	}
	
	/**
	 * Asynch thread used to resume uploading the video after auth fix
	 */
	public void continueUploadRequest(final Activity context, final String accountname)
	{
		AsyncTask task = new AsyncTask() {
			@Override
			protected Object doInBackground(Object... arg0) {
				try {
					getAndUseAuthTokenBlocking(context, accountname);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute((Void) null);
	}

	/**
	 * Runs on an AsyncTask thread because getToken blocks.
	 */
	private void getAndUseAuthTokenBlocking(Activity context, String accountname) throws Exception
	{
		// Using Blocking.  Please do not call on main thread since it may block when displaying dialog
		// The object is taken once: a cancel or the next share may replace currentObject meanwhile.
		SocialNetworkObject obj = currentObject;
		try 
		  {
		    // Retrieve a token for the given account and scope.
		    String token = GoogleAuthUtil.getToken(context, accountname, AUTHTOKENSCOPE_YOUTUBE);

		    if (DEBUG) Log.v(TAG,"Got token to upload to youtube!");
		    
		    ///////////////////////////
		    // Upload to youtube!
		    boolean success = uploadToYoutube(token, context);
		    if (!success) {
		    	// Dropped from the cache so the next getToken call fetches a fresh token rather
		    	// than reusing one that may have been rejected.
		    	GoogleAuthUtil.invalidateToken(context, token);
		    }  
		    
		    // Broadcast the success
		    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_FINISHED);
		    intent.putExtra("success", success);
		    intent.putExtra("object", obj);
		    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
		    if (currentObject == obj)
		    	currentObject = null;
		    checkNextShare(context);
		  }
		  catch (GooglePlayServicesAvailabilityException playEx) {
			  GooglePlayServicesUtil.getErrorDialog(
			            playEx.getConnectionStatusCode(),
			            context,
			            AUTH_REQUEST_CODE);
			  if (DEBUG) Log.v(TAG,"Need to get google play services");
			  throw new Exception("Should not reach this as we make sure we have google play on resume");
		  } catch (UserRecoverableAuthException userAuthEx) {
				    // Start the user recoverable action using the intent returned by
				    // getIntent()
			  Intent recoveryIntent = userAuthEx.getIntent();
			  // The account name travels with the recovery intent back to the activity.
			  recoveryIntent.putExtra("accountName", accountname);
				    context.startActivityForResult(recoveryIntent,AUTH_REQUEST_CODE);
				    if (DEBUG) Log.v(TAG,"Recoverable?");
		  } catch (IOException transientEx) {
			  if (DEBUG) Log.v(TAG,"Network or server error");
			    // network or server error, the call may succeed if tried again later
			    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_FINISHED);
			    intent.putExtra("success", false);
			    intent.putExtra("object", obj);
			    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			    if (currentObject == obj)
			    	currentObject = null; // Allow us to try again
			    checkNextShare(context);
		  } catch (GoogleAuthException authEx) {
			    // Failure. The call is not expected to ever succeed so it should not be
			    // retried.
			  if (DEBUG) Log.v(TAG,"Authentication failed for good");
			    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_FINISHED);
			    intent.putExtra("success", false);
			    intent.putExtra("object", obj);
			    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			    if (currentObject == obj)
			    	currentObject = null; // Allow us to try again
			    checkNextShare(context);
		  }
	}

	/**
	 * Any exception from the upload is reported as a plain false.
	 */
	private boolean uploadToYoutube(String _authToken, Activity activity) {
		YouTubeService yts = new YouTubeService("", "");
		yts.setUserToken(_authToken);

		try {
			return uploadVideo(yts, _authToken, activity);
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ServiceException ex) {
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Reads until end of stream and holds the whole content in memory. The stream is left open for
	 * the caller.
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
	    // this dynamically extends to take the bytes you read
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	 
	    // this is storage overwritten on each iteration with bytes
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];
	 
	    // we need to know how may bytes were read to write them to the byteBuffer
	    int len = 0;
	    while ((len = inputStream.read(buffer)) != -1) {
	        byteBuffer.write(buffer, 0, len);
	    }
	 
	    // and then we can return your byte array.
	    return byteBuffer.toByteArray();
	}
	
	/**
	 * Escapes text for use inside the upload's XML entry
	 */
	private static String xmlEscape(String text) {
		// A null stays null, and string concatenation then puts the text "null" into the XML.
		return text == null ? null : TextUtils.htmlEncode(text);
	}
    
    /**
     * Progress listener to dispay the current state of the video upload.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    /**
     * Logs only. getProgress is a fraction, so 0.42 is logged as " 42%".
     */
    private class FileUploadProgressListener implements ProgressListener {

      public synchronized void progressChanged(ResumableHttpFileUploader uploader) {
        switch (uploader.getUploadState()) {
          case IN_PROGRESS:
            if (DEBUG) Log.v(TAG, String.format("%3.0f", 100 * uploader.getProgress()) + "%");
            break;
          case COMPLETE:
	        if (DEBUG) Log.v(TAG, "Upload Completed");
            break;
          case CLIENT_ERROR:
	        if (DEBUG) Log.v(TAG, "Upload Failed");
            break;
          case NOT_STARTED:
	        if (DEBUG) Log.v(TAG, "Upload Not Started");
            break;
        }
      }
    }

	/**
	 * Listener for Facebook requests. It only logs, and only when DEBUG is set.
	 */
	public class fbRequestListener implements AsyncFacebookRunner.RequestListener {
		@Override
	    public void onComplete(String response, Object state) {
			if (DEBUG) Log.v("RESPONSE","" + response);
		}

		@Override
	    public void onIOException(IOException e, Object state) {
			if (DEBUG) Log.v("RESPONSE","" + e);
		}

		@Override
	    public void onFileNotFoundException(FileNotFoundException e,
	                 Object state) {
			if (DEBUG) Log.v("RESPONSE","" + e);
		}

		@Override
	    public void onMalformedURLException(MalformedURLException e,
	                                        Object state) {
			
		}

		@Override
	    public void onFacebookError(FacebookError e, Object state) {
			if (DEBUG) Log.v("RESPONSE","" + e);
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	// Facebook Share

	/**
	 * Resources for the social network errors
	 */
	public int residUnknownError = 0;
	/**
	 * Each resid field is a string resource id for an error message. 0 keeps the built-in text.
	 */
	public int residIOError = 0;
	public int residInternetError = 0;
	public int residIllegalStateError = 0;
	public int residJSONError = 0;
	public int residFileNotFoundError = 0;
	public int residTryAgainError = 0;
	public int residAuthenticationError = 0;

	/**
	 * Runs on a new thread. _task is replaced so cancelShareAtPath reaches this upload.
	 */
	private void startFacebookUpload(final SocialNetworkObject obj, final Activity activity)
	{
		_task = new FacebookUploadTask(this, obj, activity);
		Thread th = new Thread(_task);
	    th.start(); // Will handle progress updates in thread
	}
	
	
	///////////////////////////
	// Youtube

	private void startYoutubeUpload(final SocialNetworkObject obj, final boolean sendstart, final Activity activity)
	{
		
		// Uploads obj to YouTube, then frees currentObject, unless it waits for the user's approval,
		// and starts the next queued item.
		_task = new CancellableRunnable() {
        	@Override
            public boolean hasBeenCancelled() {
            	return isCancelled();
            }

        	@Override
            public void progressUpdate(double progress) {
                 // Nothing
            }

        	@Override
            public void run() {
				boolean fail = false;
				boolean waitForAuth = false;
				String error = "Unknown";
				if (residUnknownError != 0)
					error = _context.getString(residUnknownError);
				
				if (DEBUG) Log.v(TAG,"Start sharing to youtube");

				
				/**
				 * Push an intent to let the user know sharing has started
				 */
				if (sendstart) {
				    // Skipped on a resumed upload, which was already announced.
				    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_STARTED);
				    intent.putExtra("object", obj);
				    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent); // Show the sharing
				}
				
				try {
					// Get the auth token for youtube
				    String token = GoogleAuthUtil.getToken(_context, obj.youtubeAccountName, SocialNetworkHelper.AUTHTOKENSCOPE_YOUTUBE);
				    if (DEBUG) Log.v(TAG,"Got token to upload to youtube!");

					// The boundary separates each part of the request body it can be
					// anything as long as it
					// doesn't occur in the content
					String boundary = "f93dcbA3";

					// Line break
					String end = "\r\n";

					// Title and description are escaped because they are user text placed inside
					// XML. The video is uploaded as private.
					String xml = "<?xml version=\"1.0\"?><entry xmlns=\"http://www.w3.org/2005/Atom\" "
							+ "xmlns:media=\"http://search.yahoo.com/mrss/\" "
							+ "xmlns:yt=\"http://gdata.youtube.com/schemas/2007\">"
							+ "<media:group>"
							+ "<media:title type=\"plain\">" + xmlEscape(obj.title) + "</media:title>"
							+ "<media:description type=\"plain\">" + xmlEscape(obj.description) + "</media:description>"
							+ "<media:category "
							+ "scheme=\"http://gdata.youtube.com/schemas/2007/categories.cat\">People"
							+ "</media:category>"
							+ "<media:keywords></media:keywords>"
							+ "</media:group>"
							+ "<yt:private/>" 
							+ "</entry>";

					// The metadata part
					StringBuilder sb = new StringBuilder();
					sb.append("--").append(boundary).append(end);
					sb.append("Content-Type: application/atom+xml; charset=UTF-8")
							.append(end);
					sb.append(end);
					sb.append(xml).append(end);

					// The file part
					sb.append("--").append(boundary).append(end);
					sb.append("Content-Type: video/mp4").append(end);
					sb.append("Content-Transfer-Encoding: binary").append(end);
					sb.append(end);
					String part1 = sb.toString();

					// The remaining part
					StringBuilder sb2 = new StringBuilder();
					sb2.append(end).append("--").append(boundary).append("--");
					String part2 = sb2.toString();

					// Setup and connect to Youtube
					InputStream fIn = null;
					try {		        
						// Open file to upload
						fIn = new FileInputStream(obj.path);

						// Open http connection to youtube
						URL url = new URL("https://uploads.gdata.youtube.com/feeds/api/users/default/uploads?alt=json");
				        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					    conn.setConnectTimeout(3000);
				        conn.setRequestMethod("POST");
				        conn.setRequestProperty("Content-Type","multipart/related; boundary=\"" + boundary + "\"");
				        conn.setRequestProperty("Host", "uploads.gdata.youtube.com");
				        conn.setRequestProperty("Authorization", "Bearer " + token);			        	
				        conn.setRequestProperty("GData-Version", "2");
				        conn.setRequestProperty("X-GData-Key", "key=" + DEVELOPER_KEY);
				        conn.setRequestProperty("Slug", "video.mp4");
	                    // Same layout as part1 + file + part2. Fixed-length streaming requires
	                    // exactly this many bytes and sends the body without buffering the whole
	                    // video.
	                    int content_length = (int) (part1.getBytes().length + obj.path.length() + part2.getBytes().length);
				        conn.setRequestProperty("Content-Length", "" + content_length); 
				        conn.setRequestProperty("Connection", "Keep-Alive");
				        conn.setFixedLengthStreamingMode(content_length);
				        conn.setDoOutput(true);
				        conn.setDoInput(true);
				        conn.setUseCaches(false);

				    	conn.connect();
					    if (DEBUG) Log.i(TAG,"" + obj.path.length());
					    
					    try {
							// Open data connection
							OutputStream os = new BufferedOutputStream(conn.getOutputStream());
					        // Write meta data
							os.write(part1.getBytes());				   

					        // Write file
				            int bytesRead;
				            byte[] buffer = new byte[8192];
				            long done = 0;
				            long lengthOfVideo = obj.path.length();
				            int counter = 0;
				            // An empty file returns -1 at once, so the progress division below
				            // never sees a length of 0.
				            while (((bytesRead = fIn.read(buffer)) != -1)) {
				            	// A cancelled upload stops short of content_length and is reported
				            	// as a failure.
				            	if (isCancelled()) {
				            		break;
				            	}
				                os.write(buffer, 0, bytesRead);
			                    done += bytesRead;
					            if (DEBUG) Log.i(TAG,"done: " + done + "/"+lengthOfVideo);
					            // Broadcasts on chunks 0, 5, 10 and so on, about every 40 KB of
					            // 8192-byte chunks. For a 1,000,000-byte file the first report is
					            // 0.8192%.
					            if (counter++%5 == 0) {
								    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_PROGRESS);
									double progress = ((double) done)/((double) lengthOfVideo) * 100.0;
								    intent.putExtra("progress", progress);
								    intent.putExtra("object", obj);
								    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent); // Show the sharing
					            }
				                os.flush();  // Put's the data on the network
				            }
				            
				            // The closing boundary and the 100% report are sent only for a
				            // completed body.
				            if (!isCancelled()) {
								os.write(part2.getBytes());
								Intent intent = new Intent(SOCIAL_NETWORK_SHARE_PROGRESS);
							    intent.putExtra("progress", 100.0);
							    intent.putExtra("object", obj);
							    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent); // Show the sharing
				            } else {
				            	fail = true;
				            }
				            
				            os.flush();
							
							// Get response
							InputStream is = null;
							
							String response = "";
							try {
								is = conn.getInputStream();
								response = "Success! " + is.toString();
								if (DEBUG) Log.i(TAG,"Response code is:" + conn.getResponseCode());
							} catch (FileNotFoundException ex) {
								response = "Error!" + conn.getErrorStream().toString();
								// Getting failed, but get text
								fail = true;
								Scanner s = new Scanner(conn.getErrorStream());
								// "\\Z" as the delimiter makes next() return the whole error body
								// as one token.
								s.useDelimiter("\\Z");
								String r = s.next();

								boolean goterror = false;
								int s2 = r.indexOf("internalReason");
								if (s2!=-1) {  // Make sure new error info
									// 15 is the length of "internalReason>". error becomes the text
									// from the end of the opening tag up to the "</" before the
									// second occurrence.
									s2 += 15; // Size of keyword and ">"
									int e2 = r.indexOf("internalReason", s2);
									if (e2!= -1) {
										error = r.substring(s2, e2-2);
										if (error.equals("Forbidden"))
											error += " - Make sure you have setup a youtube channel";
										goterror = true;
									}
								}
								
								if (DEBUG) Log.i(TAG,"Responce is: " + r);

								// With no reason found, the whole error body becomes the message.
								if (!goterror)
								{
									error = r;
									if (error.contains("NoLinkedYouTubeAccount"))
										error = "You need to setup a youtube channel";
								}
							}
							if (DEBUG) Log.i(TAG,response);
							os.close();
					    } catch (FileNotFoundException ex) {
							if (DEBUG) Log.i(TAG, ex.getMessage(), ex);
							fail = true;
							if (residFileNotFoundError != 0)
								error = _context.getString(residFileNotFoundError);
					    }

					} catch (MalformedURLException ex) {
						if (DEBUG)Log.i(TAG, ex.getMessage(), ex);
						fail = true;
					} catch (IOException ex) {
						if (DEBUG)Log.i(TAG, ex.getMessage(), ex);
						if (residIOError != 0)
							error = _context.getString(residIOError);
						fail = true;
					}
				} catch(IOException e) {
					if (DEBUG) Log.i(TAG, "IOException");
					if (residIOError != 0)
						error = _context.getString(residIOError);
					fail = true;
				} catch (UserRecoverableAuthException e1) {
					if (DEBUG) Log.i(TAG,"User recoverable exception: " + e1.getLocalizedMessage());
				    // The user is asked to approve access, and the result arrives with
				    // GOOGLE_AUTH_REQUEST_CODE. This attempt is still reported as failed, and obj
				    // stays current until it is resumed or cancelled.
				    activity.startActivityForResult(e1.getIntent(), GOOGLE_AUTH_REQUEST_CODE); // Send back in resume
					if (residTryAgainError != 0)
						error = _context.getString(residTryAgainError);
					fail = true;
					waitForAuth = true;
				} catch (GoogleAuthException e) {
					if (DEBUG) Log.i(TAG,"Auth exception: " + e.getLocalizedMessage());
					if (residAuthenticationError != 0)
						error = _context.getString(residAuthenticationError);
					fail = true;
				}
				
				/**
				 * Push an intent to let the user know sharing has finished
				 */
				
			    Intent intent = new Intent(SOCIAL_NETWORK_SHARE_FINISHED);
			    // Sent exactly once per run, including for cancelled and failed uploads.
			    intent.putExtra("success", !fail);
				intent.putExtra("object", obj);
				intent.putExtra("error", error);
			    LocalBroadcastManager.getInstance(_context).sendBroadcast(intent); // Show the sharing
			    
				if (DEBUG) Log.v(TAG,"Done sharing to youtube");
			    
			    /////////////////////////
			    // Youtube is done
			    if (!waitForAuth && currentObject == obj)
			    	currentObject = null;
			    
			    // Check to see if we can continue sharing in queue
			    checkNextShare(activity);
			}
		};
    	
		Thread th = new Thread(_task);
	    th.start();
	}
}
