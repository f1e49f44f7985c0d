/*
 * Checks the find-friend screen. It shows my ID, an empty keyword gives a toast, a search with no
 * match gives a toast without navigating, and a match opens the friend list in find mode. That
 * list can be reopened with the viewuser token to show the last search again, while radar mode
 * lists only nearby friends. The remaining entries open the radar, scanner, contacts and QR
 * screens.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import onez.qrcode.CaptureActivity;
import onez.widget.OnezListView;

import org.junit.Test;

public class FindfriendTest extends Harness {
	@Test
	public void searchOpensMatchesListOrShowsServerError() {
		// nanoTime makes the nickname unique on the shared server, so the result list can be
		// expected to hold exactly this user.
		String name = "Qin" + System.nanoTime();
		String[] me = newUser("找人"), other = newUser(name);
		signIn(me);
		FindfriendActivity a = start(FindfriendActivity.class);
		assertTrue(text(a).contains("你的ID是:" + me[0]));
		EditText usr = a.findViewById(R.id.usr);
		a.findViewById(R.id.search).performClick();
		assertEquals("关键词不能为空", toast());
		usr.setText("无此人" + System.nanoTime());
		a.findViewById(R.id.search).performClick();
		waitUntil(() -> "没有找到该用户".equals(toast()));
		assertNull(next(a));
		// other[2] is the mobile number from registration, and searching by it finds the user.
		usr.setText(other[2]);
		a.findViewById(R.id.search).performClick();
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = next(a);
		assertEquals(FriendlistActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("find", i.getStringExtra("method"));
		FriendlistActivity f = start(FriendlistActivity.class, "token", i.getStringExtra("token"), "method", "find");
		waitUntil(() -> text(f).contains("查找结果"));
		assertTrue(text(f).contains(name));
		OnezListView list = f.findViewById(R.id.friendlist_onezlistview);
		assertEquals(1, list.info.length());
		// The viewuser token with method find is expected to show the earlier result again.
		FriendlistActivity back = start(FriendlistActivity.class, "token", "viewuser", "method", "find");
		waitUntil(() -> text(back).contains(name));
		String[] pal = newUser("老友");
		befriend(me, pal);
		// Registers my radar position on the server, so the radar list has rows to show; the
		// friend appears there, but the search hit does not.
		call(me[1], "action=radar&lat=0&lng=0");
		FriendlistActivity fromRadar = start(FriendlistActivity.class, "token", "viewuser", "method", "radar");
		waitUntil(() -> text(fromRadar).contains("老友"));
		assertFalse(text(fromRadar).contains(name));
	}

	@Test
	public void otherEntriesOpenRadarScannerContactsAndScannedTokenFillsBox() {
		// A token extra, as a scan delivers it, fills the search box.
		FindfriendActivity a = start(FindfriendActivity.class, "token", "12345");
		assertEquals("12345", ((EditText) a.findViewById(R.id.usr)).getText().toString());
		a.findViewById(R.id.list_pictext2_57).performClick();
		assertEquals(RadarActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.list_pictext2_58).performClick();
		assertEquals(CaptureActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.list_pictext2_59).performClick();
		assertEquals(MytxlActivity.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.myuid).performClick();
		assertEquals(QrcodeActivity.class.getName(), next(a).getComponent().getClassName());
		// Each tap starts exactly one activity, and no further start is left over.
		assertNull(next(a));
	}
}
