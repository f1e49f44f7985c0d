package onez.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import onez.api.URL;
import onez.common.Onez;
import onez.dingwei.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pull-to-refresh list of the list pages. It keeps MsgListView's header, footer and listeners,
 * and shows rows by their "type": pictext, title, info, text, userinfo, map (anything else as pictext).
 */
public class OnezListView extends MsgListView {
	/**
	 * Toggled by setDelete; starts off.
	 */
	private boolean isDelete = false;

	public OnezListView(Context context) {
		super(context);
		init(context);
	}

	public OnezListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OnezListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// what 0 replaces the rows, 1 appends them; a null obj keeps the rows as they are.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONArray array = (JSONArray) msg.obj;
				int count = 0;
				if (array != null) {
					// what 0 starts a fresh array. Any other what appends to the existing rows.
					if (msg.what == 0) info = new JSONArray();
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.optJSONObject(i);
						// Entries that are not JSON objects are skipped.
						if (item != null) info.put(item);
					}
					// The count includes skipped non-object entries; a null array reports 0.
					count = array.length();
					adapter.notifyDataSetChanged();
				}
				setResultSize(count);
			}
		};
		adapter = new RowAdapter(context, handler);
		setAdapter(adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include the header views, so they are shifted to index into info.
				int index = position - getHeaderViewsCount();
				// Taps on the header, the footer or past the data are ignored.
				if (index < 0 || index >= info.length()) return;
				try {
					JSONObject item = info.getJSONObject(index);
					if (isDelete) {
						// The array is rebuilt without the tapped row.
						JSONArray newinfo = new JSONArray();
						for (int i = 0; i < info.length(); i++) {
							if (i != index) newinfo.put(info.get(i));
						}
						info = newinfo;
						adapter.notifyDataSetChanged();
						// The "delete" token goes only on a copy, never on a row still in the
						// list.
						JSONObject copy = new JSONObject(item.toString());
						copy.put("token", "delete");
						// With no clickHandler, the row is only removed from the list.
						if (clickHandler != null) clickHandler.sendMessage(clickHandler.obtainMessage(0, copy));
					} else {
						Click(getContext(), item, clickHandler);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Turns delete mode on or off: in delete mode a tapped row is removed and handed to
	 * clickHandler with token "delete".
	 */
	public void setDelete() {
		isDelete = !isDelete;
	}

	class RowAdapter extends ListAdapter {
		public RowAdapter(Context context, Handler handler) {
			super(context, handler);
		}

		/** Letter title rows are group headings and take no clicks. */
		@Override
		public boolean isEnabled(int position) {
			// Positions past info give no item and are not clickable either.
			JSONObject item = info.optJSONObject(position);
			return item != null && !Onez.getStr(item, "type").equals("title");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: each call inflates a new row. A null item gives an empty
			// pictext row.
			return GetRow(mContext, inflater, info.optJSONObject(position), parent);
		}
	}

	/** Row click: to the handler when there is one, else the row's own event. */
	private static void Click(Context context, JSONObject item, Handler h) {
		// A handler takes precedence over the row's event. With neither, the click does nothing.
		if (h != null) {
			h.sendMessage(h.obtainMessage(0, item));
		} else if (item.has("event")) {
			OnezPage.Event(context, item);
		}
	}

	/**
	 * Fills box with one row view per item (null: no rows); clicks go to h when not null, else to
	 * the row's event.
	 */
	public static void SetList(LinearLayout box, LayoutInflater inflater, JSONArray array, final Handler h) {
		box.removeAllViews();
		if (array == null) return;
		final Context context = box.getContext();
		for (int i = 0; i < array.length(); i++) {
			final JSONObject item = array.optJSONObject(i);
			if (item == null) continue;
			View row = GetRow(context, inflater, item, box);
			// Title rows get no listener, matching isEnabled in the list.
			if (!Onez.getStr(item, "type").equals("title")) {
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Click(context, item, h);
					}
				});
			}
			box.addView(row);
		}
	}

	private static View GetRow(Context context, LayoutInflater inflater, JSONObject item, ViewGroup parent) {
		// A missing item is drawn as an empty pictext row.
		if (item == null) item = new JSONObject();
		String type = Onez.getStr(item, "type");
		View row;
		if (type.equals("title")) {
			row = inflater.inflate(R.layout.list_title, parent, false);
			SetText(context, row, R.id.subject, Onez.getStr(item, "subject"));
		} else if (type.equals("info")) {
			row = inflater.inflate(R.layout.list_info, parent, false);
			SetText(context, row, R.id.label, Onez.getStr(item, "label"));
			SetText(context, row, R.id.value, Onez.getStr(item, "value"));
			View arrow = row.findViewById(R.id.arrow);
			// The arrow shows only when link is exactly "1".
			arrow.setVisibility(Onez.getStr(item, "link").equals("1") ? View.VISIBLE : View.GONE);
		} else if (type.equals("map")) {
			row = inflater.inflate(R.layout.list_info, parent, false);
			SetText(context, row, R.id.label, context.getString(R.string.view_map));
			row.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
		} else if (type.equals("text")) {
			row = inflater.inflate(R.layout.list_text, parent, false);
			SetText(context, row, R.id.text, Onez.getStr(item, "text"));
		} else if (type.equals("userinfo")) {
			row = inflater.inflate(R.layout.list_userinfo, parent, false);
			SetIcon(context, (ImageView) row.findViewById(R.id.avatar), Onez.getStr(item, "avatar"));
			SetText(context, row, R.id.nickname, Onez.getStr(item, "nickname"));
			SetText(context, row, R.id.sign, Onez.getStr(item, "sign"));
		} else {
			row = inflater.inflate(R.layout.list_pictext, parent, false);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			SetIcon(context, icon, Onez.getStr(item, "icon"));
			// With no icon, the image view is hidden.
			if (Onez.getStr(item, "icon").equals("")) icon.setVisibility(View.GONE);
			String name = Onez.getStr(item, "name");
			// "name" falls back to "subject", the same rule as the header's right button.
			if (name.equals("")) name = Onez.getStr(item, "subject");
			SetText(context, row, R.id.subject, name);
			SetText(context, row, R.id.summary, Onez.getStr(item, "summary"));
			SetText(context, row, R.id.time, Onez.getStr(item, "time"));
		}
		return row;
	}

	/** An http url is downloaded; anything else is the name of a drawable. */
	private static void SetIcon(Context context, ImageView iv, String icon) {
		// The "http" prefix also covers https urls.
		if (icon.startsWith("http")) {
			Onez.SetImageUrl(iv, icon, 0, 0);
		} else if (!icon.equals("")) {
			int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
			// An unknown drawable name gives id 0 and leaves the layout's image unchanged.
			if (id != 0) iv.setImageResource(id);
		}
	}

	/** Values may hold HTML; links in them open through URL. */
	private static void SetText(Context context, View row, int id, String value) {
		TextView tv = (TextView) row.findViewById(id);
		tv.setText(Html.fromHtml(value));
		// URL.set makes the text clickable, which would take the row's clicks, so only links get it.
		if (value.indexOf("<a ") != -1) URL.set(context, tv);
	}
}
