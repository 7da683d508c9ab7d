package at.theapp.unitedoptics.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout that reports every touch inside it, its children's included, to a listener and
 * then dispatches it as usual, so the touch is not consumed.
 */
public class NoneConsumingTouchFrameLayout extends FrameLayout {

	private OnNonConsumingTouchListener listener;

	public NoneConsumingTouchFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnNoneConsumingTouchListener(OnNonConsumingTouchListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Reported before the children see it; the result of the normal dispatch is kept.
		if (listener != null) {
			listener.onNonConsumingTouch(event);
		}
		return super.dispatchTouchEvent(event);
	}

	public interface OnNonConsumingTouchListener {
		void onNonConsumingTouch(MotionEvent event);
	}
}
