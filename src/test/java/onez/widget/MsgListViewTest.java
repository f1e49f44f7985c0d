/*
 * Drives MsgListView through its handler the way incoming data would, then reads back the JSON
 * rows in l.info and the views its adapter builds. what 0 puts history above the list and what 1
 * puts new messages below, and both take the array in reverse order. Other tests check the row
 * layouts, the footer state set by setResultSize and the pull-down header driven by raw touch
 * events.
 */
package onez.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import onez.dingwei.Harness;
import onez.dingwei.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MsgListViewTest extends Harness {
	MsgListView l;

	@Before
	public void make() {
		l = new MsgListView(Robolectric.buildActivity(Activity.class).setup().get());
	}

	void send(int what, String json) throws Exception {
		l.handler.sendMessage(l.handler.obtainMessage(what, new JSONArray(json)));
		// The handler runs on the main looper, so idling it makes sure the message is handled
		// before send returns; without it l.info would be unchanged at the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** msgids in list order, T for a time row, - for a row without id */
	String ids() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.info.length(); i++) {
			String t = l.info.optJSONObject(i).optString("type"), id = l.info.optJSONObject(i).optString("msgid", "-");
			b.append(i > 0 ? "," : "").append(t.equals("time") ? "T" : id);
		}
		return b.toString();
	}

	static String at(String f, long sec) {
		// Formats server seconds in the default time zone, so the expected labels come from the
		// same seconds the list gets.
		return new SimpleDateFormat(f).format(new Date(sec * 1000));
	}

	@Test
	public void historyGoesAboveNewGoesBelowAndSeenIdsAreSkipped() throws Exception {
		send(0, "[{msgid:12},{msgid:11}]");
		// History [12,11] is taken in reverse and put on top, giving 11,12.
		assertEquals("11,12", ids());
		send(1, "[{msgid:1},{msgid:13},{msgid:12}]");
		// Reversed, [1,13,12] becomes 12,13,1; 12 is already listed and skipped, and the rest go
		// below in that order.
		assertEquals("11,12,13,1", ids());
		send(0, "[{msgid:11},{msgid:10},{type:'to_text'},{type:'time',thetime:'old'}]");
		// Reversed, this history gives the time row, the to_text row, 10 and 11; 11 is skipped,
		// the server's time row does not appear and the id-less row lands on top. No row here has
		// a time, so no time rows are added.
		assertEquals("-,10,11,12,13,1", ids());
		// A null payload under what 1 is queued without idling; the next send runs it first, and
		// the list must come through unchanged.
		l.handler.sendMessage(l.handler.obtainMessage(1, null));
		send(1, "[{},{}]");
		// Rows without msgid are not treated as seen, so both empty objects are appended.
		assertEquals("-,10,11,12,13,1,-,-", ids());
	}

	@Test
	public void timeRowBeforeFirstMessageAndWhenMessagesAre300sApart() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// newest first, as the server sends history
		send(0, "[{msgid:3,time:" + (now - 60) + "},{msgid:2,time:" + (now - 100000) + "},{msgid:1,time:" + (now - 200000) + "}]");
		// Every gap here is far above 300 seconds, so each message gets its own time row in front.
		assertEquals("T,1,T,2,T,3", ids());
		// The label form depends on the day: 200000 s ago, about 2.3 days, takes month and day;
		// 100000 s, about 27.8 hours, takes the yesterday form; 60 s takes hours and minutes only.
		assertEquals(at("MM月dd日 HH:mm", now - 200000), l.info.getJSONObject(0).getString("thetime"));
		assertEquals(at("昨天 HH:mm", now - 100000), l.info.getJSONObject(2).getString("thetime"));
		assertEquals(at("HH:mm", now - 60), l.info.getJSONObject(4).getString("thetime"));
		l.clear();
		send(0, "[{msgid:4,time:" + (now - 100) + "},{msgid:3,time:" + (now - 400) + "},{msgid:2,time:" + (now - 698) + "},{msgid:1,time:" + (now - 1000) + "}]");
		send(1, "[{msgid:9,time:" + now + "}]");
		// Gaps in seconds: 1→2 is 302 and 3→4 is exactly 300, so both get a time row; 2→3 is 298
		// and 4→9 is 100, so neither does.
		assertEquals("T,1,T,2,3,T,4,9", ids());
	}

	View row(int i) {
		// A null convertView forces a fresh inflate, so each call shows the layout chosen for that
		// row's type.
		return l.adapter.getView(i, null, l);
	}

	static String side(View v) {
		// The avatar's ALIGN_PARENT_RIGHT rule tells right-side "to" rows from left-side "from"
		// rows; only layouts with a nick view add "_ex" and the nickname.
		boolean right = ((RelativeLayout.LayoutParams) v.findViewById(R.id.avatar).getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
		TextView nick = v.findViewById(R.id.nick);
		return (right ? "to" : "from") + (nick == null ? "" : "_ex " + nick.getText());
	}

	@Test
	public void rowsTakeTheLayoutOfTheirTypeAndShowEmoji() throws Exception {
		send(1, "[{msgid:5,type:'from_audio',sec:5},{msgid:4,type:'from_text',text:'b',nickname:'Li'},{msgid:3,type:'from_text',text:'a'},"
				+ "{msgid:2,type:'to_text',text:'<b>x</b>[emoji_1]',nickname:'Me'},{msgid:1,type:'to_text',text:'hi'}]");
		// The array is reversed, so row 0 is msgid 1 and row 4 is the audio message with msgid 5.
		assertEquals("to", side(row(0)));
		assertEquals("to_ex Me", side(row(1)));
		assertEquals("from", side(row(2)));
		assertEquals("from_ex Li", side(row(3)));
		TextView t = row(1).findViewById(R.id.textview);
		// HTML tags are stripped while the emoji code stays in the text, covered by one ImageSpan.
		assertEquals("x[emoji_1]", t.getText().toString());
		assertEquals(1, ((Spanned) t.getText()).getSpans(0, 10, ImageSpan.class).length);
		assertEquals("a", ((TextView) row(2).findViewById(R.id.textview)).getText().toString());
		assertEquals("5''", ((TextView) row(4).findViewById(R.id.time)).getText().toString());
	}

	String footer() {
		HeaderViewListAdapter h = (HeaderViewListAdapter) l.getAdapter();
		// The footer is the last item of the HeaderViewListAdapter that wraps l.adapter.
		View f = h.getView(h.getCount() - 1, null, l);
		String s = "";
		for (int id : new int[] { R.id.noData, R.id.loadFull, R.id.more, R.id.loading })
			if (f.findViewById(id).getVisibility() == View.VISIBLE) s += f.getResources().getResourceEntryName(id) + " ";
		return s.trim();
	}

	@Test
	public void footerTellsEmptyFullOrMore() {
		assertEquals("", footer());
		l.setResultSize(0);
		assertEquals("noData", footer());
		l.setResultSize(5);
		assertEquals("loadFull", footer());
		l.setResultSize(20);
		// Twenty shows both more and loading, while five showed loadFull.
		assertEquals("more loading", footer());
		l.setResultSize(21);
		l.setResultSize(-1);
		// After 21 and then -1 the footer still shows more and loading.
		assertEquals("more loading", footer());
	}

	void touch(int action, int y) {
		l.onTouchEvent(MotionEvent.obtain(0, 0, action, 0, y, 0));
	}

	@Test
	public void pullPastHeaderPlus20RefreshesShorterSnapsBack() {
		View h = ((HeaderViewListAdapter) l.getAdapter()).getView(0, null, l);
		TextView tip = h.findViewById(R.id.tip);
		int[] refreshed = { 0 };
		l.setOnRefreshListener(() -> refreshed[0]++);
		// The header is hidden by this height: its top padding sits at -hh when closed.
		int hh = l.headerContentHeight;
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 10);
		touch(MotionEvent.ACTION_MOVE, hh + 20);
		// A pull of hh+20 does not pass the threshold, so the tip keeps the pull text and release
		// snaps the header back without a refresh.
		assertEquals("下拉加载更多", tip.getText().toString());
		touch(MotionEvent.ACTION_UP, hh + 20);
		assertEquals(0, refreshed[0]);
		assertEquals(-hh, h.getPaddingTop());
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 10);
		touch(MotionEvent.ACTION_MOVE, hh + 21);
		assertEquals("松开开始加载", tip.getText().toString());
		// Past hh+20 the tip switches to the release text and the header padding is the excess
		// over hh divided by 4 in integer arithmetic: 21/4 = 5.
		assertEquals(21 / 4, h.getPaddingTop());
		touch(MotionEvent.ACTION_UP, hh + 21);
		assertEquals(1, refreshed[0]);
		assertEquals(View.GONE, tip.getVisibility());
		// Releasing there refreshes once, hides the tip and holds the header open at
		// headerContentInitialHeight until onRefreshComplete hides it again.
		assertEquals(l.headerContentInitialHeight, h.getPaddingTop());
		l.onRefreshComplete();
		assertEquals(-hh, h.getPaddingTop());
	}
}
