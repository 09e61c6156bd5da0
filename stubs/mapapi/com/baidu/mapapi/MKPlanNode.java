// Stand-in for the map SDK's MKPlanNode: one end of a route search.
package com.baidu.mapapi;

public class MKPlanNode {
	public GeoPoint pt;
}
