// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush.XGPushManager): contacts no
// push server; registerPush only records the account in the static list accounts.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class XGPushManager {
	public static final List<String> accounts = new ArrayList<String>();

	public static void registerPush(Context context, String account) {
		// Only records it; the real SDK registers with Tencent's push server.
		accounts.add(account);
	}
}
