// Stand-in for the Sina Weibo SDK users API (com.sina.weibo.sdk.openapi.UsersAPI): no network;
// show(uid) answers at once with the users/show JSON of the account signed in through the
// SsoHandler stand-in with this token, else onWeiboException.
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class UsersAPI {
	private Oauth2AccessToken token;

	public UsersAPI(Context context, String appKey, Oauth2AccessToken token) {
		this.token = token;
	}

	public void show(long uid, RequestListener listener) {
		String json = token == null || !token.isSessionValid() ? null : SsoHandler.userJson(uid, token.getToken());
		if (json == null) {
			listener.onWeiboException(new WeiboException("auth faild!"));
		} else {
			listener.onComplete(json);
		}
	}
}
