/*
 * Shows a paged, searchable list for whichever server action the caller names in the "action"
 * extra, and finishes without it. A reply's optional "title" sets the header and its "record"
 * array is sent to the list's handler, tagged 0 for refresh or 1 for load-more. Row taps hand the
 * row's JSON to Onez.AutoEvent. No loading overlay is shown, and page one is reloaded on every
 * resume.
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

import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;
import onez.widget.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends Activity implements OnezListView.OnRefreshListener, OnezListView.OnLoadListener{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	private Search list_search;
	private OnezListView list_onezlistview; 
	/**
	 * Reset to 1 on refresh and raised by one per load-more.
	 */
	private int list_page = 1;
	/**
	 * Inserted into the request URL as given, e.g. "news" yields &action=news.
	 */
	private String action="";
	private TextView Ti; 
	private Intent intent;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		inflater = getLayoutInflater();
		context = this;/*设置上下文*/
		main = (ViewGroup) inflater.inflate(R.layout.page_list, null);
		setContentView(main);
		// Header title view, updated from each reply's "title".
		Ti=(TextView)findViewById(R.id.Ti);
		intent=getIntent();
        // finish() does not stop onCreate, so it returns after it.
        if(intent==null){finish();return;}
        action =intent.getStringExtra("action");
        if(action==null){finish();return;} 
		Button headerLeft = (Button)findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		}); 
		list_onezlistview = (OnezListView)findViewById(R.id.list_onezlistview);
		list_onezlistview.setOnRefreshListener(this);
		list_onezlistview.setOnLoadListener(this);
		list_onezlistview.clickHandler =list_listHandler;/*列表对应的事件*/
		list_search = new Search(this,main,list_onezlistview); 
		// onResume runs right after onCreate and loads page 1 again.
		list_loadData(0);
		 
	}
	 
	/* list、加载数据 */ 
	private void list_loadData(final int what) {
		// 0 restarts at page 1, 1 advances; other values keep the page.
		if(what == 0)
			list_page=1;/*从第一页开始*/
		else if(what == 1)
			list_page++;/*从下一页开始*/
		
		RemoteData remote = new RemoteData();
		remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action="+action+"&page="+list_page+"&udid="+Onez.udid, new Handler(){
			@Override
			public void handleMessage(Message msg) {
	        	if(msg.what ==2){
	        		/* 当数据收发成功时 调用onezlistview.handler设置列表数据 */
	        		Message msg2=list_onezlistview.handler.obtainMessage();
	        		msg2.what=what;/* 0刷新1加载更多 */
					try {
						JSONObject json=new JSONObject(new String(msg.getData().getByteArray("data")));
						if(json.has("title")){
							Ti.setText(Onez.getStr(json,"title"));
						}
						// Without a "record" key, obj stays unset.
						if(json.has("record"))msg2.obj =json.getJSONArray("record");/* 列表这个字段的 */
						list_search.check(json,"record");/*处理搜索显示,这里这个字段应该跟上面列表相同。如果不同带注明*/
						 
					} catch (JSONException e) {
						e.printStackTrace();
						msg2.obj =new JSONArray();/*发生错误将列表数据置空,防止残留数据重复显示*/
					}
	        		 
					list_onezlistview.handler.sendMessage(msg2);/*发出消息*/
	        	} else if(msg.what==3){
	        		/*处理网络连接失败*/
	        		Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
		        	// An empty array with the same tag still answers the request.
		        	Message msg2 = list_onezlistview.handler.obtainMessage();
		        	msg2.what =what;
		        	msg2.obj =new JSONArray();
			    	list_onezlistview.handler.sendMessage(msg2);/*发出消息*/
	        	}
			}
		});
	}  
	/* List、加载更多 */
	public void onLoad() { 
		list_loadData(1);/*从下一页开始*/
		list_onezlistview.onLoadComplete();
	} 
	/* List、下拉刷新 */
	public void onRefresh() {
		list_loadData(0);/*从第一页开始*/
		list_onezlistview.onRefreshComplete(); 
	}
	/* List、事件 */
	private Handler list_listHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			/* 数据是系统打包好的列表中单个数据 */
			JSONObject json = (JSONObject) msg.obj;
			/*事件处理*/ 
			Onez.AutoEvent(ListActivity.this,json);
		}
	};
	
	protected void onResume() {
		// Returning to this screen always restarts at page 1 and discards any pages loaded by
		// load-more.
		list_loadData(0);
		super.onResume();
	}
}
