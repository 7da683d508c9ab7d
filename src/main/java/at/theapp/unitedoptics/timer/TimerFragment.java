/*
 * Shows the user's reminder timers from the local database in a list and drives the dialogs that
 * add, edit and delete them. The add button opens a wheel chooser (after calendar permissions on
 * API 23+). Lens timers then go to a lens dialog chain, appointments go to a time-span wheel, and
 * glass service becomes a calendar event directly. When logged in, and at most once per 15
 * minutes, timers are also fetched from the REST service and merged through TimerHelper. The
 * fragment owns one open cursor at a time, closing it before each replacement and in onDestroy.
 * Dialog choices pass between dialogs through the selected-index and name fields.
 */
package at.theapp.unitedoptics.timer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.domain.Timer;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.HttpStatus;
import at.theapp.unitedoptics.net.RestTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.util.CalendarHelper;

import com.flurry.android.FlurryAgent;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class TimerFragment extends Fragment {

    /**
     * Passed as the repeat value of the glass-service calendar event created from the chooser.
     */
    public static final int GLASS_SERVICE_REPEATE_INTERVAL = 182;

    /**
     * Both permissions are requested together, and both must be granted before the chooser opens.
     */
    private static final String READ_CALENDAR_PERMISSION = Manifest.permission.READ_CALENDAR;
    private static final String WRITE_CALENDAR_PERMISSION = Manifest.permission.WRITE_CALENDAR;

    private ListView lv;
    private ImageView emptyImg;
    private ImageButton edit;

    /**
     * Application context taken from the activity in onActivityCreated; the adapter and the
     * permission checks use it.
     */
    private Context context;
    private FragmentActivity activity;
    private ProgressBar progress;

    /**
     * Stays null while the list was empty at creation; refreshList creates it on first use.
     */
    private TimerAdapter adapter;
    /**
     * Owned by this fragment: closed before every replacement and in onDestroy.
     */
    private Cursor timerCursor;
    private DbHelper db = null;

    /**
     * -1 means no row is selected; only onListSelectionChange writes it, and the edit handler
     * reads it.
     */
    private int selectedPosition = -1;

    private TimerHelper timerHelper = null;

    /**
     * Launched only from the add button, on API 23 and above, when either calendar permission is
     * missing. The chooser dialog opens once when both are granted, and a refusal shows the toast
     * once; an interrupted request (no results) does neither.
     */
    private ActivityResultLauncher<String[]> calendarMultiplePermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // A single denied permission is enough to show the toast, while an empty map from
                // an interrupted request falls through both branches.
                if (result.containsValue(false)) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.permission_toast,
                            Toast.LENGTH_SHORT).show();
                } else if (!result.isEmpty()) {
                    openChoseDialog();
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_timer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up on the activity rather than on the fragment's view, which works only
        // once the inflated layout is in the activity's hierarchy.
        activity = getActivity();
        context = activity.getApplicationContext();

        lv = (ListView) activity.findViewById(R.id.timer_list);
        emptyImg = (ImageView) activity.findViewById(R.id.image_empty);
        db = DbHelper.getInstance(activity);
        timerHelper = new TimerHelper(activity);

        // Closes a cursor left from an earlier call, for example when the view is recreated,
        // before opening a new one.
        if (timerCursor != null) {
            timerCursor.close();
        }
        timerCursor = db.getTimerCursor();
        // With no timers the adapter is not created here, and refreshList creates it later for
        // this view's list.
        if (timerCursor.getCount() == 0) {
            lv.setVisibility(View.GONE);
            emptyImg.setVisibility(View.VISIBLE);
            adapter = null;
        } else {
            adapter = new TimerAdapter(context, timerCursor);
            lv.setAdapter(adapter);
        }

        // Clicks go through onListSelectionChange, which records the position and picks the edit
        // icon.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                onListSelectionChange(position);
            }
        });

        View header = activity.findViewById(R.id.header_add_edit);
        TextView text = (TextView) header.findViewById(R.id.text_headline);
        text.setText(R.string.lens_timer_appointment);
        ImageButton add = (ImageButton) header.findViewById(R.id.button_add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Below API 23, calendar permissions are granted at install time, so the chooser
                // opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                            WRITE_CALENDAR_PERMISSION) == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                                    READ_CALENDAR_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        openChoseDialog();
                    } else {
                        // The outcome arrives in the calendarMultiplePermission callback, which
                        // opens the chooser on success.
                        calendarMultiplePermission.launch(new String[]{WRITE_CALENDAR_PERMISSION,
                                READ_CALENDAR_PERMISSION});
                    }
                } else {
                    openChoseDialog();
                }
            }
        });
        edit = (ImageButton) header.findViewById(R.id.button_edit);
        // Disabled until a row is selected, because the click handler reads selectedPosition.
        edit.setEnabled(false);
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The returned cursor is the adapter's cursor moved to that row, so columns are
                // read right away before anything moves it.
                Cursor selectedTimer = (Cursor) lv.getItemAtPosition(selectedPosition);
                int type = selectedTimer.getInt(selectedTimer.getColumnIndex("type"));
                // Glass-service timers and appointments can only be deleted. Lens timers with a
                // null or empty backendType open the edit chain, and those with a backendType can
                // only be deleted. Any other type does nothing.
                switch (type) {
                    case DbHelper.TIMER_TYPE_GLASS_SERVICE:
                    case DbHelper.TIMER_TYPE_APPOINTMENT:
                        openDeleteTimerDialog(selectedTimer);
                        break;
                    case DbHelper.TIMER_TYPE_LENS:
                        String backendType = selectedTimer.getString(selectedTimer.getColumnIndex("backendType"));
                        if (backendType == null || backendType.length() == 0) {
                            openEditLensTimerDialog(selectedTimer);
                        } else {
                            openDeleteTimerDialog(selectedTimer);
                        }
                        break;
                }
            }
        });

        progress = (ProgressBar) activity.findViewById(R.id.progress);
        // Runs last because its callback touches the progress bar and the list set up above.
        loadTimerFromService();
    }

    /**
     * Returns early when logged out or recently synced. Otherwise it shows the progress bar, GETs
     * a Timer array with the stored credentials, hands it to TimerHelper.updateTimers, and
     * refreshes the list when that finishes.
     */
    private void loadTimerFromService() {

        if (!PreferenceHelper.isLoggedIn(activity)) {
            return;
        }

        // don't load data if data has been refreshed in the last 15 minutes
        long lastUpdate = PreferenceHelper.getLastTimerUpdateDate(activity);
        long now = System.currentTimeMillis();
        // Example: a sync 10 minutes ago is later than now minus 900000 ms, so nothing loads. A
        // sync 20 minutes ago falls before that limit, so the request is sent.
        if (lastUpdate > now - (1000L * 60L * 15L)) {
            return;
        }

        progress.setVisibility(View.VISIBLE);

        new RestTask.Builder(activity, Timer[].class, HttpMethod.GET).setCredentialsFromPreferences()
                .setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
                    @Override
                    public void onPostExecute(HttpStatus status, Object result, Exception e) {

                        // On any non-OK status the stored sync time is left unchanged, so a later
                        // creation of the fragment tries again.
                        if (HttpStatus.OK.equals(status)) {
                            Timer[] timer = (Timer[]) result;
                            timerHelper.updateTimers(timer, new TimerHelper.OnUpdateTimerFinished() {
                                @Override
                                public void onUpdateTimerFinished() {
                                    // The timer update finishes asynchronously and may complete
                                    // after the fragment has been detached, removed or destroyed.
                                    // In that case the list views are not touched.
                                    if (isAdded() && !isRemoving()) {
                                        refreshList();
                                    }
                                }
                            });
                            // Stores the time taken before the request was sent, right after the
                            // merge is started rather than when it finishes.
                            PreferenceHelper.setLastTimerUpdateDate(activity, now);
                        }

                        // Hidden on every outcome, success or not.
                        progress.setVisibility(View.GONE);
                    }
                }).build().execute();
    }

    /**
     * Both fields survive between dialogs: the chooser reopens at the last index, and follow-up
     * dialogs use the name as their message and as the new timer's name.
     */
    private int selectedTimerIdx = 0;
    private String selectedTimerName = null;

    private void openChoseDialog() {

        // Glass service is offered only while none is set. Its entry shifts every later index by
        // one, so what an index means depends on this flag.
        boolean glassServiceSet = db.isGlasServiceTimerSet();

        final String[] items;

        if (glassServiceSet) {
            items = new String[]{getString(R.string.lens_timer), getString(R.string.sight_control_appointment),
                    getString(R.string.lens_control_appointment), getString(R.string.hearing_aid_control_appointment)};
        } else {
            // add "glass service" to list of timer items
            items = new String[]{getString(R.string.lens_timer), getString(R.string.glass_service),
                    getString(R.string.sight_control_appointment), getString(R.string.lens_control_appointment),
                    getString(R.string.hearing_aid_control_appointment)};
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View layout = inflater.inflate(R.layout.wheel, null);
        builder.setView(layout);
        builder.setMessage(activity.getString(R.string.pick_timer_type));

        WheelView wheel = (WheelView) layout.findViewById(R.id.wheel);
        wheel.setCyclic(false);
        wheel.setVisibleItems(5);
        ArrayWheelAdapter<String> chooseAdapter = new ArrayWheelAdapter<String>(activity, items);
        chooseAdapter.setTextSize(24);
        wheel.setViewAdapter(chooseAdapter);

        // Clamps a stale index when the list shrank. Example: index 4 from the five-item list
        // becomes 3 once glass service is set and only four items remain.
        if (selectedTimerIdx >= items.length) {
            selectedTimerIdx = items.length - 1;
        }
        // Sets the name from the current index, because the listener below only fires after a
        // scroll; an untouched wheel would otherwise keep an old name.
        selectedTimerName = items[selectedTimerIdx];
        wheel.setCurrentItem(selectedTimerIdx);

        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                // The index changes only when scrolling stops, not while the wheel is moving.
                selectedTimerIdx = wheel.getCurrentItem();
                selectedTimerName = items[selectedTimerIdx];
            }
        });

        builder.setNegativeButton(activity.getString(R.string.next), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Without glass service set: 0 is lens, 1 is glass service and 2 to 4 are
                // appointments. With it set: 0 is lens and 1 to 3 are appointments. The
                // glass-service date is 14 days ahead at 10:00, e.g. chosen on the 1st it lands on
                // the 15th.
                if (!glassServiceSet && selectedTimerIdx == 1) {
                    final Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DAY_OF_MONTH, 14);
                    cal.set(Calendar.HOUR_OF_DAY, 10);
                    cal.set(Calendar.MINUTE, 0);

                    final CalendarHelper calendarHelper = new CalendarHelper(activity);
                    calendarHelper.addEvent(getString(R.string.free_glass_service),
                            getString(R.string.free_glass_service_desc), cal.getTimeInMillis(),
                            GLASS_SERVICE_REPEATE_INTERVAL, new CalendarHelper.OnEventAddedListener() {
                                @Override
                                public void onEventAdded(Uri eventUri) {
                                    FlurryAgent.logEvent("Timer angelegt");
                                    // A null URI is stored as null, so the database row is still
                                    // added.
                                    String eventUriStr = eventUri != null ? eventUri.toString() : null;
                                    // The row is written only inside this callback, after the
                                    // calendar event was attempted.
                                    db.addTimer(DbHelper.TIMER_TYPE_GLASS_SERVICE, cal, eventUriStr, getString(R.string.glass_service));
                                    refreshList();
                                }
                            });
                } else if (selectedTimerIdx == 0) {

                    openNewLensTimerDialog();
                } else if (glassServiceSet && (selectedTimerIdx > 0)
                        || (!glassServiceSet && selectedTimerIdx > 1)) {

                    openNewAppointmentDialog();
                }

                // Dismissed after the follow-up dialog has been started.
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Kept between appointment dialogs so the wheel reopens at the last span.
     */
    private int selectedTimeSpanIdx = 0;

    @SuppressWarnings("deprecation")
    private void openNewAppointmentDialog() {

        final CharSequence[] items = new CharSequence[]{getString(R.string.one_month),
                getString(R.string.three_month), getString(R.string.six_month), getString(R.string.one_year)};

        LayoutInflater inflater = activity.getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final View layout = inflater.inflate(R.layout.wheel, null);
        builder.setView(layout);
        // The message names the type picked in the chooser.
        builder.setMessage(String.format(getString(R.string.remind_in), selectedTimerName));

        WheelView wheel = (WheelView) layout.findViewById(R.id.wheel);
        wheel.setCyclic(false);
        wheel.setVisibleItems(5);
        ArrayWheelAdapter<CharSequence> openAdapter = new ArrayWheelAdapter<CharSequence>(activity, items);
        openAdapter.setTextSize(24);
        wheel.setViewAdapter(openAdapter);
        wheel.setCurrentItem(selectedTimeSpanIdx);
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {
                selectedTimeSpanIdx = wheel.getCurrentItem();
            }
        });

        builder.setNegativeButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // The date is today at 10:00 plus the span; seconds and milliseconds keep the
                // current time's values. Example: index 2 on 15 March gives 15 September at 10:00.
                // Month adds clamp the day, so 31 January plus one month gives the end of
                // February.
                Calendar appointmentDate = Calendar.getInstance();
                appointmentDate.set(Calendar.HOUR_OF_DAY, 10);
                appointmentDate.set(Calendar.MINUTE, 0);

                switch (selectedTimeSpanIdx) {
                    case 3:
                        appointmentDate.add(Calendar.YEAR, 1);
                        break;
                    case 2:
                        appointmentDate.add(Calendar.MONTH, 6);
                        break;
                    case 1:
                        appointmentDate.add(Calendar.MONTH, 3);
                        break;
                    case 0:
                        appointmentDate.add(Calendar.MONTH, 1);
                        break;
                }
                // The appointment is named after the chooser entry.
                timerHelper.addTimer(DbHelper.TIMER_TYPE_APPOINTMENT, appointmentDate, selectedTimerName);
                FlurryAgent.logEvent("Timer angelegt");
                refreshList();
                dialog.dismiss();
            }
        });
        // Back reopens the chooser at the last chosen type.
        builder.setPositiveButton(activity.getString(R.string.back), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                openChoseDialog();
                dialog.dismiss();
            }
        });
        final AlertDialog alert = builder.create();
        // The hardware back key also returns to the chooser.
        alert.setOnKeyListener(onBackKeyOpenChoise);
        alert.show();
    }

    private void openNewLensTimerDialog() {
        LensTimerDialogChain lensDialog = new LensTimerDialogChain(activity, new LensTimerDialogChain.OnFinishedListener() {

            @Override
            public void onFinished(int lensType, int usableDaysPerPair, int packageSize, int usePerWeek, int remindDays,
                                   Calendar startDate) {
                // The new lens timer is named after the chooser entry.
                timerHelper.addTimer(DbHelper.TIMER_TYPE_LENS, startDate, lensType, usableDaysPerPair, usePerWeek, remindDays,
                        packageSize, selectedTimerName);
                FlurryAgent.logEvent("Timer angelegt");
                refreshList();

                // warn about monthly lenses that are not worn every day
                if (lensType == 4 && usePerWeek != 7) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(activity.getString(R.string.monthly_lenses_warning));
                    builder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });
        // Backing out of the lens chain returns to the chooser.
        lensDialog.setBackAction(onBackKeyOpenChoise);
        lensDialog.show();
    }

    /**
     * Prefills the lens chain with the stored start date, lens type and days of use. Finishing the
     * chain removes the row and its calendar events and then adds a new one. The row values are
     * copied into finals first, because refreshList later replaces the cursor.
     */
    private void openEditLensTimerDialog(Cursor selectedTimer) {

        final int id = selectedTimer.getInt(selectedTimer.getColumnIndex("_id"));
        final String eventUri = selectedTimer.getString(selectedTimer.getColumnIndex("eventUri"));
        final String reorderEventUri = selectedTimer.getString(selectedTimer
                .getColumnIndex("eventUriReorder"));
        final String timerName = selectedTimer.getString(selectedTimer.getColumnIndex("timerName"));

        LensTimerDialogChain lensDialog = new LensTimerDialogChain(activity, new LensTimerDialogChain.OnFinishedListener() {
            @Override
            public void onFinished(int lensType, int usableDaysPerPair, int packageSize, int usePerWeek, int remindDays,
                                   Calendar startDate) {
                // remove old timer
                timerHelper.removeTimer(id, false, eventUri, reorderEventUri);
                // The removed row is no longer a valid selection; refreshList then recomputes the
                // edit button.
                edit.setEnabled(false);
                // create new timer, under the edited timer's name
                timerHelper.addTimer(DbHelper.TIMER_TYPE_LENS, startDate, lensType, usableDaysPerPair, usePerWeek, remindDays,
                        packageSize, timerName);
                refreshList();
            }
        });

        final Calendar startDate = Calendar.getInstance();
        // timerDate is stored in seconds and multiplied by 1000 for milliseconds, e.g. 1700000000
        // becomes 1700000000000.
        long longDate = selectedTimer.getInt(timerCursor.getColumnIndex("timerDate"));
        startDate.setTimeInMillis(longDate * 1000);

        int lensType = selectedTimer.getInt(selectedTimer.getColumnIndex("lensType"));
        int useDaysPerWeek = selectedTimer.getInt(selectedTimer.getColumnIndex("useDaysPerWeek"));
        lensDialog.setValues(startDate, lensType, useDaysPerWeek);
        // The neutral button deletes the timer without finishing the chain.
        lensDialog.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                timerHelper.removeTimer(id, false, eventUri, reorderEventUri);
                edit.setEnabled(false);
                refreshList();
            }
        });
        lensDialog.show();
    }

    /**
     * Asks for confirmation before removing a timer. Service timers get a fixed message, while
     * local ones are named in it. Yes removes the row and its calendar events, passing whether the
     * timer came from the service.
     */
    private void openDeleteTimerDialog(Cursor selectedTimer) {
        final int id = selectedTimer.getInt(selectedTimer.getColumnIndex("_id"));
        final String eventUri = selectedTimer.getString(selectedTimer.getColumnIndex("eventUri"));
        final String reorderEventUri = selectedTimer.getString(selectedTimer
                .getColumnIndex("eventUriReorder"));
        String text = selectedTimer.getString(selectedTimer.getColumnIndex("timerName"));

        String backendType = selectedTimer.getString(selectedTimer.getColumnIndex("backendType"));
        // A non-empty backendType marks a timer from the service, the same test used by the edit
        // handler and onListSelectionChange.
        final boolean isBackendTimer = (backendType != null && backendType.length() > 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (isBackendTimer) {
            builder.setMessage(getString(R.string.delete_lens_timer));
        } else {
            builder.setMessage(String.format(getString(R.string.delete_timer), text));
        }

        // Yes sits in the negative slot and no in the positive one.
        builder.setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                timerHelper.removeTimer(id, isBackendTimer, eventUri, reorderEventUri);
                edit.setEnabled(false);
                refreshList();
            }
        });
        builder.setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Records the position; a negative one, such as -1 for no selection, disables edit. The cancel
     * icon marks rows that can only be deleted and the edit icon marks local lens timers, the same
     * split the edit handler uses.
     */
    private void onListSelectionChange(final int position) {
        selectedPosition = position;

        if (position < 0) {
            edit.setEnabled(false);
            return;
        }

        Cursor selectedTimer = (Cursor) lv.getItemAtPosition(position);
        int type = selectedTimer.getInt(selectedTimer.getColumnIndex("type"));

        edit.setEnabled(true);
        String backendType = selectedTimer.getString(selectedTimer.getColumnIndex("backendType"));
        if (type != DbHelper.TIMER_TYPE_LENS || (backendType != null && backendType.length() > 0)) {
            edit.setImageDrawable(activity.getResources().getDrawable(R.drawable.icon_cancel));
        } else {
            edit.setImageDrawable(activity.getResources().getDrawable(R.drawable.editbutton));
        }
    }

    /**
     * Reopens the cursor and toggles the list against the empty image. It creates the adapter if
     * onActivityCreated skipped it, or otherwise swaps in the new cursor. Called after every add,
     * edit, delete and sync.
     */
    private void refreshList() {

        if (timerCursor != null) {
            timerCursor.close();
        }
        timerCursor = db.getTimerCursor();
        boolean empty = timerCursor.getCount() == 0;
        lv.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyImg.setVisibility(empty ? View.VISIBLE : View.GONE);

        if (adapter == null) {
            adapter = new TimerAdapter(context, timerCursor);
            lv.setAdapter(adapter);
        } else {
            adapter.changeCursor(timerCursor);
        }
        // Reapplies the selection from the ListView; when it reports a negative position, the edit
        // button is disabled.
        onListSelectionChange(lv.getSelectedItemPosition());
    }

    @Override
    public void onDestroy() {

        // Closes the cursor this fragment still holds.
        if (timerCursor != null) {
            timerCursor.close();
        }
        super.onDestroy();
    }

    /**
     * Reacts only to the back key's release when it was not canceled, so one press triggers it
     * once. It cancels the dialog, reopens the chooser and returns true so the key is not handled
     * again. Other keys return false and keep their normal handling.
     */
    private DialogInterface.OnKeyListener onBackKeyOpenChoise = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if ((keyCode == KeyEvent.KEYCODE_BACK)
                    && (event.getAction() == KeyEvent.ACTION_UP)
                    && !event.isCanceled()) {
                dialog.cancel();
                openChoseDialog();
                return true;
            }
            return false;
        }
    };
}
