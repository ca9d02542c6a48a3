/*
 * Holds the details of one discovered camera module: serial number, model, address, version,
 * timestamp, authentication flag and status. Every field is public and mutable, so callers read
 * and change them directly.
 */
package com.cydenia.kvideo;

/**
 * POJO class for representing the data of a discovered camera module. 
 */
public class CameraFinderData
{	
	public String mSerialNo;
	public String mModel;
	public String mAddress;
	public String mVersion;
	public Long mTimestamp;
	public boolean mAuthenticated;
	public CameraRequestHelper.CameraStatus mCamStatus;
	
	/**
	 * Leaves every reference field null and mAuthenticated false until a caller sets them.
	 */
	public CameraFinderData() { }
	
	public CameraFinderData( String SN, String model, String address, String version, Long timestamp, boolean authenticated, CameraRequestHelper.CameraStatus status )
	{
		mSerialNo = SN;
		mModel = model;
		mAddress = address;
		mVersion = version;
		mTimestamp = timestamp;
		mAuthenticated = authenticated;
		mCamStatus = status;
	}
}
