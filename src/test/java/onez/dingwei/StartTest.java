/*
 * Exercises the splash screen. On first start it shows a five-page guide, and the last button
 * clears "isfirst" and opens the web login page. On later starts it fetches and stores a welcome
 * configuration and fills the update fields when the installed version is older. After three
 * seconds of main-looper time it opens the main screen if signed in, or the web page otherwise,
 * and MainActivity then offers the update dialog.
 */
package onez.dingwei;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import onez.common.Onez;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends Harness {
	@Before
	@After
	public void noUpdate() {
		// Clearing before and after keeps update state from one test or class from raising a
		// dialog in another.
		Onez.updateMsg = "";
		Onez.apkUrl = "";
	}

	@Test
	public void firstStartShowsFiveGuidePagesAndLastButtonGoesToLogin() {
		SplashActivity s = start(SplashActivity.class);
		ViewPager pager = s.findViewById(R.id.adPages);
		ViewGroup dots = s.findViewById(R.id.adPoint);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		// Moving to the last page must give dot 4 the white point and leave dot 0 black.
		pager.setCurrentItem(4);
		assertEquals(R.drawable.bg_white_point, shadowOf(dots.getChildAt(4).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_black_point, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		s.findViewById(R.id.btn).performClick();
		assertFalse(Onez.mSharedPreferences.getBoolean("isfirst", true));
		Intent web = next(s);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		String url = web.getStringExtra("url");
		// The login URL is built from the server url, comid and the login.2018 page action.
		assertEquals(server.url() + "/mobile/m.php?comid=" + Onez.comid + "&_tp=page&action=login.2018", url);
		// Each listed string is a bridge call the served page must contain, so the page can set
		// its title, open native screens and start QQ or Weibo login.
		String page = get(url);
		for (String call : new String[] { "win.ready('登录')", "win.event('{\"event\":\"LoginActivity\"}')",
				"win.event('{\"event\":\"Register1Activity\"}')", "win.qqlogin('')", "win.sinalogin('')" })
			assertTrue(call, page.contains(call));
		assertTrue(s.isFinishing());
	}

	@Test
	public void laterStartSavesWelcomeConfigThenAfterThreeSecondsOpensHome() {
		String[] u = newUser("老王");
		signIn(u);
		Onez.editor.putBoolean("isfirst", false).commit();
		// Lowering the installed versionName to 0.9 makes the welcome reply report a newer
		// version, filling apkUrl and updateMsg.
		shadowOf(Onez.context.getPackageManager()).getInternalMutablePackageInfo(Onez.packageName).versionName = "0.9";
		SplashActivity s = start(SplashActivity.class);
		// apkUrl is filled only after the welcome request returns, so it also serves as the
		// completion signal.
		waitUntil(() -> !Onez.apkUrl.equals(""));
		assertEquals("2088000000000000", Onez.mSharedPreferences.getString("alipay_pid", ""));
		assertEquals("老王", Onez.mSharedPreferences.getString("nickname", ""));
		assertEquals(server.url() + "/dingwei.apk", Onez.apkUrl);
		assertEquals("发现新版本，是否下载更新？", Onez.updateMsg);
		// Nothing may start before the three-second delay runs out.
		assertNull(next(s));
		// idleFor advances the paused main looper's clock so the delayed navigation runs.
		shadowOf(Looper.getMainLooper()).idleFor(3, SECONDS);
		assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
		assertEquals(u[0], Onez.uid);
		MainActivity m = start(MainActivity.class);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否下载更新？", shadowOf(d).getMessage());
		// The positive button leads, asynchronously, to an intent typed as an Android package
		// archive.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(m).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", next(m).getType());
	}

	@Test
	public void sameVersionGivesNoUpdateAndFailedWelcomeStillGoesOn() {
		Onez.editor.putBoolean("isfirst", false).commit();
		SplashActivity s = start(SplashActivity.class);
		// With the version left as is, the stored alipay_pid marks the welcome reply as handled
		// while updateMsg stays empty.
		waitUntil(() -> !Onez.mSharedPreferences.getString("alipay_pid", "").equals(""));
		shadowOf(Looper.getMainLooper()).idleFor(3, SECONDS);
		assertEquals("", Onez.updateMsg);
		// Nobody is signed in here, so the splash goes to WebActivity rather than MainActivity.
		assertEquals(WebActivity.class.getName(), next(s).getComponent().getClassName());
		Onez.homepage = "http://127.0.0.1:1";
		SplashActivity t = start(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(3, SECONDS);
		// With the server unreachable the welcome fetch fails, yet the delayed navigation still
		// fires.
		waitUntil(() -> shadowOf(t).peekNextStartedActivity() != null);
		assertEquals(WebActivity.class.getName(), next(t).getComponent().getClassName());
	}
}
