/*
 * Stand-in for Firebase Crashlytics, which is not rebuilt here: keeps the collection flag and
 * logs it; no reports are sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";
	private static FirebaseCrashlytics instance;

	private boolean collectionEnabled = false;

	private FirebaseCrashlytics() {
	}

	public static synchronized FirebaseCrashlytics getInstance() {
		if (instance == null)
			instance = new FirebaseCrashlytics();
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		collectionEnabled = enabled;
		Log.i(TAG, "collection enabled: " + collectionEnabled);
	}
}
