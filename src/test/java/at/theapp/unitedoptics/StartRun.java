package at.theapp.unitedoptics;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: the server and calendar stand-ins, MainActivity launched as on a
 * fresh install, the partner data load, and a screenshot of the screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

	@Test
	public void start() throws Exception {
		AppHost.startStandIns();
		MainActivity activity = AppHost.startMain();

		System.out.println("Screenshot: " + AppHost.screenshot(activity, "start-screen"));
		System.out.println("Loaded into the database: " + AppHost.count("affiliates") + " partners, "
				+ AppHost.count("branches") + " branches");
		Cursor partners = DbHelper.getInstance(activity).getAffilateCursor(null);
		while(partners.moveToNext()) {
			System.out.println("  " + partners.getString(partners.getColumnIndex("name")));
		}
		partners.close();
		System.out.println("Next screen: " + org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity());
	}
}
