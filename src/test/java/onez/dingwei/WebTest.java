/*
 * Covers WebActivity and the Web view. It checks the JavaScript bridge registered as "win" for the
 * title, native screen events, the right header button and picture upload from gallery or camera.
 * It also checks URL routing in the WebViewClient, openurl's main-thread load with a 404 fallback,
 * and closing when no url is given. Bridge methods are called by reflection as a page would call
 * them, and uploads are confirmed through the server's photo records.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import onez.common.Onez;
import onez.widget.Web;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

public class WebTest extends Harness {
	static void js(Object win, String name, String arg) throws Exception {
		Method m = win.getClass().getMethod(name, String.class);
		assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
		m.setAccessible(true);
		m.invoke(win, arg);
	}

	@Test
	public void pageCallsBridgeForTitleEventsRightButtonAndUpload() throws Exception {
		String[] u = newUser("网页");
		signIn(u);
		String url = server.url() + "/onez.php?comid=1&action=home";
		WebActivity a = start(WebActivity.class, "url", url);
		Web web = a.findViewById(R.id.web);
		ShadowWebView sw = shadowOf(web);
		Object win = sw.getJavascriptInterface("win");
		js(win, "ready", "我的主页");
		assertTrue(text(a).contains("我的主页"));
		// The event JSON names the activity and passes its other fields as extras, so token
		// arrives as "my".
		js(win, "event", "{\"event\":\"FriendlistActivity\",\"token\":\"my\",\"method\":\"list\"}");
		text(a);
		Intent i = next(a);
		assertEquals(FriendlistActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("my", i.getStringExtra("token"));
		// setRight puts subject in the header, and with event "url" a tap opens that url in a new
		// WebActivity.
		js(win, "setRight", "{\"subject\":\"帮助\",\"event\":\"url\",\"url\":\"http://h.example/\"}");
		assertTrue(text(a).contains("帮助"));
		a.findViewById(R.id.headerRight).performClick();
		i = next(a);
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://h.example/", i.getStringExtra("url"));
		js(win, "qqlogin", "");
		js(win, "selpic", "{\"action\":\"photo\"}");
		text(a);
		Intent pick = next(a);
		assertEquals(MultiImageChooserActivity.class.getName(), pick.getComponent().getClassName());
		File f = File.createTempFile("pic", ".jpg");
		java.nio.file.Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		ArrayList<String> files = new ArrayList<>();
		files.add(f.toURI().toString());
		// The chooser result returns file URIs under MULTIPLEFILENAMES, and the three bytes are
		// uploaded as a photo.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("MULTIPLEFILENAMES", files));
		waitUntil(() -> "上传成功".equals(toast()));
		String pic = call(u[1], "action=photo").getJSONArray("record").getJSONObject(0).getString("pic");
		// After the upload the page gets a javascript: call with the stored pic path, with slashes
		// escaped as \/ as in JSON strings.
		assertEquals("javascript:onez.getpic(\"" + pic.replace("/", "\\/") + "\")", sw.getLastLoadedUrl());
		js(win, "camera", "{\"action\":\"photo\"}");
		text(a);
		Intent cam = next(a);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The camera result is one byte written to the EXTRA_OUTPUT path, and a second photo
		// record confirms it was uploaded.
		java.nio.file.Files.write(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 4 });
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		waitUntil(() -> call(u[1], "action=photo").optJSONArray("record").length() == 2);
	}

	@Test
	public void apkLinkGoesToInstallerOwnLinksLoadOtherSitesOpenInBrowser() {
		WebActivity a = start(WebActivity.class, "url", server.url() + "/");
		Web web = a.findViewById(R.id.web);
		String page = server.url() + "/p.html";
		// A link on the app's own server is loaded in place and reported as handled.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// An .apk link is downloaded instead of loaded, so the last loaded url stays the page, and
		// the installer intent points at an existing local file.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/dingwei.apk"));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertTrue(new File(i.getData().getPath()).exists());
		// An APK the server lacks ends in the download-failed toast.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.url() + "/none.apk");
		waitUntil(() -> "下载失败".equals(toast()));
		// Links to other hosts are handled by starting an external ACTION_VIEW.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/p.html"));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		i = next(a);
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://other.example/p.html", i.getDataString());
	}

	@Test
	public void openurlLoadsOnTheMainThreadOr404Page() {
		Thread[] on = new Thread[1];
		// The anonymous subclass records which thread reaches loadUrl.
		Web w = new Web(start(WebActivity.class, "url", server.url() + "/")) {
			@Override
			public void loadUrl(String url) {
				on[0] = Thread.currentThread();
				super.loadUrl(url);
			}
		};
		// The #top fragment must survive into the loaded url.
		String page = server.url() + "/mobile/m.php?action=login.2018#top";
		w.openurl(page);
		waitUntil(() -> on[0] != null);
		assertSame(Looper.getMainLooper().getThread(), on[0]);
		assertEquals(page, shadowOf(w).getLastLoadedUrl());
		w.openurl(server.url() + "/none");
		// A page the server does not have falls back to homepage plus the 404 anchor.
		waitUntil(() -> (Onez.homepage + "/#404|/404").equals(shadowOf(w).getLastLoadedUrl()));
	}

	@Test
	public void withoutUrlClosesAndIsDestroyedCleanly() {
		// Only create runs, and destroy afterwards must complete without throwing even though the
		// activity finished during create.
		ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, new Intent(Onez.context, WebActivity.class)).create();
		assertTrue(c.get().isFinishing());
		c.destroy();
	}
}
