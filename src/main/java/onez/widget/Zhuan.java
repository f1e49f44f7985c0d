/*
 * Spins the drawn image about its centre: a worker thread posts a message every 5 ms, the handler
 * adds half a degree and invalidates, and onDraw applies the angle. The thread runs only between
 * attach and detach.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that keeps rotating about its centre while attached to a window, but only when built
 * from layout attributes.
 */
public class Zhuan extends ImageView {

	/**
	 * Degrees, kept in [0, 360) by the modulo; 720 ticks of 5 ms give a full turn in at least 3.6
	 * s.
	 */
	float rotate = 0;
	private boolean turning = false;
	private Thread thread;

	Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
			
			case 1:
				// Runs on the thread that built the view, so onDraw reads the angle on that same
				// thread.
				rotate = (rotate + 0.5f) % 360;
				Zhuan.this.invalidate();
				break;
			
			}
		}
	};

	class ThreadShow implements Runnable{
		public void run(){
			// The loop ends when onDetachedFromWindow interrupts the thread.
			while(!Thread.currentThread().isInterrupted()){
				try {

					Thread.sleep(5);
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);

				} catch (InterruptedException e) {
					// Thread.sleep clears the interrupt flag when it throws, so without this
					// return the loop would keep going.
					return;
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
		turning = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (turning) {
			thread = new Thread(new ThreadShow());
			thread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// A later reattach starts a fresh thread.
		if (thread != null) thread.interrupt();
		thread = null;
		super.onDetachedFromWindow();
	}
	
	public Zhuan(Context context, AttributeSet xml, int style){
		super(context, xml, style);
	}

	protected void onDraw(Canvas canvas) {
		canvas.save();

		// Integer halves of the size: a 101-pixel width pivots at x = 50.
		canvas.rotate(rotate, this.getWidth() / 2, this.getHeight() / 2);     // 旋转角度

		super.onDraw(canvas);
		canvas.restore();
	}
}
