// Stand-in for the WeChat SDK sign-in request (com.tencent.mm.sdk.modelmsg.SendAuth); the WeChat
// app is not installed, so it is never sent.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
	public static class Req extends BaseReq {
		public String scope;
		public String state;
	}
}
