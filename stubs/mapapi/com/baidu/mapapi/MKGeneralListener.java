// Stand-in for the map SDK's MKGeneralListener: BMapManager.init takes it but never calls it, as
// the stand-in accepts any key and needs no network.
package com.baidu.mapapi;

public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
