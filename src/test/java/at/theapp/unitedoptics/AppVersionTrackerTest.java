/*
 * Checks how AppVersionTracker records app starts and builds. Each onCreateApp call updates the
 * first-start flags and the current and previous build numbers, which the getters then read back.
 * The second test changes the package's versionCode between calls, so that a later start looks
 * like an update. Both tests rely on Robolectric giving each test a fresh application, so the
 * first onCreateApp call in a test counts as the first start ever.
 */
package at.theapp.unitedoptics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import at.bravalia.tools.appversiontracker.AppVersionTracker;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTrackerTest {

	@Test
	public void theFirstStartRecordsTheInstalledBuildAndTheNextStartClearsTheFirstStartFlags() {
		Context context = RuntimeEnvironment.getApplication();
		// Nothing has been recorded before onCreateApp, so the current build reads -1 and the
		// first-day flag is false.
		assertEquals(-1, AppVersionTracker.getCurrentBuildNumber(context));
		assertFalse(AppVersionTracker.isFirstDayOfUseEver(context));

		AppVersionTracker.onCreateApp(context);
		assertTrue(AppVersionTracker.isFirstAppStartEver(context));
		assertTrue(AppVersionTracker.isFirstAppStartForBuild(context));
		assertTrue(AppVersionTracker.isFirstDayOfUseEver(context));
		// 34 is the versionCode that Robolectric's package manager reports for this package before
		// the second test changes it.
		assertEquals(34, AppVersionTracker.getCurrentBuildNumber(context));
		// There is no earlier build, so the previous build stays -1 after the first start.
		assertEquals(-1, AppVersionTracker.getPreviousBuildNumber(context));

		AppVersionTracker.onCreateApp(context);
		assertFalse(AppVersionTracker.isFirstAppStartEver(context));
		assertFalse(AppVersionTracker.isFirstAppStartForBuild(context));
		assertTrue(AppVersionTracker.isFirstDayOfUseEver(context));   // still the same day
		assertEquals(34, AppVersionTracker.getCurrentBuildNumber(context));
		// A repeat start of the same build does not move the current build into previous, which
		// changes only when the versionCode differs.
		assertEquals(-1, AppVersionTracker.getPreviousBuildNumber(context));
	}

	@Test
	public void anUpdateKeepsThePreviousBuildAndCountsAsTheFirstStartForTheNewBuild() {
		Context context = RuntimeEnvironment.getApplication();
		AppVersionTracker.onCreateApp(context);
		// Changes the versionCode that the shadowed package manager reports, so the next
		// onCreateApp sees build 35 as an update from 34.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 35;

		AppVersionTracker.onCreateApp(context);
		assertEquals(35, AppVersionTracker.getCurrentBuildNumber(context));
		assertEquals(34, AppVersionTracker.getPreviousBuildNumber(context));
		assertTrue(AppVersionTracker.isFirstAppStartForBuild(context));
		assertFalse(AppVersionTracker.isFirstAppStartEver(context));

		AppVersionTracker.onCreateApp(context);
		assertFalse(AppVersionTracker.isFirstAppStartForBuild(context));
		// A second start of build 35 keeps previous at 34, because previous holds the last
		// different build, not the last start.
		assertEquals(34, AppVersionTracker.getPreviousBuildNumber(context));
	}
}
