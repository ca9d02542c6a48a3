/*
 * Shows an incoming alert on a Google map. It reads the JSON text in the intent's "message" extra
 * and, when that text carries coordinates, places a green marker there and centres the camera on
 * it. onCreate inflates the map layout, fetches the GoogleMap once into mMap and passes the
 * launching intent to HandleIntent. onNewIntent passes later intents to the same method, so each
 * message adds a marker to the same map and earlier markers stay. Missing keys are skipped, and
 * userEmail, message, timestamp and fileName only fill the marker's text.
 */
package com.cydenia.kvideoV4;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cydenia.kvideov4.R;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMHTTPHandleEmergActivity extends Activity
{
	private static final String TAG = "GCMHTTPHandleEmergActivity";
	private GoogleMap mMap;
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		Log.i(TAG,"New intent received while activity is running.  Updating info");
		setIntent(intent); 	// Important otherwise old intent returns.
		HandleIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.google_maps);
		MapFragment mapFragment = (MapFragment) getFragmentManager()
				.findFragmentById(R.id.google_map);
		mMap = mapFragment.getMap();
		HandleIntent(getIntent());
	}
	
	/**
	 * Every failure is logged, not thrown: a null extra, an empty object, a missing or
	 * "NO_LOC_INFO" location, and JSON or number parsing errors.
	 */
	private void HandleIntent(Intent intent)
	{
		String message = intent.getStringExtra("message");
		if (message != null)
		{
			Log.i(TAG,"Message received: <"+message+">");
			try
			{
				JSONObject data = new JSONObject(message);
				// Text that is not valid JSON throws in the constructor and goes to the catch, so
				// this else branch is reached for an empty object such as "{}".
				if (data.length() > 0)
				{
					String userEmail = null;
					String desc = null;
					String timestamp = null;
					String filename = null;
					if (data.has("userEmail"))
						userEmail = data.getString("userEmail");
					if (data.has("message"))
						desc = data.getString("message");
					if (data.has("timestamp"))
						timestamp = data.getString("timestamp");
					if (data.has("fileName"))
					{
						// Only the second path segment is kept, so "videos/clip.mp4" gives
						// "clip.mp4" and "a/b/c" gives "b". With no slash, filename stays null and
						// the snippet reads "File: null".
						String[] pathParts = data.getString("fileName").split("/");
						if (pathParts.length >= 2)
							filename = pathParts[1];
					}
					if (data.has("locInfo"))
					{
						if (mMap == null)
							Log.e(TAG,"Google Map object is null");
						else
						{
							String coords = data.getString("locInfo");
							if (coords != null && coords.length() > 0)
							{
								if (coords.equals("NO_LOC_INFO"))
									Toast.makeText(this, "No location info received", Toast.LENGTH_LONG).show();
								else
								{
									// locInfo is "latitude,longitude", so "51.5,-0.12" places the
									// marker at 51.5, -0.12 and any later fields are ignored.
									// Non-numeric parts throw NumberFormatException, which the
									// catch below logs as invalid coordinates.
									String[] latLon = coords.split(",");
									if (latLon.length >= 2)
									{
										Log.i(TAG,"Coordinates received <"+latLon[0]+"><"+latLon[1]+">");
										mMap.setInfoWindowAdapter(new GoogleMapsPopupAdapter(this.getLayoutInflater()));
										// Absent keys leave their variables null, which string
										// concatenation renders as "null", giving for example
										// "null from null".
										Marker marker = mMap.addMarker(new MarkerOptions()
												.position(new LatLng(Double.parseDouble(latLon[0]),Double.parseDouble(latLon[1])))
												.title(desc + " from " + userEmail)
												.snippet("Time: " + timestamp + "\nFile: " + filename)
												.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
										marker.setDraggable(false);
										marker.showInfoWindow();
										
										// The camera jumps to the marker at once, then animates to
										// zoom level 16.
										mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(latLon[0]),Double.parseDouble(latLon[1]))));
										mMap.animateCamera(CameraUpdateFactory.zoomTo(16));
									}
									else
										Log.e(TAG,"Invalid coordinates received");
								}
							}
							else
								Log.e(TAG,"Location info length 0 or null");
						}
					}
				}
				else
					Log.e(TAG,"Empty or unable to parse JSON");
			} 
			catch (JSONException e)
			{
				Log.e(TAG,"JSONException:");
				e.printStackTrace();
			}
			catch (NumberFormatException e)
			{
				Log.e(TAG,"Invalid coordinates received");
			}
		}
		else
			Log.e(TAG,"Message is null");
	}
}
