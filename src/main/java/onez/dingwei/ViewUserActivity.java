/*
 * Shows one user's profile. On create it reads the friend id from the launching intent, asks the
 * server for the profile and fills in nickname, signature, avatar and a list of rows that
 * OnezListView renders from JSON. The server's friendship flag decides whether the add-friend or
 * send-message button shows. For friends who share their location, the rows show the address and
 * the distance from Onez.lat/Onez.lng. A repeating Runnable re-fetches the same data and a
 * broadcast receiver pushes new coordinates; both rewrite rows 0 and 1 by index, so they depend on
 * the row order built in myHandler. The header menu deletes the friend through the server or
 * clears the chat through a flag on DialogActivity.
 */
package onez.dingwei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewUserActivity extends Activity {
	private Button addfriend;
	private Button sendmsg;
	private LinearLayout buttons;
	private LayoutInflater inflater;//布局加载器
	private ViewGroup main;
	private Context context;
	private String friendid="";
	/**
	 * Falls back to "find" when the intent has no "method" extra, and is passed on unchanged to
	 * VerifyfriendActivity.
	 */
	private String method="";//来源方式,默认为find
	/**
	 * Last known coordinates of the viewed user, taken from server responses and sent as strings
	 * to MapActivity; both stay 0 until a response arrives with gps not "0".
	 */
	private double lng = 0,lat = 0;//坐标
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "onez.dingwei.MESSAGE_DIALOG_VIEWUSER";
	public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    /**
     * Public and static, so it can be read without an instance; true only between onResume and
     * onPause or onDestroy.
     */
    public static boolean isForeground = false;
    public static HashMap<String, LatLng> address = new HashMap<String, LatLng>();
    public static HashMap<String, String> distance = new HashMap<String, String>();
	/**
	 * Cleared in onDestroy so the refresh Runnable stops posting itself again.
	 */
	private boolean timer_running=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		inflater = getLayoutInflater();
		context = this;
		
		main = (ViewGroup) inflater.inflate(R.layout.page_viewuser,null);
		setContentView(main);
		buttons = (LinearLayout) findViewById(R.id.buttons);
		
		Button left = (Button) findViewById(R.id.headerLeft);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton right = (ImageButton) findViewById(R.id.headerRight);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setItems(new String[]{"删除好友","清空聊天记录"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is delete-friend; any other index clears the chat history.
						if(which==0) DelFriend(); else ClearMsg();
					}
				}).show();
			}
		});
		
		addfriend = (Button) findViewById(R.id.addfriend);
		addfriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewUserActivity.this, VerifyfriendActivity.class);
				intent.putExtra("userid",friendid);
				intent.putExtra("token", "viewuser");
				intent.putExtra("method",method);
				startActivity(intent);
				// Finishing here swaps this page for the verification page, so Back does not
				// return to it.
				finish();
			}
		});
		
		sendmsg = (Button) findViewById(R.id.sendmsg);
		sendmsg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ViewUserActivity.this, DialogActivity.class);
				intent.putExtra("friendid",friendid);
				intent.putExtra("fid","0");
				startActivity(intent);
				// Same swap as add-friend: the chat page replaces this profile.
				finish();
			}
		});
		
		// The overlay stays until myHandler receives either what 2 or what 3.
		Loading.show(main,inflater);
		Intent intent = getIntent();
		// With no intent, friendid stays "" and no first request is sent, but the timer below
		// still starts.
		if(intent!=null){
			method = intent.getStringExtra("method");
			if(method==null){
				method = "find";
			}
			friendid = intent.getStringExtra("friendid");
			RemoteData jParser = new RemoteData();
			jParser.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=viewuser&friendid="+urlParam(friendid)+"&udid="+Onez.udid,myHandler);
		}
		// The first refresh runs after 1 second; the Runnable then re-posts itself every 5
		// seconds.
		handler.postDelayed(runnable, 1000);
		registerMessageReceiver();
	}
	/**
	 * String.valueOf turns a null id into the text "null" before encoding. UTF-8 is always
	 * supported, so the checked exception is only rethrown unchecked.
	 */
	private static String urlParam(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	public void registerMessageReceiver() {
	    mMessageReceiver = new MessageReceiver();
	    IntentFilter filter = new IntentFilter();
	    // Priority only affects ordered broadcasts, where higher-priority receivers get them
	    // first.
	    filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY  );
	    filter.addAction(MESSAGE_RECEIVED_ACTION);
	    registerReceiver(mMessageReceiver, filter);
	  }
	@Override
	protected void onDestroy() {
		isForeground = false;
		timer_running = false;
		handler.removeCallbacks(runnable);
	    // Pairs with registerMessageReceiver in onCreate; removeCallbacks just above drops any
	    // refresh that is already queued.
	    unregisterReceiver(mMessageReceiver);
	    Loading.hide();
	    super.onDestroy();
	}
	@Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }
	@Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }
	public class MessageReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
          if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
        	String userid = intent.getStringExtra("userid");
        	// Only broadcasts about the user on screen update the page; missing lng/lat extras
        	// count as 0.
        	if(userid.equals(friendid)){
        		double receive_lng = intent.getDoubleExtra("lng", 0);
        		double receive_lat = intent.getDoubleExtra("lat", 0);
        		LatLng location = new LatLng(receive_lat, receive_lng);
        		// DistanceUtil returns metres as a double; the cast truncates, so 1234.9 shows as
        		// 1234.
        		long dst = (long) DistanceUtil.getDistance(new LatLng(Onez.lat,Onez.lng),location);
        		// Index 1 is the distance row, which exists only if the list was built with
        		// location enabled.
        		setvalue(1,"<font color=\"#ff0000\">" + dst +"</font>米 ");        		
        	}
          }
        }	
    }
	private Handler clickHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			JSONObject obj = (JSONObject)msg.obj;
			String token = Onez.getStr(obj, "token");
			// Both location rows and the map row carry token "map", so a tap on any of them opens
			// the map at the stored coordinates.
			if(token.equals("map")){
				Intent intent = new Intent(ViewUserActivity.this, MapActivity.class);
				// The action extra is a query fragment with the encoded friend id appended.
				intent.putExtra("action", "viewuser&friendid="+urlParam(friendid));
				intent.putExtra("lng", String.valueOf(lng));
				intent.putExtra("lat", String.valueOf(lat));
				startActivity(intent);
			} 
		}
	};
	/*
	 *  加载用户信息的返回处理
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// RemoteData reports success as what 2 and network failure as what 3; other codes are
			// ignored.
			if(msg.what==2){
				Loading.hide();
				Bundle b = msg.getData();
				// The bytes are decoded with the platform default charset.
				String jsonStr = new String(b.getByteArray("data"));
				try {
					JSONObject json = new JSONObject(jsonStr);
					JSONObject info = new JSONObject();
					if(json.has("info")){
						info = json.getJSONObject("info");
						TextView nickname = (TextView) findViewById(R.id.nickname);
						nickname.setText(Onez.getStr(info,"nickname"));
						TextView sign = (TextView) findViewById(R.id.sign);
						sign.setText(Onez.getStr(info,"sign"));
						ImageView avatar = (ImageView) findViewById(R.id.avatar);
						String avatarUrl = Onez.getStr(info,"avatar");
						if(!avatarUrl.equals("")){
							Onez.SetImageUrl(avatar,avatarUrl,0,0);
						}
						// Caches the profile in Onez.users, updating an existing entry in place or
						// adding a new one.
						Onez.userinfo onezuser = Onez.users.get(friendid);
						if(onezuser==null){
							onezuser = new Onez.userinfo();
						}
						onezuser.avatar = Onez.getStr(info,"avatar");
						onezuser.nickname = Onez.getStr(info,"nickname");
						onezuser.sign = Onez.getStr(info,"sign");
						Onez.users.put(friendid, onezuser);
					}//end if
					String isfriend = Onez.getStr(json, "isfriend");
					if(isfriend.equals("1")){
						addfriend.setVisibility(View.GONE);
						sendmsg.setVisibility(View.VISIBLE);
					} else {
						addfriend.setVisibility(View.VISIBLE);
						sendmsg.setVisibility(View.GONE);
					}
					// Only friends get rows; for anyone else an empty array is rendered and the
					// list stays blank.
					JSONArray buttonsArray = new JSONArray();
					if(isfriend.equals("1")){
						// gps "0" yields one row. Otherwise there are three rows: address at index
						// 0, distance at index 1 and map at index 2, which are the positions
						// setvalue targets.
						if(Onez.getStr(json,"gps").equals("0")){
							JSONObject button = new JSONObject();
							button.put("type", "info");
							button.put("label","当前位置");
							button.put("value", "对方未开启定位");	
							buttonsArray.put(button);
						} else {
							JSONObject button = new JSONObject();
							button.put("type", "info");
							button.put("token","map");
							button.put("event","event");
							button.put("label","当前位置");
							button.put("link","1");
							button.put("value", Onez.getStr(json,"address"));	
							buttonsArray.put(button);
							
							JSONObject button2 = new JSONObject();
							button2.put("type", "info");
							button2.put("token","map");
							button2.put("event","event");
							button2.put("label","与你相距");
							button2.put("link","1");
							
							// LatLng takes latitude first, so "lat" goes in before "lng".
							LatLng location = new LatLng(
								Onez.str2double(Onez.getStr(json, "lat")),
								Onez.str2double(Onez.getStr(json, "lng"))
							);
							// Example: with both positions equal, dst is 0 and the row reads 0米 in
							// red.
							long dst = (long) DistanceUtil.getDistance(new LatLng(Onez.lat,Onez.lng),location);
							
							lng = location.longitude;
							lat = location.latitude;
							
							button2.put("value","<font color=\"#ff0000\">" + dst +"</font>米 ");
							buttonsArray.put(button2);
							
							JSONObject button3 = new JSONObject();
							button3.put("type", "map");
							button3.put("token", "map");
							button3.put("lng", lng);
							button3.put("lat", lat);
							button3.put("nickname","nickname");
							buttonsArray.put(button3);
						}
					}			
					OnezListView.SetList(buttons, inflater, buttonsArray, clickHandler);
				} catch (JSONException e){
					e.printStackTrace();
				}
				// The profile container is shown even when JSON parsing failed, so some fields may
				// stay empty.
				LinearLayout vu = (LinearLayout) findViewById(R.id.viewuser);
				vu.setVisibility(View.VISIBLE);
			}else{
				if(msg.what==3){
					Loading.hide();
					Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	/*
	 * 设置列表第 index 行显示的值
	 */
	public void setvalue(int index,String value){
		// getChildAt returns null for an index past the end. With location off only row 0 exists,
		// so setvalue(1, ...) does nothing.
		ViewGroup button = (ViewGroup)buttons.getChildAt(index);
		if(button!=null){
			TextView tv_value = (TextView)button.findViewById(R.id.value);
			// The value is parsed as HTML so the red font tag around the distance renders.
			tv_value.setText(Html.fromHtml(value));
		}
	}
	/*
	 * 删除好友
	 */
	public boolean DelFriend() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要此删除此好友吗?");
		builder.setTitle("提示");
	    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		// The dialog closes first; the server's answer goes to myHandler2.
	    		dialog.cancel();
	    		RemoteData jParser = new RemoteData();
	    		jParser.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-viewuser&type=delfriend&friendid="+urlParam(friendid)+"&udid="+Onez.udid,myHandler2);
	    	}
	    });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        } 
	    });
	    builder.create().show();
	    // Always returns true, whichever button the user chooses.
	    return true;
	}
	/*
	 * 清空聊天记录
	 */
	public boolean ClearMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定要清空与此用户的聊天记录吗?");
		builder.setTitle("提示");
	    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {
	    		dialog.cancel();
	    		// No server call is made here; the "clear" flag is left on DialogActivity.resume.
	    		DialogActivity.resume = "clear";
	    		Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show();
	    	}
	    });
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        } 
	    });
	    builder.create().show();
	    return true;
	}
	/*
	 * 删除好友的返回处理
	 */
	private Handler myHandler2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==2){
				// Only a successful response sets the quit flag and closes the page; a failed
				// delete leaves it open with no message.
				DialogActivity.resume = "quit";
				finish();
			}
		}
	};
	/*
	 * 定时刷新位置信息
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {
		public void run() {
			RemoteData jParser = new RemoteData();
			// Each tick sends a request before checking timer_running, so one more request can go
			// out after the flag is cleared.
			jParser.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=viewuser&friendid="+urlParam(friendid)+"&udid="+Onez.udid,handler2);
			if(timer_running){
				try {
					handler.postDelayed(this, 5000);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	};
	private Handler handler2 = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Failed refreshes are ignored without a message. Unlike myHandler, no Loading overlay
			// is hidden here.
			if(msg.what==2){
				Bundle b = msg.getData();
				String jsonStr = new String(b.getByteArray("data"));
				try {
					JSONObject json = new JSONObject(jsonStr);
					String isfriend = Onez.getStr(json, "isfriend");
					// Only rows 0 and 1 are rewritten; the list and the add/send buttons are never
					// rebuilt, so a change in friendship or gps after loading does not change the
					// layout.
					if(isfriend.equals("1")){
						if(!Onez.getStr(json,"gps").equals("0")){
							setvalue(0,Onez.getStr(json,"address"));
							LatLng location = new LatLng(
								Onez.str2double(Onez.getStr(json, "lat")),
								Onez.str2double(Onez.getStr(json, "lng"))
							);
							long dst = (long) DistanceUtil.getDistance(new LatLng(Onez.lat,Onez.lng),location);
							lng = location.longitude;
							lat = location.latitude;
							// Refreshes the distance row the same way the broadcast receiver does.
							setvalue(1,"<font color=\"#ff0000\">" + dst +"</font>米 ");
						}
					}
				} catch (JSONException e){
					e.printStackTrace();
				}
				// Shows the container here as well, in case the timer's response arrives before
				// the first load.
				LinearLayout vu = (LinearLayout) findViewById(R.id.viewuser);
				vu.setVisibility(View.VISIBLE);
			}
		}
	};
}
