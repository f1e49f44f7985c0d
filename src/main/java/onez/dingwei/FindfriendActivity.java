/*
 * Shows a search screen for finding friends, plus rows that open the radar, QR scanner, contacts
 * and own-QR screens. The search button sends the keyword to the server's submit-findfriend
 * action. A successful reply first saves the settings it lists, then opens FriendlistActivity with
 * the returned token and method "find". A caller may pass a "token" extra, which fills the keyword
 * box but does not start a search.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import onez.common.Onez;
import onez.common.RemoteData;
import onez.qrcode.CaptureActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class FindfriendActivity extends Activity{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	/**
	 * Keyword box, read on each submit and prefilled from the "token" extra at the end of
	 * onCreate.
	 */
	private EditText input_usr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, since Android rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_findfriend, null);
		setContentView(main);
		/* header */
		Button headerLeft = (Button)findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		}); 
		input_usr=(EditText)findViewById(R.id.usr);
		Button search=(Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The search button is the only path to a submit; the keyword is read at click
				// time, not when the listener is set.
				findfriend_onSubmit("search");
			}
		});
		RelativeLayout list_pictext2_57 = (RelativeLayout)findViewById(R.id.list_pictext2_57);
		list_pictext2_57.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FindfriendActivity.this, RadarActivity.class);
				startActivity(intent);	
			}
		});
		RelativeLayout list_pictext2_58 = (RelativeLayout)findViewById(R.id.list_pictext2_58);
		list_pictext2_58.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FindfriendActivity.this, CaptureActivity.class);
				// The scanner is started for a result with request code 1, unlike the other rows,
				// which just start their screen.
				startActivityForResult(intent, 1);	
			}
		});
		RelativeLayout list_pictext2_59 = (RelativeLayout)findViewById(R.id.list_pictext2_59);
		list_pictext2_59.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FindfriendActivity.this, MytxlActivity.class);
				startActivity(intent);	
			}
		});
		TextView myuid=(TextView)findViewById(R.id.myuid);
		// Both this label and the QR image next to it open QrcodeActivity, so either can be
		// tapped.
		myuid.setText("你的ID是:"+Onez.uid);
		myuid.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FindfriendActivity.this, QrcodeActivity.class);
				startActivity(intent);	
			}
		});
		ImageView qrcode=(ImageView)findViewById(R.id.qrcode);
		qrcode.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(FindfriendActivity.this, QrcodeActivity.class);
				startActivity(intent);	
			}
		});
		
		Intent intent=getIntent();
		if(intent!=null){
			String token =intent.getStringExtra("token");
			// Only prefills the box; the user still has to press search.
			if(token!=null)input_usr.setText(token);
		}
	}
	

	/**
	 * Sends nothing when the box is exactly empty; there is no trim, so a keyword of a single
	 * space is URL-encoded and sent.
	 */
	private void findfriend_onSubmit(String action) {
		String val_usr = input_usr.getText().toString();
		if(val_usr.equals("")){
			Toast.makeText(context, "关键词不能为空", Toast.LENGTH_SHORT).show();
		}else{
			RemoteData remote = new RemoteData();
			// The Handler is created on the UI thread during a click, so handleMessage runs there
			// and may show toasts and start activities. Code 2 carries the reply bytes and code 3
			// is a network failure; other codes are ignored.
			remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-findfriend&usr="+Onez.UrlEncode(val_usr)+"&udid="+Onez.udid, new Handler(){
				@Override
				public void handleMessage(Message msg) {
		        	if(msg.what ==2){
		        		// Decodes with the platform default charset.
		        		String data =new String(msg.getData().getByteArray("data"));
		        		try {
							JSONObject json = new JSONObject(data);
							// "success" is checked first, so a reply with both keys is treated as
							// a success.
							if(json.has("success")){
								String setting = Onez.getStr(json, "setting");
								if(!setting.equals("")){
									// "setting" is a comma-separated list of keys, e.g. "a,b"
									// stores the reply's "a" and "b" values under the same
									// preference names.
									String[] settings = setting.split(",");
									for(int i=0;i<settings.length;i++){
										Onez.editor.putString(settings[i], Onez.getStr(json, settings[i]));
									}
									// One commit after the loop writes all keys together,
									// synchronously.
									Onez.editor.commit();
								}
								// FriendlistActivity finishes at once without both the token and
								// method extras, so both are always set here.
								Intent intent = new Intent(FindfriendActivity.this,FriendlistActivity.class);
								intent.putExtra("token", Onez.getStr(json, "token"));
								intent.putExtra("method", "find");
								startActivity(intent);	
							}else if(json.has("error")){
								/*错误信息*/
								Toast.makeText(FindfriendActivity.this.context, json.getString("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not valid JSON is shown raw in a toast.
							Toast.makeText(FindfriendActivity.this.context, data, Toast.LENGTH_SHORT).show();
						}  
		        	} else if(msg.what==3){
		        		/*处理网络连接失败*/
		        		Toast.makeText(FindfriendActivity.this.context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
		        	}
				}
			});
		}
	}
}
