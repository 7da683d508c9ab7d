/*
 * Binds a cursor of affiliates to a RecyclerView list with sticky letter headers. buildHeaders
 * walks the cursor once and records one entry per row position: the first letter of the name
 * column when that letter appears for the first time, and null otherwise. The header binding reads
 * that list by position. changeCursor clears both collections before rebuilding them, so they
 * always match the current cursor. Item rows show the name and mark the row whose _id equals the
 * stored favourite affiliate id.
 */
package at.theapp.unitedoptics.affiliates;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.views.CursorRecyclerViewAdapter;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AffiliateAdapter extends CursorRecyclerViewAdapter<AffiliateAdapter.ViewHolder> implements StickyRecyclerHeadersAdapter {

    /**
     * Holds one entry per cursor row in cursor order; it is built again when the cursor is swapped.
     */
    ArrayList<String> headerList = new ArrayList<>();
    /**
     * Letters that already have a header. put returns null only for a new key, which is how
     * buildHeaders detects a first occurrence. The comparison is exact, so "a" and "A" count as
     * different letters.
     */
    Map<String, Boolean> lettersMap = new HashMap<>();

    public AffiliateAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        buildHeaders();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        headerList.clear();
        lettersMap.clear();
        buildHeaders();
    }

    private void buildHeaders() {
        // One header entry per row: the first letter where it appears first, null otherwise
        for (boolean hasRow = getCursor().moveToFirst(); hasRow; hasRow = getCursor().moveToNext()) {
            String name = getCursor().getString(getCursor().getColumnIndex("name"));
            // The name must be non-empty, because substring(0, 1) throws on an empty string.
            // Example: the names Anna, Adam and Berg, in that order, give headerList A, null, B.
            String letter = name.substring(0, 1);
            if (lettersMap.put(letter, true) == null) {
                headerList.add(letter);
            } else {
                headerList.add(null);
            }
        }
    }

    // CREATE
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.affiliate_list_header_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Move cursor to current position
        if (getCursor().moveToPosition(position)) {
        } else {
            // Binding fails loudly instead of showing a header for a row that the cursor does not
            // have.
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        ViewHolder headerHolder = (ViewHolder) holder;
        if (headerList.get(position) != null){
            String header = headerList.get(position);
            headerHolder.mTextView.setText(header);
            headerHolder.mTextView.setVisibility(View.VISIBLE);
        }else{
            // GONE collapses the header, so only the first row of each letter shows one.
            headerHolder.mTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.affiliate_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final Cursor cursor) {

        String name = cursor.getString(cursor.getColumnIndex("name"));
        holder.mTextView.setText(name);

        int cursorId = cursor.getInt(cursor.getColumnIndex("_id"));
        int savedId = PreferenceHelper.getFavoriteAffiliateId(holder.mTextView.getContext());
        if (cursorId == savedId) {
            holder.mImageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether or
            // not the row is the favourite.
            holder.mImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Each row has its own header id, so the sticky decoration asks for a header at every
        // position. The null entries in headerList hide all but the first header of each letter.
        return position;
    }

    /**
     * Used for both the header and the item layouts; in each layout the views are looked up by the
     * ids text and image.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;

        public ViewHolder(View v) {
            super(v);

            mTextView = (TextView) v.findViewById(R.id.text);
            mImageView = (ImageView) v.findViewById(R.id.image);
        }
    }
}
