/*
 * Sends a friend-verification request to the server, with a note typed by the user, for the
 * userid, token and method passed in the starting intent. The search button submits the note. The
 * reply either closes the page with a success toast or shows an error. The back button reopens
 * FriendlistActivity with the same token and method.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyfriendActivity extends Activity {

	private ViewGroup main;
	private LayoutInflater inflater;
	private Context context;
	private EditText input_readme;
	private String userid = "";
	private String token = "";
	private String method = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_verifyfriend, null);
		setContentView(main);
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				// Back reopens the friend list rather than only finishing, passing along the token
				// and method this page received.
				Intent intent = new Intent(VerifyfriendActivity.this, FriendlistActivity.class);
				intent.putExtra("token", token);
				intent.putExtra("method", method);
				startActivity(intent);
				finish();
			}
		});
		input_readme = (EditText) findViewById(R.id.readme);
		Button search = (Button) findViewById(R.id.search);
		search.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View view) {
				verifyfriend_onSubmit("search");
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			userid = intent.getStringExtra("userid");
			token = intent.getStringExtra("token");
			// userid and token are required, and method is checked only once both exist; any
			// missing value closes the page.
			if (userid == null || token == null) {
				finish();
			} else {
				method = intent.getStringExtra("method");
				if (method == null) {
					finish();
				}
			}
		}
	}

	protected void onDestroy() {
		Loading.hide();
		super.onDestroy();
	}

	private void verifyfriend_onSubmit(String token) {
		String val_readme = input_readme.getText().toString();
		Loading.show(main, inflater);
		RemoteData remote = new RemoteData();
		// Only the note is URL-encoded; method and userid go into the query as they are. A what of
		// 2 carries the reply bytes, and a what of 3 signals a connection failure.
		remote.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=submit-verifyfriend" + "&readme=" + Onez.UrlEncode(val_readme) + "&method=" + method + "&userid=" + userid + "&udid=" + Onez.udid, new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					Loading.hide();
					// The reply bytes are decoded with the platform default charset.
					String data = new String(msg.getData().getByteArray("data"));
					try {
						JSONObject json = new JSONObject(data);
						if (json.has("success")) {
							Toast.makeText(context, json.getString("success"), Toast.LENGTH_SHORT).show();
							// On success the page just closes, without reopening the friend list
							// as the back button does.
							finish();
						} else if (json.has("error")) {
							Toast.makeText(context, json.getString("error"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 3) {
					Loading.hide();
					Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
