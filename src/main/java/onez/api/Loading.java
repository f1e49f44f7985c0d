package onez.api;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import onez.dingwei.R;

/**
 * 加载提示层，同时只显示一个
 */
public class Loading {
	private static View view;

	public static void show(ViewGroup group, LayoutInflater inflater) {
		show(group, inflater, null);
	}

	public static void show(ViewGroup group, LayoutInflater inflater, String text) {
		hide();
		view = inflater.inflate(R.layout.progress, group, false);
		if (text != null) text(text);
		group.addView(view);
	}

	public static void text(String text) {
		if (view == null) return;
		TextView tip = (TextView) view.findViewById(R.id.tip);
		tip.setText(text);
	}

	public static void hide() {
		if (view == null) return;
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) parent.removeView(view);
		view = null;
	}
}
