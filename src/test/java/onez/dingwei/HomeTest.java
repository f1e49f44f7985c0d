/*
 * Checks the home screen and MainActivity.GetMessage. Home shows the rows the server sends, and a
 * push of type update with kw home reloads them, while one of type close finishes the screen. On
 * other pages, close finishes only those whose action contains kw, and text that is not JSON
 * changes nothing.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import org.junit.Test;

public class HomeTest extends Harness {
	@Test
	public void homeShowsServerRowsAndPushTextsReloadOrCloseIt() {
		String[] a = newUser("阿华"), b = newUser("阿明");
		signIn(a);
		MainActivity m = start(MainActivity.class);
		waitUntil(() -> text(m).contains("没有新的请求"));
		assertTrue(text(m).contains("好友定位\n"));
		assertTrue(text(m).contains("我的好友\n0位好友"));
		call(b[1], "action=submit-verifyfriend&userid=" + a[0] + "&readme=hi&method=find");
		// The update push makes home reload, so the request sent just before shows up as pending.
		MainActivity.GetMessage(m, "{\"type\":\"update\",\"kw\":\"home\"}");
		waitUntil(() -> text(m).contains("1个好友请求待处理"));
		MainActivity.GetMessage(m, "{\"type\":\"close\",\"kw\":\"home\"}");
		waitUntil(m::isFinishing);
	}

	@Test
	public void closeFinishesOnlyPagesWhoseActionHoldsKw() {
		signIn(newUser("阿强"));
		PageActivity likes = start(PageActivity.class, "action", "likes"), radar = start(PageActivity.class, "action", "radar");
		// Text that is not JSON must not throw or close anything.
		MainActivity.GetMessage(likes, "not json");
		MainActivity.GetMessage(likes, "{\"type\":\"close\",\"kw\":\"like\"}");
		// kw like is contained in the action likes but not in radar, so only that page closes.
		waitUntil(likes::isFinishing);
		assertFalse(radar.isFinishing());
	}
}
