/*
 * Runs a chat screen with one contact, named by the friendid and fid extras; the screen closes
 * itself when either is missing. onCreate builds the emoji and action panels, wires text and voice
 * input, loads older records, then starts a runnable that fetches new records every 5000 ms. Sent
 * text, uploaded audio and fetched history all come back as JSON, whose record array is posted to
 * the list view's handler and whose id_left and id_right mark the oldest and newest record seen. A
 * broadcast naming this contact also triggers a fetch. onezlistview must be assigned before any
 * response handler runs, since every handler posts to it.
 */
package onez.dingwei;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import onez.api.Audio;
import onez.api.PhotoUpload;
import onez.api.Talk;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.common.UploadData;
import onez.widget.MsgListView;
import onez.widget.OnezPage;
import onez.widget.PageIcons;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own refresh and load listener for the message list, so pull-to-refresh and load-more
 * both map onto loadData.
 */
@SuppressLint({ "HandlerLeak", "NewApi" })
public class DialogActivity extends Activity implements MsgListView.OnRefreshListener, MsgListView.OnLoadListener {

    // Broadcast action that MessageReceiver listens for; the sender must add a userid extra.
    public static final String MESSAGE_RECEIVED_ACTION = "onez.dingwei.MESSAGE_DIALOG_DIALOG";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
	public static DialogActivity dialog;
	// Set to the open contact's id in onCreate and reset to an empty string in onDestroy, so other
	// classes can read which conversation is showing.
	public static String dialog_userid = "";
	public static String avatar  = "";
	public static String myavatar = "";
	// True between onCreate or onResume and onPause or onDestroy.
	public static boolean isForeground = false;
	// Command left for this screen by other code: onResume clears the list on "clear" and closes
	// on "quit", then resets it to empty.
	public static String resume = "";
	private TextView titleText;
	private ImageButton btn_audio;
	private ImageView audio_icon;
	private Button sendbtn;
	private ImageButton btn_input;
	private ImageButton btn_more;
	private ImageButton btn_emote;
	private RelativeLayout audiobox;
	private RelativeLayout morebox;
	private RelativeLayout box_input;
	private Button btn_speak;
	private Button audio_tip;
	private MessageReceiver mMessageReceiver;
    public ArrayList<JSONObject> list = new ArrayList<JSONObject>();
    private ImageButton viewuser;
	private String friendid = "";
	private String fid = "";
	// Record ids used as cursors: history requests send id_left, new-message requests send
	// id_right, and -1 is sent before any response has set them.
	private int id_left = -1;
	public int id_right = -1;
	private EditText msg;
	// JSON string from the server's jsonRight field, handed to OnezPage.Event when the header user
	// button is tapped.
	private String jsonRight = "";
	private MsgListView onezlistview;
	private Context context;
	private LayoutInflater inflater;
    private RelativeLayout inputbox;
    private RelativeLayout input_emote;
    private RelativeLayout input_more;
    private PageIcons list_emote;
    private PageIcons list_more;
	private ViewGroup main;
    
