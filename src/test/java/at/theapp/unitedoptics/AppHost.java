package at.theapp.unitedoptics;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import at.theapp.unitedoptics.preferences.PreferenceHelper;
import stubs.calendar.CalendarProviderStub;
import stubs.server.StubServer;

/**
 * What the device and the servers give the app, for the start and the tests: the server stand-in,
 * the calendar stand-in and a fresh database, plus waiting for the app's background work and the
 * steps the tests share: starting MainActivity, its menu, its shown fragment, dialogs, calendar events.
 */
public class AppHost {

	public static void startStandIns() throws Exception {
		StubServer.start();
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
		// DbHelper keeps one instance per process; each Robolectric run has a new database
		Field instance = DbHelper.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, while AsyncTasks work in the background. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while(true) {
			ShadowLooper.idleMainLooper();
			if(condition.getAsBoolean()) {
				return;
			}
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	public static int count(String table) {
		Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getQueryDb()
				.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Starts MainActivity and waits until the partner data is in the database. */
	public static MainActivity startMain() throws InterruptedException {
		return startMain(null);
	}

	/** Starts MainActivity with the intent and waits until the partner data is in the database. */
	public static MainActivity startMain(Intent intent) throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idleUntil(() -> count("affiliates") > 0);
		return activity;
	}

	/** Starts MainActivity as after the first start, which then opens no first-start screen. */
	public static MainActivity startMainAfterFirstStart() throws InterruptedException {
		PreferenceHelper.setFirstStart(RuntimeEnvironment.getApplication(), false);
		return startMain();
	}

	/** Taps an item of the satellite menu (one of MainActivity.MENU_*) and runs the main looper. */
	public static void tapSatellite(MainActivity activity, int item) {
		activity.findViewById(R.id.satellite_menu).findViewWithTag(Integer.valueOf(item)).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The fragment MainActivity shows in its fragment container. */
	public static Fragment shown(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** The message of the latest alert dialog, which has to be there. */
	public static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return Shadows.shadowOf(dialog).getMessage().toString();
	}

	/** The calendar stand-in's events in the order they were added: title, start, rule and id. */
	public static Cursor calendarEvents() {
		return RuntimeEnvironment.getApplication().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[]{CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART,
						CalendarContract.Events.RRULE, CalendarContract.Events._ID}, null, null, "_id");
	}

	/** Saves what the activity's window shows as target/<name>.png (drawn in native graphics mode). */
	public static File screenshot(Activity activity, String name) throws IOException {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/" + name + ".png").getAbsoluteFile();
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	/**
	 * A finger's tap on view at x, y in the view's coordinates; the main looper then runs on for a
	 * second, past a list's pressed-state delay before its click.
	 */
	public static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Adds a calendar of that name to the device's account in the calendar stand-in; returns its id. */
	public static long addCalendar(String displayName) {
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "Kalender");
		values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
				.insert(CalendarContract.Calendars.CONTENT_URI, values));
	}

	/** How many events the calendar stand-in holds. */
	public static int calendarEventCount() {
		Cursor c = calendarEvents();
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The device's part of push: runs the services the app started, GCMIntentService among them. */
	public static void deliverStartedServices() {
		Intent intent;
		while((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		}
	}
}
