/*
 * Tests PageActivity, which builds its rows from the server's page data, in list and line page
 * types. It also checks how OnezPage.Event updates, closes or opens screens by kw and event name,
 * and the autoupdate reload every five seconds.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import onez.common.Onez;
import onez.widget.OnezListView;
import onez.widget.OnezPage;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class PageTest extends Harness {
	@Test
	public void homeShowsRowsOpensPagesAndUploadsAvatar() throws Exception {
		String[] u = newUser("阿兰");
		signIn(u);
		PageActivity a = start(PageActivity.class, "action", "home", "pagetype", "list");
		waitUntil(() -> text(a).contains("我的好友"));
		OnezListView list = a.findViewById(R.id.onezlistview);
		int h = list.getHeaderViewsCount();
		// Row h+1 opens the friend list, and row h, the first data row, opens the image chooser
		// for the avatar.
		list.performItemClick(null, h + 1, 0);
		text(a);
		Intent i = next(a);
		assertEquals(FriendlistActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("my", i.getStringExtra("token"));
		assertEquals("list", i.getStringExtra("method"));
		list.performItemClick(null, h, 0);
		text(a);
		Intent pick = next(a);
		assertEquals(MultiImageChooserActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(100, pick.getIntExtra("WIDTH", 0));
		// A cancelled pick must start no upload and show no toast.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		text(a);
		assertNull(toast());
		File f = File.createTempFile("pic", ".png");
		// Only the four PNG signature bytes are written, not a whole image, and this is enough for
		// the upload to succeed.
		Files.write(f.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		ArrayList<String> files = new ArrayList<>();
		// The chooser returns file URI strings under the MULTIPLEFILENAMES extra.
		files.add(f.toURI().toString());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("MULTIPLEFILENAMES", files));
		waitUntil(() -> "头像已更新".equals(toast()));
		// After the upload, both the server's welcome info and Onez.me hold the same /upload/
		// path.
		String avatar = call(u[1], "action=welcome").getJSONObject("info").getString("avatar");
		assertTrue(avatar.contains("/upload/"));
		assertEquals(avatar, Onez.me.avatar);
	}

	@Test
	public void linePageShowsRowsAndRowEventCarriesItsKeys() {
		String[] u = newUser("轨迹");
		signIn(u);
		call(u[1], "action=gps&lat=39.9&lng=116.4");
		PageActivity a = start(PageActivity.class, "action", "contact&type=mapsec&userid=" + u[0], "pagetype", "line");
		LinearLayout rows = a.findViewById(R.id.buttons);
		waitUntil(() -> text(a).contains("轨迹的轨迹"));
		assertTrue(text(a).contains("1个位置"));
		rows.getChildAt(0).performClick();
		text(a);
		Intent i = next(a);
		assertEquals(MapActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(u[0], i.getStringExtra("userid"));
		assertTrue(i.getStringExtra("action").startsWith("contact&type=luxian&userid=" + u[0] + "&day="));
		a.findViewById(R.id.headerLeft).performClick();
		text(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void closeAndUpdateEventsReachPagesWhoseActionHasKw() {
		String[] u = newUser("广播"), f = newUser("朋友");
		signIn(u);
		PageActivity a = start(PageActivity.class, "action", "home");
		waitUntil(() -> text(a).contains("0位好友"));
		befriend(u, f);
		// kw "ho" is contained in this page's action "home", so the page reloads and shows the new
		// friend count. The close event with kw "other" does not match, so the page stays open.
		OnezPage.Event(a, "{\"event\":\"update\",\"kw\":\"ho\"}");
		waitUntil(() -> text(a).contains("1位好友"));
		OnezPage.Event(a, "{\"event\":\"close\",\"kw\":\"other\"}");
		text(a);
		assertFalse(a.isFinishing());
		// An unknown event name starts nothing. The url event starts WebActivity, and the later
		// assertNull shows that exactly one intent was started.
		OnezPage.Event(a, "{\"event\":\"NoSuchActivity\"}");
		OnezPage.Event(a, "{\"event\":\"url\",\"url\":\"http://h.example/\",\"x\":\"1\"}");
		Intent i = next(a);
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://h.example/", i.getStringExtra("url"));
		assertNull(next(a));
		OnezPage.Event(a, "{\"event\":\"close\",\"kw\":\"home\"}");
		text(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void autoupdatePageReloadsEveryFiveSecondsAndNetworkFailureShowsToast() {
		String[] u = newUser("地图"), f = newUser("移动的人");
		befriend(u, f);
		signIn(u);
		// The contact map page reloads itself. The friend's new position shows only after five
		// seconds of looper time.
		PageActivity a = start(PageActivity.class, "action", "contact&type=map&viewuid=" + u[0]);
		waitUntil(() -> text(a).contains("好友地图"));
		call(f[1], "action=gps&lat=39.9&lng=116.4");
		text(a);
		assertFalse(text(a).contains("移动的人"));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		waitUntil(() -> text(a).contains("移动的人"));
		Onez.homepage = "http://127.0.0.1:1";
		start(PageActivity.class, "action", "home");
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()));
	}
}
