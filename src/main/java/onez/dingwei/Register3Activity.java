/*
 * Collects a nickname and password for a mobile number handed over by the previous registration
 * screen and posts them to the server. On success it saves the returned uid and profile to shared
 * preferences, registers for push under that uid and opens MainActivity. The header's back button
 * returns to Register1Activity with the same mobile number. A missing intent or a missing "mobile"
 * extra closes the screen.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushManager;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

public class Register3Activity extends Activity{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	private EditText input_usr,input_pwd;
	/**
	 * Replaced in onCreate by the "mobile" extra. It is then sent back to Register1Activity and
	 * appended to the submit URL's query string without URL-encoding.
	 */
	private String mobile ="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or Android throws, because window features are fixed
		// once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_register3, null);
		setContentView(main);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(Register3Activity.this,Register1Activity.class);
				intent.putExtra("mobile", mobile);
				startActivity(intent);
				finish();
			}
		});
		input_usr = (EditText) findViewById(R.id.usr);
		input_pwd = (EditText) findViewById(R.id.pwd);
		Button register = (Button) findViewById(R.id.register);
		register.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				register3_onSubmit("register");
			}
		});
		// Read after both listeners are attached. When the extra is absent, finish() closes the
		// screen, but onCreate still runs to its end.
		Intent intent = getIntent();
		if (intent == null){
			finish();
		}else{
			mobile = intent.getStringExtra("mobile");
			if (mobile == null) finish();
		}
	}
	
	/**
	 * Checks the nickname before the password, so with both fields empty only the nickname toast
	 * appears. Both values are URL-encoded and sent as the second argument to load, while mobile
	 * and udid ride in the query string.
	 */
	private void register3_onSubmit(String token) {
		
		String val_usr = input_usr.getText().toString();
		String val_pwd = input_pwd.getText().toString();
		
		if(val_usr.equals("")){
			Toast.makeText(context,"请填写您的昵称",Toast.LENGTH_SHORT).show();
		}else if(val_pwd.equals("")){
			Toast.makeText(context,"请填写手机登录密码",Toast.LENGTH_SHORT).show();
		}else{
			Loading.show(main, inflater);
			RemoteData remote = new RemoteData();
			
			remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-register3&mobile="+mobile+"&udid="+Onez.udid,"usr="+Onez.UrlEncode(val_usr)+"&pwd="+Onez.UrlEncode(val_pwd),new Handler(){
				public void handleMessage(Message msg) {
					// The no-argument Handler binds to the looper of the clicking thread, the UI
					// thread, so toasts and navigation run there. A what of 2 carries the reply
					// bytes under "data"; a what of 3 signals a failed connection.
					if (msg.what == 2) {
						Loading.hide();
						Bundle bundle = msg.getData();
						String data = new String(bundle.getByteArray("data"));
						try {
							JSONObject json = new JSONObject(data);
							
							// "success" is checked before "error". A reply with neither key only
							// hides the loader and leaves the form in place.
							if (json.has("success")){
							
								Onez.uid=Onez.getStr(json,"uid");
								Onez.editor.putString("uid", Onez.uid);
								
								
								Onez.me.nickname = Onez.getStr(json,"nickname");
								Onez.me.avatar = Onez.getStr(json,"avatar");
								Onez.me.sign = Onez.getStr(json,"sign");
								Onez.editor.putString("nickname",Onez.me.nickname);
								Onez.editor.putString("avatar", Onez.me.avatar);
								Onez.editor.putString("sign", Onez.me.sign);
								
								// Writes uid and profile in one commit before navigating, so
								// SplashActivity.startMain finds a non-zero uid on the next
								// launch.
								Onez.editor.commit();
								XGPushManager.registerPush(getApplicationContext(),Onez.uid);
								Intent intent = new Intent(Register3Activity.this ,MainActivity.class);
								startActivity(intent);
								finish();
							}else if(json.has("error")){
								Toast.makeText(context,json.getString("error"),Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e){
							e.printStackTrace();
							Toast.makeText(context,data,Toast.LENGTH_SHORT).show();
						}
					}else if (msg.what == 3){
						Loading.hide();
						Toast.makeText(context,"网络连接失败,请稍候重试!",Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// Hides the loading overlay in case the screen closes while a request is still pending.
		Loading.hide();
		super.onDestroy();
	}
}
