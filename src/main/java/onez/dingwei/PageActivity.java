/*
 * Hosts a generic OnezPage whose content is chosen by the "action" extra and laid out as a list or
 * a linear layout according to the "pagetype" extra. The page reports back through pageHandler,
 * which closes the activity or starts photo selection, and the selection result is handed to
 * PhotoUpload in onActivityResult. A broadcast receiver registered in onCreate and unregistered in
 * onDestroy lets other code close or reload any open page whose action contains a given keyword.
 * The lifecycle methods switch page.timer_running and forward to a static MapView when one is set.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;

import onez.api.Loading;
import onez.api.PhotoUpload;
import onez.widget.OnezPage;

import org.json.JSONArray;

public class PageActivity extends Activity {
	private Context context;
	private LayoutInflater inflater;
	private ViewGroup main;
	private LinearLayout buttons;
	private JSONArray info;
	private String action = "";
	private OnezPage page;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		inflater = getLayoutInflater();
		context = PageActivity.this;
		main = (ViewGroup) inflater.inflate(R.layout.page_page, null);
		setContentView(main);
		
		page = (OnezPage) findViewById(R.id.page);
		// The list layout is the default; a missing or unrecognised "pagetype" keeps it.
		int pagetype = OnezPage.PAGE_LISTVIEW;
		Intent intent = getIntent();               //获取已有的intent对象
		if (intent != null) {
			action = intent.getStringExtra("action");
			// Kept non-null because MessageReceiver calls indexOf on it.
			if (action == null) action = "";
			String ptype = intent.getStringExtra("pagetype");
			if (ptype != null) {
				if (ptype.equals("list")) {
					pagetype = OnezPage.PAGE_LISTVIEW;
				} else if (ptype.equals("line")) {
					pagetype = OnezPage.PAGE_LINEARLAYOUT;
				}
			}
		}
		page.init(pagetype, "连接中", action);
		page.pageHandler = pageHandler;
		registerMessageReceiver();
	}
	
	private Handler pageHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if (msg.what == 1) {
        		PageActivity.this.finish();
        	} else if (msg.what == 2) {
        		String action = (String) msg.obj;
        		if (action == null || action.equals("")) action = "me&type=avatar";
        		PhotoUpload.SelPic(PageActivity.this, main, action);
        	} else {
        		
        	}
        }
	};
	
	/**
	 * Static, so it is shared by every instance; each lifecycle call is forwarded only when it is
	 * non-null.
	 */
	private static MapView mMapView;
	@Override
	protected void onDestroy() {
		if (mMapView != null) {
			mMapView.onDestroy();
		}
		Loading.hide();
		super.onDestroy();
		// Pairs with registerMessageReceiver in onCreate; here it runs after super.onDestroy.
		unregisterReceiver(mMessageReceiver);
		page.timer_running = false;
	}
	@Override
    protected void onResume() {
		// The page timer flag is true only while the activity is in the foreground: set here,
		// cleared in onPause and onDestroy.
		page.timer_running = true;
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
    }
	@Override
    protected void onPause() {  
		page.timer_running = false;
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		PhotoUpload.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// The priority only affects the delivery order of ordered broadcasts.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		filter.addAction(MESSAGE_UPDATE_ACTION);
		context.registerReceiver(mMessageReceiver, filter);
	}
	
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "onez.dingwei.PAGE_CLOSE";
	public static final String MESSAGE_UPDATE_ACTION = "onez.dingwei.PAGE_UPDATE";
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String kw = intent.getStringExtra("kw");
				if (kw != null) {
					// Matching is by substring: kw "me" closes a page whose action is
					// "me&type=avatar", and also any other open page whose action contains "me".
					if (action.indexOf(kw) != -1) PageActivity.this.finish();
				}
			} else if (MESSAGE_UPDATE_ACTION.equals(intent.getAction())) {
				String kw = intent.getStringExtra("kw");
				if (kw != null) {
					// The same substring match reloads the page in place instead of closing it.
					if (action.indexOf(kw) != -1) page.loadData(0);
				}
			}
		}
	}
}
