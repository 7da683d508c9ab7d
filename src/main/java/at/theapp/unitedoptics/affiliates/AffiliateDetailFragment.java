/*
 * Shows one partner's detail screen: its logo, its name, its branch list and a dialog to pick a
 * favourite branch. The partner id, name, logo URL and API endpoint come from the arguments built
 * by getInstance. onSaveInstanceState writes them back under the same keys, so onCreate can read
 * them from either bundle. onActivityCreated sets db and branchesAdapter before updateBranchList
 * needs them. Confirming a favourite stores the ids and the endpoint in preferences and redraws
 * the branches. When the backend changed or no customer id is stored, it then either rebuilds the
 * menu or offers a login.
 */
package at.theapp.unitedoptics.affiliates;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.LoginActivity;
import at.theapp.unitedoptics.MainActivity;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

import com.flurry.android.FlurryAgent;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class AffiliateDetailFragment extends Fragment {

    private DbHelper db = null;

    /**
     * Key for the branch queries; it holds the partner id passed in as parentId.
     */
    private int affiliateId = 0;
    private String affiliateName;
    private String affiliateLogoUrl;
    private LinearLayout branchList;
    private BranchesLinearLayoutAdapter branchesAdapter;

    private String apiEndPoint = null;
    /**
     * Wheel index of the last chosen branch, and the position where the wheel starts the next time
     * the dialog opens. It is not saved with the instance state, so it restarts at 0 after the
     * fragment is recreated.
     */
    private int selectedFavorite = 0;
    /**
     * Branch cursor that the wheel adapter reads lazily, so it stays open while the dialog is
     * shown.
     */
    private Cursor cursor;

    /**
     * Packs the four values into arguments under the keys that onCreate reads back; the list
     * screen calls this only to get the argument bundle.
     */
    public static AffiliateDetailFragment getInstance(int parentId, String name, String logoUrl, String apiEndPoint) {

        AffiliateDetailFragment f = new AffiliateDetailFragment();
        Bundle args = new Bundle();
        args.putInt("parentId", parentId);
        args.putString("name", name);
        args.putString("logoUrl", logoUrl);
        args.putString("apiEndpoint", apiEndPoint);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no saved state the values come from the arguments; after recreation they come from
        // the keys written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            affiliateId = args.getInt("parentId");
            affiliateName = args.getString("name");
            affiliateLogoUrl = args.getString("logoUrl");
            apiEndPoint = args.getString("apiEndpoint");
        }
        else{
            affiliateId = savedInstanceState.getInt("parentId");
            affiliateName = savedInstanceState.getString("name");
            affiliateLogoUrl = savedInstanceState.getString("logoUrl");
            apiEndPoint = savedInstanceState.getString("apiEndpoint");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_affiliate_detail, root, false);

        ImageView logoImageView = (ImageView) v.findViewById(R.id.logo_image_view);
        new ImageLoadTask(v.getContext(), logoImageView).execute(affiliateLogoUrl);

        TextView headline = (TextView) v.findViewById(R.id.headline_text);
        headline.setText(affiliateName);

        Button button = (Button) v.findViewById(R.id.button_fav);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFavoriteSelectionDialog();
            }
        });

        branchList = (LinearLayout) v.findViewById(R.id.layout_branch_list);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final MainActivity ma = (MainActivity) getActivity();

        // db and branchesAdapter are set here, which is why updateBranchList is called only after
        // both exist.
        db = DbHelper.getInstance(ma);

        branchesAdapter = new BranchesLinearLayoutAdapter(ma.getBaseContext(), new BranchesLinearLayoutAdapter.OnBranchClickedListener() {
            @Override
            public void onClick(int branchId) {
                // The branch id and the partner's name are passed through the activity's intent,
                // which BranchFragment reads after the replace.
                ma.getIntent().putExtra("id", branchId);
                ma.getIntent().putExtra("name", affiliateName);
                ma.replaceFragmentWith(BranchFragment.class);
            }
        });

        updateBranchList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("parentId", affiliateId);
        outState.putString("name", affiliateName);
        outState.putString("logoUrl", affiliateLogoUrl);
        outState.putString("apiEndpoint", apiEndPoint);
        super.onSaveInstanceState(outState);
    }

    private void updateBranchList(){
        //populate branches
        Cursor cursor = db.getAffilateBranchesCursor(affiliateId);

        branchList.removeAllViews();

        if (cursor.moveToFirst()) {
            do {
                branchesAdapter.newView(cursor,branchList,cursor.isLast());
            } while (cursor.moveToNext());
        }

        // The cursor is closed right after the loop, so newView has to read each row during its
        // own call.
        cursor.close();
    }

    private void openFavoriteSelectionDialog() {
        final Context context = getActivity();
        // Returns without effect when the fragment is not attached to an activity.
        if (context == null) {
            return;
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        View layout = inflater.inflate(R.layout.wheel,null);
        alert.setView(layout);

        alert.setMessage(context.getString(R.string.pick_favorite));

        WheelView wheel = (WheelView)layout.findViewById(R.id.wheel);
        wheel.setCyclic(false);
        // Five rows are visible, and scrolling stops at the ends instead of wrapping around.
        wheel.setVisibleItems(5);

        // Each opening of the dialog closes the previous cursor, and onDestroy the last one.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        cursor = db.getAffilateBranchesCursor(affiliateId);
        wheel.setViewAdapter(new BranchWheelAdapter(context, cursor));
        wheel.setCurrentItem(selectedFavorite);

        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The choice is taken only when a scroll ends, so confirming without scrolling
                // keeps the previous selectedFavorite.
                selectedFavorite = wheel.getCurrentItem();
            }
        });

        // The confirming action sits in the negative button slot and Cancel in the positive one;
        // only the labels tell them apart.
        alert.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                FlurryAgent.logEvent("Favorit gesetzt");

                cursor.moveToPosition(selectedFavorite);
                // The parentId and id columns of the chosen row become the favourite partner and
                // the favourite branch.
                PreferenceHelper.setFavoriteAffiliateId(context, cursor.getInt(cursor.getColumnIndex("parentId")));
                PreferenceHelper.setFavoriteBranchId(context, cursor.getInt(cursor.getColumnIndex("id")));
                // API Endpoint, Customer ID: the base URL stored before this choice is read before
                // apiEndPoint replaces it, so a change of backend asks for a new login.
                final String baseUrl = PreferenceHelper.getAffiliateBaseUrl(context);
                PreferenceHelper.setAffiliateBaseUrl(context, apiEndPoint);
                // Branches are redrawn after the preferences have changed.
                updateBranchList();

                final String customerId = PreferenceHelper.getCustomerId(context);

                // Example: a stored base URL equal to apiEndPoint together with a non-empty
                // customer id skips this block; any other base URL, or a missing or empty id,
                // enters it.
                if (baseUrl == null || !baseUrl.equals(apiEndPoint) || customerId == null || customerId.length() == 0) {
                    // With no endpoint there is nothing to sign in to, so only the activity's menu
                    // is rebuilt. A failure there, such as a null activity or one that is not a
                    // MainActivity, is printed and ignored.
                    if (apiEndPoint == null || apiEndPoint.length() == 0) {
                        try {
                            MainActivity activity = (MainActivity) getActivity();
                            activity.initMenu();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With an endpoint, the user is asked to sign in now, which starts
                        // LoginActivity, or later, which only closes the prompt.
                        new AlertDialog.Builder(context).setTitle(getText(R.string.login_caption)).setMessage(getText(R.string.login_dialog_message)).setNegativeButton(getText(R.string.sign_in), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                final Intent intent = new Intent(context, LoginActivity.class);
                                startActivity(intent);
                            }
                        }).setPositiveButton(getText(R.string.sign_in_later), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                    }
                }

                // The selection dialog closes after the preferences are written and any login
                // prompt is shown.
                dialog.dismiss();
            }
        });

        alert.setPositiveButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    @Override
    public void onDestroy(){

        // Closes the wheel cursor that the last dialog left open.
        if(cursor != null && cursor.isClosed() == false){
            cursor.close();
        }

        super.onDestroy();
    }

    /**
     * Feeds the wheel from the cursor it is given and moves that cursor to each index as items are
     * drawn.
     */
    private class BranchWheelAdapter extends AbstractWheelTextAdapter {

        private Cursor cursor;

        protected BranchWheelAdapter(Context context, Cursor cursor) {
            // getItem fills the header and detail texts itself, which is why getItemText has no
            // text to return.
            super(context, R.layout.text_header_detail, NO_RESOURCE);
            this.cursor = cursor;
        }

        @Override
        public int getItemsCount() {
            return cursor.getCount();
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            View view = super.getItem(index, convertView, parent);

            cursor.moveToPosition(index);

            // An ortImportant value of 1 puts the town first: ort becomes the headline and strasse
            // the detail line. Any other value swaps them.
            boolean importantIsOrt = cursor.getInt(cursor.getColumnIndex("ortImportant")) == 1;

            TextView head = (TextView)view.findViewById(R.id.text_header);
            TextView detail = (TextView)view.findViewById(R.id.text_detail);

            String ort = cursor.getString(cursor.getColumnIndex("ort"));
            String strasse = cursor.getString(cursor.getColumnIndex("strasse"));

            if(importantIsOrt == true) {
                head.setText(ort);
                detail.setText(strasse);
            } else {
                head.setText(strasse);
                detail.setText(ort);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.image_favorite);
            // The favourite icon and the separator of this layout are hidden in wheel rows.
            imageView.setVisibility(View.GONE);
            View seperator = view.findViewById(R.id.seperator);
            seperator.setVisibility(View.GONE);

            return view;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return null;
        }
    }

}
