package at.theapp.unitedoptics;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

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

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try(FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png);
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
