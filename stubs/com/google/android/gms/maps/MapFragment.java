// Stand-in for Google Maps' MapFragment (Maps SDK, not available here): a framework Fragment showing an empty
// FrameLayout in place of the map; getMap() returns this fragment's GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment
{
	private final GoogleMap mMap = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	public GoogleMap getMap()
	{
		return mMap;
	}
}
