/*
 * Shows the searchable list of partners. onActivityCreated opens a cursor over all partners,
 * starts a download when the table is empty, and wires the adapter, the sticky letter headers,
 * item clicks and the search field. Each text change and each finished download swaps a new cursor
 * into the adapter. The adapter's change callback then makes the header decoration drop its cached
 * headers. A tap passes the tapped row's first four columns on to AffiliateDetailFragment.
 */
package at.theapp.unitedoptics.affiliates;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.MainActivity;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.net.DataLoadTask;
import at.theapp.unitedoptics.views.RecyclerItemClickListener;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

public class AffiliateFragment extends Fragment {

    /**
     * Cursor that the adapter currently shows. It is replaced on every search and download, and
     * the one held when onDestroy runs is closed there.
     */
    private Cursor mCursor = null;
    private DbHelper mDatabase = null;
    private RecyclerView mRecyclerView;
    private AffiliateAdapter mAdapter;
    private StickyRecyclerHeadersDecoration mHeaderDecoration;
    private EditText mSearchField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_affiliate, root, false);

        mSearchField = (EditText) view.findViewById(R.id.search);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.affilate_list);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mDatabase == null) {
            mDatabase = DbHelper.getInstance(getActivity());
        }
        // A cursor left from an earlier pass through onActivityCreated is closed before the new
        // query.
        if (mCursor != null) {
            mCursor.close();
        }
        // A null filter queries all partners.
        mCursor = mDatabase.getAffilateCursor(null);
if(mCursor.getCount() == 0){
    // The download's callback uses mAdapter, which is assigned only below, so it depends on
    // onFinished running after this method returns.
    loadData();
}
        mAdapter = new AffiliateAdapter(getActivity(), mCursor);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The decoration that is kept for invalidation is the one added to the list.
        mHeaderDecoration = new StickyRecyclerHeadersDecoration(mAdapter);
        mRecyclerView.addItemDecoration(mHeaderDecoration);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                onListItemClick(position);
            }
        }));

        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Headers are rebuilt on every data change, so the decoration does not reuse
                // headers built for the old rows.
                mHeaderDecoration.invalidateHeaders();
            }
        });

        mSearchField.clearFocus();
        mSearchField.addTextChangedListener(mFilterTextWatcher);

        mSearchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back first clears a non-empty search and consumes the key. With an empty field
                // it returns false, and normal back handling continues.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Editable text = mSearchField.getText();
                    if (text != null && text.length() != 0) {
                        mSearchField.setText("");
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void loadData(){
        // The request URL is the resource value with a fixed date suffix appended.
        final String url = this.getString(R.string.get_data_url) + "2012.01.01";

        DataLoadTask dltask = new DataLoadTask(getActivity(), new DataLoadTask.Callback() {
            @Override
            public void onFinished() {
                // The new cursor is kept in the field and given to the adapter.
                mCursor = mDatabase.getAffilateCursor(null);
                mAdapter.changeCursor(mCursor);
            }
        });
        dltask.execute(url);
    }

    private TextWatcher mFilterTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each keystroke queries with the whole current text. changeCursor rebuilds the
            // adapter's header lists, and notifyDataSetChanged fires the observer that invalidates
            // the headers.
            mCursor = mDatabase.getAffilateCursor(s.toString());
            mAdapter.changeCursor(mCursor);
            mAdapter.notifyDataSetChanged();
        }
    };

    private void onListItemClick(int position) {
        // The adapter's cursor is moved to the tapped row. Columns 0 to 3 are then read by index
        // as id, name, logo URL and API endpoint, so the query's column order must match.
        mAdapter.moveCursor(position);
        Cursor cursor = mAdapter.getCursor();

        MainActivity main = (MainActivity) getActivity();
        // Only the argument bundle of the built fragment is passed on.
        main.replaceFragmentWith(AffiliateDetailFragment.class,
                AffiliateDetailFragment.getInstance(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)).getArguments());
    }

    @Override
    public void onStop(){
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
        // Hides the keyboard opened from the search field before the fragment stops.
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // The adapter is detached before the cursor is closed, so the list never binds rows from a
        // closed cursor.
        mRecyclerView.setAdapter(null);
        if ( mCursor != null ) {
            mCursor.close();
        }

        super.onDestroy();
    }
}
