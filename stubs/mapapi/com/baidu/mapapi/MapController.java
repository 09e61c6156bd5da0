// Stand-in for the map SDK's MapController: keeps the map's centre and zoom; nothing is animated.
package com.baidu.mapapi;

public class MapController {
	private GeoPoint center;
	private int zoom;

	MapController() {
	}

	public int setZoom(int zoom) {
		this.zoom = zoom;
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	public GeoPoint getCenter() {
		return center;
	}

	public int getZoom() {
		return zoom;
	}
}
