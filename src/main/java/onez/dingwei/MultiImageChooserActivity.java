package onez.dingwei;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import onez.common.Onez;

/**
 * Picks up to MAX_IMAGES pictures from the device's images. Returns RESULT_OK with
 * "MULTIPLEFILENAMES": file:// URIs of copies under Onez.DataPath, scaled to WIDTH x HEIGHT when
 * both are above 0 and saved as JPEG at QUALITY.
 */
public class MultiImageChooserActivity extends Activity {
	public static final String MAX_IMAGES = "MAX_IMAGES";
	public static final String WIDTH = "WIDTH";
	public static final String HEIGHT = "HEIGHT";
	public static final String QUALITY = "QUALITY";
	private int maxImages, width, height, quality;
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> selected = new ArrayList<String>();
	private BaseAdapter adapter;
	private int cellSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.multiselectorgrid);

		Intent intent = getIntent();
		maxImages = intent.getIntExtra(MAX_IMAGES, 1);
		width = intent.getIntExtra(WIDTH, 0);
		height = intent.getIntExtra(HEIGHT, 0);
		quality = intent.getIntExtra(QUALITY, 100);

		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		Button headerRight = (Button) findViewById(R.id.headerRight);
		headerRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				done();
			}
		});

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}

		cellSize = getResources().getDisplayMetrics().widthPixels / 3;
		GridView gridview = (GridView) findViewById(R.id.gridview);
		adapter = new BaseAdapter() {
			public int getCount() {
				return paths.size();
			}

			public Object getItem(int position) {
				return paths.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView img = (ImageView) convertView;
				if (img == null) {
					img = new ImageView(MultiImageChooserActivity.this);
					img.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
					img.setScaleType(ScaleType.CENTER_CROP);
				}
				String path = paths.get(position);
				img.setImageBitmap(load(path, cellSize, cellSize));
				if (selected.contains(path)) {
					img.setColorFilter(0x883399FF);
				} else {
					img.clearColorFilter();
				}
				return img;
			}
		};
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = paths.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (selected.size() >= maxImages) {
					Toast.makeText(MultiImageChooserActivity.this, "最多只能选择" + maxImages + "张图片", Toast.LENGTH_SHORT).show();
				} else {
					selected.add(path);
				}
				adapter.notifyDataSetChanged();
			}
		});
	}

	/* 读取图片,缩小到不小于 w x h */
	private static Bitmap load(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		if (w > 0 && h > 0) {
			while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private void done() {
		ArrayList<String> fileNames = new ArrayList<String>();
		for (int i = 0; i < selected.size(); i++) {
			Bitmap bitmap = load(selected.get(i), width, height);
			if (bitmap == null) continue;
			if (width > 0 && height > 0) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			File file = new File(Onez.DataPath + Onez.Random() + ".jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				out.close();
				fileNames.add(Uri.fromFile(file).toString());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent data = new Intent();
		data.putStringArrayListExtra("MULTIPLEFILENAMES", fileNames);
		setResult(RESULT_OK, data);
		finish();
	}
}
