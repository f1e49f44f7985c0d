// Stand-in for the Tencent XG push SDK registration result (com.tencent.android.tpush.XGPushRegisterResult),
// built by the XGPushBaseReceiver stand-in from the intent extras "token" and "account".
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private String token, account;

	public XGPushRegisterResult(String token, String account) {
		this.token = token;
		this.account = account;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "XGPushRegisterResult [token=" + token + ", account=" + account + "]";
	}
}
