// Stand-in for the map SDK's MKWalkingRouteResult. No search of this stand-in gives one.
package com.baidu.mapapi;

public class MKWalkingRouteResult extends MKRouteResult {
}