    // Receives the recorder's result from Audio.record; only a positive what is uploaded, with obj
    // carrying the sec and file fields read in upload.
    private Handler micHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	JSONObject json = (JSONObject)msg.obj;
			if(msg.what>0){
				upload(json);
			}
        }
    };

	// Installed as the list view's click handler in onCreate; it reads the token field of the
	// clicked item's JSON.
	private Handler listHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	JSONObject json = (JSONObject)msg.obj;
			String token = Onez.getStr(json, "token");
			if(token.equals("url"))
			{
				
			}
	    }
	};
    
    // Shared by both icon panels: emote items edit the text field, and button or more items are
    // dispatched on their token.
    private Handler moreHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	JSONObject json = (JSONObject)msg.obj;
			String type = Onez.getStr(json, "type");
			String token = Onez.getStr(json, "token");
			if(type.equals("emote"))
			{
				String name = Onez.getStr(json, "icon");
				Editable edit = DialogActivity.this.msg.getText();//获取EditText的文字
				// Inserts the emoji name in square brackets at the cursor rather than appending,
				// then passes the whole field to Talk.HtmlText.
				edit.insert(DialogActivity.this.msg.getSelectionStart(),"["+name+"]");
				Talk.HtmlText(DialogActivity.this.msg, 0.6);
			}
			else
			{
				if(token.equals("back"))
				{
					Talk.HtmlDel(DialogActivity.this.msg);
				}
				else if(token.equals("picture"))
				{
					// The query fragment built here carries the same friendid and fid that the
					// text and audio requests use; onActivityResult forwards the picker's result
					// to PhotoUpload.
					PhotoUpload.SelPic(DialogActivity.this,main,"dialog&type=picture&friendid="+friendid+"&fid="+fid);
				}
				else if(token.equals("camera"))
				{
					PhotoUpload.Camera(DialogActivity.this,main,"dialog&type=picture&friendid="+friendid+"&fid="+fid);
				}
				else if(token.equals("gps"))
				{
					Intent intent = new Intent(context,MapActivity.class);
					intent.putExtra("userid", friendid);
					intent.putExtra("action", "contact&type=map&viewuid="+friendid);
					context.startActivity(intent);
				}
				else if(token.equals("history"))
				{
					Intent intent = new Intent(DialogActivity.this,PageActivity.class);
					intent.putExtra("pagetype", "line");
					intent.putExtra("action", "contact&type=mapsec&userid="+friendid+"&fid="+fid);
					startActivity(intent);
				}
			}
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears any command left over from an earlier instance so onResume does not act on it.
		resume = "";
	    requestWindowFeature(Window.FEATURE_NO_TITLE);

		//软键盘默认隐藏
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inflater = getLayoutInflater();
		context = this;
		main = (ViewGroup) inflater.inflate(R.layout.main, null);
		setContentView(main);
		setContentView(R.layout.dialog);
		//页面启动
		context = this;
		Intent intent = getIntent();
		if (intent == null) 
		{
			finish();
		}
		else
		{
			friendid = intent.getStringExtra("friendid");
			fid = intent.getStringExtra("fid");
			// Both ids go into every request URL, so the screen closes when either extra is absent
			// and the else branch sets nothing up.
			if(friendid==null||fid==null)
			{
				finish();
			}
			else
			{
				// Published before the views are set up, so the static state already names this
				// contact.
				dialog_userid = friendid;
				isForeground = true;
		        titleText = (TextView)findViewById(R.id.Ti); 
                titleText.setText("连接中");
		        myavatar = Onez.me.avatar;
		        btn_audio = (ImageButton)findViewById(R.id.btn_audio);
		        btn_input = (ImageButton)findViewById(R.id.btn_input);
		        btn_more = (ImageButton)findViewById(R.id.btn_more);
		        btn_emote = (ImageButton)findViewById(R.id.btn_emote);
		        audio_icon = (ImageView)findViewById(R.id.audio_icon);
		        sendbtn = (Button)findViewById(R.id.sendbtn);
		        btn_speak = (Button)findViewById(R.id.btn_speak);
		        audio_tip = (Button)findViewById(R.id.audio_tip);
		        audiobox = (RelativeLayout)findViewById(R.id.audiobox);
		        box_input = (RelativeLayout)findViewById(R.id.box_input);
		        morebox = (RelativeLayout)findViewById(R.id.morebox);
		        inputbox = (RelativeLayout)findViewById(R.id.inputbox);
		        input_emote = (RelativeLayout)findViewById(R.id.input_emote);
		        input_more = (RelativeLayout)findViewById(R.id.input_more);
		        list_emote = (PageIcons)findViewById(R.id.list_emote);
		        list_more = (PageIcons)findViewById(R.id.list_more);
		        try {
		        	JSONArray temp = new JSONArray();
					int n = 0;
		        	for(int i=1;i<=83;i++) {
		        		JSONObject item = new JSONObject(); 
		        		item.put("type","emote");
		        		item.put("icon","emoji_"+i);
		        		item.put("token","emoji_"+i);
		        		temp.put(item);
		        		// Adds a back button after emojis 27, 54 and 81. For n=26: 26+2+0=28, and
		        		// 28%28 is 0. For n=53: 53+2+1=56. For n=80: 80+2+2=84. The floor term
		        		// adds 1 per 28 already passed, which offsets the back buttons already
		        		// inserted.
		        		if((n+2+Math.floor(n/28))%28==0)
		        		{
		        			JSONObject back = new JSONObject(); 
		        			back.put("type","button");
		                    back.put("icon","btn_back");
		                    back.put("token","back");
		        			temp.put(back);
		        		}
		        		n++;
		        	}
		        	// Closing back button after emoji 83, giving 87 items in total: 83 emojis and
		        	// 4 back buttons.
		        	JSONObject back = new JSONObject(); 
        			back.put("type","button");
                    back.put("icon","btn_back");
                    back.put("token","back");
        			temp.put(back);
		        	list_emote.SetData(temp,4,7,1,moreHandler);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
		        try {
		        	JSONArray temp = new JSONArray();
		        	JSONObject item1 = new JSONObject();
                    item1.put("type","more");
                    item1.put("icon","m9");
                    item1.put("token","picture");
                    item1.put("name","图片");
                    temp.put(item1);
 
                    JSONObject item2 = new JSONObject();
                    item2.put("type","more");
                    item2.put("icon","m6");
                    item2.put("token","camera");
                    item2.put("name","拍摄");
                    temp.put(item2);

                    JSONObject item3 = new JSONObject();
                    item3.put("type","more");
                    item3.put("icon","m8");
                    item3.put("token","gps");
                    item3.put("name","定位");
                    temp.put(item3);

                    JSONObject item4 = new JSONObject();
                    item4.put("type","more");
                    item4.put("icon","mg");
                    item4.put("token","history");
                    item4.put("name","轨迹");
                    temp.put(item4);
                    
			        // Four action items whose tokens (picture, camera, gps, history) are the cases
			        // moreHandler checks.
			        list_more.SetData(temp,2,4,Onez.dip2px(context, 20f),moreHandler);
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }

		        
		        msg = (EditText)findViewById(R.id.msg); 
		        //设置输入模式
		        msg.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		        //设置多行输入
		        msg.setSingleLine(false);
		        //设置水平滑动关闭，不一定要有，但有最好
		        msg.setHorizontallyScrolling(false);
		        msg.addTextChangedListener(new TextWatcher()
				{
		            @Override
		            public void beforeTextChanged(CharSequence s, int start, int count, int after){
		            }

		            @Override
		            public void onTextChanged(CharSequence s, int start, int before, int count) {
	                    // Swaps the send button for the more button whenever the field is empty,
	                    // so an empty message cannot be sent by tapping.
	                    if(msg.getText().toString().equals(""))
	                    {
	                    	sendbtn.setVisibility(View.GONE);
			                btn_more.setVisibility(View.VISIBLE);
	                    }
	                    else
	                    {
	                    	sendbtn.setVisibility(View.VISIBLE);
	                    	btn_more.setVisibility(View.GONE);
	                    }
		            }

		            @Override
		            public void afterTextChanged(Editable s) {
		            	
		            }
				});
		        
		        // Switches to voice mode: hides the text box and keyboard and shows the
		        // hold-to-speak button.
		        btn_audio.setOnClickListener(new View.OnClickListener() 
		        { 
		    		@Override
		            public void onClick(View v) { 
		    			btn_audio.setVisibility(View.GONE);
		    			btn_input.setVisibility(View.VISIBLE);
		    			box_input.setVisibility(View.GONE);
		    			btn_speak.setVisibility(View.VISIBLE);
	                    //隐藏软键盘
	                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.hideSoftInputFromWindow(msg.getWindowToken(), 0); 
	                    // Closes an open panel the same way SetInput does on a repeated tap,
	                    // including clearing lastInput so the next panel tap opens it again.
	                    if(morebox.getVisibility()!=View.GONE)
	                    {
	    	                morebox.setVisibility(RelativeLayout.GONE);
	    	                RelativeLayout.LayoutParams p_box = (RelativeLayout.LayoutParams) inputbox.getLayoutParams();
	    	                p_box.setMargins(0,0,0,0);
	    	                inputbox.setLayoutParams(p_box);
	    	                lastInput = "";
	    	                btn_emote.setBackgroundResource(R.drawable.ps);
	                    }
	                    
		    		}
		        });
		        
		        // Switches back to text mode, focusing the field before toggling the soft keyboard
		        // so it opens for the field.
		        btn_input.setOnClickListener(new View.OnClickListener() 
		        { 
		    		@Override
		            public void onClick(View v) { 
		    			btn_audio.setVisibility(View.VISIBLE);
		    			btn_input.setVisibility(View.GONE);
		    			box_input.setVisibility(View.VISIBLE);
		    			btn_speak.setVisibility(View.GONE);
	                    msg.requestFocus();
	                    //显示软键盘
	                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		    		}
		        });
		        btn_more.setOnClickListener(new View.OnClickListener() 
		        { 
		    		@Override
		            public void onClick(View v) { 
	                    SetInput("more");
		    		}
		        });
		        btn_emote.setOnClickListener(new View.OnClickListener() 
		        { 
		    		@Override
		            public void onClick(View v) { 
	                    SetInput("emote");
		    		}
		        });

                // Press starts recording through Audio.record, and release stops it with
                // Audio.stop. Dragging changes the prompt text to show whether a release will send
                // or cancel.
                btn_speak.setOnTouchListener(new View.OnTouchListener() { 
					@Override 
					public boolean onTouch(View v, MotionEvent event) 
					{ 
	                   switch (event.getAction()) {  
	                   case MotionEvent.ACTION_DOWN:  
		    			   btn_speak.setText("松开 结束");
		    			   btn_speak.setBackgroundResource(R.drawable.vs);
		    			   audio_icon.setImageResource(R.drawable.a3j);
		    			   audio_tip.setBackgroundColor(Color.TRANSPARENT);
		    			   audio_tip.setText("手指上滑，取消发送");
		    			   audiobox.setVisibility(View.VISIBLE);
		    			   Onez.playSound(R.raw.qrcode_completed);
		    			   Audio.record(micHandler);
	                       break;  
	                   case MotionEvent.ACTION_MOVE:  
		    			   // getY is relative to the button, so a value at or below -300 means the
		    			   // finger has moved at least 300 pixels above its top edge, for example
		    			   // -350 shows the cancel prompt.
		    			   if(event.getY()>-300)
		    			   {
		    				   audio_icon.setImageResource(R.drawable.a3j);
		    				   audio_tip.setBackgroundColor(Color.TRANSPARENT);
			    			   audio_tip.setText("手指上滑，取消发送");
			    			   btn_speak.setText("松开 结束");
		    			   }
		    			   else
		    			   {
		    				   audio_icon.setImageResource(R.drawable.z5);
		    				   audio_tip.setBackgroundResource(R.drawable.z4);
		    				   audio_tip.setText("松开手指，取消发送");
		    				   btn_speak.setText("松开手指，取消发送");
		    			   }
	                       break;        
	                   case MotionEvent.ACTION_UP:  
		    			   btn_speak.setText("按住 说话");
		    			   btn_speak.setBackgroundResource(R.drawable.button);
		    			   audiobox.setVisibility(View.GONE);
		    			   // Uses the same threshold as ACTION_MOVE, so the prompt shown before
		    			   // release matches the stop(true) or stop(false) call made here.
		    			   if(event.getY()>-300)
		    			   {
			    			   Audio.stop(true);
		    			   }
		    			   else
		    			   {
			    			   Audio.stop(false);
		    			   }
	                       break;  
	                   }
	                   return false;
				   } 
				}); 

		        /**
                 * 返回按钮点击事件
                 */
				Button headerLeft = (Button)findViewById(R.id.headerLeft); 
				headerLeft.setOnClickListener(new View.OnClickListener() 
				{ 
					@Override
					public void onClick(View v) { 
						finish();
					} 
				});


                viewuser = (ImageButton)findViewById(R.id.userinfo); 
                viewuser.setOnClickListener(new View.OnClickListener() 
                { 
                    @Override
                    public void onClick(View v) { 
                    	OnezPage.Event(DialogActivity.this,jsonRight);
                    } 
                });
                viewuser.setVisibility(View.GONE);
		        // Text is trimmed and the field cleared before the check, so whitespace-only input
		        // just empties the field and sends no request.
		        sendbtn.setOnClickListener(new View.OnClickListener() { //发送
					@Override
					public void onClick(View v) {
						String message = msg.getText().toString().trim();
						msg.setText("");
						if(!message.equals(""))
						{
							final RemoteData remote = new RemoteData();
							// The message is URL-encoded into the co parameter; the server reply
							// carries the stored record.
							String url = Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-dialog&type=send&friendid="+friendid+"&fid="+fid+"&co="+Onez.UrlEncode(message)+"&udid="+Onez.udid;
							remote.load(url,new Handler(){
								@Override
								public void handleMessage(Message message) {
									// what 2 carries the response bytes under "data", and what 3
									// is treated as a failed send.
									if(message.what==2)
									{
										try {
											String result = new String(message.getData().getByteArray("data"));
											JSONObject json = new JSONObject(result);
											// Advancing id_right here keeps the next poll from
											// fetching the record just sent.
											if(json.has("id_right"))
												id_right = json.getInt("id_right");
											if(json.has("record"))
											{
												Message msg = onezlistview.handler.obtainMessage();
										        msg.what = MsgListView.ADD;
										        // Sent records are posted with MsgListView.ADD,
										        // unlike loadData, which posts its action number.
										        msg.obj = json.getJSONArray("record");
										        onezlistview.handler.sendMessage(msg);
											}
											else
												Toast.makeText(context, "消息发送失败", Toast.LENGTH_SHORT).show();
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									else if(message.what==3)
									{
										Toast.makeText(context, "消息发送失败", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
		        });
				
				// The list's handler is the sink for every response, so it is assigned before the
				// first loadData call.
				onezlistview = (MsgListView)findViewById(R.id.listView);
				onezlistview.setOnRefreshListener(this);
				onezlistview.setOnLoadListener(this);
				onezlistview.clickHandler = listHandler;
				onezlistview.setLoadEnable(false);
				onezlistview.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

				registerMessageReceiver();
				onezlistview.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				// Action 0 requests history before id_left, which is still -1 on first load.
				loadData(0);
				onezlistview.setSelection(onezlistview.adapter.getCount());
				registerMessageReceiver(); 
				// First poll runs 5000 ms after creation, and the runnable then reposts itself.
				handler.postDelayed(runnable, 5000);
			}
		}			
	}

	/**
	 * 上传音频
	 * @param json
	 */
	private void upload(JSONObject json){
		// The request URL is stored in the shared Onez.uploadUrl rather than passed to UploadData,
		// which receives only the file path from the recorder's JSON.
		Onez.uploadUrl = Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-dialog&type=audio&sec="+Onez.getStr(json, "sec")+"&friendid="+friendid+"&fid="+fid+"&udid="+Onez.udid;
		new UploadData(new Handler(){
			@Override
			public void handleMessage(Message message) {
				if(message.what==2)
				{
					try {
						// This response is read as a String, unlike the byte array read from
						// RemoteData responses; a null result is skipped.
						String result = message.getData().getString("data");
						if(result!=null)
						{
							JSONObject json = new JSONObject(result);
							if(json.has("id_right"))
								id_right = json.getInt("id_right");
							if(json.has("record"))
							{
								Message msg = onezlistview.handler.obtainMessage();
						        msg.what = MsgListView.ADD;
						        msg.obj = json.getJSONArray("record");
						        onezlistview.handler.sendMessage(msg);
							}
						}
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
				}
			}
		}).execute(Onez.getStr(json, "file"));
	}

	// Name of the panel last opened by SetInput, or empty when the panel box is closed.
	private String lastInput = "";
	
	// Toggles the shared panel box: tapping the same panel twice closes it, and tapping the other
	// one swaps contents without closing.
	public void SetInput(String name)
	{
        // Resets the emoji button's icon on every call, so only an emote opening below sets it to
        // the active icon.
        btn_emote.setBackgroundResource(R.drawable.ps);
		if(lastInput.equals(name))
		{
			morebox.setVisibility(RelativeLayout.GONE);
            RelativeLayout.LayoutParams p_box = (RelativeLayout.LayoutParams) inputbox.getLayoutParams();
            p_box.setMargins(0,0,0,0);
            inputbox.setLayoutParams(p_box);
            lastInput = "";
		}
		else
		{
			lastInput = name;
			// The 200 dp bottom margin lifts the input bar above the panel box; it is set only
			// when the box was hidden, since switching panels keeps it open.
			if(morebox.getVisibility()==View.GONE)
			{
				morebox.setVisibility(RelativeLayout.VISIBLE);
	            RelativeLayout.LayoutParams p_box = (RelativeLayout.LayoutParams) inputbox.getLayoutParams();
	            p_box.setMargins(0,0,0,Onez.dip2px(context, 200f));
	            inputbox.setLayoutParams(p_box);
			}

            //隐藏软键盘
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(msg.getWindowToken(), 0);
            if(name.equals("emote"))
            {
            	input_emote.setVisibility(RelativeLayout.VISIBLE);
            	input_more.setVisibility(RelativeLayout.GONE);
                btn_emote.setBackgroundResource(R.drawable.pr);
            }
            else if(name.equals("more"))
            {
            	input_emote.setVisibility(RelativeLayout.GONE);
            	input_more.setVisibility(RelativeLayout.VISIBLE);
            }
		} 
	}
	
	// Action 1 fetches records after id_right and pins the list to the bottom. Action 0 fetches
	// records before id_left without forcing a scroll. Any other value sends no type or lastid.
	public void loadData(int action){
		String params = "";
		switch(action)
		{
		case 1:
			params = "&type=new&lastid="+this.id_right;
			onezlistview.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			break;
		case 0:
			params = "&type=history&lastid="+this.id_left;
			onezlistview.setTranscriptMode(android.widget.ListView.TRANSCRIPT_MODE_NORMAL);
			break;
		}
		final RemoteData remote = new RemoteData();
		String url = Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=dialog&friendid="+friendid+"&fid="+fid+params+"&udid="+Onez.udid;
		remote.load(url,new Handler(){
			@Override
			public void handleMessage(Message message) {
				if(message.what==2)
				{
					String result = new String(message.getData().getByteArray("data"));
    				try{  
    					JSONObject json = new JSONObject(result);
    					if(json.has("title"))
        					titleText.setText(Onez.getStr(json,"title"));
    					// The user button stays hidden until a response supplies jsonRight, so it
    					// never opens with an empty value.
    					if(json.has("jsonRight")){
    						jsonRight = Onez.getStr(json, "jsonRight");
                    		viewuser.setVisibility(View.VISIBLE);
    					}
    					// Both cursors are updated from any response that has them, whichever
    					// action made the request.
    					if(json.has("id_right"))
    						id_right = json.getInt("id_right");
    					if(json.has("id_left"))
    						id_left = json.getInt("id_left");
    					if(json.has("record"))
    					{
    						Message msg = onezlistview.handler.obtainMessage();
    				        // The action number becomes the message's what, so the list handler
    				        // can tell history (0) from new (1) records.
    				        msg.what = action;
    				        msg.obj = json.getJSONArray("record");
    				        onezlistview.handler.sendMessage(msg);
    					}
    				}catch(JSONException e){  
    					e.printStackTrace();
    				}  
				}
			}
		});
	}
	
	//scheduler
	public boolean timer_running = true;
	Handler handler = new Handler();
	Runnable runnable = new Runnable(){
	    @Override 
	    public void run() {
	    	// The runnable reposts itself every 5000 ms until onDestroy removes it. timer_running
	    	// only gates the fetch, not the reposting.
	    	if(timer_running){
	    		loadData(1);
	    	}
	        try {
	        	handler.postDelayed(this, 5000);
	        } catch (Exception e){
	        	e.printStackTrace();
	        } 
	    }   
	};
	
    // Stops polling before unregistering and releasing media, so no further fetch starts after
    // destruction.
    protected void onDestroy() {
  	  	timer_running = false;
  	  	handler.removeCallbacks(runnable);
	    isForeground = false;
	    // No receiver is registered when onCreate finished early for a missing id.
	    if (mMessageReceiver != null) unregisterReceiver(mMessageReceiver);
	    // Releases any audio Onez is holding in current_media so playback does not continue after
	    // the chat closes.
	    if(Onez.current_media != null)
	    	Onez.current_media.release();
	    // Clears the published contact so the static state no longer names this conversation.
	    dialog_userid = "";
	    super.onDestroy();
    }

	// Load-more asks for records newer than id_right, the same request the timer makes.
	@Override
	public void onLoad() {
		loadData(1);
	}
	
	// History is requested and the refresh indicator is completed at once; the records arrive
	// later through the list handler.
	@Override
	public void onRefresh() {
		loadData(0);
		onezlistview.onRefreshComplete(); 
	}
	

	public void registerMessageReceiver() {
	  // Registered once: onCreate calls this twice, and onDestroy releases a single receiver.
	  if (mMessageReceiver != null) return;
	  mMessageReceiver = new MessageReceiver();
	  IntentFilter filter = new IntentFilter();
	  // High priority places this receiver ahead of lower-priority receivers for ordered
	  // broadcasts of this action.
	  filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	  filter.addAction(MESSAGE_RECEIVED_ACTION);
	  registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {
	  @Override
	  public void onReceive(Context context, Intent intent) {
		  if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
			  String userid = intent.getStringExtra("userid");
	      	  Onez.Log("handleMessage:"+userid+","+friendid);
	      	  // Either id may name the sender; on a match this does not insert the pushed data
	      	  // itself but fetches newer records from the server.
	      	  if(userid.equals(friendid)||userid.equals(fid))
	      		loadData(1);
	      	}
	  	}
	}
	

    @Override
	protected void onResume() {
		timer_running = true;
		isForeground = true;
		// The null check covers onCreate having finished early, when the list view was never
		// assigned.
		if(resume.equals("clear")&&onezlistview!=null){
			onezlistview.clear();
			onezlistview.adapter.notifyDataSetChanged();
		}else if(resume.equals("quit")){
			finish();
		}
		resume = "";
		super.onResume();
	}

	@Override
	protected void onPause() {
		timer_running = true;
		// Only foreground state changes here; timer_running stays true.
		isForeground = false;
		super.onPause();
	}
	
	
	// Forwards every result to PhotoUpload, which started the picker or camera from moreHandler.
	protected void onActivityResult(int requestCode, int resultCode,Intent data)
	{
		PhotoUpload.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	} 

}
