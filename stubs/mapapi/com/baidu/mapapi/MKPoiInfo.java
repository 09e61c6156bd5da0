// Stand-in for the map SDK's MKPoiInfo: one place of the stand-in's place list (places.txt).
package com.baidu.mapapi;

public class MKPoiInfo {
	public String name;
	public String address;
	public GeoPoint pt;
}
