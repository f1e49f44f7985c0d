/*
 * Tests the ListActivity "likes" list and the Loading spinner, watching background work through
 * the JVM's live threads. loading is true while any thread's class name starts with
 * onez.common.RemoteData. spinners counts the threads that have any stack frame in a class whose
 * name starts with onez.widget.Zhuan.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import onez.api.Loading;
import onez.common.Onez;
import onez.widget.OnezListView;

import org.junit.Test;

public class ListActivityTest extends Harness {
	static boolean loading() {
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getClass().getName().startsWith("onez.common.RemoteData")) return true;
		return false;
	}

	static long spinners() {
		// Counts threads, not frames, so each running spinner adds exactly one however deep its
		// stack is.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith("onez.widget.Zhuan"))).count();
	}

	@Test
	public void theLoadingSpinnerTurnsWhileShownOnly() {
		ListActivity a = start(ListActivity.class, "action", "likes");
		waitUntil(() -> !loading());
		// The baseline is taken after loading ends, because spinner threads may already be
		// running. The test then checks only the change of one.
		long before = spinners();
		Loading.show((ViewGroup) a.findViewById(android.R.id.content), a.getLayoutInflater());
		waitUntil(() -> spinners() == before + 1);
		Loading.hide();
		waitUntil(() -> spinners() == before);
	}

	@Test
	public void showsRowsLoadsMorePagesRefreshesAndOpensRowEvent() throws Exception {
		String[] me = newUser("主人");
		// 21 visitors is one more than the 20-row first page, so the second page brings exactly
		// one row.
		for (int i = 0; i < 21; i++) {
			String[] v = newUser("访客" + i);
			call(v[1], "action=viewuser&friendid=" + me[0]);
		}
		signIn(me);
		ListActivity a = start(ListActivity.class, "action", "likes");
		OnezListView list = a.findViewById(R.id.list_onezlistview);
		// onCreate and onResume each load page 1: wait for both replies before loading more
		waitUntil(() -> text(a).contains("谁看过我") && list.info.length() == 20 && !loading());
		assertTrue(text(a).contains("访客"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.more).getVisibility());
		list.onLoad();
		waitUntil(() -> list.info.length() == 21);
		Set<String> ids = new HashSet<>();
		for (int i = 0; i < 21; i++) ids.add(list.info.getJSONObject(i).getString("uid"));
		// 21 distinct uids show that the second page did not repeat any row of the first.
		assertEquals(21, ids.size());
		assertEquals(View.VISIBLE, a.findViewById(R.id.loadFull).getVisibility());
		list.onRefresh();
		// Refresh reloads page 1 only, so the 21 rows drop back to 20.
		waitUntil(() -> list.info.length() == 20);
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		text(a);
		Intent i = next(a);
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(list.info.getJSONObject(0).getString("friendid"), i.getStringExtra("friendid"));
		assertEquals("likes", i.getStringExtra("method"));
		// Port 1 on the loopback address refuses connections. The next refresh must fail, show the
		// network-failure toast, empty the list and show noData.
		Onez.homepage = "http://127.0.0.1:1";
		list.onRefresh();
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()) && list.info.length() == 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.noData).getVisibility());
	}
}
