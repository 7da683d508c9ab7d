package at.theapp.unitedoptics.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import at.theapp.unitedoptics.R;

/**
 * Static imprint page whose content comes entirely from its layout.
 */
public class ImpressumFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Return a View for this fragment
		return inflater.inflate(R.layout.fragment_impressum, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
}
