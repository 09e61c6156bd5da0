// Stand-in for the map SDK's MKLocationManager: hands on the fixes of Android's own
// LocationManager (GPS and network providers, on the main looper) to its listeners while the
// BMapManager is started.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;

public class MKLocationManager {
	private final LocationManager androidManager;
	private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean active = false;
	private final android.location.LocationListener relay = new android.location.LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			for (LocationListener listener : new ArrayList<LocationListener>(listeners))
				listener.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	MKLocationManager(Context context) {
		androidManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean requestLocationUpdates(LocationListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
		update();
		return true;
	}

	public boolean removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		update();
		return true;
	}

	void setActive(boolean active) {
		this.active = active;
		update();
	}

	// Android's manager is asked for fixes only while the engine runs and someone listens.
	private void update() {
		androidManager.removeUpdates(relay);
		if (!active || listeners.isEmpty())
			return;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			if (androidManager.getProvider(provider) != null)
				androidManager.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
	}
}
