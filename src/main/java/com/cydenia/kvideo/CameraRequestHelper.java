/*
 * Fetches the list of recorded videos, their thumbnails and their details from a camera's HTTP
 * API, or lists videos saved under the phone's public Movies folder, and reports each result
 * through OnCameraRequestListener. Every request is wrapped in a FutureTask and run on a
 * single-thread executor, so requests run one at a time in the order they were submitted, and
 * callbacks arrive on that worker thread, not the caller's. downloadUrl records the open
 * connection in currentRequest so that cancelCurrentRequest can disconnect it. The shared
 * cancelled flag is reset when each task starts and suppresses the callback of the task it cut
 * off. CameraStatus turns a camera status report into values plus an ordered list of item ids to
 * display.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class CameraRequestHelper {
	private Context mCtx;
	protected static final String  TAG = "CameraRequestHelper";
	private static boolean DEBUG	   = true;
	public static final String  CAMERA_PATH = "cameraMovies";
    /**
     * Holds one camera status snapshot; items lists which values to show and in what order, while
     * count tallies the values found, so count need not equal items.size().
     */
    public static class CameraStatus implements Serializable{
		private static final long serialVersionUID = 1L;
		public long sdcardFree;
    	public long sdcardCapacity;
    	public Integer temperature;
    	public Integer fixType;
    	public int battery;
    	public Date lastGPSAssist;
    	public String fwVersion;
    	public String calibrated;
    	public String model;
    	public int recording;
    	public int recording_duration;
    	/**
    	 * Stays -1 unless the JSON form carries an "sd_format" entry; the string constructor never
    	 * sets it.
    	 */
    	public int sdFormat	= -1;
    	
    	public int count	= 0;
    	
    	public final static int STATUS_ITEM_ID_LAST_GPS_ASSIST	= 1;
    	public final static int STATUS_ITEM_ID_FIXTYPE			= 2;
    	public final static int STATUS_ITEM_ID_SDCARD_CAP		= 3;
    	public final static int STATUS_ITEM_ID_SDCARD_FREE		= 4;
    	public final static int STATUS_ITEM_ID_TEMP				= 5;
    	public final static int STATUS_ITEM_ID_MODEL			= 6;
    	public final static int STATUS_ITEM_ID_FW				= 7;
    	public final static int STATUS_ITEM_ID_CALIBRATED	    = 8;
    	public final static int STATUS_ITEM_ID_BATTERY			= 9;
    	
    	/**
    	 * The order of ids here follows the order of the checks in the constructor that filled it,
    	 * which sets the display order.
    	 */
    	public ArrayList<Integer> items;

    	/**
    	 * All values arrive as strings; null or "" means the value is absent and its field keeps
    	 * the Java default (0 or null).
    	 */
    	public CameraStatus(String gpsassist, String fixtype, String sd_capacity, 
    			 			String sd_free, String temperature, String fw_version, String model, String calibrated, String battery, Boolean disp_battery , String recording) {
    		items = new ArrayList<Integer>();
    		
    		// Both GPS values must be present together; both item ids are then added, but count
    		// rises by only one.
    		if ( gpsassist != null && fixtype != null) {
    			long epoch = Long.valueOf(gpsassist);
    			if (DEBUG)
    				Log.i(TAG, "GPS Assist string: " + gpsassist +  " to long: " + String.valueOf(epoch));
    			// The assist time is in seconds since 1970, so it is scaled by 1000 for Date, e.g.
    			// "1000" becomes 1000000 ms.
    			lastGPSAssist = new Date(epoch * 1000);
    			this.fixType = Integer.valueOf(fixtype);
    			items.add(STATUS_ITEM_ID_LAST_GPS_ASSIST);
    			items.add(STATUS_ITEM_ID_FIXTYPE);
    			count+=1;
    		} else {
    			lastGPSAssist = null;
    			this.fixType = null;
    		}
    		
            if (DEBUG)
            	Log.i(TAG, "sdcap: " + sd_capacity);
            // Capacity is parsed and counted but never added to items, so it is not listed for
            // display by this constructor.
            if ( sd_capacity != null && !sd_capacity.equals("") )
            {
    			sdcardCapacity = Long.valueOf(sd_capacity);
    			count+=1;
            }
			if ( sd_free != null && !sd_free.equals("") )
            {
				sdcardFree = Long.valueOf(sd_free);
    			items.add(STATUS_ITEM_ID_SDCARD_FREE);
				count+=1;
            }
			if ( temperature != null && !temperature.equals("") )
            {
				this.temperature = Integer.valueOf(temperature);
    			items.add(STATUS_ITEM_ID_TEMP);
				count+=1;
            }
            if ( model != null && !model.equals("") )
            {
            	this.model	= model;
            	items.add(STATUS_ITEM_ID_MODEL);
            	count+=1;
            }
            if ( fw_version != null && !fw_version.equals("") )
            {
            	this.fwVersion = fw_version;
            	count+=1;
            }
            if ( calibrated != null && !calibrated.equals("") )
            {
            	this.calibrated = calibrated;
            	items.add(STATUS_ITEM_ID_CALIBRATED);
            	count+=1;
            }
            if ( battery != null && !battery.equals("") )
            {
            	this.battery = Integer.valueOf(battery);
            	// The battery value is always stored when present, but it is listed for display
            	// only when disp_battery is true, and it is not counted.
            	if ( disp_battery )
            		items.add(STATUS_ITEM_ID_BATTERY);
            }
			// -1 marks a missing recording state here, whereas the JSON constructor uses 0 for the
			// same case.
			if ( recording != null && !recording.equals("") )
            {
            	this.recording = Integer.valueOf(recording);
            } else {
            	this.recording = -1;
            }
    	}
    	
    	/**
    	 * Reads each entry as an object with "value" and "visible" strings; each key is handled in
    	 * its own try block, so a missing key only skips that field, and a value is listed for
    	 * display only when visible is exactly "yes".
    	 */
    	public CameraStatus(JSONObject jobj) {
    		items = new ArrayList<Integer>();
    		
    		try {
    			// Both GPS objects are fetched before either is used, so if "gps_fix" is missing
    			// the assist time is skipped as well.
    			JSONObject jsonval = jobj.getJSONObject("gps_assist");
    			JSONObject jsonval2 = jobj.getJSONObject("gps_fix");
            	String val = jsonval.getString("value");
            	String val2= jsonval2.getString("value");
            	String vis = jsonval.getString("visible");
            	String vis2 = jsonval2.getString("visible");
            	// getString throws JSONException rather than returning null for a missing key, so
            	// the catch below, not this check, handles absent values.
            	if ( val != null && vis != null )
            	{

            		long epoch = Long.valueOf(val);
            		lastGPSAssist = new Date(epoch * 1000);
            		if ( vis.equals("yes")) {
        				items.add(STATUS_ITEM_ID_LAST_GPS_ASSIST);
        				count+=1;
            		}
            	}
            	if ( val2 != null && vis2 != null )
            	{
            		fixType = Integer.valueOf(val2);
            		if ( vis2.equals("yes")) {
        				items.add(STATUS_ITEM_ID_FIXTYPE);
        				count+=1;
            		}
            	}
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get gps assist/fix data");
            }
			
    		try {
            	JSONObject jsonval = jobj.getJSONObject("model");
            	String val = jsonval.getString("value");
            	String vis = jsonval.getString("visible");
            	if ( val != null && vis != null ) { 
            		this.model	= val;
                	if ( vis.equals("yes") ) {
        				items.add(STATUS_ITEM_ID_MODEL);
        				count+=1;
                	}
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get model data");
            }
            
    		try {
            	JSONObject jsonval = jobj.getJSONObject("version");
            	String val = jsonval.getString("value");
            	String vis = jsonval.getString("visible");
            	// The firmware version is stored but never added to items, whatever its visible
            	// flag says.
            	if ( val != null && vis != null ) { 
            		this.fwVersion = val;
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get fw version data");
            }
    		
    		try {
    			JSONObject sdcap = jobj.getJSONObject("sd_capacity");
                String val = sdcap.getString("value");
                String vis = sdcap.getString("visible");
                if ( val != null && vis != null ) {
	                this.sdcardCapacity = Long.valueOf(val);
	            	if ( vis.equals("yes")) {
	    				items.add(STATUS_ITEM_ID_SDCARD_CAP);
	    				count+=1;
	            	}
                }
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get sd capacity data");
           }
            
    		try {
    			JSONObject sdfree = jobj.getJSONObject("sd_free");
                String val = sdfree.getString("value");
                String vis = sdfree.getString("visible");
                if ( val != null && vis != null ) {
	                this.sdcardFree	 = Long.valueOf(val);
	            	if ( vis.equals("yes") ) {
		                items.add(STATUS_ITEM_ID_SDCARD_FREE);
		            	count+=1;
	            	}
                }
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get sd free data");
            }
    		
    		try {
    			JSONObject sdfree = jobj.getJSONObject("sd_format");
                String val = sdfree.getString("value");
                String vis = sdfree.getString("visible");
                if ( val != null && vis != null ) {
                	// The format value is stored without checking visible and is never listed for
                	// display.
                	this.sdFormat = Integer.valueOf(val);
                }
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get sd format");
            }
    		
    		 		
    		try {
    			JSONObject jsonval = jobj.getJSONObject("battery");
            	String val = jsonval.getString("value");
            	String vis = jsonval.getString("visible");
            	if ( val != null && vis != null ) { 
            		this.battery = Integer.valueOf(val);
            		if ( vis.equals("yes") ) {
        				items.add(STATUS_ITEM_ID_BATTERY);
    	            	count+=1;
            		}
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get calibrated data");
            }
    		
    		try {
    			JSONObject jsonval = jobj.getJSONObject("temperature");
            	String val = jsonval.getString("value");
            	String vis = jsonval.getString("visible");
            	if ( val != null && vis != null ) { 
            		this.temperature = Integer.valueOf(val);
            		if ( vis.equals("yes") ) {
        				items.add(STATUS_ITEM_ID_TEMP);
    	            	count+=1;
            		}
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get temperature data");
            }
            
    		try {
    			JSONObject jsonval = jobj.getJSONObject("calibrated");
            	String val = jsonval.getString("value");
            	String vis = jsonval.getString("visible");
            	if ( val != null && vis != null ) { 
            		this.calibrated	= val;
            		if ( vis.equals("yes") ) {
        				items.add(STATUS_ITEM_ID_CALIBRATED);
    	            	count+=1;
            		}
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get calibrated data");
            }
            
    		// Only "value" is read for the recording state; a missing entry leaves recording at 0.
    		try {
    			JSONObject jsonval = jobj.getJSONObject("recording");
            	String val = jsonval.getString("value");
            	
            	if ( val != null) { 
            		this.recording	= Integer.valueOf(val);
            	} else {
            		this.recording	= 0;
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get recording data");
           		this.recording	= 0;
            }
            
    		// A missing duration entry leaves recording_duration at -1.
    		try {
    			JSONObject jsonval = jobj.getJSONObject("recording_duration");
            	String val = jsonval.getString("value");
            	
            	if ( val != null) { 
            		this.recording_duration	= Integer.valueOf(val);
            	} else {
            		this.recording_duration	= -1;
            	}
            	
            } catch (JSONException e) {
            	//Key not found
            	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to get recording duration data");
           		this.recording_duration	= -1;
            }
            
            KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Got " + count +  " items for display: " + this.items.toString());
    	}
    	
    	@Override
    	public String toString() {
    		String debug = "";
    		if ( lastGPSAssist != null ) { 
    			debug += "Last GPS Assist upload: " + lastGPSAssist.toString() + ",\n";
    		}
    		if ( fixType != null ) {
    			debug	+= "Fix type: " + fixType + ",\n";
    		}
    		debug += "SDCard: Capacity = " + String.valueOf(sdcardCapacity) + ", Free = " + String.valueOf(sdcardFree) + ",\n";
    		debug += "Temperature: " + temperature + " C,\n" + "Battery: " + String.valueOf(battery) + "\n";
    		return debug;
    	}
    	
    }
 
    /**
     * Display form of one video: duration becomes "hh:mm:ss" and the timestamp becomes separate
     * date and time strings in GMT.
     */
    public static class VideoDetails {
    	public String name;
    	public String url;
    	public String duration;
    	public String date;
    	public String time;
    	public String epoch;
    	public String size;
        public File localFile;
    	public boolean emergency;
    	
    	/**
    	 * Shared by both constructors; duration is in milliseconds and the timestamp in seconds
    	 * since 1970.
    	 */
    	private void ProcessParameters(String name, String url, String duration_ms, String timestamp_s_1970, boolean emergency) {
        	this.name = name;
			this.url = url;
			
			if ( duration_ms != null && !"".equals(duration_ms) ) {
				// Integer division truncates, e.g. "3725000" ms gives 3725 s, then 62 min and 5 s,
				// then 1 h and 2 min, formatted as "01:02:05".
				int seconds = Integer.parseInt(duration_ms)/1000;
				int minutes = seconds/60;
				seconds		= seconds % 60;
				int hours	= minutes/60;
				minutes		= minutes % 60;
				this.duration= String.format("%02d:%02d:%02d", hours ,minutes , seconds);
			} else {
				this.duration = "";
			}
			// Only the empty string selects the blank branch; any other value is parsed as a
			// number of seconds.
			if ( !"".equals(timestamp_s_1970) ) {
				long epoch = Long.valueOf(timestamp_s_1970);
				Date d = new Date(epoch * 1000);
				SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
				SimpleDateFormat tformat = new SimpleDateFormat("hh:mm:ss a",Locale.getDefault());
				// Both formatters use GMT, so date and time show the raw timestamp without the
				// device's time zone offset.
				dformat.setTimeZone(TimeZone.getTimeZone("GMT"));
				tformat.setTimeZone(TimeZone.getTimeZone("GMT"));
				date	= dformat.format(d);
				time	= tformat.format(d);
				this.epoch= timestamp_s_1970;
			} else {
				date	= "";
				time	= "";
				epoch	= "";
			}
	       this.emergency	= emergency;
    	}
    	/**
    	 * Used where no file size is known, so size is left as "".
    	 */
    	public VideoDetails(String name, String url, String duration_ms,  String timestamp_s_1970, boolean emergency) {
    		size	= "";
    		ProcessParameters(name, url, duration_ms, timestamp_s_1970, emergency);
    	}
    	
    	public VideoDetails(String name, String url, String file_size,  String duration_ms, String timestamp_s_1970, boolean emergency) {
    		size	= file_size;
    		ProcessParameters(name, url, duration_ms, timestamp_s_1970, emergency);
    	}
    }
    
    /**
     * One list entry, carrying the thumbnail and details fetched for it and flags the request
     * methods set while those fetches are queued or running.
     */
    public static class Video implements Serializable{
		private static final long serialVersionUID = 1L;
		public final String name;
    	public Bitmap thumbnail		= null;
    	/**
    	 * Position of the entry in its list, assigned by the code that builds the list; -1 until
    	 * then.
    	 */
    	public int index			= -1;
    	/**
    	 * Set by requestVideoList when a local file for this name already exists.
    	 */
    	public boolean exists		= false;
    	/**
    	 * downloading and getting_details are set on the caller's thread when a request is queued
    	 * and cleared by the worker after its callback.
    	 */
    	public boolean downloading	= false;
    	public boolean getting_details	= false;
    	public VideoDetails details		= null;
    	
    	public Video (String name) {
    		this.name = name;
    	}
    }
    
    /**
     * One worker thread, so queued requests never overlap; cancelAllRequests replaces it with a
     * fresh pool.
     */
    private ExecutorService _pool 	= null;
    private OnCameraRequestListener mCallback;
	/**
	 * The connection currently being read, if any; downloadUrl sets it and the thumbnail and
	 * details tasks clear it after closing their stream.
	 */
	private HttpURLConnection currentRequest = null;
	/**
	 * Shared by all tasks: cancelCurrentRequest sets it and every task clears it when it starts,
	 * so it silences only the callback of the task that was running.
	 */
	private boolean cancelled		= false;
	/**
	 * Every callback is invoked on the worker thread; a list callback may carry a null list when
	 * success is false.
	 */
	public interface OnCameraRequestListener {
		void OnCameraRequestGotVideoList(boolean success, ArrayList<Video> videolist);
		void OnCameraRequestGotVideoThumbnail(boolean success, Video video);
		void OnCameraRequestGotVideoDetails(boolean success, Video video);
	}
    
    /**
     * The listener is taken as given and its callbacks are made from the worker thread.
     */
    public CameraRequestHelper(Context ctx, OnCameraRequestListener listener) {
    	mCtx	= ctx;
    	try {
            mCallback = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString()
                    + " must implement OnCameraRequestListener");
        }
        _pool 	= Executors.newFixedThreadPool(1);
    }
    
    /**
     * The fragment itself must implement OnCameraRequestListener, otherwise the cast fails and a
     * ClassCastException naming the fragment is thrown.
     */
    public CameraRequestHelper(Fragment owner) {
        try {
            mCallback = (OnCameraRequestListener) owner;
        } catch (ClassCastException e) {
            throw new ClassCastException(owner.toString()
                    + " must implement OnCameraRequestListener");
        }
        _pool 	= Executors.newFixedThreadPool(1);
    }

    /**
     * Builds the list from files saved on the phone; it runs inside a requestVideoList task, and
     * all metadata reading happens on that worker thread.
     */
    private Runnable mRequestLocalVideoList = new Runnable() {
        public void run() {
    		ArrayList<Video> vlist= new ArrayList<Video>();
			if (DEBUG)
				Log.i(TAG, "getting file dir");
	    	// Files are looked for under the public Movies directory in the CAMERA_PATH subfolder.
	    	final File maindir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) , CAMERA_PATH);
	    	if (DEBUG)
	    		Log.i(TAG, "Creating file dir " + maindir.toString());
	    	if(DEBUG)
	    		Log.i(TAG, "listing dir " + maindir.toString());
	    	// listFiles returns null when the folder does not exist, which yields an empty list
	    	// and a success callback.
	    	File[] files = maindir.listFiles();
	    	MediaMetadataRetriever mdr = new MediaMetadataRetriever();
	    	
	    	if ( files != null ) {
		    	if (DEBUG)
		    		Log.i (TAG, "Found " + String.valueOf(files.length) + " files in dir " + maindir.getAbsolutePath());
		        // Only subdirectories are scanned, one level deep; plain files directly in the
		        // main folder are skipped.
		        for (int i = 0; i < files.length; i++) {
		        	if (files[i].isDirectory()) {
		        		final File deeperdir = new File(files[i].getAbsolutePath());
				    	if (DEBUG)
				    		Log.i(TAG, "Found dir/file at " + files[i].getAbsolutePath());
				    	final File[] actualfiles = deeperdir.listFiles();
				        for (int x = 0; x < actualfiles.length; x++) {
					    	if (DEBUG)
					    		Log.i(TAG, "Found file at " + actualfiles[x].getAbsolutePath());
					    	String name = actualfiles[x].getName();
					    	// The text after the last '-' is the timestamp, e.g. "clip-1500.mp4"
					    	// gives the short name "clip" and the epoch "1500"; without a '-',
					    	// only the extension is dropped.
					    	int val = name.lastIndexOf('-');
					    	String shortened;
					    	if ( val != -1 ) {
					    		shortened = name.substring(0, val);
					    	} else {
					    		shortened = name.substring(0, name.lastIndexOf('.'));
					    	}
					    	// The entry name is "folder/shortname", so it includes the
					    	// subdirectory the file was found in.
					    	Video v = new Video(files[i].getName() + File.separator + (shortened));
					    	v.index	= vlist.size();
					    	
					    	//parse emergency items here
					    	boolean emg = false;
					    	// A short name containing "EMG" marks the video as an emergency
					    	// recording.
					    	if ( shortened.contains("EMG")) {
					    		emg = true;
					    	}
					    	String epoch = "";
					    	if ( val != -1 ) {
					    		epoch = name.substring(val+1, name.lastIndexOf('.'));
					    	}
					    	String duration_in_ms = "";
					    	// One retriever is reused for every file; if a file cannot be read,
					    	// its duration stays "" and the entry is still added.
					    	try
					    	{
					    		mdr.setDataSource(actualfiles[x].getAbsolutePath());
					    		duration_in_ms = mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					    	} catch (Exception e) {
					    		if (DEBUG)
					    			Log.i(TAG, "failed to set data source for mediametadataretriever");
					    	}
					    	Log.i(TAG, "epoch is " + epoch + " DATETIME is " + mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
					    	v.details = new VideoDetails(shortened, actualfiles[x].getAbsolutePath().toString(), duration_in_ms, epoch, emg);
					    	v.details.localFile	= actualfiles[x];
					    	vlist.add( v);
					    }
		        	}
		        }
	    	}
	    	// The retriever is released once after the loop, not once per file.
	    	try {
	    		mdr.release();
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
    		// Unlike the camera path, this ignores thread interruption and checks only the
    		// cancelled flag.
    		if ( !cancelled ) {
    			mCallback.OnCameraRequestGotVideoList(true, vlist);
    		}
    	}
    };
    
    /**
     * Queues a list request; source "camera" reads the list from the camera's API, and any other
     * value lists local files. The returned task lets the caller cancel it, and its result is
     * always 0.
     */
    public FutureTask<Integer> requestVideoList(final String baseURL,final String source) {
    	FutureTask<Integer> task = new FutureTask<Integer>(new Runnable () {
    		public void run() {
    			// Clearing the flag at start means a cancel aimed at an earlier request does not
    			// suppress this one.
    			cancelled = false;
		        ArrayList<Video> list	= null;
				boolean success	= false;
		        if ( source.equals("camera")) {
		        	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Request list from: " + baseURL);
		        	InputStream is = null;
			        try
			        {
			            is = downloadUrl(baseURL + "/api/video/names");   		// Download and parse the XML response
			            if ( is != null ) {
			            	if (DEBUG)
			            		Log.i(TAG, "Downloaded settings xml");
				            CameraXMLParser sparser = new CameraXMLParser();
				            try {
					            list	= sparser.parseVideoList(is);
					            
					            // Each entry gets its list position and is checked against local
					            // storage, so the UI can tell which videos are already downloaded.
					            for (int i = 0; i < list.size(); i++) {
					            	Video v = list.get(i);
					            	v.index	= i;
					            	//Check if the video is already stored locally
					            	File f	= Helpers.getFileForName(v.name,".mp4");
					            	
					            	v.exists	= f.exists();
					            	if ( v.exists == true ) {
					            		if (DEBUG)
					            			Log.i(TAG, "Video exists in file system!");
					            	} else {
					            		if (DEBUG)
					            			Log.i(TAG, f.getAbsolutePath() + " Does not exist");
					            	}
					            }
					            
					            // Success is set only after parsing and the local-file checks
					            // finish; a download failure leaves list null and success false.
					            success = true;
				            } catch (XmlPullParserException e) {
				            	if (DEBUG)
				            		Log.i(TAG, "Failed to parse video names xml " + e.toString());
				            }
			            }
			        } catch (IOException e) {
			        	KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Failed to download video names xml " + e.toString());
			        } finally {
			        	if (is != null) {
			                try {
			                    is.close();
			                } catch (IOException e) {
			                    e.printStackTrace();
			                }
			            }
			        }
			        if (DEBUG)
			        	Log.i(TAG, "Finished download and parse task");
		
			        // a list task cancelled by a newer request is interrupted; its list is not wanted
			        if ( !cancelled && !Thread.currentThread().isInterrupted() ) {
			        	mCallback.OnCameraRequestGotVideoList(success, list);
			        }
		        } else {
		        	// the phone's list is read on this worker thread too, and its callback comes from here
		        	mRequestLocalVideoList.run();
		        }
    		}
        }, 0);
    	_pool.execute(task);
    	return task;
    }

    /**
     * Queues a thumbnail download for one video; the decoded bitmap is stored on the video itself
     * before the callback fires.
     */
    public void requestVideoThumbnail(final String baseURL,final Video video) {
    	video.downloading	= true;
    	FutureTask<Integer> task = new FutureTask<Integer>(new Runnable () {
    		public void run() {
    			cancelled = false;
		        boolean success	= false;
		        if (DEBUG)
		        	Log.i(TAG, "Starting thumbnail request for " + video.name);
		        InputStream is = null;
		        try
		        {
		            // The video name is appended as it is, so a name containing "/" adds further
		            // path segments to the URL.
		            String url	= baseURL + "/api/video/thumbnail/" + video.name;
		            is = downloadUrl(url);
		            if ( is != null ) {
		            	if (DEBUG)
		            		Log.i(TAG, "Downloaded video thumbnail");
		            	byte[] img = inputStreamToByteArray(is);
		            	if (DEBUG)
		            		Log.i(TAG, "Downloaded thumbnail of size " + String.valueOf(img.length));
		            	// BitmapFactory returns null for bytes it cannot decode, which is then
		            	// reported as a failure below.
		            	video.thumbnail = BitmapFactory.decodeByteArray(img,0,img.length);
		            }
		        } catch (IOException e) {
		        	if (DEBUG)
		        		Log.i(TAG, "Failed to download/convert video thumbnail");
		            e.printStackTrace();
		        } finally {
		            if (is != null) {
		                try {
		                	if (DEBUG)
		                		Log.i(TAG, "closing connection");
		                    is.close();
		                    // currentRequest is cleared only when a stream was opened; a failed
		                    // open leaves the previous value in place.
		                    currentRequest = null;
		                    if (DEBUG)
		                    	Log.i(TAG, "connection closed");
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
		        if (DEBUG)
		        	Log.i(TAG, "Finished download thumbnail");
		        
		        // Success is judged only by a non-null thumbnail, so a bitmap left on the video by
		        // an earlier request also counts as success.
		        if ( video.thumbnail != null ) {
		        	success	= true;
		        } 
		        
		        if ( !cancelled ) {
		        	mCallback.OnCameraRequestGotVideoThumbnail(success, video);
		        }
		        // Cleared after the callback, even when the callback was suppressed by a cancel.
		        video.downloading = false;
    		}
    	},0);
    	_pool.execute(task);
    }
	
    /**
     * Queues a details fetch; the parsed VideoDetails replaces video.details before the callback.
     */
    public void requestVideoDetails(final String baseURL,final Video video) {
    	video.getting_details	= true;
    	FutureTask<Integer> task = new FutureTask<Integer>(new Runnable () {
    		public void run() {
    			cancelled = false;
    			boolean success	= false;
    			if (DEBUG)
    				Log.i(TAG, "Starting thumbnail request for " + video.name);
		        InputStream is = null;
		        try
		        {
		            String url	= baseURL + "/api/video/details/" + video.name;
		            is = downloadUrl(url);   		// Download and parse the XML response
		            if ( is != null ) {
		            	if (DEBUG)
		            		Log.i(TAG, "Downloaded settings xml");
			            CameraXMLParser sparser = new CameraXMLParser();
			            try {
				            // A parse failure leaves any earlier details on the video in place,
				            // and the non-null check below still reports success.
				            video.details	= sparser.parseVideoDetails(is);
				            success = true;
			            } catch (XmlPullParserException e) {
			            	if (DEBUG)
			            		Log.i(TAG, "Failed to parse video names xml " + e.toString());
			            }
		            }
		        } catch (IOException e) {
		        	if (DEBUG)
		        		Log.i(TAG, "Failed to download video details");
		            e.printStackTrace();
		        } finally {
		            if (is != null) {
		                try {
		                	if (DEBUG)
		                		Log.i(TAG, "closing connection");
		                    is.close();
		                    currentRequest = null;
		                    if (DEBUG)
		                    	Log.i(TAG, "Connection closed");
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            }
		        }
		        if (DEBUG)
		        	Log.i(TAG, "Finished download thumbnail");
		        
		        if ( video.details != null ) {
		        	success	= true;
		        } 
		        
		        if ( !cancelled ) {
		        	mCallback.OnCameraRequestGotVideoDetails(success, video);
		        }
		        
		        // Cleared after the callback, whether or not the callback ran.
		        video.getting_details	= false;
    		}
    	 },0);
    	 _pool.execute(task);
    }
    
    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
    	// Returns a buffered stream for the URL, or null on any failure, because every exception
    	// is caught and logged here; callers must check for null, and their IOException handlers
    	// only see errors raised while reading.
    	InputStream stream = null;
    	try {
    		if (DEBUG)
    			Log.i(TAG, "Opening URL: " + urlString);
    		// API levels below 11 use the Apache HttpClient, which never sets currentRequest, so
    		// cancelCurrentRequest cannot reach those requests.
    		if (Build.VERSION.SDK_INT < 11) {
    			HttpClient client = Helpers.getNewHttpClient();
    			HttpGet conn = new HttpGet(urlString);
    			HttpResponse response = client.execute(conn);
                stream = new BufferedInputStream(response.getEntity().getContent());
    		}
    		else {
    			URL url = new URL(urlString);
    			if (DEBUG)
    				Log.i(TAG, "Opening connection");
    			// The proxy is bypassed and the connection is saved so another thread can
    			// disconnect it during the read.
    			currentRequest = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
    			SSLTrustModifier.relaxHostChecking(currentRequest);
    			if (DEBUG)
    				Log.i(TAG, "Setting timeouts");
    			// Only a 2000 ms read timeout is set; the connect phase uses the platform default.
    			currentRequest.setReadTimeout(2000);
    			// This sets a process-wide system property, not a per-connection option.
    			System.setProperty("http.keepAlive", "true");
    			currentRequest.setDoInput(true);
    			currentRequest.setDoOutput(false);
    			if (DEBUG)
    				Log.i(TAG, "Get inputstream");
    			stream = new BufferedInputStream(currentRequest.getInputStream());
    		}
    		if (DEBUG)
    			Log.i(TAG, "Done");
    	} catch (Exception e) {
    		if (DEBUG)
    			Log.i(TAG, "Error trying to dowload url " + e.toString());
    	}
        return stream;
	}
    
    /**
     * Does nothing when no connection is open; otherwise it marks the running task cancelled and
     * disconnects, which makes that task's pending read fail with an IOException.
     */
    public void cancelCurrentRequest() {
    	if ( currentRequest != null) {
    		cancelled = true;
    		currentRequest.disconnect();
    		currentRequest = null;
    	}
    }
    
    /**
     * shutdownNow interrupts the running task and drops queued ones; the list task checks the
     * interrupt before its callback. A new pool is created at once so later requests still run.
     */
    public void cancelAllRequests() {
	     List<Runnable> list = _pool.shutdownNow();
	     _pool = Executors.newFixedThreadPool(1);
	     if (DEBUG)
	    	 Log.i(TAG, "cancelled " + list.size() + " requests");
    }

    
    /**
     * Reads in 1024-byte chunks until read returns -1, e.g. 2500 bytes arrive as 1024, 1024 and
     * 452; the caller closes the stream.
     */
    private byte[] inputStreamToByteArray(InputStream inputStream) throws IOException{

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        do
        {   
            bytesRead = inputStream.read(buffer, 0, buffer.length);
            if (bytesRead == -1)
                break;
            baos.write(buffer, 0, bytesRead);
        }
        while (true);

        baos.flush();
        return baos.toByteArray();

    }
   
}
