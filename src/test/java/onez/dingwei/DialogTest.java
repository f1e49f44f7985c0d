/*
 * Drives the one-to-one chat screen against the local backend started by the shared harness. Two
 * users are registered and made friends, messages are sent either straight to the server or
 * through the screen, and the result is read from the screen or from the friend's history on the
 * server. Idling the main looper, sometimes with five seconds of simulated time, stands in for
 * waiting, so the screen's repeating poll and its push receiver can be triggered on demand.
 * Further cases cover pulling down for older history, the emote panel, audio and picture upload,
 * failures, and that the receiver and poll exist only while the screen is alive.
 */
package onez.dingwei;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;

import onez.common.Onez;
import onez.widget.MsgListView;
import onez.widget.PageIcons;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DialogTest extends Harness {
	/**
	 * Each holds {uid, udid, mobile} as newUser returns them, and pair fills both before a test
	 * uses them.
	 */
	private String[] me, pal;

	/** Me and my friend 乙. */
	private void pair() {
		me = newUser("甲");
		pal = newUser("乙");
		befriend(me, pal);
		signIn(me);
	}

	/** The chat with 乙, open once its history has come. */
	private DialogActivity open() {
		DialogActivity a = start(DialogActivity.class, "friendid", pal[0], "fid", "0");
		waitUntil(() -> "乙".equals(((TextView) a.findViewById(R.id.Ti)).getText().toString()));
		return a;
	}

	private static void say(String[] from, String[] to, String co) {
		// Sends text as from straight through the server, without the screen. co goes into the
		// query unencoded, so callers pass only URL-safe text.
		call(from[1], "action=submit-dialog&type=send&friendid=" + to[0] + "&fid=0&co=" + co);
	}

	/** What the friend's side of the chat holds. */
	private String palSees() {
		// Reads the chat with me as the friend, so that a send from the screen can be confirmed
		// end to end.
		return call(pal[1], "action=dialog&friendid=" + me[0] + "&fid=0&type=history&lastid=-1").toString();
	}

	private static String rows(DialogActivity a) {
		// info holds every loaded row, including rows scrolled off screen that text() would not
		// see.
		return ((MsgListView) a.findViewById(R.id.listView)).info.toString();
	}

	/** Cell i of the first page of an icon panel. */
	private static View cell(Activity a, int panel, int i) {
		// Idles first so that the panel has laid out its pages; the panel's first child is page
		// one, and its children are the cells.
		shadowOf(getMainLooper()).idle();
		return ((ViewGroup) ((PageIcons) a.findViewById(panel)).getChildAt(0)).getChildAt(i);
	}

	private static void tap(View v) {
		v.performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static void poll() {
		// Moves the main looper's clock on by five seconds, so delayed callbacks such as the
		// repeating poll run without real waiting.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private static File file(String name) throws Exception {
		File f = new File(Onez.DataPath + name);
		// The bundled PNG only supplies real bytes to upload, even when the name given ends in
		// .amr.
		Files.copy(Paths.get("src/main/res/drawable/emoji_1.png"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	@Test
	public void historyShowsTitleAndRowsNewestAtTheBottom() {
		pair();
		say(pal, me, "hello");
		say(me, pal, "again");
		DialogActivity a = open();
		String t = text(a);
		// text() ends every TextView with a newline, so this matches an hh:mm time row directly
		// above hello and then again, oldest first.
		assertTrue(t, t.matches("(?s).*\\d\\d:\\d\\d\nhello\nagain\n.*"));
		tap(a.findViewById(R.id.userinfo));
		Intent v = next(a);
		assertEquals(ViewUserActivity.class.getName(), v.getComponent().getClassName());
		assertEquals(pal[0], v.getStringExtra("friendid"));
	}

	@Test
	public void pullingDownLoadsOlderMessagesAbove() {
		pair();
		// With 21 messages the first load holds the newest but not m1, so older rows exist to be
		// pulled in. The trailing dot keeps m1. from matching inside m10. to m19.
		for (int i = 1; i <= 21; i++) say(pal, me, "m" + i + ".");
		DialogActivity a = open();
		waitUntil(() -> rows(a).contains("m21."));
		assertFalse(rows(a).contains("m1."));
		MsgListView lv = a.findViewById(R.id.listView);
		// Scrolls to the top, then drags down 450 px in 50 px steps and releases; a pull from the
		// first row asks for the older page.
		lv.setSelection(0);
		shadowOf(getMainLooper()).idle();
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		for (int y = 50; y <= 500; y += 50) lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 500, 0));
		waitUntil(() -> rows(a).contains("m1."));
		String r = rows(a);
		assertTrue(r.indexOf("m1.") < r.indexOf("m2.") && r.indexOf("m2.") < r.indexOf("m21."));
		// Splitting on m21. and counting pieces minus one shows it appears once, so the older page
		// was added above without repeating loaded rows.
		assertEquals(1, r.split("m21\\.", -1).length - 1);
	}

	@Test
	public void olderMessagesGetADayOrYesterdayTimeRow() throws Exception {
		// In seconds, like the time field that the rows carry.
		long now = System.currentTimeMillis() / 1000;
		assertTrue(timeRow(now - 3 * 86400).matches("\\d\\d月\\d\\d日 \\d\\d:\\d\\d"));
		// Three days back gives a month-day row, and 100000 seconds back (about 27.8 hours) is
		// expected to give a 昨天 row.
		assertTrue(timeRow(now - 100000).matches("昨天 \\d\\d:\\d\\d"));
	}

	private static String timeRow(long time) throws Exception {
		MsgListView lv = new MsgListView(Onez.context);
		JSONObject row = new JSONObject().put("msgid", "1").put("type", "from_text").put("text", "x").put("time", "" + time);
		// Feeds one row to the list's handler as a HISTORY message; running the looper lets the
		// list add the thetime label that is read back.
		lv.handler.obtainMessage(MsgListView.HISTORY, new JSONArray().put(row)).sendToTarget();
		shadowOf(getMainLooper()).idle();
		return lv.info.getJSONObject(0).getString("thetime");
	}

	@Test
	public void sendShowsTheRowAndReachesTheFriend() {
		pair();
		DialogActivity a = open();
		EditText msg = a.findViewById(R.id.msg);
		// Blank input still swaps the more button for the send button, but tapping send with only
		// spaces hides it again instead of sending.
		msg.setText("   ");
		assertEquals(View.VISIBLE, a.findViewById(R.id.sendbtn).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_more).getVisibility());
		tap(a.findViewById(R.id.sendbtn));
		assertEquals(View.GONE, a.findViewById(R.id.sendbtn).getVisibility());
		msg.setText("吃了吗");
		tap(a.findViewById(R.id.sendbtn));
		// The box is cleared as soon as send is tapped, before any reply arrives.
		assertEquals("", msg.getText().toString());
		waitUntil(() -> text(a).contains("吃了吗"));
		assertTrue(palSees().contains("吃了吗") && palSees().contains("from_text"));
		say(pal, me, "sure");
		poll();
		waitUntil(() -> text(a).contains("sure"));
		// After the poll brings in sure, the sent message must still be there only once, so the
		// poll does not add a second copy of a row already shown.
		assertEquals(1, rows(a).split("吃了吗", -1).length - 1);
	}

	@Test
	public void emoteIsInsertedAsImageAndBackDeletesIt() {
		pair();
		DialogActivity a = open();
		tap(a.findViewById(R.id.btn_emote));
		assertEquals(View.VISIBLE, a.findViewById(R.id.input_emote).getVisibility());
		// Cell 0 inserts the first emoji as its [emoji_1] text under an ImageSpan, and cell 27
		// acts as backspace, removing the whole token in one go.
		tap(cell(a, R.id.list_emote, 0));
		EditText msg = a.findViewById(R.id.msg);
		assertEquals("[emoji_1]", msg.getText().toString());
		assertEquals(1, msg.getText().getSpans(0, msg.length(), ImageSpan.class).length);
		tap(cell(a, R.id.list_emote, 27));
		assertEquals("", msg.getText().toString());
		msg.setText("ab");
		// With the cursor between a and b, an emoji goes in at the cursor; with the cursor at the
		// end, backspace removes only b.
		msg.setSelection(1);
		tap(cell(a, R.id.list_emote, 1));
		assertEquals("a[emoji_2]b", msg.getText().toString());
		msg.setText("ab");
		msg.setSelection(2);
		tap(cell(a, R.id.list_emote, 27));
		assertEquals("a", msg.getText().toString());
		tap(a.findViewById(R.id.btn_emote));
		// A second tap on the emote button closes the panel's container.
		assertEquals(View.GONE, a.findViewById(R.id.morebox).getVisibility());
	}

	@Test
	public void friendsMessagesArriveOnThePollAndOnPush() {
		pair();
		DialogActivity a = open();
		say(pal, me, "first");
		poll();
		waitUntil(() -> text(a).contains("first"));
		say(pal, me, "second");
		// A push broadcast naming the friend in its JSON content makes the screen fetch new rows
		// without waiting for the poll.
		Onez.context.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE")
				.putExtra("content", "{\"type\":\"dialog\",\"userid\":\"" + pal[0] + "\"}"));
		waitUntil(() -> text(a).contains("second"));
	}

	@Test
	public void recordedAudioIsUploadedAndShown() throws Exception {
		pair();
		DialogActivity a = open();
		tap(a.findViewById(R.id.btn_audio));
		Button speak = a.findViewById(R.id.btn_speak);
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.audiobox).getVisibility());
		assertEquals("松开 结束", speak.getText().toString());
		speak.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(getMainLooper()).idle();
		assertEquals(View.GONE, a.findViewById(R.id.audiobox).getVisibility());
		// Robolectric's recorder writes no file: hand over what Audio.stop(true) gives after 3 s.
		Field f = DialogActivity.class.getDeclaredField("micHandler");
		f.setAccessible(true);
		Handler mic = (Handler) f.get(a);
		// Message 3 carries the {file, sec} pair, and a length of 3 seconds shows in the row as
		// 3''.
		mic.obtainMessage(3, new JSONObject().put("file", file("v.amr").getPath()).put("sec", 3)).sendToTarget();
		waitUntil(() -> text(a).contains("3''"));
		assertTrue(palSees().contains("from_audio"));
	}

	@Test
	public void pictureIsUploadedArrivesAndOpensInTheViewer() throws Exception {
		pair();
		DialogActivity a = open();
		tap(a.findViewById(R.id.btn_more));
		tap(cell(a, R.id.list_more, 0));
		Intent chooser = next(a);
		assertEquals(MultiImageChooserActivity.class.getName(), chooser.getComponent().getClassName());
		ArrayList<String> files = new ArrayList<>();
		files.add(file("p.png").toURI().toString());
		// The chooser returns file URIs under MULTIPLEFILENAMES; a success toast means the upload
		// and send finished.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().putStringArrayListExtra("MULTIPLEFILENAMES", files));
		waitUntil(() -> "发送成功".equals(toast()));
		assertTrue(palSees().contains("from_image"));
		poll();
		// The picture row appears only after the poll brings the sent picture back, so the test
		// waits for the view instead of looking it up once.
		waitUntil(() -> a.findViewById(R.id.pic) != null);
		tap(a.findViewById(R.id.pic));
		Intent photo = next(a);
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		// The viewer is started with no extras yet shows one page, so its pictures come from the
		// earlier tap and not from the intent.
		PhotoActivity p = start(PhotoActivity.class);
		assertTrue(text(p).contains("查看图片"));
		ViewPager pager = p.findViewById(R.id.common_imageview_imageControl1);
		assertEquals(1, pager.getAdapter().getCount());
		waitUntil(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);
	}

	@Test
	public void failedSendAndMissingExtras() {
		signIn(newUser("甲"));
		// Sending to a uid that is no friend makes the server refuse, which is shown as a failure
		// toast.
		DialogActivity a = start(DialogActivity.class, "friendid", "99999", "fid", "0");
		((EditText) a.findViewById(R.id.msg)).setText("hi");
		tap(a.findViewById(R.id.sendbtn));
		waitUntil(() -> "消息发送失败".equals(toast()));
		// Without the fid extra the screen finishes during create.
		ActivityController<DialogActivity> m = Robolectric.buildActivity(DialogActivity.class, new Intent(Onez.context, DialogActivity.class).putExtra("friendid", "1")).create();
		assertTrue(m.get().isFinishing());
		m.destroy();
	}

	@Test
	public void oneReceiverAndThePollWhileOpenNeitherAfterClosing() {
		signIn(newUser("甲"));
		ActivityController<DialogActivity> c = Robolectric.buildActivity(DialogActivity.class, new Intent(Onez.context, DialogActivity.class).putExtra("friendid", "1").putExtra("fid", "0")).setup();
		Intent push = new Intent(DialogActivity.MESSAGE_RECEIVED_ACTION);
		// While the screen is open, exactly one receiver listens for the push action and the poll
		// runnable is queued; after destroy, both must be gone.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).size());
		assertTrue(c.get().handler.hasCallbacks(c.get().runnable));
		c.pause().stop().destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push).size());
		assertFalse(c.get().handler.hasCallbacks(c.get().runnable));
	}
}
