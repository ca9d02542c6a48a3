/*
 * Uploads the video file of one SocialNetworkObject to the graph-video endpoint on its own thread,
 * and reports each stage as a local broadcast sent through the helper's context. run sends a
 * started broadcast, builds the multipart form fields around the file, streams the file in
 * 1024-byte reads with progress broadcasts, and checks the reply. It then sends a finished
 * broadcast carrying success and an error text. Afterwards it clears the helper's currentObject
 * only if that still refers to this task's object, and calls checkNextShare so the helper can
 * start the next queued item. The nested ProgressMultipartEntity counts the bytes written through
 * a wrapped stream and broadcasts percentages.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Runnable started on a new thread by SocialNetworkHelper.startFacebookUpload; a cancel is noticed
 * only between file reads, so the chunk being written still completes.
 */
class FacebookUploadTask extends CancellableRunnable {
    private static final String TAG = "SocialNetworkHelper";

    final SocialNetworkHelper.SocialNetworkObject obj;
    /**
     * helper supplies the broadcast context, the Facebook session token, the error resource ids
     * and the shared currentObject state.
     */
    final SocialNetworkHelper helper;
    /**
     * Kept only so run can hand it to checkNextShare when the upload ends.
     */
    final Activity activity;

    FacebookUploadTask(SocialNetworkHelper h, SocialNetworkHelper.SocialNetworkObject o, Activity a) {
        helper = h;
        obj = o;
        activity = a;
    }

    /**
     *  Cancelled check
     */
    public boolean hasBeenCancelled() {
         return isCancelled();
    }

    /**
     * Provide progress update to listeners
     */
    public void progressUpdate(double progress) {
        Intent intent = new Intent(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_PROGRESS);
        // progress arrives as a fraction from 0 to 1 and is broadcast as a percentage, so 0.25
        // becomes 25.0.
        intent.putExtra("progress", 100.0 * progress);
        intent.putExtra("object", obj);
        LocalBroadcastManager.getInstance(helper._context).sendBroadcast(intent); // Show the sharing                   
    }

