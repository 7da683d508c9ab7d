/*
 * Drives the glass-pass screen of the main activity under Robolectric and checks passes made
 * through the form, saved from the back-key prompt, deleted, loaded for a signed-in user and
 * received through a view link. One MainActivity is kept in a field, and every helper acts on
 * whatever screen it shows. openPasses starts it lazily, newPass builds on openPasses, and text,
 * type and click only work once one of them or a test has set it. After each click the main looper
 * is idled, so that dialogs and screen changes are in place before the assertions read them.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;

import at.theapp.unitedoptics.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class GlassPassTest {

	/**
	 * Null until openPasses or a test sets it; every lookup helper dereferences it, so calling one
	 * earlier fails with a NullPointerException.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		// With the first-start flag cleared, no first-start screen is launched over the main
		// activity when a test starts it.
		PreferenceHelper.setFirstStart(RuntimeEnvironment.getApplication(), false);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	private ListView openPasses() throws Exception {
		// Reuses an activity a test has already started, as the backend test does after storing
		// its preferences, and starts one only when there is none.
		if(main == null) {
			main = AppHost.startMain();
		}
		AppHost.tapSatellite(main, MainActivity.MENU_PASS);
		return main.findViewById(R.id.pass_list);
	}

	/**
	 * Casts to TextView, so the id must name a TextView or a subclass; an id that is not in the
	 * current layout fails with a NullPointerException.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly instead of sending key events.
	 */
	private void type(int id, String text) {
		((TextView) main.findViewById(id)).setText(text);
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens row pos of the list and returns the row's text. */
	private String open(ListView list, int pos) {
		// The row text comes from a newly built adapter view rather than from a laid-out child of
		// the list, so it can be read whether or not the row is on screen.
		String row = ((TextView) list.getAdapter().getView(pos, null, list).findViewById(R.id.text)).getText().toString();
		// A null view is passed; the position and id still reach the list's item-click listener.
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
		ShadowLooper.idleMainLooper();
		return row;
	}

	private ListView newPass() throws Exception {
		ListView list = openPasses();
		// The empty-list image must be visible, so newPass expects to begin with no stored passes.
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_empty).getVisibility());
		click(R.id.button_new_pass);
		type(R.id.edit_glas_type, "Lesebrille");
		type(R.id.edit_first_name, "Eva");
		type(R.id.edit_last_name, "Lang");
		type(R.id.edit_date, "03.02.2027");
		// Only right sphere and left addition are filled, and the other eye fields stay blank.
		type(R.id.edit_r_sph, "+1.50");
		type(R.id.edit_l_add, "2.25");
		return list;
	}

	@Test
	public void aNewPassIsSavedListedAndShown() throws Exception {
		newPass();
		((Spinner) main.findViewById(R.id.spinner_type)).setSelection(1);   // lens pass
		click(R.id.button_save);

		ListView list = main.findViewById(R.id.pass_list);
		assertEquals(1, list.getCount());
		// A row holds three lines: pass type, glass type, and "vom" plus the date. Spinner
		// position 1 gives the lens-pass label.
		assertEquals("Linsenpass\nLesebrille\nvom 03.02.2027", open(list, 0));
		assertEquals("Lesebrille", text(R.id.text_type));
		// The name is shown with the last name first.
		assertEquals("Lang Eva", text(R.id.text_name));
		assertEquals("+1.50", text(R.id.text_r_sph));
		assertEquals("2.25", text(R.id.text_l_add));
	}

	@Test
	public void backWithUnsavedChangesOffersToSave() throws Exception {
		newPass();
		// The back key is sent as an ACTION_UP event to a form field, not through onBackPressed,
		// and the save prompt is expected to follow.
		main.findViewById(R.id.edit_first_name).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Speichern?", org.robolectric.Shadows.shadowOf(prompt).getTitle().toString());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // yes
		ShadowLooper.idleMainLooper();

		// One stored pass and one list row show that confirming the prompt both saves and returns
		// to the list.
		assertEquals(1, AppHost.count("glasspass"));
		assertEquals(1, ((ListView) main.findViewById(R.id.pass_list)).getCount());
	}

	@Test
	public void deletingAPassAsksFirstAndRemovesItWithItsEyeRows() throws Exception {
		newPass();
		click(R.id.button_save);
		open(main.findViewById(R.id.pass_list), 0);
		// Delete is reached through the edit form, and the edit field holding the saved glass type
		// shows that the form was filled from the stored pass.
		click(R.id.button_edit);
		assertEquals("Lesebrille", text(R.id.edit_glas_type));
		click(R.id.button_delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Diesen Pass wirklich löschen?", org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals(0, AppHost.count("glasspass"));
		// The eyeDetails count drops to zero along with the pass count, so a pass's eye rows go
		// with it.
		assertEquals(0, AppHost.count("eyeDetails"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.image_empty).getVisibility());
	}

	@Test
	public void signedInTheBackendPassesAreListedAndOpen() throws Exception {
		// The activity starts before the credentials and base URL are stored, and openPasses then
		// reuses it instead of starting another.
		main = AppHost.startMain();
		Context app = RuntimeEnvironment.getApplication();
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setCustomerDateOfBirth(app, "1975-04-12");
		PreferenceHelper.setAffiliateBaseUrl(app, "http://localhost:47311/api/fuchs");
		ListView list = openPasses();
		// The backend list arrives asynchronously, so the test idles until both passes are there
		// before reading any row.
		AppHost.idleUntil(() -> list.getCount() == 2);

		// Row 1 is read without opening it, because opening row 0 next changes the shown screen.
		assertEquals("Linsenpass\nMonatslinsen\nvom 08.09.2026", ((TextView) list.getAdapter()
				.getView(1, null, list).findViewById(R.id.text)).getText().toString());
		assertEquals("Brillenpass\nGleitsichtbrille\nvom 20.05.2026", open(list, 0));
		assertEquals("Berger Anna", text(R.id.text_name));
		assertEquals("-0.50", text(R.id.text_r_cyl));
		assertEquals("85", text(R.id.text_l_axis));
	}

	@Test
	public void aPassFromTheMailLinkIsStoredAndShown() throws Exception {
		// The blank addRight and the left fields left out check that missing values show as empty
		// text.
		String values = "type=Gleitsichtbrille&name=Jörg&surname=Wieser&createDate=11.01.2027&customerId=100871"
				+ "&sphRight=+0.75&cylRight=-0.25&axeRight=170&addRight=&sphLeft=-1.00&axeLeft=5";
		// URLEncoder in ISO-8859-1 turns the whole query into one path segment: "ö" becomes %F6,
		// the literal "+" becomes %2B, "&" becomes %26 and "=" becomes %3D.
		main = AppHost.startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("unitedoptics://pass/" + URLEncoder.encode(values, "ISO-8859-1"))));

		assertEquals(1, AppHost.count("glasspass"));
		assertEquals("Gleitsichtbrille", text(R.id.text_type));
		assertEquals("Wieser Jörg", text(R.id.text_name));
		assertEquals("11.01.2027", text(R.id.text_date));
		assertEquals("+0.75", text(R.id.text_r_sph));
		assertEquals("", text(R.id.text_r_add));
		assertEquals("5", text(R.id.text_l_axis));
		// Once the link has been handled, the activity's intent carries no pass-values string any
		// more.
		assertNull(main.getIntent().getStringExtra("EXTRA_GLASS_PASS_VALUES"));
	}
}
