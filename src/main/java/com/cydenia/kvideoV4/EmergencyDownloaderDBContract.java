package com.cydenia.kvideoV4;

/**
 * Shared by the CREATE statements and every query. Renaming a constant changes the schema and
 * needs a DATABASE_VERSION step.
 */
public final class EmergencyDownloaderDBContract
{
	// Field names EmergencyTable.  Each record is associated to a particular camera followed by a video and it's local and cloud address
	public static final String _ID 					= "_id"; 				// Actually called BaseColumns._ID
	public static final String SERIAL_NO			= "serialNumber";       // Serial number of camera
	/**
	 * Declared as TEXT; Query passes the timestamp as a decimal string.
	 */
	public static final String TIMESTAMP			= "timestamp";       	// Timestamp of file creation
	public static final String FILE_NAME			= "fileName";       	// File Name
	public static final String THM_LINK				= "thumbnailLink";		// Camera link to thumbnail
	public static final String VID_LINK				= "videoLink";			// Camera link to video
	public static final String LOC_THM_LINK			= "localThumbnailLink";	// Local link to thumbnail
	public static final String LOC_VID_LINK			= "localVideoLink";		// Local link to video
	/**
	 * Together with SERIAL_NO this identifies a row. The notification table uses it alone as its
	 * primary key.
	 */
	public static final String FILE_ID				= "fileId";				// HMAC-SHA1 hash identifying the file
	public static final String FILE_SIZE			= "fileSize";			// File Size
	public static final String FILE_DOWNLOADED		= "fileDownloaded"; 	// Set to true if file has finished downloading
	public static final String FILE_UPLOADED		= "fileUploaded"; 		// Set to true if file has been uploaded to cloud
	public static final String NOTIF_SENT			= "notificationSent"; 	// Set to true once the mobile application gets notified
	public static final String NOTIF_MUST_SEND		= "notificationMustSent"; // Set to true if a notification must be sent for the entry
	
	// Table Name
	public static final String EMERG_TABLE_NAME 		= "EmergencyVideos";
	/**
	 * One row per file ID with its own sent flag, separate from NOTIF_SENT in the video table.
	 */
	public static final String EMERG_NOTIF_TABLE_NAME 	= "EmergencyNotifications";
}
