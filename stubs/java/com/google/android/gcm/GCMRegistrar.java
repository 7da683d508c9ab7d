/*
 * Stand-in for the GCM client library (com.google.android.gcm), which no registry serves: a small
 * working replacement of the members this app calls. It also plays the device's part of push:
 * register issues a new random token, stores it and hands it to the app's GCMIntentService.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

public final class GCMRegistrar {

	private static final String TAG = "GCMRegistrar";

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		Log.d(TAG, "checkDevice: " + context.getPackageName());
	}

	/**
	 * The app's GCMIntentService must be declared in its manifest.
	 */
	public static void checkManifest(Context context) {
		String service = serviceClassName(context);
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Service " + service + " is not declared in the manifest");
		}
	}

	/**
	 * "" until registered.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
		Log.d(TAG, "register for senders " + Arrays.toString(senderIds));
		context.startService(serviceIntent(context, ACTION_REGISTRATION)
				.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/**
	 * Clears the stored id; the service gets the old id in the "unregistered" extra.
	 */
	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		preferences(context).edit().remove(PROPERTY_REG_ID).apply();
		context.startService(serviceIntent(context, ACTION_REGISTRATION)
				.putExtra(EXTRA_UNREGISTERED, regId));
	}

	static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, serviceClassName(context));
	}

	private static String serviceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
