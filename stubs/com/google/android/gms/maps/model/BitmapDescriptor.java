// Stand-in for Google Maps' BitmapDescriptor (Maps SDK, not available here): a marker image, here the default pin's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
	private final float mHue;

	BitmapDescriptor(float hue)
	{
		mHue = hue;
	}

	public float getHue()
	{
		return mHue;
	}
}
