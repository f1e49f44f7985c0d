/*
 * Plays a list of videos fetched from the server, one after another, and shows their details in a
 * two-tab list below the player. onCreate reads the "id" extra and calls LoadVideo, which fills
 * array (the playlist) and array_info (the detail rows) and starts the first record through
 * SetItem. SetItem shows the record's thumbnail and title, then calls GetVideo, which fetches the
 * stream URL and starts the VideoView. When a clip completes, the shared index advances and the
 * next record plays. Tapping a playlist row plays that record through clickHandler, and the tab
 * grid switches listbox between array_info and array.
 */
package onez.dingwei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.HashMap;

import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class ViewVideoActivity extends Activity 

{
	private LayoutInflater inflater;
    private ViewGroup main;
    /**
     * array holds the playlist records, each read for pic, subject and token, and array_info holds
     * the detail rows; both stay null until LoadVideo's response arrives.
     */
    private JSONArray array,array_info;
    private Context context;
    private TextView Ti;
    private LinearLayout listbox;
    private VideoView video;
    private ImageView pic;
    private MediaController mMediaController;
    private boolean playing=false;
    private GridView tab;
    private TabViewAdapter tabViewAdapter;
    private ArrayList<HashMap<String, String>> tabList = new ArrayList<HashMap<String,String>>();
    /**
     * Starts at "1", the playlist tab's token, so that tab is underlined first, matching LoadVideo
     * drawing array into listbox.
     */
    private String tabIndex="1";
    
    public void onCreate(Bundle savedInstanceState) 
    {   
    	super.onCreate(savedInstanceState);
	    // requestWindowFeature has to run before setContentView, or Android throws when the
	    // feature is requested.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    inflater = getLayoutInflater();
	    context= this;
	    main = (ViewGroup) inflater.inflate(R.layout.page_viewvideo, null);
	    setContentView(main);	 
	    
	    listbox=(LinearLayout) findViewById(R.id.listbox);
	    
	    pic=(ImageView) findViewById(R.id.thumb);
	    video = (VideoView) findViewById(R.id.video);
	    mMediaController = new MediaController(context);
	    //设置VideoView使用
	    video.setMediaController(mMediaController);
	    
	    //播放完成回调
	    video.setOnCompletionListener( new OnCompletionListener() {
	    	@Override
	    public void onCompletion(MediaPlayer mp) {
	    		video.setVisibility(View.GONE);
	    		pic.setVisibility(View.VISIBLE);
	    		playing=false;
	    		
	    		// Steps through the playlist in order: with three records, finishing index 2 makes
	    		// index 3, which fails the length check, so playback stops and the thumbnail stays
	    		// visible.
	    		index++;
	    		if (index<array.length()) {
					 try {
						SetItem(array.getJSONObject(index));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
	    	}
	     });
	    
	    //设置视频错误处理回调
	    video.setOnErrorListener(new OnErrorListener(){
		    	@Override
		    public boolean onError(MediaPlayer mp, int what, int extra) {
		    		video.setVisibility(View.GONE);
		    		pic.setVisibility(View.VISIBLE);
		    		// Returning false leaves the error unhandled, so VideoView still applies its
		    		// own default error handling after the thumbnail is restored.
		    		return false;
		    	}
	     });
	    
	    Ti=(TextView) findViewById(R.id.Ti);
        
        Button headerLeft = (Button) findViewById(R.id.headerLeft);
        headerLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {            	
            	finish();   
            }
        });
        
        // Without an intent, id stays empty and the request is still sent; an intent without an id
        // closes the screen before any request is made.
        String id="";          
        Intent intent = getIntent();
        if (intent != null) {
        	
        	id=intent.getStringExtra("id");   
        	if (id==null) {
        		finish();
        		return;
			}
        	String img=intent.getStringExtra("pic");
        	// The optional pic extra gives the screen a thumbnail while the playlist is still
        	// loading.
        	if (img!=null) {
        		Onez.SetImageUrl(pic, img,0,0);        		
			}
        }
        
        LoadVideo(id);   
        
        // The tabs are built after the request is started, which is fine because LoadVideo's reply
        // arrives later on the handler.
        init_tab();
    }
    
    
    private void init_tab()
    {    	
    	
    	// Each tab is a map of display text and a token; selection compares tokens, "0" for the
    	// details and "1" for the playlist.
    	HashMap<String, String> map = new HashMap<String, String>();
    	map.put("text", "视频详情");
    	map.put("token", "0");
    	tabList.add(map);
    	map = new HashMap<String, String>();
    	map.put("text", "相关视频");
    	map.put("token", "1");
    	tabList.add(map);
    	tabViewAdapter = new TabViewAdapter(tabList);
    	tab = (GridView) findViewById(R.id.tab);
    	tab.setAdapter(tabViewAdapter);
    	tab.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	String token = tabList.get(position).get("token");
            	// Storing the token and then notifying the adapter redraws every tab, so only the
            	// chosen one shows its line; the details list gets no click handler, so its rows
            	// don't start playback.
            	tabIndex=token;
            	if (token.equals("0")) {
					OnezListView.SetList(listbox, inflater, array_info,null);
				}
            	else if(token.equals("1"))
            	{
					OnezListView.SetList(listbox, inflater, array,clickHandler);
            	}
                tabViewAdapter.notifyDataSetChanged();
                 
             }

         });  
    	
    }
    
    
    
    //***************************************************************
    // ------读取视频
    //***************************************************************
    public void LoadVideo(String id) 
    {
    	RemoteData remote=new RemoteData();
    	// The id goes into the query string unchanged, with comid and udid; a message with what 2
    	// carries the response bytes under "data".
    	remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=viewvideo&id="+id+"&udid="+Onez.udid, new Handler(){
			
			@Override
		public void handleMessage(Message msg) {
			if (msg.what==2) {  
				try {
					
					String jsontext=new String(msg.getData().getByteArray("data"));
					Onez.Log(jsontext);
					//读取JSON
					JSONObject json =new JSONObject(jsontext);	
					// A response without "record" leaves the screen as it is.
					if (!json.has("record")) {
						
					}
					else
					{						
						//***************************************************************
						// ------读取数据
						//***************************************************************
						array_info = json.getJSONArray("info");
						array = json.getJSONArray("record");
						//绘制视频列表
						OnezListView.SetList(listbox, inflater, array,clickHandler);
						//播放列表中第一个视频
						if (array.length()>0) {
							// Resetting index to 0 starts the completion chain from the first
							// record.
							index=0;
							SetItem(array.getJSONObject(index)); 
						}
						//***************************************************************
									
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}});
    }
    public void GetVideo(String id) 
    {
    	RemoteData remote=new RemoteData();
    	// Asks the server for the playable URL of one record's token; a response without "url"
    	// leaves the VideoView visible with nothing started.
    	remote.load(Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=getvideo&id="+id+"&udid="+Onez.udid, new Handler(){
			@Override
		public void handleMessage(Message msg)
		{
			if (msg.what==2) { 
				try {
					//读取JSON
					String jsontext=new String(msg.getData().getByteArray("data"));
					Onez.Log(jsontext);
					JSONObject json =new JSONObject(jsontext);	
					
					
					if (!json.has("url")) {
						return;
					}
					else
					{						
						
						video.setVideoURI(Uri.parse(Onez.getStr(json, "url")));
					    //视频文件路径，可以是网络文件
					    video.requestFocus();
					    video.start();	
						
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
		}});
    }
    
    /**
     * Playlist position used by the completion listener; -1 until LoadVideo sets it to 0.
     */
    int index=-1;
    //***************************************************************
 	// ------显示视频
 	//***************************************************************
    public void SetItem(JSONObject item)
    {
    	Onez.SetImageUrl(pic, Onez.getStr(item,"pic"),0,0);
    	Ti.setText(Onez.getStr(item,"subject"));  
    	
    	if (video!=null) {
    		// Pausing here stops the old clip at once rather than letting it play until GetVideo's
    		// reply replaces it.
    		if (video.isPlaying()) {
    			video.pause();
    		}
		}
    	playing=true;
    	
    	video.setVisibility(View.VISIBLE);
		pic.setVisibility(View.GONE);
    	
		// The record's token, not its position, identifies which stream GetVideo fetches.
		GetVideo(Onez.getStr(item,"token"));    	   	    	   	  
    }
    
    protected void onDestroy() {       
    	super.onDestroy();
    
    	video.setVisibility(View.GONE);      	    		
		// Pausing on destroy stops playback once the activity is gone.
		if (video.isPlaying()) {
			playing=false;      		
			video.pause();
		}
        
    }
    
    private Handler clickHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
		
			// OnezListView delivers the tapped record as msg.obj, so the cast assumes that list
			// always sends a JSONObject.
			JSONObject item=(JSONObject) msg.obj;
			SetItem(item);	
		}};
		/**
		 * getView reuses convertView when given one and shows each tab's underline only when its
		 * token equals tabIndex; getItem and getItemId both return the position, not the map.
		 */
		class TabViewAdapter extends BaseAdapter {

			Context mContext = ViewVideoActivity.this;
			ArrayList<HashMap<String, String>> info;
			LayoutInflater mLayoutInflater;

			public TabViewAdapter(
					ArrayList<HashMap<String, String>> info) {
				this.info = info;
				mLayoutInflater = LayoutInflater.from(mContext);
			}
			/**
			 * Swaps in a new tab list and redraws; init_tab builds its own list and does not call
			 * this.
			 */
			public void update(ArrayList<HashMap<String, String>> info)
			{
				this.info = info;
				notifyDataSetChanged();
					
			}
			public int getCount() {
				return info.size();
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (view == null) {
					view = mLayoutInflater.inflate(R.layout.tab_item, null);
				}
				HashMap<String, String> item =info.get(position);
				TextView text = (TextView) view.findViewById(R.id.text);
				RelativeLayout line =(RelativeLayout) view.findViewById(R.id.line);
				text.setText(item.get("text"));
				String token =item.get("token");
				if (token.equals(tabIndex)) {
					line.setVisibility(View.VISIBLE);
				}
				else
				{
					line.setVisibility(View.GONE);
				}
				
				
				return view;
			}

		}
}
