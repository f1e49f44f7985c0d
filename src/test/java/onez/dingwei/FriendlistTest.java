/*
 * Checks the friend list in my mode. Friends are grouped under letter headers taken from their
 * pinyin, the letter bar jumps to a header, search filters by name, tapping a row opens that user,
 * and cancel restores the full list. The list is read through its info array and the visible text,
 * and find walks the view tree to reach unnamed widgets.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import onez.widget.OnezListView;
import onez.widget.PyBar;

import org.junit.Test;

public class FriendlistTest extends Harness {
	/**
	 * Depth-first, returns the first visible view of class c, and when text is given only one
	 * whose text equals it; returns null if none match.
	 */
	static View find(View v, Class<?> c, String text) {
		if (c.isInstance(v) && v.getVisibility() == View.VISIBLE && (text == null || ((TextView) v).getText().toString().equals(text))) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = find(((ViewGroup) v).getChildAt(i), c, text);
			if (r != null) return r;
		}
		return null;
	}

	@Test
	public void friendsUnderLettersBarJumpsSearchFiltersRowOpensUser() throws Exception {
		String[] me = newUser("我"), bob = newUser("Bob");
		befriend(me, newUser("Amy"));
		befriend(me, bob);
		// Amy, Bob and ten 周 friends make twelve rows under the letters A, B and Z.
		for (int i = 0; i < 10; i++) befriend(me, newUser("周" + i));
		signIn(me);
		FriendlistActivity a = start(FriendlistActivity.class, "token", "my", "method", "list");
		OnezListView list = a.findViewById(R.id.friendlist_onezlistview);
		// 15 entries are the 12 friends plus the 3 letter headers.
		waitUntil(() -> list.info.length() == 15);
		String t = text(a);
		int[] at = { t.indexOf("我的好友\n"), t.indexOf("\nA\n"), t.indexOf("Amy"), t.indexOf("\nB\n"), t.indexOf("Bob"), t.indexOf("\nZ\n"), t.indexOf("周") };
		for (int i = 1; i < at.length; i++) assertTrue(t, at[i - 1] >= 0 && at[i - 1] < at[i]);
		assertEquals(Arrays.asList("A", "B", "Z"), Arrays.asList(PyBar.letters));
		PyBar bar = (PyBar) find(a.getWindow().getDecorView(), PyBar.class, null);
		// With three letters, 2.5/3 of the bar's height is the middle of the third slot, which is
		// Z.
		float y = bar.getHeight() * 2.5f / 3;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, y, 0));
		text(a);
		// In info the order is A, Amy, B, Bob, Z, so Z is at index 4 and becomes list position 5,
		// past the one header row.
		assertEquals(5, list.getFirstVisiblePosition());
		assertEquals("Z", list.info.getJSONObject(4).getString("subject"));

		((View) find(a.getWindow().getDecorView(), TextView.class, "搜索").getParent()).performClick();
		// Entering search mode empties the list until something is typed.
		waitUntil(() -> list.info.length() == 0);
		((EditText) find(a.getWindow().getDecorView(), EditText.class, null)).setText("Bob");
		waitUntil(() -> list.info.length() == 1);
		assertTrue(text(a).contains("Bob"));
		assertFalse(text(a).contains("Amy"));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		text(a);
		Intent i = next(a);
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(bob[0], i.getStringExtra("friendid"));
		assertEquals("list", i.getStringExtra("method"));
		find(a.getWindow().getDecorView(), TextView.class, "取消").performClick();
		waitUntil(() -> list.info.length() == 15);
		// Without the method extra the screen finishes at once.
		assertTrue(start(FriendlistActivity.class, "token", "my").isFinishing());
	}
}
