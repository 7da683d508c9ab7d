/*
 * Base for the email form activities: a subclass fills mEmail, validates fields with checkIfSet,
 * builds text with getTrimmed and passes it to openEmailIntent, which calls
 * ContactUtil.composeMail and then finishes the activity.
 */
package at.theapp.unitedoptics;

import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import at.theapp.unitedoptics.util.ContactUtil;

public abstract class ComposeEmailBaseActivity extends FragmentActivity {

    public static final String EXTRA_EMAIL = "EXTRA_EMAIL";

    protected String mEmail;

    protected abstract void nextClicked();

    public enum Type {
        REORDER,
        REORDER_FROM_LENSPASS,
        APPOINTMENT
    }



    protected void openEmailIntent(String email, String subject, String message) {
        ContactUtil.composeMail(this, email, subject, message);
        finish();
    }


    protected String getTrimmed(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * Whitespace-only text counts as missing, and a successful check clears any earlier error.
     */
    protected boolean checkIfSet(EditText editText) {
        String text = getTrimmed(editText);
        if (text.isEmpty()) {
            editText.setError(getString(R.string.error_missing));
            return false;
        }
        editText.setError(null);
        return true;
    }

}
