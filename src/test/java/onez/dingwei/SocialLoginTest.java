/*
 * Signs in with the QQ and Weibo buttons, whose accounts come from Tencent.setAccount and
 * SsoHandler.setAccount and are cleared to null after each test. Without an account no button has
 * any effect. With one, the same id signs in as the same user for each provider, while QQ and
 * Weibo give different users for the same id.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import java.util.UUID;

import onez.common.Onez;

import org.junit.After;
import org.junit.Test;

public class SocialLoginTest extends Harness {
	@After
	public void cancelAgain() {
		Tencent.setAccount(null, null, null);
		SsoHandler.setAccount(null, null, null);
	}

	/** Taps the button on a fresh device's sign-in page; returns the uid it signed in as. */
	private String signInWith(int button) {
		// A fresh udid per call makes each sign-in look like a new device, so matching uids must
		// come from the account id.
		Onez.udid = UUID.randomUUID().toString();
		LoginActivity a = start(LoginActivity.class);
		a.findViewById(button).performClick();
		waitUntil(a::isFinishing);
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
		// The uid must also be persisted under "uid".
		assertEquals(Onez.uid, Onez.mSharedPreferences.getString("uid", ""));
		return Onez.uid;
	}

	@Test
	public void qqAndWeiboSignInOnlyWithAnAccountAndSameIdIsSameUser() {
		LoginActivity a = start(LoginActivity.class);
		for (int b : new int[] { R.id.qqlogin, R.id.sinalogin, R.id.wxlogin }) a.findViewById(b).performClick();
		text(a);
		assertFalse(a.isFinishing());
		assertNull(next(a));
		assertNull(toast());
		// "0" is the uid while nobody is signed in.
		assertEquals("0", Onez.uid);

		// A random id below 1e12 keeps accounts created by earlier runs from matching.
		String id = "" + (long) (Math.random() * 1e12);
		Tencent.setAccount(id, "QQ小红", "");
		String qq = signInWith(R.id.qqlogin);
		assertEquals("QQ小红", Onez.me.nickname);
		assertEquals(qq, signInWith(R.id.qqlogin));

		SsoHandler.setAccount(id, "微博小蓝", "");
		String wb = signInWith(R.id.sinalogin);
		assertEquals("微博小蓝", Onez.me.nickname);
		assertEquals(wb, signInWith(R.id.sinalogin));
		assertNotEquals(qq, wb);
	}

	@Test
	public void signInWithoutTheServerToastsAndStays() {
		Tencent.setAccount("42", "QQ小白", "");
		// The unreachable port makes the social sign-in fail with the network toast.
		Onez.homepage = "http://127.0.0.1:1";
		LoginActivity a = start(LoginActivity.class);
		a.findViewById(R.id.qqlogin).performClick();
		waitUntil(() -> "网络连接失败,请稍候重试!".equals(toast()));
		assertFalse(a.isFinishing());
	}
}
