package at.theapp.unitedoptics;

import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.calendar.CalendarProviderStub;
import stubs.server.StubServer;

/**
 * What the device and the servers give the app, for the start and the tests: the server stand-in,
 * the calendar stand-in and a fresh database, plus waiting for the app's background work.
 */
public class AppHost {

	public static void startStandIns() throws Exception {
		StubServer.start();
		Robolectric.setupContentProvider(CalendarProviderStub.class, CalendarContract.AUTHORITY);
		// DbHelper keeps one instance per process; each Robolectric run has a new database
		Field instance = DbHelper.class.getDeclaredField("uniqueInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper until the condition holds, while AsyncTasks work in the background. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while(true) {
			ShadowLooper.idleMainLooper();
			if(condition.getAsBoolean()) {
				return;
			}
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			Thread.sleep(20);
		}
	}

	public static int count(String table) {
		Cursor c = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getQueryDb()
				.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** The device's part of push: runs the services the app started, GCMIntentService among them. */
	public static void deliverStartedServices() {
		Intent intent;
		while((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
		}
	}
}
