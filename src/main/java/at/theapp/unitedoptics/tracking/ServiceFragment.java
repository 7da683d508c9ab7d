/*
 * Shows the stored trackings and appointments from the database at once. When logged in and the
 * last refresh is over 15 minutes old, it fetches trackings and then appointments from the backend
 * and redraws the list. The two requests run in sequence: the tracking callback starts the
 * appointment request whatever its status, and only a successful appointment response records the
 * refresh time. Tapping an appointment offers to copy it into the device calendar.
 */
package at.theapp.unitedoptics.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.domain.Appointment;
import at.theapp.unitedoptics.domain.Tracking;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.HttpStatus;
import at.theapp.unitedoptics.net.RestTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.util.CalendarHelper;
import at.theapp.unitedoptics.util.DateUtil;

import java.util.Date;

public class ServiceFragment extends Fragment {
	/**
	 * Fetched in onActivityCreated only if still null.
	 */
	private DbHelper db = null;
	
	private Activity activity;
	private ListView lv;
	private ImageView emptyImg;
	private ProgressBar progress;
	
	private ServiceAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_service, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
		
		// Views are looked up through the activity, so the fragment's layout must already be
		// attached when this runs.
		lv = (ListView) activity.findViewById(R.id.service_list);
		emptyImg = (ImageView) activity.findViewById(R.id.image_empty);
		progress = (ProgressBar) activity.findViewById(R.id.progress);
		
		if(db == null) {
			db = DbHelper.getInstance(activity);
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Only appointment rows react; header rows are disabled by the adapter, and
				// tracking items are ignored here.
				final Object item = lv.getItemAtPosition(pos);
				if(item instanceof Appointment) {
					final Appointment appointment = (Appointment) item;
					// getDatetimeUnix is in seconds, and 1000L makes the product a long, so
					// 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
					Date d = new Date(appointment.getDatetimeUnix() * 1000L);
					
					new AlertDialog.Builder(activity)
						.setTitle(getText(R.string.appointment))
						.setMessage(String.format(getString(R.string.add_appointment_to_calender), appointment.getText(), DateUtil.formatDateTimeForUser(activity, d)))
						.setNegativeButton(getText(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								Date d = new Date(appointment.getDatetimeUnix() * 1000L);
								CalendarHelper ch = new CalendarHelper(activity);
								// With no description and no listener, the new event's URI is not
								// stored anywhere here.
								ch.addEvent(appointment.getText(), null, d.getTime(), 0, null);
							}
						})
						.setPositiveButton(getText(R.string.no), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							};
						})
						.show();
				}
			}
		});
		
		// Cached rows show first; loadTracking may redraw the list once fresh data arrives.
		loadList();
		loadTracking();
	}
	
	private void loadTracking() {
		if(!PreferenceHelper.isLoggedIn(activity)) {
			return;
		}
		
		// The refresh is skipped while the last recorded one is under 15 minutes (900,000 ms) old;
		// a refresh 10 minutes ago, for example, returns here.
		long lastUpdated = PreferenceHelper.getLastServiceUpdateDate(activity);
		// now is taken before the requests, so the stored refresh time marks when fetching began.
		final long now = System.currentTimeMillis();
		if(lastUpdated > now - 1000 * 60 * 15) {
			return;
		}
		
		progress.setVisibility(View.VISIBLE);
		new RestTask.Builder(activity, Tracking[].class, HttpMethod.GET)
			.setCredentialsFromPreferences()
			.setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(HttpStatus status, Object result, Exception e) {
					// Trackings are saved only on OK, but the appointment request follows in every
					// case.
					if(HttpStatus.OK.equals(status)) {
						Tracking[] trackings = (Tracking[]) result;
						db.updateTrackings(trackings);
					}
					
					loadAppointments(now);
				}
			})
			.build().execute();
	}
	
	/**
	 * updateStartDate is saved only when appointments succeed, so a failed appointment request
	 * lets the next visit retry at once, while a failed tracking request alone does not stop the
	 * time being saved.
	 */
	private void loadAppointments(final long updateStartDate) {
		new RestTask.Builder(activity, Appointment[].class, HttpMethod.GET)
			.setCredentialsFromPreferences()
			.setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
				@Override
				public void onPostExecute(HttpStatus status, Object result, Exception e) {
					if(HttpStatus.OK.equals(status)) {
						Appointment[] appointments = (Appointment[]) result;
						db.updateAppointments(appointments);
						PreferenceHelper.setLastServiceUpdateDate(activity, updateStartDate);
					}
					
					// The spinner is hidden and the list rebuilt from the database whatever the
					// status.
					progress.setVisibility(View.GONE);
					loadList();
				}
			})
			.build().execute();
	}
	
	private void loadList() {
		Tracking[] trackings = db.getTrackings();
		Appointment[] appointments = db.getAppointments();
		// With no rows at all, the empty image replaces the list, and any earlier adapter stays on
		// the hidden list.
		if(trackings.length + appointments.length == 0) {
			lv.setVisibility(View.GONE);
			emptyImg.setVisibility(View.VISIBLE);
		} else {
			lv.setVisibility(View.VISIBLE);
			emptyImg.setVisibility(View.GONE);
			
			// A new adapter is built on each call, from a second read of both tables.
			adapter = new ServiceAdapter(activity, db.getTrackings(), db.getAppointments());
			lv.setAdapter(adapter);
		}
	}
}
