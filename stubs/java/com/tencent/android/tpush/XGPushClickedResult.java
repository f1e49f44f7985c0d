// Stand-in for the Tencent XG push SDK notification-click result (com.tencent.android.tpush.XGPushClickedResult),
// built by the XGPushBaseReceiver stand-in from the intent extras.
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private String title, content, customContent;
	private long actionType;

	public XGPushClickedResult(String title, String content, String customContent, long actionType) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
		this.actionType = actionType;
	}

	public long getActionType() {
		return actionType;
	}

	public String getCustomContent() {
		return customContent;
	}

	@Override
	public String toString() {
		return "XGPushClickedResult [title=" + title + ", content=" + content + ", customContent=" + customContent + ", actionType=" + actionType + "]";
	}
}
