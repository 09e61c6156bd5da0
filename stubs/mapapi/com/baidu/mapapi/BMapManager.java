// Stand-in for the map SDK's BMapManager: the engine that MKSearch and MapActivity bind to.
// init takes any key: the stand-in checks none. A manager that was never initialised serves no
// search. Fixes reach the location listeners only while started.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	private final Context context;
	private MKLocationManager locationManager;
	boolean initialized = false;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		initialized = true;
		return initialized;
	}

	public boolean start() {
		getLocationManager().setActive(true);
		return initialized;
	}

	public boolean stop() {
		getLocationManager().setActive(false);
		return true;
	}

	public void destroy() {
		getLocationManager().setActive(false);
		locationManager = null;
		initialized = false;
	}

	public MKLocationManager getLocationManager() {
		if (locationManager == null)
			locationManager = new MKLocationManager(context);
		return locationManager;
	}
}
