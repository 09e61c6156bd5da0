// Stand-in for the map SDK's MKAddrInfo: a reverse geocode's answer, the nearest place's address
// and the places near the asked point, nearest first.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKAddrInfo {
	public String strAddr;
	public ArrayList<MKPoiInfo> poiList = new ArrayList<MKPoiInfo>();
}
