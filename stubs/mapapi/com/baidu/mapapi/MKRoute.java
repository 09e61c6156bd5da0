// Stand-in for the map SDK's MKRoute: a route of a plan, which the app hands to a RouteOverlay.
package com.baidu.mapapi;

public class MKRoute {
	MKRoute() {
	}
}
