package onez.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

/**
 * .apk 链接: 下载到 DataPath 后交给安装程序
 */
public class DownApk {
	public static boolean CheckApk(final Context context, final String url) {
		if (url == null || !url.toLowerCase().endsWith(".apk")) return false;
		final String file = Onez.DataPath + url.substring(url.lastIndexOf('/') + 1);
		final Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					Onez.ShowError("下载失败");
				}
			}
		};
		new Thread() {
			public void run() {
				handler.sendEmptyMessage(Onez.download(url, file) ? 1 : 0);
			}
		}.start();
		return true;
	}
}
