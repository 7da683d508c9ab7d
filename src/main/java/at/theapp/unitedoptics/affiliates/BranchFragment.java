/*
 * Shows one branch's address, contact details and opening hours, all read from a single database
 * row, and wires up its actions: open a map, call, send mail, save as a contact and open an
 * appointment page. onActivityCreated reads the branch name and id from the hosting activity's
 * intent extras, opens the cursor through DbHelper, moves it to the first row and fills the text
 * views. Every click handler and the permission callback read from that same cursor later, so it
 * stays open for the fragment's whole life until onDestroy closes it. On API 23 and up, the call
 * action first asks for the phone permission, and the launcher's callback places the call once it
 * is granted.
 */
package at.theapp.unitedoptics.affiliates;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.preferences.PreferenceHelper;
import at.theapp.unitedoptics.util.ContactUtil;

/**
 * Encapsulates business logic for displaying information of one affiliate's branch
 */
public class BranchFragment extends Fragment {

    private DbHelper db = null;
    /**
     * The one branch row being shown; listeners read its columns at click time rather than keeping
     * copies made while binding.
     */
    private Cursor cursor = null;
    private Activity activity;
    /**
     * Holds the "name" extra, which is reused as the headline, the map label and the contact name
     * and company.
     */
    private String affiliate;
    private static final String CALL_PHONE_PERMISSION = Manifest.permission.CALL_PHONE;