    /**
     * Run providing thread updates
     */
    public void run()
	{
		/**
		 * Push an intent to let the user know sharing has started
		 */
		if (SocialNetworkHelper.DEBUG) Log.v(TAG,"Start sharing to facebook");
		
	    // The started broadcast goes out before any network work, so listeners show the share even
	    // if the connection fails at once.
	    Intent intent = new Intent(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_STARTED);
	    intent.putExtra("object", obj);
	    LocalBroadcastManager.getInstance(helper._context).sendBroadcast(intent); // Show the sharing
	    if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Sent starting intent");

	    // Not used for the upload below, which writes the multipart body by hand
	    new ProgressMultipartEntity();
        
        FileInputStream fIn = null;
		boolean fail = false;
		String error = "Unknown";
		// A zero resource id means the app registered no text, and the plain word stays as the
		// error.
		if (helper.residUnknownError != 0)
			error = helper._context.getString(helper.residUnknownError);

	    // The same token is sent twice, as the access_token form field and in the Authorization
	    // header.
	    String access_token = helper.facebook.getAccessToken();
	    
	    // The boundary separates each part of the request body it can be
		// anything as long as it
		// doesn't occur in the content
		String boundary = "f93dcbA3";

		// Line break
		String end = "\r\n";

		// The form fields
		StringBuilder sb = new StringBuilder();
		
		// Each part is a boundary line, its headers, a blank line, then the value; a null title or
		// description is appended by StringBuilder as the text null.
		sb.append("--").append(boundary).append(end);
		sb.append("Content-Disposition: form-data; name=\"access_token\"").append(end);
		sb.append(end);
		sb.append(access_token).append(end);
		
		sb.append("--").append(boundary).append(end);
		sb.append("Content-Disposition: form-data; name=\"title\"").append(end);
		sb.append(end);
		sb.append(obj.title).append(end);
		
		sb.append("--").append(boundary).append(end);
		sb.append("Content-Disposition: form-data; name=\"description\"").append(end);
		sb.append(end);
		sb.append(obj.description).append(end);
				
		sb.append("--").append(boundary).append(end);
		sb.append("Content-Disposition: form-data; name=\"filename\"").append(end);
		sb.append(end);
		sb.append(obj.path.getName()).append(end);
		
		sb.append("--").append(boundary).append(end);
		// The file part has only a filename, and it stops after its headers so the raw file bytes
		// written next become its content.
		sb.append("Content-Disposition: form-data; filename=").append('"' + obj.path.getName() + '"').append(end);
		
		sb.append("Content-Type: content/unknown").append(end);
		sb.append(end);
		String body_start = sb.toString();

		// The remaining part
		StringBuilder sb2 = new StringBuilder();
		// body_end is a line break plus the boundary line, 14 bytes in all, and it is written only
		// when the upload was not cancelled.
		sb2.append(end).append("--").append(boundary).append(end);
		String body_end = sb2.toString();
		

		// Open data connection
		OutputStream os = null;
		
	    HttpURLConnection conn = null;
	    try {
	    	
	    	if (SocialNetworkHelper.DEBUG) Log.i(TAG,"setting up URL");
			URL url = new URL("https://graph-video.facebook.com/me/videos");
		    
		    if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Opening URL");
			conn = (HttpURLConnection) url.openConnection();
			
			// Only the connect timeout of 5000 ms is set; reads use the connection's default.
			conn.setConnectTimeout(5000);
	        conn.setRequestMethod("POST");
	        
	        // The boundary in this header must equal the literal used in every body part.
	        conn.setRequestProperty("Content-Type","multipart/form-data; boundary=\"" + boundary + "\"");
	        conn.setRequestProperty("Authorization", "OAuth " + access_token);
	        
            // This must equal the bytes actually written, because fixed-length streaming is set
            // below; e.g. a 400-byte body_start, a 1,000,000-byte file and the 14-byte body_end
            // give 1,000,414.
            int content_length = (int) (body_start.getBytes().length + obj.path.length() + body_end.getBytes().length);
		    conn.setRequestProperty("Content-Length", "" + content_length); 
		    conn.setRequestProperty("Connection", "Keep-Alive");
		    //to force it to stream we set
		    conn.setFixedLengthStreamingMode(content_length);

		    // Output must be enabled before getOutputStream is called below.
		    conn.setDoOutput(true);
		    conn.setDoInput(true);
		    conn.setUseCaches(false);

	    	conn.connect();
	    	
            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Opening file input stream");
	        // Open file to upload
	        fIn = new FileInputStream(obj.path);
            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Opening http output stream");
		    os = new BufferedOutputStream(conn.getOutputStream());
		    
            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Writing start");
	        // Write meta data
		    // Write all of this data before streaming to get started
			os.write(body_start.getBytes());
			
		    // Write file
            int bytesRead;
            byte[] buffer = new byte[1024];
            long done = 0;
            long lengthOfVideo = obj.path.length();
            int counter = 0;
            // read returns -1 only at end of file, and each write sends just bytesRead bytes, so a
            // short last read is handled. An empty file skips the loop, so no division by a zero
            // length happens.
            while ((bytesRead = fIn.read(buffer)) != -1) {
            	if (isCancelled()) {
            		break;
            	}
            	os.write(buffer, 0, bytesRead);
                done += bytesRead;
	            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"done: " + done + "/"+lengthOfVideo);

	            // counter is tested before it is incremented, so progress goes out on the 1st,
	            // 101st, 201st chunk; e.g. after 101 chunks of a 1,000,000-byte file, done is
	            // 103,424 and the broadcast shows about 10.3 percent.
	            if (counter++%100 == 0) {
		            double progress = ((double) done)/((double) lengthOfVideo);
		            progressUpdate(progress);
	            }

	            os.flush();  // Put's the data on the network
            }
            
            // After a cancel, the closing boundary and the final 100 percent update are skipped,
            // but the response is still requested below.
            if (!isCancelled()) {
	            os.write(body_end.getBytes());
			    progressUpdate(1.0);
            }
            
            os.flush();
				
			// Get response
			String response = "";
			// Only a 200 reply has its body read. A FacebookError thrown while parsing that JSON
			// marks the share failed despite the OK status.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	             
				StringBuilder resp = new StringBuilder();
				String line;
	            while ((line = r.readLine()) != null) {
	             	resp.append(line);
	            }
	            r.close();
				
				try {
					Util.parseJson(resp.toString());
					fail = false;
				} catch (FacebookError facebookError) {
		            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Facebook error: " + facebookError.getLocalizedMessage());
					fail = true;
				}
			} else {
	            // For other status codes the reply body is not read; the code and message are only
	            // logged under DEBUG.
	            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Response code is:" + conn.getResponseCode());
	            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Responce data is:" + conn.getResponseMessage());
	            fail = true;
			}
            if (SocialNetworkHelper.DEBUG) Log.i(TAG,response);
			   
