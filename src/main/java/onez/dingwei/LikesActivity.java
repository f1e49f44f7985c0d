/*
 * Shows a paged, searchable list from the server's likes action, with no intent extras and no row
 * tap handler. Refresh and load-more both call news_loadData, which sets the page and shows a
 * loading overlay. A success reply sends its "record" array to the list's handler, tagged 0 or 1,
 * and a failure sends an empty array.
 */
package onez.dingwei;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import onez.api.Loading;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;
import onez.widget.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LikesActivity extends Activity implements OnezListView.OnRefreshListener, OnezListView.OnLoadListener{
	private LayoutInflater inflater;
	private Context context;
	private ViewGroup main;
	private Search news_search;
	private OnezListView news_onezlistview;
	/**
	 * Reset to 1 on refresh and raised by one per load-more.
	 */
	private int news_page = 1;/*列表游标*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		inflater = getLayoutInflater();
		context = this;/*设置上下文*/
		main = (ViewGroup) inflater.inflate(R.layout.page_likes, null);
		setContentView(main);

		/* list <数据列表 */ 
		news_onezlistview = (OnezListView)findViewById(R.id.news_onezlistview);
		news_onezlistview.setOnRefreshListener(this);
		news_onezlistview.setOnLoadListener(this);
		
		/* search <搜索 */
		news_search = new Search(this,main,news_onezlistview); 
	
		/* 加载数据 */
		news_loadData(0);
		/* header <头部 */
		Button headerLeft = (Button)findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
 

	/* list、加载数据 */ 
	private void news_loadData(final int what) {
		// 0 restarts at page 1, 1 advances; other values keep the page.
		if(what == 0)
			news_page=1;/*从第一页开始*/
		else if(what == 1)
			news_page++;/*从下一页开始*/
		
		Loading.show(main,inflater);
		RemoteData remote = new RemoteData();
		remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=likes&page="+news_page+"&udid="+Onez.udid, new Handler(){
			@Override
			public void handleMessage(Message msg) {
	        	if(msg.what ==2){
	        		Loading.hide();
	        		/* 当数据收发成功时 调用onezlistview.handler设置列表数据 */
	        		Message msg2=news_onezlistview.handler.obtainMessage();
	        		msg2.what=what;/* 0刷新1加载更多 */
					try {
						JSONObject json=new JSONObject(new String(msg.getData().getByteArray("data")));
						// Here the search state is updated only when "record" is present.
						if(json.has("record")){
							JSONArray record=json.getJSONArray("record");
							msg2.obj =record;/* 列表这个字段的 */
							news_search.check(json,"record");/*处理搜索显示,这里这个字段应该跟上面列表相同。如果不同带注明*/
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        		news_onezlistview.handler.sendMessage(msg2);/*发出消息*/
	        	} else if(msg.what==3){
	        		/*处理网络连接失败*/
	        		Loading.hide();
	        		// The empty array keeps the tag of the request that failed.
	        		Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
		        	Message msg2 = news_onezlistview.handler.obtainMessage();
		        	msg2.what =what;
		        	msg2.obj =new JSONArray();
		        	news_onezlistview.handler.sendMessage(msg2);/*发出消息*/
	        	}
			}
		});
	}  
	
	/* List、加载更多 */
	public void onLoad() { 
		news_loadData(1);/*从下一页开始*/
		news_onezlistview.onLoadComplete();
	} 
	/* List、下拉刷新 */
	public void onRefresh() {
		news_loadData(0);/*从第一页开始*/
		news_onezlistview.onRefreshComplete(); 
	}
}
