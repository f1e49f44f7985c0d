// Stand-in for the Tencent QQ connect SDK callback (com.tencent.tauth.IUiListener), answered by
// the Tencent and UserInfo stand-ins.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
