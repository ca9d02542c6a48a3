package com.google.api.services.youtube.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
* Model definition for GuideCategorySnippet: the snippet of a ChannelCategory.
*
* @category Data Model
*/
public final class GuideCategorySnippet extends GenericJson {

	@Key
	private String channelId;

	@Key
	private String title;

	/**
	* @return value or {@code null} for none
	*/
	public String getChannelId() {
		return channelId;
	}

	/**
	* @param channelId or {@code null} for none
	*/
	public GuideCategorySnippet setChannelId(String channelId) {
		this.channelId = channelId;
		return this;
	}

	/**
	* @return value or {@code null} for none
	*/
	public String getTitle() {
		return title;
	}

	/**
	* @param title or {@code null} for none
	*/
	public GuideCategorySnippet setTitle(String title) {
		this.title = title;
		return this;
	}
}
