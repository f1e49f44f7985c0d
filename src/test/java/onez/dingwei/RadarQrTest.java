/*
 * Checks the radar list of nearby users and both QR paths. The app's own-ID code is decoded back
 * with ZXing. The scanner is fed a camera picture written to the file it asked for. Onez.lat and
 * Onez.lng are static and shared across tests, so noFix clears them after each one.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import onez.common.Onez;
import onez.qrcode.CaptureActivity;
import onez.widget.OnezListView;

import org.junit.After;
import org.junit.Test;

public class RadarQrTest extends Harness {
	@After
	public void noFix() {
		Onez.lat = Onez.lng = 0;
	}

	@Test
	public void radarListsPeopleWithin5kmNearestFirst() {
		String[] me = newUser("雷达主"), mid = newUser("两公里"), near = newUser("三百米"), far = newUser("六公里");
		// All four users share longitude 151.21, so each distance comes from latitude alone:
		// 0.003° is about 334 m and 0.02° about 2.2 km. The 0.05° user is about 5.6 km away,
		// outside the 5 km radius the assertions expect.
		call(me[1], "action=gps&lat=-33.86&lng=151.21");
		call(mid[1], "action=gps&lat=-33.88&lng=151.21");
		call(near[1], "action=gps&lat=-33.863&lng=151.21");
		call(far[1], "action=gps&lat=-33.91&lng=151.21");
		signIn(me);
		// The local position is set to the same point that me uploaded to the server.
		Onez.lat = -33.86;
		Onez.lng = 151.21;
		RadarActivity r = start(RadarActivity.class);
		waitUntil(() -> text(r).contains("两公里"));
		String t = text(r);
		assertTrue(t, t.contains("附近的人") && t.indexOf("三百米") < t.indexOf("两公里"));
		assertFalse(t.contains("六公里"));
		OnezListView list = r.findViewById(R.id.list_onezlistview);
		// Position getHeaderViewsCount() is the first data row after any header views, which must
		// be the nearest user, near.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = next(r);
		assertEquals(ViewUserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(near[0], i.getStringExtra("friendid"));
	}

	@Test
	public void myQrCodeShowsTheIdAndEncodesIt() throws Exception {
		String[] u = newUser("码主");
		signIn(u);
		QrcodeActivity q = start(QrcodeActivity.class);
		assertTrue(text(q).contains("你的ID是:" + u[0]));
		Bitmap bm = ((BitmapDrawable) ((ImageView) q.findViewById(R.id.qrcode)).getDrawable()).getBitmap();
		int w = bm.getWidth(), h = bm.getHeight();
		int[] px = new int[w * h];
		bm.getPixels(px, 0, w, 0, 0, w, h);
		// The ARGB pixels go into ZXing's luminance source for decoding, and the payload must
		// equal the user id exactly.
		assertEquals(u[0], new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText());
	}

	/** Starts the scanner, "takes" a picture (a QR code of text, or a blank one) and returns the scanner. */
	static CaptureActivity scan(String text) throws Exception {
		CaptureActivity c = start(CaptureActivity.class);
		Intent cam = next(c);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The file is the path the scanner put in EXTRA_OUTPUT, and the scanner reads the picture
		// from there once the result arrives.
		File out = new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		BufferedImage img = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		// A null text leaves the matrix null, so every pixel is white and the picture holds no
		// code.
		BitMatrix m = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++) img.setRGB(x, y, m != null && m.get(x, y) ? 0 : 0xffffff);
		ImageIO.write(img, "png", out);
		// RESULT_OK with no data intent is returned, as from a camera app that only writes the
		// file.
		shadowOf(c).receiveResult(cam, Activity.RESULT_OK, null);
		assertTrue(c.isFinishing());
		return c;
	}

	@Test
	public void scanningAFriendsCodeOpensFindFriendWithIt() throws Exception {
		String uid = newUser("被扫")[0];
		CaptureActivity c = scan(uid);
		Intent i = next(c);
		assertEquals(FindfriendActivity.class.getName(), i.getComponent().getClassName());
		// The scanned text is handed on unchanged as the token extra.
		assertEquals(uid, i.getStringExtra("token"));
		// A blank picture must give the not-recognised toast and start nothing further.
		c = scan(null);
		assertEquals("未识别到二维码", toast());
		assertNull(next(c));
	}
}
