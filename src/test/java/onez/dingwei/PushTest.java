/*
 * Drives the app's push receiver with broadcasts shaped like the push SDK's message and
 * notification-click intents, then waits for the visible effect: an open chat reloading, or a
 * toast.
 */
package onez.dingwei;

import static org.junit.Assert.*;

import android.content.Intent;

import onez.common.Onez;

import org.junit.Test;

public class PushTest extends Harness {
	static Intent push(String action) {
		// Setting the package limits the implicit broadcast to receivers declared in this app.
		return new Intent(action).setPackage(Onez.packageName);
	}

	@Test
	public void pushedDialogTextReloadsTheOpenDialog() {
		String[] a = newUser("小芳"), b = newUser("小军");
		befriend(a, b);
		signIn(a);
		DialogActivity d = start(DialogActivity.class, "friendid", b[0], "fid", "0");
		waitUntil(() -> text(d).contains("小军"));
		call(b[1], "action=submit-dialog&type=send&friendid=" + a[0] + "&co=" + Onez.UrlEncode("在哪儿"));
		// The content names the sender b as userid, and the open dialog is expected to show the
		// new line only after this push arrives.
		Onez.context.sendBroadcast(push("com.tencent.android.tpush.action.PUSH_MESSAGE").putExtra("content", "{\"type\":\"dialog\",\"userid\":\"" + b[0] + "\"}"));
		waitUntil(() -> text(d).contains("在哪儿"));
	}

	@Test
	public void clickedNotificationToastsAndBadCustomContentIsIgnored() {
		// "{bad" is malformed JSON, and the toast must still appear, so a parse failure cannot
		// abort the click handling.
		Intent i = push("com.tencent.android.tpush.action.FEEDBACK").putExtra("type", 1).putExtra("title", "标题").putExtra("custom_content", "{bad");
		Onez.context.sendBroadcast(i);
		waitUntil(() -> toast() != null && toast().startsWith("广播接收到通知被点击:"));
	}
}
