/*
 * Finds emergency recordings on a camera and records each one in a local SQLite table under a hash
 * of its metadata. Start cancels pending camera requests and asks CameraRequestHelper for the
 * video list. The list callback keeps videos whose names contain "EMG" and requests details for
 * each of them. Each details callback, unless Stop has been called, hands the video to a new
 * AddVideoToDB thread. That thread derives an HMAC-SHA1 file ID and then either refreshes the link
 * on the matching row or inserts a new row. mStopping is volatile so that a Stop call is seen by
 * later callbacks without locking.
 */
package com.cydenia.kvideoV4;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.cydenia.kvideo.CameraRequestHelper;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EmergencyDownloader implements CameraRequestHelper.OnCameraRequestListener
{
	public EmergencyDownloader(Context ctx, String serialNo, String baseURL)
	{
		mCamHelper = new CameraRequestHelper(ctx, this);
		mVideoCount = 0;
		mStopping = false;
		mContext = ctx;
		mSerial = serialNo;
		mBaseURL = baseURL;
	}
	
	public void Start()
	{
		mStopping = false;
		GetVideoInfo();
	}
	
	public void Stop()
	{
		mStopping = true;
		
		// Cancel additional operations
		StopCameraVideoInfo();
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	//            THIS IS ALL THE CAMERAREQUESTHELPER STUFF  
	/////////////////////////////////////////////////////////////////////////////////////

	private void StopCameraVideoInfo()
	{
		// Only the list request is held in mTaskReq. Detail requests started from the list
		// callback are not cancelled here; their results are dropped by the mStopping check
		// instead.
		if (mTaskReq != null && !mTaskReq.isCancelled() && !mTaskReq.isDone())
			mTaskReq.cancel(true);
	}
	
	/**
	 * The future of the list request is kept so that StopCameraVideoInfo can cancel it.
	 */
	private void GetVideoInfo()
	{
		mCamHelper.cancelAllRequests();
		mTaskReq = mCamHelper.requestVideoList(mBaseURL, "camera");
	}
	
	@Override
	public void OnCameraRequestGotVideoList(boolean success, ArrayList<CameraRequestHelper.Video> videos)
	{
		ArrayList<CameraRequestHelper.Video> emgVideos = new ArrayList<CameraRequestHelper.Video>();
		// The count is reset on every list result, failed ones included. On failure it stays 0 and
		// no details are requested.
		mVideoCount = 0;
		if(success)
		{
			for (CameraRequestHelper.Video vid:videos)
			{
				// Emergency videos carry "EMG" in their name
				if (vid.name.contains("EMG"))
				{
					emgVideos.add(vid);
					mVideoCount ++;
				}
			}
			Log.i(TAG, "Number of emergency videos found "+mVideoCount);
			
			// Get the details for every video
			for (CameraRequestHelper.Video vid:emgVideos)
			{
				// Each result comes back through OnCameraRequestGotVideoDetails.
				mCamHelper.requestVideoDetails(mBaseURL, vid);
			}
		}
	}

	@Override
	public void OnCameraRequestGotVideoThumbnail(boolean success, CameraRequestHelper.Video video)
	{
		// Don't need
	}

	@Override
	public void OnCameraRequestGotVideoDetails(boolean success,	CameraRequestHelper.Video video)
	{
		// This is checked on every callback, so details that arrive after Stop are logged and
		// discarded rather than stored.
		if (!mStopping)
		{
			if (success)
			{
				// Store the video details in the database on a separate thread
				Thread t = new Thread(new AddVideoToDB(mContext, video));
				// Each video gets its own thread and its own DB helper, so several database writes
				// can overlap.
				t.start();
			}
			else
			{
				Log.e(TAG, "Failed to retrieve video details");
			}
		}
		else
		{
			Log.d(TAG, "Stopping detected.");
		}
	}

	/**
	 * Owns its DB helper and releases it at the end of run, whichever branch is taken.
	 */
	class AddVideoToDB implements Runnable
	{
		private CameraRequestHelper.Video mVid;
		private Context mCtx;
		private String mHash;
		private EmergencyDownloaderDBHelper mDbHelper;
		
		public AddVideoToDB(Context ctx, CameraRequestHelper.Video vid)
		{
			mCtx = ctx;
			mVid = vid;
			mDbHelper = new EmergencyDownloaderDBHelper(mCtx);
		}
		
		@Override
		public void run()
		{
			Cursor curs;
			// Skip the file if no size was reported
			if (mVid.details.size.length()>0)
			{
				// The hash input is a plain concatenation. For example, serial "S1", name
				// "EMG_1.mp4", epoch 100, size 2048 and duration 30 give "S1EMG_1.mp4100204830".
				// The same video reported again therefore yields the same ID and finds its
				// existing row, while a change in any of these fields yields a new ID and a new
				// row.
				mHash = hmacSha1(mSerial+mVid.details.name+mVid.details.epoch+mVid.details.size+mVid.details.duration);
				if (mHash == null)
				{
					Log.e(TAG, "Critical error: Hash is NULL");
				}
				if (mHash != null)
				{
					String[] columns = new String[1];
					columns[0] = EmergencyDownloaderDBContract.FILE_DOWNLOADED;
					// Only the row count matters here. The FILE_DOWNLOADED column is requested but
					// never read.
					curs = mDbHelper.Query(mSerial, mHash, columns);
					if (curs!=null && (curs.getCount()>0))
					{
						if (curs.getCount()>1)
						{
							Log.e(TAG, "BUG: Hash collision detected.  Fix it");
						}
						// For a known video only the camera video link is refreshed, and the
						// thumbnail link is set to an empty string. The other columns keep their
						// stored values.
						int recUpdated = mDbHelper.UpdateURL(mSerial, mHash, mVid.details.url, "");
						if (recUpdated != 1)
						{
							Log.e(TAG, "BUG: Should always be 1 but returned "+recUpdated);
						}
					}
					else
					{
						Log.i(TAG, "New emergency video found <"+mVid.details.name+">");
						EmergencyDownloaderRecord record = new EmergencyDownloaderRecord(mSerial, mVid.details.epoch, mVid.details.duration, mVid.details.name, 0, mHash, "", mVid.details.url, "", "", false, true, false, false);
						if (!mDbHelper.Insert(record))
						{
							Log.e(TAG, "Failed to insert video details into the database <"+mVid.details.name+"><" +mHash+">");
						}
						else
						{
							Log.i(TAG, "Successfully inserted into the database <"+mVid.details.name+"><" +mHash+">");
						}
					}
					// The cursor is closed on both branches before the helper is released below.
					if (curs != null)
						curs.close();
				}
			}
			else
			{
				Log.e(TAG, "Invalid file size received.  Not processing the file.");
			}
			if (mDbHelper != null)
				mDbHelper.Release();
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//            	HELPER FUNCTIONS
	/////////////////////////////////////////////////////////////////////////////////////

	final protected static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. The & 0xFF stops sign
	 * extension, so byte -1 becomes 0xFF and gives "FF", while 0x3A gives "3A".
	 */
	public static String BytesToHex(byte[] bytes)
	{
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ )
	    {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Computes the HMAC-SHA1 of the UTF-8 bytes of s, keyed with the UTF-8 bytes of SHA_KEY, and
	 * returns it as 40 uppercase hex characters (a 20-byte digest). Any encoding, algorithm or key
	 * exception is printed and yields null, and run then skips the video.
	 */
	private String hmacSha1(String s)
	{
		byte[] result=null;
		try
		{
			SecretKeySpec key = new SecretKeySpec((SHA_KEY).getBytes("UTF-8"), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
			result = mac.doFinal(s.getBytes("UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeyException e)
		{
			e.printStackTrace();
		}
		
		if (result != null)
			return BytesToHex(result);
		else
			return null;
	}
	
	private static final String TAG = "EmergencyDownloader";
	private static final String SHA_KEY = "n0ten0ughtime";
	private FutureTask<Integer> mTaskReq;
	private int mVideoCount;
	private Context mContext;
	private CameraRequestHelper mCamHelper;
	private String mSerial;
	private String mBaseURL;
	private volatile boolean mStopping;
}
