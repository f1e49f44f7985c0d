/*
 * Wraps a Baidu MapView in a RelativeLayout whose children come from an inflated layout. The
 * constructors only store the context, so callers must call init() before the map view exists.
 */
package onez.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import onez.dingwei.R;

public class OnezMap extends RelativeLayout {
	
	private LayoutInflater inflater;
	private View convertView;
	/**
	 * Kept because init() runs after construction and needs it to build the inflater.
	 */
	private Context context;
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	
	public OnezMap(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public OnezMap(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public OnezMap(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Each call inflates and attaches the layout again, adding another copy of its children.
	 */
	public void init(){ 
		inflater = LayoutInflater.from(context);
		// The layout is inflated into this view, which shows it.
		convertView = inflater.inflate(R.layout.onezpage, this);
		// The lookup searches this view's inflated children, so the onezpage layout must hold the
		// map under id map.
		mMapView = (MapView) convertView.findViewById(R.id.map);
	}

}
