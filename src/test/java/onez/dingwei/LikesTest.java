/*
 * Two visitors each open the owner's page as themselves. Then the owner's LikesActivity must list
 * the later visitor above the earlier one, with a visit line under the name, and tapping the first
 * data row must start ViewUserActivity for that visitor.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import onez.widget.OnezListView;

import org.junit.Test;

public class LikesTest extends Harness {
	@Test
	public void visitorsAreListedNewestFirstAndARowOpensTheirPage() {
		String[] me = newUser("房主"), v1 = newUser("来客一"), v2 = newUser("来客二");
		for (String[] v : new String[][] { v1, v2 }) {
			signIn(v);
			ViewUserActivity u = start(ViewUserActivity.class, "friendid", me[0]);
			waitUntil(() -> text(u).contains("房主"));
		}
		signIn(me);
		LikesActivity l = start(LikesActivity.class);
		waitUntil(() -> text(l).contains("来客一"));
		String t = text(l);
		assertTrue(t, t.indexOf("来客二\n看过你的主页") >= 0 && t.indexOf("来客二") < t.indexOf("来客一"));
		OnezListView list = l.findViewById(R.id.news_onezlistview);
		// Position getHeaderViewsCount is the first row after the headers, which is the newest
		// visitor v2.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		Intent i = next(l);
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(v2[0], i.getStringExtra("friendid"));
	}
}
