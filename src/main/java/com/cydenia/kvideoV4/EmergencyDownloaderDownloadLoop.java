/*
 * Polls a local database table for one camera serial, first 15 seconds after Start and then every
 * 30 seconds, downloading video rows not yet fetched and sending an XMPP alert for rows not yet
 * notified. Start schedules a Timer that runs CheckDatabase. Each pass checks whether each pending
 * video link answers HTTP 200 and deletes the rows whose link does not. A pass starts at most one
 * DownloadVideoTask and at most one SendNotificationTask, and only when none of that kind is in
 * flight. The tasks write their outcome back to the database in onPostExecute, so a row is retried
 * on later passes until it is marked. A finished download restarts the timer at once when a pass
 * skipped a file because a download was busy, and Stop sets a flag that prevents that restart.
 */
package com.cydenia.kvideoV4;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cydenia.kvideo.LocationUpdater;
import com.cydenia.kvideo.WifiController;
import com.cydenia.kvideov4.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer loop to scan the local DB table at a specified interval -- launching tasks to download video content
 * and cache it locally. 
 * This class also launches a task to send a notification message via XMPP.
 *
 */
public class EmergencyDownloaderDownloadLoop {
	/**
	 * Downloads run one at a time and notifications run one at a time. Each task field is non-null
	 * only while its task is in flight, and the task clears it in onPostExecute, or in onCancelled
	 * when Stop cancelled it.
	 */
	private static final String TAG = "EmergencyDownloaderDownloadLoop";
	
	private Context mContext = null;
	/**
	 * Selects which rows CheckDatabase reads and which rows the tasks update or delete.
	 */
	private String mSerial = null;
	/**
	 * May be null; the alert then carries NO_LOC_INFO instead of a position.
	 */
	private LocationUpdater mLocationUpdater = null;
	private Timer mTimer = null;
	/**
	 * Set when a pass found a pending file while a download was in flight;
	 * DownloadVideoTask.onPostExecute reads and clears it to decide whether to run the next pass
	 * at once.
	 */
	private boolean mDownloadNextFile = false;
	/**
	 * Volatile so a write from Stop is seen by onPostExecute, which reads it before restarting the
	 * timer.
	 */
	private volatile boolean mStopping = false;
	/**
	 * Volatile because the Timer thread reads it in CheckDatabase while the UI thread clears it
	 * when the task ends.
	 */
	private volatile DownloadVideoTask mVideoDownloadTask = null;
	private SendNotificationTask mNotificationTask = null;
	
	/*
	 * The interval at which to check for new videos
	 */
	private static final int CHECK_INTERVAL = 30; //in seconds
	/*
	 * The maximum age of a video (in seconds) for which a notification is still sent
	 */
	private static final int NOTIFICATION_EXPIRY = 6000 * 60;
	
	/**
	 * Only stores its arguments; no polling happens until Start is called.
	 */
	public EmergencyDownloaderDownloadLoop(Context ctx, String serial, LocationUpdater locUpdater) {
		mContext = ctx;
		mSerial = serial;
		mLocationUpdater = locUpdater;
	}
	
