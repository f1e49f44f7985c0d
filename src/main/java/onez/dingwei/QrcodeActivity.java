/*
 * Builds the page once in onCreate: a window without a title bar, a back button that only
 * finishes, the id line, and a square image that ZXing encodes from Onez.uid and that is copied
 * into a bitmap one pixel at a time.
 */
package onez.dingwei;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import onez.common.Onez;

/**
 * My QR code: the user's id as text and as a QR code that CaptureActivity reads.
 */
public class QrcodeActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.page_qrcode);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		TextView myuid = (TextView) findViewById(R.id.myuid);
		myuid.setText("你的ID是:"+Onez.uid);
		ImageView qrcode = (ImageView) findViewById(R.id.qrcode);
		int size = Onez.dip2px(this, 200);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(Onez.uid, BarcodeFormat.QR_CODE, size, size);
			// The loops use the matrix's own size rather than size, so the bitmap always matches
			// what the writer returns.
			int w = matrix.getWidth(), h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Row-major index: with w = 400, the cell at x 3, y 2 lands at 2*400+3 = 803.
					pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			qrcode.setImageBitmap(bitmap);
		} catch (WriterException e) {
			// On an encoding failure the image view stays empty and the page still opens.
			e.printStackTrace();
		}
	}
}
