/*
 * Drives LoginActivity's login button through four cases in turn: empty account, empty password,
 * wrong password and right password. It then checks the signed-in state in Onez, the next screen,
 * and the queries the server recorded.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import android.widget.EditText;

import onez.common.Onez;

import org.junit.Test;

public class LoginTest extends Harness {
	@Test
	public void signInChecksFieldsAndPasswordThenOpensHome() {
		String[] u = newUser("小明");
		LoginActivity a = start(LoginActivity.class);
		EditText usr = a.findViewById(R.id.usr), pwd = a.findViewById(R.id.pwd);
		a.findViewById(R.id.login).performClick();
		assertEquals("账号不能为空", toast());
		// The third entry of newUser's result is what the form takes as the account.
		usr.setText(u[2]);
		a.findViewById(R.id.login).performClick();
		assertEquals("密码不能为空", toast());
		pwd.setText("wrong");
		a.findViewById(R.id.login).performClick();
		// The empty-field toasts are checked at once, but the wrong-password reply comes back from
		// the server later, so the test waits for it.
		waitUntil(() -> "账号或密码错误".equals(toast()));
		assertFalse(a.isFinishing());
		pwd.setText("secret");
		a.findViewById(R.id.login).performClick();
		waitUntil(a::isFinishing);
		assertEquals(u[0], Onez.uid);
		assertEquals("小明", Onez.me.nickname);
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		String udid = "udid=" + Onez.udid;
		// The submit-login request must carry the device udid, and no recorded query may carry
		// both that udid and a pwd= parameter.
		assertTrue(server.queries.stream().anyMatch(q -> q.contains("action=submit-login") && q.contains(udid)));
		assertTrue(server.queries.stream().noneMatch(q -> q.contains(udid) && q.contains("pwd=")));
	}
}
