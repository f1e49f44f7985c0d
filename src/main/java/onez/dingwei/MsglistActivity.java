/*
 * Shows a server-side message list for the value passed as the "token" extra, and routes taps on
 * its rows to other screens. onCreate wires the header buttons and an OnezListView, then
 * friendlist_loadData requests the "msglist" action and hands the parsed "record" array to the
 * list view's own handler, also setting the Ti title from "subject". Row clicks arrive on
 * friendlist_listHandler, which switches on each item's "token" field to open a web page, a
 * message viewer or a dialog screen, or to send a delete request to the server. Load-more is
 * switched off and the refresh and load callbacks only report completion, so the list is filled
 * only by the first request.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;
import onez.widget.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsglistActivity extends Activity implements OnezListView.OnRefreshListener, OnezListView.OnLoadListener {
	private Context context;
	private LayoutInflater inflater;
	private ViewGroup main;
	private OnezListView friendlist_onezlistview;
	private Search friendlist_search;
	/**
	 * Page number sent with each request; mode 0 in friendlist_loadData resets it to 1 and mode 1
	 * advances it.
	 */
	private int friendlist_page = 1;
	/**
	 * Sent as the token query parameter; if the launching intent lacks this extra, the activity
	 * finishes before any request is made.
	 */
	private String token = "";
	private TextView Ti;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = MsglistActivity.this;
		main = (ViewGroup) inflater.inflate(R.layout.page_msglist, null);
		setContentView(main);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MsglistActivity.this.finish();
			}
		});
		
		ImageButton headerRight = (ImageButton) findViewById(R.id.headerRight);
		headerRight.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	friendlist_onezlistview.setDelete();
	        }
		});
		
		friendlist_onezlistview = (OnezListView) findViewById(R.id.friendlist_onezlistview);
		friendlist_onezlistview.setOnRefreshListener(this);
		friendlist_onezlistview.setOnLoadListener(this);
		friendlist_onezlistview.clickHandler = friendlist_listHandler;
		// With load-more disabled, the list view is not expected to call onLoad, and onLoad below
		// never fetches anyway.
		friendlist_onezlistview.setLoadEnable(false);
		friendlist_search = new Search(this, main, friendlist_onezlistview);
		Intent intent = getIntent();               //获取已有的intent对象
		// Finishing and returning here keeps friendlist_loadData from building a URL with a null
		// token.
		if (intent != null) {
			token = intent.getStringExtra("token");
			if (token == null) {
				this.finish();
				return;
			}
		}
		//initial data
		friendlist_loadData(0);
		
		Ti = (TextView) findViewById(R.id.Ti);
	}

	/**
	 * Receives the tapped row's JSONObject in msg.obj; its "token" field picks the action, and any
	 * value not listed is ignored. Example: a row with token "url" opens WebActivity with that
	 * row's "url".
	 */
	private Handler friendlist_listHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject item = (JSONObject) msg.obj;
			String token = Onez.getStr(item,"token");
			if (token.equals("url")) {
				Intent intent = new Intent(MsglistActivity.this, WebActivity.class);
				intent.putExtra("url", Onez.getStr(item,"url"));
				MsglistActivity.this.startActivity(intent);
			} else if (token.equals("verify")) {
				Intent intent = new Intent(MsglistActivity.this, Viewmsg2Activity.class);
				// In this branch the forwarded "token" is always "verify", because only that value
				// reaches it.
				intent.putExtra("token", Onez.getStr(item,"token"));
				intent.putExtra("fromid", Onez.getStr(item,"fromid"));
				intent.putExtra("id", Onez.getStr(item,"id"));
				MsglistActivity.this.startActivity(intent);
			} else if (token.equals("sysmsg")) {
				Intent intent = new Intent(MsglistActivity.this, ViewmsgActivity.class);
				intent.putExtra("token", Onez.getStr(item,"token"));
				intent.putExtra("fromid", Onez.getStr(item,"fromid"));
				intent.putExtra("id", Onez.getStr(item,"id"));
				MsglistActivity.this.startActivity(intent);
			} else if (token.equals("delete")) {
				RemoteData rd = new RemoteData();
				// Sends the row's id to the "submit-msglist" action; the reply handler is empty,
				// so the list on screen stays as it is until it is reloaded.
				rd.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=submit-msglist"
					   + "&id=" + Onez.getStr(item,"id") + "&udid=" + Onez.udid, new Handler() {
					@Override
					public void handleMessage(Message msg) {

					}
				});
			} else if (token.equals("dialog")) {
				Intent intent = new Intent(MsglistActivity.this, DialogActivity.class);
				intent.putExtra("friendid", Onez.getStr(item,"friendid"));
				intent.putExtra("fid", Onez.getStr(item,"fid"));
				MsglistActivity.this.startActivity(intent);
			}
		}
	};
	
	/**
	 * Requests one page of messages. Mode 0 resets to page 1, mode 1 moves to the next page, and
	 * any other value keeps the current page; the mode is copied into msg2.what so the list view's
	 * handler receives it alongside the records.
	 */
	private void friendlist_loadData(final int what){
		if(what == 0){
			friendlist_page = 1;
		}else if(what == 1){
			friendlist_page ++;
		}
		RemoteData rd = new RemoteData();
		rd.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=msglist"
			   + "&token=" + token + "&page=" + friendlist_page
			   + "&udid=" + Onez.udid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what 2 carries the response body as bytes under "data", and what 3 signals a
				// network failure; other values are ignored.
				if (msg.what == 2) {
					Message msg2 = friendlist_onezlistview.handler.obtainMessage();
					msg2.what = what;
					try {
						JSONObject res = new JSONObject(new String(msg.getData().getByteArray("data")));
						// Without a "record" key, msg2.obj stays null, and that null is what the
						// list view's handler receives.
						if (res.has("record")) {
							msg2.obj = res.getJSONArray("record");
						}
						if (res.has("subject")) {
							Ti.setText(Onez.getStr(res,"subject"));
						}
						friendlist_search.check(res, "record");
					} catch (JSONException e) {
						e.printStackTrace();
						msg2.obj = new JSONArray();
					}
					friendlist_onezlistview.handler.sendMessage(msg2);
				} else if (msg.what == 3) {
		        	// On failure a toast is shown and an empty array is still sent, so every
		        	// request ends with a message to the list view.
		        	Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
					Message msg2 = friendlist_onezlistview.handler.obtainMessage();
					msg2.what = what;
					msg2.obj = new JSONArray();
					friendlist_onezlistview.handler.sendMessage(msg2);
				}
			}
        });
	}

	@Override
	public void onLoad() {
		// Only reports completion back to the list view; no further page is requested.
		friendlist_onezlistview.onLoadComplete();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh also completes at once without calling friendlist_loadData, so the list
		// changes only on the initial load.
		friendlist_onezlistview.onRefreshComplete();
	}
}
