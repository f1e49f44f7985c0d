/*
 * First step of registration: the user enters a mobile number, which may be prefilled from the
 * "mobile" extra, and it is sent to the submit-register1 action together with the device udid. A
 * success reply moves on to Register3Activity and carries the same number. A loading overlay
 * covers the page while the request runs. It is hidden when a reply arrives, when the network
 * fails and when the activity is destroyed.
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

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

public class Register1Activity extends Activity{
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Root of the inflated page, kept so that Loading.show can lay its overlay over it.
	 */
	private ViewGroup main;
	private EditText input_usr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_register1, null);
		setContentView(main);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Back opens LoginActivity explicitly and finishes, so this page is not left on
				// the stack.
				Intent intent = new Intent(Register1Activity.this,LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		input_usr = (EditText) findViewById(R.id.usr);
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				register1_onSubmit("submit");
			}
		});
		Intent intent = getIntent();
		if (intent != null){
			String mobile = intent.getStringExtra("mobile");
			// Only a present extra overwrites the field; without it the input starts empty.
			if (mobile != null) input_usr.setText(mobile);
		}
	}
	
	private void register1_onSubmit(String token) {
		
		// Trimmed, so an input of only spaces counts as empty and gets the prompt instead of a
		// request.
		final String val_usr = input_usr.getText().toString().trim();
		
		if(val_usr.equals("")){
			Toast.makeText(context,"请填写您的手机号码",Toast.LENGTH_SHORT).show();
		}else{
			Loading.show(main, inflater);
			RemoteData remote = new RemoteData();
			
			// The number is URL-encoded so that characters such as + or spaces survive the query
			// string.
			remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-register1&mobile="+Onez.UrlEncode(val_usr)+"&udid="+Onez.udid,new Handler(){
				public void handleMessage(Message msg) {
					// From RemoteData, what 2 carries the reply body as bytes under "data" and
					// what 3 means the request failed; other messages are ignored here.
					if (msg.what == 2) {
						Loading.hide();
						Bundle bundle = msg.getData();
						String data = new String(bundle.getByteArray("data"));
						try {
							JSONObject json = new JSONObject(data);
							// "success" is tested first, so a reply that holds both keys still
							// moves on.
							if (json.has("success")){
								Intent intent = new Intent(Register1Activity.this ,Register3Activity.class);
								// val_usr is final so that this handler, which runs later, can
								// still read the number that was submitted.
								intent.putExtra("mobile", val_usr);
								startActivity(intent);
								finish();
							}else if(json.has("error")){
								Toast.makeText(context,json.getString("error"),Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e){
							// A reply that is not JSON is shown as it came, in a toast.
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
		// Hidden here too, so the overlay does not outlive the activity when the user leaves
		// during a request.
		Loading.hide();
		super.onDestroy();
	}
}
