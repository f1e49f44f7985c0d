/*
 * Tests MsglistActivity in its dialog, sys and verify modes. Each case first creates messages
 * through call as other users, then signs in. list starts the screen and waits for a given text,
 * tap clicks the first data row, and send posts a chat message as one user to another.
 */
package onez.dingwei;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

public class MsglistTest extends Harness {
	private static MsglistActivity list(String token, String shown) {
		MsglistActivity a = start(MsglistActivity.class, "token", token);
		waitUntil(() -> text(a).contains(shown));
		return a;
	}

	/** Taps the first row; returns the activity it started. */
	private static Intent tap(MsglistActivity a) {
		ListView lv = a.findViewById(R.id.friendlist_onezlistview);
		shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
		// Idling runs whatever the click posted to the main looper before the started intent is
		// read.
		shadowOf(getMainLooper()).idle();
		return next(a);
	}

	private static void send(String[] from, String[] to, String co) {
		// co is appended without URL encoding, so the plain words used here pass unchanged.
		call(from[1], "action=submit-dialog&type=send&friendid=" + to[0] + "&fid=0&co=" + co);
	}

	@Test
	public void conversationOpensDialogAndDeleteModeRemovesIt() {
		String[] me = newUser("甲"), pal = newUser("乙"), other = newUser("丙");
		befriend(me, pal);
		send(pal, me, "evening");
		send(other, me, "morning");
		signIn(me);
		MsglistActivity a = list("dialog", "evening");
		assertTrue(text(a).contains("乙"));
		Intent d = tap(a);
		assertEquals(DialogActivity.class.getName(), d.getComponent().getClassName());
		// The first row is the latest conversation, other's "morning", even though pal is a friend
		// and other is not.
		assertEquals(other[0], d.getStringExtra("friendid"));
		assertEquals("0", d.getStringExtra("fid"));
		// headerRight switches delete mode on. A tap then removes the row instead of opening it,
		// so no intent is started.
		a.findViewById(R.id.headerRight).performClick();
		assertNull(tap(a));
		assertFalse(text(a).contains("morning"));
		assertTrue(text(a).contains("evening"));
		// The second click switches delete mode off, and the first row, now pal's, opens as usual.
		a.findViewById(R.id.headerRight).performClick();
		assertEquals(pal[0], tap(a).getStringExtra("friendid"));
		// The deletion reaches the server asynchronously. The test waits until page 1 from the
		// server no longer has it, then checks that a freshly opened list does not show it either.
		waitUntil(() -> !call(me[1], "action=msglist&token=dialog&page=1").toString().contains("morning"));
		assertFalse(text(list("dialog", "evening")).contains("morning"));
	}

	@Test
	public void systemMessageOpensViewmsgWithItsText() {
		String[] asker = newUser("小王"), me = newUser("小李");
		call(asker[1], "action=submit-verifyfriend&userid=" + me[0] + "&readme=&method=find");
		// The id is that of the first record in the new-friend list. Declining it with token
		// disagree makes the system message the asker later sees.
		String id = call(me[1], "action=newfriend&page=1").optJSONArray("record").optJSONObject(0).optString("id");
		call(me[1], "action=submit-viewmsg2&id=" + id + "&token=disagree");
		signIn(asker);
		MsglistActivity a = list("sys", "小李 拒绝了你的好友请求");
		// The second line of the screen text is the row's title.
		assertEquals("系统消息", text(a).split("\n")[1]);
		Intent i = tap(a);
		assertEquals(ViewmsgActivity.class.getName(), i.getComponent().getClassName());
		ViewmsgActivity v = start(ViewmsgActivity.class, "id", i.getStringExtra("id"));
		waitUntil(() -> text(v).contains("系统消息 "));
		assertTrue(text(v).contains("小李 拒绝了你的好友请求"));
	}

	@Test
	public void requestRowsOpenTheRequestAndNoTokenCloses() {
		String[] asker = newUser("小王"), me = newUser("小李");
		call(asker[1], "action=submit-verifyfriend&userid=" + me[0] + "&readme=hello&method=find");
		signIn(me);
		Intent i = tap(list("verify", "hello"));
		assertEquals(Viewmsg2Activity.class.getName(), i.getComponent().getClassName());
		assertEquals(asker[0], i.getStringExtra("fromid"));
		// With no token extra, the screen finishes itself during start.
		assertTrue(start(MsglistActivity.class).isFinishing());
	}
}
