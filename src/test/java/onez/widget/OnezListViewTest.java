/*
 * Feeds OnezListView JSON rows through its handler and checks the views its adapter builds for
 * each row type, what taps do, and the static SetList that builds the same rows into a plain
 * LinearLayout. what 0 replaces all rows and what 1 appends; non-object entries are skipped. A tap
 * posts the row object to clickHandler, removes the row in delete mode, or, with no handler, acts
 * on the row's event key.
 */
package onez.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import onez.dingwei.Harness;
import onez.dingwei.R;
import onez.dingwei.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OnezListViewTest extends Harness {
	Activity a;
	OnezListView l;
	List<JSONObject> got = new ArrayList<>();
	/**
	 * Collects the JSONObject of each message the list posts, in order, for the tap tests.
	 */
	Handler h = new Handler(Looper.getMainLooper(), m -> got.add((JSONObject) m.obj));

	@Before
	public void make() {
		a = Robolectric.buildActivity(Activity.class).setup().get();
		l = new OnezListView(a);
	}

	void send(int what, String json) throws Exception {
		l.handler.sendMessage(l.handler.obtainMessage(what, json == null ? null : new JSONArray(json)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	String text(int row, int id) {
		return ((TextView) l.adapter.getView(row, null, l).findViewById(id)).getText().toString();
	}

	int shown(int row, int id) {
		return l.adapter.getView(row, null, l).findViewById(id).getVisibility();
	}

	@Test
	public void rowsFollowTheirTypeAndWhatReplacesOrAppends() throws Exception {
		send(0, "[{type:'title',subject:'A'},{type:'info',label:'L',value:'V',link:'1'},{type:'info',label:'L2'},{type:'text',text:'<b>T</b>'},"
				+ "{type:'userinfo',nickname:'N',sign:'S'},{type:'odd',subject:'Sub',summary:'Sm',time:'9:00'},{name:'Nm',subject:'Sub',icon:'m8'},'x']");
		// Eight entries but seven rows: the plain string 'x' is dropped.
		assertEquals(7, l.adapter.getCount());
		assertEquals("A", text(0, R.id.subject));
		assertFalse(l.adapter.isEnabled(0));
		// Title rows are disabled for clicks, while info rows are enabled.
		assertTrue(l.adapter.isEnabled(1));
		assertEquals("L V", text(1, R.id.label) + " " + text(1, R.id.value));
		// The arrow shows only when the info row has a link.
		assertEquals(View.VISIBLE, shown(1, R.id.arrow));
		assertEquals(View.GONE, shown(2, R.id.arrow));
		assertEquals("T", text(3, R.id.text));
		assertEquals("N S", text(4, R.id.nickname) + " " + text(4, R.id.sign));
		assertEquals("Sub Sm 9:00", text(5, R.id.subject) + " " + text(5, R.id.summary) + " " + text(5, R.id.time));
		// A row with no icon hides the icon view.
		assertEquals(View.GONE, shown(5, R.id.icon));
		// Without a type, name is shown in the subject view ahead of subject.
		assertEquals("Nm", text(6, R.id.subject));
		assertEquals(View.VISIBLE, shown(6, R.id.icon));
		send(1, "[{subject:'More'}]");
		assertEquals("More", text(7, R.id.subject));
		// A null payload appends nothing, leaving eight rows.
		send(1, null);
		assertEquals(8, l.adapter.getCount());
		send(0, "[{subject:'X'}]");
		// what 0 throws away all eight rows for the single new one.
		assertEquals(1, l.adapter.getCount());
	}

	void tap(int row) {
		// performItemClick counts header views, so the offset turns a data row index into a list
		// position.
		l.performItemClick(null, row + l.getHeaderViewsCount(), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapsGoToHandlerOrEventAndDeleteModeRemovesTheRow() throws Exception {
		l.clickHandler = h;
		send(0, "[{subject:'a',token:'t1'},{subject:'b',token:'t2'}]");
		tap(1);
		assertEquals("t2", got.get(0).getString("token"));
		l.setDelete();
		tap(0);
		// In delete mode the tapped row a is removed and posted with its token replaced by
		// "delete", leaving b alone at index 0.
		assertEquals(1, l.adapter.getCount());
		assertEquals("b", text(0, R.id.subject));
		assertEquals("a delete", got.get(1).getString("subject") + " " + got.get(1).getString("token"));
		// A second setDelete turns delete mode off, so the next tap only posts row b.
		l.setDelete();
		tap(0);
		assertEquals(1, l.adapter.getCount());
		assertEquals("t2", got.get(2).getString("token"));
		l.clickHandler = null;
		send(0, "[{subject:'w',event:'url',url:'http://x/'}]");
		// With clickHandler null, a row whose event is url starts WebActivity with the url as an
		// extra.
		tap(0);
		android.content.Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://x/", i.getStringExtra("url"));
	}

	@Test
	public void setListBuildsClickableRowsAndNullEmptiesTheBox() throws Exception {
		LinearLayout box = new LinearLayout(a);
		LayoutInflater inf = LayoutInflater.from(a);
		OnezListView.SetList(box, inf, new JSONArray("[{type:'title',subject:'T'},3,{subject:'s',token:'k'}]"), h);
		// The number 3 is not an object and gets no view, so there are two children.
		assertEquals(2, box.getChildCount());
		// The title row gets no click listener.
		assertFalse(box.getChildAt(0).hasOnClickListeners());
		box.getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("k", got.get(0).getString("token"));
		OnezListView.SetList(box, inf, null, h);
		// Passing null removes all children.
		assertEquals(0, box.getChildCount());
	}
}
