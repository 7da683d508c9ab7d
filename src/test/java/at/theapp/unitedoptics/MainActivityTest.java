/*
 * Exercises MainActivity under Robolectric: the start screen and satellite menu, the appointment
 * and buy panels with their mail and web-order actions, choosing a calendar, push messages shown
 * as notifications, a partner data sync, push re-registration, and the magnifier with and without
 * a usable camera. Helpers idle the main looper after clicks so that fragment changes and dialogs
 * are in place before assertions. clickAndAnimate also sleeps, because the panel animation moves
 * by wall-clock time. Favourite partner and branch ids are written to preferences after the
 * activity starts and take effect for the panel buttons pressed later. MagnifierFragment.camera is
 * static and outlives a single test, so setUp clears it.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import at.theapp.unitedoptics.ComposeEmailBaseActivity.Type;
import at.theapp.unitedoptics.affiliates.AffiliateFragment;
import at.theapp.unitedoptics.net.DataLoadTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		// The static camera survives between tests in one JVM; clearing it keeps one test's camera
		// out of the next.
		MagnifierFragment.camera = null;
	}

	private MainActivity startWithFavourite(int affiliateId, int branchId) throws Exception {
		// The favourites are stored after start-up, so only actions taken later see them.
		MainActivity activity = AppHost.startMain();
		PreferenceHelper.setFavoriteAffiliateId(activity, affiliateId);
		PreferenceHelper.setFavoriteBranchId(activity, branchId);
		return activity;
	}

	/** The shown fragment, once the main looper has run. */
	private static Fragment shown(MainActivity activity) {
		// Idles first, so a fragment transaction posted by the last action has been committed.
		ShadowLooper.idleMainLooper();
		return AppHost.shown(activity);
	}

	private static void click(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Clicks a contact button and lets the panel animation run: its steps are posted every 20 ms
	 * and move by the wall-clock time between them, so both clocks have to go on.
	 */
	private static void clickAndAnimate(MainActivity activity, int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		// 40 rounds of 20 ms give the animation about 800 ms on both the looper clock and the wall
		// clock.
		for(int i = 0; i < 40; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		}
	}

	@Test
	public void startShowsHomeAndMenusLoadsPartnersAndOpensFirstStartOnlyOnce() throws Exception {
		MainActivity activity = AppHost.startMain();

		assertTrue(shown(activity) instanceof HomeFragment);
		View satMenu = activity.findViewById(R.id.satellite_menu);
		// Menu ids from MENU_AFFILIATES to MENU_INFO are taken as consecutive integers and looked
		// up as view tags.
		for(int item = MainActivity.MENU_AFFILIATES; item <= MainActivity.MENU_INFO; item++) {
			assertNotNull("menu item " + item, satMenu.findViewWithTag(Integer.valueOf(item)));
		}
		assertNull("service only when signed in", satMenu.findViewWithTag(Integer.valueOf(MainActivity.MENU_SERVICE)));
		// The start-up data load must have stored 4 affiliates and 6 branches by the time
		// startMain returns.
		assertEquals(4, AppHost.count("affiliates"));
		assertEquals(6, AppHost.count("branches"));
		// While the first-start flag is still set, the activity launches FirstStartActivity.
		assertEquals(FirstStartActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		AppHost.tapSatellite(activity, MainActivity.MENU_AFFILIATES);
		assertTrue(shown(activity) instanceof AffiliateFragment);

		PreferenceHelper.setFirstStart(activity, false);
		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Once the flag is cleared, a newly started activity launches nothing.
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void appointmentPanelMailsAppointmentThenBuyPanelMailsReorder() throws Exception {
		MainActivity activity = startWithFavourite(1, 11);

		clickAndAnimate(activity, R.id.button_appointment);
		// 120 dp in pixels at the test density; at a scale of 1.5 that is 180 px.
		int expanded = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120,
				activity.getResources().getDisplayMetrics());
		assertEquals(expanded, activity.findViewById(R.id.menu_bottom).getLayoutParams().height);
		activity.findViewById(R.id.button_send_mail).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeEmailActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals(Type.APPOINTMENT, mail.getSerializableExtra(ComposeEmailActivity.EXTRA_TYPE));
		assertEquals("mariahilf@optik-fuchs.example", mail.getStringExtra(ComposeEmailBaseActivity.EXTRA_EMAIL));

		// Switching to the buy panel keeps the bottom menu at its expanded height.
		click(activity, R.id.button_buy);
		assertEquals(expanded, activity.findViewById(R.id.menu_bottom).getLayoutParams().height);
		activity.findViewById(R.id.button_send_mail).performClick();
		mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ComposeEmailActivity.class.getName(), mail.getComponent().getClassName());
		assertEquals(Type.REORDER, mail.getSerializableExtra(ComposeEmailActivity.EXTRA_TYPE));
	}

	@Test
	public void webOrderOpensThePartnersPageAndBackShowsMenusAndPanelAgain() throws Exception {
		MainActivity activity = startWithFavourite(1, 11);

		clickAndAnimate(activity, R.id.button_buy);
		// In the buy panel, the call button opens the partner's web order page inside the app.
		activity.findViewById(R.id.button_call).performClick();
		Fragment web = shown(activity);
		assertTrue(web instanceof WebViewFragment);
		String url = "https://www.optician07.example/Kontaktlinsen/Kontaktlinsen-Nachbestellung";
		assertEquals(url, web.getArguments().getString("URL_TO_LOAD"));
		// The URL passed as an argument is also the one the WebView actually loaded.
		assertEquals(url, shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		// The bottom panel is hidden while the web page is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.menu_bottom).getVisibility());

		activity.onBackPressed();
		// The one-second idle lets delayed work after back restore the menus and the panel.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(shown(activity) instanceof HomeFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_buttons).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.satellite_menu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_bottom).getVisibility());
	}

	@Test
	public void noFavouriteAndPartnerWithoutWebShopShowDialogs() throws Exception {
		MainActivity activity = AppHost.startMain();

		click(activity, R.id.button_appointment);
		assertEquals(activity.getString(R.string.no_favorite_message), AppHost.latestDialogMessage());
		// Without a favourite, only a dialog appears and the panel keeps height 0.
		assertEquals(0, activity.findViewById(R.id.menu_bottom).getLayoutParams().height);

		// Partner 2 with branch 21 has no web shop, so web ordering shows a dialog and home stays
		// shown.
		PreferenceHelper.setFavoriteAffiliateId(activity, 2);
		PreferenceHelper.setFavoriteBranchId(activity, 21);
		click(activity, R.id.button_buy);
		activity.findViewById(R.id.button_call).performClick();
		assertEquals(activity.getString(R.string.no_lens_ordering), AppHost.latestDialogMessage());
		assertTrue(shown(activity) instanceof HomeFragment);
	}

	@Test
	public void pickCalendarStoresTheChosenCalendarAsDefault() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// The added calendar's id is kept to compare with the stored default.
		long privat = AppHost.addCalendar("Privat");
		MainActivity activity = AppHost.startMain();

		shadowOf(activity).clickMenuItem(R.id.pick_calendar);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kalender", dialog.getListView().getAdapter().getItem(0));
		assertEquals("Privat", dialog.getListView().getAdapter().getItem(1));   // same account
		// Picks the second entry and confirms; the default is stored only after OK and an idle.
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(privat, PreferenceHelper.getDefaultCalendar(activity));

		// the stored default is shown as checked, and OK keeps it
		shadowOf(activity).clickMenuItem(R.id.pick_calendar);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The stored default is preselected when the dialog is opened again.
		assertEquals(1, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(privat, PreferenceHelper.getDefaultCalendar(activity));
	}

	private String notificationText() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads notification id 0, which is null until something has been posted.
		Notification n = shadowOf(manager).getNotification(0);
		return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
	}

	private void push(String message) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
		// Creates the service and hands it the receive intent directly, as a delivered push would.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void pushMessageBecomesANotificationFromJsonOrPlainText() throws Exception {
		// For a JSON body, the text shown is the message field, not the raw string.
		push("{\"message\":\"Ihre Brille ist abholbereit\"}");
		AppHost.idleUntil(() -> "Ihre Brille ist abholbereit".equals(notificationText()));

		push("Neue Aktion");
		AppHost.idleUntil(() -> "Neue Aktion".equals(notificationText()));

		// neither a message nor a notification body
		Intent empty = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "gcm");
		Robolectric.buildService(GCMIntentService.class, empty).create().startCommand(0, 1);
		// With no message at all, the notification is still posted with empty text.
		AppHost.idleUntil(() -> "".equals(notificationText()));
	}

	@Test
	public void aPartnerSyncKeepsTheSharedConnectionOpenAndAsksForALoginOnlyOnAShownScreen() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		AppHost.idleUntil(() -> AppHost.count("affiliates") > 0);
		PreferenceHelper.setFavoriteAffiliateId(app, 1);
		// The branches cursor is opened before the sync and must still count 6 rows after it, so
		// the sync keeps the shared database connection open.
		Cursor branches = DbHelper.getInstance(app).getBranches();
		// the partner had no endpoint until this sync, whose screen is closed before it ends
		DbHelper.getInstance(app).getQueryDb().execSQL("update affiliates set apiEndpoint = null where id = ?", new Object[]{1});
		// The activity is destroyed before the sync starts, so the sync ends with no shown screen
		// and must open no dialog.
		controller.pause().stop().destroy();
		new DataLoadTask(controller.get(), null).execute(app.getString(R.string.get_data_url) + "2012.01.01");
		// A stored base URL shows that the sync has filled in the partner endpoint.
		AppHost.idleUntil(() -> PreferenceHelper.getAffiliateBaseUrl(app) != null);
		assertEquals(6, branches.getCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		AppHost.startStandIns();   // a new helper, whose first call marks a timer deleted
		assertTrue(DbHelper.getInstance(app).markTimerAsDeleted(1));
	}

	@Test
	public void signedInUserIsReRegisteredForPushOnceOnAFreshStart() throws Exception {
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setCustomerDateOfBirth(app, "1975-04-12");
		PreferenceHelper.setAffiliateBaseUrl(app, "http://localhost:47311/api/fuchs");
		PreferenceHelper.setFavoriteAffiliateId(app, 1);
		PreferenceHelper.setFavoriteBranchId(app, 11);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service menu item appears only for a signed-in user.
		assertNotNull(activity.findViewById(R.id.satellite_menu).findViewWithTag(Integer.valueOf(MainActivity.MENU_SERVICE)));
		// Running the started services performs the re-registration; the test then waits until the
		// server holds the same token that GCMRegistrar reports.
		AppHost.deliverStartedServices();
		String token = GCMRegistrar.getRegistrationId(app);
		assertFalse(token.isEmpty());
		AppHost.idleUntil(() -> token.equals(StubServer.pushTokenOf("100234")));
		assertTrue(PreferenceHelper.getReregisteredPushToken(app));

		// A second start finds the re-registered flag already set and starts no service.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** A device without a camera: Camera.open fails. */
	@Implements(Camera.class)
	public static class ShadowNoCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("no camera");
		}
	}

	@Test
	@Config(shadows = ShadowNoCamera.class)
	public void magnifierWithoutCameraOpensNoMagnifier() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainActivity activity = AppHost.startMain();
		AppHost.tapSatellite(activity, MainActivity.MENU_MAGNIFIER);
		assertTrue(shown(activity) instanceof NoMagnifierFragment);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)   // for the screenshot
	public void magnifierZoomsWithTheSeekBarAndReleasesTheCameraOnPause() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric's camera keeps its parameters between tests, so they are set here and reset
		Camera.Parameters device = Camera.open().getParameters();
		// A camera without zoom must lead to the no-magnifier screen.
		device.set("zoom-supported", "false");
		try {
			ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
			MainActivity activity = controller.get();
			AppHost.tapSatellite(activity, MainActivity.MENU_MAGNIFIER);
			assertTrue("camera without zoom", shown(activity) instanceof NoMagnifierFragment);
			// Back leaves that screen, so the second tap opens the magnifier again.
			activity.onBackPressed();

			device.set("zoom-supported", "true");
			// A max-zoom of 10 becomes the seek bar's maximum.
			device.set("max-zoom", "10");
			AppHost.tapSatellite(activity, MainActivity.MENU_MAGNIFIER);
			Fragment magnifier = shown(activity);
			assertTrue(magnifier instanceof MagnifierFragment);
			Camera camera = MagnifierFragment.camera;
			SeekBar zoom = magnifier.getView().findViewById(R.id.seekbar_zoom);
			assertEquals(10, zoom.getMax());
			// a finger on the bar at 30% of its track, level with the bottom buttons' row
			int[] at = new int[2];
			zoom.getLocationInWindow(at);
			// The track width leaves out the padding; a tap at 30% of it gives progress 3 of 10,
			// and the camera zoom must follow to 3.
			float track = zoom.getWidth() - zoom.getPaddingLeft() - zoom.getPaddingRight();
			AppHost.tap(activity.getWindow().getDecorView(), at[0] + zoom.getPaddingLeft() + 0.3f * track, at[1] + zoom.getHeight() / 2f);
			assertEquals(3, camera.getParameters().getZoom());
			AppHost.screenshot(activity, "magnifier-screen");

			// Pausing must release the camera and clear the static field.
			controller.pause();
			assertNull(MagnifierFragment.camera);
			assertTrue(shadowOf(camera).isReleased());
		} finally {
			// Removing the key in finally keeps zoom support from carrying into other tests even
			// when an assertion fails.
			device.remove("zoom-supported");
		}
	}
}
