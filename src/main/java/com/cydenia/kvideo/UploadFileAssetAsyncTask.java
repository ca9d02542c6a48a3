/*
 * Uploads an app asset with an HTTP POST: params[0] is the URL and params[1] is the asset path.
 * The body streams from the asset through a counting wrapper that publishes percent progress and
 * checks for cancellation. Cancellation aborts the request at the next write. The task returns 0
 * when the server answers 200 and -1 otherwise, including when an error is caught. Progress and
 * outcome are only logged on the UI thread.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;

public class UploadFileAssetAsyncTask extends AsyncTask<String, Integer,  Long> {

	private static final String TAG = "UploadFileAssetAsyncTask";
	/**
	 * Used only to reach the asset manager.
	 */
	private Context context;
	
	public UploadFileAssetAsyncTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected Long doInBackground(String... params) {
		// Stays -1 unless the response status is exactly 200.
		long result = -1;
		HttpClient client = Helpers.getNewHttpClient();
		final HttpPost conn = new HttpPost(params[0]);
		try {
	        AssetManager assetManager = context.getAssets();
	        final InputStream instream = assetManager.open(params[1]);
			@SuppressWarnings("deprecation")
			InputStreamEntity entity = new InputStreamEntity(instream,instream.available()) {
				long written = 0;
				// Read once, when the entity is built, before any bytes are consumed, so it
				// matches the declared length.
				long total = instream.available();
				
				@Override
				public void writeTo(OutputStream outstream) throws IOException {
					FilterOutputStream f = new FilterOutputStream(outstream){
						@Override 
						public void write(int oneByte) throws IOException  {
							out.write(oneByte);
							written++;
					
							// Integer percent of bytes sent: 512 of 2048 gives 25.
							publishProgress((int)(((float)written / total) * 100.0f));
							if (isCancelled()) {
								conn.abort();
							}
						}

							@Override
							public void write(byte[] buffer) throws IOException {
								out.write(buffer);
								written += buffer.length;
								publishProgress((int)(((float)written / total) * 100.0f));
								if (isCancelled()) {
									conn.abort();
								}
							}

							@Override
							public void write(byte[] buffer, int offset, int length)
									throws IOException {
								out.write(buffer, offset, length);
								written += length;
								publishProgress((int)(((float)written / total) * 100.0f));
								if (isCancelled()) {
									conn.abort();
								}
							}
					};
					// The parent entity copies the asset stream into the counting wrapper, which
					// drives every progress update.
					super.writeTo(f);
				}	
			};
			conn.setEntity(entity);
			
			HttpResponse response = client.execute(conn);
			// Only 200 counts as success; any other status, including other 2xx codes, leaves the
			// result at -1.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = 0;
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"Uploaded file: "+params[1]);
			} else {
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"Failed to upload file: "+params[1]+", "+response.getStatusLine().toString());
			}
			
		} catch (ClientProtocolException e) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload client protocol error");
		} catch (IOException ex) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload io error: "+params[1]+", "+ex);
		} catch (IllegalStateException e) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload illegal state");
		}
		return result;
	}
	
	@Override 
	protected void onProgressUpdate(Integer... progress) {
		// Progress values are only logged, not shown.
		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload progress: "+Arrays.toString(progress));
	}
	
	@Override
	protected void onPostExecute(Long result) {
		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload onPostExecute");
		// Compares the unboxed value; 0 means the upload got a 200.
		if (result == 0) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload result success");
		} else {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE,TAG,"FileUpload result failure");
		}
	}
	

}
