package at.theapp.unitedoptics.views;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over a Cursor. Row ids come from the cursor's _id column; subclasses bind
 * a holder to the cursor already moved to the row.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	protected Context context;
	private Cursor cursor;

	public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
		setHasStableIds(true);
	}

	public Cursor getCursor() {
		return cursor;
	}

	/**
	 * Moves the cursor to the given row and throws if there is no such row.
	 */
	public void moveCursor(int position) {
		if (cursor == null || !cursor.moveToPosition(position)) {
			throw new IllegalStateException("couldn't move cursor to position " + position);
		}
	}

	@Override
	public int getItemCount() {
		return (cursor != null && !cursor.isClosed()) ? cursor.getCount() : 0;
	}

	@Override
	public long getItemId(int position) {
		if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
			return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}
		return RecyclerView.NO_ID;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		moveCursor(position);
		onBindViewHolder(holder, cursor);
	}

	public abstract void onBindViewHolder(VH holder, Cursor cursor);

	/**
	 * Replaces the cursor, closes the old one and refreshes the list.
	 */
	public void changeCursor(Cursor newCursor) {
		if (newCursor == cursor) {
			return;
		}
		Cursor old = cursor;
		cursor = newCursor;
		if (old != null) {
			old.close();
		}
		notifyDataSetChanged();
	}
}
