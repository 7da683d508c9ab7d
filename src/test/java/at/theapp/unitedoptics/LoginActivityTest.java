package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import at.theapp.unitedoptics.preferences.PreferenceHelper;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private static final String FUCHS = "http://localhost:47311/api/fuchs";

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
	}

	private LoginActivity loginWith(String customerId, String dateOfBirth) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.edit_customer_id)).setText(customerId);
		((EditText) activity.findViewById(R.id.edit_date_of_birth)).setText(dateOfBirth);
		activity.findViewById(R.id.text_login).performClick();
		return activity;
	}

	@Test
	public void goodCredentialsAreStoredAndThePushTokenReachesTheBackend() throws Exception {
		PreferenceHelper.setAffiliateBaseUrl(org.robolectric.RuntimeEnvironment.getApplication(), FUCHS);
		LoginActivity activity = loginWith("100871", "03.11.1988");
		AppHost.idleUntil(activity::isFinishing);

		assertEquals("100871", PreferenceHelper.getCustomerId(activity));
		assertEquals("1988-11-03", PreferenceHelper.getCustomerDateOfBirth(activity));
		AppHost.deliverStartedServices();
		AppHost.idleUntil(() -> StubServer.pushTokenOf("100871") != null);
	}
}
