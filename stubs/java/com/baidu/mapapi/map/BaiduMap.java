// Stand-in for the Baidu map SDK map controller (com.baidu.mapapi.map.BaiduMap): keeps the map
// status (centre and zoom) and the overlays in memory and calls the listeners the app sets; nothing
// is drawn. Calls the loaded callback once, when its MapView is attached. For tests it also has
// getOverlays() (the overlays now on the map) and performMarkerClick(marker) (a tap on a marker).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean loaded = false;
	private boolean myLocationEnabled = false;
	private OnMapStatusChangeListener statusListener;
	private OnMapLoadedCallback loadedCallback;
	private OnMarkerClickListener markerListener;

	BaiduMap() {
	}

	void attached() {
		if (loaded) return;
		loaded = true;
		if (loadedCallback != null) loadedCallback.onMapLoaded();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (statusListener != null) statusListener.onMapStatusChangeStart(status);
		status = update.applyTo(status);
		if (statusListener != null) {
			statusListener.onMapStatusChange(status);
			statusListener.onMapStatusChangeFinish(status);
		}
	}

	/**
	 * Applies the update at once and fires the status callbacks synchronously, where the SDK
	 * animates over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.getOverlay();
		overlays.add(overlay);
		return overlay;
	}

	public void clear() {
		overlays.clear();
	}

	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	public boolean performMarkerClick(Marker marker) {
		return markerListener != null && markerListener.onMarkerClick(marker);
	}
}
