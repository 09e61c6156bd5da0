// Stand-in for the map SDK's RouteOverlay: keeps the route it shows.
package com.baidu.mapapi;

import android.app.Activity;

public class RouteOverlay extends Overlay {
	MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}
}
