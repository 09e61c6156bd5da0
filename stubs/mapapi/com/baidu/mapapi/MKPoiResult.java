// Stand-in for the map SDK's MKPoiResult: a type of MKSearchListener only; no search gives one.
package com.baidu.mapapi;

public class MKPoiResult {
}
