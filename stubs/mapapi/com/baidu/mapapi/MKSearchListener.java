// Stand-in for the map SDK's MKSearchListener: MKSearch calls it on the main looper. error 0 is
// success; 2 is "nothing found", with a null result.
package com.baidu.mapapi;

public interface MKSearchListener {
	void onGetAddrResult(MKAddrInfo res, int error);

	void onGetDrivingRouteResult(MKDrivingRouteResult res, int error);

	void onGetTransitRouteResult(MKTransitRouteResult res, int error);

	void onGetWalkingRouteResult(MKWalkingRouteResult res, int error);

	void onGetPoiResult(MKPoiResult res, int type, int error);
}
