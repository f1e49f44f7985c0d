/*
 * Calls OnezPage.Event with JSON strings and checks what each event key leads to: a started
 * activity, a broadcast or a call to PayTask.pay. The url event opens WebActivity, an activity
 * class name starts that activity with the remaining keys as string extras, close and update send
 * broadcasts carrying kw, and pay builds an order string and broadcasts an update only for some
 * pay answers. Malformed or unknown input starts nothing.
 */
package onez.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.ArrayList;
import java.util.List;

import onez.dingwei.Harness;
import onez.dingwei.PageActivity;
import onez.dingwei.ViewUserActivity;
import onez.dingwei.WebActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OnezPageEventTest extends Harness {
	Activity a = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void urlOrActivityNameStartsItWithTheOtherKeysAsStrings() {
		OnezPage.Event(a, "{event:'url',url:'http://h/p',x:'1'}");
		Intent i = next(a);
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://h/p", i.getStringExtra("url"));
		// Only url is passed to WebActivity; other keys are left out.
		assertFalse(i.hasExtra("x"));
		OnezPage.Event(a, "{event:'ViewUserActivity',friendid:5,method:'radar'}");
		i = next(a);
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		// The number 5 arrives as the string "5".
		assertEquals("5", i.getStringExtra("friendid"));
		assertEquals("radar", i.getStringExtra("method"));
		assertFalse(i.hasExtra("event"));
		for (String bad : new String[] { "{event:'NoSuchActivity'}", "{oops", "{url:'http://h/'}", "[]" })
			OnezPage.Event(a, bad);
		assertNull(next(a));
	}

	@Test
	public void closeAndUpdateBroadcastKwAndPayAsksAlipay() throws Exception {
		List<String> got = new ArrayList<>();
		IntentFilter f = new IntentFilter(PageActivity.MESSAGE_RECEIVED_ACTION);
		f.addAction(PageActivity.MESSAGE_UPDATE_ACTION);
		a.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got.add(i.getAction() + " " + i.getStringExtra("kw"));
			}
		}, f);
		OnezPage.Event(a, "{event:'close',kw:'me'}");
		OnezPage.Event(a, "{event:'update',kw:'home'}");
		// The broadcasts reach the receiver only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[onez.dingwei.PAGE_CLOSE me, onez.dingwei.PAGE_UPDATE home]", got.toString());
		try {
			// Sets the answer every later pay() gives; the finally block resets it because the
			// field is static.
			PayTask.setResult("resultStatus={9000};result={};memo={}");
			OnezPage.Event(a, "{event:'pay',title:'VIP',price:'0.01',orderno:'n1',update:'me'}");
			// The update does not arrive within Event, so the test polls until the broadcast with
			// kw taken from the update key shows up.
			waitUntil(() -> got.size() == 3);
			assertEquals("onez.dingwei.PAGE_UPDATE me", got.get(2));
			// The order string carries orderno, title, an empty body and price, in this order and
			// form.
			assertTrue(PayTask.lastPayInfo, PayTask.lastPayInfo.contains("out_trade_no=\"n1\"&subject=\"VIP\"&body=\"\"&total_fee=\"0.01\""));
			PayTask.setResult(null);
			OnezPage.Event(a, "{event:'pay',orderno:'n2',update:'no'}");
			waitUntil(() -> PayTask.lastPayInfo.contains("n2"));
			// With null set, pay gives the cancel answer; the short wait and idle give any
			// broadcast time to arrive, and none must.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(3, got.size());
		} finally {
			PayTask.setResult(null);
		}
	}
}
