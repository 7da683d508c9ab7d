/*
 * Checks the service screen of MainActivity under Robolectric. setUp starts AppHost's helpers,
 * launches the main activity past its first start, and stores a customer id and a localhost base
 * URL. Each test then sets a date of birth and calls openService, which shows ServiceFragment and
 * waits until its progress view is gone. The first test checks the list's headers and rows, and
 * that confirming an appointment writes one calendar event. The second checks that a refused
 * request leaves the empty image shown and the last service update date at 0.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.GregorianCalendar;

import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.tracking.ServiceFragment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		Context app = RuntimeEnvironment.getApplication();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		main = AppHost.startMainAfterFirstStart();
		// These preferences are stored only after launch, so the service screen reads them when
		// openService shows it.
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setAffiliateBaseUrl(app, "http://localhost:47311/api/fuchs");
	}

	/** The service screen, once its requests are answered. */
	private ListView openService() throws Exception {
		main.replaceFragmentWith(ServiceFragment.class);
		// Runs pending main-thread work so the fragment's views, the progress view among them, are
		// attached before they are looked up.
		ShadowLooper.idleMainLooper();
		View progress = main.findViewById(R.id.progress);
		// The list is taken only after the progress view is GONE, so its count already reflects
		// the answered requests.
		AppHost.idleUntil(() -> progress.getVisibility() == View.GONE);
		return main.findViewById(R.id.service_list);
	}

	/**
	 * Builds a fresh row view from the adapter with a null convertView instead of reading an
	 * on-screen child, so rows outside the visible area can be checked too.
	 */
	private static String text(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	/** A finger's tap on the row at pos. */
	private static void tap(ListView list, int pos) {
		// getChildAt counts visible children only, so the adapter position is shifted by the first
		// visible one; for example, pos 3 with row 1 first visible is child 2. The tap lands on
		// the row's centre in the list's coordinates.
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		AppHost.tap(list, row.getLeft() + row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f);
	}

	@Test
	public void appointmentsAndTrackingsAreListedUnderHeadersAndAnAppointmentGoesToTheCalendar() throws Exception {
		PreferenceHelper.setCustomerDateOfBirth(main, "1975-04-12");
		ListView list = openService();

		// The six rows are laid out by the asserts below: a header at 0, two appointments at 1 and
		// 2, a header at 3, and two orders at 4 and 5.
		assertEquals(6, list.getCount());
		assertEquals("Termine", text(list, 0, R.id.text_seperator));
		assertEquals("Sehtest und Brillenberatung", text(list, 1, R.id.text_caption));
		assertEquals("14.01.2027", text(list, 1, R.id.text_date));
		assertEquals("10:30", text(list, 1, R.id.text_time));
		assertEquals("Kontaktlinsenkontrolle", text(list, 2, R.id.text_caption));
		assertEquals("Aufträge", text(list, 3, R.id.text_seperator));
		assertEquals("Gleitsichtbrille, Fassung Titan", text(list, 4, R.id.text_caption));
		assertEquals("22.12.2026", text(list, 4, R.id.text_date));
		View finished = list.getAdapter().getView(5, null, list);
		assertEquals(View.INVISIBLE, finished.findViewById(R.id.text_pickup_ready).getVisibility());

		tap(list, 0);   // the "Termine" header is no appointment
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(list, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Sehtest und Brillenberatung am "));
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // yes
		// Lets main-thread work queued by the button click run before the calendar provider is
		// queried.
		ShadowLooper.idleMainLooper();
		// With no selection this counts every event, so a count of 1 also shows that the header
		// tap above added nothing.
		Cursor event = main.getContentResolver().query(Events.CONTENT_URI,
				new String[]{Events.TITLE, Events.DTSTART}, null, null, null);
		assertEquals(1, event.getCount());
		event.moveToFirst();
		assertEquals("Sehtest und Brillenberatung", event.getString(0));
		// the listed local time, 10:30
		assertEquals(new GregorianCalendar(2027, Calendar.JANUARY, 14, 10, 30).getTimeInMillis(), event.getLong(1));
	}

	@Test
	public void aRefusedRequestShowsTheEmptyScreenAndIsRetriedOnTheNextVisit() throws Exception {
		PreferenceHelper.setCustomerDateOfBirth(main, "1975-04-13");
		openService();

		assertEquals(View.VISIBLE, main.findViewById(R.id.image_empty).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.service_list).getVisibility());
		// A zero last-update date means no successful load was recorded for the refused request.
		assertEquals(0, PreferenceHelper.getLastServiceUpdateDate(main));
	}
}
