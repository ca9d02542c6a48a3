package com.google.api.services.youtube.model;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
* Model definition for SubscriptionStatistics.
*
* @category Data Model
*/
public final class SubscriptionStatistics extends GenericJson {
	
	/**
	 * Boxed Long so that a missing value (null) stays distinct from a count of 0.
	 */
	@Key
	private Long unreadCount;
	
	@Key
	private Long countHint;
	
	/**
	* @return value or {@code null} for none
	*/
	public Long getUnreadCount() {
		return unreadCount;
	}
	
	/**
	* @param unreadCount or {@code null} for none
	*/
	public SubscriptionStatistics setUnreadCount(Long unreadCount) {
		this.unreadCount = unreadCount;
		return this;
	}

	/**
	* @return value or {@code null} for none
	*/
	public Long getCountHint() {
		return countHint;
	}

	/**
	* @param countHint or {@code null} for none
	*/
	public SubscriptionStatistics setCountHint(Long countHint) {
		this.countHint = countHint;
		return this;
	}
	
	private HttpHeaders responseHeaders;
	public HttpHeaders getResponseHeaders() {
		return responseHeaders;
	}
	public void setResponseHeaders(HttpHeaders headers) {
		responseHeaders = headers;
	}
}
