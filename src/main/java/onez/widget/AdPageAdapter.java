/*
 * Adapts a list of views owned by the caller to a ViewPager. instantiateItem adds the view at a
 * position to the pager and returns that same view as the page key, so isViewFromObject can
 * compare by identity, and destroyItem removes the same view again.
 */
package onez.widget;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

/**
 * PagerAdapter over a fixed list of page views.
 */
public class AdPageAdapter extends PagerAdapter {
	private ArrayList<View> views;

	public AdPageAdapter(ArrayList<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position));
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}
}
