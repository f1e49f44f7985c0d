/*
 * Opens ViewVideoActivity for video 1 and waits for the VideoView URI and the thumbnail from the
 * test server. Tab 0 then shows name and duration, tab 1 lists related videos, and tapping a row
 * loads that video. Without an id the screen closes at once.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import org.junit.Test;

public class VideoTest extends Harness {
	static String url(ViewVideoActivity v) {
		return shadowOf((VideoView) v.findViewById(R.id.video)).getVideoURIString();
	}

	@Test
	public void videoShowsCatalogAndInfoAndARowSwitchesTheVideo() {
		signIn(newUser("观众"));
		ViewVideoActivity v = start(ViewVideoActivity.class, "id", "1");
		waitUntil(() -> (server.url() + "/video/1.mp4").equals(url(v)));
		waitUntil(() -> ((ImageView) v.findViewById(R.id.thumb)).getDrawable() != null);
		String t = text(v);
		assertTrue(t, t.contains("城市夜景\n") && t.contains("相关视频") && t.contains("海边日出") && t.contains("山间小路"));
		GridView tab = v.findViewById(R.id.tab);
		shadowOf(tab).performItemClick(0);
		assertTrue(text(v).contains("名称\n城市夜景\n时长\n02:15\n"));
		// The info tab hides the related list, so its titles drop out of the text.
		assertFalse(text(v).contains("山间小路"));
		// Child 1 of listbox is expected to be the second related video, whose file is 2.mp4, and
		// the header title follows the switch.
		shadowOf(tab).performItemClick(1);
		((LinearLayout) v.findViewById(R.id.listbox)).getChildAt(1).performClick();
		waitUntil(() -> (server.url() + "/video/2.mp4").equals(url(v)));
		assertTrue(text(v).startsWith("返回\n海边日出\n"));
	}

	@Test
	public void withoutAnIdTheScreenCloses() {
		assertTrue(start(ViewVideoActivity.class).isFinishing());
	}
}
