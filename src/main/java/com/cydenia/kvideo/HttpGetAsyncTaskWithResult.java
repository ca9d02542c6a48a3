/*
 * Runs one HTTP GET off the UI thread and returns the body and status code wrapped in an
 * HttpGetResult. doInBackground takes the URL from the first argument, builds a fresh client for
 * the request and shuts its connections down afterwards, turning every caught failure into an
 * empty body with status -1. onPostExecute then only logs whether the status was 200.
 */
package com.cydenia.kvideo;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class HttpGetAsyncTaskWithResult extends AsyncTask<String, Integer, HttpGetResult> {
    private static final String TAG = "HttpGetAsyncTask";

    @Override
    protected HttpGetResult doInBackground(String... param) {
        HttpClient client = Helpers.getNewHttpClient();

        HttpGet conn = new HttpGet(param[0]);

        try {
            HttpResponse httpresponse = client.execute(conn);
            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            // BasicResponseHandler throws for any status of 300 or above, so those responses end
            // in the ClientProtocolException branch and yield status -1; a returned result
            // therefore always carries a 2xx code.
            String response = responseHandler.handleResponse(httpresponse);
            Integer status = httpresponse.getStatusLine().getStatusCode(); 
			return new HttpGetResult(response, status);
        } catch (ClientProtocolException e) {
            KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet client protocol error");
        } catch (IOException e) {
            /*
             * This will happen if for whatever reason we cannot
             * reach the camera. Like when we are not connected to
             * the network.
             */
            KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet io error: " + param[1] + ", " + e);
        } catch (IllegalStateException e) {
            KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet illegal state");
        } finally {
            // Runs on both the success and the failure paths, since each call creates its own
            // client.
            client.getConnectionManager().shutdown();
        }
        return new HttpGetResult("", -1);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet progress: " + progress);
    }

    @Override
    protected void onPostExecute(HttpGetResult result) {
        KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet onPostExecute");
        if (result.status == HttpStatus.SC_OK) {
            KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet result success");
        } else {
            KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "HttpGet result failure");
        }
    }
}
