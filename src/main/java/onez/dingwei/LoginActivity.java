/*
 * Signs a user into the app with a typed account and password, or through WeChat, QQ or Weibo,
 * then stores the returned profile and opens MainActivity. Each path ends in a RemoteData request
 * to Onez.homepage, and the result comes back to a Handler where msg.what 2 carries the response
 * bytes and 3 reports a network failure. On a "success" key, the uid, nickname, avatar and sign go
 * into Onez and Onez.editor, push is registered under the uid, and the activity finishes. The QQ
 * and Weibo SDKs hand their results back through onActivityResult, so the handler for the active
 * flow must be stored in a field first.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.security.SecureRandom;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{

	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	private EditText input_usr,input_pwd;
	/**
	 * Static, so one WeChat API instance is created lazily and then shared by every LoginActivity
	 * in the process.
	 */
	private static IWXAPI mWeixinAPI = null;
	/**
	 * onActivityResult forwards results only to whichever of mTencent and mSsoHandler is non-null,
	 * and each social button clears both first, so only the flow just started gets the callback.
	 */
	private Tencent mTencent;
	private SsoHandler mSsoHandler;
	/**
	 * Written in the QQ "login" stage and read in the later "get_user_info" stage, so the two
	 * stages must run in that order.
	 */
	private String openid="";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);//除去title
		
		inflater = getLayoutInflater();
		context=LoginActivity.this;
		// The inflated root is kept in a field because Loading.show overlays its spinner on this
		// ViewGroup.
		main = (ViewGroup) inflater.inflate(R.layout.page_login, null);
		setContentView(main);
		
		input_usr=(EditText) findViewById(R.id.usr);
		input_pwd=(EditText) findViewById(R.id.pwd);
		
		Button login=(Button)findViewById(R.id.login);
		login.setOnClickListener(new OnClickListener() {
			public void onClick(View b) {
				login_onSubmit("login");
			}
		});

		Button toreg=(Button)findViewById(R.id.toreg);
		toreg.setOnClickListener(new OnClickListener() {
			public void onClick(View b) {
				Intent intent=new Intent(LoginActivity.this,Register1Activity.class);
				intent.putExtra("token", "toreg");
				startActivity(intent);
				LoginActivity.this.finish();
			}
		});
		
		ImageButton wxlogin=(ImageButton)findViewById(R.id.wxlogin);
		wxlogin.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				LoginActivity.this.mTencent=null; 
				LoginActivity.this.mSsoHandler=null;
				MainActivity.win=null;
				// The app id is passed again to registerApp below before the request is sent.
				if(mWeixinAPI==null) mWeixinAPI = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID",false);
				// If WeChat is not installed, the click does nothing and gives no message.
				if(mWeixinAPI.isWXAppInstalled()){
					mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
					// send oauth request
					SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					// A random state value goes with the auth request, so the response can be
					// matched to the request that produced it.
					req.state = "" + new SecureRandom().nextDouble();
					mWeixinAPI.sendReq(req);
				}
			}
		});

		ImageButton qqlogin=(ImageButton)findViewById(R.id.qqlogin);
		qqlogin.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				LoginActivity.this.mTencent=null; 
				LoginActivity.this.mSsoHandler=null;
				mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
				// Results arrive through BaseUiListener with scope "login", which then chains the
				// user-info request.
				mTencent.login(LoginActivity.this,"all" ,new BaseUiListener("login"));
	        }
		});

		ImageButton sinalogin=(ImageButton)findViewById(R.id.sinalogin);
		sinalogin.setOnClickListener(new OnClickListener() {
			public void onClick(View btn) {
				LoginActivity.this.mTencent=null; 
				LoginActivity.this.mSsoHandler=null;
				sinaLogin();
	        }
		});
	}
	
	/**
	 * Validates the fields in order, account and then password, and shows a toast for the first
	 * one that is empty. Only when both are filled does it show the spinner and POST the
	 * URL-encoded credentials. The token argument is not read.
	 */
	private void login_onSubmit(final String token){
		final String val_usr = input_usr.getText().toString();
		final String val_pwd = input_pwd.getText().toString();
		if(val_usr.equals("")){
			Toast.makeText(context, "账号不能为空", Toast.LENGTH_SHORT).show();
		}else if(val_pwd.equals("")){
			Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
		}else{
			Loading.show(main, inflater); 
			RemoteData remote=new RemoteData();
			// The query string carries comid, the action and the device udid, and the second
			// argument is the form body.
			remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-login"
						  +"&udid="+Onez.udid
					,"usr="+Onez.UrlEncode(val_usr)+"&pwd="+Onez.UrlEncode(val_pwd)
					,new Handler(){
							public void handleMessage(Message msg){
								// Any msg.what other than 2 or 3 is ignored, and the spinner stays
								// up.
								if(msg.what==2){//请求成功
									Loading.hide();
									// The bytes are decoded with the platform default charset.
									String data =new String( msg.getData().getByteArray("data"));
									try{
										JSONObject json=new JSONObject(data);
										// A reply with neither "success" nor "error" leaves the
										// screen unchanged.
										if(json.has("success")){
											Onez.uid=Onez.getStr(json, "uid");
											Onez.editor.putString("uid", Onez.uid);
											Onez.me.nickname=Onez.getStr(json, "nickname");
											Onez.me.avatar=Onez.getStr(json, "avatar");
											Onez.me.sign=Onez.getStr(json, "sign");
											Onez.editor.putString("nickname", Onez.me.nickname);
											Onez.editor.putString("avatar", Onez.me.avatar);
											Onez.editor.putString("sign", Onez.me.sign);
											// commit writes the preferences synchronously, so the
											// stored uid is on disk before MainActivity starts.
											Onez.editor.commit();
											// Push
											XGPushManager.registerPush(getApplicationContext(),Onez.uid);
											// Main
											Intent intent = new Intent(LoginActivity.this,MainActivity.class);
											startActivity(intent);
											// Finish
											LoginActivity.this.finish();
										}else if(json.has("error")){
											Toast.makeText(context, json.getString("error"), Toast.LENGTH_SHORT).show();
										}
									}catch (JSONException e){  
										// A body that is not JSON is shown as raw text in a toast.
										e.printStackTrace();  
										Toast.makeText(context, data, Toast.LENGTH_SHORT).show();
									} 
								}else if(msg.what==3){
									Loading.hide();
									Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
								}
							}
					});
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
    }
	
	@Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
	protected void onDestroy() {
		// Hides the spinner so it does not outlive the activity when a request is still pending.
		Loading.hide();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult ( int requestCode, int resultCode, Intent data) { 
		// Both checks run, but the button handlers leave at most one of these non-null.
		if(this.mTencent!=null)		this.mTencent.onActivityResult(requestCode, resultCode, data);
		if(this.mSsoHandler!=null)	this.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
	}
	
	//SinaLogin
	private void sinaLogin(){
		// The SsoHandler is stored before authorize so that onActivityResult can pass the SSO
		// result back to it.
		mSsoHandler = new SsoHandler(this, new AuthInfo(this, "YOUR_SINA_APP_KEY", "http://login.example/api/sina.php", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
		mSsoHandler.authorize(new AuthListener());
	}
	
	@SuppressWarnings("unused")
	private class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
			// A missing or invalid token is ignored without any message.
			if (accessToken != null && accessToken.isSessionValid()) {
				Toast.makeText(LoginActivity.this, "登陆成功", Toast.LENGTH_SHORT).show() ;
				
				UsersAPI mUsersAPI = new UsersAPI(LoginActivity.this,"YOUR_SINA_APP_KEY",accessToken);
				System.out.println("mUsersAPI  ----->   " + mUsersAPI.toString());
				// The uid comes back as a string and must be numeric for parseLong and the
				// users/show call.
				long uid = Long.parseLong(accessToken.getUid());
				System.out.println("--------------uid-------------->    " + uid);
				// Asynchronous; the profile is delivered to mListener below.
				mUsersAPI.show(uid, mListener);
			}
		}
	
		@Override
		public void onCancel() {
		}
	
		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 微博 OpenAPI 回调接口。 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// An empty response is ignored, and no request to the server is made.
			if (!TextUtils.isEmpty(response)) {
				User user = User.parse(response);
				String params="";
				// Each field is URL-encoded and appended as a query parameter. The whole parsed
				// user object is also sent as "data".
				params+="&openid="  +Onez.UrlEncode(user.id);
				params+="&avatar="	+Onez.UrlEncode(user.avatar_hd);
				params+="&avatar2="	+Onez.UrlEncode(user.avatar_large);
				// city and province are joined with "" so that they become strings before
				// encoding.
				params+="&city="	+Onez.UrlEncode(user.city+"");
				params+="&province="+Onez.UrlEncode(user.province+"");
				params+="&gender="	+Onez.UrlEncode(user.gender);
				params+="&nickname="+Onez.UrlEncode(user.screen_name);
				params+="&location="+Onez.UrlEncode(user.location);
				params+="&data="	+Onez.UrlEncode(user.toString());
				RemoteData remote=new RemoteData(); 
				// Unlike the password login, this sends everything in the GET query string with no
				// body.
				remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=sinalogin&type=verify"+params+"&udid="+Onez.udid
						,new Handler(){
								public void handleMessage(Message msg){
									if(msg.what==2){
										Loading.hide();
										String data =new String( msg.getData().getByteArray("data"));
										try{
											JSONObject json=new JSONObject(data);
											if(json.has("success")){
												Toast.makeText(LoginActivity.this, Onez.getStr(json, "success"), Toast.LENGTH_SHORT).show();
												Onez.uid=Onez.getStr(json, "uid");
												Onez.editor.putString("uid", Onez.uid);
												Onez.me.nickname=Onez.getStr(json, "nickname");
												Onez.me.avatar=Onez.getStr(json, "avatar");
												Onez.me.sign=Onez.getStr(json, "sign");
												Onez.editor.putString("nickname", Onez.me.nickname);
												Onez.editor.putString("avatar", Onez.me.avatar);
												Onez.editor.putString("sign", Onez.me.sign);
												Onez.editor.commit();
												// Push
												XGPushManager.registerPush(getApplicationContext(),Onez.uid);
												// Main
												Intent intent = new Intent(LoginActivity.this,MainActivity.class);
												startActivity(intent);
												// Finish
												LoginActivity.this.finish();
											}else if(json.has("error")){
												Toast.makeText(LoginActivity.this, Onez.getStr(json, "error"), Toast.LENGTH_SHORT).show();
											}
										}catch (JSONException e){  
											e.printStackTrace();
											Toast.makeText(LoginActivity.this, data, Toast.LENGTH_SHORT).show();
										}
									}else if(msg.what==3){
										Loading.hide();
										Toast.makeText(LoginActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
									}
								}
						});
			}
		}
	
		@Override
		public void onWeiboException(WeiboException e) {
			e.printStackTrace();
			Toast.makeText(LoginActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	};

	
	//QQLogin
	private class BaseUiListener implements IUiListener {
		/**
		 * Selects the stage: "login" for the auth result and "get_user_info" for the profile
		 * result. Each stage makes a new listener with the next scope.
		 */
		private String scope;
		
		public BaseUiListener(String scope){
			this.scope=scope;
		}
		
		@Override
		public void onCancel() {
		}
		
		@Override
		public void onComplete(Object obj) {
			 try {
		            JSONObject jsonObject = (JSONObject)obj;
		            // A response without "ret" throws JSONException, which is caught, and the
		            // scope handling below still runs.
		            int ret = jsonObject.getInt("ret");
		            // For ret 100030, reAuth is posted to the UI thread with scope
		            // "get_user_info", and the stage below also runs for this same response.
		            if (ret == 100030) {
		            	Runnable r = new Runnable() {
		    				public void run() {
		    					//拉取OpenAPI数据 重新授权
		    					mTencent.reAuth(LoginActivity.this,"all" , new BaseUiListener("get_user_info"));
		    				}
		    			};
		    			runOnUiThread(r);
		            }
		        } catch(JSONException e) {
		            e.printStackTrace();
		        } 
			// The login response gives the openid, and the QQ token held by mTencent is then used
			// to fetch the profile.
			if(scope=="login"){
				JSONObject json=(JSONObject)obj;
				openid=Onez.getStr(json, "openid");
				//拉取OpenAPI数据
				UserInfo userinfo=new UserInfo(LoginActivity.this,mTencent.getQQToken());
				userinfo.getUserInfo(new BaseUiListener("get_user_info"));
			}else if(scope.equals("get_user_info")){
				// The profile JSON is sent with the openid saved earlier, and the full JSON goes
				// as "data".
				JSONObject json=(JSONObject)obj;
				String params="";
				params+="&openid="  +Onez.UrlEncode(openid);
				params+="&avatar="	+Onez.UrlEncode(Onez.getStr(json, "figureurl_qq_2"));
				params+="&nickname="+Onez.UrlEncode(Onez.getStr(json, "nickname"));
				params+="&city="	+Onez.UrlEncode(Onez.getStr(json, "city"));
				params+="&province="+Onez.UrlEncode(Onez.getStr(json, "province"));
				params+="&gender="	+Onez.UrlEncode(Onez.getStr(json, "gender"));
				params+="&nickname="+Onez.UrlEncode(Onez.getStr(json, "nickname"));
				params+="&data="	+Onez.UrlEncode(json.toString());
				RemoteData remote=new RemoteData(); 
				remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=qqlogin&type=verify"+params+"&udid="+Onez.udid
						,new Handler(){
								public void handleMessage(Message msg){
									if(msg.what==2){
										Loading.hide();
										String data =new String( msg.getData().getByteArray("data"));
										try{
											JSONObject json=new JSONObject(data);
											if(json.has("success")){
												Toast.makeText(LoginActivity.this, Onez.getStr(json, "success"), Toast.LENGTH_SHORT).show();
												// Here MainActivity is started before the uid and
												// profile are stored and push is registered, while
												// the Weibo path stores them first.
												Intent intent=new Intent(LoginActivity.this,MainActivity.class);
												startActivity(intent);
												
												Onez.uid=Onez.getStr(json, "uid");
												Onez.editor.putString("uid", Onez.uid);
												Onez.me.nickname=Onez.getStr(json, "nickname");
												Onez.me.avatar=Onez.getStr(json, "avatar");
												Onez.me.sign=Onez.getStr(json, "sign");
												Onez.editor.putString("nickname", Onez.me.nickname);
												Onez.editor.putString("avatar", Onez.me.avatar);
												Onez.editor.putString("sign", Onez.me.sign);
												Onez.editor.commit();
												// Push
												XGPushManager.registerPush(getApplicationContext(),Onez.uid);
												// Finish
												LoginActivity.this.finish();
											}else if(json.has("error")){
												Toast.makeText(LoginActivity.this, Onez.getStr(json, "error"), Toast.LENGTH_SHORT).show();
											}
										}catch (JSONException e){  
											e.printStackTrace();
											Toast.makeText(LoginActivity.this, data, Toast.LENGTH_SHORT).show();
										}
									}else if(msg.what==3){
										Loading.hide();
										Toast.makeText(LoginActivity.this, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
									}
								}
						});
			}
		}

		@Override
		public void onError(UiError error) {
		}
    }

}
