/*
 * onDraw splits the height into equal bands, one per letter, and draws each letter centred in its
 * band, with the touched one in red. onTouchEvent maps the touch's y to the same bands, reports
 * only changes of letter, and clears the highlight on release or cancel. The two share choose,
 * where -1 means no letter is highlighted.
 */
package onez.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import onez.common.Onez;

/**
 * Letter index bar: draws the letters from top to bottom; touching one tells the listener.
 */
public class PyBar extends View {
	public static String[] letters = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnTouchingLetterChangedListener listener;
	private int choose = -1;
	private Paint paint = new Paint();

	public PyBar(Context context) {
		super(context);
	}

	public PyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (letters.length == 0) return;
		int width = getWidth();
		// Integer division: a height of 540 with 27 letters gives 20 px bands, and any remainder
		// stays empty at the bottom.
		int singleHeight = getHeight() / letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.reset();
			paint.setAntiAlias(true);
			paint.setTextSize(Onez.dip2px(getContext(), 12));
			paint.setColor(i == choose ? Color.RED : 0xFF717171);
			float x = width / 2 - paint.measureText(letters[i]) / 2;
			// The baseline sits at the bottom of band i, so with 20 px bands letter 0 is drawn at
			// y = 20.
			float y = singleHeight * i + singleHeight;
			canvas.drawText(letters[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			invalidate();
			return true;
		}
		// Guards against a zero height before layout.
		if (getHeight() <= 0) return true;
		// Uses the exact ratio: y = 100 on a 540 px bar gives 100/540*27 = 5, which is "E". A
		// touch above or below the bar gives an index out of range and is ignored.
		int c = (int) (event.getY() / getHeight() * letters.length);
		if (c != choose && c >= 0 && c < letters.length) {
			choose = c;
			if (listener != null) listener.onTouchingLetterChanged(letters[c]);
			invalidate();
		}
		// Returns true on every event, so the bar keeps receiving the moves of the gesture.
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
