package onez.dingwei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import onez.common.Onez;
import onez.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What every test shares: the backend replacement on 127.0.0.1, a fresh device, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	protected static BackendServer server;

	@Before
	public void device() {
		// Started once and kept for all tests. Each test makes new users, so no reset is needed.
		if (server == null) server = BackendServer.start();
		Onez.homepage = server.url();
		// Stored as well, so code that reads the preference also reaches the local server.
		Onez.editor.putString("homepage", Onez.homepage).commit();
		// A fresh udid and uid "0" make each test start as a new, signed-out device.
		Onez.udid = UUID.randomUUID().toString();
		Onez.uid = "0";
	}

	/** Runs the main looper until the condition holds (the app's requests come back on other threads). */
	protected static void waitUntil(BooleanSupplier done) {
		// Waits up to 8 s. The 20 ms sleep lets the request threads run between idles.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			// An interrupt ends the wait quietly, leaving the caller's assertion to fail.
			try { Thread.sleep(20); } catch (InterruptedException e) { return; }
		}
		throw new AssertionError("timed out");
	}

	/** Calls the server directly, as this device (for setting up other users and checking state). */
	protected static JSONObject call(String udid, String params) {
		try {
			// params are not encoded here, so callers must encode values themselves, as newUser
			// does with the nickname.
			return new JSONObject(get(server.url() + "/onez.php?comid=" + Onez.comid + "&" + params + "&udid=" + udid));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A plain GET, as a browser would make it. */
	protected static String get(String url) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			try (InputStream in = c.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a new user on a device of its own; returns {uid, udid}. */
	protected static String[] newUser(String nickname) {
		String udid = UUID.randomUUID().toString();
		// 139 plus eight zero-padded random digits, e.g. 0.00123 * 1e8 = 123000 gives 13900123000.
		String mobile = "139" + String.format("%08d", (long) (Math.random() * 1e8));
		JSONObject r = call(udid, "action=submit-register3&mobile=" + mobile + "&usr=" + Onez.UrlEncode(nickname) + "&pwd=secret");
		return new String[] { Onez.getStr(r, "uid"), udid, mobile };
	}

	/** Makes this device act as the user. */
	protected static void signIn(String[] user) {
		Onez.udid = user[1];
		Onez.uid = user[0];
		Onez.editor.putString("uid", user[0]).commit();
	}

	protected static void befriend(String[] a, String[] b) {
		call(a[1], "action=submit-verifyfriend&userid=" + b[0] + "&readme=hi&method=find");
		JSONObject rows = call(b[1], "action=newfriend&page=1");
		// Takes b's first pending request as the one just sent, so b must have no other pending
		// requests.
		String id = Onez.getStr(rows.optJSONArray("record").optJSONObject(0), "id");
		call(b[1], "action=submit-viewmsg2&id=" + id + "&token=agree");
	}

	protected static <T extends Activity> T start(Class<T> cls, String... extras) {
		Intent intent = new Intent(Onez.context, cls);
		// Extras come as key, value pairs. A trailing key without a value is ignored.
		for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		return c.get();
	}

	/** All text shown on the screen, for asserting what a user would read. */
	protected static String text(Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		StringBuilder b = new StringBuilder();
		collect(a.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		// Hidden views are skipped with all their children.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), b);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
