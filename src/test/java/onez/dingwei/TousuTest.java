/*
 * Submits complaints from TousuActivity and reads them back by reflection from the BackendServer's
 * private complaints list, where each entry holds the user id and then the text. It checks that
 * empty or blank content is refused and that text containing an ampersand arrives whole. It also
 * checks that a dead server leaves the screen open.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.List;

import onez.common.Onez;
import onez.server.BackendServer;

import org.junit.Test;

public class TousuTest extends Harness {
	@SuppressWarnings("unchecked")
	static List<String[]> complaints() throws Exception {
		Field f = BackendServer.class.getDeclaredField("complaints");
		f.setAccessible(true);
		// The unchecked cast relies on complaints being a List of String arrays, as indexed below.
		return (List<String[]>) f.get(server);
	}

	@Test
	public void complaintNeedsContentThenIsStoredAndTheScreenCloses() throws Exception {
		String[] u = newUser("投诉人");
		signIn(u);
		TousuActivity t = start(TousuActivity.class);
		EditText content = t.findViewById(R.id.content);
		t.findViewById(R.id.submit).performClick();
		assertEquals("内容不能为空", toast());
		content.setText("定位不准 & 太慢");
		t.findViewById(R.id.submit).performClick();
		waitUntil(t::isFinishing);
		// The last entry is the newest complaint.
		String[] last = complaints().get(complaints().size() - 1);
		assertEquals(u[0], last[0]);
		assertEquals("定位不准 & 太慢", last[1]);
	}

	@Test
	public void serverRefusalAndNetworkFailureAreShownAndTheScreenStays() {
		signIn(newUser("投诉人二"));
		TousuActivity t = start(TousuActivity.class);
		((EditText) t.findViewById(R.id.content)).setText("   ");
		// Three spaces count as empty, so the content is trimmed before the check.
		t.findViewById(R.id.submit).performClick();
		waitUntil(() -> "内容不能为空".equals(toast()));
		((EditText) t.findViewById(R.id.content)).setText("有问题");
		Onez.homepage = "http://127.0.0.1:1";
		t.findViewById(R.id.submit).performClick();
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()));
		assertFalse(t.isFinishing());
	}
}
