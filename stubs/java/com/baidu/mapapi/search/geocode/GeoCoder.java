// Stand-in for the Baidu map SDK geocoder (com.baidu.mapapi.search.geocode.GeoCoder): there is no
// map server, so reverseGeoCode answers "no result" (error RESULT_NOT_FOUND) to the listener, posted
// on the main thread as the real answer arrives; nothing is answered after destroy().
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

public class GeoCoder {
	private OnGetGeoCoderResultListener listener;
	private boolean destroyed = false;

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (destroyed || option == null) return false;
		// No lookup here; the real one asks Baidu's servers.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!destroyed && listener != null) listener.onGetReverseGeoCodeResult(new ReverseGeoCodeResult());
			}
		});
		return true;
	}

	public void destroy() {
		destroyed = true;
	}
}
