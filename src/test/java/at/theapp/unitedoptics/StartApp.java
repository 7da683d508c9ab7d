package at.theapp.unitedoptics;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (mvn -q test-compile exec:java): runs the app under Robolectric, its host here,
 * through StartRun, and exits, since Robolectric leaves non-daemon threads behind.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(StartRun.class);
		for(Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
