// Stand-in for the Tencent QQ connect SDK token (com.tencent.connect.auth.QQToken): holds the
// openid and access token the Tencent stand-in set at sign-in.
package com.tencent.connect.auth;

public class QQToken {
	private String appId, openId, accessToken;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		// expiresIn is ignored; the real token keeps the expiry.
		this.accessToken = accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
