// Stand-in for the Tencent QQ connect SDK (com.tencent.tauth.Tencent): no QQ app, no network.
// login/reAuth answer the listener at once: onCancel() (the user cancels) unless a test has
// called Tencent.setAccount(openid, nickname, avatarUrl); then onComplete gets the JSONObject the
// real SDK hands over after sign-in (ret 0, openid, access_token, expires_in ...), and
// com.tencent.connect.UserInfo answers that account's nickname and avatar.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static String accountOpenid, accountNickname, accountAvatar;
	private String appId;
	private QQToken token;

	/** Test setter: the QQ account that signs in; openid null means the user cancels. */
	public static void setAccount(String openid, String nickname, String avatarUrl) {
		accountOpenid = openid;
		accountNickname = nickname;
		accountAvatar = avatarUrl;
	}

	/** Stand-in plumbing for UserInfo: the get_user_info answer for openid, or null. */
	public static JSONObject userInfo(String openid) {
		if (accountOpenid == null || !accountOpenid.equals(openid)) return null;
		try {
			JSONObject json = new JSONObject();
			json.put("ret", 0);
			json.put("msg", "");
			json.put("nickname", accountNickname);
			json.put("gender", "");
			json.put("province", "");
			json.put("city", "");
			json.put("figureurl_qq_1", accountAvatar);
			json.put("figureurl_qq_2", accountAvatar);
			return json;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	private Tencent(String appId) {
		this.appId = appId;
		this.token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		if (accountOpenid == null) {
			listener.onCancel();
			return 0;
		}
		String accessToken = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		token.setOpenId(accountOpenid);
		token.setAccessToken(accessToken, "7776000");
		try {
			JSONObject json = new JSONObject();
			json.put("ret", 0);
			json.put("openid", accountOpenid);
			json.put("access_token", accessToken);
			json.put("pay_token", "");
			json.put("expires_in", 7776000);
			json.put("msg", "");
			listener.onComplete(json);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return 0;
	}

	public int reAuth(Activity activity, String scope, IUiListener listener) {
		return login(activity, scope, listener);
	}

	/**
	 * Handles nothing; the real SDK uses the activity result to finish QQ sign-in.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public QQToken getQQToken() {
		return token;
	}
}