	/* 
	 * Checks whether a remote link exists at the specified URL
	 */
	public static boolean NetworkFileExists(String strUrl){        
		// Any status other than 200 returns false, as do a malformed URL and a connect or read
		// timeout after 5000 ms, so callers cannot tell a missing file from a network failure.
		boolean result = false;
		
	    try {
	        URL url = new URL(strUrl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	        conn.setConnectTimeout(5000);
	        conn.setReadTimeout(5000);
	        
	        // getResponseCode sends the request itself, so the timeouts above must be set before
	        // it.
	        int thisResponseCode = conn.getResponseCode();       
	        Log.i(TAG, "File response code received: " + thisResponseCode);
	        
	        if(thisResponseCode == HttpURLConnection.HTTP_OK)
	        	result = true;
	        conn.disconnect();
	        
	    } catch (MalformedURLException e) {
	      Log.e(TAG, "Invalid URL");
	    	e.printStackTrace();
	    } 
	    catch (IOException e) {
	    	Log.e(TAG, "IOException when looking for file existence");
	    }
	    
	    return result;
	}
	
	/**
	 * Calling Start again replaces the earlier timer instead of running two loops.
	 */
	public void Start() {
		if(mTimer != null) 
			mTimer.cancel();
		
		// Cleared so that a download finishing after a restart may again reschedule the timer.
		mStopping = false;
		
		mTimer = new Timer();
		// The Timer runs CheckDatabase on its own background thread, so the blocking HTTP check in
		// NetworkFileExists runs off the UI thread.
		mTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				CheckDatabase();
			}
		}, 15 * 1000, CHECK_INTERVAL * 1000);
		
	}
	
	public void Stop() {
		Log.i(TAG, "Stopping downloader loop for camera <" + mSerial + ">");

		// Set before the tasks are cancelled so a download reaching onPostExecute afterwards does
		// not create a new timer.
		mStopping = true;
		
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		// Only a RUNNING task is cancelled; cancel(true) interrupts its worker thread, and
		// onCancelled then clears the task field in place of onPostExecute.
		if(mVideoDownloadTask != null && mVideoDownloadTask.getStatus().equals(AsyncTask.Status.RUNNING))
			mVideoDownloadTask.cancel(true);
		
		if(mNotificationTask != null && mNotificationTask.getStatus().equals(AsyncTask.Status.RUNNING))
			mNotificationTask.cancel(true);

	}
	
	/**
	 * Checks whether the XMPP account information exists in SharedPreferences
	 * @return True if both the XMPP user and token are set.  False otherwise.
	 */
	private boolean CheckAccountExistence() {
		// An empty string for either key counts as missing; SendNotificationTask reads the same
		// keys again before logging in.
		boolean result = true;
		
		SharedPreferences sharedPref = mContext.getSharedPreferences(
				   "accountInfo", Context.MODE_MULTI_PROCESS);
		
		String xmppUser = sharedPref.getString("xmppUser", "");
		String xmppToken = sharedPref.getString("xmppToken", "");
		
		if(xmppUser.length() <= 0 || xmppToken.length() <= 0) {
			Log.e(TAG, "CheckAccountExistence: Account not found.");
			result = false;
		}
		
		return result;
	}
	
	private void CheckDatabase() {		
		Log.i(TAG,"-- Timer call from CheckDatabase()");
		
		EmergencyDownloaderDBHelper dbHelper = new EmergencyDownloaderDBHelper(mContext);

		//read all the entries and check if they are not downloaded yet
		String[] columns = {"videoLink", 
				"fileId", "fileDownloaded",
				"notificationSent", "timestamp",
				"fileName"
		};
		
		Cursor curs = dbHelper.Query(mSerial, columns);
		
		// Starts true so the first notification candidate triggers a real connectivity check; once
		// that check fails, the remaining rows of this pass skip the notification branch.
		boolean internetAvailable = true; // asssumption

		if(curs.getCount() > 0) {
			if(curs.moveToFirst()) {
				for(int i = 0; i < curs.getCount(); ++i) {
					String file_name = curs.getString(curs.getColumnIndex("fileName"));	

					int downloaded = curs.getInt(curs.getColumnIndex("fileDownloaded"));
					String timestamp = curs.getString(curs.getColumnIndex("timestamp"));					
					String vid_link = curs.getString(curs.getColumnIndex("videoLink"));
					String file_id = curs.getString(curs.getColumnIndex("fileId"));
					
					if(downloaded == 0) {
						//Check if the network file actually exists
						if(NetworkFileExists(vid_link) == false) {
                            //remove this entry from the table
                            Log.e(TAG, "Network file does not exist.  Removing from the list");
                            // Runs on any false result from NetworkFileExists, so a timeout
                            // removes the row just as a non-200 status does.
                            dbHelper.DeleteFileEntry(mSerial, file_id, vid_link);
						}
						else {
							//Attempt to download the video
							if(mVideoDownloadTask == null) {
								Log.d(TAG, "No downloader task running.  Starting one for " + file_name + ">");
								// Assigned before the next row is read, so any later row in this
								// pass takes the else branch and only sets mDownloadNextFile.
								mVideoDownloadTask = new DownloadVideoTask();
								// THREAD_POOL_EXECUTOR keeps the download from queuing behind a
								// notification task, which execute places on the serial executor.
								mVideoDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
										file_name, file_id, vid_link);
							}
							else {
								Log.e(TAG, "Downloader task preoccupied.  Skipping <" + file_name + ">");
								// The finishing download sees this flag and runs the next pass at
								// once instead of waiting up to 30 s.
								mDownloadNextFile = true;
							}
						}
					}
					
					//Now check if we have to send notification for this video
					if(!dbHelper.GetNotificationStatus(file_id)){
						//Check if account information exists before attempting to send notification
						if(CheckAccountExistence() && internetAvailable) {
							if(mNotificationTask == null) {
								Log.d(TAG, "No notification task running.  Starting one for " + file_name + ">");
								
								// Checked only when an alert is about to be started, and the
								// result is kept for the rest of the pass.
								internetAvailable = WifiController.CheckInternetConnection();

								if(internetAvailable) {
									long curTime = System.currentTimeMillis() / 1000;
									// The timestamp column must hold decimal epoch seconds;
									// parseLong throws NumberFormatException otherwise.
									long vidTime = Long.parseLong(timestamp);
									long videoAge = curTime - vidTime;
									
									Log.d(TAG, "Current time <" + curTime + "> Video time <" + vidTime + "><" + timestamp + ">");
									
									// NOTIFICATION_EXPIRY is 6000 * 60 = 360000 s, or 100 hours. A
									// video stamped 3600 s ago has age 3600 and is sent; one
									// stamped 400000 s ago is skipped, and so is a future
									// timestamp, where curTime < vidTime.
									if( videoAge < NOTIFICATION_EXPIRY && curTime >= vidTime) {
										//Do not send an old notification
										Log.d(TAG, "Sending notification");
										String locStr = "NO_LOC_INFO";
										Location loc = null;
										if(mLocationUpdater != null)
											loc = mLocationUpdater.GetCurrentLocation();
										
										if(loc != null)
											locStr = "" + loc.getLatitude() + "," + loc.getLongitude();
										
										mNotificationTask = new SendNotificationTask();
										// Argument order must match the indices read in
										// SendNotificationTask.doInBackground: id, location, name,
										// timestamp.
										mNotificationTask.execute(file_id, locStr, file_name, timestamp);
									}
								}
								else {
									Log.e(TAG, "No internet connection found.  Unable to send notification.");
								}
							}
							else{
								Log.e(TAG, "Notification task preoccupied.  Skipping <" + file_name + ">");							
							}
						}
						else {
							// Also reached when the account is missing, not only after a failed
							// connectivity check.
							Log.e(TAG, "No internet connection.  Waiting for next iteration.");
						}
					}
					
					curs.moveToNext();
				}//end of for loop
			}//endif moveToFirst		
			
			if(dbHelper != null)
				dbHelper.Release();
		}
		else {
			Log.e(TAG, "No entries found of serial number " + mSerial);
			
			if(dbHelper != null)
				dbHelper.Release();
		}
		curs.close();
	}
	
	/**
	 * FileDownloader reports progress through OnDownloadProgressUpdated on the worker thread, and
	 * publishProgress relays it to onProgressUpdate on the UI thread.
	 */
	private class DownloadVideoTask extends AsyncTask<String, Integer, Void> 
	implements FileDownloader.OnFileDownloaderListener {
		private String mFileName = null;
		private String mFileID = null;
		private String mVidLink = null;
		private FileDownloader mDownloader = null;
		private NotificationCompat.Builder mNotifyBuilder = null;
		private NotificationManager mNotifyMan = null;
		private boolean mSuccess = false;		

		public void OnDownloadProgressUpdated(int percentage) {
			publishProgress(percentage);
		}
		
		private void StartProgressNotification() {
			
			//Display progress information to the user
			mNotifyMan = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Built here but first posted by onProgressUpdate or onPostExecute; both rely on this
			// having run in doInBackground before Download starts.
			mNotifyBuilder = new NotificationCompat.Builder(mContext);
			mNotifyBuilder.setContentTitle(mContext.getResources().getString(R.string.video_downloading) + " " + mFileName)
			.setContentText("Download in progress")
			.setSmallIcon(R.drawable.ic_notification);
		}		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "DownloadVideoTask: OnPreExecute()");
		}
		
		@Override
		protected Void doInBackground(String... params) {			
			mFileName = params[0];
			mFileID = params[1];
			mVidLink = params[2];
			
			
			// Affects only the notification title, so 100EMERG/clip.mp4 becomes clip.mp4; the
			// saved file is named from the file id.
			if(mFileName.contains("100EMERG/"))
				//Strip the prepended /100EMERG/ directory from the file name
				mFileName = mFileName.replace("100EMERG/", "");
			
			StartProgressNotification();
			
			Log.i(TAG, "DownloadVideoRunnable:doInBackground()");
			Log.i(TAG, "Downloading from URL <" + mVidLink + "><" + mFileID + ">");

			//Download the video to the Movies folder
			mDownloader = new FileDownloader("cameraMovies/100MEDIA/" + mFileID, "MP4", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), this);
			// Blocks this worker thread until the copy ends; false also covers unmounted external
			// storage.
			if(!mDownloader.Download(mVidLink)) {
				//download failed.  
				Log.e(TAG, "Failed to download video");
				mSuccess = false;
			}
			else
				mSuccess = true;			

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			Log.i(TAG, "DownloadVideoTask: OnPostExecute()");
			if(mSuccess) {
				Log.i(TAG, "Download successful.  Updating DB");
				mNotifyBuilder.setContentText("Download complete")
				.setProgress(0,0,false);
				// Id 0 is used for every update, so each download replaces the same notification
				// entry.
				mNotifyMan.notify(0, mNotifyBuilder.build());		

				//update the DB 
				EmergencyDownloaderDBHelper dbHelper = new EmergencyDownloaderDBHelper(mContext);
				// Marking the row downloaded is what stops later passes from fetching it again.
				dbHelper.UpdateDownloadStatus(mSerial, mFileID, true);
				dbHelper.Release();

				
				//If required, schedule immediately to download the next file
				if((mStopping == false) && (mDownloadNextFile == true)) {
					Log.i(TAG,"Another file to download.  Scheduling immediately");
					mTimer.cancel();
					mTimer = new Timer();
					// Delay 0 runs the next pass at once; later passes keep the 30 s period.
					mTimer.scheduleAtFixedRate(new TimerTask() {
						public void run() {
							CheckDatabase();
						}
					}, 0, CHECK_INTERVAL * 1000);
				}
			}
			else {
				Log.e(TAG, "Download failed.  Not updating DB");
				mNotifyBuilder.setContentText("Download failed")
				.setProgress(0,0,false);
				mNotifyMan.notify(0, mNotifyBuilder.build());
			}		

			// Cleared on success and failure alike, so after a failed download the skipped files
			// wait for the regular tick.
			mVideoDownloadTask = null;
			mDownloadNextFile = false;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Leaves mDownloadNextFile set; only a later onPostExecute clears it.
			mVideoDownloadTask = null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			Log.i(TAG,"Progress Update : " + values[0] + "% downloaded");

			// Max 100 matches the percentages FileDownloader reports; setProgress(0,0,false) in
			// onPostExecute removes the bar.
			mNotifyBuilder.setProgress(100, values[0], false);
			mNotifyMan.notify(0, mNotifyBuilder.build());
		}
	}
	
	/**
	 * Task to send a notification message via XMPP that an emergency video has been recorded
	 *
	 */
	private class SendNotificationTask extends AsyncTask<String, Void, Void> 
	implements XMPPClientHelper.OnTaskCompleteListener {
		private XMPPClientHelper mXMPPClientHelper = null;
		private String mLocInfo = null;
		
		private String mFileID = null;
		private String mFileName = null;
		private String mTimestamp = null;
		
		/**
		 * The worker thread waits on this monitor, and both listener callbacks wake it through
		 * NotifyObject.
		 */
		private Object mWait = new Object();
		/**
		 * Written by OnSendMessageTaskComplete; it stays false on login failure or timeout, so the
		 * row is retried on a later pass.
		 */
		private boolean mSuccess = false;		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.i(TAG, "SendNotificationTask: OnPreExecute()");
		}

		@Override
		protected Void doInBackground(String... params) {			
			mFileID = params[0];
			mLocInfo = params[1];
			mFileName = params[2];
			mTimestamp = params[3];
			
			Log.i(TAG, "SendNotificationTask: doInBackground() + <" + mLocInfo + ">");
			
			SharedPreferences sharedPref = mContext.getSharedPreferences(
					   "accountInfo", Context.MODE_MULTI_PROCESS);
			
			String xmppUser = sharedPref.getString("xmppUser", "");
			String xmppToken = sharedPref.getString("xmppToken", "");
			
			if(xmppUser.length() > 0 && xmppToken.length() > 0) {
				//Create a XMPPClientHelper object
				Log.i(TAG, "Creating XMPPClientHelper object");

				mXMPPClientHelper = new XMPPClientHelper(mContext, xmppUser,xmppToken, this);
				// Login completes asynchronously through OnLoginTaskComplete, which then sends the
				// message; this thread only waits.
				mXMPPClientHelper.Login();
				
				//Wait 5 seconds for the AsyncTask to send the message.  Otherwise timeout
				Log.i(TAG, "Waiting for login/send message");
				synchronized (mWait) {
					try {
						// Returns after a notify or after 5000 ms without an exception;
						// InterruptedException arises when Stop cancels the task with
						// interruption.
						mWait.wait(5000);
						
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.e(TAG, "Timed out waiting for XMPPClientHelper to send message");
					} finally {
						// Release runs on every path out of the wait, including timeout and
						// interruption.
						mXMPPClientHelper.Release();
					}// end of try...catch...finally
				} // end of synchronized
			}
			else {
				Log.e(TAG, "SendNotificationTask: Account not found.");
			}

			return null;
		}
		
		private void NotifyObject() {
			synchronized(mWait) {
				mWait.notify();
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Marking the notification sent keeps later passes from alerting for this video again.
			if(mSuccess) {
				Log.i(TAG, "SendNotificationTask: OnPostExecute() Success.  Updating DB.");
				//Update the notification status in the database
				EmergencyDownloaderDBHelper dbHelper = new EmergencyDownloaderDBHelper(mContext);
				dbHelper.UpdateNotificationStatus(mFileID, true);
				dbHelper.Release();
			}
			else {
				Log.e(TAG, "SendNotificationTask: OnPostExecute() Failed.");
			}
			
			mNotificationTask = null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mNotificationTask = null;
		}
		
		@Override
		public void OnLoginTaskComplete(boolean success) {
			if(success) {
				HashMap<String, String> tmpMap = new HashMap<String, String>();
				
				String videoDateAndTime = "";
				if(mTimestamp != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					// Stored timestamps are seconds and Date expects milliseconds, so 1000 s
					// becomes 1000000 ms; the text uses the device's default time zone.
					Date date = new Date(Long.parseLong(mTimestamp) * 1000);
					videoDateAndTime = sdf.format(date);
				}
				
				SharedPreferences sharedPref = mContext.getSharedPreferences(
						   "accountInfo", Context.MODE_MULTI_PROCESS);
				
				String email = sharedPref.getString("googleEmail", "");
				
				Log.i(TAG, "SendNotificationTask: OnLoginTaskComplete() success <" + email + ">");
				tmpMap.put("action","emerg_record");
				tmpMap.put("userEmail", email);
				tmpMap.put("message", "Crash Alert");
				tmpMap.put("locInfo", mLocInfo);
				tmpMap.put("timestamp",videoDateAndTime);
				tmpMap.put("fileName", mFileName);
				// The waiting thread is woken by OnSendMessageTaskComplete, not here.
				mXMPPClientHelper.SendMessage(XMPPClientHelper.XMPP_MSG_TYPE_EMERG_MSG, tmpMap, false, "");
			}
			else {
				Log.e(TAG, "SendNotificationTask: OnLoginTaskComplete() failed");
				// Wakes the waiting thread at once with mSuccess still false, so it does not wait
				// out the full 5 s.
				NotifyObject();
			}
		}

		@Override
		public void OnSendMessageTaskComplete(boolean success) {
			Log.i(TAG, "SendNotificationRunnable: OnSendMessageTaskComplete()");
			// Set before NotifyObject so the value is in place when doInBackground returns and
			// onPostExecute reads it.
			mSuccess = success;
			NotifyObject();
		}
	}
	
	//###Unit test###
	public void testCheckDatabase(){
		// Runs one pass synchronously on the caller's thread, without the Timer.
		CheckDatabase();
	}
	//###End of unit test###	
}
