/*
 * Checks how PageIcons splits a JSONArray into pager pages of GridViews, rows times cols cells
 * each, and what a tap on a cell does. Plain items fill pages in order and post themselves to the
 * handler; emote items, as DialogActivity loads them, get a back cell at the end of every page and
 * edit the message box. The helpers build a page through the pager adapter and read its grid
 * adapter.
 */
package onez.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import onez.dingwei.DialogActivity;
import onez.dingwei.Harness;
import onez.dingwei.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PageIconsTest extends Harness {
	static GridView page(PageIcons p, int i) {
		Object g = p.getAdapter().instantiateItem(p, i);
		// The page is removed from the pager again so repeated calls add nothing to it; the
		// returned grid keeps its adapter.
		p.getAdapter().destroyItem(p, i, g);
		return (GridView) g;
	}

	static View cell(PageIcons p, int page, int i) {
		GridView g = page(p, page);
		return g.getAdapter().getView(i, null, g);
	}

	static String sizes(PageIcons p) {
		String s = "";
		for (int i = 0; i < p.getAdapter().getCount(); i++) s += (i > 0 ? "," : "") + page(p, i).getAdapter().getCount();
		return s;
	}

	@Test
	public void itemsFillPagesOfRowsTimesColsInOrderAndClicksPostTheItem() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PageIcons p = new PageIcons(a);
		List<Object> got = new ArrayList<>();
		JSONArray data = new JSONArray();
		for (int i = 0; i < 19; i++) data.put(new JSONObject().put("type", "more").put("name", "n" + i).put("icon", "m8"));
		p.SetData(data, 2, 4, 1, new Handler(Looper.getMainLooper(), m -> got.add(m.what + " " + m.obj)));
		// Two rows of four give 8 cells a page, so 19 items make pages of 8, 8 and 3.
		assertEquals("8,8,3", sizes(p));
		View c = cell(p, 1, 0);
		// Page 1 starts at item 8, so its first cell is n8.
		assertEquals("n8", ((TextView) c.findViewById(R.id.text)).getText().toString());
		c.performClick();
		// A tap on the icon inside a cell counts too; page 2 cell 2 is item 8+8+2 = 18.
		cell(p, 2, 2).findViewById(R.id.icon).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0 " + data.get(8) + ", 0 " + data.get(18) + "]", got.toString());
		p.SetData(new JSONArray(), 2, 4, 1, null);
		p.SetData(null, 2, 4, 1, null);
		// An empty or a null array leaves the earlier pages as they were.
		assertEquals("8,8,3", sizes(p));
		p.SetData(new JSONArray("[{type:'emote'},'x',{type:'emote'},{type:'emote'}]"), 1, 2, 1, null);
		// Emote items in a 1×2 grid, with a non-object among them, come out as pages of 1 and 2
		// cells.
		assertEquals("1,2", sizes(p));
		p.SetData(new JSONArray("[{type:'other'}]"), 1, 2, 1, new Handler(Looper.getMainLooper(), m -> got.add(m.obj)));
		cell(p, 0, 0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("{\"type\":\"other\"}", got.get(2).toString());
		p.SetData(data, 0, 4, 1, null);
		// With zero rows each item gets a page of its own, 19 in all.
		assertEquals(19, p.getAdapter().getCount());
	}

	@Test
	public void emoteGridHas27EmojiAndBackPerPageAndTapsEditTheMessage() {
		String[] me = newUser("甲"), pal = newUser("乙");
		befriend(me, pal);
		signIn(me);
		DialogActivity d = start(DialogActivity.class, "friendid", pal[0], "fid", "0");
		PageIcons p = d.findViewById(R.id.list_emote);
		// 83 emoji at 27 a page plus one back cell each: 28, 28, 28 and 2+1 = 3.
		assertEquals("28,28,28,3", sizes(p));
		int[][] want = { { 0, 0, 1 }, { 0, 26, 27 }, { 1, 0, 28 }, { 1, 26, 54 }, { 2, 0, 55 }, { 2, 26, 81 }, { 3, 0, 82 }, { 3, 1, 83 } };
		// Emoji run from 1 to 83 in order, so page p cell i holds 27p+i+1; page 2 cell 26 is 81.
		for (int[] w : want) assertEquals(String.valueOf(w[2]), icon(p, w[0], w[1]));
		for (int pg = 0; pg < 4; pg++) assertEquals("btn_back", icon(p, pg, pg < 3 ? 27 : 2));
		EditText msg = d.findViewById(R.id.msg);
		msg.setText("hi");
		msg.setSelection(2);
		cell(p, 0, 4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tapped emoji code goes in at the cursor and the send button shows.
		assertEquals("hi[emoji_5]", msg.getText().toString());
		assertEquals(View.VISIBLE, d.findViewById(R.id.sendbtn).getVisibility());
		cell(p, 1, 0).performClick();
		cell(p, 3, 2).performClick();
		cell(p, 0, 27).performClick();
		cell(p, 1, 27).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Worked through: "hi[emoji_5]" gets [emoji_28], the back cell removes [emoji_28] as one
		// unit, the next back removes [emoji_5] and the last removes "i", leaving "h".
		assertEquals("h", msg.getText().toString());
	}

	static String icon(PageIcons p, int page, int i) {
		GridView g = page(p, page);
		JSONObject o = ((PageIcons.ListAdapter) g.getAdapter()).info.optJSONObject(i);
		// Reads the item behind the cell, not its view, and drops the emoji_ prefix so the numbers
		// compare directly.
		return o.optString("icon").replace("emoji_", "");
	}
}
