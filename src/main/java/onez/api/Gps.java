package onez.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

import onez.common.Onez;
import onez.common.RemoteData;

/**
 * 定位: 更新 Onez.lat/lng，"gps" 设置打开时报告给服务器
 */
public class Gps {
	private static LocationManager manager;
	private static Handler handler;

	private static LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			update(location);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public static void start(Context context, Handler h, boolean restart) {
		if (manager != null) {
			if (!restart) return;
			stop();
		}
		handler = h;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = manager.getAllProviders();
		Location best = null;
		for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			if (!providers.contains(p)) continue;
			try {
				manager.requestLocationUpdates(p, 10000, 10, listener);
				Location last = manager.getLastKnownLocation(p);
				if (last != null && (best == null || last.getTime() > best.getTime())) best = last;
			} catch (SecurityException e) {
				Onez.Log(e);
			}
		}
		if (best != null) update(best);
	}

	public static void stop() {
		if (manager != null) manager.removeUpdates(listener);
		manager = null;
		handler = null;
	}

	private static void update(Location location) {
		Onez.lat = location.getLatitude();
		Onez.lng = location.getLongitude();
		if (Onez.mSharedPreferences.getBoolean("gps", true)) {
			new RemoteData().load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=gps&lat=" + Onez.lat + "&lng=" + Onez.lng + "&udid=" + Onez.udid, new Handler() {
				public void handleMessage(Message msg) {
				}
			});
		}
		if (handler != null) {
			Message msg = handler.obtainMessage(1, location);
			handler.sendMessage(msg);
		}
	}
}
