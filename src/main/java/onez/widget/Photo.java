/*
 * reload must be called before the grid shows anything. It fetches the action, keeps the reply's
 * title and the non-empty "pic" values in pics, refreshes the adapter and then forwards the whole
 * JSON. The adapter and the tap handler both read the same pics list, so a grid position points to
 * the same picture in the viewer.
 */
package onez.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import onez.common.Onez;
import onez.common.RemoteData;
import onez.dingwei.PhotoActivity;
import onez.dingwei.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of the pictures of a server action (record[].pic). A tap shows them all in PhotoActivity,
 * opened on the one tapped; each reply is also handed to pageHandler.
 */
public class Photo extends LinearLayout {
	public Handler pageHandler;
	/**
	 * Public so that the owner can point reload at another action before calling it.
	 */
	public String action = "photo";
	private Context context;
	private MyGridView gridview;
	private ArrayList<String> pics = new ArrayList<String>();
	/**
	 * Title from the last reply; when it is empty, the viewer gets its default title.
	 */
	private String title = "";
	/**
	 * Field initializers run before the constructor body, so the adapter exists when init attaches
	 * it.
	 */
	private PicAdapter adapter = new PicAdapter();

	public Photo(Context context) {
		super(context);
		init(context);
	}

	public Photo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.photo, this);
		gridview = (MyGridView) findViewById(R.id.gridview);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The viewer's static list is rebuilt on each tap from pics, in order, so position
				// selects the picture that was tapped.
				PhotoActivity.init();
				for (int i = 0; i < pics.size(); i++) {
					PhotoActivity.addimage("", pics.get(i), true);
				}
				PhotoActivity.show(Photo.this.context, title.equals("") ? "查看图片" : title, position);
			}
		});
	}

	public void reload() {
		RemoteData remote = new RemoteData();
		remote.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=" + action + "&udid=" + Onez.udid, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					try {
						JSONObject json = new JSONObject(new String(msg.getData().getByteArray("data")));
						// The error is shown, but title and pics are still replaced from the same
						// reply.
						if (json.has("error")) Onez.ShowError(Onez.getStr(json, "error"));
						title = Onez.getStr(json, "title");
						// Cleared before refilling, so a reply without "record" empties the grid.
						pics.clear();
						JSONArray record = json.optJSONArray("record");
						for (int i = 0; record != null && i < record.length(); i++) {
							JSONObject item = record.optJSONObject(i);
							// Items without a pic are skipped, so grid positions can differ from
							// record indexes: record [{pic:a},{},{pic:b}] gives pics [a,b], and b
							// sits at position 1.
							if (item != null && !Onez.getStr(item, "pic").equals("")) pics.add(Onez.getStr(item, "pic"));
						}
						adapter.notifyDataSetChanged();
						// pageHandler gets what 0 with the full JSON, after the grid has been
						// updated.
						if (pageHandler != null) pageHandler.sendMessage(pageHandler.obtainMessage(0, json));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (msg.what == 3) {
					// On a network failure the grid keeps its previous pictures.
					Onez.ShowError("网络连接失败,请稍候重试!");
				}
			}
		});
	}

	class PicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return pics.size();
		}

		@Override
		public Object getItem(int position) {
			return pics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is made on every call; convertView is not reused.
			ImageView iv = new ImageView(context);
			// Children of a GridView take AbsListView.LayoutParams; each cell fills its column's
			// width at a fixed height of 100 dp.
			iv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Onez.dip2px(context, 100)));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			Onez.SetImageUrl(iv, pics.get(position), 0, 0);
			return iv;
		}
	}
}
