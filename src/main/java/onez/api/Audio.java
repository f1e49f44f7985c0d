package onez.api;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.io.File;

import onez.common.Onez;
import onez.dingwei.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录音和播放语音
 */
public class Audio {
	private static MediaRecorder recorder;
	private static Handler recordHandler;
	private static String file;
	private static long startTime;

	private static View playing;
	private static int[] frames;
	private static int step;
	private static Handler anim = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (playing == null) return;
			step = (step + 1) % 3;
			playing.setBackgroundResource(frames[step]);
			sendEmptyMessageDelayed(1, 300);
		}
	};

	/* 开始录音 */
	public static void record(Handler handler) {
		if (recorder != null) stop(false);
		recordHandler = handler;
		file = Onez.DataPath + Onez.Random() + ".amr";
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(file);
			recorder.prepare();
			recorder.start();
			startTime = System.currentTimeMillis();
		} catch (Exception e) {
			Onez.Log(e);
			recorder.release();
			recorder = null;
		}
	}

	/* 停止录音，send为true且不短于1秒时 what=秒数 obj={file,sec}，否则 what=0 */
	public static void stop(boolean send) {
		int sec = 0;
		if (recorder != null) {
			sec = (int) ((System.currentTimeMillis() - startTime) / 1000);
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				sec = 0;
			}
			recorder.release();
			recorder = null;
		}
		if (recordHandler == null) return;
		Message msg = recordHandler.obtainMessage(0);
		if (send && sec >= 1) {
			try {
				JSONObject json = new JSONObject();
				json.put("file", file);
				json.put("sec", sec);
				msg.what = sec;
				msg.obj = json;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (file != null) {
			new File(file).delete();
		}
		recordHandler.sendMessage(msg);
		recordHandler = null;
	}

	/* 播放语音，pic 显示播放动画 */
	public static void play(View pic, boolean self, JSONObject item) {
		reset();
		String url = Onez.getStr(item, "audio");
		if (url.equals("")) return;
		playing = pic;
		frames = self ? new int[]{R.drawable.a1, R.drawable.a2, R.drawable.a3}
				: new int[]{R.drawable.b1, R.drawable.b2, R.drawable.b3};
		step = 2;
		MediaPlayer mp = new MediaPlayer();
		Onez.current_media = mp;
		mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer p) {
				p.start();
				anim.sendEmptyMessage(1);
			}
		});
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer p) {
				reset();
			}
		});
		try {
			mp.setDataSource(url);
			mp.prepareAsync();
		} catch (Exception e) {
			Onez.Log(e);
			reset();
		}
	}

	/* 停止正在播放的语音，图标回到a3/b3 */
	private static void reset() {
		anim.removeMessages(1);
		if (Onez.current_media != null) {
			try {
				Onez.current_media.stop();
			} catch (Exception e) {
			}
			Onez.current_media.release();
			Onez.current_media = null;
		}
		if (playing != null) {
			playing.setBackgroundResource(frames[2]);
			playing = null;
		}
	}
}
