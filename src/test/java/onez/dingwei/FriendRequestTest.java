/*
 * Tests the friend-request flow between two registered users. A request is sent either through the
 * request screen or straight to the server, then opened as the one asked via the requests list,
 * and agreeing or refusing is checked against both users' friend lists and the asker's system
 * messages. Other cases cover asking yourself or an existing friend, a request already handled,
 * paging past the last request, and having no requests at all.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

public class FriendRequestTest extends Harness {
	private static String friends(String[] u) {
		// Reads the user's friend list from the server as that user.
		return call(u[1], "action=friendlist&token=my&page=1").toString();
	}

	private static String sys(String[] u) {
		// Reads the user's system messages, where the answer to a request is posted.
		return call(u[1], "action=msglist&token=sys&page=1").toString();
	}

	private static VerifyfriendActivity ask(String[] to, String readme) {
		// The search button sends the request; without the method extra the screen finishes at
		// once, as the self-or-friend test shows.
		VerifyfriendActivity v = start(VerifyfriendActivity.class, "userid", to[0], "token", "viewuser", "method", "find");
		((EditText) v.findViewById(R.id.readme)).setText(readme);
		v.findViewById(R.id.search).performClick();
		return v;
	}

	/** Opens the request from the requests list, as the one asked. */
	private static Viewmsg2Activity open(String[] me) {
		signIn(me);
		NewfriendActivity n = start(NewfriendActivity.class);
		ListView lv = n.findViewById(R.id.newfriend_onezlistview);
		// Header and footer views count as adapter items, so rows exist only once the count
		// exceeds them; the click goes to the first real row.
		waitUntil(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
		shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
		shadowOf(getMainLooper()).idle();
		Intent i = next(n);
		assertEquals(Viewmsg2Activity.class.getName(), i.getComponent().getClassName());
		Viewmsg2Activity m = start(Viewmsg2Activity.class, "id", i.getStringExtra("id"));
		// The nickname followed by a space shows once the request details have loaded.
		waitUntil(() -> text(m).contains("小王 "));
		return m;
	}

	@Test
	public void requestIsListedAndAgreeMakesFriends() {
		String[] asker = newUser("小王"), me = newUser("小李");
		signIn(asker);
		VerifyfriendActivity v = ask(me, "我是小王");
		waitUntil(v::isFinishing);
		assertEquals("好友请求已发送", toast());
		assertTrue(call(me[1], "action=newfriend&page=1").toString().contains("我是小王"));
		Viewmsg2Activity m = open(me);
		assertTrue(text(m).contains("我是小王"));
		m.findViewById(R.id.agree).performClick();
		waitUntil(m::isFinishing);
		assertEquals("已添加为好友", toast());
		assertTrue(friends(me).contains("小王"));
		assertTrue(friends(asker).contains("小李"));
		assertTrue(sys(asker).contains("小李 同意了你的好友请求"));
	}

	@Test
	public void disagreeLeavesThemStrangers() {
		String[] asker = newUser("小王"), me = newUser("小李");
		// Sent straight to the server with an empty note, so the screen shows its default request
		// text.
		call(asker[1], "action=submit-verifyfriend&userid=" + me[0] + "&readme=&method=find");
		Viewmsg2Activity m = open(me);
		assertTrue(text(m).contains("请求添加你为好友"));
		m.findViewById(R.id.disagree).performClick();
		waitUntil(m::isFinishing);
		assertEquals("已拒绝", toast());
		assertFalse(friends(me).contains("小王"));
		assertFalse(friends(asker).contains("小李"));
		assertTrue(sys(asker).contains("小李 拒绝了你的好友请求"));
	}

	@Test
	public void selfOrFriendIsRefusedAndPageStays() {
		String[] me = newUser("小王"), pal = newUser("小李");
		befriend(me, pal);
		signIn(me);
		// Asking yourself or an existing friend gives a toast and leaves the screen open, so the
		// user can go back.
		VerifyfriendActivity v = ask(me, "hi");
		waitUntil(() -> "不能添加自己为好友".equals(toast()));
		assertFalse(v.isFinishing());
		VerifyfriendActivity w = ask(pal, "hi");
		waitUntil(() -> "你们已经是好友了".equals(toast()));
		assertFalse(w.isFinishing());
		assertTrue(start(VerifyfriendActivity.class, "userid", pal[0], "token", "viewuser").isFinishing());
		// The back button returns to the friend list with the same token and method that opened
		// this screen.
		w.findViewById(R.id.headerLeft).performClick();
		Intent back = next(w);
		assertEquals(FriendlistActivity.class.getName(), back.getComponent().getClassName());
		assertEquals("viewuser", back.getStringExtra("token"));
		assertEquals("find", back.getStringExtra("method"));
	}

	@Test
	public void handledRequestShowsTheErrorAndPageStays() {
		String[] asker = newUser("小王"), me = newUser("小李");
		call(asker[1], "action=submit-verifyfriend&userid=" + me[0] + "&readme=&method=find");
		Viewmsg2Activity m = open(me);
		String id = m.getIntent().getStringExtra("id");
		// The request is refused through the server first, so the later agree tap meets a request
		// that has already been handled.
		call(me[1], "action=submit-viewmsg2&id=" + id + "&token=disagree");
		m.findViewById(R.id.agree).performClick();
		waitUntil(() -> "该请求已处理".equals(toast()));
		assertFalse(m.isFinishing());
		assertFalse(friends(me).contains("小王"));
	}

	@Test
	public void anEmptyNextPageEndsTheListAndTheScreenStays() {
		String[] me = newUser("小李");
		// Twenty requests fill the first page, and onLoad then asks for a second page that comes
		// back empty.
		for (int i = 0; i < 20; i++) call(newUser("小王" + i)[1], "action=submit-verifyfriend&userid=" + me[0] + "&readme=&method=find");
		signIn(me);
		NewfriendActivity n = start(NewfriendActivity.class);
		ListView lv = n.findViewById(R.id.newfriend_onezlistview);
		waitUntil(() -> lv.getAdapter().getCount() == lv.getHeaderViewsCount() + lv.getFooterViewsCount() + 20);
		n.onLoad();
		waitUntil(() -> n.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
		assertFalse(n.isFinishing());
		// The empty page shows noData but adds no rows and does not close the screen.
		assertEquals(lv.getHeaderViewsCount() + lv.getFooterViewsCount() + 20, lv.getAdapter().getCount());
	}

	@Test
	public void noRequestsGoesToFindFriend() {
		signIn(newUser("小王"));
		NewfriendActivity n = start(NewfriendActivity.class);
		// With no requests, the screen closes itself and opens find friend in its place.
		waitUntil(n::isFinishing);
		assertEquals(FindfriendActivity.class.getName(), next(n).getComponent().getClassName());
	}
}