    /**
     * AndroidX requires registerForActivityResult to run before the fragment is created, which is
     * why the launcher is set up in a field initializer rather than in a click handler.
     */
    private ActivityResultLauncher<String> callPhonePermission = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            // Reads the telefon column at grant time, so this relies on the cursor still being
            // open and on its first row.
            ContactUtil.call(activity, cursor.getString(cursor.getColumnIndex("telefon")));
        } else {
            // When the permission is denied, only a short toast appears and no call is made.
            Toast.makeText(getActivity().getApplicationContext(), R.string.permission_toast, Toast.LENGTH_SHORT).show();
        }
    });


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_branche, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up through the activity rather than through this fragment's view, which
        // works because the fragment's view is already attached by this callback.
        activity = getActivity();
        // The hosting intent must carry a String "name" and an int "id"; getInt returns 0 when
        // "id" is absent.
        Bundle b = activity.getIntent().getExtras();
        affiliate = b.getString("name");
        int affiliateId = b.getInt("id");
        TextView tv = (TextView) activity.findViewById(R.id.headline_text);
        tv.setText(affiliate);

        db = DbHelper.getInstance(activity);
        cursor = db.getBrancheCursor(affiliateId);
        // Only the first row of the returned cursor is ever used; later reads by this fragment all
        // assume it is positioned there.
        cursor.moveToFirst();

        bindBranchDetails(cursor);

        Button buttonMap = (Button) activity.findViewById(R.id.button_map);
        buttonMap.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds a query at the branch coordinates with a label, for example latitude
                // "48.2", longitude "16.37" and name "Branch One" give
                // "geo:0,0?q=48.2,16.37(Branch+One)"; a null name falls back to the fixed label
                // "Filliale".
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + cursor.getString(cursor.getColumnIndex("latitude")) + "," + cursor.getString(cursor.getColumnIndex("longitude")) + "(" + ((affiliate != null) ? affiliate.replace(" ", "+") : "Filliale") + ")");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the intent to one maps app package means the resolveActivity check
                // below makes the tap do nothing when that app is missing or the fragment is
                // detached.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (getActivity() != null && mapIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        TextView textCall = (TextView) activity.findViewById(R.id.text_call);
        textCall.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Runtime permissions exist only from API 23, so below that the manifest entry is
                // enough and the call is placed directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), CALL_PHONE_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                        ContactUtil.call(activity, cursor.getString(cursor.getColumnIndex("telefon")));
                    } else {
                        // Shows the system permission dialog; the answer arrives in the
                        // callPhonePermission callback above.
                        callPhonePermission.launch(CALL_PHONE_PERMISSION);
                    }
                } else {
                    ContactUtil.call(activity, cursor.getString(cursor.getColumnIndex("telefon")));
                }
            }
        });

        TextView textMail = (TextView) activity.findViewById(R.id.text_mail);
        textMail.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ContactUtil.composeMail(activity, cursor.getString(cursor.getColumnIndex("email")), getString(R.string.mail_subject_general), null);
            }
        });

        TextView textSaveContacts = (TextView) activity.findViewById(R.id.text_save_contacts);
        textSaveContacts.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                saveAsContact();
            }
        });


        // Unlike the other handlers, the calendar URL is read once here and captured by the
        // listener.
        final String calendarUrl = cursor.getString(cursor.getColumnIndex("calendar_url"));
        TextView textFreeAppointments = (TextView) activity.findViewById(R.id.text_free_appointments);

        textFreeAppointments.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = calendarUrl;
                if(!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + calendarUrl;
                }

                String customerId = PreferenceHelper.getCustomerId(getActivity());
                String customerBirthdate = PreferenceHelper.getCustomerDateOfBirth(getActivity());

                // The query is appended only when both the stored customer id and birthdate exist
                // and the birthdate converts; for id "123" and converted birthdate B, the URL
                // gains "/?app=123-B".
                if(customerId != null && customerBirthdate != null) {
                    customerBirthdate = ContactUtil.toDotSeperatedBirthdate(customerBirthdate);
                    if(customerBirthdate != null) {
                        url += String.format("/?app=%1$s-%2$s", customerId, customerBirthdate);
                    }
                }

                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webIntent);
            }
        });
        // Hiding the entry when the URL is null or empty means its click handler never runs with
        // no URL; the separator line is only made visible here and is otherwise left as the layout
        // sets it.
        if(calendarUrl != null && calendarUrl.length() > 0) {
            textFreeAppointments.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.line_free_appointments).setVisibility(View.VISIBLE);
        } else {
            textFreeAppointments.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_INSERT_OR_EDIT lets the user pick an existing contact or create a new one, prefilled
     * from the current row, with the branch name as both name and company and the opening hours as
     * notes.
     */
    private void saveAsContact() {
        String phone = cursor.getString(cursor.getColumnIndex("telefon"));
        String email = cursor.getString(cursor.getColumnIndex("email"));
        String openingHours = cursor.getString(cursor.getColumnIndex("oeffnungszeiten"));
        String city = cursor.getString(cursor.getColumnIndex("ort"));
        String postalCode = cursor.getString(cursor.getColumnIndex("plz"));
        String street = cursor.getString(cursor.getColumnIndex("strasse"));

        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        intent.putExtra(ContactsContract.Intents.Insert.NAME, affiliate);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, affiliate);

        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);

        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);

        intent.putExtra(ContactsContract.Intents.Insert.NOTES, openingHours);
        // Joins the address parts into two lines, for example "Main St 1", "1010" and "Wien" give
        // "Main St 1\n1010 Wien".
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, street + "\n" + postalCode + " " + city);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);

        startActivity(intent);
        // The toast appears as soon as the contacts screen is started, not after the user saves.
        Toast.makeText(activity, getString(R.string.save_contact_description), Toast.LENGTH_LONG).show();
    }


    /**
     * The parameter shadows the cursor field; it fills the detail views from the current row, and
     * a null column shows as empty text.
     */
    private void bindBranchDetails(Cursor cursor) {

        TextView tv = (TextView) activity.findViewById(R.id.text_address);
        tv.setText(cursor.getString(cursor.getColumnIndex("strasse")));

        tv = (TextView) activity.findViewById(R.id.text_postal_and_city);
        tv.setText(cursor.getString(cursor.getColumnIndex("plz")) + " " + cursor.getString(cursor.getColumnIndex("ort")));

        tv = (TextView) activity.findViewById(R.id.text_phone);
        tv.setText(cursor.getString(cursor.getColumnIndex("telefon")));

        tv = (TextView) activity.findViewById(R.id.text_email);
        tv.setText(cursor.getString(cursor.getColumnIndex("email")));

        tv = (TextView) activity.findViewById(R.id.text_internet);
        tv.setText(cursor.getString(cursor.getColumnIndex("webseite")));
        // LinkMovementMethod lets any link spans in the website text respond to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        tv = (TextView) activity.findViewById(R.id.text_opening_hours);
        tv.setText(cursor.getString(cursor.getColumnIndex("oeffnungszeiten")));
        // A TextView runs a marquee only while selected, so this matters if the layout sets
        // marquee ellipsizing.
        tv.setSelected(true);


    }

    @Override
    public void onDestroy() {
        // Closing the cursor before super ends the row data that the listeners and the permission
        // callback read.
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
