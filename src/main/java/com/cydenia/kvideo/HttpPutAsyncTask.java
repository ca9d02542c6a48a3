/*
 * Sends one HTTP PUT off the UI thread, with the URL in the first argument and the request body in
 * the second, and reports 0 when the server answers 200 and -1 otherwise. A fresh client is built
 * for each call and its connections are shut down in the finally block; onPostExecute only logs
 * the outcome.
 */
package com.cydenia.kvideo;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;

public class HttpPutAsyncTask extends AsyncTask<String, Integer, Long> {
	private static final String TAG    = "HttpPutAsyncTask";

    @Override
    protected Long doInBackground(String... param) {
    	HttpClient client = Helpers.getNewHttpClient();

    	HttpPut conn = new HttpPut(param[0]);

    	try{
    		conn.setEntity(new StringEntity(param[1].toString()));
    		HttpResponse response = client.execute(conn);
    		// Only exactly 200 counts as success; any other status, including other 2xx codes,
    		// falls through to the -1 return after the finally block runs.
    		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
    			return 0l;
    		}
    	} catch (ClientProtocolException e) {
    		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut client protocol error");
    	} catch (IOException e) {
    		/*
    		 * This will happen if for whatever reason we cannot
    		 * reach the camera.  Like when we are not connected to 
    		 * the network.
    		 */
    		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut io error: " + param[1] + ", " + e);
    	} catch (IllegalStateException e) {
    		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut illegal state");
    	} finally {
    		client.getConnectionManager().shutdown();
    	}
    	return -1l;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    	KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut progress: " + progress);
    }

    @Override
    protected void onPostExecute(Long result) {
    	KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut onPostExecute");
    	// result is unboxed here; doInBackground returns only 0 or -1, never null.
    	if (result == 0) { 
    		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut result success");
    	} else { 
    		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpPut result failure");
    	}
    }
}
