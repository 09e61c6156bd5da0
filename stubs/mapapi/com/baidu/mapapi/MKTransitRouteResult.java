// Stand-in for the map SDK's MKTransitRouteResult. No search of this stand-in gives one.
package com.baidu.mapapi;

public class MKTransitRouteResult extends MKRouteResult {
}
