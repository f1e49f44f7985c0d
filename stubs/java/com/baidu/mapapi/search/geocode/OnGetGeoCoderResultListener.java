// Stand-in for the Baidu map SDK geocoding callback
// (com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener), answered by the GeoCoder stand-in.
package com.baidu.mapapi.search.geocode;

public interface OnGetGeoCoderResultListener {
	void onGetGeoCodeResult(GeoCodeResult result);

	void onGetReverseGeoCodeResult(ReverseGeoCodeResult result);
}
