/*
 * Lists the phone's contacts and, on a tap, asks the server whether that number belongs to a
 * registered user. mytxl_loadData posts a message to the activity's handler, which reads every
 * contact row with a non-empty number from the contacts provider, builds one JSON row per number
 * with the number stored as "token" and a first-letter "py" key, passes them through Search.pydata
 * and sends the resulting "record" array to the list view. A tap sends the number to the
 * "submit-txl" action; the reply either opens the user's profile, offers to send an invitation
 * SMS, or shows an error. Refresh and load-more only complete the list view's callbacks.
 */
package onez.dingwei;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import onez.common.CharacterParser;
import onez.common.Onez;
import onez.common.RemoteData;
import onez.widget.OnezListView;
import onez.widget.Search;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MytxlActivity extends Activity implements OnezListView.OnRefreshListener, OnezListView.OnLoadListener {
	private Context context;
	private LayoutInflater inflater;
	private ViewGroup main;
	private OnezListView mytxl_onezlistview;

	private Search mytxl_search;
	private int mytxl_page = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = getLayoutInflater();
		context = MytxlActivity.this;
		main = (ViewGroup) inflater.inflate(R.layout.page_mytxl, null);
		setContentView(main);
		
		Button headerLeft = (Button) findViewById(R.id.headerLeft);
		headerLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MytxlActivity.this.finish();
			}
		});
		
		//contact list
		mytxl_onezlistview = (OnezListView) findViewById(R.id.mytxl_onezlistview);
		mytxl_onezlistview.setOnRefreshListener(this);
		mytxl_onezlistview.setOnLoadListener(this);
		mytxl_onezlistview.clickHandler = mytxl_listHandler;
		// Load-more is off because the whole contact list is delivered in one message.
		mytxl_onezlistview.setLoadEnable(false);
		mytxl_search = new Search(this, main, mytxl_onezlistview);
		//initial data
		mytxl_loadData(0);
	}

	/**
	 * The tapped row arrives in msg.obj; its "token" is the phone number stored by the contacts
	 * handler, URL-encoded because numbers can hold characters such as '+' or spaces.
	 */
	private Handler mytxl_listHandler = new Handler() {
		public void handleMessage(Message msg) {
			JSONObject item = (JSONObject) msg.obj;
			String token = Onez.getStr(item,"token");
			RemoteData rd = new RemoteData();
			rd.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=submit-txl"
				   + "&mobile=" + Onez.UrlEncode(token)
				   + "&udid=" + Onez.udid, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// what 2 carries the reply body under "data"; what 3 is a network failure.
					if (msg.what == 2) {
						String res = new String(msg.getData().getByteArray("data"));
						try {
							JSONObject res2 = new JSONObject(res);
							// The keys are checked in the order success, invite, error and the
							// first one present wins; a reply with none of them does nothing.
							if (res2.has("success")) {
								Intent intent = new Intent(MytxlActivity.this, ViewUserActivity.class);
								intent.putExtra("friendid", Onez.getStr(res2, "friendid"));
								intent.putExtra("method", "txl");
								MytxlActivity.this.startActivity(intent);
							} else if (res2.has("invite")) {
								// The dialog's title, text and both button labels all come from
								// the reply, so the server decides their wording.
								AlertDialog.Builder builder = new AlertDialog.Builder(MytxlActivity.this);
								builder.setMessage(Onez.getStr(res2, "askmsg"));
								builder.setTitle(Onez.getStr(res2, "askti"));
								builder.setPositiveButton(Onez.getStr(res2, "btnname1"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										// The smsto: URI with ACTION_SENDTO opens the messaging
										// app addressed to the reply's "mobile", with "inviteco"
										// prefilled as the body; the user still has to send it.
										Uri smsToUri = Uri.parse("smsto:" + Onez.getStr(res2, "mobile"));  
										Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);  
										mIntent.putExtra("sms_body", Onez.getStr(res2, "inviteco")); 
										MytxlActivity.this.startActivity(mIntent);
									}
								});
								builder.setNegativeButton(Onez.getStr(res2, "btnname2"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.create().show();
							} else if (res2.has("error")) {
								Toast.makeText(context, res2.getString("error"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not a JSON object is shown raw in the toast.
							Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
						}
					} else if (msg.what == 3) {
			        	Toast.makeText(context, "网络连接失败,请稍候重试!", Toast.LENGTH_SHORT).show();
					}
				}
	        });
		}
	};
	
	/**
	 * The mode argument is ignored; every call rereads the whole contact list through message 1 on
	 * the handler below.
	 */
	private void mytxl_loadData(final int what){
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity,
	 * the main thread; the contacts query therefore runs on the UI thread.
	 */
	Handler handler = new Handler(){ 
	    public void handleMessage(Message msg) {
	    	if (msg.what == 1) {
	    		JSONArray newarray = new JSONArray();   /*数组*/
				JSONObject newitem = new JSONObject();
	    		ContentResolver resolver = getContentResolver();
	    		// Only the columns in PHONES_PROJECTION are fetched, and the index constants below
	    		// refer to their positions in that array.
	    		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION,null,null,null);
	    		if(phoneCursor != null){
	    			// Each Phone row holds one number, so a contact with two numbers becomes two
	    			// list rows.
	    			while(phoneCursor.moveToNext()){ 
	    				//得到手机号码 
	    				String phoneNumber = phoneCursor.getString(PHONES_NUMBER_INDEX); 
	    				//当手机号码为空的或者为空字段跳过当前循环 
	    				if(TextUtils.isEmpty(phoneNumber)) continue;         
	    				//得到联系人名称 
	    				String contactName = phoneCursor.getString(PHONES_DISPLAY_NAME_INDEX);
		        		newitem = new JSONObject();
		        		try {
							newitem.put("type", "pictext");
							newitem.put("token", phoneNumber);
							newitem.put("name", contactName);
							newitem.put("icon", "default_avatar");
							String pinyin = CharacterParser.getSpelling(contactName);
							// The "py" key is the uppercased first character of the spelling; for
							// example a spelling starting with "li" gives "L".
							String sortString = pinyin.substring(0, 1).toUpperCase();
							newitem.put("py", sortString);
							// A JSONException skips only this contact; the loop continues with the
							// next row.
							newarray.put(newitem);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	    			}
	    			Message msg2 = mytxl_onezlistview.handler.obtainMessage();
	    			// Mode 0 marks this as a fresh load rather than an append.
	    			msg2.what = 0;
	    			JSONObject pydata = Search.pydata(newarray);
					try {
						// If pydata has no "record" array, msg2.obj stays null and that null is
						// still sent to the list view.
						msg2.obj = pydata.getJSONArray("record");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mytxl_search.check(pydata, "record");
					mytxl_onezlistview.handler.sendMessage(msg2);
		    		// The cursor is closed after the list message is sent; when the query returns
		    		// null, nothing is sent and the list stays empty.
		    		phoneCursor.close();
	    		}
	    	}
	    }
	};
	
	/**
	 * The order of this array fixes the indices below: 0 is the display name and 1 is the number.
	 */
	private static final String[] PHONES_PROJECTION = new String[] {
        Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,Phone.CONTACT_ID};  
    //手机号码
    private static final int PHONES_NUMBER_INDEX = 1;
    //联系人名称
    private static final int PHONES_DISPLAY_NAME_INDEX = 0;

	@Override
	public void onLoad() {
		// Completes immediately; all contacts are already in the list.
		mytxl_onezlistview.onLoadComplete();
	}

	@Override
	public void onRefresh() {
		mytxl_onezlistview.onRefreshComplete();
	}
}
