/*
 * Stand-in for the sticky-headers-recyclerview library (the served 0.4.3 needs the old support
 * library, not androidx): a small working replacement of the members this app calls. Leaves room
 * above each row that starts a header (the first row, or a header id that differs from the row
 * before) and draws the header there; the first visible row's header stays pinned at the top of
 * the list until the next header pushes it up. Header views are cached by header id until
 * invalidateHeaders.
 */
package com.timehop.stickyheadersrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

public class StickyRecyclerHeadersDecoration extends RecyclerView.ItemDecoration {

	@SuppressWarnings("rawtypes")
	private final StickyRecyclerHeadersAdapter adapter;
	private final Map<Long, View> headerViews = new HashMap<Long, View>();

	@SuppressWarnings("rawtypes")
	public StickyRecyclerHeadersDecoration(StickyRecyclerHeadersAdapter adapter) {
		this.adapter = adapter;
	}

	public void invalidateHeaders() {
		headerViews.clear();
	}

	private boolean startsHeader(int position) {
		return position == 0 || adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
	}

	@SuppressWarnings("unchecked")
	private View getHeaderView(RecyclerView parent, int position) {
		long headerId = adapter.getHeaderId(position);
		View header = headerViews.get(headerId);
		if (header == null) {
			RecyclerView.ViewHolder holder = adapter.onCreateHeaderViewHolder(parent);
			adapter.onBindHeaderViewHolder(holder, position);
			header = holder.itemView;
			int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
					: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			header.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
			headerViews.put(headerId, header);
		}
		return header;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		if (position != RecyclerView.NO_POSITION && startsHeader(position)) {
			outRect.set(0, getHeaderView(parent, position).getHeight(), 0, 0);
		} else {
			outRect.setEmpty();
		}
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		boolean pinned = false;
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position == RecyclerView.NO_POSITION) {
				continue;
			}
			View header = getHeaderView(parent, position);
			int top = child.getTop() - header.getHeight();
			if (!pinned) {
				// The first visible row's header sticks to the top, pushed up by the next header.
				pinned = true;
				top = Math.max(parent.getPaddingTop(), top);
				int nextTop = nextHeaderTop(parent, i + 1, adapter.getHeaderId(position));
				top = Math.min(top, nextTop - header.getHeight());
			} else if (!startsHeader(position)) {
				continue;
			}
			canvas.save();
			canvas.translate(parent.getPaddingLeft(), top);
			header.draw(canvas);
			canvas.restore();
		}
	}

	// Top of the first header after child index from whose id differs, or no limit.
	private int nextHeaderTop(RecyclerView parent, int from, long headerId) {
		for (int i = from; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			int position = parent.getChildAdapterPosition(child);
			if (position != RecyclerView.NO_POSITION && adapter.getHeaderId(position) != headerId) {
				return child.getTop() - getHeaderView(parent, position).getHeight();
			}
		}
		return Integer.MAX_VALUE;
	}
}
