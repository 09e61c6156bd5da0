// Stand-in for the map SDK's Overlay: what MapView.getOverlays() holds. Nothing is drawn.
package com.baidu.mapapi;

public class Overlay {
}
