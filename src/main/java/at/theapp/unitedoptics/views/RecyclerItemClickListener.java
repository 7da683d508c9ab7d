package at.theapp.unitedoptics.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a single tap on a row of a RecyclerView into onItemClick with the row's view and adapter
 * position. Touches are only watched, never intercepted, so scrolling works as usual.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	private OnItemClickListener listener;
	private GestureDetector gestureDetector;

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		this.listener = listener;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
		// Every event goes to the detector, which answers true only for the up of a single tap.
		if (gestureDetector.onTouchEvent(e) && listener != null) {
			View child = view.findChildViewUnder(e.getX(), e.getY());
			if (child != null) {
				int position = view.getChildAdapterPosition(child);
				if (position != RecyclerView.NO_POSITION) {
					listener.onItemClick(child, position);
				}
			}
		}
		return false;
	}

	@Override
	public void onTouchEvent(RecyclerView view, MotionEvent e) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
