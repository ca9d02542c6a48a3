package com.cydenia.kvideoV4;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.model.Marker;
import com.cydenia.kvideov4.R;

/**
 * Info window of the emergency marker: the map's default frame around popup_layout, which shows
 * the marker's title and its (multi-line) snippet.
 */
public class GoogleMapsPopupAdapter implements InfoWindowAdapter
{
	private final LayoutInflater inflater;

	public GoogleMapsPopupAdapter(LayoutInflater inflater)
	{
		this.inflater = inflater;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// null keeps the default window frame; getInfoContents fills it.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		View popup = inflater.inflate(R.layout.popup_layout, null);

		TextView title = (TextView) popup.findViewById(R.id.title);
		title.setText(marker.getTitle());
		TextView snippet = (TextView) popup.findViewById(R.id.snippet);
		snippet.setText(marker.getSnippet());

		return popup;
	}
}
