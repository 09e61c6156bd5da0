// Stand-in for the map SDK's LocationListener: gets the fixes that MKLocationManager hands on.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
