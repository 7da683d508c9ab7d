/*
 * Supplies the home screen's tip pager with pages, one new TipFragment per tip that carries only
 * the tip's text as argument. Only the current page is resumed. getItem and getCount both read the
 * same array kept as given, so positions run from 0 to length minus 1.
 */
package at.theapp.unitedoptics;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import at.theapp.unitedoptics.domain.Tip;

/**
 * Pager adapter for the home screen's tips: one TipFragment page per tip.
 */
public class TipsAdapter extends FragmentStatePagerAdapter {

	private Tip[] tips;

	public TipsAdapter(FragmentActivity activity, Tip[] tips) {
		super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.tips = tips;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putString(TipFragment.ARG_TEXT, tips[position].getText());

		TipFragment fragment = new TipFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public int getCount() {
		return tips.length;
	}
}