			os.close();

		} catch (Exception e){
			// Any exception, such as a connect timeout or a missing file, replaces the resource
			// text with the word Exception.
			fail = true;
			error = "Exception";
            e.printStackTrace();
		} finally {
			// Runs on every path, so the file is closed and the connection released whether the
			// upload succeeded, failed or was cancelled.
			if (fIn != null) {
				try {
					fIn.close();
			} catch (IOException ex) {
	            if (SocialNetworkHelper.DEBUG) Log.i(TAG,"Failed to close fIn");
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
 		}
		    
	    /**
	     * Push an intent to let the user know sharing has finished
	     */
	    intent = new Intent(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_FINISHED);
	    // The finished broadcast is sent on every path, including a cancel. Afterwards
	    // currentObject is cleared only if it still points to obj, because a cancel may already
	    // have moved the helper on to another object.
	    intent.putExtra("success", !fail);
	    intent.putExtra("object", obj);
	    intent.putExtra("error", error);
	    LocalBroadcastManager.getInstance(helper._context).sendBroadcast(intent); // Show the sharing

		if (SocialNetworkHelper.DEBUG) Log.v(TAG,"Done sharing to facebook");
	    
	    /////////////////////////
	    // Facebook is done
	    if (helper.currentObject == obj)
	    	helper.currentObject = null;
	    
	    // Check to see if we can continue sharing in queue
	    helper.checkNextShare(activity);
	}

    /**
     * Multipart entity that broadcasts progress while it is being written
     */
    class ProgressMultipartEntity extends MultipartEntity {
        /**
         * total lives on the entity rather than on the stream and is never reset here, so repeated
         * writeTo calls add to the same count.
         */
        long total = 0;

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The parent writes its parts into the counting wrapper, so every byte it emits passes
            // through the overrides below.
            super.writeTo(new CountingOutputStream(outstream));
        }

        /**
         * Counts the written bytes and reports progress every tenth write
         */
        class CountingOutputStream extends FilterOutputStream {
            int counter = 0;
            /**
             * Read once when the wrapper is built, from the entity's content length.
             */
            long size = getContentLength();

            CountingOutputStream(OutputStream stream) {
                super(stream);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                total += 1;
                if (SocialNetworkHelper.DEBUG) Log.i(TAG, "wrote " + total + " bytes of " + size);
                // counter counts write calls, not bytes, so progress goes out on the 1st, 11th,
                // 21st call whatever their sizes.
                if (counter++ % 10 == 0) {
                    sendProgress();
                }
            }

            @Override
            public void write(byte[] b) throws IOException {
                out.write(b);
                if (SocialNetworkHelper.DEBUG) Log.i(TAG, "wrote " + total + " bytes of " + size);
                total += b.length;
                if (SocialNetworkHelper.DEBUG) Log.i(TAG, "wrote: " + b.toString());
                if (counter++ % 10 == 0) {
                    sendProgress();
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The whole range goes straight to the wrapped stream instead of through
                // FilterOutputStream's byte-by-byte default, and total grows by len.
                out.write(b, off, len);
                if (SocialNetworkHelper.DEBUG) Log.i(TAG, "wrote " + total + " bytes of " + size);
                total += len;
                if (counter++ % 10 == 0) {
                    sendProgress();
                }
            }

            private void sendProgress() {
                Intent intent = new Intent(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_PROGRESS);
                // total is cast to double before dividing, so the percentage is not truncated;
                // e.g. 2,500 of 10,000 bytes gives 25.0.
                intent.putExtra("progress", (double) total / size * 100.0);
                intent.putExtra("object", obj);
                LocalBroadcastManager.getInstance(helper._context).sendBroadcast(intent);
            }
        }
    }
}
