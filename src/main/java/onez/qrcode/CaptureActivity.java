/*
 * Has no layout of its own. onCreate tells the camera app to write its picture to a new file under
 * Onez.DataPath, and onActivityResult reads that file, deletes it, and then either opens the
 * friend page or shows a toast before finishing. photoFile links the two calls, so it must be set
 * before the capture intent goes out. decode first reads only the image size, then loads the image
 * downsampled and passes its pixels to ZXing's QR reader with TRY_HARDER.
 */
package onez.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import onez.common.Onez;
import onez.dingwei.FindfriendActivity;

/**
 * 扫一扫: takes a picture with the camera, reads the QR code in it and opens FindfriendActivity
 * with the code's text as "token".
 */
public class CaptureActivity extends Activity {
	private static final int PHOTO_REQUEST_CODE = 1;
	private String photoFile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		photoFile = Onez.DataPath + Onez.Random() + ".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoFile)));
		startActivityForResult(intent, PHOTO_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String text = null;
		// The result code is not checked; only whether the file exists decides, so a missing file
		// falls through to the toast.
		if (requestCode == PHOTO_REQUEST_CODE && new File(photoFile).exists()) {
			text = decode(photoFile);
			// The picture is deleted after decoding, whether or not a code was found.
			new File(photoFile).delete();
		}
		if (text == null) {
			Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, FindfriendActivity.class);
			intent.putExtra("token", text);
			startActivity(intent);
		}
		// Finishes on every path, so going back from the friend page does not return here.
		finish();
	}

	/* 识别图片中的二维码,没有则返回null */
	private String decode(String file) {
		// Camera pictures are large; read them at no more than about 1600 pixels a side.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, opts);
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / sample > 1600) sample *= 2;
		// New options, so inJustDecodeBounds is false again and the second call really decodes.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file, opts);
		// decodeFile gives null for a file it cannot read as an image.
		if (bitmap == null) return null;
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Recycled after its pixels are copied, since ZXing works from the int array only.
		bitmap.recycle();
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
