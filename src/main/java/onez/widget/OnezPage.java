/*
 * init must be called after construction. It inflates the layout, wires the header buttons and the
 * list's refresh and load callbacks, shows the loading overlay and requests the first page. Each
 * reply from loadData is spread over the page: the title, an optional right button whose JSON goes
 * through Event, an optional 5 s reload timer, and the "record" rows, which either go to the
 * list's handler or rebuild the buttons column. Row clicks from both layouts reach clickHandler,
 * and Event turns an item's JSON into a payment, a broadcast or an activity start.
 */
package onez.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;

import onez.api.Loading;
import onez.api.alipay.Alipay;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.dingwei.PageActivity;
import onez.dingwei.R;
import onez.dingwei.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page drawn from a server action: a list (PAGE_LISTVIEW) or a column of rows
 * (PAGE_LINEARLAYOUT) under a header. pageHandler gets what 1 for back and what 2 (obj = action)
 * for an upload row.
 */
public class OnezPage extends RelativeLayout {
	public static final int PAGE_LISTVIEW = 0;
	public static final int PAGE_LINEARLAYOUT = 1;
	public Handler pageHandler;
	/**
	 * Public so that the owner can pause the reloads; the runnable keeps rescheduling itself while
	 * it is false.
	 */
	public boolean timer_running = true;
	private Context context;
	private LayoutInflater inflater;
	private int type = PAGE_LISTVIEW;
	private String action = "";
	/**
	 * Page number used in the request: loadData(0) resets it to 1 and loadData(1) adds one.
	 */
	private int page = 1;
	/**
	 * Ensures the reload runnable is posted at most once.
	 */
	private boolean autoupdate = false;
	private TextView Ti;
	private Button headerRight;
	private OnezListView list;
	private LinearLayout buttons;
	/**
	 * JSON of the header's right button, taken from the latest reply that had one.
	 */
	private JSONObject right;
	private Handler handler = new Handler();

