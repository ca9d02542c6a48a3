/*
 * JSON model for a list response, carrying an etag, a kind and a list of channel categories bound
 * through @Key. Setters return this for chaining.
 */
package com.google.api.services.youtube.model;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

public final class ChannelCategoryListResponse extends GenericJson
{
	@Key
	private String etag;
	@Key
	private List<ChannelCategory> channelCategories;
	@Key
	private String kind;
	/**
	 * Runs once when the class loads and discards the returned placeholder, so only the call's
	 * effect on the library's handling of ChannelCategory matters.
	 */
	static
	{
		Data.nullOf(ChannelCategory.class);
	}
	
	public String getKind()
	{
		return kind;
	}
	
	public ChannelCategoryListResponse setKind( String k )
	{
		kind = k;
		return this;
	}
	
	public String getEtag()
	{
		return etag;
	}
	
	public ChannelCategoryListResponse setEtag( String tag )
	{
		etag = tag;
		return this;
	}
	
	public List<ChannelCategory> getChannelCategories()
	{
		return this.channelCategories;
	}

	/**
	 * Stores the given list itself, so later changes to that list show through this response.
	 */
	public ChannelCategoryListResponse setChannelCategories( List<ChannelCategory> cats )
	{
		this.channelCategories = cats;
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
