/*
 * Runs the app as a phone would, against a real local backend, for one starting screen and the
 * screens it goes on to open. start launches BackendServer, writes its URL to the shared
 * preferences and to Onez.homepage, then builds the first intent from the system properties. It
 * then loops over at most four screens. For each one it lets the main looper and the network run,
 * prints and saves the screen through show, and follows the next started intent whose class can be
 * loaded. The server is stopped in the finally block, so it also stops when a screen throws.
 */
package onez.dingwei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import onez.common.Onez;
import onez.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does what the phone does. Starts the local backend, points the app at it, opens
 * -Dactivity (default SplashActivity) with -Dextras=key=value,..., and for that screen and the
 * screens it goes on to prints the text shown and any toast and saves target/screens/n-Name.png.
 * Run: mvn -q test -Dtest=Launcher -Dactivity=SplashActivity
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	/**
	 * Number of toasts already printed. show compares ShadowToast's running total with it, so each
	 * toast is printed once, under the screen where it first appeared.
	 */
	private int toasts = 0;

	@Test
	public void start() throws Exception {
		BackendServer server = BackendServer.start();
		try {
			Onez.mSharedPreferences.edit().putString("homepage", server.url()).commit();
			Onez.homepage = server.url();
			// The property is a simple class name, and the package is prepended here. An unknown
			// name throws ClassNotFoundException before any screen opens.
			Intent intent = new Intent(Onez.context, Class.forName("onez.dingwei." + System.getProperty("activity", "SplashActivity")));
			// Each pair is split at its first '=', so "a=b=c" gives key "a" and value "b=c".
			// Pieces with no '=' are skipped, including the single empty piece produced when the
			// property is unset. All values are put as strings.
			for (String pair : System.getProperty("extras", "").split(",")) {
				if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			new File("target/screens").mkdirs();
			ActivityController<? extends Activity> screen = open(intent);
			// The loop ends early at the first screen that starts nothing followable.
			for (int n = 1; n <= 4; n++) {
				settle();
				show(n, screen.get());
				Intent next;
				// getNextStartedActivity consumes the intents one by one. Those with no component,
				// or whose class does not load (activityClass returns null), are passed over until
				// a usable one is found or the queue is empty.
				do next = shadowOf(screen.get()).getNextStartedActivity();
				while (next != null && activityClass(next) == null);
				if (next == null) break;
				// A screen that finished itself is left alone. Any other screen is paused and
				// stopped, as it would be when the next one covers it.
				if (!screen.get().isFinishing()) screen.pause().stop();
				screen = open(next);
			}
		} finally {
			server.stop();
		}
	}

	/** As on a phone, a screen that finishes in onCreate is not started or resumed. */
	private static ActivityController<? extends Activity> open(Intent intent) {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent).create();
		// Only a screen still running after create goes on through start, postCreate, resume and
		// visible. A finished one is returned as created.
		return c.get().isFinishing() ? c : c.start().postCreate(null).resume().visible();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// Returns null both for implicit intents and for components whose class is not on the
			// classpath. start relies on this to skip them.
			return intent.getComponent() == null ? null : (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Lets the app's requests come back and its timers run, as time passes on a phone. */
	private static void settle() throws InterruptedException {
		// 80 rounds of 50 ms give about 4 s of looper time and 4 s of wall time. idleFor runs
		// posted and delayed main-thread work, and the sleep gives real background threads time to
		// answer.
		for (int i = 0; i < 80; i++) {
			ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private void show(int n, Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== " + n + " " + name + (activity.isFinishing() ? " (finished)" : ""));
		View root = activity.getWindow().getDecorView();
		// A screen that finished in onCreate was never made visible by open. Only its header line
		// is printed, and no PNG is written.
		if (!root.isAttachedToWindow()) return; // never shown
		texts(root);
		// Only the most recent dialog is checked, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			texts(dialog.getWindow().getDecorView());
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		}
		int w = root.getWidth(), h = root.getHeight();
		// When layout has not sized the decor view, it is measured and laid out at display size,
		// because a zero width or height would make createBitmap fail. The qualifiers
		// w360dp-h640dp-hdpi (density 1.5) give 540×960 pixels.
		if (w == 0 || h == 0) {
			w = activity.getResources().getDisplayMetrics().widthPixels;
			h = activity.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screens/" + n + "-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void texts(View view) {
		// isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
		// as a whole. Newlines are replaced so each view prints on one line, and text that is
		// empty after trimming is not printed.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString().trim();
			if (!text.isEmpty()) System.out.println("  " + text.replace("\n", " / "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i));
		}
	}
}
