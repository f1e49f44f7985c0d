/*
 * Tests UserPhotoActivity. For the user's own album, photos are uploaded from the camera and from
 * the picker and opened in PhotoActivity. For another user's album, the upload buttons are hidden.
 */
package onez.dingwei;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import onez.common.Onez;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PhotoTest extends Harness {
	static void png(File f) throws Exception {
		// Writes a real 20×20 PNG so that the file decodes when uploaded.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	@Test
	public void ownPhotosUploadFromCameraAndPickerAndOpenInTheViewer() throws Exception {
		signIn(newUser("摄影师"));
		UserPhotoActivity p = start(UserPhotoActivity.class);
		GridView grid = p.findViewById(R.id.gridview);
		waitUntil(() -> text(p).contains("我的相册"));
		assertEquals(View.VISIBLE, p.btn_photo.getVisibility());
		p.btn_photo.performClick();
		// A cancelled camera result must start no upload.
		shadowOf(p).receiveResult(next(p), Activity.RESULT_CANCELED, null);
		assertFalse(text(p).contains("正在上传"));
		p.btn_photo.performClick();
		Intent cam = next(p);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// Acts as the camera app by writing an image to the path given in EXTRA_OUTPUT.
		png(new File(((Uri) cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
		waitUntil(() -> grid.getAdapter().getCount() == 1);
		assertEquals("上传成功", toast());
		p.btn_picture.performClick();
		Intent pick = next(p);
		assertEquals(MultiImageChooserActivity.class.getName(), pick.getComponent().getClassName());
		File f = new File(Onez.DataPath, "picked.png");
		png(f);
		ArrayList<String> names = new ArrayList<String>(List.of(Uri.fromFile(f).toString()));
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("MULTIPLEFILENAMES", names));
		waitUntil(() -> grid.getAdapter().getCount() == 2);
		assertTrue(((String) grid.getAdapter().getItem(0)).endsWith(".png"));
		assertTrue(((String) grid.getAdapter().getItem(1)).endsWith(".jpg"));
		// Tapping position 1 opens the viewer on that photo, so its title reads 2/2 and the pager
		// starts at index 1.
		shadowOf(grid).performItemClick(1);
		PhotoActivity v = Robolectric.buildActivity(PhotoActivity.class, next(p)).setup().get();
		assertTrue(text(v).contains("我的相册 (2/2)"));
		ViewPager pager = v.findViewById(R.id.common_imageview_imageControl1);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void someoneElsesPhotosHaveNoUploadButtons() {
		String[] owner = newUser("主人家");
		signIn(newUser("客人"));
		// An action naming another user's id opens that user's album, where both upload buttons
		// are GONE.
		UserPhotoActivity p = start(UserPhotoActivity.class, "action", "photo&userid=" + owner[0]);
		waitUntil(() -> text(p).contains("主人家的相册"));
		assertEquals(View.GONE, p.btn_photo.getVisibility());
		assertEquals(View.GONE, p.btn_picture.getVisibility());
	}
}
