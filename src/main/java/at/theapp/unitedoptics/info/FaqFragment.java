/*
 * Shows the FAQ text, rendered from an HTML string resource, and lets the user start a feedback
 * mail to the app's info address.
 */
package at.theapp.unitedoptics.info;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.util.ContactUtil;

public class FaqFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_faq, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Final so the click listener below can capture it.
		final Activity activity = getActivity();

		// Set faq text
		((TextView)activity.findViewById(R.id.text_text)).setText(Html.fromHtml(getString(R.string.faqs_text)));

		// Set mailer
		activity.findViewById(R.id.faq_text_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Subject reads feedback label, app name and the device model in parentheses, so
				// replies show which device sent them.
				String sSubject = getString(R.string.feedback)+" "+getString(R.string.app_name)+" ("+Build.MODEL+")";
				ContactUtil.composeMail(activity, getString(R.string.theapp_info_mail), sSubject, null);
			}
		});
	}
}
