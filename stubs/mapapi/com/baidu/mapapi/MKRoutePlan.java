// Stand-in for a route plan of the map SDK's route results: the routes of one plan.
package com.baidu.mapapi;

import java.util.ArrayList;

public class MKRoutePlan {
	final ArrayList<MKRoute> routes = new ArrayList<MKRoute>();

	public MKRoute getRoute(int index) {
		return routes.get(index);
	}
}
