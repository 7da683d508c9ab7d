/*
 * Serves as the info menu: each entry gets a click listener, feedback starts a mail, corporate
 * info, imprint and FAQ replace the current fragment through MainActivity, and login opens
 * LoginActivity.
 */
package at.theapp.unitedoptics.info;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.LoginActivity;
import at.theapp.unitedoptics.MainActivity;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.util.ContactUtil;

public class InfoFragment extends Fragment {
	
	/**
	 * Stored so the click listeners can reach the host activity after onActivityCreated returns.
	 */
	private Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        // Return a View for this fragment
        return inflater.inflate(R.layout.fragment_info, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		activity = getActivity();
		activity.findViewById(R.id.text_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same subject layout as the FAQ screen's feedback link: label, app name, then
				// device model in parentheses.
				String sSubject = getString(R.string.feedback)+" "+getString(R.string.app_name)+" ("+Build.MODEL+")";
				ContactUtil.composeMail(activity, getString(R.string.theapp_info_mail), sSubject, null);
			}
		});
		// The navigation entries cast the host to MainActivity, so this fragment only works inside
		// that activity.
		activity.findViewById(R.id.text_corp_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).replaceFragmentWith(CorpInfoFragment.class);
			}
		});
		activity.findViewById(R.id.text_impressum).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).replaceFragmentWith(ImpressumFragment.class);
			}
		});
		activity.findViewById(R.id.text_faq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).replaceFragmentWith(FaqFragment.class);
			}
		});
		activity.findViewById(R.id.text_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login starts a separate activity instead of swapping fragments, so back returns
				// here.
				Intent intent = new Intent(activity, LoginActivity.class);
				startActivity(intent);
			}
		});
	}
}
