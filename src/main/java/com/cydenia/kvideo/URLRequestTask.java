/*
 * Runs one HTTP GET on a background thread for the URL in the first argument and returns the whole
 * body. It returns null if building the URL, connecting or reading throws any of the caught
 * exceptions. The connection is disconnected in the finally block on both paths. onPostExecute
 * adds nothing, so callers must fetch the result themselves, for example through get().
 */
package com.cydenia.kvideo;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

class URLRequestTask extends AsyncTask<String, String, String> {

	@Override
	protected String doInBackground(String... uri) {
		HttpURLConnection conn = null;
		String responseString = null;
		try {
			URL serverAddress = new URL(uri[0]);
			conn = (HttpURLConnection) serverAddress.openConnection();
			conn.setRequestMethod("GET");
			SSLTrustModifier.relaxHostChecking(conn);
			// Limits each wait for response data to 3 seconds; no connect timeout is set here.
			conn.setReadTimeout(3000);
			conn.connect();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder out = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so each line gets a single "\n"; CRLF input comes
				// back as LF.
				out.append(line + "\n");
			}
			responseString = out.toString();
			System.out.println(responseString);
			
		  
		}
		catch(MalformedURLException e) {
		    e.printStackTrace();
		}  
		catch(ProtocolException e) {
	        e.printStackTrace();
		} catch(IOException e){
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return responseString;
	}
	
	@Override
	 protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	 }

}
