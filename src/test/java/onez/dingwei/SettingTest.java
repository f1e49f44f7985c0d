/*
 * Covers location reporting and the settings screen. Gps is started against Robolectric's
 * LocationManager shadow, moveTo injects positions, and a second user reads them back from the
 * server. The settings switch writes the gps flag both to SharedPreferences and to the server, and
 * logout wipes the stored identity. Gps.stop after each test keeps a listener from leaking into
 * the next.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageView;

import onez.api.Gps;
import onez.common.Onez;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class SettingTest extends Harness {
	@After
	public void noGps() {
		Gps.stop();
	}

	private static void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// simulateLocation delivers the location to listeners registered on the shadowed manager.
		shadowOf((LocationManager) Onez.context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	@Test
	public void positionReachesTheServerWhereAFriendSeesIt() {
		String[] a = newUser("跑跑"), b = newUser("看看");
		befriend(a, b);
		signIn(a);
		Gps.start(Onez.context, null, true);
		moveTo(31.2304, 121.4737);
		// The friend's viewuser reply carries lat as a string, so the comparison is textual.
		waitUntil(() -> "31.2304".equals(Onez.getStr(call(b[1], "action=viewuser&friendid=" + a[0]), "lat")));
		// Onez.lng also keeps the latest longitude locally, compared within 1e-9.
		assertEquals(121.4737, Onez.lng, 1e-9);
		// The map query lists the friend's position as its first record.
		JSONObject map = call(b[1], "action=contact&type=map&viewuid=" + a[0]).optJSONArray("record").optJSONObject(0);
		assertEquals("121.4737", Onez.getStr(map, "lng"));
	}

	@Test
	public void gpsSwitchOffIsStoredAndHidesMeFromFriends() {
		String[] a = newUser("藏藏"), b = newUser("找找");
		befriend(a, b);
		signIn(a);
		SettingActivity s = start(SettingActivity.class);
		s.findViewById(R.id.gps).performClick();
		// The default of true means a missing key would fail here, so the tap must actually write
		// false.
		assertFalse(Onez.mSharedPreferences.getBoolean("gps", true));
		assertEquals(R.drawable.checkbox_normal, shadowOf(((ImageView) s.findViewById(R.id.gps)).getDrawable()).getCreatedFromResId());
		// The hidden state reaches the server asynchronously and reads back as "0".
		waitUntil(() -> "0".equals(Onez.getStr(call(b[1], "action=viewuser&friendid=" + a[0]), "gps")));
		s.findViewById(R.id.gps).performClick();
		assertTrue(Onez.mSharedPreferences.getBoolean("gps", false));
		waitUntil(() -> "1".equals(Onez.getStr(call(b[1], "action=viewuser&friendid=" + a[0]), "gps")));
		// After switching back on, a new position must again be uploaded.
		moveTo(22.5431, 114.0579);
		waitUntil(() -> "22.5431".equals(Onez.getStr(call(b[1], "action=viewuser&friendid=" + a[0]), "lat")));
	}

	@Test
	public void logoutForgetsTheUserAndReturnsToSignIn() {
		signIn(newUser("走走"));
		MainActivity m = start(MainActivity.class);
		SettingActivity s = start(SettingActivity.class);
		s.findViewById(R.id.logout).performClick();
		// uid is emptied rather than reset to "0".
		assertEquals("", Onez.uid);
		assertFalse(Onez.mSharedPreferences.contains("uid"));
		assertFalse(Onez.mSharedPreferences.contains("nickname"));
		assertEquals(LoginActivity.class.getName(), next(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
		// Logout also finishes the MainActivity started earlier, not only the settings screen.
		assertTrue(m.isFinishing());
	}
}
