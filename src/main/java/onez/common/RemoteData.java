package onez.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台GET读取数据 (post 不为 null 时以表单 POST 发送): what=2 数据在 "data"，what=3 失败
 */
public class RemoteData {
	public void load(final String url, final Handler handler) {
		load(url, null, handler);
	}

	public void load(final String url, final String post, final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage();
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					if (post != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = conn.getOutputStream();
						out.write(post.getBytes("UTF-8"));
						out.close();
					}
					Bundle bundle = new Bundle();
					bundle.putByteArray("data", Onez.read(conn.getInputStream()));
					conn.disconnect();
					msg.setData(bundle);
					msg.what = 2;
				} catch (Exception e) {
					Onez.Log(e);
					msg.what = 3;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
