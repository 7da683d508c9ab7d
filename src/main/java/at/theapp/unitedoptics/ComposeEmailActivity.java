/*
 * Shows a contact form for either a lens reorder or an appointment and turns what the user enters
 * into an email to the address passed in the intent. onCreate requires both the Type and the email
 * extras and binds the form views. For APPOINTMENT it swaps the lens and care-product sections for
 * the concern section. The next button runs nextClicked, which validates required fields, formats
 * subject and body from string resources and hands them to the base class, which opens the mail
 * composer and finishes the activity.
 */
package at.theapp.unitedoptics;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ComposeEmailActivity extends ComposeEmailBaseActivity {


    /**
     * Intent extra key whose value is a serialized Type; onCreate throws when it is absent.
     */
    public static String EXTRA_TYPE = "EXTRA_TYPE";


    private TextView mHeading;
    private TextView mHealineLensType;
    private TextView mHeadlineCareProduct;
    private TextView mHeadlineConcern;

    private LinearLayout mLensTypeLayout;
    private LinearLayout mCareProductLayout;
    private LinearLayout mConcernLayout;

    private EditText mLensType;
    private EditText mCareProduct;
    private EditText mConcern;

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mCallbackNumber;
    private EditText mComment;

    private Button mNextButton;

    /**
     * Set once in onCreate; decides which fields are required and which template the email uses.
     */
    Type mType = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compose_email);

        final Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // Missing extras abort creation with an unchecked exception, so a caller must supply both
        // EXTRA_TYPE and EXTRA_EMAIL.
        if (!extras.containsKey(EXTRA_TYPE)) {
            throw new RuntimeException("");
        }
        mType = (Type) intent.getSerializableExtra(EXTRA_TYPE);

        if (!extras.containsKey(EXTRA_EMAIL)) {
            throw new RuntimeException("");
        }
        mEmail = intent.getStringExtra(EXTRA_EMAIL);


        mHeading = (TextView)findViewById(R.id.headline_text);
        mHealineLensType = (TextView)findViewById(R.id.headline_lens_type);
        mLensTypeLayout = (LinearLayout)findViewById(R.id.lens_type_layout);
        mLensType = (EditText)findViewById(R.id.lens_type);
        mHeadlineCareProduct = (TextView)findViewById(R.id.headline_care_product);
        mCareProductLayout = (LinearLayout)findViewById(R.id.care_product_layout);
        mCareProduct = (EditText)findViewById(R.id.care_product);
        mHeadlineConcern = (TextView)findViewById(R.id.headline_concern);
        mConcernLayout = (LinearLayout)findViewById(R.id.concern_layout);
        mConcern = (EditText)findViewById(R.id.concern);
        mFirstName = (EditText)findViewById(R.id.first_name);
        mLastName = (EditText)findViewById(R.id.last_name);
        mCallbackNumber = (EditText)findViewById(R.id.callback);
        mComment = (EditText)findViewById(R.id.comment);

        mNextButton = (Button)findViewById(R.id.next_button);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextClicked();
            }
        });


        // Only APPOINTMENT changes visibility; the other types keep the defaults from
        // activity_compose_email.
        if (mType == Type.APPOINTMENT) {
            mHeading.setText(R.string.appointment);
            mHealineLensType.setVisibility(View.GONE);
            mLensTypeLayout.setVisibility(View.GONE);
            mHeadlineCareProduct.setVisibility(View.GONE);
            mCareProductLayout.setVisibility(View.GONE);
            mHeadlineConcern.setVisibility(View.VISIBLE);
            mConcernLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void nextClicked() {
        // Validation stops at the first empty required field, so only that field shows an error;
        // e.g. with lens type and first name both empty, just the lens type is marked.
        if (mType == Type.REORDER) {
            if (!checkIfSet(mLensType)) {
                return;
            }
        }
        if (mType == Type.APPOINTMENT) {
            if (!checkIfSet(mConcern)) {
                return;
            }
        }
        // Names are required for every type, while care product, callback number and comment may
        // be empty and go into the body as empty strings.
        if (!checkIfSet(mFirstName)) {
            return;
        }
        if (!checkIfSet(mLastName)) {
            return;
        }


        String subject;
        String body;

        // Any type other than REORDER, including REORDER_FROM_LENSPASS, gets the appointment
        // subject and template.
        if (mType == Type.REORDER) {
            subject = getString(R.string.subject_reorder);
            // Arguments are positional, so their order must match the placeholders in
            // body_reorder.
            body = getString(R.string.body_reorder,
                    getTrimmed(mLensType),
                    getTrimmed(mCareProduct),
                    getTrimmed(mFirstName),
                    getTrimmed(mLastName),
                    getTrimmed(mCallbackNumber),
                    getTrimmed(mComment)
            );
        } else {
            subject = getString(R.string.mail_subject_appointment);
            body = getString(R.string.body_appointment,
                    getTrimmed(mConcern),
                    getTrimmed(mFirstName),
                    getTrimmed(mLastName),
                    getTrimmed(mCallbackNumber),
                    getTrimmed(mComment)
            );
        }
        openEmailIntent(mEmail, subject, body);
    }


}
