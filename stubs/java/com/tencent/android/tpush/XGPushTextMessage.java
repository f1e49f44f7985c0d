// Stand-in for the Tencent XG push SDK pass-through message (com.tencent.android.tpush.XGPushTextMessage),
// built by the XGPushBaseReceiver stand-in from the intent extras.
package com.tencent.android.tpush;

public class XGPushTextMessage {
	private String title, content, customContent;

	public XGPushTextMessage(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		return "XGPushTextMessage [title=" + title + ", content=" + content + ", customContent=" + customContent + "]";
	}
}
