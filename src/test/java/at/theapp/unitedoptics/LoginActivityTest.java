/*
 * Checks LoginActivity against a local backend. Good credentials are stored and a push token
 * reaches the server, while a refusal shows the error dialog and stores nothing. The form is
 * hidden when no base URL is stored, and a signed-in user can log out. loginWith builds the
 * activity, fills both fields and clicks text_login, which acts as login or logout depending on
 * what is stored. A login ends asynchronously, so callers idle until an outcome is visible, while
 * logout is checked right after the click.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import at.theapp.unitedoptics.preferences.PreferenceHelper;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	/**
	 * Stored as the affiliate base URL in every test except the one expecting a hidden form.
	 */
	private static final String FUCHS = "http://localhost:47311/api/fuchs";

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
	}

	private LoginActivity loginWith(String customerId, String dateOfBirth) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edit_customer_id)).setText(customerId);
		((EditText) activity.findViewById(R.id.edit_date_of_birth)).setText(dateOfBirth);
		// The click returns before the backend answers; callers wait for the activity to finish or
		// for a dialog.
		activity.findViewById(R.id.text_login).performClick();
		return activity;
	}

	@Test
	public void goodCredentialsAreStoredAndThePushTokenReachesTheBackend() throws Exception {
		PreferenceHelper.setAffiliateBaseUrl(org.robolectric.RuntimeEnvironment.getApplication(), FUCHS);
		LoginActivity activity = loginWith("100871", "03.11.1988");
		AppHost.idleUntil(activity::isFinishing);

		assertEquals("100871", PreferenceHelper.getCustomerId(activity));
		// A birth date entered as day.month.year is stored as year-month-day, so 03.11.1988
		// becomes 1988-11-03.
		assertEquals("1988-11-03", PreferenceHelper.getCustomerDateOfBirth(activity));
		// Runs the services the login started, so the push registration is sent; the test then
		// waits until the server holds a token for this customer.
		AppHost.deliverStartedServices();
		AppHost.idleUntil(() -> StubServer.pushTokenOf("100871") != null);
	}

	@Test
	public void aRefusalShowsTheErrorDialogAndStoresNothing() throws Exception {
		PreferenceHelper.setAffiliateBaseUrl(RuntimeEnvironment.getApplication(), FUCHS);
		LoginActivity activity = loginWith("100234", "12.04.1976"); // born 12.04.1975
		AppHost.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.login_failed_message), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		assertNull(PreferenceHelper.getCustomerId(activity));
		assertNull(PreferenceHelper.getCustomerDateOfBirth(activity));
		assertNull(shadowOf(activity.getApplication()).getNextStartedService()); // no push registration
	}

	@Test
	public void withoutPartnerEndpointTheFormIsHidden() {
		// No base URL is stored in this test.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.edit_customer_id).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.edit_date_of_birth).getVisibility());
	}

	@Test
	public void logoutOfASignedInUserClearsTheCredentialsAndUnregisters() {
		PreferenceHelper.setAffiliateBaseUrl(RuntimeEnvironment.getApplication(), FUCHS);
		PreferenceHelper.setCustomerId(RuntimeEnvironment.getApplication(), "100871");
		PreferenceHelper.setCustomerDateOfBirth(RuntimeEnvironment.getApplication(), "1988-11-03");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText customerId = activity.findViewById(R.id.edit_customer_id);
		assertEquals("100871", customerId.getText().toString());
		// The stored date is shown back in day.month.year form, and the id field is disabled while
		// a user is signed in.
		assertEquals("03.11.1988", ((EditText) activity.findViewById(R.id.edit_date_of_birth)).getText().toString());
		assertFalse(customerId.isEnabled());

		// For a signed-in user the same button logs out, and the assertions that follow expect it
		// to be done without idling.
		activity.findViewById(R.id.text_login).performClick();
		assertNull(PreferenceHelper.getCustomerId(activity));
		assertNull(PreferenceHelper.getCustomerDateOfBirth(activity));
		assertTrue(customerId.isEnabled());
		Intent unregister = shadowOf(activity.getApplication()).getNextStartedService();
		// The started service intent must carry an "unregistered" string extra.
		assertNotNull(unregister.getStringExtra("unregistered"));
	}
}
