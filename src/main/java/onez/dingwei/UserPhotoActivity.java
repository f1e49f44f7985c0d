/*
 * Shows a photo page whose content is loaded by a Photo view, and lets the user add images from
 * the camera or from MultiImageChooserActivity, uploading each one to the server. The Photo view
 * reports page data back through pageHandler, which sets the title and shows or hides both add
 * buttons. Choices come back through onActivityResult, which passes each file path to Upload.
 * Upload shows progress in the shared Loading indicator and, on a success reply, reloads the Photo
 * view. The optional "action" extra sets both the view's action and the submit action in the
 * upload URL.
 */
package onez.dingwei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.UploadData;
import onez.widget.Photo;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class UserPhotoActivity extends Activity {

	private ViewGroup main;
	private LayoutInflater inflater;
	private Context context;
	private Photo photo;
	public TextView Ti;
	public ImageButton btn_photo;
	public ImageButton btn_picture;
	/**
	 * Path the camera is asked to write to; it is kept in a field because the capture result
	 * arrives later in onActivityResult, which reads the file from here.
	 */
	private String photoFile = "";
	private ProgressDialog progressDialog;
	private final static int PHOTO_REQUEST_CODE = 1;
	private final static int PICTURE_REQUEST_CODE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_photo, null);
		setContentView(main);
		photo = (Photo) findViewById(R.id.onezphoto);
		// Set before reload is called, so pageHandler is already in place when the view reports
		// its data.
		photo.pageHandler = pageHandler;
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getStringExtra("action");
			if (action != null) {
				// Without the extra, photo.action keeps whatever value the view already holds, and
				// Upload builds its URL from that same value.
				photo.action = action;
			}
		}
		photo.reload();
		Ti = (TextView) findViewById(R.id.Ti);
		Ti.setText("正在读取");

		//返回
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		btn_photo = (ImageButton) findViewById(R.id.camera);
		btn_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Each capture gets a fresh random file name under Onez.DataPath.
				photoFile = Onez.DataPath + Onez.Random() + ".jpg";
				File out = new File(photoFile);
				Uri uri = Uri.fromFile(out);
				imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(imageCaptureIntent, PHOTO_REQUEST_CODE);
			}
		});
		btn_picture = (ImageButton) findViewById(R.id.photo);
		btn_picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserPhotoActivity.this, MultiImageChooserActivity.class);
				// Limits the chooser to a single image, though its result is still handled as a
				// list in onActivityResult.
				int MAX_IMAGES = 1;
				int WIDTH = 0;
				int HEIGHT = 0;
				int QUALITY = 100;
				intent.putExtra("MAX_IMAGES", MAX_IMAGES);
				intent.putExtra("WIDTH", WIDTH);
				intent.putExtra("HEIGHT", HEIGHT);
				intent.putExtra("QUALITY", QUALITY);
				startActivityForResult(intent, PICTURE_REQUEST_CODE);
			}
		});
	}

	protected void onDestroy() {
		// Clears the loading indicator in case an upload is still running when the page closes.
		Loading.hide();
		super.onDestroy();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "requestCode:" + requestCode + ", resultCode:" + resultCode);
		// The camera branch ignores resultCode and uploads only if the target file now exists, so
		// a capture that wrote nothing uploads nothing.
		if (requestCode == PHOTO_REQUEST_CODE) {
			String filename = photoFile;
			Log.d("PHOTO_REQUEST_CODE", filename);
			File file = new File(filename);
			if (!file.exists()) {
				return;
			}
			Upload(filename);
		} else if (requestCode == PICTURE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				ArrayList<String> fileNames = data.getStringArrayListExtra("MULTIPLEFILENAMES");
				// Each returned entry is a URI string turned into a File; an entry that fails to
				// parse is logged and skipped while the rest still upload.
				for (int i = 0; i < fileNames.size(); i++) {
					URI uri;
					try {
						uri = new URI(fileNames.get(i));
						File file = new File(uri);
						Upload(file.getAbsolutePath());
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty message dismisses the current dialog, so one must be showing at that point. Any
	 * other message opens a new cancellable dialog with that text, in place of one still showing.
	 */
	public void Tip(String msg) {
		if (msg.equals("")) {
			progressDialog.dismiss();
			progressDialog = null;
		} else {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(msg);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {

				}
			});
			progressDialog.show();
		}
	}

	@SuppressLint("NewApi")
	private void Upload(String filename) {
		Loading.show(main, inflater, "正在上传图片...");
		// The URL is stored in the shared Onez.uploadUrl before the task starts; for example,
		// action "avatar" gives ...&action=submit-avatar&type=upload&udid=...
		Onez.uploadUrl = Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=submit-" + photo.action + "&type=upload&udid=" + Onez.udid;
		new UploadData(new Handler() {
			public void handleMessage(Message msg) {
				// A what of 1 carries an integer progress percent shown in the loading text; a
				// what of 2 ends the upload with the reply string in "data".
				if (msg.what == 1) {
					int p = msg.getData().getInt("progress");
					Loading.text("正在上传图片..." + p + "%");
				} else if (msg.what == 2) {
					Loading.hide();
					String data = msg.getData().getString("data");
					// A JSON reply with "success" is toasted and reloads the Photo view, while
					// "error" is only toasted. A reply that isn't JSON is toasted raw, and an
					// empty or missing reply shows the failure text.
					if (data != null && !data.equals("")) {
						try {
							JSONObject json = new JSONObject(data);
							if (json.has("success")) {
								Toast.makeText(context, json.getString("success"), Toast.LENGTH_SHORT).show();
								photo.reload();
							} else if (json.has("error")) {
								Toast.makeText(context, json.getString("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "上传失败" + data, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}).execute(filename);
	}

	private Handler pageHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject json = (JSONObject) msg.obj;
			String upload = Onez.getStr(json, "upload");
			Ti.setText(Onez.getStr(json, "title"));
			// Only the exact string "1" shows both add buttons; any other value, including a
			// missing one, hides them.
			if (upload.equals("1")) {
				btn_photo.setVisibility(View.VISIBLE);
				btn_picture.setVisibility(View.VISIBLE);
			} else {
				btn_photo.setVisibility(View.GONE);
				btn_picture.setVisibility(View.GONE);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
