/*
 * Image-based on/off toggle bound to a boolean SharedPreferences key. init reads the stored value,
 * with def as the default, and shows the matching checkbox drawable. Its click listener flips the
 * value, saves it through Onez.editor, notifies the optional handler with what 1 and the Boolean
 * as obj, and sends the new setting to the remote onez.php endpoint. Until init is called, clicks
 * do nothing and getValue reports "0".
 */
package onez.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import onez.common.Onez;
import onez.common.RemoteData;
import onez.dingwei.R;

public class Switch extends ImageView {
    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Switch(Context context) {
        super(context);
    }

    private boolean value;

    /**
     * Encodes the state as "1" or "0", the same form sent in the remote request.
     */
    public String getValue() {
        return value ? "1" : "0";
    }

    public void init(final String key, boolean def, final Handler handler) {
        value = Onez.mSharedPreferences.getBoolean(key, def);
        if (value)
            setImageResource(R.drawable.checkbox_checked);
        else
            setImageResource(R.drawable.checkbox_normal);

        this.setOnClickListener(new OnClickListener() {  //组件单击事件

            public void onClick(View v) {
                value = !value;
                if (value)
                    setImageResource(R.drawable.checkbox_checked);
                else
                    setImageResource(R.drawable.checkbox_normal);

                Onez.editor.putBoolean(key, value);
                // commit writes the preference synchronously, before the handler is notified or
                // the request is made.
                Onez.editor.commit();

                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.obj = value;
                    handler.sendMessage(msg);
                }

                RemoteData remote = new RemoteData();
                // The request carries comid, the key, the value as 1 or 0, and udid; its reply
                // handler ignores the response.
                remote.load(Onez.homepage + "/onez.php?comid=" + Onez.comid + "&action=setting&key=" + key + "&value=" + (value ? 1 : 0) + "&udid=" + Onez.udid, new Handler() {
                    public void handleMessage(Message msg) {
                    }

                });
            }
        });
    }
}
