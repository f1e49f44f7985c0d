/*
 * Settings screen with a GPS toggle and a logout button. The toggle's handler receives a Boolean
 * and starts or stops Gps. Logout removes the stored uid and profile, opens LoginActivity, and
 * closes both this screen and the main screen held in MainActivity.win.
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

import onez.api.Gps;
import onez.common.Onez;
import onez.widget.Switch;

public class SettingActivity extends Activity{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inflater = getLayoutInflater();
        context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_setting, null);
		setContentView(main);
		
		Switch gps = (Switch)findViewById(R.id.gps);
		gps.init("gps", true, new Handler(){
			public void handleMessage(Message msg) {
				// msg.obj is unboxed to a primitive, so a message without a Boolean in obj throws.
				Boolean is = (Boolean)msg.obj;
				if (is) {
					Gps.start(Onez.context,null, true);
				}else{
					Gps.stop();
				}
			}
		});
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		Button logout = (Button)findViewById(R.id.logout);
		logout.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// An empty uid is one of the two values, with "0", that SplashActivity.startMain
				// treats as logged out.
				Onez.uid = "";
				Onez.editor.remove("uid");
				Onez.editor.remove("nickname");
				Onez.editor.remove("avatar");
				Onez.editor.remove("sign");
				Onez.editor.commit();
				Intent intent = new Intent(SettingActivity.this ,LoginActivity.class);
				startActivity(intent);
				finish();
				// Also closes the main screen through its static reference, so going back from the
				// login screen does not reach the logged-in main view.
				MainActivity.win.finish();
				Gps.stop();
			}
		});
	} 
}
