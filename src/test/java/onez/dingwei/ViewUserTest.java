/*
 * Tests the profile screen for a stranger and for a friend. A stranger gets only an add-friend
 * action that passes the method extra on. A friend gets position, distance from Onez.lat and
 * Onez.lng, a map row and a message button, with the distance refreshed by gps pushes about that
 * friend and by a later server read. The header menu clears or deletes the chat, and only the chat
 * with that friend may react.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import onez.common.Onez;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ViewUserTest extends Harness {
	@After
	public void noPosition() {
		Onez.lat = 0;
		Onez.lng = 0;
	}

	private static ViewUserActivity view(String[] user) {
		ViewUserActivity a = start(ViewUserActivity.class, "friendid", user[0]);
		// The viewuser container turning visible marks that the profile reply has been applied.
		waitUntil(() -> a.findViewById(R.id.viewuser).getVisibility() == View.VISIBLE);
		return a;
	}

	/**
	 * Opens the header menu, picks the item by index and confirms with the positive button. It
	 * then drains the main looper so the result is applied before the caller checks it.
	 */
	private static void pick(ViewUserActivity a, int item) {
		a.findViewById(R.id.headerRight).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static void gpsPush(String uid, String lat, String lng) {
		// The gps push carries lat and lng as strings, and unlike PushTest the intent gets no
		// package.
		Onez.context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.putExtra("content", "{\"type\":\"gps\",\"userid\":\"" + uid + "\",\"lat\":\"" + lat + "\",\"lng\":\"" + lng + "\"}"));
	}

	@Test
	public void strangerShowsNicknameAndAddFriend() {
		String[] me = newUser("甲"), other = newUser("陌生人");
		signIn(me);
		ViewUserActivity a = start(ViewUserActivity.class, "friendid", other[0], "method", "radar");
		waitUntil(() -> text(a).contains("陌生人"));
		assertEquals(View.GONE, a.findViewById(R.id.sendmsg).getVisibility());
		// A stranger has no rows in buttons.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.buttons)).getChildCount());
		a.findViewById(R.id.addfriend).performClick();
		Intent i = next(a);
		assertEquals(VerifyfriendActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(other[0], i.getStringExtra("userid"));
		assertEquals("radar", i.getStringExtra("method"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void friendShowsPositionDistanceAndSendMessage() {
		String[] me = newUser("甲"), pal = newUser("乙");
		befriend(me, pal);
		call(pal[1], "action=gps&lat=39.91&lng=116.4");
		signIn(me);
		// The local position is 0.01° south of the friend on the same longitude.
		Onez.lat = 39.9;
		Onez.lng = 116.4;
		ViewUserActivity a = view(pal);
		String t = text(a);
		// 0.01° of latitude is about 1111.9 m on a 6371 km sphere, shown as 1111 whole metres, and
		// coordinates print with five decimals.
		assertTrue(t, t.contains("当前位置\n北纬39.91000° 东经116.40000°\n与你相距\n1111米"));
		assertEquals(View.GONE, a.findViewById(R.id.addfriend).getVisibility());
		// Child 2 of buttons is the map row.
		View mapRow = ((ViewGroup) a.findViewById(R.id.buttons)).getChildAt(2);
		assertEquals("查看地图", ((TextView) mapRow.findViewById(R.id.label)).getText().toString());
		assertEquals(View.VISIBLE, mapRow.findViewById(R.id.arrow).getVisibility());
		mapRow.performClick();
		shadowOf(getMainLooper()).idle();
		Intent map = next(a);
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("39.91", map.getStringExtra("lat"));
		assertEquals("116.4", map.getStringExtra("lng"));
		// A push about my own id must leave the shown distance alone.
		gpsPush(me[0], "39.95", "116.4");
		assertTrue(text(a).contains("1111米"));
		// A push about the friend moves them to 39.92, which is 0.02° away, about 2223.9 m and
		// shown as 2223.
		gpsPush(pal[0], "39.92", "116.4");
		assertTrue(text(a).contains("与你相距\n2223米"));
		call(pal[1], "action=gps&lat=39.93&lng=116.4");
		// Advancing the clock one second lets the screen re-read the server and pick up 39.93,
		// which is 3335 m away.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> text(a).contains("北纬39.93000° 东经116.40000°\n与你相距\n3335米"));
		a.findViewById(R.id.sendmsg).performClick();
		Intent d = next(a);
		assertEquals(DialogActivity.class.getName(), d.getComponent().getClassName());
		assertEquals(pal[0], d.getStringExtra("friendid"));
		assertEquals("0", d.getStringExtra("fid"));
	}

	@Test
	public void hiddenPositionAndNetworkFailure() {
		String[] me = newUser("甲"), pal = newUser("乙");
		befriend(me, pal);
		call(pal[1], "action=gps&lat=39.91&lng=116.4");
		// The friend hides their position through the setting action, so no distance line may
		// appear.
		call(pal[1], "action=setting&key=gps&value=0");
		signIn(me);
		String t = text(view(pal));
		assertTrue(t.contains("当前位置\n对方未开启定位"));
		assertFalse(t.contains("与你相距"));
		Onez.homepage = "http://127.0.0.1:1";
		// With the server unreachable, opening the profile ends in the network toast.
		start(ViewUserActivity.class, "friendid", pal[0]);
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()));
	}

	@Test
	public void clearAndDeleteReachOnlyTheOpenDialog() {
		String[] me = newUser("甲"), pal = newUser("乙");
		befriend(me, pal);
		call(pal[1], "action=submit-dialog&type=send&friendid=" + me[0] + "&fid=0&co=hello");
		signIn(me);
		// An ActivityController is used so the test can pause and resume the open chat around
		// actions on the profile screen.
		ActivityController<DialogActivity> dc = Robolectric.buildActivity(DialogActivity.class,
				new Intent(Onez.context, DialogActivity.class).putExtra("friendid", pal[0]).putExtra("fid", "0")).setup();
		waitUntil(() -> text(dc.get()).contains("hello"));
		dc.pause();
		ViewUserActivity a = view(pal);
		// Item 1 clears the history, and the paused chat must come back empty on resume.
		pick(a, 1);
		assertEquals("已清空", toast());
		dc.resume();
		assertFalse(text(dc.get()).contains("hello"));
		dc.pause();
		// Item 0 deletes the friend, so the server must report isfriend "0" and the paused chat
		// must finish on resume.
		pick(a, 0);
		waitUntil(a::isFinishing);
		assertEquals("0", call(me[1], "action=viewuser&friendid=" + pal[0]).optString("isfriend"));
		dc.resume();
		assertTrue(dc.get().isFinishing());
		String[] wang = newUser("老王"), lucy = newUser("Lucy");
		befriend(me, wang);
		befriend(me, lucy);
		// Deleting one friend must not close a chat with another, so Lucy's chat keeps her name in
		// its title and stays open.
		ViewUserActivity b = view(wang);
		pick(b, 0);
		waitUntil(b::isFinishing);
		DialogActivity other = start(DialogActivity.class, "friendid", lucy[0], "fid", "0");
		waitUntil(() -> "Lucy".equals(((TextView) other.findViewById(R.id.Ti)).getText().toString()));
		assertFalse(other.isFinishing());
	}
}
