// Stand-in for Google Maps' Marker (Maps SDK, not available here): a pin on a GoogleMap. showInfoWindow builds the
// window through the map's InfoWindowAdapter (getInfoWindow, else getInfoContents) and keeps the View it got.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker
{
	private final GoogleMap mMap;
	private final MarkerOptions mOptions;
	private boolean mDraggable;
	private boolean mInfoWindowShown;
	private View mInfoWindowView;

	public Marker(GoogleMap map, MarkerOptions options)
	{
		mMap = map;
		mOptions = options;
	}

	public LatLng getPosition()
	{
		return mOptions.getPosition();
	}

	public String getTitle()
	{
		return mOptions.getTitle();
	}

	public String getSnippet()
	{
		return mOptions.getSnippet();
	}

	public BitmapDescriptor getIcon()
	{
		return mOptions.getIcon();
	}

	public void setDraggable(boolean draggable)
	{
		mDraggable = draggable;
	}

	public boolean isDraggable()
	{
		return mDraggable;
	}

	public void showInfoWindow()
	{
		GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
		mInfoWindowView = null;
		if (adapter != null)
		{
			mInfoWindowView = adapter.getInfoWindow(this);
			if (mInfoWindowView == null)
			{
				mInfoWindowView = adapter.getInfoContents(this);
			}
		}
		mInfoWindowShown = true;
	}

	public boolean isInfoWindowShown()
	{
		return mInfoWindowShown;
	}

	public View getInfoWindowView()
	{
		return mInfoWindowView;
	}
}
