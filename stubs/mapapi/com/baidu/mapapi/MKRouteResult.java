// Stand-in for what the map SDK's driving, transit and walking results share: the start node
// and the plans.
package com.baidu.mapapi;

import java.util.ArrayList;

class MKRouteResult {
	MKPlanNode start;
	final ArrayList<MKRoutePlan> plans = new ArrayList<MKRoutePlan>();

	public MKPlanNode getStart() {
		return start;
	}

	public MKRoutePlan getPlan(int index) {
		return plans.get(index);
	}
}
