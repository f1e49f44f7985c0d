package onez.api;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import onez.common.Onez;
import onez.dingwei.WebActivity;
import onez.widget.OnezPage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击事件
 * 
 */
public class URL extends ClickableSpan {
	private String mUrl;
	/**
	 * Opaque ARGB colour that updateDrawState applies to every link.
	 */
	public static int color = 0xff314c7b;
	public static Context context;

	public static void set(Context c,TextView tv){
		context = c;
		// Setting LinkMovementMethod makes the TextView pass touches to the spans' onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = tv.getText();
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) tv.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			// clearSpans removes every span in the copy, not only links. Each old URLSpan range is
			// then covered again with a URL span.
			style.clearSpans();// should clear old spans
			for (URLSpan url : urls) {
				URL myURLSpan = new URL(url.getURL());
				style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url),
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			}
			tv.setText(style);
		}
	}
	
	public URL(String url) {
		mUrl = url;
	}

	@Override
	public void onClick(View widget) {
		if(mUrl.startsWith("http://")){
			Intent it = new Intent(context,WebActivity.class);
			it.putExtra("url",mUrl);
			context.startActivity(it);
		}
		else if(mUrl.startsWith("onez://"))
		{
            JSONObject json = new JSONObject();
			String[] arr = mUrl.split("\\/");
			if(arr.length>2) {
				for (int i = 2; i < arr.length; i++) {
					int pos = arr[i].indexOf("=");
					if (pos != -1) {
						String k = arr[i].substring(0, pos);
						String v = arr[i].substring(pos + 1, arr[i].length()).replace("__", "/");
						try {
							json.put(k, v);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
            Onez.Log(json);
			OnezPage.Event(context,json);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color);
		ds.setUnderlineText(false); // 去掉下划线
	}
}
