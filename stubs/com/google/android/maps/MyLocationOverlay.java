// Stand-in for the Google Maps v1 add-on's MyLocationOverlay: only remembers whether it is
// enabled; no location is read or drawn.
package com.google.android.maps;

import android.content.Context;

public class MyLocationOverlay extends Overlay
{
	private boolean myLocationEnabled;

	public MyLocationOverlay(Context context, MapView mapView)
	{
	}

	public void enableMyLocation()
	{
		myLocationEnabled = true;
	}

	public void disableMyLocation()
	{
		myLocationEnabled = false;
	}
}
