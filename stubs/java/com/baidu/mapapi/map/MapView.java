// Stand-in for the Baidu map SDK view (com.baidu.mapapi.map.MapView): a plain View that draws no
// tiles and fetches nothing. getMap() gives its BaiduMap stand-in, whose map-loaded callback is
// called once, when this view is first attached to a window. onResume/onPause/onDestroy do nothing.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final BaiduMap map = new BaiduMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaiduMap getMap() {
		return map;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		map.attached();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
