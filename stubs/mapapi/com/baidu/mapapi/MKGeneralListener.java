// Stand-in for the map SDK's MKGeneralListener: BMapManager.init reports a refused key through
// onGetPermissionState; onGetNetworkState is never called, as this stand-in needs no network.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
