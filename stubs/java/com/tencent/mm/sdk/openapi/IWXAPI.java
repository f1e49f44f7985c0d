// Stand-in for the WeChat SDK API (com.tencent.mm.sdk.openapi.IWXAPI); the instance from the
// WXAPIFactory stand-in behaves as if the WeChat app were not installed.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean isWXAppInstalled();

	boolean registerApp(String appId);

	boolean sendReq(BaseReq req);
}
