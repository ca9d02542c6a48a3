/*
 * A serializable camera entry made of a display name and a URL.
 */
package com.cydenia.kvideo;

import java.io.Serializable;

public class CameraRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name = "";
	public String url = "";
	
	public CameraRecord( ) {
	}
	
	// Just displays the camera name
	public String toString() {
		// Returns only the name, so an unnamed record shows as an empty string.
		return name;
	}
	
	
}
