/*
 * Stand-in for the kankan wheel library, which no registry serves: a small working replacement of
 * the members this app calls. A vertical picker that draws the adapter's row views for the
 * visible items, the current one in the middle on a highlight band. A drag moves the current item
 * by whole rows and a tap on a row above or below selects it; either one calls the listeners'
 * onScrollingStarted and, at the end, onScrollingFinished. setCurrentItem calls no listener.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

	private AbstractWheelTextAdapter adapter;
	private int visibleItems = 5;
	private boolean cyclic;
	private int currentItem;
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();
	private View[] rowViews = new View[visibleItems];
	private int rowHeight;
	private final Paint highlight = new Paint();
	private float touchStartY;
	private int touchStartItem;
	private boolean dragging;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		highlight.setColor(0x4033B5E5);
		rowHeight = (int) (40 * context.getResources().getDisplayMetrics().density);
	}

	public void setViewAdapter(AbstractWheelTextAdapter adapter) {
		this.adapter = adapter;
		rowViews = new View[visibleItems];
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		rowViews = new View[count];
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/** Moves at once; animated is accepted but not animated. Wraps when cyclic, else clamps. */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count > 0) {
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else {
				index = Math.max(0, Math.min(count - 1, index));
			}
		}
		if (index != currentItem) {
			currentItem = index;
			invalidate();
		}
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	// The adapter's view for index in the given row slot, measured and laid out to width.
	private View rowView(int slot, int index, int width) {
		View view = adapter.getItem(index, rowViews[slot], null);
		rowViews[slot] = view;
		if (view != null) {
			setRowParams(view);
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, width, view.getMeasuredHeight());
		}
		return view;
	}

	// Row views are not attached to a parent, but TextView measuring needs layout params.
	private static void setRowParams(View view) {
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	// Wide enough for the widest row, and visibleItems rows of the tallest row high.
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int contentWidth = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			View view = adapter.getItem(i, rowViews[0], null);
			rowViews[0] = view;
			setRowParams(view);
			view.measure(unspecified, unspecified);
			contentWidth = Math.max(contentWidth, view.getMeasuredWidth());
			rowHeight = Math.max(rowHeight, view.getMeasuredHeight());
		}
		int width = contentWidth + getPaddingLeft() + getPaddingRight();
		int height = rowHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	// Top of the middle (current) row.
	private int centerRowTop() {
		return (getHeight() - rowHeight) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int top = centerRowTop();
		canvas.drawRect(0, top, getWidth(), top + rowHeight, highlight);
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int half = visibleItems / 2;
		for (int slot = 0; slot < visibleItems; slot++) {
			int offset = slot - half;
			int index = currentItem + offset;
			if (cyclic) {
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			View view = rowView(slot, index, width);
			if (view == null) {
				continue;
			}
			canvas.save();
			// Each row is centred in its band.
			canvas.translate(getPaddingLeft(), top + offset * rowHeight + (rowHeight - view.getHeight()) / 2);
			view.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = event.getY();
				touchStartItem = currentItem;
				dragging = false;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				// Moving the finger up brings the following items to the middle.
				int rows = Math.round((touchStartY - event.getY()) / rowHeight);
				if (rows != 0 && !dragging) {
					dragging = true;
					notifyStarted();
				}
				if (dragging) {
					setCurrentItem(touchStartItem + rows);
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (dragging) {
					notifyFinished();
				} else {
					int offset = (int) Math.floor((event.getY() - centerRowTop()) / (float) rowHeight);
					int before = currentItem;
					setCurrentItem(currentItem + offset);
					if (currentItem != before) {
						notifyStarted();
						notifyFinished();
					}
				}
				dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					notifyFinished();
				}
				dragging = false;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void notifyStarted() {
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	private void notifyFinished() {
		for (OnWheelScrollListener listener : scrollingListeners) {
			listener.onScrollingFinished(this);
		}
	}
}