	/** Reloads page 1 every 5 s; while timer_running is false it only waits for the next tick. */
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (timer_running) loadData(0);
			// Reposts itself every time, so the loop runs until onDetachedFromWindow removes it.
			handler.postDelayed(this, 5000);
		}
	};

	public OnezPage(Context context) {
		super(context);
		this.context = context;
	}

	public OnezPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void init(int type, String title, String action) {
		this.type = type;
		this.action = action;
		inflater = LayoutInflater.from(context);
		// Inflated with this view as root, so the layout's children join this RelativeLayout and
		// findViewById below finds them.
		inflater.inflate(R.layout.onezpage, this);

		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (pageHandler != null) pageHandler.sendEmptyMessage(1);
			}
		});
		Ti = (TextView) findViewById(R.id.Ti);
		Ti.setText(title);
		headerRight = (Button) findViewById(R.id.headerRight);
		// Stays hidden until a reply carries a "right" object.
		headerRight.setVisibility(View.GONE);
		headerRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (right != null) Event(context, right);
			}
		});

		list = (OnezListView) findViewById(R.id.onezlistview);
		buttons = (LinearLayout) findViewById(R.id.buttons);
		if (type == PAGE_LINEARLAYOUT) {
			list.setVisibility(View.GONE);
			findViewById(R.id.scrollbox).setVisibility(View.VISIBLE);
		} else {
			// clickHandler is a field initializer and so is already set during construction,
			// although it is declared further down.
			list.clickHandler = clickHandler;
			list.setOnRefreshListener(new OnezListView.OnRefreshListener() {
				public void onRefresh() {
					loadData(0);
					// The refresh header closes as soon as the request is sent, not when the reply
					// arrives.
					list.onRefreshComplete();
				}
			});
			list.setOnLoadListener(new OnezListView.OnLoadListener() {
				public void onLoad() {
					loadData(1);
					list.onLoadComplete();
				}
			});
		}
		// The first reply hides the overlay, whether the request worked (what 2) or failed (what
		// 3).
		Loading.show(this, inflater);
		loadData(0);
	}

	/** what 0 loads page 1 and replaces the rows, 1 loads the next page and appends it. */
	public void loadData(final int what) {
		// Any other value keeps the current page. Example: after two loadData(1) calls page is 3,
		// and a timer tick (loadData(0)) brings it back to 1 and replaces the rows.
		if (what == 0)
			page = 1;
		else if (what == 1)
			page++;
		RemoteData remote = new RemoteData();
		// action goes into the query as it is and may carry its own parameters, such as
		// RadarActivity's "radar&lat=..&lng=..".
		remote.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=" + action + "&page=" + page + "&udid=" + Onez.udid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					Loading.hide();
					try {
						JSONObject json = new JSONObject(new String(msg.getData().getByteArray("data")));
						// The error is shown, but the rest of the reply is still applied.
						if (json.has("error")) Onez.ShowError(Onez.getStr(json, "error"));
						if (json.has("title")) Ti.setText(Onez.getStr(json, "title"));
						// optJSONObject gives null for a missing key or a value that is not an
						// object, and then the button keeps its earlier state.
						if (json.optJSONObject("right") != null) {
							right = json.getJSONObject("right");
							String name = Onez.getStr(right, "name");
							if (name.equals("")) name = Onez.getStr(right, "subject");
							headerRight.setText(name);
							headerRight.setVisibility(View.VISIBLE);
						}
						// The reload timer starts only once, on the first reply that asks for it.
						if (!autoupdate && Onez.getStr(json, "autoupdate").equals("1")) {
							autoupdate = true;
							handler.postDelayed(runnable, 5000);
						}
						// The column is rebuilt only when "record" is present; otherwise its old
						// rows stay.
						if (type == PAGE_LINEARLAYOUT) {
							if (json.has("record")) OnezListView.SetList(buttons, inflater, json.getJSONArray("record"), clickHandler);
						} else {
							// what is passed on, so 0 replaces the rows and 1 appends them; a
							// missing record arrives as a null obj, which the list handler treats
							// as "keep the rows".
							list.handler.sendMessage(list.handler.obtainMessage(what, json.optJSONArray("record")));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (msg.what == 3) {
					Loading.hide();
					Onez.ShowError("网络连接失败,请稍候重试!");
				}
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the reload loop once the page leaves the window.
		handler.removeCallbacks(runnable);
		super.onDetachedFromWindow();
	}

	/** Row click: an upload row goes to pageHandler (what 2, obj = its action), others to Event. */
	private Handler clickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject item = (JSONObject) msg.obj;
			// Upload items are not run as events; the owner handles them through pageHandler.
			if (Onez.getStr(item, "event").equals("upload")) {
				if (pageHandler != null) pageHandler.sendMessage(pageHandler.obtainMessage(2, Onez.getStr(item, "action")));
			} else {
				Event(context, item);
			}
		}
	};

	public static void Event(Context context, String json) {
		try {
			Event(context, new JSONObject(json));
		} catch (JSONException e) {
			// Text that is not valid JSON is only logged.
			Onez.Log("Event: " + json);
		}
	}

	/**
	 * Does what json's "event" names: url, pay, close, update, or the simple name of an activity
	 * of onez.dingwei, started with the other keys as String extras.
	 */
	public static void Event(Context context, JSONObject json) {
		String event = Onez.getStr(json, "event");
		if (event.equals("")) return;
		if (event.equals("pay")) {
			Alipay.pay(context, json);
			return;
		}
		if (event.equals("close") || event.equals("update")) {
			// "close" and "update" send different broadcasts, and both carry "kw".
			Intent intent = new Intent(event.equals("close") ? PageActivity.MESSAGE_RECEIVED_ACTION : PageActivity.MESSAGE_UPDATE_ACTION);
			intent.putExtra("kw", Onez.getStr(json, "kw"));
			context.sendBroadcast(intent);
			return;
		}
		Intent intent;
		if (event.equals("url")) {
			intent = new Intent(context, WebActivity.class);
			intent.putExtra("url", Onez.getStr(json, "url"));
		} else {
			try {
				// Example: "ViewUserActivity" resolves to onez.dingwei.ViewUserActivity; a name
				// with no class is logged and ignored.
				intent = new Intent(context, Class.forName("onez.dingwei." + event));
			} catch (ClassNotFoundException e) {
				Onez.Log("Event: no activity " + event);
				return;
			}
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every other key becomes a String extra; for example,
				// {"event":"ViewUserActivity","uid":"5"} gives the extra uid = "5".
				if (!key.equals("event")) intent.putExtra(key, Onez.getStr(json, key));
			}
		}
		// Starting an activity from a context that is not an Activity requires NEW_TASK.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Onez.Log("Event: " + e);
		}
	}
}
