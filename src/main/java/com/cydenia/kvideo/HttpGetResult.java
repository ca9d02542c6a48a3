/*
 * Holds a GET response body and its HTTP status code, with -1 marking a failed request.
 */
package com.cydenia.kvideo;

public class HttpGetResult {
	private static final String TAG = "HttpGetResult";
	public String data;
	public Integer status;

	public HttpGetResult(String response, Integer statuscode) {
		data = response;
		status = statuscode;
	}
}
