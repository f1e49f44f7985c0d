/*
 * Hosts a web page inside an activity and lets that page drive native features through a
 * JavaScript bridge named "win". Each bridge method forwards its string argument to pageHandler as
 * a numbered message, and the handler updates the header, opens the camera or a multi-image
 * chooser, or starts a Tencent or Weibo login. onActivityResult sends each result either to
 * whichever login SDK object is set or to the local photo handling, which uploads each file and
 * passes the returned image URL back to the page. Login results are checked with the server, and
 * on success the uid and profile are saved, push is registered, and MainActivity replaces this
 * screen. The fields action, photoFile, json_data, openid, mTencent and mSsoHandler are the state
 * shared between a request and its later callback.
 */
package onez.dingwei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.connect.UserInfo;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import onez.api.Loading;
import onez.common.DownApk;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.common.UploadData;
import onez.widget.OnezPage;
import onez.widget.Web;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be started with a "url" string extra, or onCreate finishes it before the web view is set
 * up.
 */
public class WebActivity extends Activity{
	/**
	 * Only checked in onActivityResult when neither mTencent nor mSsoHandler is set, which is what
	 * the camera and chooser branches of pageHandler ensure.
	 */
	private static final int PHOTO_REQUEST_CODE = 1;
	private static final int PICTURE_REQUEST_CODE = 2;
	
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	private Button headerLeft;
	private Button headerRight;
	private ImageButton headerRight2;
	private TextView titleText;
	private Web web;
	private ImageButton headerLeft2;
	
	/**
	 * Holds the last JSON string from setRight, camera or selpic; both right header buttons send
	 * it back through OnezPage.Event, so after a camera or selpic call they resend that payload.
	 */
	public String json_data="";
	/**
	 * Each pageHandler branch leaves at most one of these two non-null, and onActivityResult
	 * routes results by checking mTencent first, then mSsoHandler.
	 */
	private SsoHandler mSsoHandler;
	private Tencent mTencent;
	/**
	 * Path the camera is told to write to; onActivityResult uploads it only if the file exists
	 * afterwards.
	 */
	private String photoFile = "";
	/**
	 * Comes from the "action" key of the camera or selpic JSON and becomes "submit-<action>" in
	 * the upload URL.
	 */
	private String action = "";
	/**
	 * Set in the "login" step of BaseUiListener and read later in the "get_user_info" step.
	 */
	private String openid = "";
	
		
	/**
	 * Created during activity construction, so it handles messages on the main thread; the
	 * JsObject methods choose the branch through msg.what.
	 */
	private Handler pageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 1 comes from win.ready: it hides the loading overlay and sets the page-supplied
			// title.
			if (msg.what == 1) {
				Loading.hide();
				titleText.setText((String) msg.obj);
			}
			else if (msg.what == 2) {
				OnezPage.Event(WebActivity.this,(String)msg.obj);				
			}
			else if (msg.what == 3) {
				try {
					json_data = (String)msg.obj;
					JSONObject json = new JSONObject(json_data);
					String icon = Onez.getStr(json, "icon");
					// An empty or absent "icon" shows the text button labelled with "subject";
					// otherwise the image button loads the icon URL. Neither branch hides the
					// other button.
					if (icon.equals("")) {
						headerRight.setVisibility(View.VISIBLE);
						headerRight.setText(Onez.getStr(json, "subject"));
					}
					else {
						headerRight2.setVisibility(View.VISIBLE);
						Onez.SetImageUrl(headerRight2,icon);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (msg.what == 4) {
				try {
					json_data = (String)msg.obj;
					JSONObject json = new JSONObject(json_data);
					action = Onez.getStr(json, "action");
					// Clearing both SDK handles makes onActivityResult handle the camera result
					// itself instead of passing it to a login SDK.
					mTencent = null;
					mSsoHandler = null;
					Intent imageCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					// A random name under Onez.DataPath, so each capture writes a new file rather
					// than overwriting the previous one.
					photoFile =  Onez.DataPath + Onez.Random()+".jpg";	
					File out = new File(photoFile);
					Uri uri = Uri.fromFile(out);
					imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);	
					startActivityForResult(imageCaptureIntent, PHOTO_REQUEST_CODE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (msg.what==5) {
				try {
					json_data = (String)msg.obj;
					JSONObject json = new JSONObject(json_data);
					action = Onez.getStr(json, "action");
					mTencent = null;
					mSsoHandler = null;
					Intent intent = new Intent(WebActivity.this, MultiImageChooserActivity.class);
					// Only "max" can change these defaults; for example
					// {"action":"avatar","max":3} lets the chooser return up to three images, with
					// width and height 0 and quality 100.
					int maxImages = 1;
					int width = 0;
					int height = 0;
					int quality = 100;					
					if (json.has("max")) maxImages = json.getInt("max");
					
					intent.putExtra("MAX_IMAGES",maxImages);
					intent.putExtra("WIDTH",width);
					intent.putExtra("HEIGHT",height);
					intent.putExtra("QUALITY",quality);
					startActivityForResult(intent, PICTURE_REQUEST_CODE);	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else if (msg.what==6) {
				mTencent = null;	
				mSsoHandler = null;	
				// A new Tencent instance for each login; BaseUiListener with scope "login"
				// continues the flow once the SDK reports back.
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
				mTencent.login(WebActivity.this, "all", new BaseUiListener("login"));
			}
			else if (msg.what==7) {
				mTencent = null;	
				mSsoHandler = null;	
				// sinaLogin stores the new SsoHandler, so the authorization result comes back
				// through onActivityResult.
				sinaLogin();				
			}			
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.page_web, null);
		setContentView(main);
		
		Button headerLeft = (Button)findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		headerRight = (Button)findViewById(R.id.headerRight);
		// Both right buttons send the same json_data, so whichever one setRight made visible
		// behaves the same.
		headerRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OnezPage.Event(WebActivity.this,json_data);
			}
		});
		headerRight2 = (ImageButton)findViewById(R.id.headerRight2);
		headerRight2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OnezPage.Event(WebActivity.this,json_data);
			}
		});		
		
