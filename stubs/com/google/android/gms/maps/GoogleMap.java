// Stand-in for Google Maps' GoogleMap (Maps SDK, not available here): no tiles are drawn; the map keeps the markers
// added, the info window adapter and the camera position, which moveCamera/animateCamera change at once.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap
{
	public interface InfoWindowAdapter
	{
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> mMarkers = new ArrayList<Marker>();
	private InfoWindowAdapter mInfoWindowAdapter;
	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2.0f);

	GoogleMap()
	{
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter)
	{
		mInfoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter()
	{
		return mInfoWindowAdapter;
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(this, options);
		mMarkers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers()
	{
		return Collections.unmodifiableList(mMarkers);
	}

	public void moveCamera(CameraUpdate update)
	{
		mCameraPosition = update.applyTo(mCameraPosition);
	}

	public void animateCamera(CameraUpdate update)
	{
		moveCamera(update);
	}

	public CameraPosition getCameraPosition()
	{
		return mCameraPosition;
	}
}
