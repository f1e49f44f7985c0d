/*
 * Checks Search.pydata, which groups rows under letter title rows, and Search.check, which adds a
 * letter bar and search box above an OnezListView and removes them when there are no rows. pydata
 * gives the letters string and the record array the list shows; the search box then filters the
 * list's rows by the typed text, and cancel brings back the full record.
 */
package onez.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import onez.common.Onez;
import onez.dingwei.Harness;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends Harness {
	static final String ROWS = "[{name:'Bob',py:'B'},{name:'Ann',py:'A'},{name:'张三',py:'Z'},{name:'Ben',py:'B'},{name:'x'},{name:'y',py:'?'}]";

	@Test
	public void pydataPutsRowsUnderTitlesHashFirstThenAToZ() throws Exception {
		JSONObject d = Search.pydata(new JSONArray(ROWS));
		assertEquals("#,A,B,Z", d.getString("py"));
		JSONArray r = d.getJSONArray("record");
		String s = "";
		for (int i = 0; i < r.length(); i++) {
			JSONObject o = r.getJSONObject(i);
			s += o.optString("type").equals("title") ? "(" + o.getString("subject") + o.getString("py") + ")" : o.getString("name");
		}
		// Rows without py go under #, rows keep their order within a letter, and the row whose py
		// is '?' is left out.
		assertEquals("(##)x(AA)Ann(BB)BobBen(ZZ)张三", s);
		// With no rows the letters string is empty.
		assertEquals("", Search.pydata(new JSONArray()).getString("py"));
	}

	static <T extends View> T find(ViewGroup g, Class<T> c, String text) {
		for (int i = 0; i < g.getChildCount(); i++) {
			View v = g.getChildAt(i);
			if (c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return c.cast(v);
			// Depth-first: the first match in child order wins, nested groups included.
			if (v instanceof ViewGroup && find((ViewGroup) v, c, text) != null) return find((ViewGroup) v, c, text);
		}
		return null;
	}

	int top(View v) {
		return ((RelativeLayout.LayoutParams) v.getLayoutParams()).topMargin;
	}

	@Test
	public void checkAddsLetterBarAndSearchBoxWhichFiltersRows() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout main = new RelativeLayout(a);
		OnezListView list = new OnezListView(a);
		main.addView(list, new RelativeLayout.LayoutParams(-1, -1));
		Search s = new Search(a, main, list);
		JSONObject d = Search.pydata(new JSONArray(ROWS));
		s.check(d, "record");
		// Calling check twice still adds only one temp-tagged view, as the child count below
		// shows.
		s.check(d, "record");
		list.handler.sendMessage(list.handler.obtainMessage(0, d.getJSONArray("record")));
		assertEquals(2, main.getChildCount());
		assertEquals("temp", main.getChildAt(1).getTag());
		assertEquals("[#, A, B, Z]", Arrays.toString(PyBar.letters));
		// With the bar in place the list is pushed down to 55dp.
		assertEquals(Onez.dip2px(a, 55), top(list));
		((View) find(main, TextView.class, "搜索").getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.adapter.getCount());
		EditText kw = find(main, EditText.class, null);
		kw.setText("张");
		shadowOf(Looper.getMainLooper()).idle();
		// Each text change filters again: one row for the Chinese character, three for B, two for
		// n.
		assertEquals(1, list.adapter.getCount());
		kw.setText("B");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.adapter.getCount());
		kw.setText("n");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.adapter.getCount());
		find(main, TextView.class, "取消").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel restores all nine rows of record: four titles and five names.
		assertEquals(9, list.adapter.getCount());
		s.check(new JSONObject("{record:[]}"), "record");
		assertEquals(1, main.getChildCount());
		// An empty record removes the bar, and the list's top margin drops to 45dp.
		assertEquals(Onez.dip2px(a, 45), top(list));
	}
}
