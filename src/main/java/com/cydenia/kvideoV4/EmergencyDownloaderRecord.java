package com.cydenia.kvideoV4;

/**
 * The Class EmergencyDownloaderRecord.
 */
public class EmergencyDownloaderRecord {
	
	/** The m serial. */
	public String mSerial = null;
	
	/** The m timestamp. */
	public String mTimestamp = null;
	
	/** The m duration. */
	public String mDuration = null;
	
	/** The m file name. */
	public String mFileName = null;
	
	/** The m file size. */
	public int mFileSize = 0;
	
	/** The m file id. */
	public String mFileId = null;
	
	/** The m thumbnail link. */
	public String mThumbnailLink = null;
	
	/** The m video link. */
	public String mVideoLink = null;
	
	/** The m local thumbnail link. */
	public String mLocalThumbnailLink = null;
	
	/** The m local video link. */
	public String mLocalVideoLink = null;
	
	/** The m notif sent. */
	public boolean mNotifSent = false;
	
	/** The m notif must send. */
	public boolean mNotifMustSend = false;
	
	/** The m file downloaded. */
	public boolean mFileDownloaded = false;
	
	/** The m file uploaded. */
	public boolean mFileUploaded = false;
	
	/**
	 * Instantiates a new emergency downloader record.
	 *
	 * @param serial the serial
	 * @param time the time
	 * @param duration the duration
	 * @param filename the filename
	 * @param filesize the filesize
	 * @param fileId the file id
	 * @param thumbnail the thumbnail link
	 * @param video the video link
	 * @param locThm the loc thm
	 * @param locVideo the loc video
	 * @param notifSent the notif sent
	 * @param notifMustSend the notif must send
	 * @param fileDown the file down
	 * @param fileUp the file up
	 */
	public EmergencyDownloaderRecord(String serial, String time, String duration, String filename,
							int filesize, String fileId, String thumbnail, String video, 
							String locThm, String locVideo, boolean notifSent, 
							boolean notifMustSend, boolean fileDown, boolean fileUp){
		
		// Plain data holder. Each argument is copied as-is into the public field of the same
		// meaning, with no checks or defaults.
		mSerial = serial;
		mTimestamp = time;
		mDuration = duration;
		mFileName = filename;
		mFileSize = filesize;
		mFileId = fileId;
		mThumbnailLink = thumbnail;
		mVideoLink = video;
		mLocalThumbnailLink = locThm;
		mLocalVideoLink = locVideo;
		// The four flags are independent. The constructor enforces no relationship between being
		// sent, being required, being downloaded and being uploaded.
		mNotifSent = notifSent;
		mNotifMustSend = notifMustSend;
		mFileDownloaded = fileDown;
		mFileUploaded = fileUp;
	}
}
