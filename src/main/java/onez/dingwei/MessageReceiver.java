/*
 * Handles callbacks from the Tencent XG push service. Text messages go to MainActivity.GetMessage
 * with their content. Click, register, unregister and tag results become status strings that are
 * logged and passed to show. Showed-notification callbacks are ignored.
 */
package onez.dingwei;

import android.content.Context;
import android.widget.Toast;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import onez.common.Onez;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends XGPushBaseReceiver {
    public static final String LogTag = "TPushReceiver";
    private void show(Context context,String text){
    }
    
    @Override
    public void onNotifactionClickedResult(Context context,XGPushClickedResult message) {
    	if (context == null || message == null) {
            return;
        }
        String text = "";
        // Action type 0 is reported as opened and 2 as cleared; any other type leaves text empty,
        // yet the toast below still appears for every click.
        if (message.getActionType() == 0L) {
        	text = "通知被打开 :" + message;
        } else if (message.getActionType() == 2L) {
        	text = "通知被清除 :" + message;
        }
        Toast.makeText(context, "广播接收到通知被点击:" + message.toString(),Toast.LENGTH_SHORT).show();
        String customContent = message.getCustomContent();
        // Custom content has to be a JSON object; only its "key" field is logged, and invalid JSON
        // is printed and otherwise ignored.
        if (customContent != null && customContent.length() != 0) {
            try {
            	JSONObject obj = new JSONObject(customContent);
                if (!obj.isNull("key")) {
                    String value = obj.getString("key");
                    Onez.Log("get custom value:" + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Onez.Log(text);
        show(context, text);
    }

    @Override
    public void onNotifactionShowedResult(Context context,XGPushShowedResult notifiShowedRlt) {
    }

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) {
		if (context == null || message == null) {
            return;
        }
        String text = "";
        // An errorCode of 0 counts as success; the failure text includes the code.
        if (errorCode == 0) {
            text = message + "注册成功";
            message.getToken();
        } else {
            text = message + "注册失败，错误码："+errorCode;
        }
        Onez.Log(text);
        show(context, text);
	}

	@Override
    public void onTextMessage(Context context,XGPushTextMessage message) {
		// Unlike the other callbacks this one has no null check, so a null message throws here.
		String str = message.getContent();
		MainActivity.GetMessage(context,str);
        Onez.Log("收到消息:" + message.getContent());
    }

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "反注册成功";
        } else {
            text = "反注册失败"+errorCode;
        }
        Onez.Log(text);
        show(context, text);
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
            return;
        }
        String text = "";
        // Success and failure are told apart only by errorCode 0; tagName is quoted in both texts.
        if (errorCode == 0) {
            text = "\"" + tagName + "\"设置成功";
        } else {
            text = "\"" + tagName + "\"设置失败,错误码："+errorCode;
        }
        Onez.Log(text);
        show(context, text);
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
            return;
        }
        String text = "";
        if (errorCode == 0) {
            text = "\"" + tagName + "\"删除成功";
        } else {
            text = "\"" + tagName + "\"删除失败,错误码："+errorCode;
        }
        Onez.Log(text);
        show(context, text);
	}
}
