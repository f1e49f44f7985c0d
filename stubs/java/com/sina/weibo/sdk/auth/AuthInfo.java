// Stand-in for the Sina Weibo SDK app registration (com.sina.weibo.sdk.auth.AuthInfo): only holds
// the app key, redirect URL and scope given to SsoHandler.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	private String appKey, redirectUrl, scope;

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
