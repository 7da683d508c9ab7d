package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import at.theapp.unitedoptics.preferences.PreferenceHelper;
import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class FirstStartActivityTest {

	private Application app;
	private ShadowLocationManager gps;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		app = RuntimeEnvironment.getApplication();
		gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A fresh install: MainActivity loads the partner data and opens the first-start screen. */
	private FirstStartActivity startFromMain() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for all six branches from the server data, so the wheel has complete lists before
		// the first-start screen opens.
		AppHost.idleUntil(() -> AppHost.count(DbHelper.TABLE_BRANCHES) == 6);
		// On a fresh install MainActivity starts FirstStartActivity, and that same intent is used
		// to build it.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(FirstStartActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(FirstStartActivity.class, next).setup().get();
	}

	/**
	 * Enables the GPS provider and sets its last known location, which is the fix the branch wheel
	 * is sorted by.
	 */
	private void fixAt(double lat, double lng) {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/**
	 * Clicks a button on the most recent dialog and idles the looper so the click's follow-up
	 * runs. The clicked dialog is returned so tests can check which dialog is the latest.
	 */
	private static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void nearestBranchBecomesFavouriteThenReminderAndLoginPrompt() throws Exception {
		FirstStartActivity activity = startFromMain();
		// Kept so the test can check later that loading the logo left the process-wide default
		// handler unchanged.
		Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Permission is granted and a fix is set in central Vienna before the positive click on
		// the first dialog, which then opens the branch wheel.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		fixAt(48.2082, 16.3738);
		click(AlertDialog.BUTTON_POSITIVE);

		// the wheel starts on the nearest branch: Optik Fuchs, Praterstraße (1.2 km)
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, PreferenceHelper.getFavoriteAffiliateId(activity));
		assertEquals(12, PreferenceHelper.getFavoriteBranchId(activity));
		assertEquals("http://localhost:47311/api/fuchs", PreferenceHelper.getAffiliateBaseUrl(activity));
		assertEquals("Praterstraße 12", ((TextView) activity.findViewById(R.id.text_logo)).getText().toString());
		ImageView logo = activity.findViewById(R.id.image_logo);
		AppHost.idleUntil(() -> logo.getDrawable() != null);
		assertEquals(120, logo.getDrawable().getIntrinsicWidth());
		assertSame(crashHandler, Thread.getDefaultUncaughtExceptionHandler());

		// Choosing yes and then saving writes one calendar event and a glass-service timer, and
		// clears the first-start flag.
		activity.findViewById(R.id.checked_yes).performClick();
		activity.findViewById(R.id.button_save).performClick();
		assertEquals(1, AppHost.calendarEventCount());
		assertTrue(DbHelper.getInstance(activity).isGlasServiceTimerSet());
		assertFalse(PreferenceHelper.isFirstStart(activity));

		click(AlertDialog.BUTTON_NEGATIVE); // "sign in" on the login prompt
		// Choosing sign in finishes the first-start screen and starts LoginActivity.
		assertTrue(activity.isFinishing());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void gpsSwitchedOnInSettingsOpensAWheelOfOnlyTheBranchesWithin50Km() throws Exception {
		FirstStartActivity activity = startFromMain();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// GPS is off after permission was granted, so the positive click sends the user to the
		// location settings instead of showing the wheel.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		AlertDialog permissionDialog = ShadowAlertDialog.getLatestAlertDialog();
		fixAt(48.2082, 16.3738);
		// Coming back from settings, even with RESULT_CANCELED, brings a new wheel dialog once a
		// fix is present.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		AlertDialog wheelDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(permissionDialog, wheelDialog);

		// a long drag moves the wheel to its last row: Am Spitz (5.8 km), never Graz (145 km)
		WheelView wheel = wheelDialog.findViewById(R.id.wheel);
		// The drag from y 5000 to 0 runs far past the end, so the wheel stops on its last row.
		// Under the 50 km limit that row is Am Spitz, branch 22 of partner 2.
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5000, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 0, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 0, 0));
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(22, PreferenceHelper.getFavoriteBranchId(activity));
		assertEquals(2, PreferenceHelper.getFavoriteAffiliateId(activity));
		assertEquals("Wien", ((TextView) activity.findViewById(R.id.text_logo)).getText().toString());

		// moved to Graz: the logo opens the picker with its one branch there, and OK takes it
		Location graz = new Location(LocationManager.GPS_PROVIDER);
		graz.setLatitude(47.0707);
		graz.setLongitude(15.4395);
		// simulateLocation delivers the Graz fix to the registered location listeners, and idling
		// the looper runs their callbacks.
		gps.simulateLocation(graz);
		ShadowLooper.idleMainLooper();
		// Tapping the logo reopens the picker, now built around Graz, where the only branch is 41.
		activity.findViewById(R.id.image_logo).performClick();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(41, PreferenceHelper.getFavoriteBranchId(activity));
	}

	@Test
	public void partnerWithoutEndpointAndNoReminderFinishesAndClearsFirstStart() throws Exception {
		FirstStartActivity activity = startFromMain();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		fixAt(48.2250, 16.3520);
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog wheelDialog = click(AlertDialog.BUTTON_NEGATIVE);

		// From this fix the nearest branch is 31, and its partner has no base URL, so the
		// preference holds null.
		assertEquals(31, PreferenceHelper.getFavoriteBranchId(activity));
		assertNull(PreferenceHelper.getAffiliateBaseUrl(activity));
		// Saving without choosing yes adds no timer and no calendar event, and finishes with no
		// login prompt: the latest dialog is still the wheel.
		activity.findViewById(R.id.button_save).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(PreferenceHelper.isFirstStart(activity));
		assertSame(wheelDialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, AppHost.count(DbHelper.TABLE_TIMER));
		assertEquals(0, AppHost.calendarEventCount());
	}

	@Test
	public void decliningLocationEndsTheFirstStartWithoutFavourite() throws Exception {
		FirstStartActivity activity = startFromMain();
		// The negative button on the first dialog declines location.
		click(AlertDialog.BUTTON_NEGATIVE);

		assertTrue(activity.isFinishing());
		assertFalse(PreferenceHelper.isFirstStart(activity));
		// No favourite partner is stored, and no location listener remains registered after
		// declining.
		assertEquals(-2, PreferenceHelper.getFavoriteAffiliateId(activity));
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}
}
