// Stand-in for the Baidu map SDK overlay description (com.baidu.mapapi.map.OverlayOptions): makes the
// Overlay that BaiduMap.addOverlay keeps.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay getOverlay();
}
