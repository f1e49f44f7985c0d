package onez.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that keeps rotating about its centre, but only when built from layout attributes.
 */
public class Zhuan extends ImageView {

	float rotate = 0;

	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			
			case 1:
				// A tick is queued about every 5 ms, so the image turns at about 100 degrees per
				// second when the main thread keeps up.
				rotate += 0.5;
				Zhuan.this.invalidate();
				break;
			
			}
		}
	};

	class ThreadShow implements Runnable{
		public void run(){
			// This loop never ends, and interruptions are caught and logged, so the thread runs
			// for the life of the process.
			while(true){
				try {

					Thread.sleep(5);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Zhuan(Context context){
		super(context);
	}

	public Zhuan(Context context, AttributeSet xml){
		super(context, xml);
		new Thread(new ThreadShow()).start();
	}
	
	public Zhuan(Context context, AttributeSet xml, int style){
		super(context, xml, style);
	}

	protected void onDraw(Canvas canvas) {
		// Save and restore keep the rotation from carrying over to later drawing on the same
		// canvas.
		canvas.save();

		canvas.rotate(rotate, this.getWidth() / 2, this.getHeight() / 2);     // 旋转角度

		super.onDraw(canvas);
		canvas.restore();
	}
}
