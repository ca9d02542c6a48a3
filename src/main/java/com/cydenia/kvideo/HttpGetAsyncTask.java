package com.cydenia.kvideo;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

//This is a custom class for a HTTP GET request
//Job: make integrating a HTTP GET request into app very easy with hooks to asynctask
public class HttpGetAsyncTask extends AsyncTask<String, Integer, Long> {

	private final static String TAG="HttpGetAsyncTask"; 
	
	protected Long doInBackground(String... arg0) {
		//arg0 is the full url, arg1 is just the URL for logging purposes

			HttpClient client = Helpers.getNewHttpClient();
			HttpGet conn = new HttpGet(arg0[0]);
			HttpResponse clientResponse = null;
			try {
				clientResponse = client.execute(conn);
				
				if( clientResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					return 0L;
				}
				
			} catch (ClientProtocolException e) {
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet client protocol error");
			} catch (IOException e) {
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet io error: " + arg0[1] + ", " + e);
			} catch (IllegalStateException e) {
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet illegal state");
			} finally {
				client.getConnectionManager().shutdown();
			}
    		return -1L;
    	}

    protected void onProgressUpdate(Integer... progress) {
    	KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet progress: " + progress);
    }

    protected void onPostExecute(Long result) {
    	KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet onPostExecute");
    	if (result == 0)
    	{
        	KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet result success");
    	}
    	else
    	{
        	KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet result failure");
    	}
    }
}
