// Stand-in for the map SDK's MyLocationOverlay: keeps whether "my location" and the compass are on.
package com.baidu.mapapi;

import android.content.Context;

public class MyLocationOverlay extends Overlay {
	boolean myLocationEnabled = false;
	boolean compassEnabled = false;

	public MyLocationOverlay(Context context, MapView mapView) {
	}

	public boolean enableMyLocation() {
		myLocationEnabled = true;
		return true;
	}

	public void disableMyLocation() {
		myLocationEnabled = false;
	}

	public boolean enableCompass() {
		compassEnabled = true;
		return true;
	}

	public void disableCompass() {
		compassEnabled = false;
	}
}
