/*
 * Drives the e-mail forms through Robolectric: ComposeEmailActivity with its APPOINTMENT and
 * REORDER types, and ComposeLenspassOrderEmailActivity. Each test opens a form with extras and the
 * shop address, fills fields, clicks next and reads the activity that was started. A null result
 * together with an error on a field means validation stopped the send. A non-null result must be
 * an ACTION_SEND mail to the shop with the expected subject and a body whose lines follow a fixed
 * order, and the form must be finishing.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.theapp.unitedoptics.ComposeEmailBaseActivity.Type;

@RunWith(RobolectricTestRunner.class)
public class ComposeEmailTest {

	private static final String SHOP = "mariahilf@optik-fuchs.example";

	/**
	 * Registers a mail app for ACTION_SEND of type message/rfc822 before each test, so the package
	 * manager resolves that intent to an activity.
	 */
	@Before
	public void installMailClient() {
		ResolveInfo mailClient = new ResolveInfo();
		mailClient.activityInfo = new ActivityInfo();
		mailClient.activityInfo.packageName = "com.example.mail";
		mailClient.activityInfo.name = "com.example.mail.Compose";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailClient);
	}

	private static <T extends Activity> T open(Class<T> form, Intent extras) {
		// EXTRA_EMAIL is put after the caller's extras, so it overrides any EXTRA_EMAIL they carry
		// and every form mails SHOP.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), form).putExtras(extras)
				.putExtra(ComposeEmailBaseActivity.EXTRA_EMAIL, SHOP);
		return Robolectric.buildActivity(form, intent).setup().get();
	}

	private static EditText field(Activity form, int id) {
		return (EditText) form.findViewById(id);
	}

	private static void fill(Activity form, int id, String text) {
		field(form, id).setText(text);
	}

	/** Clicks next; returns the mail the form sent, or null. */
	private static Intent next(Activity form) {
		form.findViewById(R.id.next_button).performClick();
		// getNextStartedActivity returns null when the click started nothing, and the tests take
		// that to mean the form refused to send.
		return shadowOf(form).getNextStartedActivity();
	}

	private static void assertMarkedMissing(Activity form, int id) {
		// String.valueOf turns a null error into "null", so a field without an error fails the
		// comparison instead of throwing.
		assertEquals(form.getString(R.string.error_missing), String.valueOf(field(form, id).getError()));
	}

	private static void assertMail(Activity form, Intent mail, int subject, String body) {
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { SHOP }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(form.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(body, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(form.isFinishing());
	}

	@Test
	public void appointmentNeedsConcernAndNamesAndMailsThemInOrder() {
		ComposeEmailActivity form = open(ComposeEmailActivity.class,
				new Intent().putExtra(ComposeEmailActivity.EXTRA_TYPE, Type.APPOINTMENT));

		fill(form, R.id.first_name, "Anna");
		// Only the first name is set, so the send is refused and the concern field carries the
		// missing error.
		assertNull(next(form));
		assertMarkedMissing(form, R.id.concern);

		fill(form, R.id.concern, "Sehtest");
		// A last name made only of blanks still counts as missing.
		fill(form, R.id.last_name, "   ");
		assertNull(next(form));
		// The concern error from the previous attempt is gone once the concern is filled in.
		assertNull(field(form, R.id.concern).getError());
		assertMarkedMissing(form, R.id.last_name);
		assertFalse(form.isFinishing());

		// The surrounding blanks are dropped in the mail, where " Berger " appears as "Berger".
		fill(form, R.id.last_name, " Berger ");
		fill(form, R.id.callback, "0664 1234567");
		fill(form, R.id.comment, "vormittags");
		// The body lines run concern, first name, last name, callback number and comment, whatever
		// order the fields were filled in.
		assertMail(form, next(form), R.string.mail_subject_appointment,
				"Anliegen: Sehtest\nVorname: Anna\nNachname: Berger\nRückrufnummer: 0664 1234567\nKommentar: vormittags");
	}

	@Test
	public void reorderNeedsLensTypeAndNamesButNotConcern() {
		ComposeEmailActivity form = open(ComposeEmailActivity.class,
				new Intent().putExtra(ComposeEmailActivity.EXTRA_TYPE, Type.REORDER));

		fill(form, R.id.first_name, "Anna");
		fill(form, R.id.last_name, "Berger");
		assertNull(next(form));
		// REORDER demands a lens type, while concern is never filled in here and is not demanded.
		assertMarkedMissing(form, R.id.lens_type);

		fill(form, R.id.lens_type, "Monatslinse");
		fill(form, R.id.care_product, "All-in-One");
		fill(form, R.id.callback, "0664 1234567");
		// The comment was left empty, yet its line is still written as "Kommentar: " with nothing
		// after it.
		assertMail(form, next(form), R.string.subject_reorder,
				"Linsentyp: Monatslinse\nPflegemittel: All-in-One\nVorname: Anna\nNachname: Berger\nRückrufnummer: 0664 1234567\nKommentar: ");
	}

	@Test
	public void lensPassOrderNeedsDeliveryAndMailsThePassValuesInOrder() {
		// The pass values arrive as extras rather than typed fields, and they open the mail body.
		ComposeLenspassOrderEmailActivity form = open(ComposeLenspassOrderEmailActivity.class, new Intent()
				.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_LENSTYPE, "Tageslinse")
				.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_LENSDATE, "20.05.2026")
				.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_CUSTOMERNUMBER, "100234")
				.putExtra(ComposeLenspassOrderEmailActivity.EXTRA_ORDERNUMBER, "A-260520-17"));

		fill(form, R.id.care_product, "Kochsalz");
		assertNull(next(form));
		assertMarkedMissing(form, R.id.delivery_type);

		fill(form, R.id.delivery_type, "Abholung");
		fill(form, R.id.comment, "danke");
		// Order of the body: customer number, order number, lens date, lens type, care product,
		// callback, comment, and delivery last. The empty callback still gets its line.
		assertMail(form, next(form), R.string.subject_reorder,
				"Kundennummer: 100234\nAuftragsnummer: A-260520-17\nLinsen vom: 20.05.2026\nLinsentyp: Tageslinse\n"
						+ "Pflegemittel: Kochsalz\nRückrufnummer: \nKommentar: danke\nZustellung: Abholung");
	}
}
