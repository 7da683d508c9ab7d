/*
 * Stand-in for the sticky-headers-recyclerview library (the served 0.4.3 needs the old support
 * library, not androidx): the adapter side of StickyRecyclerHeadersDecoration. Rows with the
 * same header id share one header, shown above the first of them.
 */
package com.timehop.stickyheadersrecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder> {
	long getHeaderId(int position);

	VH onCreateHeaderViewHolder(ViewGroup parent);

	void onBindHeaderViewHolder(VH holder, int position);

	int getItemCount();
}
