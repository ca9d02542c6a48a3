/*
 * JSON model for one channel category, with kind, etag, id and snippet bound through @Key names.
 * Setters return this, so calls can be chained when a category is built.
 */
package com.google.api.services.youtube.model;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

public final class ChannelCategory extends GenericJson
{
	@Key
	private String kind;
	@Key
	private String etag;
	@Key
	private String id;
	/**
	 * The snippet is a nested model, not a string, so it keeps its own fields.
	 */
	@Key
	private GuideCategorySnippet snippet;
	
	public GuideCategorySnippet getSnippet()
	{
		return snippet;
	}
	public ChannelCategory setSnippet( GuideCategorySnippet snip )
	{
		snippet = snip;
		return this;
	}
	
	public String getKind()
	{
		return kind;
	}
	public ChannelCategory setKind( String k )
	{
		kind = k;
		return this;
	}
	
	public String getEtag()
	{
		return etag;
	}
	public ChannelCategory setEtag( String tag )
	{
		etag = tag;
		return this;
	}
	
	public String getId()
	{
		return id;
	}
	public ChannelCategory setId( String i )
	{
		id = i;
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
