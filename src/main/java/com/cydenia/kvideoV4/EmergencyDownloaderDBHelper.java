/*
 * Wraps the emergency-video database with the queries and updates the downloader uses. Each
 * instance opens its own writable connection in the constructor and holds it until Release. The
 * intended order is create, make calls, then release, as AddVideoToDB does for each video. Rows in
 * the video table are addressed by serial number plus file ID, while the notification table is
 * keyed by file ID alone and tracks whether a notification was sent. Booleans are stored as the
 * integers 1 and 0.
 */
package com.cydenia.kvideoV4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class EmergencyDownloaderDBHelper
{
	private static final String TAG = "EmergencyDownloaderDBHelper";
	
	private EmergencyDownloaderDBOpenHelper mDbHelper;
	private SQLiteDatabase mDB = null;
	
	public EmergencyDownloaderDBHelper(Context ctx)
	{
		mDbHelper = new EmergencyDownloaderDBOpenHelper(ctx);
		try
		{
			// On failure mDB stays null. Release is the only method that checks for that. Helpers
			// open one at a time, so that only the first open of a new file creates its tables.
			synchronized (EmergencyDownloaderDBHelper.class)
			{
				mDB = mDbHelper.getWritableDatabase();
			}
		}
		catch(SQLiteException e)
		{
			Log.e(TAG, "Failed to open writable database");
			e.printStackTrace();
		}
	}
	
	/**
	 * Maps every record field to its column. Insert and UpdateExistingRecord share these values,
	 * so a full update overwrites every column except _id.
	 */
	private ContentValues GenerateContentValues(EmergencyDownloaderRecord rec)
	{
		ContentValues val = new ContentValues();
		val.put(EmergencyDownloaderDBContract.SERIAL_NO, rec.mSerial);
		val.put(EmergencyDownloaderDBContract.TIMESTAMP, rec.mTimestamp);
		val.put(EmergencyDownloaderDBContract.FILE_NAME, rec.mFileName);
		val.put(EmergencyDownloaderDBContract.FILE_SIZE, rec.mFileSize);
		val.put(EmergencyDownloaderDBContract.FILE_ID, rec.mFileId);
		val.put(EmergencyDownloaderDBContract.THM_LINK, rec.mThumbnailLink);
		val.put(EmergencyDownloaderDBContract.VID_LINK, rec.mVideoLink);
		val.put(EmergencyDownloaderDBContract.LOC_THM_LINK, rec.mLocalThumbnailLink);
		val.put(EmergencyDownloaderDBContract.LOC_VID_LINK, rec.mLocalVideoLink);
		val.put(EmergencyDownloaderDBContract.NOTIF_SENT, rec.mNotifSent?1:0);
		val.put(EmergencyDownloaderDBContract.NOTIF_MUST_SEND, rec.mNotifMustSend?1:0);
		val.put(EmergencyDownloaderDBContract.FILE_DOWNLOADED, rec.mFileDownloaded?1:0);
		val.put(EmergencyDownloaderDBContract.FILE_UPLOADED, rec.mFileUploaded?1:0);
		return val;
	}
	public boolean Insert(EmergencyDownloaderRecord rec)
	{
		// SQLiteDatabase.insert returns the new row ID, or -1 on failure, so the >= 0 test turns
		// that into success or failure.
		return mDB.insert(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, null, GenerateContentValues(rec)) >= 0;
	}
	
	/**
	 * All three of serial, name and timestamp must match. The int timestamp is bound as its
	 * decimal string.
	 */
	public Cursor Query(String serialNo, String fileName, int timestamp, String[] columns)
	{
		return mDB.query(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, columns,
				EmergencyDownloaderDBContract.SERIAL_NO+"=? AND "+EmergencyDownloaderDBContract.FILE_NAME+"=? AND "+EmergencyDownloaderDBContract.TIMESTAMP+"=?",
				new String[] {serialNo, fileName, Integer.toString(timestamp)}, null, null, null);		
	}
	
	/**
	 * The downloader uses this lookup to test whether a hashed video is already stored. The caller
	 * owns the returned cursor and must close it.
	 */
	public Cursor Query(String serialNo, String fileId, String[] projection)
	{
		return mDB.query(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, projection,
				EmergencyDownloaderDBContract.SERIAL_NO+"=? AND "+EmergencyDownloaderDBContract.FILE_ID+"=?",
				new String[] {serialNo, fileId}, null, null, null);		
		
	}
	
	public Cursor Query(String serialNo, String[] projection)
	{
		return mDB.query(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, projection, EmergencyDownloaderDBContract.SERIAL_NO+"=?", new String[] {serialNo}, null, null, null);		
	}
	
	/**
	 * Empties both tables but keeps the tables themselves.
	 */
	public void ClearDB()
	{
		mDB.delete(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, null, null);
		
		// Clear everything here too
		mDB.delete(EmergencyDownloaderDBContract.EMERG_NOTIF_TABLE_NAME, null, null);
	}
	
	public void Release()
	{
		if (mDB != null)
			mDB.close();
	}
	
	/**
	 * Returns the number of rows changed, which is 0 when no row matches the serial and file ID.
	 */
	public int UpdateDownloadStatus(String serialNo, String fileId, boolean downloaded)
	{
		ContentValues values = new ContentValues();
		values.put(EmergencyDownloaderDBContract.FILE_DOWNLOADED, downloaded?1:0);
		return mDB.update(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, values, EmergencyDownloaderDBContract.SERIAL_NO+" =? AND "+EmergencyDownloaderDBContract.FILE_ID+" =?", new String[] {serialNo, fileId});
	}
	
	/**
	 * Works as an upsert on the notification table: it updates first, and inserts a row for the
	 * file ID only when no row was changed. For example, the first call for ID X inserts X with
	 * the flag 1, and a later call with false updates it to 0.
	 */
	public boolean UpdateNotificationStatus(String fileId, boolean status)
	{
		// Update or create entry
		boolean result = false;
		ContentValues values = new ContentValues();
		values.put(EmergencyDownloaderDBContract.NOTIF_SENT, status?1:0);
		if (mDB.update(EmergencyDownloaderDBContract.EMERG_NOTIF_TABLE_NAME, values, EmergencyDownloaderDBContract.FILE_ID+" =?", new String[] {fileId}) > 0)
			result = true;
		else
		{
			Log.e(TAG, "UpdateNotificationStatus: File does not exist <"+fileId+">.  Creating "+status);
			values.put(EmergencyDownloaderDBContract.FILE_ID, fileId);
			// insert returns -1 on failure, for example on a constraint conflict.
			if (mDB.insert(EmergencyDownloaderDBContract.EMERG_NOTIF_TABLE_NAME, null, values) >= 0)
				result = true;
		}
		return result;
	}
	
	public boolean GetNotificationStatus(String fileId)
	{
		// Query file ID
		boolean notified = false;
		String[] columns = new String[1];
		columns[0] = EmergencyDownloaderDBContract.NOTIF_SENT;
		Cursor curs = mDB.query(EmergencyDownloaderDBContract.EMERG_NOTIF_TABLE_NAME, columns, EmergencyDownloaderDBContract.FILE_ID+"=?", new String[] {fileId}, null, null, null);
		// A file ID with no row reads as not notified, the same as a stored 0.
		if ((curs.getCount()>0) && curs.moveToFirst())
		{
			int sent = curs.getInt(curs.getColumnIndex(EmergencyDownloaderDBContract.NOTIF_SENT));
			if (sent>0)
				notified = true;
			else
				notified = false;
		}
		else
		{
			Log.e(TAG, "GetNotificationStatus: No entries found of file ID "+fileId);
			notified = false;
		}
		curs.close();
		return notified;
	}
	
	/**
	 * The record's own serial and file ID select the row, so those two fields cannot be changed
	 * this way.
	 */
	public int UpdateExistingRecord(EmergencyDownloaderRecord rec)
	{
		ContentValues values = GenerateContentValues(rec);
		return mDB.update(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, values, EmergencyDownloaderDBContract.SERIAL_NO+" =? AND "+EmergencyDownloaderDBContract.FILE_ID+" =?", new String[] {rec.mSerial, rec.mFileId});
	}
	
	/**
	 * Returns the number of rows changed. The downloader expects exactly 1, since serial plus file
	 * ID should match a single row.
	 */
	public int UpdateURL(String serialNo, String fileId, String vidLink, String thmLink)
	{
		ContentValues values = new ContentValues();
		values.put(EmergencyDownloaderDBContract.VID_LINK, vidLink);
		values.put(EmergencyDownloaderDBContract.THM_LINK, thmLink);
		Log.i(TAG, "UPDATEURL : <"+vidLink+">");
		return mDB.update(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, values, EmergencyDownloaderDBContract.SERIAL_NO+" =? AND "+EmergencyDownloaderDBContract.FILE_ID+" =?", new String[] {serialNo, fileId});
	}
	
	/**
	 * Serial, file ID and video link must all match. A row whose link has since been refreshed by
	 * UpdateURL is not deleted when the old link is passed.
	 */
	public int DeleteFileEntry(String serialNo, String fileID, String videoLink)
	{
		return mDB.delete(EmergencyDownloaderDBContract.EMERG_TABLE_NAME, EmergencyDownloaderDBContract.SERIAL_NO+" =? AND "+EmergencyDownloaderDBContract.FILE_ID+" =? AND "+EmergencyDownloaderDBContract.VID_LINK+" =?", new String[] {serialNo, fileID, videoLink});		
	}
}
