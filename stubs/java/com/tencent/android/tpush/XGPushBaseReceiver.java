// Stand-in for the Tencent XG push SDK receiver (com.tencent.android.tpush.XGPushBaseReceiver).
// A plain BroadcastReceiver: onReceive turns a received intent into the abstract callbacks.
// Intent format (send it to the receiver, e.g. context.sendBroadcast or receiver.onReceive):
//   action com.tencent.android.tpush.action.PUSH_MESSAGE, String extras "title", "content",
//     "custom_content"                                   -> onTextMessage(context, XGPushTextMessage)
//   action com.tencent.android.tpush.action.FEEDBACK, int extra "type" chooses the callback:
//     1 TYPE_CLICKED    onNotifactionClickedResult(context, XGPushClickedResult)
//                       extras "title", "content", "custom_content", long (or int) "actionType" (0 opened, 2 cleared)
//     2 TYPE_SHOWED     onNotifactionShowedResult(context, XGPushShowedResult)
//                       extras "title", "content", "custom_content"
//     3 TYPE_REGISTER   onRegisterResult(context, errorCode, XGPushRegisterResult); extras "token", "account"
//     4 TYPE_UNREGISTER onUnregisterResult(context, errorCode)
//     5 TYPE_SET_TAG    onSetTagResult(context, errorCode, tagName)
//     6 TYPE_DELETE_TAG onDeleteTagResult(context, errorCode, tagName)
//   int extra "errorCode" (default 0) and String extra "tagName" as the callbacks need them.
// Any other action or type is ignored.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final int TYPE_CLICKED = 1;
	public static final int TYPE_SHOWED = 2;
	public static final int TYPE_REGISTER = 3;
	public static final int TYPE_UNREGISTER = 4;
	public static final int TYPE_SET_TAG = 5;
	public static final int TYPE_DELETE_TAG = 6;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String custom = intent.getStringExtra("custom_content");
		if (ACTION_PUSH_MESSAGE.equals(action)) {
			onTextMessage(context, new XGPushTextMessage(title, content, custom));
			return;
		}
		if (!ACTION_FEEDBACK.equals(action)) {
			return;
		}
		int errorCode = intent.getIntExtra("errorCode", 0);
		String tagName = intent.getStringExtra("tagName");
		switch (intent.getIntExtra("type", 0)) {
			case TYPE_CLICKED:
				long actionType = intent.getLongExtra("actionType", intent.getIntExtra("actionType", 0));
				onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom, actionType));
				break;
			case TYPE_SHOWED:
				onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
				break;
			case TYPE_REGISTER:
				onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token"), intent.getStringExtra("account")));
				break;
			case TYPE_UNREGISTER:
				onUnregisterResult(context, errorCode);
				break;
			case TYPE_SET_TAG:
				onSetTagResult(context, errorCode, tagName);
				break;
			case TYPE_DELETE_TAG:
				onDeleteTagResult(context, errorCode, tagName);
				break;
		}
	}

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);
}
