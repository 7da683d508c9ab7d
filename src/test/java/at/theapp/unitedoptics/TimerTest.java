/*
 * Drives the timer screen through its dialogs under Robolectric. setUp grants both calendar
 * permissions and launches MainActivity past its first start, and openTimers taps the timer entry
 * of the satellite menu. answer idles the looper, optionally drags the latest dialog's wheel by a
 * number of rows, then presses a button. Tests read the list's cursor rows and AppHost's calendar
 * events to check types, dates stored in seconds, recurrence rules and titles. Signed-in tests
 * store customer data and a localhost base URL first, then wait for the backend timers to be
 * listed.
 */
package at.theapp.unitedoptics;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract.Events;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.GregorianCalendar;

import at.theapp.unitedoptics.preferences.PreferenceHelper;
import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		// Granted before launch so the add button leads straight to the timer dialogs; the
		// permission test denies them again itself.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
		// a phone's windows are in touch mode, as after the user's taps
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = AppHost.startMainAfterFirstStart();
	}

	private ListView openTimers() {
		// The list only exists once the timer screen is shown, so it is looked up after the tap.
		AppHost.tapSatellite(main, MainActivity.MENU_TIMER);
		return main.findViewById(R.id.timer_list);
	}

	/** The latest dialog, its wheel turned by rows (when given), then the button pressed. */
	private static void answer(int rows, int button) {
		answer(R.id.wheel, rows, button);
	}

	private static void answer(int wheelId, int rows, int button) {
		// Idling first makes a dialog opened by the previous click shown, so it is the latest one.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With rows 0 the wheel is left alone and the dialog's preselected value is taken.
		if(rows != 0) {
			WheelView wheel = dialog.findViewById(wheelId);
			// The wheel's height is split into five rows and the drag starts at y = 4 rows, moving
			// up by rows rows. With height 500 and rows 2, it goes from y 400 to 200; a negative
			// count drags downward instead.
			float row = wheel.getHeight() / 5f, y = 4 * row;
			long t = SystemClock.uptimeMillis();
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5, y - rows * row, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, y - rows * row, 0));
		}
		dialog.getButton(button).performClick();
		// Idled after the click so the next dialog or the updated list is in place before the
		// caller looks.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void appointmentReminderInThreeMonthsAddsRowAndCalendarEvent() throws Exception {
		ListView list = openTimers();
		main.findViewById(R.id.button_add).performClick();
		answer(2, AlertDialog.BUTTON_NEGATIVE);   // sight control appointment, next
		answer(1, AlertDialog.BUTTON_NEGATIVE);   // 3 months, OK

		// The expected time is today plus three months at 10:00, with the current seconds left in;
		// the comparison below is made in whole minutes.
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.MONTH, 3);
		expected.set(Calendar.HOUR_OF_DAY, 10);
		expected.set(Calendar.MINUTE, 0);
		assertEquals(1, list.getCount());
		Cursor row = (Cursor) list.getItemAtPosition(0);
		assertEquals(1, row.getInt(row.getColumnIndex("type")));
		assertEquals("Sehkontrolltermin", row.getString(row.getColumnIndex("timerName")));
		// timerDate is stored in seconds, so /60 gives minutes, matching the expected milliseconds
		// /60000; seconds and milliseconds then play no part.
		assertEquals(expected.getTimeInMillis() / 60000, row.getLong(row.getColumnIndex("timerDate")) / 60);
		Cursor event = AppHost.calendarEvents();
		assertEquals(1, event.getCount());
		event.moveToFirst();
		assertEquals("Sehkontrolltermin", event.getString(0));
		// DTSTART is in milliseconds; /1000 equals the stored seconds, so the event starts exactly
		// at the timer's date.
		assertEquals(row.getLong(row.getColumnIndex("timerDate")), event.getLong(1) / 1000);
	}

	@Test
	public void grantedCalendarPermissionsOpenTheChooserOnceAndARefusalToastsOnce() throws Exception {
		// Undoes the grant from setUp so the add button triggers a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_CALENDAR, WRITE_CALENDAR);
		openTimers();
		// Dialogs already shown are counted first so only new ones are measured.
		int dialogs = ShadowDialog.getShownDialogs().size();
		main.findViewById(R.id.button_add).performClick();
		answerPermissions(PackageManager.PERMISSION_DENIED);
		assertEquals(1, ShadowToast.shownToastCount());
		// A refusal gives one toast and opens no further dialog.
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		main.findViewById(R.id.button_add).performClick();
		// Granted in the application shadow as well, so a permission check by the activity agrees
		// with the result delivered below.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
		answerPermissions(PackageManager.PERMISSION_GRANTED);
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		// Still one toast: the granted answer adds none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** The permission dialog's answer, for both calendar permissions. */
	private void answerPermissions(int result) {
		// Robolectric records the permission request as a started activity; its intent is answered
		// with both permissions carrying the same result.
		Intent request = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{WRITE_CALENDAR, READ_CALENDAR})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result}));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void theCalendarPickerAddsToTheRowItShowsAsChecked() throws Exception {
		// The id of the added calendar is compared below with the calendar id of the first event.
		long privat = AppHost.addCalendar("Privat");
		openTimers();
		main.findViewById(R.id.button_add).performClick();
		answer(2, AlertDialog.BUTTON_NEGATIVE);   // sight control appointment, next
		answer(1, AlertDialog.BUTTON_NEGATIVE);   // 3 months, OK
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(picker).clickOnItem(1);
		answer(0, AlertDialog.BUTTON_POSITIVE);   // "Privat", once

		main.findViewById(R.id.button_add).performClick();
		answer(0, AlertDialog.BUTTON_NEGATIVE);
		answer(0, AlertDialog.BUTTON_NEGATIVE);
		picker = ShadowAlertDialog.getLatestAlertDialog();
		// After the one-time choice, the second picker still shows row 0 checked, so that choice
		// did not change the stored default.
		assertEquals(0, picker.getListView().getCheckedItemPosition());
		answer(0, AlertDialog.BUTTON_NEGATIVE);   // always, the row shown as checked
		assertEquals(1, PreferenceHelper.getDefaultCalendar(main));
		// Sorted by _id, the events come in insert order: the first timer's event in the added
		// calendar, then the second's in calendar 1.
		Cursor events = main.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.CALENDAR_ID}, null, null, "_id");
		events.moveToFirst();
		assertEquals(privat, events.getLong(0));
		events.moveToNext();
		assertEquals(1, events.getLong(0));
	}

	private static long col(Cursor c, String name) {
		return c.getLong(c.getColumnIndex(name));
	}

	/**
	 * Returns now shifted by amount of field, at 10:00 with the current seconds and milliseconds;
	 * callers compare in minutes or zero those fields themselves.
	 */
	private static Calendar todayPlus(int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.add(field, amount);
		cal.set(Calendar.HOUR_OF_DAY, 10);
		cal.set(Calendar.MINUTE, 0);
		return cal;
	}

	@Test
	public void lensTimerWizardAddsRowWithReorderAndChangeEventsAndEditReplacesThem() throws Exception {
		ListView list = openTimers();
		main.findViewById(R.id.button_add).performClick();
		answer(0, AlertDialog.BUTTON_NEGATIVE);   // lens timer, next
		answer(4, AlertDialog.BUTTON_NEGATIVE);   // monthly lenses, next
		answer(0, AlertDialog.BUTTON_NEGATIVE);   // pack start today, next
		answer(2, AlertDialog.BUTTON_NEGATIVE);   // 5 days a week, OK
		assertEquals(main.getString(R.string.monthly_lenses_warning), AppHost.latestDialogMessage());

		assertEquals(1, list.getCount());
		Cursor row = (Cursor) list.getItemAtPosition(0);
		assertEquals(2, col(row, "type"));
		assertEquals(4, col(row, "lensType"));
		assertEquals(30, col(row, "lensUsableDays"));
		assertEquals(6, col(row, "packSize"));
		assertEquals(5, col(row, "useDaysPerWeek"));
		// These are the stored lens values the event dates below are derived from.
		assertEquals(14, col(row, "remindDays"));
		// 6 lenses of 30 days at 5 days a week last 252 days, one pair 42; reorder 14 days before
		Calendar start = todayPlus(Calendar.DAY_OF_MONTH, 0);
		// The change date starts today at 10:00 and steps by 42 days until it is no longer past.
		// Run at 14:00, it becomes today plus 42 days; run at 09:00, it stays today.
		long day = 86400000L, change = start.getTimeInMillis();
		while(change < System.currentTimeMillis()) {
			change += 42 * day;
		}
		Cursor events = AppHost.calendarEvents();
		assertEquals(2, events.getCount());
		events.moveToFirst();
		assertEquals("Linsen nachbestellen", events.getString(0));
		// Reorder comes 238 days after the start, which is 252 minus the 14 reminder days.
		assertEquals((start.getTimeInMillis() + 238 * day) / 60000, events.getLong(1) / 60000);
		assertEquals("FREQ=DAILY;INTERVAL=252;", events.getString(2));
		events.moveToNext();
		assertEquals("Linsen wechseln", events.getString(0));
		assertEquals(change / 60000, events.getLong(1) / 60000);
		assertEquals("FREQ=DAILY;INTERVAL=42;", events.getString(2));

		// the chooser turned to another entry and cancelled; then the edit: the wizard opens with
		// the stored values; a year earlier, every day
		main.findViewById(R.id.button_add).performClick();
		// Two rows turned and the positive button pressed leave the chooser without a new timer;
		// row 0 is then selected so the edit button acts on it.
		answer(2, AlertDialog.BUTTON_POSITIVE);
		list.performItemClick(null, 0, 0);
		main.findViewById(R.id.button_edit).performClick();
		answer(0, AlertDialog.BUTTON_NEGATIVE);
		// One row back on the year wheel sets the start a year earlier.
		answer(R.id.year, -1, AlertDialog.BUTTON_NEGATIVE);
		// Two rows back on the days wheel change 5 days a week to the 7 asserted below.
		answer(-2, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, list.getCount());
		row = (Cursor) list.getItemAtPosition(0);
		assertEquals(main.getString(R.string.lens_timer), row.getString(row.getColumnIndex("timerName")));
		assertEquals(4, col(row, "lensType"));
		assertEquals(7, col(row, "useDaysPerWeek"));
		start = todayPlus(Calendar.YEAR, -1);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		// Seconds and milliseconds are zeroed on the expected date, so the stored seconds must
		// match it exactly.
		assertEquals(start.getTimeInMillis() / 1000, col(row, "timerDate"));
		events = AppHost.calendarEvents();
		assertEquals(2, events.getCount());
		events.moveToLast();
		// The last event is now the lens change, every 30 days, because the monthly lenses are
		// worn every day.
		assertEquals("FREQ=DAILY;INTERVAL=30;", events.getString(2));
	}

	@Test
	public void theMonthWheelsLastRowIsDecemberOfTheShownYear() throws Exception {
		ListView list = openTimers();
		main.findViewById(R.id.button_add).performClick();
		answer(0, AlertDialog.BUTTON_NEGATIVE);                // lens timer, next
		answer(0, AlertDialog.BUTTON_NEGATIVE);                // lens type, next
		// Twelve rows forward reach the month wheel's last row; the asserts show it is December of
		// the current year.
		answer(R.id.month, 12, AlertDialog.BUTTON_NEGATIVE);   // the month wheel's last row, next
		answer(0, AlertDialog.BUTTON_NEGATIVE);                // OK
		Calendar start = Calendar.getInstance();
		// timerDate is in seconds and is turned into milliseconds for Calendar.
		start.setTimeInMillis(col((Cursor) list.getItemAtPosition(0), "timerDate") * 1000);
		assertEquals(Calendar.DECEMBER, start.get(Calendar.MONTH));
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), start.get(Calendar.YEAR));
	}

	@Test
	public void glassServiceAddsRepeatingEventAndLeavesTheChooser() throws Exception {
		ListView list = openTimers();
		main.findViewById(R.id.button_add).performClick();
		// The glass service is stored after this single step, with no further dialog.
		answer(1, AlertDialog.BUTTON_NEGATIVE);   // glass service, next

		assertEquals(1, list.getCount());
		Cursor row = (Cursor) list.getItemAtPosition(0);
		assertEquals(3, col(row, "type"));
		Cursor event = AppHost.calendarEvents();
		event.moveToFirst();
		assertEquals("Kostenloser Brillenservice", event.getString(0));
		// The service event starts 14 days from today at 10:00 and repeats every 182 days.
		assertEquals(todayPlus(Calendar.DAY_OF_MONTH, 14).getTimeInMillis() / 60000, event.getLong(1) / 60000);
		assertEquals("FREQ=DAILY;INTERVAL=182;", event.getString(2));
		assertEquals(col(row, "timerDate"), event.getLong(1) / 1000);

		// with a glass service set, the second item is the sight control appointment
		main.findViewById(R.id.button_add).performClick();
		answer(0, AlertDialog.BUTTON_NEGATIVE);   // the wheel keeps index 1
		assertEquals("Erinnerung für Sehkontrolltermin in:", AppHost.latestDialogMessage());
	}

	@Test
	public void deletingAnAppointmentRemovesItsRowAndCalendarEvent() throws Exception {
		ListView list = openTimers();
		main.findViewById(R.id.button_add).performClick();
		answer(4, AlertDialog.BUTTON_NEGATIVE);   // hearing aid control appointment
		answer(3, AlertDialog.BUTTON_NEGATIVE);   // in a year
		Cursor row = (Cursor) list.getItemAtPosition(0);
		// The appointment is a year ahead at 10:00, compared in minutes.
		assertEquals(todayPlus(Calendar.YEAR, 1).getTimeInMillis() / 60000, col(row, "timerDate") / 60);
		assertEquals(1, AppHost.calendarEventCount());

		list.performItemClick(null, 0, 0);
		// With a row selected, the edit button shows a delete confirmation here.
		main.findViewById(R.id.button_edit).performClick();
		assertEquals("Hörgerätekontrolltermin wirklich löschen?", AppHost.latestDialogMessage());
		answer(0, AlertDialog.BUTTON_NEGATIVE);   // yes
		assertEquals(0, AppHost.count("timer"));
		assertEquals(0, AppHost.calendarEventCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_empty).getVisibility());

		// the empty list built again from the back stack shows the next timer
		AppHost.tapSatellite(main, MainActivity.MENU_HOME);
		// The back press returns from home to the timer screen, so the list is rebuilt from the
		// back stack.
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.button_add).performClick();
		answer(4, AlertDialog.BUTTON_NEGATIVE);
		answer(0, AlertDialog.BUTTON_NEGATIVE);
		// The list is looked up again because the rebuilt screen has a new view.
		assertEquals(1, ((ListView) main.findViewById(R.id.timer_list)).getCount());
	}

	/**
	 * Must be called before openTimers so the screen finds the customer data and base URL when it
	 * opens.
	 */
	private static void signIn() {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setCustomerDateOfBirth(app, "1975-04-12");
		PreferenceHelper.setAffiliateBaseUrl(app, "http://localhost:47311/api/fuchs");
	}

	private long lastEventId() {
		Cursor events = AppHost.calendarEvents();
		// Column 3 of the last event row, or 0 when there are no events; the sync test reads a
		// larger value as a new insert.
		return events.moveToLast() ? events.getLong(3) : 0;
	}

	@Test
	public void signedInTheBackendTimersAreListedWithTheirCalendarEvents() throws Exception {
		signIn();
		ListView list = openTimers();
		// Waits for the three listed backend timers.
		AppHost.idleUntil(() -> list.getCount() == 3);

		// by date: lens timer 501 (2026-11-02), sight control 502 (2037-03-15), service 503;
		// 504, of a type the app does not know, is left out
		int[] types = {2, 1, 3};
		// Rows come in date order, so backend ids 501 to 503 appear in turn with types 2, 1 and 3.
		for(int i = 0; i < 3; i++) {
			Cursor row = (Cursor) list.getItemAtPosition(i);
			assertEquals(501 + i, col(row, "backendId"));
			assertEquals(types[i], col(row, "type"));
		}
		Cursor row = (Cursor) list.getItemAtPosition(1);
		// The type label of the sight control row is split with a hyphen and a line break.
		assertEquals("Seh-\nkontrolltermin", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.text_type)).getText().toString());
		long march15 = new GregorianCalendar(2037, Calendar.MARCH, 15, 10, 0).getTimeInMillis();
		assertEquals(march15 / 1000, col(row, "timerDate"));
		Cursor events = AppHost.calendarEvents();
		// The lens timer accounts for two of the four events.
		assertEquals(4, events.getCount());   // lens reorder and change, appointment, service
		events.moveToFirst();
		assertEquals("Linsen nachbestellen", events.getString(0));
		assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 18, 10, 0).getTimeInMillis(), events.getLong(1));
		assertEquals("FREQ=DAILY;INTERVAL=90;", events.getString(2));   // every order interval
		// Position 2 is the appointment, after the lens timer's two events.
		events.moveToPosition(2);
		assertEquals("Sehkontrolltermin", events.getString(0));
		assertEquals(march15, events.getLong(1));
	}

	private ListView reopenTimers() {
		AppHost.tapSatellite(main, MainActivity.MENU_HOME);
		return openTimers();
	}

	@Test
	public void syncRunsAtMostEveryQuarterHourAndKeepsADeletedBackendTimerDeleted() throws Exception {
		signIn();
		ListView first = openTimers();
		AppHost.idleUntil(() -> first.getCount() == 3);
		long lastEvent = lastEventId();
		ListView list = reopenTimers();
		// The pause lets a background sync start if one were due; idling then runs its main-thread
		// results, so an unchanged event id shows nothing was inserted.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(lastEvent, lastEventId());   // no second sync within 15 minutes

		list.performItemClick(null, 0, 0);        // the backend lens timer
		main.findViewById(R.id.button_edit).performClick();
		assertEquals(main.getString(R.string.delete_lens_timer), AppHost.latestDialogMessage());
		answer(0, AlertDialog.BUTTON_NEGATIVE);
		// Deleting the lens timer removes its row and both of its events.
		assertEquals(2, list.getCount());
		assertEquals(2, AppHost.calendarEventCount());

		// Moving the last update 16 minutes back passes the 15-minute gate, so reopening syncs
		// again.
		PreferenceHelper.setLastTimerUpdateDate(main, System.currentTimeMillis() - 16 * 60000);
		ListView synced = reopenTimers();
		// A larger event id shows the sync has written events again.
		AppHost.idleUntil(() -> lastEventId() > lastEvent);
		assertEquals(2, synced.getCount());
		assertEquals(2, AppHost.calendarEventCount());
		// The timer table still holds three rows while two are listed, with the deleted one kept
		// and flagged.
		assertEquals(3, AppHost.count("timer"));   // the deleted one stays, flagged
	}
}
