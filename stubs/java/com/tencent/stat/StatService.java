// Stand-in for the Tencent MTA statistics SDK (com.tencent.stat.StatService): sends nothing,
// only records each call as "method arg..." in the static list calls.
package com.tencent.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class StatService {
	public static final List<String> calls = new ArrayList<String>();

	public static boolean startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
		// Records only; the real SDK reports statistics.
		calls.add("startStatService " + appKey + " " + sdkVersion);
		return true;
	}

	public static void onStop(Context context) {
		calls.add("onStop");
	}

	public static void trackBeginPage(Context context, String pageName) {
		calls.add("trackBeginPage " + pageName);
	}

	public static void trackEndPage(Context context, String pageName) {
		calls.add("trackEndPage " + pageName);
	}
}
