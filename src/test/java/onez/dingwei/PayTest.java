/*
 * Tests the pay event on MainActivity through PayTask. The test reads the static lastPayInfo to
 * see the order string and sets the outcome with setResult, which @After clears to null. The page
 * must reload only when the payment succeeds.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alipay.sdk.app.PayTask;

import java.util.Iterator;

import onez.common.Onez;
import onez.widget.OnezPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PayTest extends Harness {
	@After
	public void unpaidAgain() {
		PayTask.setResult(null);
	}

	private void pay(MainActivity m) throws Exception {
		// Cleared first so the wait in pay notices only this call's order.
		PayTask.lastPayInfo = null;
		OnezPage.Event(m, new JSONObject().put("event", "pay").put("title", "会员").put("body", "一年").put("price", "0.01").put("orderno", "A7").put("update", "home"));
		waitUntil(() -> PayTask.lastPayInfo != null);
	}

	@Test
	public void payEventReloadsThePageOnlyWhenPaid() throws Exception {
		String[] a = newUser("阿付"), b = newUser("阿收");
		signIn(a);
		// The welcome config is copied into the preferences, and the order string is built from
		// it, including the partner, the seller and the signature.
		JSONObject config = call(a[1], "action=welcome").getJSONObject("config");
		for (Iterator<String> k = config.keys(); k.hasNext(); ) {
			String key = k.next();
			Onez.editor.putString(key, config.getString(key));
		}
		Onez.editor.commit();
		MainActivity m = start(MainActivity.class);
		waitUntil(() -> text(m).contains("没有新的请求"));
		// The friend request is made after the page has loaded, so it shows only if the page
		// reloads.
		call(b[1], "action=submit-verifyfriend&userid=" + a[0] + "&readme=hi&method=find");
		pay(m);
		assertTrue(PayTask.lastPayInfo.startsWith("partner=\"2088000000000000\"&seller_id=\"seller@dingwei.example\"&out_trade_no=\"A7\"&subject=\"会员\"&body=\"一年\"&total_fee=\"0.01\""));
		assertTrue(PayTask.lastPayInfo.matches(".*&sign=\"[^\"]{20,}\"&sign_type=\"RSA\""));
		// With no result set, the short wait must pass without any MESSAGE_UPDATE_ACTION
		// broadcast.
		Thread.sleep(100);
		text(m);
		for (Intent i : shadowOf(m.getApplication()).getBroadcastIntents()) assertNotEquals(PageActivity.MESSAGE_UPDATE_ACTION, i.getAction());
		// With resultStatus 9000 the pay event reloads the page, and the pending request appears.
		PayTask.setResult("resultStatus={9000};memo={};result={success=\"true\"}");
		pay(m);
		waitUntil(() -> text(m).contains("1个好友请求待处理"));
	}
}
