/*
 * Builds a reorder email from an earlier lens order. The lens type, date, customer number and
 * order number come in the intent and are used as given, while the user enters delivery type, care
 * product, callback number and comment. onCreate throws if any of these four extras or the email
 * extra is missing, then binds the fields and sends the next button to nextClicked. Only the
 * delivery type is required. The body uses the body_reorder_from_order template and goes out
 * through the base class, which opens the mail composer and finishes the activity.
 */
package at.theapp.unitedoptics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ComposeLenspassOrderEmailActivity extends ComposeEmailBaseActivity {


    public static String EXTRA_LENSTYPE = "EXTRA_LENSTYPE";
    public static String EXTRA_LENSDATE = "EXTRA_LENSDATE";
    public static String EXTRA_CUSTOMERNUMBER = "EXTRA_CUSTOMERNUMBER";
    public static String EXTRA_ORDERNUMBER = "EXTRA_ORDERNUMBER";

    private String mLensTypeString;
    private String mLensDateString;
    private String mCustomerNumberString;
    private String mOrderNumberString;

    private EditText mCareProduct;
    private EditText mDeliveryType;
    private EditText mCallbackNumber;
    private EditText mComment;

    private Button mNextButton;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compose_email_lenspass);

        final Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // Only the presence of each key is checked here, and the values themselves are not
        // validated.
        if (!extras.containsKey(EXTRA_LENSTYPE) || !extras.containsKey(EXTRA_LENSDATE) || !extras.containsKey(EXTRA_CUSTOMERNUMBER) || !extras.containsKey(EXTRA_ORDERNUMBER)) {
            throw new RuntimeException("");
        }
        // These values are read as Serializable and cast to String, so a non-String value under
        // one of these keys throws ClassCastException.
        mLensTypeString = (String) intent.getSerializableExtra(EXTRA_LENSTYPE);
        mLensDateString = (String) intent.getSerializableExtra(EXTRA_LENSDATE);
        mCustomerNumberString = (String) intent.getSerializableExtra(EXTRA_CUSTOMERNUMBER);
        mOrderNumberString = (String) intent.getSerializableExtra(EXTRA_ORDERNUMBER);

        if (!extras.containsKey(EXTRA_EMAIL)) {
            throw new RuntimeException("");
        }
        mEmail = intent.getStringExtra(EXTRA_EMAIL);


        mCareProduct = (EditText)findViewById(R.id.care_product);
        mCallbackNumber = (EditText)findViewById(R.id.callback);
        mComment = (EditText)findViewById(R.id.comment);
        // Unlike the other form, there are no name fields; the customer and order numbers from the
        // intent stand in for them in the body.
        mDeliveryType = (EditText)findViewById(R.id.delivery_type);

        mNextButton = (Button)findViewById(R.id.next_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextClicked();
            }
        });
    }


    @Override
    protected void nextClicked() {

        //check
        if (!checkIfSet(mDeliveryType)) {
            return;
        }

        //create email & open
        String subject = getString(R.string.subject_reorder);
        // Argument order must match the placeholders in body_reorder_from_order; the four intent
        // values go in untrimmed, and the user fields go in trimmed.
        String body = getString(R.string.body_reorder_from_order,
                mCustomerNumberString,
                mOrderNumberString,
                mLensDateString,
                mLensTypeString,
                getTrimmed(mCareProduct),
                getTrimmed(mCallbackNumber),
                getTrimmed(mComment),
                getTrimmed(mDeliveryType)
        );
        openEmailIntent(mEmail, subject, body);
    }


}
