/*
 * Defines the on-disk schema for the emergency database and hands it to SQLiteOpenHelper. The
 * helper calls onCreate the first time the file is opened and onUpgrade when DATABASE_VERSION is
 * above the stored version. The video table has an autoincrement _id, and every other column is
 * NOT NULL; the text columns have no defaults, so every insert must supply them. The notification
 * table maps a file ID, its primary key, to a sent flag.
 */
package com.cydenia.kvideoV4;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EmergencyDownloaderDBOpenHelper extends SQLiteOpenHelper
{
	private static final String TAG = "EmergencyDownloaderDBOpenHelper";

	// All Static variables
	// Database Version - Increment this if anything is changed.
	// Change Database Name if update to DB is too breaking.
	private static final int DATABASE_VERSION = 1;
 
	// Database Name
	private static final String DATABASE_NAME = "vicoviewerV2.db";
 
	// Create table query
	private static final String CREATE_TABLE = " CREATE TABLE "+EmergencyDownloaderDBContract.EMERG_TABLE_NAME+" (" +
			EmergencyDownloaderDBContract._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
			EmergencyDownloaderDBContract.SERIAL_NO+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.TIMESTAMP+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.FILE_NAME+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.FILE_SIZE+" INTEGER NOT NULL DEFAULT 0, "+
			EmergencyDownloaderDBContract.FILE_ID+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.THM_LINK+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.VID_LINK+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.LOC_THM_LINK+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.LOC_VID_LINK+" TEXT NOT NULL, "+
			EmergencyDownloaderDBContract.NOTIF_SENT+" INTEGER NOT NULL DEFAULT 0, "+
			EmergencyDownloaderDBContract.NOTIF_MUST_SEND+" INTEGER NOT NULL DEFAULT 0, "+
			EmergencyDownloaderDBContract.FILE_DOWNLOADED+" INTEGER NOT NULL DEFAULT 0, "+
			EmergencyDownloaderDBContract.FILE_UPLOADED+" INTEGER NOT NULL DEFAULT 0);";
	
	// Create table query
	private static final String CREATE_NOTIF_TABLE = " CREATE TABLE "+EmergencyDownloaderDBContract.EMERG_NOTIF_TABLE_NAME+" (" +
			EmergencyDownloaderDBContract.FILE_ID+" TEXT PRIMARY KEY NOT NULL, "+
			EmergencyDownloaderDBContract.NOTIF_SENT+" INTEGER NOT NULL DEFAULT 0);";
		
	public EmergencyDownloaderDBOpenHelper(Context context)
	{
		// A null cursor factory means the default cursors are used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
 
	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Both tables are created only when a new database file is created. Editing these
		// statements changes nothing in existing files unless DATABASE_VERSION is raised and
		// onUpgrade handles the change.
		db.execSQL(CREATE_TABLE);
		db.execSQL(CREATE_NOTIF_TABLE);
	}
 
	// Upgrading database
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(TAG, "EmergencyDownloaderDBOpenHelper - onUpgrade: from "+oldVersion+" to "+newVersion);
		// Walks through each version after oldVersion up to newVersion, so an upgrade from 1 to 3
		// runs steps 2 and 3 in order. Each step is a case in the switch; with only a default
		// case, every step does nothing.
		for (int i=oldVersion+1;i<=newVersion;i++)
		{
			Log.i(TAG, "Upgrading DB to version "+i);
			switch (i)
			{
				default:
					break;
			}
		}
	}
}
