/*
 * Carries one camera-finder result across process boundaries as an Android Parcelable: serial
 * number, model, address, version, an authentication flag and a camera status. A Parcel has no
 * field names, so writeToParcel and the Parcel constructor must write and read the six fields in
 * the same order and with the same types. CREATOR is the hook the framework uses to rebuild
 * instances on the receiving side.
 */
package com.cydenia.kvideo.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydenia.kvideo.CameraRequestHelper;

public class CameraFinderParcelable implements Parcelable
{
	public CameraFinderParcelable(String serialNo, String model, String address, String version, boolean authenticated, CameraRequestHelper.CameraStatus cameraStatus)
	{
		mSerialNo = serialNo;
		mModel = model;
		mAddress = address;
		mVersion = version;
		mAuthenticated = authenticated;
		mCamStatus = cameraStatus;
	}

	public CameraFinderParcelable(Parcel parcel)
	{
		mSerialNo = parcel.readString();
		mModel = parcel.readString();
		mAddress = parcel.readString();
		mVersion = parcel.readString();
		// The flag travels as a single byte, written as 1 or 0 by writeToParcel. Any non-zero byte
		// reads back as true.
		mAuthenticated = parcel.readByte()!=0;
		// The status goes through Java serialization, and the object that comes back is cast to
		// CameraRequestHelper.CameraStatus.
		mCamStatus = (CameraRequestHelper.CameraStatus) parcel.readSerializable();
	}

	@Override
    public void writeToParcel(Parcel dest, int flags)
    {
    	// This order must match the Parcel constructor exactly. A new field has to be added at the
    	// same position in both.
    	dest.writeString(mSerialNo);
    	dest.writeString(mModel);
    	dest.writeString(mAddress);
    	dest.writeString(mVersion);
		dest.writeByte((byte) (mAuthenticated ? 1 : 0));
		dest.writeSerializable(mCamStatus);
	}

	@Override
    public int describeContents()
    {
		// No file descriptors are written, so no content flags are reported.
		return 0;
    }

	// Creator
	public static final Parcelable.Creator<CameraFinderParcelable> CREATOR =
	        new Creator<CameraFinderParcelable>() 
	        {

				@Override
	            public CameraFinderParcelable createFromParcel(Parcel source)
	            {
					return new CameraFinderParcelable(source);
	            }

				@Override
	            public CameraFinderParcelable[] newArray(int size)
	            {
					return new CameraFinderParcelable[size];
	            }
	        };
	public String mAddress;
	public String mVersion;
	public String mModel;
	public String mSerialNo;
	public boolean mAuthenticated;
	public CameraRequestHelper.CameraStatus mCamStatus;
}
