// Stand-in for the Baidu map SDK overlay base class (com.baidu.mapapi.map.Overlay): something the
// BaiduMap stand-in keeps in its overlay list, with the app's extra info Bundle.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {
	private Bundle extraInfo;

	public void setExtraInfo(Bundle extraInfo) {
		this.extraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return extraInfo;
	}
}
