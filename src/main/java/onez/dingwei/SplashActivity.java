/*
 * Launch screen that fetches configuration from the server and then routes to quick registration,
 * the web login page or MainActivity. On first run it adds a home-screen shortcut and shows a
 * five-page guide whose last page's button clears "isfirst" and calls startMain. Otherwise a
 * 3-second timer and the checkUpdate request each set a flag, and whichever finishes second calls
 * startMain. When the "running" preference is set it jumps straight to MainActivity. checkUpdate
 * copies server values into Onez static fields and shared preferences, which startMain and later
 * screens read.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.AdPageAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
	
	/**
	 * Minimum time in milliseconds the splash stays up on non-first runs before startMain may run.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 3000;
	
	private RelativeLayout splash;
	
	/**
	 * isloaded and timeout are both changed only by callbacks on the main looper, so they never
	 * run at once. Whichever of the timer or the request sets its flag second sees the other
	 * already true and calls startMain exactly once.
	 */
	private Boolean isloaded;
	private Boolean timeout;
	private LayoutInflater inflater;
	private ViewGroup main;
	/**
	 * Stays empty unless the welcome reply carries "quickreg". A non-empty value sends startMain
	 * to PageActivity instead of login or main.
	 */
	private String quickreg = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		// Both Boolean fields must be set before the callbacks unbox them, or a null would throw.
		isloaded = false;
		timeout = false;
		
		inflater = getLayoutInflater();
		main = (ViewGroup) inflater.inflate(R.layout.splash, null);
		setContentView(main);
		splash = (RelativeLayout) findViewById(R.id.splash);
		
		Onez.SetImage(main, "",R.drawable.splash1, "splash1.jpg");
		
		// Built once per process while empty: the WebView's default agent string plus a suffix.
		// For example, udid "abc" and version "1.2" add " Onez/abc/1.2".
		if (Onez.userAgent.equals("")){
			WebView web = new WebView(Onez.context);
			Onez.userAgent = web.getSettings().getUserAgentString();
			Onez.userAgent += " Onez/"+Onez.udid+"/"+Onez.info("version");
			web.destroy();
			
		}
		
		// "isfirst" defaults to true, so a fresh install takes the guide path. On that path no
		// timer is posted, and the request's callback only sets isloaded; leaving then depends on
		// the guide button.
		if(Onez.mSharedPreferences.getBoolean("isfirst", true)){
			
			Onez.addShortCut(this,Onez.packageName);
			
			ShowSplash();
		}else{
			new Handler().postDelayed(new Runnable(){
				public void run(){
					timeout = true;
					if(isloaded){
						startMain();
					}
				}
			}, SPLASH_DISPLAY_LENGHT);
		}
		
		try {
			// Uses whatever Onez.TA_APPKEY holds now. A key delivered later by checkUpdate does
			// not affect this call.
			StatService.startStatService(this, Onez.TA_APPKEY, "3.4.3");
			Log.d("MTA", "MTA初始化成功");
		} catch (MtaSDkException e) {
			Log.d("MTA", "MTA初始化失败" + e);
		}
		
		// When "running" is set, checkUpdate is skipped, so isloaded never becomes true. A posted
		// timer then fires after finish without calling startMain.
		if(Onez.mSharedPreferences.getBoolean("running", false)){
			Intent intent = new Intent(this,MainActivity.class);  
            intent.setFlags(Intent. FLAG_ACTIVITY_NEW_TASK   | Intent. FLAG_ACTIVITY_CLEAR_TOP);  
            startActivity(intent);  
            finish();
		}else{
			checkUpdate();
		}
		
		
	}
	
	/**
	 * Decodes the named asset into the view. On IOException the trace is printed and the view
	 * keeps its previous image.
	 */
	public void SetImage(ImageView img,String fileName){
		AssetManager am=getResources().getAssets();  
		InputStream is;
		try {
			is = am.open(fileName);
			img.setImageBitmap(BitmapFactory.decodeStream(is));
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds five pages: four full-bleed images from splash1 to splash4, then the splash_start
	 * layout with splash5 behind a start button. It adds one indicator dot per page into adPoint.
	 */
	private void ShowSplash(){
		ViewPager viewPager = (ViewPager) findViewById(R.id.adPages);
	    final ViewGroup group = (ViewGroup)findViewById(R.id.adPoint);
	    final ArrayList<View> pageViews = new ArrayList<View>();
	    
	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
	    ImageView img = new ImageView(this);
	    img.setLayoutParams(params);
	    img.setAdjustViewBounds(false);
	    img.setScaleType(ScaleType.FIT_XY);
	    SetImage(img,"splash1.jpg");
	    pageViews.add(img);
	    
	    ImageView img1 = new ImageView(this);
	    img1.setLayoutParams(params);
	    img1.setAdjustViewBounds(false);
	    img1.setScaleType(ScaleType.FIT_XY);
	    SetImage(img1,"splash2.jpg");
	    pageViews.add(img1);
	    
	    ImageView img2 = new ImageView(this);
	    img2.setLayoutParams(params);
	    img2.setAdjustViewBounds(false);
	    img2.setScaleType(ScaleType.FIT_XY);
	    SetImage(img2,"splash3.jpg");
	    pageViews.add(img2);
	    
	    ImageView img3 = new ImageView(this);
	    img3.setLayoutParams(params);
	    img3.setAdjustViewBounds(false);
	    img3.setScaleType(ScaleType.FIT_XY);
	    SetImage(img3,"splash4.jpg");
	    pageViews.add(img3);
	    
	    LayoutInflater mLi = LayoutInflater.from(this);
	    View splash_start = mLi.inflate(R.layout.splash_start,null);
	    ImageView img4 = (ImageView)splash_start.findViewById(R.id.bgpic);
	    SetImage(img4,"splash5.jpg");
	    ImageButton btn = (ImageButton)splash_start.findViewById(R.id.btn);
	    btn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// "isfirst" is committed before leaving, so the next launch takes the timer path
				// instead of the guide.
				Onez.editor.putBoolean("isfirst", false);
				Onez.editor.commit();
				startMain();
			}});
	    pageViews.add(splash_start);
	    
	    // Sized from pageViews, so adding or removing a page changes the dot count with it: five
	    // pages give five dots.
	    final ImageView[] imageViews = new ImageView[pageViews.size()];
	    AdPageAdapter adAdapter = new AdPageAdapter(pageViews); 
	    viewPager.setAdapter(adAdapter);
	    // Each dot is 10dp converted to pixels, while the 5 left margin is in raw pixels.
	    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(Onez.dip2px(this, 10),Onez.dip2px(this, 10));
	    layout.setMargins(5, 0, 0, 0);
	    for (int i = 0; i < imageViews.length; i++) {  
            ImageView imageView = new ImageView(this);  
            imageView.setLayoutParams(layout);  
            imageView.setScaleType(ScaleType.FIT_XY);
            imageViews[i] = imageView;  
            // Page 0 starts selected, so its dot starts white.
            if (i == 0) {  
                imageViews[i]  
                    .setBackgroundResource(R.drawable.bg_white_point);  
            } else {  
                imageViews[i]  
                    .setBackgroundResource(R.drawable.bg_black_point);  
            }  
            group.addView(imageViews[i]); 
        }
	    viewPager.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int pos) {
				// Repaints every dot on each selection. The selected index turns white and the
				// rest black, so exactly one dot is white.
				for (int i = 0; i < imageViews.length; i++) {  
		            if (pos ==i) {  
		                imageViews[i]  
		                    .setBackgroundResource(R.drawable.bg_white_point);  
		            } else {  
		                imageViews[i]  
		                    .setBackgroundResource(R.drawable.bg_black_point);  
		            }  
		        }  
				
			}});
	    viewPager.setCurrentItem(0, false);
	}
	
	public void checkUpdate(){
		// Sent back to the server, defaulting to "default". It changes only when the server's
		// config object contains a "config" key, because each key of that object is stored in
		// preferences.
		final String configToken = Onez.mSharedPreferences.getString("config", "default");
		
		RemoteData remote = new RemoteData();
		
		// uid defaults to "0" when none is stored, and the random r value gives each request a
		// distinct URL.
		remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=welcome&udid="+Onez.udid+"&uid="+Onez.mSharedPreferences.getString("uid", "0")+"&version="+Onez.info("version")+"&config="+configToken+"&r="+Math.random(),new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					
					try {
						Bundle bundle = msg.getData();
						String data = new String(bundle.getByteArray("data"));
						JSONObject json = new JSONObject(data);
						
						if (json.has("debug")){
							// Only the string "1" enables debug; any other value turns it off.
							Onez.debug = json.getString("debug").equals("1");
						}
						
						if(json.has("quickreg")){
							quickreg = Onez.getStr(json,"quickreg");
						}
						
						if(json.has("TA_APPKEY")){
							Onez.TA_APPKEY= Onez.getStr(json,"TA_APPKEY");
						}
						
						// Profile values go into the editor here but are written by the single
						// commit further down, together with the config keys.
						if(json.has("info")){
							JSONObject info = json.getJSONObject("info");

							Onez.me.avatar = Onez.getStr(info,"avatar");
							Onez.me.nickname = Onez.getStr(info,"nickname");
							Onez.me.sign = Onez.getStr(info,"sign");
							
							Onez.editor.putString("nickname",Onez.me.nickname);
							Onez.editor.putString("avatar", Onez.me.avatar);
							Onez.editor.putString("sign", Onez.me.sign);
						}
						
						if(json.has("config")){
							JSONObject obj = json.getJSONObject("config");
							@SuppressWarnings("rawtypes")
							Iterator it = obj.keys();
							while (it.hasNext()) {
								String key = (String) it.next();
							    String value = obj.getString(key);
							    Onez.editor.putString(key, value);
							    
							    // Preference reads do not see uncommitted editor changes, so
							    // origsplash is still the previously saved value. The image
							    // reloads only when the server's splash value differs from it.
							    if (key.equals("splash")){
							    	String origsplash = Onez.mSharedPreferences.getString("splash","");
							    	if(!origsplash.equals(value)) {
							    		Onez.SetImage(splash, value,-1,"splash.png");
									    Onez.editor.putString("splash", value);
									}
							    }
								
							}
						}
						
						
						
						// One commit covers both the info and config values. A failed write is
						// reported but does not stop routing.
						if (!Onez.editor.commit()){
							Onez.ShowError("保存配置信息失败");
						}
						
						if (json.has("share")){
							JSONObject obj = json.getJSONObject("share");
							Onez.share_app = new Onez.ShareItem(
									"url",
									Onez.getStr(obj, "subject"),
									Onez.getStr(obj, "summary"),
									Onez.getStr(obj, "url"),
									Onez.getStr(obj, "pic")
							);
						}
						
						if (json.has("version")){
							JSONObject obj = json.getJSONObject("version");
							String version = "";
							String message = "";
							String url = "";
							if (obj.has("version")) version = obj.getString("version");
							if (obj.has("message")) message = obj.getString("message");
							if (obj.has("url")) url = obj.getString("url");
							// Any mismatch counts, not only a higher number. Server "1.0" against
							// installed "1.1" still records an update when url is non-empty.
							if(!version.equals(Onez.info("version")) && !url.equals("")){
								Onez.updateMsg = message;
								Onez.apkUrl = url;
							}
						}
					}catch(JSONException  e){
						Onez.ShowError(  e.getMessage());
					}
					
					isloaded = true;
					if(timeout){
						startMain();
					}
				}else if (msg.what == 3){
					isloaded = true;
					if(timeout){
						startMain();
					}
				}
			}
		});
	}
	
	/**
	 * Quick registration wins: the code is appended unencoded to the action, giving
	 * "quickreg&lastcode=<code>". Otherwise a stored uid of "0" or "" opens the web login page,
	 * and any other uid loads the cached profile into Onez.me and opens MainActivity.
	 */
	public void startMain(){
		
		if (!quickreg.equals("")) {
			Intent intent = new Intent(this, PageActivity.class);
			intent.putExtra("pagetype", "line");
			intent.putExtra("action", "quickreg&lastcode="+quickreg);
			startActivity(intent);
			finish();
		}else{
			Onez.uid = Onez.mSharedPreferences.getString("uid", "0");
			if(Onez.uid.equals("0")||Onez.uid.equals("")){
				Intent intent = new Intent(SplashActivity.this ,WebActivity.class);
				intent.putExtra("url", Onez.homepage + "/mobile/m.php?comid=" + Onez.comid + "&_tp=page&action=login.2018");
				startActivity(intent);
				finish();
			}else{
				Onez.me.nickname = Onez.mSharedPreferences.getString("nickname", "");
				Onez.me.avatar = Onez.mSharedPreferences.getString("avatar", "");
				Onez.me.sign = Onez.mSharedPreferences.getString("sign", "");
				Intent intent = new Intent(SplashActivity.this ,MainActivity.class);
				startActivity(intent);
				finish();
			}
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
}
