/*
 * Signs a customer in or out using a customer id and a date of birth. onStart chooses the screen
 * content: with no affiliate base URL stored it hides the form and explains that login is not
 * possible; otherwise it fills the form from the saved credentials and locks it when someone is
 * already signed in. Signing in sends the entered credentials in a GET request for Customer, saves
 * them only on an OK response, registers the device for GCM and closes the screen. Signing out
 * clears the saved credentials and unregisters from GCM.
 */
package at.theapp.unitedoptics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.theapp.unitedoptics.domain.Customer;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.HttpStatus;
import at.theapp.unitedoptics.net.RestTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.util.DateUtil;

import com.google.android.gcm.GCMRegistrar;

public class LoginActivity extends Activity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Derived in onStart from the stored customer id, and it decides whether a tap on tvLogin
     * signs in or signs out.
     */
    private boolean isSignedIn;
    private TextView loginText;
    private LinearLayout loginButton;
    private EditText editCustomerId;
    private EditText editDateOfBirth;
    private TextView tvLogin;
    private TextView infoMessage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginText = (TextView) findViewById(R.id.text_login_text);
        loginButton = (LinearLayout) findViewById(R.id.login_button);
        editCustomerId = (EditText) findViewById(R.id.edit_customer_id);
        editDateOfBirth = (EditText) findViewById(R.id.edit_date_of_birth);
        tvLogin = (TextView) findViewById(R.id.text_login);
        infoMessage = (TextView) findViewById(R.id.info_message);

        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerLoginOrLogout();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A missing or empty base URL hides all input and replaces the text with the
        // login-not-possible message.
        String affiliateBaseUrl = PreferenceHelper.getAffiliateBaseUrl(this.getBaseContext());
        if (affiliateBaseUrl == null || affiliateBaseUrl.length() == 0) {
            // The string resource holds HTML markup, which is rendered as styled text.
            Spanned htmlText = Html.fromHtml(getString(R.string.login_not_possible_text));
            loginText.setText(htmlText);

            loginButton.setVisibility(View.GONE);
            editCustomerId.setVisibility(View.GONE);
            editDateOfBirth.setVisibility(View.GONE);
            infoMessage.setText(R.string.favorite_is_changeable_in_partern_list);
        } else {
            Spanned htmlText = Html.fromHtml(getString(R.string.login_text));
            loginText.setText(htmlText);

            editCustomerId.setVisibility(View.VISIBLE);
            editDateOfBirth.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            infoMessage.setText(R.string.login_data_changeable);

            String customerId = PreferenceHelper.getCustomerId(this);
            editCustomerId.setText(customerId);

            String dateOfBirth = PreferenceHelper.getCustomerDateOfBirth(this);
            // The stored date is in backend format and is converted for display. Signing in
            // converts it back before use.
            String reformattedDateOfBirth = DateUtil.reformatDateForUser(this, dateOfBirth);
            editDateOfBirth.setText(reformattedDateOfBirth);

            // Signed in exactly when a non-empty customer id is stored. In that case both fields
            // are locked and the button offers sign-out.
            isSignedIn = (customerId != null && customerId.length() > 0);
            if (isSignedIn) {
                tvLogin.setText(getText(R.string.sign_out));

                editCustomerId.setEnabled(false);
                editDateOfBirth.setEnabled(false);
            }
        }
    }

    private void triggerLoginOrLogout() {
        if (isSignedIn) {
            // Both stored credentials are set to null, and the form is cleared and unlocked for a
            // new login.
            PreferenceHelper.setCustomerDateOfBirth(this, null);
            PreferenceHelper.setCustomerId(this, null);
            editCustomerId.setText(null);
            editDateOfBirth.setText(null);
            tvLogin.setText(getText(R.string.sign_in));
            isSignedIn = false;
            unregisterFromGcm();

            editCustomerId.setEnabled(true);
            editDateOfBirth.setEnabled(true);
        } else {
            final String customerId = editCustomerId.getText().toString();
            final String tempDateOfBirth = editDateOfBirth.getText().toString();
            // The date typed by the user is converted to backend format. That converted value is
            // both sent as the credential and stored.
            final String dateOfBirth = DateUtil.reformatDateForBackend(this, tempDateOfBirth);

            // The request doubles as the credential check: an OK status means the server accepted
            // this id and date of birth.
            RestTask.Builder builder = new RestTask.Builder(this, Customer.class, HttpMethod.GET);
            builder.setCredentials(customerId, dateOfBirth).setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
                @Override
                public void onPostExecute(HttpStatus status, Object result, Exception exception) {
                    // Credentials are stored only on OK. Any other status shows the error dialog
                    // and leaves the form as it was.
                    if (HttpStatus.OK.equals(status)) {
                        PreferenceHelper.setCustomerDateOfBirth(LoginActivity.this, dateOfBirth);
                        PreferenceHelper.setCustomerId(LoginActivity.this, customerId);

                        registerOnGcm();
                        // Closing the screen follows registration directly, so login completes
                        // even when GCM registration fails.
                        finish();
                    } else {
                        showErrorDialog();
                    }
                }
            }).build().execute();
        }
    }

    /**
     * Verifies that the device and manifest support GCM, then registers only when no registration
     * id exists yet.
     */
    private void registerOnGcm() {
        Log.d(TAG, "registerOnGcm");
        try {
            // Make sure the device has the proper dependencies.
            GCMRegistrar.checkDevice(this);
            // Make sure the manifest was properly set.
            GCMRegistrar.checkManifest(this);

            // Get GCM registration id
            final String regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Register with GCM
                GCMRegistrar.register(this, GCMIntentService.SENDER_ID);
            } else {
                // Device is already registered on GCM
                Log.v(TAG, "Already registered");
            }

            Log.d(TAG, "registerOnGcm done!");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_google_play_services, Toast.LENGTH_LONG).show();
        }
    }

    private void unregisterFromGcm() {
        GCMRegistrar.unregister(this);
    }

    /**
     * The dialog only informs; OK dismisses it and the form stays ready for another attempt.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(this).setTitle(getText(R.string.error)).setMessage(getText(R.string.login_failed_message))
                .setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

}
