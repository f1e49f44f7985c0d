/*
 * Serves MytxlActivity a fake phone-contacts provider. The test checks that contacts are grouped
 * under letter headings, that a number belonging to a registered user opens that user's profile,
 * and that an unregistered number offers an SMS invite.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import onez.widget.OnezListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MytxlTest extends Harness {
	/**
	 * Static because Robolectric creates the provider instance. The test fills this cursor before
	 * registering the provider, and every query returns the same cursor.
	 */
	static MatrixCursor phones;

	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Fails the test if the screen asks for anything other than phone numbers.
			assertEquals(Phone.CONTENT_URI, u);
			return phones;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contactsShowByLetterUserOpensProfileOtherGetsSmsInvite() throws Exception {
		String[] me = newUser("通讯"), lee = newUser("Lee");
		signIn(me);
		phones = new MatrixCursor(new String[] { "display_name", "data1", "photo_id", "contact_id" });
		phones.addRow(new Object[] { "张三", "13800000000", 0, 1 });
		// The number carries a "+86 " prefix, yet the test expects it to match Lee's account.
		phones.addRow(new Object[] { "李四", "+86 " + lee[2], 0, 2 });
		phones.addRow(new Object[] { "空号", "", 0, 3 });
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		MytxlActivity a = start(MytxlActivity.class);
		OnezListView list = a.findViewById(R.id.mytxl_onezlistview);
		waitUntil(() -> text(a).contains("张三"));
		String t = text(a);
		assertTrue(t, t.indexOf("\nL\n") < t.indexOf("李四") && t.indexOf("李四") < t.indexOf("\nZ\n") && t.indexOf("\nZ\n") < t.indexOf("张三"));
		// Four entries: the headings L and Z and the two contacts. The contact with an empty
		// number is not listed.
		assertEquals(4, list.info.length());
		int h = list.getHeaderViewsCount();
		// h+1 is 李四 under heading L, and h+3 is 张三 under heading Z.
		list.performItemClick(null, h + 1, 0);
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = next(a);
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(lee[0], i.getStringExtra("friendid"));
		assertEquals("txl", i.getStringExtra("method"));
		list.performItemClick(null, h + 3, 0);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("邀请好友", shadowOf(d).getTitle().toString());
		assertEquals("该号码还没有注册，是否发短信邀请？", shadowOf(d).getMessage().toString());
		// Confirming the invite must start an SMSTO intent to the number, with a body that links
		// to dingwei.apk.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		text(a);
		i = next(a);
		assertEquals(Intent.ACTION_SENDTO, i.getAction());
		assertEquals("smsto:13800000000", i.getDataString());
		assertTrue(i.getStringExtra("sms_body").contains("/dingwei.apk"));
	}
}
