// Stand-in for the Tencent QQ connect SDK user info API (com.tencent.connect.UserInfo): no network;
// getUserInfo answers at once with the get_user_info JSON of the account set by
// Tencent.setAccount when the token belongs to it, else onError.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class UserInfo {
	private QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		JSONObject json = token == null || token.getAccessToken() == null ? null : Tencent.userInfo(token.getOpenId());
		if (json == null) {
			listener.onError(new UiError(-1, "not signed in", null));
		} else {
			listener.onComplete(json);
		}
	}
}
