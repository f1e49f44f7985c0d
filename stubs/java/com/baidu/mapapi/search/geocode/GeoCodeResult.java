// Stand-in for the Baidu map SDK geocoding answer (com.baidu.mapapi.search.geocode.GeoCodeResult);
// the GeoCoder stand-in never finds anything.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
