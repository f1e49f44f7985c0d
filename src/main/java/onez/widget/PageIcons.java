/*
 * Splits a JSON array of items into pages of at most maxrow × maxcol entries. Each page is shown
 * as a grid, and the pages are swiped horizontally in a ViewPager. SetData builds every grid page
 * up front into pageViews, then installs a page adapter that only attaches and detaches those
 * prebuilt views by position. Each grid gets its own ListAdapter, which turns one item into a cell
 * according to its "type" and reports taps to the caller's Handler as a message with what 0 and
 * the item's JSONObject as obj. pageViews is shared between the outer pager and its page adapter
 * and is filled only by SetData.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import onez.common.Onez;
import onez.dingwei.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageIcons extends ViewPager {

    /**
     * One prebuilt grid per page, in page order; MyPageAdapter indexes straight into it, and it
     * stays null until SetData runs with a non-empty array.
     */
    private ArrayList<View> pageViews;
    private ImageView[] imageViews;
    private Context context;

    public PageIcons(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    public PageIcons(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Page capacity is maxrow * maxcol, filled in input order; for example, 10 items with 2 rows
     * and 4 columns give a first page of 8 cells and a second page of 2. A null or empty array
     * returns before any adapter is set, and handler receives every cell tap.
     */
    public void SetData(JSONArray data,int maxrow, int maxcol, int space, Handler handler) {

        if (data == null || data.length() < 1) {
            return;
        }
        // 使用ViewPager展示多个界面
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // This single LayoutParams object is handed to every grid page, so all pages share the
        // same centered, fill-parent layout.
        p.addRule(RelativeLayout.CENTER_IN_PARENT);

        pageViews = new ArrayList<View>();
        MyGridView mylist = null;
        ListAdapter listadapter = null;
        JSONArray data2 = null;

        // ad counts the items placed on the page being filled; when it is 0, the next item starts
        // a new grid and a new data2 slice.
        int maxNum = maxrow * maxcol;
        int ad = 0;
        for (int i = 0; i < data.length(); i++) {
            // Runs for the first item and again right after each full page, so every page gets its
            // own grid view and its own JSON slice.
            if (ad == 0) {
                mylist = new MyGridView(this.context);
                mylist.setNumColumns(maxcol);
                mylist.setVerticalSpacing(space);
                mylist.setHorizontalSpacing(space);
                data2 = new JSONArray();
            }
            // An element that is not a JSONObject is logged and left out, but ad is still
            // incremented below, so such a page closes with fewer than maxNum cells.
            try {
                data2.put(data.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ad++;
            // A full page is closed: its slice gets an adapter, the grid is stored, and ad resets
            // so the next item opens a new grid.
            if (ad >= maxNum) {
                listadapter = new ListAdapter(this.context, data2,handler);
                mylist.setAdapter(listadapter);
                mylist.setLayoutParams(p);
                pageViews.add(mylist);
                ad = 0;
            }
        }
        // Flushes the trailing partial page; in the 10-item, capacity-8 example ad is 2 here,
        // giving a second page of two cells.
        if (ad > 0) {
            listadapter = new ListAdapter(this.context, data2,handler);
            mylist.setAdapter(listadapter);
            mylist.setLayoutParams(p);
            pageViews.add(mylist);
        }
        // The pager adapter is set only after every page exists, because getCount reads
        // pageViews.size().
        setAdapter(new MyPageAdapter());
        setOnPageChangeListener(new MyPageChangeListener());
    }

    // 滑动监听
    class MyPageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * Creates no views itself: it adds the prebuilt grid for a position to the pager and removes
     * it again, so a page's grid object is reused each time it comes back into range.
     */
    class MyPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key object.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }


        /**
         * The same view that is added to the container is returned as the page key, which matches
         * isViewFromObject.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returning null means the pager saves no adapter state, and restoreState above ignores
         * whatever it is given.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }

    }

    /**
     * Per-page grid adapter: info is the page's slice of items, and handler receives a what-0
     * message carrying the tapped item.
     */
    class ListAdapter extends BaseAdapter {

        public JSONArray info = new JSONArray();

        public void clear() {

        }

        Handler handler;

        public ListAdapter(Context context, JSONArray data, Handler handler) {
            mContext = context;
            info = data;
            this.handler = handler;
            inflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return info.length();
        }

        /**
         * Returns the position itself, not the JSON item; callers must read info to get the data.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is always replaced with a fresh view, so recycled views are not reused. An
         * unknown type gets an empty cell.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            JSONObject item;
            try {
                item = info.getJSONObject(position);

                String t = Onez.getStr(item, "type");
                String icon = Onez.getStr(item, "icon");

                // "emote" and "button" cells are built the same way and differ only in height, 42
                // dp versus 50 dp.
                if (t.equals("emote")) {
                    AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, Onez.dip2px(mContext, 42));
                    ImageButton btn = new ImageButton(mContext);
                    btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    btn.setLayoutParams(p);
                    btn.setBackgroundColor(Color.TRANSPARENT);
                    // The "icon" value is used as a drawable resource name looked up in
                    // Onez.packageName, so it must match a drawable file name.
                    int iconId = mContext.getResources().getIdentifier(Onez.packageName + ":drawable/" + icon, null, null);
                    btn.setImageResource(iconId);
                    convertView = btn;
                } else if (t.equals("button")) {
                    AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, Onez.dip2px(mContext, 50));
                    ImageButton btn = new ImageButton(mContext);
                    btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    btn.setLayoutParams(p);
                    btn.setBackgroundColor(Color.TRANSPARENT);
                    int iconId = mContext.getResources().getIdentifier(Onez.packageName + ":drawable/" + icon, null, null);
                    btn.setImageResource(iconId);
                    convertView = btn;
                } else if (t.equals("more")) {

                    // A "more" cell inflates more_item and fills its text and icon from the item's
                    // "name" and "icon"; the dot view is looked up but left unchanged here.
                    convertView = inflater.inflate(
                            R.layout.more_item, null);

                    TextView subject = (TextView) convertView.findViewById(R.id.text);
                    TextView dot = (TextView) convertView.findViewById(R.id.dot);

                    String name = Onez.getStr(item, "name");
                    subject.setText(name);

                    ImageButton btn = (ImageButton) convertView.findViewById(R.id.icon);
                    int iconId = mContext.getResources().getIdentifier(Onez.packageName + ":drawable/" + icon, null, null);

                    btn.setImageResource(iconId);
                    // The icon is an ImageButton, so taps on it are handled by this listener,
                    // which sends the same message as the whole-cell listener below.
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            msg.obj = item;
                            handler.sendMessage(msg);
                        }
                    });

                } else {
                    convertView = new View(mContext);
                }

                // Every cell type, including the empty fallback view, reports a tap as what 0 with
                // the item's JSONObject.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = item;
                        handler.sendMessage(msg);
                    }
                });

            } catch (JSONException e) {
                // If the element at this position is not a JSONObject, the convertView passed in
                // is returned as it came.
                e.printStackTrace();
            }
            return convertView;

        }

        private Context mContext;
        private LayoutInflater inflater;

    }
}
