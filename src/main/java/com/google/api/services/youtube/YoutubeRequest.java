/*
 * Extends the client library's JSON HTTP request with the common request parameters, each held in
 * a field marked @Key so that the library's data mapping picks it up by that name. Each setter
 * stores its value and returns this, so settings can be chained on one request, for example
 * setPart(x).setFields(y). A field that is never set stays null.
 */
package com.google.api.services.youtube;

import com.google.api.client.http.HttpMethod;
import com.google.api.client.http.json.JsonHttpClient;
import com.google.api.client.http.json.JsonHttpRequest;
import com.google.api.client.util.Key;

public class YoutubeRequest extends JsonHttpRequest
{
	@Key
	private Boolean prettyPrint;
	@Key
	private String fields;
	@Key
	private String quotaUser;
	@Key
	private String part;
	/**
	 * The mapped parameter name is oauth_token, not the Java field name.
	 */
	@Key("oauth_token")
	private String oauthToken;
	@Key
	private String key;
	@Key
	private String userIp;
	@Key
	private String alt;
	@Key
	private String contentOwnerId;
	
	/**
	 * Passes the client, HTTP method, URL and request body straight to the superclass without
	 * checking them.
	 */
	public YoutubeRequest(JsonHttpClient jhc, HttpMethod method, String url, Object objIn) {
		super(jhc, method, url, objIn);
	}
	
	public Boolean getPrettyPrint()
	{
		return prettyPrint;
	}
	/**
	 * The Boolean is boxed, so null clears the setting rather than sending false.
	 */
	public YoutubeRequest setPrettyPrint( Boolean printp )
	{
		this.prettyPrint = printp;
		return this;
	}
	
	public String getFields()
	{
		return fields;
	}
	public YoutubeRequest setFields( String f )
	{
		this.fields = f;
		return this;
	}
	
	public String getQuotaUser()
	{
		return quotaUser;
	}
	public YoutubeRequest setQuotaUser( String quser )
	{
		this.quotaUser = quser;
		return this;
	}
	
	public String getPart()
	{
		return part;
	}
	public YoutubeRequest setPart( String part )
	{
		this.part = part;
		return this;
	}
	
	public String getOauthToken()
	{
		return oauthToken;
	}
	public YoutubeRequest setOauthToken( String ot )
	{
		this.oauthToken = ot;
		return this;
	}
	
	public String getKey()
	{
		return key;
	}
	public YoutubeRequest setKey( String key )
	{
		this.key = key;
		return this;
	}
	
	public String getUserIp()
	{
		return userIp;
	}
	public YoutubeRequest setUserIp( String ip )
	{
		this.userIp = ip;
		return this;
	}
	
	public String getAlt()
	{
		return alt;
	}
	public YoutubeRequest setAlt( String alt )
	{
		this.alt = alt;
		return this;
	}
	
	public String getContentOwnerId()
	{
		return contentOwnerId;
	}
	public YoutubeRequest setContentOwnerId( String ownerid )
	{
		this.contentOwnerId = ownerid;
		return this;
	}
}
