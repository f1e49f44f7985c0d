/*
 * Checks that a Switch bound to a preference key shows its state as a checkbox image, and that
 * each tap flips the image, saves the new value under the key, posts it to the handler and sends
 * it to the server, where a friend viewing the user sees it. A user with a friend is signed in
 * first so the server side can be read.
 */
package onez.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import onez.common.Onez;
import onez.dingwei.Harness;
import onez.dingwei.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SwitchTest extends Harness {
	@Test
	public void tapFlipsImageSavesPreferenceTellsHandlerAndServer() {
		String[] me = newUser("开关"), pal = newUser("朋友");
		befriend(me, pal);
		signIn(me);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<Object> got = new ArrayList<>();
		Switch sw = new Switch(a);
		sw.init("gps", true, new Handler(Looper.getMainLooper(), m -> got.add(m.what + " " + m.obj)));
		assertEquals(R.drawable.checkbox_checked, shadowOf(sw.getDrawable()).getCreatedFromResId());
		sw.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.checkbox_normal, shadowOf(sw.getDrawable()).getCreatedFromResId());
		assertFalse(Onez.mSharedPreferences.getBoolean("gps", true));
		// The handler gets what 1 with the new value.
		assertEquals("[1 false]", got.toString());
		// The server update is not immediate, so the friend's view is polled until gps reads 0.
		waitUntil(() -> call(pal[1], "action=viewuser&friendid=" + me[0]).optString("gps").equals("0"));
		Switch again = new Switch(a);
		// The new Switch shows the saved false rather than its default true, and a tap works
		// without a handler.
		again.init("gps", true, null);
		assertEquals(R.drawable.checkbox_normal, shadowOf(again.getDrawable()).getCreatedFromResId());
		again.performClick();
		assertTrue(Onez.mSharedPreferences.getBoolean("gps", false));
		waitUntil(() -> call(pal[1], "action=viewuser&friendid=" + me[0]).optString("gps").equals("1"));
	}
}
