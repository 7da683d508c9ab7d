/*
 * Builds one row view per branch from a cursor row and adds it straight to a parent ViewGroup,
 * with no list adapter behind it. newView inflates the row, tags it with the row's _id, adds it to
 * the parent, hides the separator for the last item and then calls bindView to fill in the header,
 * the detail and the favorite icon. The caller owns the cursor and must position it on each row
 * before calling newView; taps report the tagged id to the listener.
 */
package at.theapp.unitedoptics.affiliates;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

public class BranchesLinearLayoutAdapter {

    private final Context mContext;
    private OnBranchClickedListener mOnBranchClickedListener;

    public BranchesLinearLayoutAdapter(Context context, OnBranchClickedListener onBranchClickedListener) {
        mContext = context;
        mOnBranchClickedListener = onBranchClickedListener;
    }

    private void bindView(View view, Cursor cursor) {

        // When ortImportant is 1, the city goes in the header and the street in the detail; any
        // other value swaps them.
        boolean importantIsOrt = cursor.getInt(cursor.getColumnIndex("ortImportant")) == 1;

        TextView textHeader = (TextView) view.findViewById(R.id.text_header);
        TextView textDetail = (TextView) view.findViewById(R.id.text_detail);

        String city = cursor.getString(cursor.getColumnIndex("ort"));
        String street = cursor.getString(cursor.getColumnIndex("strasse"));
        // Only for "Wien", compared ignoring case, is the postcode put in front, so plz "1010"
        // gives "1010 Wien"; other cities show without it.
        boolean attachPostCode = city.equalsIgnoreCase("Wien");
        if (attachPostCode) {
            city = cursor.getString(cursor.getColumnIndex("plz")) + " " + city;
        }

        if (importantIsOrt) {
            textHeader.setText(city);
            textDetail.setText(street);
        } else {
            textHeader.setText(street);
            textDetail.setText(city);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.image_favorite);
        // The icon is cleared first so that only the favorite branch ends up showing it.
        imageView.setImageDrawable(null);

        int favAffiliateId = PreferenceHelper.getFavoriteAffiliateId(mContext);
        int favBranchId = PreferenceHelper.getFavoriteBranchId(mContext);
        int affiliateId = cursor.getInt(cursor.getColumnIndex("parentId"));
        int branchId = cursor.getInt(cursor.getColumnIndex("id"));

        // Both the parentId and id columns must match the stored favorite pair for the icon to
        // appear.
        if (favAffiliateId == affiliateId && favBranchId == branchId) {
            imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.firststart_favoriticon));
        }

    }

    public View newView(Cursor cursor, ViewGroup parent, boolean isLastItem) {

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // With a null parent, the root's XML layout params are dropped, and addView below applies
        // the parent's default params.
        View rootView = inflater.inflate(R.layout.text_header_detail, null);

        rootView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The id comes from the tag set below from the "_id" column, not from the "id"
                // column used for the favorite check.
                int branchId = ((Integer) v.getTag()).intValue();
                mOnBranchClickedListener.onClick(branchId);
            }
        });

        rootView.setTag(cursor.getInt(cursor.getColumnIndex("_id")));
        parent.addView(rootView);

        if (isLastItem) {
            rootView.findViewById(R.id.seperator).setVisibility(View.GONE);
        }
        bindView(rootView, cursor);

        return rootView;
    }

    public interface OnBranchClickedListener {
        void onClick(int branchId);
    }
}
