// Stand-in for the Sina Weibo SDK sign-in (com.sina.weibo.sdk.auth.sso.SsoHandler): no Weibo app,
// no network. authorize answers the listener at once: onCancel() (the user cancels) unless a test
// has called SsoHandler.setAccount(uid, screenName, avatarUrl); then onComplete gets the Bundle the
// real SDK hands over ("uid", "access_token", "expires_in", "refresh_token"), and
// com.sina.weibo.sdk.openapi.UsersAPI.show answers that account's user JSON.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SsoHandler {
	private static String accountUid, accountName, accountAvatar;
	private static String accountToken;

	/** Test setter: the Weibo account that signs in (uid numeric, as Weibo's); uid null means the user cancels. */
	public static void setAccount(String uid, String screenName, String avatarUrl) {
		accountUid = uid;
		accountName = screenName;
		accountAvatar = avatarUrl;
		accountToken = null;
	}

	/** Stand-in plumbing for UsersAPI: the users/show JSON of uid if it signed in with accessToken, or null. */
	public static String userJson(long uid, String accessToken) {
		if (accountUid == null || accountToken == null || !accountToken.equals(accessToken) || !accountUid.equals(String.valueOf(uid))) return null;
		try {
			JSONObject json = new JSONObject();
			json.put("id", uid);
			json.put("idstr", accountUid);
			json.put("screen_name", accountName);
			json.put("name", accountName);
			json.put("province", "0");
			json.put("city", "0");
			json.put("location", "");
			json.put("gender", "n");
			json.put("profile_image_url", accountAvatar);
			json.put("avatar_large", accountAvatar);
			json.put("avatar_hd", accountAvatar);
			return json.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		if (accountUid == null) {
			listener.onCancel();
			return;
		}
		accountToken = UUID.randomUUID().toString().replace("-", "");
		Bundle values = new Bundle();
		values.putString("uid", accountUid);
		values.putString("access_token", accountToken);
		values.putString("expires_in", "157679999");
		values.putString("refresh_token", UUID.randomUUID().toString().replace("-", ""));
		listener.onComplete(values);
	}

	/**
	 * Empty here; the real handler needs the activity result to finish sign-in.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
