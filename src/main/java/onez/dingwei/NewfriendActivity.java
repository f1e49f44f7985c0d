/*
 * Shows the user's pending friend requests from the server and sends the user to
 * FindfriendActivity whenever there are none. newfriend_loadData shows a Loading overlay, requests
 * the "newfriend" action for the current page and forwards the "record" array with the caller's
 * mode to the list view's handler, hiding the overlay on success or failure. Tapping a "verify"
 * row opens Viewmsg2Activity with that row's ids, and the add button opens FindfriendActivity and
 * closes this screen. onResume, onRefresh and onLoad each start a load, so the list is fetched
 * again whenever the screen returns to the front.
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
import android.widget.Toast;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;
import onez.widget.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewfriendActivity extends Activity implements OnezListView.OnRefreshListener, OnezListView.OnLoadListener {
	private Context context;
	private LayoutInflater inflater;
	private ViewGroup main;
	private OnezListView newfriend_onezlistview;
	private Search newfriend_search;
	/**
	 * Page sent with each request; mode 0 resets it to 1 and mode 1 advances it.
	 */
	private int newfriend_page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = NewfriendActivity.this;
		main = (ViewGroup) inflater.inflate(R.layout.page_newfriend, null);
		setContentView(main);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewfriendActivity.this.finish();
			}
		});
		
		ImageButton toadd = (ImageButton) findViewById(R.id.toadd);
		toadd.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				Intent intent = new Intent(NewfriendActivity.this, FindfriendActivity.class);
				NewfriendActivity.this.startActivity(intent);
				// Finishing here means pressing back in FindfriendActivity does not return to this
				// screen.
				NewfriendActivity.this.finish();
	        }
		});
		
		newfriend_onezlistview = (OnezListView) findViewById(R.id.newfriend_onezlistview);
		newfriend_onezlistview.setOnRefreshListener(this);
		newfriend_onezlistview.setOnLoadListener(this);
		newfriend_onezlistview.clickHandler = newfriend_listHandler;
		// Load-more is left enabled, so onLoad can request later pages.
		newfriend_search = new Search(this, main, newfriend_onezlistview);
		//initial data
		newfriend_loadData(0);
	}

	/**
	 * Only rows whose "token" is "verify" react to a tap; all others are ignored.
	 */
	private Handler newfriend_listHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject item = (JSONObject) msg.obj;
			String token = Onez.getStr(item,"token");
			if (token.equals("verify")) {
				Intent intent = new Intent(NewfriendActivity.this, Viewmsg2Activity.class);
				intent.putExtra("token", Onez.getStr(item,"token"));
				intent.putExtra("fromid", Onez.getStr(item,"fromid"));
				intent.putExtra("id", Onez.getStr(item,"id"));
				NewfriendActivity.this.startActivity(intent);
			}
		}
	};
	
	/**
	 * Mode 0 restarts at page 1, mode 1 asks for the next page, and other values repeat the
	 * current page; the overlay is attached to main before the request is made.
	 */
	private void newfriend_loadData(final int what){
		if(what == 0){
			newfriend_page = 1;
		}else if(what == 1){
			newfriend_page ++;
		}
		Loading.show(main, inflater);

		RemoteData rd = new RemoteData();
		rd.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=newfriend"
			   + "&page=" + newfriend_page
			   + "&udid=" + Onez.udid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					// The overlay is hidden first in both the success and failure branches.
					Loading.hide();
					Message msg2 = newfriend_onezlistview.handler.obtainMessage();
					msg2.what = what;
					try {
						JSONObject res = new JSONObject(new String(msg.getData().getByteArray("data")));
						if (res.has("record")) {
							JSONArray dcdata = res.getJSONArray("record");
							msg2.obj = dcdata;
							// When there are no requests (an empty first page), this screen is
							// replaced with FindfriendActivity.
							if (dcdata.length() < 1 && what == 0) {
								Intent intent = new Intent(NewfriendActivity.this, FindfriendActivity.class);
								NewfriendActivity.this.startActivity(intent);
								NewfriendActivity.this.finish();
							}
						}
						newfriend_search.check(res, "record");
					} catch (JSONException e) {
						// An unparseable reply redirects to FindfriendActivity for any mode, not
						// just the first page, and msg2 is still sent afterwards.
						e.printStackTrace();
						msg2.obj = new JSONArray();
						Intent intent = new Intent(NewfriendActivity.this, FindfriendActivity.class);
						NewfriendActivity.this.startActivity(intent);
						NewfriendActivity.this.finish();
					}
					newfriend_onezlistview.handler.sendMessage(msg2);
				} else if (msg.what == 3) {
					Loading.hide();
		        	Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
					Message msg2 = newfriend_onezlistview.handler.obtainMessage();
					msg2.what = what;
					msg2.obj = new JSONArray();
					newfriend_onezlistview.handler.sendMessage(msg2);
				}
			}
        });
	}

	@Override
	public void onLoad() {
		// newfriend_page is advanced before the request, and a failed reply does not undo that, so
		// the next load asks for the page after the failed one.
		newfriend_loadData(1);
		newfriend_onezlistview.onLoadComplete();
	}

	@Override
	public void onRefresh() {
		// Refresh restarts from page 1, replacing whatever pages were loaded.
		newfriend_loadData(0);
		newfriend_onezlistview.onRefreshComplete();
	}
	
	@Override
    protected void onResume() {
		// onResume also runs right after onCreate, so a first start sends the page-1 request
		// twice; later it reloads after returning from screens such as Viewmsg2Activity.
		newfriend_loadData(0);
		super.onResume();
    }
	
	@Override
	protected void onDestroy() {
		// Removes the overlay if a request is still unanswered when the activity is destroyed.
		Loading.hide();
		super.onDestroy();
	}
}
