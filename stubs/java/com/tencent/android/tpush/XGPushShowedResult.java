// Stand-in for the Tencent XG push SDK notification-shown result (com.tencent.android.tpush.XGPushShowedResult),
// built by the XGPushBaseReceiver stand-in from the intent extras.
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private String title, content, customContent;

	public XGPushShowedResult(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	@Override
	public String toString() {
		return "XGPushShowedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
