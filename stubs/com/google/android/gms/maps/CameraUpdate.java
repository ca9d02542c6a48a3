// Stand-in for Google Maps' CameraUpdate (Maps SDK, not available here): a camera move; a null target or NaN zoom
// leaves that part of the camera as it is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate
{
	private final LatLng mTarget;
	private final float mZoom;

	CameraUpdate(LatLng target, float zoom)
	{
		mTarget = target;
		mZoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current)
	{
		return new CameraPosition(mTarget != null ? mTarget : current.target, Float.isNaN(mZoom) ? current.zoom : mZoom);
	}
}
