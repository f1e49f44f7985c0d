// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask): no Alipay app, no network. pay() answers
// unpaid, "resultStatus={6001};memo={用户中途取消};result={}", unless a test has called
// PayTask.setResult(result) (null restores the unpaid answer); lastPayInfo keeps the last order
// string passed to pay(). No Alipay account is on the device.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static final String CANCELLED = "resultStatus={6001};memo={用户中途取消};result={}";
	private static String result;
	public static String lastPayInfo;

	/** Test setter: the string every later pay() returns; null means the user cancels (6001). */
	public static void setResult(String r) {
		result = r;
	}

	/**
	 * The activity is ignored; the real SDK uses it to show the payment screens.
	 */
	public PayTask(Activity activity) {
	}

	public String pay(String payInfo) {
		lastPayInfo = payInfo;
		return result == null ? CANCELLED : result;
	}

	public boolean checkAccountIfExist() {
		return false;
	}

	/**
	 * A fixed string; the real SDK reports its own version.
	 */
	public String getVersion() {
		return "stand-in";
	}
}
