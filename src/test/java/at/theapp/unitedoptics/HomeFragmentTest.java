/*
 * Checks the home screen of the main activity. When nobody is signed in, it shows the main image
 * with no tip area. For a signed-in user it shows a badge count and a pager of tips whose area
 * hides after a period without touch. A further test builds a RestTask directly and expects a
 * request that has credentials but no stored base URL to hand an exception to its listener. Tip
 * texts are gathered from the fragment manager, so only the pages the pager has created so far are
 * seen.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import at.theapp.unitedoptics.domain.Tip;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.RestTask;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHost.startStandIns();
		app = RuntimeEnvironment.getApplication();
		PreferenceHelper.setFirstStart(app, false);
	}

	/** The texts of the tip pages the pager has built so far. */
	private static List<String> tipTexts(MainActivity main) {
		List<String> texts = new ArrayList<String>();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Tip fragments whose view does not exist yet are skipped, because their text view
			// cannot be read.
			if (f instanceof TipFragment && f.getView() != null) {
				texts.add(((TextView) f.getView().findViewById(R.id.text)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Taps 5 pixels right of and below the target's top-left corner, converted to container
	 * coordinates. With the container at window (0,100) and the target at (40,300), the tap lands
	 * at (45,205).
	 */
	private static void touch(View container, View target) {
		int[] c = new int[2], t = new int[2];
		container.getLocationInWindow(c);
		target.getLocationInWindow(t);
		AppHost.tap(container, t[0] - c[0] + 5, t[1] - c[1] + 5);
	}

	@Test
	public void homeShowsTheMainImageAndNoTipsWhenNotSignedIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView image = main.findViewById(R.id.image_main);
		// The image is set asynchronously, so the test waits for a drawable before checking its
		// size.
		AppHost.idleUntil(() -> image.getDrawable() != null);

		assertEquals(320, image.getDrawable().getIntrinsicWidth()); // main_hdpi.png at this density
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.progress_circle).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_tip_container).getVisibility());
		assertTrue(tipTexts(main).isEmpty());
	}

	@Test
	public void signedInUserGetsTipPagesThatHideAfterSevenSecondsWithoutTouch() throws Exception {
		PreferenceHelper.setFavoriteAffiliateId(app, 1);
		PreferenceHelper.setAffiliateBaseUrl(app, "http://localhost:47311/api/fuchs");
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setCustomerDateOfBirth(app, "1975-04-12");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView badge = main.findViewById(R.id.text_badge);
		// A badge reading 3 marks the tips as arrived, and the time taken right after it is the
		// start of the countdown.
		AppHost.idleUntil(() -> "3".contentEquals(badge.getText()));
		long shown = System.currentTimeMillis();

		View container = main.findViewById(R.id.layout_tip_container);
		View indicator = main.findViewById(R.id.indicator);
		ViewPager pager = main.findViewById(R.id.pager);
		AppHost.idleUntil(() -> !tipTexts(main).isEmpty());
		assertTrue(tipTexts(main).contains("Reinigen Sie Ihre Brille mit lauwarmem Wasser und einem Tropfen Spülmittel."));
		// Moving to page 2 makes the pager build that page, so its tip text becomes readable.
		pager.setCurrentItem(2);
		AppHost.idleUntil(() -> tipTexts(main).contains("Lassen Sie Ihre Augen einmal im Jahr kontrollieren."));

		// a touch after 3 s restarts the 7 s countdown
		AppHost.idleUntil(() -> System.currentTimeMillis() - shown > 3000);
		// Just past 3 s the indicator must still be visible.
		assertTrue(indicator.isShown());
		touch(container, pager);
		long touched = System.currentTimeMillis();
		AppHost.idleUntil(() -> !indicator.isShown());
		// The indicator must stay for more than 5.5 s after the touch. An unrestarted countdown
		// would leave only about 4 s (7 minus 3), so this proves the touch restarted it.
		assertTrue(System.currentTimeMillis() - touched > 5500);

		// a touch on the tip icon brings them back
		touch(container, main.findViewById(R.id.iv_tip));
		assertTrue(indicator.isShown());
	}

	@Test
	public void aRequestWithoutAStoredBaseUrlHandsItsErrorToTheListener() throws Exception {
		// A customer id and birth date are stored, but no base URL.
		PreferenceHelper.setCustomerId(app, "100234");
		PreferenceHelper.setCustomerDateOfBirth(app, "1975-04-12");
		// A one-element array lets the lambda hand the exception back to the test.
		Exception[] error = {null};
		new RestTask.Builder(app, Tip[].class, HttpMethod.GET).setCredentialsFromPreferences()
				.setOnPostExecuteListener((status, result, e) -> error[0] = e).build().executeInForeground();
		assertNotNull(error[0]);
	}
}
