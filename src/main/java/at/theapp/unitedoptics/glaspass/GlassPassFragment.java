package at.theapp.unitedoptics.glaspass;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.MainActivity;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.domain.Pass;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.HttpStatus;
import at.theapp.unitedoptics.net.RestTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

/**
 * Lists the stored passes. A tap opens the pass, the add button opens an empty form. For a
 * signed-in user the passes from the backend are merged into the database first.
 */
public class GlassPassFragment extends Fragment {
	private DbHelper db = null;

	private Activity activity;
	private ListView lv;
	private ImageView emptyImg;
	private ProgressBar progress;

	private GlassPassAdapter adapter;
	private Cursor passCursor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_glass_pass_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = getActivity();
		// Looked up in this fragment's own view: the list shares the ids image_empty and progress
		// with other screens that may still be animating out.
		View view = getView();
		lv = (ListView) view.findViewById(R.id.pass_list);
		emptyImg = (ImageView) view.findViewById(R.id.image_empty);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		if(db == null) {
			db = DbHelper.getInstance(activity);
		}

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// The view and form fragments read the pass id from the activity's intent.
				activity.getIntent().putExtra("glasPassId", (int) id);
				((MainActivity) activity).replaceFragmentWith(GlassPassViewFragment.class);
			}
		});

		ImageButton add = (ImageButton) view.findViewById(R.id.button_new_pass);
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// -1 makes the form insert a new pass on save.
				activity.getIntent().putExtra("glasPassId", -1);
				((MainActivity) activity).replaceFragmentWith(GlassPassFormFragment.class);
			}
		});

		// The adapter belonged to the previous view, so a new one is made for this list.
		adapter = null;
		refreshList();
		loadPasses();
	}

	private void loadPasses() {
		if(!PreferenceHelper.isLoggedIn(activity)) {
			return;
		}

		// don't load data if data has been refreshed in the last 15 minutes
		long lastUpdated = PreferenceHelper.getLastPassUpdateDate(activity);
		final long now = System.currentTimeMillis();
		if(lastUpdated > now - 1000L * 60L * 15L) {
			return;
		}

		progress.setVisibility(View.VISIBLE);
		new RestTask.Builder(activity, Pass[].class, HttpMethod.GET)
			.setCredentialsFromPreferences()
			.setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(HttpStatus status, Object result, Exception e) {
					if(HttpStatus.OK.equals(status)) {
						db.updatePassData((Pass[]) result);
						// Stored only on OK, so a failed request is retried on the next visit.
						PreferenceHelper.setLastPassUpdateDate(activity, now);
					}

					// The answer may arrive after the list has left the screen; it is read from
					// the database when the list is shown again.
					if(getView() == null) {
						return;
					}
					progress.setVisibility(View.GONE);
					refreshList();
				}
			})
			.build().execute();
	}

	private void refreshList() {
		// changeCursor closes the old cursor; without an adapter it is closed here.
		Cursor old = passCursor;
		passCursor = db.getGlassPassCurser();
		boolean empty = passCursor.getCount() == 0;
		lv.setVisibility(empty ? View.GONE : View.VISIBLE);
		emptyImg.setVisibility(empty ? View.VISIBLE : View.GONE);

		if(adapter == null) {
			if(old != null) {
				old.close();
			}
			adapter = new GlassPassAdapter(activity, passCursor);
			lv.setAdapter(adapter);
		} else {
			adapter.changeCursor(passCursor);
		}
	}

	@Override
	public void onDestroy() {
		// The cursor is owned by this fragment and is closed when it is destroyed.
		if(passCursor != null) {
			passCursor.close();
		}
		super.onDestroy();
	}
}
