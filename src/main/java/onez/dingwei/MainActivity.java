package onez.dingwei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import onez.api.Gps;
import onez.api.Sound;
import onez.common.DownApk;
import onez.common.Onez;
import onez.widget.OnezPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The home page: the server page "home". Also turns push texts into the app's broadcasts.
 */
public class MainActivity extends PageActivity {
	public static Activity win;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent.getStringExtra("action") == null) intent.putExtra("action", "home");
		super.onCreate(savedInstanceState);
		win = this;
		if (Onez.mSharedPreferences.getBoolean("gps", true)) {
			Gps.start(Onez.context, null, false);
		}
		if (!Onez.updateMsg.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(Onez.updateMsg);
			builder.setTitle("发现新版本");
			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DownApk.CheckApk(MainActivity.this, Onez.apkUrl);
				}
			});
			builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	/* 推送的透传消息 */
	public static void GetMessage(Context context, String str) {
		try {
			JSONObject json = new JSONObject(str);
			String type = Onez.getStr(json, "type");
			if (type.equals("dialog")) {
				Intent intent = new Intent(DialogActivity.MESSAGE_RECEIVED_ACTION);
				intent.putExtra("userid", Onez.getStr(json, "userid"));
				context.sendBroadcast(intent);
				Sound.play(Sound.NEW_MSG);
			} else if (type.equals("gps")) {
				Intent intent = new Intent(ViewUserActivity.MESSAGE_RECEIVED_ACTION);
				intent.putExtra("userid", Onez.getStr(json, "userid"));
				intent.putExtra("lat", Onez.str2double(Onez.getStr(json, "lat")));
				intent.putExtra("lng", Onez.str2double(Onez.getStr(json, "lng")));
				context.sendBroadcast(intent);
			} else if (type.equals("close") || type.equals("update")) {
				OnezPage.Event(context, json.put("event", type));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
