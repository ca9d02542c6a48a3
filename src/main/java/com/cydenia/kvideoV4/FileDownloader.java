package com.cydenia.kvideoV4;

import android.os.Environment;
import android.util.Log;
import android.webkit.URLUtil;

import com.cydenia.kvideo.Helpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A helper class to download files from the web / or from the specified source
 * with callback support for download progress updates
 *
 */
public class FileDownloader {
	public static final String TAG = "FileDownloader";
	
	private static final int CONNECT_TIMEOUT = 5 * 1000; // in ms
	private static final int READ_TIMEOUT = 5 * 1000; // in ms
	
	private String mOutExt = null;
	private String mOutName = null;
	private File mOutDir = null;
	private boolean mStop = false;
	private OnFileDownloaderListener mCallback = null;
	
	private File mOutFile = null;
	private InputStream mInputStream = null;
	
	/**
	 * Constructor for FileDownloader
	 * @param outName - Name of the output file - not including the extension
	 * @param outExt - Extension of the output file - not including the '.'
	 * @param outDir - The directory in which to store this file
	 * @param listener - Callback listener to update progress / completion status
	 */
	public FileDownloader(String outName, String outExt, File outDir, OnFileDownloaderListener listener) {
		if(listener != null) {
			try {
				mCallback = listener;
			}
			catch (ClassCastException e) {
				throw new ClassCastException(listener.toString()
						+ "OnFileDownloaderListener not implemented");
			}
		}
		
		mOutName = outName;
		mOutExt = outExt;
		mOutDir = outDir;
		
		// outDir must be non-null at this point because it is dereferenced here. The log shows the
		// name and extension without the dot.
		Log.i(TAG, "File saving to: <" + mOutDir.toString() + "," + mOutName + mOutExt + ">");
		
		mOutFile = new File(mOutDir, mOutName + "." + mOutExt);
	}
	
	/**
	 * Downloads the file from the specified Link.
	 * This method may be called regardless of whether the source is local or network
	 * This is a blocking call
	 * @param source - The network URL / device local URI of the file to be copied from
	 * @return True if operation is successful.  False otherwise
	 */
	public boolean Download(String source) {
		// Returns false without touching the network when external storage is not mounted or a
		// parameter is null.
		boolean result = false;
		
		// check that that media is mounted, otherwise
		// externalFile would be an invalid pointer
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			//media cannot be mounted
			Log.e(TAG, "No external storage");
		}
		else {
			if(mOutName == null || mOutExt == null || mOutDir == null) {
				Log.e(TAG, "Invalid parameters specified");
			}
			else {
				// Reset on every call, so a Stop from an earlier download does not abort this one.
				mStop = false;
				//Check if the source is specified by a network URL or its a local file
				if(URLUtil.isNetworkUrl(source)) {
					Log.e(TAG, "NetworkCopy <" + source + ">");
					result = NetworkCopy(source);
				}
				else {
					Log.e(TAG, "LocalCopy <" + source + ">");
					// Any source that is not an http or https URL goes here, which reports success
					// without copying anything.
					result = LocalCopy(source);
				}
			}
		}
		
		return result;
	}
	
	public void Stop() {
		//Download has been canceled by the user.  Request the callback object to cancel the task
		mStop = true;
		// mStop is only checked between reads, so closing the stream is what affects a read that
		// is already blocked.
		if(mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
	}
	
	private void UpdateDownloadProgress(int percentage){
		if(mCallback != null)
			mCallback.OnDownloadProgressUpdated(percentage);
	}	

	/**
	 * Copies a file specified by a HTTP network link to the specified location
	 * @param source - The HTTP network link of the file to copy
	 * @return True if operation successful.  False otherwise.
	 */
	private boolean NetworkCopy(String source) {
		boolean ret = false;
		int sentProgress = 0;
		
		try {
			URL url = new URL(source);
			URLConnection cn = url.openConnection();
			cn.setConnectTimeout(CONNECT_TIMEOUT);
			cn.setReadTimeout(READ_TIMEOUT);
			cn.connect();
			mInputStream = cn.getInputStream();
			if (mInputStream == null) throw new RuntimeException("stream is null");
			
			if(!Helpers.createFile(mOutFile)){
				throw new RuntimeException("File creation error");
			}
			
			FileOutputStream out = new FileOutputStream(mOutFile);
			
			byte buf[] = new byte[4096];		//  4K buffer for writing
			int totalRead = 0;
			// Returns -1 when the server sends no length. The percentage is then negative and never
			// reaches 100, so reading to the end of the stream counts as success.
			int fileSize = cn.getContentLength();
			
			do {
				int numread = mInputStream.read(buf);
				if (numread <= 0) {
					break;
				}
				out.write(buf, 0, numread);
				totalRead += numread;
				// For example, 8192 of 16384 bytes read gives 50. Progress is reported only when
				// it rises, so there are at most 100 callbacks.
				int saveProgress = (int) (((double) totalRead / (double) fileSize) * 100);
				if(sentProgress < saveProgress) {
					sentProgress = saveProgress;
					UpdateDownloadProgress(sentProgress);
				}
				//Check if the user wants to stop the process
			} while ((mStop == false));
			
			out.close();
			
			if(mStop == true) {
				//Remove the temporary file that exists
				if(!mOutFile.delete())
					Log.e(TAG, "Failed to delete the file on exit");
			}
			
			if(mStop == false) {
				// Success requires reaching 100 %, meaning at least Content-Length bytes were
				// read, or the end of a stream sent without a length.
				if(sentProgress >= 100 || fileSize < 0)
					ret = true;
				//Close the input stream
				if(mInputStream != null){
					try {
						mInputStream.close();
					}
					catch(IOException ex) {
						Log.e(TAG, "error: " + ex.getMessage(), ex);
					}
				}
			}
		}
		catch (SocketTimeoutException e) {
			Log.e(TAG, "Socket connect/read timeout Exception");
		}
		catch (MalformedURLException e) {
			Log.e(TAG, "Malformed URL");
		}
		catch (IOException e) {
			Log.e(TAG, "IOException opening URL " + source);
		}
		
		// Any failure, including a stop or an exception, deletes the partial output file.
		if(ret == false) {
			//failed.  remove file
			if(mOutFile != null) {
				Log.e(TAG, "Failed.  Deleting file");
				if(!mOutFile.delete())
					Log.e(TAG, "Failed to delete the file on exit");
			}
		}
		
		return ret;
	}
	
	/**
	 * Copies a file specified by a local URI to some location
	 * @param source - The local URI of the file to be copied from
	 * @return Always true; local copying performs no work.
	 */
	private boolean LocalCopy(String source) {
		return true;
	}
	
	/**
	 * Callback interface for consumer to listen to this class's events (If notifications
	 * are required)
	 *
	 */
	public interface OnFileDownloaderListener {
		public void OnDownloadProgressUpdated(int percentage);
	}
}