		titleText = (TextView) findViewById(R.id.text);
		String url = "";
		Intent intent = getIntent();
		// Without a url extra the activity finishes and returns at once; the later code uses web,
		// which is only assigned below.
		if (intent != null) {
			url = intent.getStringExtra("url");
			if (url==null){
				WebActivity.this.finish();
				return;
			}
		}
		
		web = (Web) findViewById(R.id.web);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages of other sites open in the browser, away from the win bridge.
				if (DownApk.CheckApk(WebActivity.this, url)) return true;
				if (url.startsWith("http") && !Uri.parse(Onez.homepage).getHost().equals(Uri.parse(url).getHost()))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				else view.loadUrl(url);
				return true;	
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				titleText.setText("正在读取");
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				titleText.setText(view.getTitle());
				// Hides the overlay three seconds after each page finishes, so it goes away even
				// if the page never calls win.ready.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Loading.hide();
					}
				}, 3000);
			}						
		});
		web.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
	
			}
			@Override
			public void onCloseWindow(WebView view) {
				super.onCloseWindow(view);
				WebActivity.this.finish();
			}
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleText.setText(title);		
			}
		});

		web.stopLoading();
		// Registered before the first load, so the first page can already call win.event,
		// win.ready and the rest.
		web.addJavascriptInterface(new JsObject(), "win");	
		Loading.show(main, inflater);
		OpenUrl(url);
	}
	
	/**
	 * Returns everything after the first "action=" up to any second one; for
	 * ".../onez.php?action=home&id=2" it gives "home&id=2", and a URL without it gives "".
	 * onResume and onPause use this as the stats page name.
	 */
	public String pageName(){
		String url = web.getUrl();
		if (url.indexOf("action=")!=-1)
			return url.split("action=")[1];
		else
			return "";
	}
	
	public void OpenUrl(String url) {
		web.open(url);
	}	

	protected void onDestroy() {
		Loading.hide();
		// Loading a blank page stops the current page before the activity goes away.
		if (web != null) web.loadUrl("about:blank");
		StatService.onStop(this);
		super.onDestroy();
	}
	protected void onResume() {
		// Lets the page react to the screen returning; the JavaScript try/catch swallows the error
		// when the page defines no onez.onResume.
		web.loadUrl("javascript:try{onez.onResume()}catch(e){}");
		StatService.trackBeginPage(this,pageName());
		super.onResume();
	}
	protected void onPause() {
		StatService.trackEndPage(this,pageName());
		super.onPause();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("onActivityResult", "requestCode:"+requestCode+", resultCode:"+resultCode);
		// Login SDKs take precedence: while either handle is set, camera and chooser codes are
		// never checked here.
		if (mTencent != null) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}
		else if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);		
		}
		else {
			// resultCode is not checked for the camera; a cancelled capture leaves no file, so the
			// existence test ends the method there, also skipping super.onActivityResult.
			if (requestCode==PHOTO_REQUEST_CODE) {
		        String filename = photoFile;
		        Log.d("PHOTO_REQUEST_CODE", filename);    
		        File file=new File(filename);//创建一个文件
		        if(!file.exists()){//如果文件不存在
		        	return;//就返回
		        }
		        Upload(filename);
				
			}
			else if (requestCode == PICTURE_REQUEST_CODE) {
				if(resultCode == RESULT_OK && data != null){
					// The chooser returns each selection as a URI string; each is turned into a
					// path and uploaded on its own, so three images mean three uploads and three
					// getpic calls.
					ArrayList<String> fileNames = data.getStringArrayListExtra("MULTIPLEFILENAMES");
					for(int i=0;i<fileNames.size();i++){
						try {
							URI uri = new URI(fileNames.get(i));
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
	}	

	@SuppressLint("NewApi")
	private void Upload(String filename){
    	Loading.show(main, inflater, "正在上传图片...");   	
        // Rebuilt for every upload from the current action; with action "avatar" it ends in
        // "&action=submit-avatar&type=upload&udid=" plus the device id.
        Onez.uploadUrl = Onez.homepage + "/onez.php?comid="+Onez.comid+"&action=submit-"+action+"&type=upload&udid="+Onez.udid; 
        new UploadData(new Handler(){
		    public void handleMessage(Message msg) {
		    	// Code 1 reports percent progress in the overlay text; code 2 carries the server
		    	// reply under "data".
		    	if (msg.what==1) {
		    		int p = msg.getData().getInt("progress");
		    		Loading.text("正在上传图片..."+p+"%");
		    	}
		    	else if (msg.what==2) {
		    		Loading.hide();
		    		String data = msg.getData().getString("data");
		    		// An empty or null reply is reported as a failed upload and the page is not
		    		// called.
		    		if (data==null||data.equals("")) 
		    			Toast.makeText(WebActivity.this.context, "上传失败" + data, Toast.LENGTH_SHORT).show();
		    		else {
		    			try {
			    			JSONObject json = new JSONObject(data);
			    			// On "success" the page receives the uploaded image URL through its
			    			// onez.getpic function.
			    			if (json.has("success")) {
			    				Toast.makeText(WebActivity.this.context, json.getString("success"),Toast.LENGTH_SHORT).show();
			    				// the url is passed as a quoted JS string literal
			    				web.loadUrl("javascript:onez.getpic("+JSONObject.quote(Onez.getStr(json, "url"))+")");
			    			}
			    			else if (json.has("error")) Toast.makeText(WebActivity.this.context, json.getString("error"),Toast.LENGTH_SHORT).show();	    			
		    			} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not JSON is shown raw as the toast text.
							Toast.makeText(WebActivity.this.context, data,Toast.LENGTH_SHORT).show();
						}
		    		}

		    	}	
		    }	    	
        }).execute(filename);
	}	
	
    /**
     * Receives the Weibo SSO result; with a valid token it requests the user's profile by uid, and
     * mListener handles the reply.
     */
    private class AuthListener implements WeiboAuthListener {
    	@Override
        public void onComplete(Bundle values) {
            Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);                    
            if ( accessToken != null && accessToken.isSessionValid()) {
				Toast.makeText(WebActivity.this, "登陆成功", Toast.LENGTH_SHORT).show();
				UsersAPI mUsersAPI = new UsersAPI(WebActivity.this, "YOUR_SINA_APP_KEY", accessToken);
				System.out.println("mUsersAPI  ----->   " + mUsersAPI.toString());
				// The token's uid is a decimal string, parsed to the long that UsersAPI.show
				// expects.
				long uid = Long.parseLong(accessToken.getUid());
				System.out.println("--------------uid-------------->    " + uid);
				mUsersAPI.show(uid, mListener);
            } 
        }
		@Override
		public void onCancel() {
		}
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(WebActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}   
	}
	
	/**
	 * Turns the Weibo profile into URL-encoded query parameters and sends them to the server's
	 * sinalogin verify step; an empty response does nothing.
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			if (!TextUtils.isEmpty(response)) {
				User user = User.parse(response);
				String params = "";
				params += "&openid=" + Onez.UrlEncode(user.id);
				params += "&avatar=" + Onez.UrlEncode(user.avatar_hd);
				params += "&avatar2=" + Onez.UrlEncode(user.avatar_large);
				params += "&city="+ Onez.UrlEncode(user.city+"");
				params += "&province="+ Onez.UrlEncode(user.province+"");
				params += "&gender="+ Onez.UrlEncode(user.gender);
				params += "&nickname="+ Onez.UrlEncode(user.screen_name);	
				params += "&location="+ Onez.UrlEncode(user.location);	
				params += "&data=" + Onez.UrlEncode(user.toString());
				RemoteData remote = new RemoteData();
				remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=sinalogin&type=verify"+params+"&udid="+Onez.udid,new Handler(){
					public void handleMessage(Message msg) {
						// Code 2 carries the reply as bytes under "data"; code 3 means the request
						// failed, reported with a network error toast.
						if (msg.what == 2) {
							Loading.hide();
							String data = new String(msg.getData().getByteArray("data"));							
							try {
								JSONObject json = new JSONObject(data);
								if (json.has("success")) {
									Toast.makeText(WebActivity.this, Onez.getStr(json, "success"), Toast.LENGTH_SHORT).show();
									// Saves uid and profile into Onez.me and the shared editor,
									// committing once, then registers push with the uid, opens
									// MainActivity and closes this screen.
									Onez.uid = Onez.getStr(json, "uid");
									Onez.editor.putString("uid", Onez.uid);
									Onez.me.nickname = Onez.getStr(json, "nickname");
									Onez.me.avatar = Onez.getStr(json, "avatar");
									Onez.me.sign = Onez.getStr(json, "sign");
									Onez.editor.putString("nickname", Onez.me.nickname);
									Onez.editor.putString("avatar", Onez.me.avatar);
									Onez.editor.putString("sign", Onez.me.sign);																									
									Onez.editor.commit();										
									XGPushManager.registerPush(WebActivity.this.getApplicationContext(),Onez.uid);									 
									Intent intent = new Intent(WebActivity.this, MainActivity.class);			
									WebActivity.this.startActivity(intent); 								
									WebActivity.this.finish();										
									
								}
								else if (json.has("error")) {
									Toast.makeText(WebActivity.this, Onez.getStr(json, "error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(WebActivity.this, data, Toast.LENGTH_SHORT).show();
							}							
						}
						else if (msg.what == 3) {
							Loading.hide();
							Toast.makeText(WebActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
						}
					}			
				});
				
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			e.printStackTrace();
			Toast.makeText(WebActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	};	
	
	private void sinaLogin() {
		// Kept in mSsoHandler so onActivityResult can hand the authorization result to
		// authorizeCallBack.
		mSsoHandler = new SsoHandler(WebActivity.this, new AuthInfo(WebActivity.this, "YOUR_SINA_APP_KEY", "http://dingwei.example/api/sina.php","email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
		mSsoHandler.authorize(new AuthListener());
	}
	
	 /**
	  * One listener class serves both steps of Tencent login, chosen by scope: "login" records the
	  * openid and asks for user info with a new listener whose scope is "get_user_info"; that step
	  * sends the profile to the server.
	  */
	 private class BaseUiListener implements IUiListener { 
		 private String scope="";
		public BaseUiListener(String scope) {
			this.scope =scope;
		}  	
		@Override 
		public void onComplete(Object obj) {
			try {
			    JSONObject jsonObject = (JSONObject) obj;
			    int ret = jsonObject.getInt("ret");
			    // A ret of 100030 triggers reAuth on the UI thread; the scope checks below still
			    // run for the same result.
			    if (ret == 100030) {
			    	Runnable r=new Runnable() {
			    		public void run() {
			    			mTencent.reAuth(WebActivity.this, "all", new BaseUiListener("get_user_info"));
			    		}
			    	};
			    	runOnUiThread(r);
			    }
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reads openid here because the later user-info reply is handled by a different
			// listener instance.
			if (scope=="login") {
				JSONObject json = (JSONObject) obj;
				openid = Onez.getStr(json, "openid");
				UserInfo userinfo = new UserInfo(WebActivity.this, mTencent.getQQToken());
				userinfo.getUserInfo(new BaseUiListener("get_user_info"));
			}
			else if (scope.equals("get_user_info")) {
				JSONObject json = (JSONObject) obj;
				// The "figureurl_qq_2" field becomes the avatar parameter; the full JSON is also
				// sent as "data".
				String params = "";
				params += "&openid=" + Onez.UrlEncode(openid);
				params += "&avatar=" + Onez.UrlEncode(Onez.getStr(json, "figureurl_qq_2"));
				params += "&nickname="+ Onez.UrlEncode(Onez.getStr(json, "nickname"));	
				params += "&city="+ Onez.UrlEncode(Onez.getStr(json, "city"));
				params += "&province="+ Onez.UrlEncode(Onez.getStr(json, "province"));
				params += "&gender="+ Onez.UrlEncode(Onez.getStr(json, "gender"));
				params += "&nickname="+ Onez.UrlEncode(Onez.getStr(json, "nickname"));	
				params += "&data=" + Onez.UrlEncode(json.toString());
				RemoteData remote = new RemoteData();
				remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=qqlogin&type=verify"+params+"&udid="+Onez.udid,new Handler(){
					public void handleMessage(Message msg) {
						// Same reply handling as the Weibo path: code 2 is the server reply, code
						// 3 a failed request.
						if (msg.what == 2) {
							Loading.hide();
							String data = new String(msg.getData().getByteArray("data"));							
							try {
								JSONObject json = new JSONObject(data);
								if (json.has("success")) {
									Toast.makeText(WebActivity.this, Onez.getStr(json, "success"), Toast.LENGTH_SHORT).show();									
									Intent intent = new Intent(WebActivity.this, MainActivity.class);			
									WebActivity.this.startActivity(intent); 
									// The uid and profile are saved and push is registered with
									// the uid before finish closes this screen.
									Onez.uid = Onez.getStr(json, "uid");
									Onez.editor.putString("uid", Onez.uid);
									Onez.me.nickname = Onez.getStr(json, "nickname");
									Onez.me.avatar = Onez.getStr(json, "avatar");
									Onez.me.sign = Onez.getStr(json, "sign");
									Onez.editor.putString("nickname", Onez.me.nickname);
									Onez.editor.putString("avatar", Onez.me.avatar);
									Onez.editor.putString("sign", Onez.me.sign);														 				
									Onez.editor.commit();										
									XGPushManager.registerPush(WebActivity.this.getApplicationContext(),Onez.uid);									
									WebActivity.this.finish();					 								
								}
								else if (json.has("error")) {
									Toast.makeText(WebActivity.this, Onez.getStr(json, "error"), Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(WebActivity.this, data, Toast.LENGTH_SHORT).show();
							}							
						}
						else if (msg.what == 3) {
							Loading.hide();
							Toast.makeText(WebActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
						}
					}			
				});
			}				
		} 
		
		@Override
		public void onCancel() {
			
		}
		@Override
		public void onError(UiError error) {
			
		}
	}	
	
	/**
	 * The methods visible to the page as win.*, each posting its argument to pageHandler under a
	 * fixed code: ready 1, event 2, setRight 3, camera 4, selpic 5, qqlogin 6, sinalogin 7.
	 */
	class JsObject {
		@Override
		@JavascriptInterface
		public String toString() { return "win"; }
		@JavascriptInterface
		public void event(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =2;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}		
		@JavascriptInterface
		public void ready(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =1;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}		

		@JavascriptInterface
		public void setRight(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =3;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}		
		
		@JavascriptInterface
		public void camera(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =4;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}	
		
		@JavascriptInterface
		public void selpic(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =5;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}	
		@JavascriptInterface
		public void qqlogin(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =6;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}	
		@JavascriptInterface
		public void sinalogin(final String data) { 
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				public void run() {
					Message msg = pageHandler.obtainMessage();
					msg.what =7;
					msg.obj = data;
					pageHandler.sendMessage(msg);										
				}
			});
		}		
	}
	
	
}
