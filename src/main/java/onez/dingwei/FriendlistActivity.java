/*
 * Shows a paged, searchable list from the server's friendlist action for the "token" passed in.
 * The activity finishes unless both "token" and "method" extras are present. Pull-to-refresh and
 * load-more call friendlist_loadData, which moves the page cursor and sends the reply's "record"
 * array to the list's handler, tagged 0 or 1. Tapping a row opens ViewUserActivity with the row's
 * uid and the same method.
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
import onez.widget.OnezListView;
import onez.widget.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendlistActivity extends Activity implements OnezListView.OnRefreshListener, OnezListView.OnLoadListener{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;/*页面外容器*/
	private Search friendlist_search;/*搜索*/
	private OnezListView friendlist_onezlistview;/*数据列表*/
	/**
	 * Reset to 1 on refresh and raised by one on each load-more, e.g. two load-mores after a
	 * refresh request page 3.
	 */
	private int friendlist_page = 1;/*列表游标*/
	/**
	 * Both are filled from the intent extras and reused for every page request and row tap.
	 */
	private String token = "",method="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		inflater = getLayoutInflater();
		context = this;/*设置上下文*/
		main = (ViewGroup) inflater.inflate(R.layout.page_friendlist, null);
		setContentView(main);
		
		/* header <头部 */
		Button headerLeft = (Button)findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		/* list <数据列表 */ 
		friendlist_onezlistview = (OnezListView)findViewById(R.id.friendlist_onezlistview);
		friendlist_onezlistview.setOnRefreshListener(this);
		friendlist_onezlistview.setOnLoadListener(this);
		// Row taps arrive here as messages carrying the row's JSONObject.
		friendlist_onezlistview.clickHandler =friendlist_listHandler;/*列表对应的事件*/
		friendlist_onezlistview.setLoadEnable(false);
		
		/* search <搜索 */
		friendlist_search = new Search(this,main,friendlist_onezlistview); 
		
		/* 获取页面传递参数 */  
		Intent intent=getIntent();
		if(intent!=null){ 
			token =intent.getStringExtra("token");
			// finish() does not end onCreate, so each check returns to avoid loading without a
			// token or method.
			if(token==null){finish();return;}
			method =intent.getStringExtra("method");
			if(method==null){finish();return;}
		}
		/* 加载数据 */
		friendlist_loadData(0);
		
	}
	
 

	/* list、加载数据 */ 
	private void friendlist_loadData(final int what) {
		// 0 restarts at page 1, 1 advances; any other value keeps the current page.
		if(what == 0)
			friendlist_page=1;/*从第一页开始*/
		else if(what == 1)
			friendlist_page++;/*从下一页开始*/
		
		// The loading overlay is hidden on both reply codes and again in onDestroy.
		Loading.show(main,inflater);
		RemoteData remote = new RemoteData();
		remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=friendlist&token="+Onez.UrlEncode(token)+"&page="+friendlist_page+"&udid="+Onez.udid, new Handler(){
			@Override
			public void handleMessage(Message msg) {
	        	if(msg.what ==2){
	        		Loading.hide();
	        		/* 当数据收发成功时 调用onezlistview.handler设置列表数据 */
	        		Message msg2=friendlist_onezlistview.handler.obtainMessage();
	        		msg2.what=what;/* 0刷新1加载更多 */
					try {
						JSONObject json=new JSONObject(new String(msg.getData().getByteArray("data")));
						// An optional "subject" replaces the header text.
						if(json.has("subject")){
							TextView Ti=(TextView)findViewById(R.id.text);
							Ti.setText(Onez.getStr(json,"subject"));
						}
						// Without a "record" key, obj is left unset.
						if(json.has("record"))msg2.obj =json.getJSONArray("record");/* 列表这个字段的 */
						friendlist_search.check(json,"record");/*处理搜索显示,这里这个字段应该跟上面列表相同。如果不同带注明*/
					} catch (JSONException e) {
						e.printStackTrace();
						msg2.obj =new JSONArray();/*发生错误将列表数据置空,防止残留数据重复显示*/
					}
					friendlist_onezlistview.handler.sendMessage(msg2);/*发出消息*/
	        	} else if(msg.what==3){
	        		/*处理网络连接失败*/
	        		Loading.hide();
	        		// An empty array is still sent with the same what, so the list gets an answer
	        		// for every request, even failed ones.
	        		Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
		        	Message msg2 = friendlist_onezlistview.handler.obtainMessage();
		        	msg2.what =what;
		        	msg2.obj =new JSONArray();
		        	friendlist_onezlistview.handler.sendMessage(msg2);/*发出消息*/
	        	}
			}
		});
	}  
	
	/* List、加载更多 */
	public void onLoad() { 
		friendlist_loadData(1);/*从下一页开始*/
		friendlist_onezlistview.onLoadComplete(); 
	} 
	/* List、下拉刷新 */
	public void onRefresh() {
		friendlist_loadData(0);/*从第一页开始*/
		friendlist_onezlistview.onRefreshComplete();  
	}
	/* List、事件 */
	private Handler friendlist_listHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			/* 数据是系统打包好的列表中单个数据 */
			JSONObject json = (JSONObject) msg.obj;
			/*事件处理*/
			String userid = Onez.getStr(json, "uid");
			Intent intent = new Intent(FriendlistActivity.this,ViewUserActivity.class);
			intent.putExtra("friendid", userid);
			intent.putExtra("method", method);
			startActivity(intent);	
		}
	};
	@Override
	protected void onDestroy() {
		// Hides the overlay in case a request is still pending when the screen closes.
		Loading.hide();
		super.onDestroy();
	}
}
