// Stand-in for the Tencent QQ connect SDK error (com.tencent.tauth.UiError), given to
// IUiListener.onError by the UserInfo stand-in when nobody is signed in.
package com.tencent.tauth;

public class UiError {
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
