// Stand-in for the map SDK's MKSearch: answers from the place list in places.txt (name, address,
// latitude, longitude, tab-separated). The callers pass no radius, so reverseGeocode takes the
// places within RADIUS (1000 m), nearest first, and the nearest one's address; with none that
// near it answers error 2 ("nothing found") and a null result. drivingSearch gives one plan of
// one route from start to end. Answers come later on the main looper, as the callers touch views there.
package com.baidu.mapapi;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MKSearch {
	static final int RADIUS = 1000;
	static final int ERROR_NOT_FOUND = 2;
	private static ArrayList<MKPoiInfo> places;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = manager != null && manager.initialized ? listener : null;
		return this.listener != null;
	}

	public int reverseGeocode(final GeoPoint pt) {
		if (listener == null)
			return -1;
		final HashMap<MKPoiInfo, Float> distances = new HashMap<MKPoiInfo, Float>();
		for (MKPoiInfo place : getPlaces()) {
			float distance = distance(pt, place.pt);
			if (distance <= RADIUS)
				distances.put(place, distance);
		}
		MKAddrInfo info = null;
		if (!distances.isEmpty()) {
			info = new MKAddrInfo();
			info.poiList.addAll(distances.keySet());
			Collections.sort(info.poiList, new Comparator<MKPoiInfo>() {
				public int compare(MKPoiInfo a, MKPoiInfo b) {
					return Float.compare(distances.get(a), distances.get(b));
				}
			});
			info.strAddr = info.poiList.get(0).address;
		}
		final MKAddrInfo result = info;
		handler.post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(result, result == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		if (listener == null)
			return -1;
		MKDrivingRouteResult route = null;
		if (start != null && start.pt != null && end != null && end.pt != null) {
			route = new MKDrivingRouteResult();
			route.start = start;
			MKRoutePlan plan = new MKRoutePlan();
			plan.routes.add(new MKRoute());
			route.plans.add(plan);
		}
		final MKDrivingRouteResult result = route;
		handler.post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(result, result == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	private static float distance(GeoPoint a, GeoPoint b) {
		float[] results = new float[1];
		Location.distanceBetween(a.getLatitudeE6() / 1E6, a.getLongitudeE6() / 1E6,
				b.getLatitudeE6() / 1E6, b.getLongitudeE6() / 1E6, results);
		return results[0];
	}

	private static synchronized ArrayList<MKPoiInfo> getPlaces() {
		if (places != null)
			return places;
		places = new ArrayList<MKPoiInfo>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					MKSearch.class.getResourceAsStream("places.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				if (line.startsWith("#") || fields.length < 4)
					continue;
				MKPoiInfo place = new MKPoiInfo();
				place.name = fields[0];
				place.address = fields[1];
				place.pt = new GeoPoint((int) Math.round(Double.parseDouble(fields[2]) * 1E6),
						(int) Math.round(Double.parseDouble(fields[3]) * 1E6));
				places.add(place);
			}
			reader.close();
		} catch (IOException e) {
			throw new IllegalStateException("places.txt of the map stand-in cannot be read", e);
		}
		return places;
	}
}
