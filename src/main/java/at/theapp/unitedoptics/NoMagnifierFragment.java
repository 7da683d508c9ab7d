/*
 * Inflates a static layout that MainActivity shows when no camera can be opened or the camera has
 * no zoom.
 */
package at.theapp.unitedoptics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class NoMagnifierFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_no_magnifier, container, false);
    }

}
