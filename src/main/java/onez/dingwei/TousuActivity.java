/*
 * Form that sends one block of text to the server. It rejects empty input, shows a loading
 * overlay, and puts the URL-encoded text and udid in the request URL. On success the screen closes
 * without a message. A server "error" value is shown as a toast, as is a reply that is not JSON,
 * and a connection failure shows a retry notice.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.Context;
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

public class TousuActivity extends Activity{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	private EditText input_content;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_tousu, null);
		setContentView(main);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		input_content = (EditText) findViewById(R.id.content);
		Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				tousu_onSubmit("submit");
			}
		});
	}
	
	/**
	 * Only an empty string is rejected; whitespace-only text passes and is sent.
	 */
	private void tousu_onSubmit(String token) {
		
		String val_content = input_content.getText().toString();
		
		if(val_content.equals("")){
			Toast.makeText(context,"内容不能为空",Toast.LENGTH_SHORT).show();
		}else{
			Loading.show(main, inflater);
			RemoteData remote = new RemoteData();
			
			// Unlike the registration form, the text travels in the query string rather than as a
			// separate body argument, so longer content makes a longer URL.
			remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-tousu&content="+Onez.UrlEncode(val_content)+"&udid="+Onez.udid,new Handler(){
				public void handleMessage(Message msg) {
					if (msg.what == 2) {
						Loading.hide();
						Bundle bundle = msg.getData();
						String data = new String(bundle.getByteArray("data"));
						try {
							JSONObject json = new JSONObject(data);
							// A reply without "success" or "error" only hides the loader and
							// leaves the text in place for another try.
							if (json.has("success")){
								
								finish();
								
							}else if(json.has("error")){
								Toast.makeText(context,json.getString("error"),Toast.LENGTH_SHORT).show();
							}
							
						} catch (JSONException e){
							// The raw reply is shown so a non-JSON server response is still
							// visible.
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
		// Hides the loading overlay if the screen is destroyed while a submission is pending.
		Loading.hide();
		super.onDestroy();
	}
}
