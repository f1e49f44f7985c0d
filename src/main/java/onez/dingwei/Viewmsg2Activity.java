/*
 * Shows a message and lets the user answer it with agree or disagree. onCreate shows the "message"
 * extra at once, then requests action viewmsg2 for the id and replaces content and info with the
 * server's values. viewmsg2_onSubmit sends the chosen token for the same id and closes the screen
 * when the server answers with "success". Both requests show Loading over main and hide it on what
 * 2 or 3, and onDestroy hides it as well in case the screen closes while a request is still
 * running.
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
import android.widget.TextView;
import android.widget.Toast;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

public class Viewmsg2Activity extends Activity 

{
	private Context context;
	 private LayoutInflater inflater;
	 private ViewGroup main;
	 /**
	  * Set from the intent in onCreate and reused by viewmsg2_onSubmit; it stays "" when there is
	  * no intent.
	  */
	 private String id="";
	 
	@Override  
	 public void onCreate(Bundle savedInstanceState) {  
	     super.onCreate(savedInstanceState);  
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     inflater = getLayoutInflater();
	     context=this;
	     main = (ViewGroup) inflater.inflate(R.layout.page_viewmsg2, null);
	 			 
	     setContentView(main);
	     
        
        //返回键
        Button headerLeft = (Button) findViewById(R.id.headerLeft);
        headerLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	Viewmsg2Activity.this.finish();                	
            }
        });
        // Both buttons use the same submit path and differ only in the token they send, "agree" or
        // "disagree".
        Button agree = (Button) findViewById(R.id.agree);
        agree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {  
            	viewmsg2_onSubmit("agree");    	
                	
            }
        });
        Button disagree = (Button) findViewById(R.id.disagree);
        disagree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	viewmsg2_onSubmit("disagree");    	
            }
        });
        
      //读取保存的内容
      	TextView content = (TextView) findViewById(R.id.content);
    	String warn ="";   
      	
    	 Intent intent = getIntent();  
         if (intent != null) { 
         	warn=intent.getStringExtra("message");
         	id=intent.getStringExtra("id");
         	// The extra's text fills the screen while the request runs; the response then
         	// overwrites it.
         	if (warn!=null) {				
         	
         		//赋值内容
         		content.setText(warn);
         	}
         	//读取数据
 		Loading.show(main, inflater);
 		RemoteData remote=new RemoteData();
 		// A message with what 2 carries the response bytes under "data", and what 3 means the
 		// request failed.
 		remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=viewmsg2&id="+id+"&udid="+Onez.udid, new Handler(){

 			@Override
 		public void handleMessage(Message msg) {
 			
 			if (msg.what==2) {
 				Loading.hide();
 				
 				String jsontext=new String(msg.getData().getByteArray("data"));  
 				//查看结果集...    	 				
 				try {
 					JSONObject json =new JSONObject(jsontext);	
 					
 					//赋值内容
 			        TextView content = (TextView) findViewById(R.id.content);
 			        content.setText(Onez.getStr(json,"message"));
 			        
 			        //赋值信息
 			        TextView info = (TextView) findViewById(R.id.info);
 			        info.setText(Onez.getStr(json,"info"));
 					
 					
 					
 				} catch (JSONException e) {
 					// An unparsable response is shown raw as a toast, so the server's text still
 					// reaches the user.
 					e.printStackTrace();
 					Toast.makeText(context, jsontext, Toast.LENGTH_SHORT).show();
 				}
 			}
 			else if (msg.what==3) {
 				Loading.hide();
 				Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show(); 
 				 return;
 			}
 		}});
         	
         }
	   
        
   
   
        
 } 

	/**
	 * 提交
	 */
   private void viewmsg2_onSubmit(String token)
	{
   	Loading.show(main, inflater);
   	RemoteData remote=new RemoteData();
   	// The token is added to the query next to id, so the server receives the answer for the same
   	// message that was loaded.
   	remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-viewmsg2&id="+id+"&token="+token+"&udid="+Onez.udid, new Handler(){
			@Override
		public void handleMessage(Message msg)
		{
			if (msg.what==2) {
				Loading.hide();
				String jsontext=new String(msg.getData().getByteArray("data"));  
				//查看结果集...    	 				
				try {
					JSONObject json =new JSONObject(jsontext);
					// Only "success" closes the activity; "error" keeps the screen open so the
					// user can answer again, and a reply with neither key only hides Loading.
					if (json.has("success")) {
						
						Toast.makeText(context, json.getString("success"), Toast.LENGTH_SHORT).show();
						Viewmsg2Activity.this.finish();
					}
					else if (json.has("error")) {
						Toast.makeText(context,json.getString("error"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(context, jsontext, Toast.LENGTH_SHORT).show();
				}
				
			}
			else if (msg.what==3) {
				Loading.hide();
				Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show(); 
				 return;
			}
		}});	
	}
   
protected void onDestroy() {       	
	
	// Hides any overlay still shown by an unfinished request before the activity is torn down.
	Loading.hide();
			super.onDestroy();
            
        }
   
	 
}
