// Stand-in for the Baidu map SDK camera change (com.baidu.mapapi.map.MapStatusUpdate): the fields a
// MapStatus.Builder set, laid over the map's current status.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
	private final MapStatus change;

	MapStatusUpdate(MapStatus change) {
		this.change = change;
	}

	MapStatus applyTo(MapStatus current) {
		return new MapStatus(change.target != null ? change.target : current.target,
				Float.isNaN(change.zoom) ? current.zoom : change.zoom);
	}
}
