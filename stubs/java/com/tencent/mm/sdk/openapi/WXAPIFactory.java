// Stand-in for the WeChat SDK factory (com.tencent.mm.sdk.openapi.WXAPIFactory): the WeChat app is
// not installed, so isWXAppInstalled() is false and registerApp/sendReq do nothing (false).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() {
				// Fixed; the real SDK checks the device.
				return false;
			}

			public boolean registerApp(String appId) {
				return false;
			}

			public boolean sendReq(BaseReq req) {
				return false;
			}
		};
	}
}
