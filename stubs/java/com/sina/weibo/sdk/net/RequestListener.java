// Stand-in for the Sina Weibo SDK OpenAPI callback (com.sina.weibo.sdk.net.RequestListener),
// answered by the UsersAPI stand-in.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
