package onez.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import onez.dingwei.ViewUserActivity;
import onez.dingwei.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLTest {
	@Test
	public void linksInTextOpenTheWebPageOrTheEventTheyName() {
		Activity a = Robolectric.setupActivity(Activity.class);
		TextView tv = new TextView(a);
		tv.setText(Html.fromHtml("看 <a href=\"http://h.example/a\">网页</a> 和 <a href=\"onez://event=ViewUserActivity/friendid=7/method=a__b\">他</a>"));
		URL.set(a, tv);
		assertTrue(tv.getMovementMethod() instanceof LinkMovementMethod);
		Spanned s = (Spanned) tv.getText();
		URL[] links = s.getSpans(0, s.length(), URL.class);
		assertEquals(2, links.length);
		// The spans come back in text order, so the first one must cover the text 网页.
		assertEquals("网页", s.subSequence(s.getSpanStart(links[0]), s.getSpanEnd(links[0])).toString());
		links[0].onClick(tv);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("http://h.example/a", i.getStringExtra("url"));
		links[1].onClick(tv);
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("7", i.getStringExtra("friendid"));
		// A double underscore inside a value is expected to arrive as a slash, so method=a__b
		// becomes a/b.
		assertEquals("a/b", i.getStringExtra("method"));
	}
}
