// Stand-in for the map SDK's MKDrivingRouteResult. MKSearch.drivingSearch gives one plan of one route.
package com.baidu.mapapi;

public class MKDrivingRouteResult extends MKRouteResult {
}
