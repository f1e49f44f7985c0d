/*
 * Tests MapActivity against the backend. It covers the friends map and its follow mode, a friend's
 * map opened from their page, the network-failure toast, the merging of nearby markers, and a
 * day's route drawn as markers plus a polyline. Positions are set with gps calls made as each
 * user. The helpers read the BaiduMap in view gps80, each overlay's userid extra, and each
 * marker's latitude.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import onez.common.Onez;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MapTest extends Harness {
	static void at(String[] u, double lat, double lng) {
		call(u[1], "action=gps&lat=" + lat + "&lng=" + lng);
	}

	static BaiduMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.gps80)).getMap();
	}

	static String users(Overlay o) {
		Bundle b = o.getExtraInfo();
		// userid holds ids joined by commas when markers were merged; see
		// markersWithin50MetresOfAnEarlierOneAreMerged.
		return b.getString("userid");
	}

	static double lat(Overlay o) {
		// The cast holds only for Marker overlays; a Polyline here would throw ClassCastException.
		return ((Marker) o).getPosition().latitude;
	}

	static MapActivity open(Intent i) {
		return Robolectric.buildActivity(MapActivity.class, i).setup().get();
	}

	@Test
	public void friendsMapShowsMarkersAndFollowsThem() {
		String[] a = newUser("阿大"), b = newUser("阿二");
		befriend(a, b);
		at(a, 31, 121);
		at(b, 31.0265, 121);
		signIn(a);
		// The action extra carries extra query parameters after the action name, joined with '&'.
		ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class, new Intent(Onez.context, MapActivity.class).putExtra("action", "contact&type=map&viewuid=" + a[0])).setup();
		MapActivity m = c.get();
		// The signed-in user's own marker comes first, then the friend's.
		waitUntil(() -> map(m).getOverlays().size() == 2);
		List<Overlay> o = map(m).getOverlays();
		assertEquals(a[0], users(o.get(0)));
		assertEquals(31, lat(o.get(0)), 0);
		assertEquals(b[0], users(o.get(1)));
		assertEquals(31.0265, lat(o.get(1)), 0);
		assertTrue(text(m).contains("好友地图"));
		assertEquals(14, map(m).getMapStatus().zoom, 0);
		Button follow = m.findViewById(R.id.headerRight);
		follow.performClick();
		assertEquals("取消跟踪", follow.getText().toString());
		assertEquals("地图将跟随阿大移动", toast());
		at(b, 31.03, 121);
		// Five seconds of looper time lets the periodic refresh run and fetch b's new position,
		// 31.03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> lat(map(m).getOverlays().get(1)) == 31.03);
		// While following, the map stays centred on the followed user a at 31,121, even though b
		// moved.
		assertEquals(31, map(m).getMapStatus().target.latitude, 0);
		assertEquals(121, map(m).getMapStatus().target.longitude, 0);
		map(m).performMarkerClick((Marker) map(m).getOverlays().get(1));
		Intent i = next(m);
		assertEquals(FriendlistActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("my", i.getStringExtra("token"));
		assertEquals("list", i.getStringExtra("method"));
		// The refresh runnable stays queued while the screen runs. Destroying the screen must
		// remove it, so no refresh runs after the screen is gone.
		assertTrue(m.handler.hasCallbacks(m.runnable));
		c.pause().stop().destroy();
		assertFalse(m.handler.hasCallbacks(m.runnable));
	}

	@Test
	public void aFriendsPageOpensTheirMapCentredOnThem() {
		String[] a = newUser("看客"), b = newUser("被看");
		befriend(a, b);
		at(b, 30.5, 114.3);
		signIn(a);
		ViewUserActivity u = start(ViewUserActivity.class, "friendid", b[0]);
		waitUntil(() -> text(u).contains("当前位置"));
		((LinearLayout) u.findViewById(R.id.buttons)).getChildAt(0).performClick();
		Intent[] i = new Intent[1];
		// The one-cell array lets the lambda keep the intent it found, since a local used in a
		// lambda must be effectively final.
		waitUntil(() -> (i[0] = next(u)) != null);
		MapActivity m = open(i[0]);
		assertEquals(30.5, map(m).getMapStatus().target.latitude, 0);
		assertEquals(114.3, map(m).getMapStatus().target.longitude, 0);
		waitUntil(() -> map(m).getOverlays().size() == 1);
		assertEquals(b[0], users(map(m).getOverlays().get(0)));
		assertTrue(text(m).contains("被看"));
		map(m).performMarkerClick((Marker) map(m).getOverlays().get(0));
		Intent p = next(m);
		assertEquals(ViewUserActivity.class.getName(), p.getComponent().getClassName());
		assertEquals(b[0], p.getStringExtra("friendid"));
	}

	@Test
	public void mapWithoutServerSaysSo() {
		Onez.homepage = "http://127.0.0.1:1";
		open(new Intent(Onez.context, MapActivity.class).putExtra("action", "contact&type=map"));
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()));
	}

	@Test
	public void markersWithin50MetresOfAnEarlierOneAreMerged() {
		String[] a = newUser("甲"), b = newUser("乙"), c = newUser("丙");
		befriend(a, b);
		befriend(a, c);
		at(a, 31, 121);
		// b is under 50 m from a and joins a's marker. c is 0.7 m from b but more than 50 m from
		// a, so it keeps a marker of its own: b has no separate marker for c to join.
		at(b, 31.000449, 121); // 49.9 m from a
		at(c, 31.000455, 121); // 50.6 m from a, 0.7 m from b
		signIn(a);
		MapActivity m = open(new Intent(Onez.context, MapActivity.class).putExtra("action", "contact&type=map&viewuid=" + a[0]));
		waitUntil(() -> map(m).getOverlays().size() == 2);
		List<Overlay> o = map(m).getOverlays();
		assertEquals(a[0] + "," + b[0], users(o.get(0)));
		assertEquals(c[0], users(o.get(1)));
		assertEquals(31.000455, lat(o.get(1)), 0);
	}

	@Test
	public void routePageOpensTheDaysRouteInTimeOrder() {
		String[] a = newUser("路人"), b = newUser("行者");
		befriend(a, b);
		at(b, 32, 120);
		at(b, 32.0001, 120);
		at(b, 32.01, 120.01);
		signIn(a);
		PageActivity p = start(PageActivity.class, "pagetype", "line", "action", "contact&type=mapsec&userid=" + b[0] + "&fid=0");
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		waitUntil(() -> text(p).contains("3个位置"));
		assertTrue(text(p).contains("行者的轨迹\n"));
		assertTrue(text(p).contains(day + "\n3个位置"));
		((LinearLayout) p.findViewById(R.id.buttons)).getChildAt(0).performClick();
		Intent[] i = new Intent[1];
		waitUntil(() -> (i[0] = next(p)) != null);
		assertEquals("contact&type=luxian&userid=" + b[0] + "&day=" + day, i[0].getStringExtra("action"));
		MapActivity m = open(i[0]);
		// Three markers plus one polyline make four overlays. The second point is 32.0001, so both
		// the markers and the line follow time order.
		waitUntil(() -> map(m).getOverlays().size() == 4);
		List<Overlay> o = map(m).getOverlays();
		assertEquals(32.0001, lat(o.get(1)), 0);
		Polyline line = (Polyline) o.get(3);
		assertEquals(3, line.getPoints().size());
		assertEquals(32, line.getPoints().get(0).latitude, 0);
		assertEquals(32.0001, line.getPoints().get(1).latitude, 0);
		assertEquals(120.01, line.getPoints().get(2).longitude, 0);
		assertTrue(text(m).contains("行者 " + day));
		// The route map opens at zoom 17, while the friends map opens at 14.
		assertEquals(17, map(m).getMapStatus().zoom, 0);
	}
}
