// Stand-in for the Sina Weibo SDK sign-in callback (com.sina.weibo.sdk.auth.WeiboAuthListener),
// answered by the SsoHandler stand-in.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
	void onComplete(Bundle values);

	void onWeiboException(WeiboException e);

	void onCancel();
}
