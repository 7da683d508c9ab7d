/*
 * Shows the text passed under ARG_TEXT in the fragment_tip layout, set in onActivityCreated after
 * onCreateView has built the view.
 */
package at.theapp.unitedoptics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class TipFragment extends Fragment {

	public static final String ARG_TEXT = "ARG_TEXT";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tip, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The fragment needs arguments containing ARG_TEXT before it is shown, since
		// getArguments() is null when none were set.
		String text = getArguments().getString(ARG_TEXT);
		TextView textView = (TextView) getView().findViewById(R.id.text);
		textView.setText(text);
	}
}
