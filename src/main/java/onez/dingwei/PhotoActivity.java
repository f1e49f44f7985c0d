package onez.dingwei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import java.util.ArrayList;

import onez.common.Onez;
import onez.widget.AdPageAdapter;

/**
 * Shows the images added with addimage, one a page: init(), addimage(...), then show(context, title),
 * or show(context, title, current) to open on image number current (from 0).
 */
public class PhotoActivity extends Activity {
	private static ArrayList<String[]> images = new ArrayList<String[]>();
	private static String title = "";
	private static int current = 0;
	private TextView titleText;

	public static void init() {
		images.clear();
		title = "";
		current = 0;
	}

	/* isurl: url is a web address, otherwise a local file path */
	public static void addimage(String title, String url, boolean isurl) {
		images.add(new String[] { title, url, isurl ? "1" : "0" });
	}

	public static void show(Context context, String title, int current) {
		PhotoActivity.current = current;
		show(context, title);
	}

	public static void show(Context context, String title) {
		PhotoActivity.title = title;
		Intent intent = new Intent(context, PhotoActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_image_view);

		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleText = (TextView) findViewById(R.id.common_imageview_title);
		ViewPager viewPager = (ViewPager) findViewById(R.id.common_imageview_imageControl1);
		ArrayList<View> pageViews = new ArrayList<View>();
		for (int i = 0; i < images.size(); i++) {
			String[] item = images.get(i);
			ImageView img = new ImageView(this);
			img.setScaleType(ScaleType.FIT_CENTER);
			if (item[2].equals("1")) {
				Onez.SetImageUrl(img, item[1]);
			} else {
				img.setImageBitmap(BitmapFactory.decodeFile(item[1]));
			}
			pageViews.add(img);
		}
		viewPager.setAdapter(new AdPageAdapter(pageViews));
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			public void onPageSelected(int pos) {
				showTitle(pos);
			}
		});
		viewPager.setCurrentItem(current);
		showTitle(current);
	}

	private void showTitle(int pos) {
		String t = title;
		if (pos < images.size() && !images.get(pos)[0].equals("")) t = images.get(pos)[0];
		if (images.size() > 1) t += " (" + (pos + 1) + "/" + images.size() + ")";
		titleText.setText(t);
	}
}
