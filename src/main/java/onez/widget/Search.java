/*
 * Adds an alphabetical index bar and a search box over a list screen. pydata turns a flat record
 * array into groups ordered by each record's "py" letter, with a "title" row ahead of each group,
 * plus a comma-joined string of the letters present. check reads such a result: it keeps the
 * records and, when "py" is present, builds an overlay (pybox) in main holding the letter bar, a
 * tip label and, if SearchH > 0, the search box, moving the list down to make room. Touching a
 * letter moves the list selection. Typing filters the records and sends them to the list's Handler
 * as what 0 with a JSONArray obj. pybox is tagged "temp" so onDestroy can strip it from main.
 */
package onez.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import onez.common.Onez;
import onez.dingwei.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search {

    /**
     * Frame around the keyword field; while editing it gains a LEFT_OF rule against the cancel
     * label, and cancel clears that rule again.
     */
    private RelativeLayout border;
    private ViewGroup main;
    private RelativeLayout pybox;
    private RelativeLayout pybarbox;
    private RelativeLayout searchbox;
    private TextView pytip;
    private PyBar pybar;
    /**
     * Records last read by check; the letter listener scans it for a jump target, and SearchList
     * filters it or sends it back whole.
     */
    private JSONArray array = new JSONArray();
    /**
     * True while pybox is attached to main, so the next check removes the old overlay before
     * building a new one.
     */
    private boolean pybox_ifshow = false;
    private HashMap<String, Integer> pyScrollY = new HashMap<String, Integer>();
    private RelativeLayout header;
    private OnezListView list;
    private Context context;
    private Handler handler;
    /**
     * Search box height in dp; the letter bar, tip and list are all offset by SearchH + 10 (55 dp
     * at 45), and 0 turns off the box and the list margin change.
     */
    private int SearchH = 45;

    /**
     * SearchList sends results to the handler taken from list here.
     */
    public Search(Context context, ViewGroup main, OnezListView list) {
        this.main = main;
        this.context = context;
        this.list = list;
        this.handler = list.handler;
    }

    /**
     * Example: input [{py:"B",name:"a"}, {name:"b"}, {py:"B",name:"c"}] gives record [title "#",
     * {name:"b"}, title "B", {name:"a"}, {name:"c"}] and py "#,B". Records with no "py" go under
     * "#", input order is kept within a group, and a "py" value outside these 27 keys, such as
     * lowercase "b", drops the record.
     */
    public static JSONObject pydata(JSONArray array) {

        JSONObject newdata = new JSONObject();

        JSONArray newarray = new JSONArray();

        // The 27 group keys in output order; "#" comes first and collects records without a "py"
        // key.
        String allpy = "#,A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z";

        String[] pys = allpy.split(",");

        String py = "";
        for (int i = 0; i < pys.length; i++) {
            JSONArray pyarray = new JSONArray();

            for (int j = 0; j < array.length(); j++) {
                try {
                    JSONObject item = array.getJSONObject(j);

                    if (item.has("py")) {
                        if (item.getString("py").equals(pys[i])) {
                            pyarray.put(item);
                        }
                    } else if (pys[i].equals("#")) {
                        pyarray.put(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only letters that have records get a title row and appear in the py string, so an
            // empty input gives py "" and an empty record array.
            if (pyarray.length() > 0) {
                try {
                    if (!py.equals("")) {
                        py += ",";
                    }
                    py += pys[i];

                    JSONObject newitem = new JSONObject();
                    newitem.put("type", "title");
                    newitem.put("py", pys[i]);
                    newitem.put("subject", pys[i]);
                    newarray.put(newitem);

                    for (int j = 0; j < pyarray.length(); j++) {
                        newarray.put(pyarray.getJSONObject(j));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            newdata.put("py", py);
            newdata.put("record", newarray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newdata;
    }

    /**
     * keyname names the record array inside json; if json lacks it, array keeps the records from
     * the previous call.
     */
    public void check(JSONObject json, String keyname) {
        if (json.has(keyname)) {

            try {
                array = json.getJSONArray(keyname);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The presence of "py" decides whether the index overlay is shown; its value is the
        // comma-joined letter list that pydata produces.
        if (json.has("py")) {
            // Drops the previous overlay, including the search box built inside it, so repeated
            // check calls do not stack overlays.
            if (pybox_ifshow) {
                main.removeView(pybox);
            }
            pybox_ifshow = true;

            try {
                // PyBar.letters is static, so the letters are shared by every PyBar instance.
                PyBar.letters = json.getString("py").split(",");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            pyScrollY.clear();

            pybox = new RelativeLayout(context);
            pybox.setTag("temp");
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            main.addView(pybox, p);

            pybarbox = new RelativeLayout(context);
            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                    Onez.dip2px(context, 20),
                    LayoutParams.WRAP_CONTENT);
            // The bar spans from just below the search area to the bottom on the right edge: with
            // SearchH 45 the top margin is 55 dp and the width is 20 dp.
            p1.setMargins(0, Onez.dip2px(context, SearchH + 10), 0,
                    Onez.dip2px(context, 1));
            p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            pybox.addView(pybarbox, p1);
            pybarbox.setBackgroundColor(Color.TRANSPARENT);

            pybarbox.setPadding(0, Onez.dip2px(context, 30), 0,
                    Onez.dip2px(context, 20));

            pytip = new TextView(context);

            pytip.setTextSize(24);

            pybar = new PyBar(context);
            pybar.setOnTouchingLetterChangedListener(new PyBar.OnTouchingLetterChangedListener() {

                @Override
                public void onTouchingLetterChanged(String s) {

                    pytip.setText(s);
                    // jump to the first entry of the touched letter
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            String tag = Onez.getStr(array.getJSONObject(i), "py");

                            if (tag.equals(s)) {
                                list.setSelection(i + 1);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            });

            pybarbox.addView(pybar);

            RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, Onez.dip2px(context, 20));
            // The tip sits at the same 55 dp offset as the bar, directly under the search area.
            p2.setMargins(0, Onez.dip2px(context, SearchH + 10), 0, 0);
            p2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p2.addRule(RelativeLayout.CENTER_VERTICAL);

            pybox.addView(pytip, p2);
            pytip.setBackgroundColor(0xFFEFEFEF);
            pytip.setPadding(Onez.dip2px(context, 10), 0, 0, 0);
            pytip.setTextSize(16);
            pytip.setTextColor(0xFF717171);
            // Starts hidden; the letter listener only changes its text.
            pytip.setVisibility(View.GONE);

            // The list's top margin grows to SearchH + 10 dp so the overlay does not cover its
            // first rows.
            if (SearchH > 0) {

                RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams) list
                        .getLayoutParams();
                p3.setMargins(0, Onez.dip2px(context, SearchH + 10), 0,
                        Onez.dip2px(context, 1));
                list.setLayoutParams(p3);

                addSearch();
            }
        } else {
            // A json without "py" tears down an overlay from an earlier call; otherwise nothing is
            // changed.
            if (pybox_ifshow) {
                pybox_ifshow = false;
                main.removeView(pybox);

                if (SearchH > 0) {
                    removeSearch();
                }
            }
        }
    }

    /**
     * Walks children from the end, so removing index i does not shift the children still to be
     * visited.
     */
    public void onDestroy() {
        for (int i = main.getChildCount() - 1; i >= 0; i--) {
            View g = main.getChildAt(i);

            Object tag = g.getTag();

            if (tag != null && tag.equals("temp")) {
                Onez.Log("onDestroy:ok");
                main.removeViewAt(i);
            }
        }
    }

    /**
     * Builds the box in its idle state: a centered "搜索" label with the search icon to its left,
     * while the keyword field and the "取消" label stay hidden. Tapping the box switches to edit
     * mode, and "取消" switches back.
     */
    private void addSearch() {

        searchbox = new RelativeLayout(context);
        searchbox.setTag("temp");

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, Onez.dip2px(context, SearchH));
        // In the idle state the box sits SearchH dp down from the top of pybox; edit mode moves it
        // to 0 and cancel puts it back at 45 dp.
        p.setMargins(0, Onez.dip2px(context, SearchH), 0, 0);
        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        pybox.addView(searchbox, p);
        searchbox.setPadding(Onez.dip2px(context, 5),
                Onez.dip2px(context, 5), Onez.dip2px(context, 5),
                Onez.dip2px(context, 5));
        searchbox.setBackgroundColor(0xFFCCCCCC);

        RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        border = new RelativeLayout(context);
        searchbox.addView(border, p1);
        border.setBackgroundResource(R.drawable.border);

        RelativeLayout.LayoutParams p2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.addRule(RelativeLayout.CENTER_IN_PARENT);

        final TextView txt = new TextView(context);
        searchbox.addView(txt, p2);
        txt.setTextSize(14);
        txt.setTextColor(0xFF666666);
        txt.setText("搜索");
        // Fixed ids let the LEFT_OF rules refer to these labels; addRule with anchor 0 later
        // removes such a rule.
        txt.setId(1);

        RelativeLayout.LayoutParams p22 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p22.addRule(RelativeLayout.CENTER_VERTICAL);
        p22.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        p22.setMargins(Onez.dip2px(context, 10), 0, Onez.dip2px(context, 10), 0);

        final TextView txt_cancel = new TextView(context);
        searchbox.addView(txt_cancel, p22);
        txt_cancel.setTextSize(14);
        txt_cancel.setTextColor(0xFF666666);
        txt_cancel.setText("取消");
        txt_cancel.setId(2);
        txt_cancel.setVisibility(View.GONE);

        final ImageView ico = new ImageView(context);
        RelativeLayout.LayoutParams p3 = new RelativeLayout.LayoutParams(
                Onez.dip2px(context, 24), Onez.dip2px(context, 24));
        p3.addRule(RelativeLayout.CENTER_VERTICAL);
        p3.addRule(RelativeLayout.LEFT_OF, txt.getId());

        ico.setScaleType(ImageView.ScaleType.FIT_XY);
        ico.setImageResource(R.drawable.ico_search);

        searchbox.addView(ico, p3);

        RelativeLayout.LayoutParams p4 = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 25 dp left margin leaves room for the 24 dp icon inside the frame.
        p4.setMargins(Onez.dip2px(context, 25), Onez.dip2px(context, 2), Onez.dip2px(context, 2),
                Onez.dip2px(context, 2));

        final EditText kw = new EditText(context);
        kw.setVisibility(View.GONE);
        border.addView(kw, p4);
        kw.setBackgroundColor(Color.TRANSPARENT);

        kw.setTextColor(Color.BLACK);
        kw.setTextSize(14);

        kw.setFocusable(true);
        kw.setFocusableInTouchMode(true);
        kw.setPadding(0, 0, 0, 0);
        kw.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each text change re-filters array and sends the matches straight away.
                SearchList(s.toString());
            }
        });

        searchbox.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Acts only while the idle label is visible, so further taps on the box during
                // editing change nothing.
                if (txt.getVisibility() != View.GONE) {

                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    // In edit mode the box moves to the very top, the header is hidden, and the
                    // icon loses its LEFT_OF rule.
                    p.setMargins(0, 0, 0, 0);
                    searchbox.setLayoutParams(p);

                    txt.setVisibility(View.GONE);

                    p3.addRule(RelativeLayout.LEFT_OF, 0);
                    ico.setLayoutParams(p3);

                    RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams) list
                            .getLayoutParams();
                    // The list moves up to SearchH - 5 dp (40 dp at 45), and the letter bar and
                    // tip are hidden while searching.
                    p4.setMargins(0, Onez.dip2px(context, SearchH - 5), 0,
                            Onez.dip2px(context, 1));
                    list.setLayoutParams(p4);

                    pytip.setVisibility(View.GONE);

                    pybarbox.setVisibility(View.GONE);

                    txt_cancel.setVisibility(View.VISIBLE);

                    RelativeLayout.LayoutParams p7 = (RelativeLayout.LayoutParams) border
                            .getLayoutParams();

                    p7.addRule(RelativeLayout.LEFT_OF, txt_cancel.getId());
                    border.setLayoutParams(p7);

                    kw.setVisibility(View.VISIBLE);
                    // An empty keyword sends an empty array, so the list shows nothing until the
                    // user types.
                    SearchList("");

                    kw.requestFocus();

                    InputMethodManager inputManager = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Opens the soft keyboard for the focused keyword field.
                    inputManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);

                }
            }
        });
        txt_cancel.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }

                // Back to the idle layout: the box returns to 45 dp from the top, the label
                // reappears, and the icon is again placed left of the label.
                p.setMargins(0, Onez.dip2px(context, 45), 0, 0);
                searchbox.setLayoutParams(p);

                txt.setVisibility(View.VISIBLE);

                p3.addRule(RelativeLayout.LEFT_OF, txt.getId());
                ico.setLayoutParams(p3);

                RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams) list
                        .getLayoutParams();
                // The list and the tip return to the SearchH + 10 dp offset used by the index
                // overlay.
                p4.setMargins(0, Onez.dip2px(context, SearchH + 10), 0,
                        Onez.dip2px(context, 1));
                list.setLayoutParams(p4);

                pybarbox.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams p6 = (RelativeLayout.LayoutParams) pytip
                        .getLayoutParams();
                p6.setMargins(0, Onez.dip2px(context, SearchH + 10), 0, 0);
                pytip.setLayoutParams(p6);

                txt_cancel.setVisibility(View.GONE);

                RelativeLayout.LayoutParams p7 = (RelativeLayout.LayoutParams) border
                        .getLayoutParams();
                p7.addRule(RelativeLayout.LEFT_OF, 0);
                border.setLayoutParams(p7);

                kw.setVisibility(View.GONE);
                // null sends the full array back to the handler.
                SearchList(null);

                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard using the keyword field's window token.
                imm.hideSoftInputFromWindow(kw.getWindowToken(), 0);
            }
        });
    }

    /**
     * Shows the header again and resets the list's top margin to 45 dp with a 1 dp bottom margin.
     */
    private void removeSearch() {
        main.removeView(searchbox);
        if (header != null) {
            header.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams p4 = (RelativeLayout.LayoutParams) list
                .getLayoutParams();
        p4.setMargins(0, Onez.dip2px(context, 45), 0, Onez.dip2px(context, 1));
        list.setLayoutParams(p4);
    }

    // "" sends an empty list, null sends the full list back; a keyword matches the row's name or subject
    private void SearchList(String kw) {
        // Without a handler no message is sent at all.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 0;

            JSONArray arr = new JSONArray();
            if (!"".equals(kw)) {
                if (kw == null) {
                    // Sends the stored array object itself, so the receiver and this class refer
                    // to the same JSONArray.
                    arr = this.array;
                } else {
                    try {
                        for (int i = 0; i < this.array.length(); i++) {
                            JSONObject item = this.array.getJSONObject(i);
                            // Uses "name" and falls back to "subject" when name is empty; matching
                            // is a case-sensitive substring test. Example: "ab" matches name
                            // "xabc", and because pydata's title rows carry the letter as subject,
                            // typing "B" also matches title "B".
                            String subject = Onez.getStr(item, "name").equals("") ? Onez.getStr(item, "subject") : Onez.getStr(item, "name");

                            if (!subject.equals("") && subject.indexOf(kw) != -1) {
                                arr.put(item);
                            }
                        }
                    } catch (JSONException e) {
                        // A non-object element ends the scan here, and the matches collected so
                        // far are still sent below.
                        e.printStackTrace();
                    }
                }
            }
            msg.obj = arr;
            handler.sendMessage(msg);
        }
    }
}
