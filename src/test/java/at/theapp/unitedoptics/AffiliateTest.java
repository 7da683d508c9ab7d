/*
 * Drives the running MainActivity through the partner list, a partner's screen and a branch
 * screen, and checks what is drawn, what is stored in the preferences and which intents are
 * started. Before each test AppHost prepares the app and starts a main activity past its first
 * start. Screens are then reached as a user would reach them: a satellite menu tap, search text, a
 * row tap or the back key. After each input, pending main-looper work is run before anything is
 * asserted.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import at.theapp.unitedoptics.affiliates.AffiliateDetailFragment;
import at.theapp.unitedoptics.affiliates.AffiliateFragment;
import at.theapp.unitedoptics.affiliates.BranchFragment;
import at.theapp.unitedoptics.affiliates.ImageLoadTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import kankan.wheel.widget.WheelView;

/** Partner list, partner and branch screens (jobs 5, 6, 7). */
@RunWith(RobolectricTestRunner.class)
public class AffiliateTest {

	/**
	 * Used to reach the database, the preferences and the shadow package manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	/**
	 * Runs before every test, so each test starts with a new activity.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		activity = AppHost.startMainAfterFirstStart();
	}

	/**
	 * Measures and lays out the list at exactly 480 by 800 on every call, so the layout manager
	 * has child views for the rows that fit; drawing and tapping both need them.
	 */
	private RecyclerView list() {
		RecyclerView rv = activity.findViewById(R.id.affilate_list);
		rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 480, 800);
		return rv;
	}

	/** The texts the list draws: its row names, then the letters its header decoration draws over them. */
	private String shownRows() {
		// The offscreen canvas has the same 480 by 800 size as the layout. The shadow records each
		// drawn text in order, so with four partners the result is the four names followed by B,
		// M, O and S.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		list().draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		return texts.toString();
	}

	private void search(String text) {
		((EditText) activity.findViewById(R.id.search)).setText(text);
		// Runs the filtering and any update posted after the text change, so the list is current
		// when the caller asserts.
		ShadowLooper.idleMainLooper();
	}

	private void tapRow(int position) {
		RecyclerView rv = list();
		// Returns null for a row that is not laid out, and the tap then fails.
		View child = rv.getLayoutManager().findViewByPosition(position);
		// Taps the row's centre; for a row with top 0, left 0 and a size of 480 by 100, that is x
		// 240 and y 50.
		AppHost.tap(rv, child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f);
	}

	private void pressBack() {
		// A down followed by an up makes one complete back press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}

	private AffiliateDetailFragment openPartner(String name) {
		AppHost.tapSatellite(activity, MainActivity.MENU_AFFILIATES);
		// The name filter makes the wanted partner row 0; the cast on return fails if the tap
		// opened something else.
		search(name);
		tapRow(0);
		return (AffiliateDetailFragment) AppHost.shown(activity);
	}

	private BranchFragment openBranch(String partner, int row) {
		ViewGroup branches = openPartner(partner).getView().findViewById(R.id.layout_branch_list);
		// The branch rows are the children of layout_branch_list on the partner screen, in the
		// order they are shown.
		branches.getChildAt(row).performClick();
		ShadowLooper.idleMainLooper();
		return (BranchFragment) AppHost.shown(activity);
	}

	private String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	private void handle(Intent intent) {
		// Registers an activity named Handler in the package handler for this intent, so a package
		// manager lookup for it finds a target.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "handler";
		info.activityInfo.name = "Handler";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	// ---- job 5: partner list

	@Test
	public void listOpenedBeforeTheDataLoadedFillsWithLetterHeaders() throws Exception {
		// With the affiliates table empty, the list opens with no rows, and the test waits until
		// the adapter reports four.
		DbHelper.getInstance(app).getQueryDb().delete("affiliates", null, null);
		AppHost.tapSatellite(activity, MainActivity.MENU_AFFILIATES);
		assertTrue(AppHost.shown(activity) instanceof AffiliateFragment);
		AppHost.idleUntil(() -> list().getAdapter().getItemCount() == 4);
		assertEquals("[Brillenhaus Donau, Murblick Optik, Optik Fuchs, Sehwerk Optik, B, M, O, S]", shownRows());
	}

	@Test
	public void aRowThatContinuesALetterHasNoHeaderBar() throws Exception {
		// A second name starting with B, so rows 0 and 1 share the letter header.
		ContentValues berger = new ContentValues();
		berger.put("id", 5);
		berger.put("name", "Brillenwerk Berger");
		DbHelper.getInstance(app).getQueryDb().insert("affiliates", null, berger);
		AppHost.tapSatellite(activity, MainActivity.MENU_AFFILIATES);
		assertEquals("[Brillenhaus Donau, Brillenwerk Berger, Murblick Optik, Optik Fuchs, Sehwerk Optik, B, M, O, S]", shownRows());
		RecyclerView rv = list();
		// Rows 0 and 1 touch, with no header gap between them, while row 2 (Murblick, letter M)
		// starts below a gap left for its header.
		assertEquals(rv.getChildAt(0).getBottom(), rv.getChildAt(1).getTop());
		assertTrue(rv.getChildAt(2).getTop() > rv.getChildAt(1).getBottom());
	}

	@Test
	public void searchFiltersRowsAndHeadersAndBackClearsIt() throws Exception {
		AppHost.tapSatellite(activity, MainActivity.MENU_AFFILIATES);
		EditText field = activity.findViewById(R.id.search);
		// Only Sehwerk contains wer. The next search, optik, also finds the name that starts with
		// Optik, so matching ignores case and position.
		search("wer");
		assertEquals("[Sehwerk Optik, S]", shownRows());
		search("optik");
		assertEquals("[Murblick Optik, Optik Fuchs, Sehwerk Optik, M, O, S]", shownRows());

		// With the focus in the field, the first back press only clears the search and keeps the
		// list; the second one leaves for home.
		field.requestFocus();
		pressBack();
		assertEquals("", field.getText().toString());
		assertTrue(AppHost.shown(activity) instanceof AffiliateFragment);
		assertEquals(4, list().getAdapter().getItemCount());
		pressBack();
		assertTrue(AppHost.shown(activity) instanceof HomeFragment);
	}

	@Test
	public void tapOnAFilteredRowOpensThatPartner() throws Exception {
		AppHost.tapSatellite(activity, MainActivity.MENU_AFFILIATES);
		search("Sehwerk");
		tapRow(0);
		assertTrue(AppHost.shown(activity) instanceof AffiliateDetailFragment);
		assertEquals("Sehwerk Optik", text(AppHost.shown(activity), R.id.headline_text));
	}

	// ---- job 6: partner

	private Object star(ViewGroup branches, int row) {
		return ((ImageView) branches.getChildAt(row).findViewById(R.id.image_favorite)).getDrawable();
	}

	/** Opens the favourite wheel, drags it to its last branch if asked (else leaves it), and confirms. */
	private AlertDialog pickOnWheel(AffiliateDetailFragment partner, boolean dragToLast) {
		partner.getView().findViewById(R.id.button_fav).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		if (dragToLast) {
			WheelView wheel = dialog.findViewById(R.id.wheel);
			long t = SystemClock.uptimeMillis();
			// The finger moves up 2000 pixels, far more than two items need, so the wheel settles
			// on its last branch, which the later checks of branch 12 and row 1 confirm.
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 2000, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 0, 0));
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 0, 0));
		}
		// The negative button is the one that confirms the pick in this dialog.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void partnerShowsLogoNameBranchesAndStoresTheFavouriteFromTheWheel() throws Exception {
		AffiliateDetailFragment partner = openPartner("Fuchs");
		ImageView logo = partner.getView().findViewById(R.id.logo_image_view);
		// The logo loads in the background, so the test waits until a drawable with a bitmap is
		// set.
		AppHost.idleUntil(() -> logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap() != null);
		assertEquals("Optik Fuchs", text(partner, R.id.headline_text));
		ViewGroup branches = partner.getView().findViewById(R.id.layout_branch_list);
		// Optik Fuchs has two branches; row 1 is Praterstraße and has no star before a pick.
		assertEquals(2, branches.getChildCount());
		assertEquals("Praterstraße 12", ((TextView) branches.getChildAt(1).findViewById(R.id.text_header)).getText().toString());
		assertEquals("1020 Wien", ((TextView) branches.getChildAt(1).findViewById(R.id.text_detail)).getText().toString());
		assertNull(star(branches, 1));

		// Dragging to the last branch stores partner 1 and branch 12 and moves the star from row 0
		// to row 1.
		AlertDialog wheel = pickOnWheel(partner, true);
		assertEquals(1, PreferenceHelper.getFavoriteAffiliateId(app));
		assertEquals(12, PreferenceHelper.getFavoriteBranchId(app));
		assertNull(star(branches, 0));
		assertNotNull(star(branches, 1));

		// Optik Fuchs has a backend: the login prompt follows, and "sign in" opens the login
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt != wheel && prompt.isShowing());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLogoWhoseDownloadBreaksOffIsLoadedAgainNextTime() throws Exception {
		// The logo bytes the local server sends, read from the project's file tree.
		byte[] png = Files.readAllBytes(Paths.get("stubs/data/images/logo_fuchs.png"));
		// A one-element array, so the server thread's lambda can count requests.
		int[] requests = {0};
		// Port 0 takes any free port, and the socket binds to localhost only with a backlog of 2.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getByName("localhost"))) {
			Thread serve = new Thread(() -> {
				for (int n = 0; n < 2; n++) {
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Skips the request line and headers up to the blank line that ends them.
						while (!in.readLine().isEmpty()) { }
						requests[0]++;
						OutputStream out = s.getOutputStream();
						// The chunk size announces the whole PNG; the first answer then sends only
						// half of it and no closing chunk, so the client receives a body that
						// breaks off.
						out.write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n"
								+ Integer.toHexString(png.length) + "\r\n").getBytes());
						// the first answer breaks off halfway through its only chunk
						out.write(png, 0, n == 0 ? png.length / 2 : png.length);
						// Only the second answer ends the chunk and adds the zero-length final
						// chunk.
						out.write((n == 0 ? "" : "\r\n0\r\n\r\n").getBytes());
					} catch (IOException e) {
						// Any socket error ends the server thread.
						return;
					}
				}
			});
			// As a daemon thread it cannot keep the test JVM running.
			serve.setDaemon(true);
			serve.start();
			String url = "http://localhost:" + server.getLocalPort() + "/logo.png";
			ImageView logo = new ImageView(activity);
			// The load task shows the view when it finishes, and the test waits on that change.
			logo.setVisibility(View.GONE);
			new ImageLoadTask(activity, logo).execute(url);
			AppHost.idleUntil(() -> logo.getVisibility() == View.VISIBLE);
			// After the broken download the view holds a drawable without a bitmap.
			assertNull(((BitmapDrawable) logo.getDrawable()).getBitmap());

			ImageView again = new ImageView(activity);
			again.setVisibility(View.GONE);
			new ImageLoadTask(activity, again).execute(url);
			AppHost.idleUntil(() -> again.getVisibility() == View.VISIBLE);
			// Two requests show that the second load fetched the logo again instead of reusing the
			// broken result; the full image is 120 pixels wide.
			assertEquals(2, requests[0]);
			assertEquals(120, again.getDrawable().getIntrinsicWidth());
		}
	}

	@Test
	public void aSecondPartnerOpensItselfAndItsOtherBackendAsksForANewLogin() throws Exception {
		// Setting the base URL to partner 1's endpoint, together with a customer id and birth
		// date, makes the app count as signed in to that backend, so picking Optik Fuchs shows no
		// prompt.
		PreferenceHelper.setAffiliateBaseUrl(app, DbHelper.getInstance(app).getApiEndPoint(1));
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setCustomerDateOfBirth(app, "1975-04-12");
		AlertDialog wheel = pickOnWheel(openPartner("Fuchs"), false);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == wheel);   // same backend: signed in

		// The partner list is reached from the satellite menu, so the test returns home first.
		AppHost.tapSatellite(activity, MainActivity.MENU_HOME);
		AffiliateDetailFragment donau = openPartner("Donau");
		assertEquals("Brillenhaus Donau", text(donau, R.id.headline_text));
		wheel = pickOnWheel(donau, false);
		// Partner 2 has another endpoint, so the earlier sign-in does not count there and a login
		// prompt appears.
		assertEquals(2, PreferenceHelper.getFavoriteAffiliateId(app));
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt != wheel && prompt.isShowing());
	}

	@Test
	public void favouriteOfAPartnerWithoutBackendAsksNoLogin() throws Exception {
		AlertDialog wheel = pickOnWheel(openPartner("Sehwerk"), false);
		// Sehwerk is partner 3 with branch 31; no dialog follows the wheel, because this partner
		// has no backend.
		assertEquals(3, PreferenceHelper.getFavoriteAffiliateId(app));
		assertEquals(31, PreferenceHelper.getFavoriteBranchId(app));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == wheel);
	}

	// ---- job 7: branch

	@Test
	public void branchShowsItsDetailsUnderThePartnerNameAndOpensMapMailAndContact() throws Exception {
		BranchFragment branch = openBranch("Fuchs", 0);
		assertEquals("Optik Fuchs", text(branch, R.id.headline_text));
		assertEquals("Mariahilfer Straße 45", text(branch, R.id.text_address));
		assertEquals("1060 Wien", text(branch, R.id.text_postal_and_city));
		assertEquals("+43 1 5870123", text(branch, R.id.text_phone));
		assertEquals("mariahilf@optik-fuchs.example", text(branch, R.id.text_email));
		assertEquals("www.optik-fuchs.example", text(branch, R.id.text_internet));
		assertEquals("Mo-Fr 9:00-18:00, Sa 9:00-13:00", text(branch, R.id.text_opening_hours));

		// A maps activity with a geo filter, so the map button's view intent finds a target.
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		geo.addDataScheme("geo");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, geo);
		branch.getView().findViewById(R.id.button_map).performClick();
		// The name after the coordinates uses + for the space in Optik Fuchs.
		assertEquals("geo:0,0?q=48.1987,16.3498(Optik+Fuchs)", shadowOf(activity).getNextStartedActivity().getDataString());

		handle(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
		branch.getView().findViewById(R.id.text_mail).performClick();
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mariahilf@optik-fuchs.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		branch.getView().findViewById(R.id.text_save_contacts).performClick();
		Intent contact = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("Optik Fuchs", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
		// The postal field joins the address and the postal code with city using a line break.
		assertEquals("Mariahilfer Straße 45\n1060 Wien", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
		assertEquals("+43 1 5870123", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void callAsksForThePermissionThenConfirmsBeforeCalling() throws Exception {
		// Row 1 is Praterstraße, whose number +43 1 2141877 the call uses.
		BranchFragment branch = openBranch("Fuchs", 1);
		branch.getView().findViewById(R.id.text_call).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
		// Consuming this start means the next read sees only later starts.
		shadowOf(activity).getNextStartedActivity(); // the permission dialog
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		// The test grants the permission and delivers the result to the activity itself.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		ShadowLooper.idleMainLooper();

		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is started until the confirmation is accepted.
		assertNull(shadowOf(activity).getNextStartedActivity());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+43 1 2141877", call.getDataString());

		// granted now: the next tap goes straight to the confirmation
		branch.getView().findViewById(R.id.text_call).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != confirm);
	}

	@Test
	public void freeAppointmentsPageCarriesTheSignedInCustomer() throws Exception {
		BranchFragment branch = openBranch("Fuchs", 0);
		View appointments = branch.getView().findViewById(R.id.text_free_appointments);
		assertEquals(View.VISIBLE, appointments.getVisibility());
		appointments.performClick();
		// With no signed-in customer, the plain branch page is opened.
		assertEquals("https://termine.optik-fuchs.example/mariahilf", shadowOf(activity).getNextStartedActivity().getDataString());

		PreferenceHelper.setCustomerId(app, "100871");
		PreferenceHelper.setCustomerDateOfBirth(app, "1988-11-03");
		appointments.performClick();
		// Customer 100871 born 1988-11-03 gives 100871-3.11.1988: day and month lose their leading
		// zeros and follow the id after a hyphen, all behind a slash and ?app=.
		assertEquals("https://termine.optik-fuchs.example/mariahilf/?app=100871-3.11.1988", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
