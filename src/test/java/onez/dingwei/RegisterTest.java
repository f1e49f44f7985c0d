/*
 * Walks the two-step phone registration, where Register1 checks the number and hands it to
 * Register3, which sends nickname and password and lands on the main screen. The account is then
 * proven by inspecting the backend's recorded queries and by signing in through the API. A second
 * test covers field errors, back navigation that keeps the number, and a dead server.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;

import java.util.UUID;

import onez.common.Onez;

import org.junit.Test;

public class RegisterTest extends Harness {
	@Test
	public void numberThenNicknameAndPasswordMakeAUserWhoCanSignIn() {
		Register1Activity r1 = start(Register1Activity.class);
		EditText usr = r1.findViewById(R.id.usr);
		// Empty input is refused before any request, so its toast is asserted at once.
		r1.findViewById(R.id.submit).performClick();
		assertEquals("请填写您的手机号码", toast());
		usr.setText("12345");
		r1.findViewById(R.id.submit).performClick();
		waitUntil(() -> "请输入11位手机号码".equals(toast()));
		assertFalse(r1.isFinishing());
		// Prefix 137 plus eight zero-padded random digits gives 11 digits; for example 0.0042 ×
		// 1e8 = 420000 becomes "00420000", giving "13700420000".
		String mobile = "137" + String.format("%08d", (long) (Math.random() * 1e8));
		// The leading space checks that the number is trimmed before validation and before it is
		// passed on.
		usr.setText(" " + mobile);
		r1.findViewById(R.id.submit).performClick();
		waitUntil(r1::isFinishing);
		Intent i = next(r1);
		assertEquals(Register3Activity.class.getName(), i.getComponent().getClassName());
		assertEquals(mobile, i.getStringExtra("mobile"));

		Register3Activity r3 = start(Register3Activity.class, "mobile", mobile);
		((EditText) r3.findViewById(R.id.usr)).setText("新人");
		((EditText) r3.findViewById(R.id.pwd)).setText("pw 1&2");
		// The space and ampersand in the password would break the request unless the value is
		// URL-encoded.
		r3.findViewById(R.id.register).performClick();
		waitUntil(r3::isFinishing);
		assertEquals(MainActivity.class.getName(), next(r3).getComponent().getClassName());
		assertEquals("新人", Onez.me.nickname);
		String udid = "udid=" + Onez.udid;
		assertTrue(server.queries.stream().anyMatch(q -> q.contains("action=submit-register3") && q.contains(udid)));
		// No recorded query carrying this device's udid may contain a pwd parameter.
		assertTrue(server.queries.stream().noneMatch(q -> q.contains(udid) && q.contains("pwd=")));
		// The login uses a random first argument instead of this device's identity, and the uid it
		// returns must equal the one the app stored.
		assertEquals(Onez.uid, Onez.getStr(call(UUID.randomUUID().toString(), "action=submit-login&usr=" + mobile + "&pwd=" + Onez.UrlEncode("pw 1&2")), "uid"));
	}

	@Test
	public void registerPageChecksFieldsAndBackKeepsTheNumber() {
		Register3Activity r3 = start(Register3Activity.class, "mobile", "13800000000");
		r3.findViewById(R.id.register).performClick();
		assertEquals("请填写您的昵称", toast());
		((EditText) r3.findViewById(R.id.usr)).setText("小李");
		r3.findViewById(R.id.register).performClick();
		assertEquals("请填写手机登录密码", toast());
		r3.findViewById(R.id.headerLeft).performClick();
		Intent back = next(r3);
		assertEquals(Register1Activity.class.getName(), back.getComponent().getClassName());
		Register1Activity r1 = start(Register1Activity.class, "mobile", back.getStringExtra("mobile"));
		assertEquals("13800000000", ((EditText) r1.findViewById(R.id.usr)).getText().toString());
		// Without a mobile extra, Register3 finishes at once.
		assertTrue(start(Register3Activity.class).isFinishing());
		// Nothing listens on loopback port 1, so the submit fails with the network toast and the
		// screen stays open.
		Onez.homepage = "http://127.0.0.1:1";
		r1.findViewById(R.id.submit).performClick();
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()));
		assertFalse(r1.isFinishing());
	}
}
