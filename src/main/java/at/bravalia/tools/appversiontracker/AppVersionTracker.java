/*
 * Records the app's installed versionCode in the default shared preferences and answers questions
 * about first use and upgrades. onCreateApp has to run at each app start before the getters are
 * read. It compares the stored current version with the package's installed versionCode and sets
 * the first-use and first-launch-for-build flags that the getters read back. A missing stored
 * version (read as 0) marks the first start ever, and a larger installed code marks an upgrade and
 * moves the old code to the previous slot. The getters fall back to -1 or false when nothing has
 * been stored.
 */
package at.bravalia.tools.appversiontracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Date;

public class AppVersionTracker {

    private static final String PREF_FILE_NAME = "AppVersionTrackingPrefs";
    private static final String CURRENT_APP_VERSION_PREF = "9Y_CURRENT_APP_VERSION_PREF";
    private static final String PREVIOUS_APP_VERSION_PREF = "9Y_PREVIOUS_APP_VERSION_PREF";
    private static final String IS_FIRST_USE_EVER = "9Y_IS_FIRST_USE_EVER";
    private static final String FIRST_USE_EVER_DATE = "9Y_FIRST_USE_EVER_DATE";
    private static final String IS_FIRST_LAUNCH_FOR_BUILD = "9Y_IS_FIRST_LAUNCH_FOR_BUILD";

    /**
     * Every method reads and writes this one store, so onCreateApp's writes are what the getters
     * see.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void onCreateApp(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A missing key reads as 0 here, which the first branch treats as a first start ever.
        int currentVersionCode = prefs.getInt(CURRENT_APP_VERSION_PREF, 0);
        int installedVersionCode = getInstalledVersionCode(context);

        // The first start ever stores the installed version, the first-use time in milliseconds
        // and both first-start flags.
        if (currentVersionCode == 0) {
            // Each put runs its own edit and apply, so the writes are queued separately and are
            // not committed as a single batch.
            prefs.edit().putInt(CURRENT_APP_VERSION_PREF, installedVersionCode).apply();
            prefs.edit().putLong(FIRST_USE_EVER_DATE, new Date().getTime()).apply();
            prefs.edit().putBoolean(IS_FIRST_USE_EVER, true).apply();

            // since this is the first app start ever, it's also the first start for this build
            prefs.edit().putBoolean(IS_FIRST_LAUNCH_FOR_BUILD, true).apply();
        } else if (currentVersionCode < installedVersionCode) {
            // The old current value becomes the previous one.
            int previousVersionCode = prefs.getInt(CURRENT_APP_VERSION_PREF, -1);
            // Example: stored 33 and installed 34 give previous 33 and current 34; until the first
            // upgrade the previous key stays absent.
            prefs.edit().putInt(PREVIOUS_APP_VERSION_PREF, previousVersionCode).apply();
            prefs.edit().putInt(CURRENT_APP_VERSION_PREF, installedVersionCode).apply();

            prefs.edit().putBoolean(IS_FIRST_USE_EVER, false).apply();
            prefs.edit().putBoolean(IS_FIRST_LAUNCH_FOR_BUILD, true).apply();
        } else {
            // this is not the first app start, and not the first start for this build
            prefs.edit().putBoolean(IS_FIRST_USE_EVER, false).apply();
            // A same or lower installed code ends up here, e.g. stored 34 and installed 34, and
            // the stored current version is left unchanged.
            prefs.edit().putBoolean(IS_FIRST_LAUNCH_FOR_BUILD, false).apply();
        }
    }

    /**
     * Looks up this app's own package; if the lookup throws NameNotFoundException, it returns 0
     * instead.
     */
    private static int getInstalledVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int getCurrentBuildNumber(Context context) {
        // Returns -1 only when onCreateApp has never run; otherwise the recorded versionCode.
        return getPrefs(context).getInt(CURRENT_APP_VERSION_PREF, -1);
    }

    /**
     * Returns -1 until onCreateApp has recorded an upgrade.
     */
    public static int getPreviousBuildNumber(Context context) {
        return getPrefs(context).getInt(PREVIOUS_APP_VERSION_PREF, -1);
    }

    /**
     * Set true by the first-ever onCreateApp call and set false by every later call.
     */
    public static boolean isFirstAppStartEver(Context context) {
        return getPrefs(context).getBoolean(IS_FIRST_USE_EVER, false);
    }

    /**
     * Compares year and day-of-year of now and of the stored first-use time, both in the default
     * time zone; e.g. first use at 23:50 and a check at 00:05 the next day gives false.
     */
    public static boolean isFirstDayOfUseEver(Context context) {
        long firstUseInMs = getPrefs(context).getLong(FIRST_USE_EVER_DATE, 0);

        Date firstUseDate = new Date(firstUseInMs);
        Calendar today = Calendar.getInstance();
        Calendar firstUse = Calendar.getInstance();

        today.setTime(new Date());
        firstUse.setTime(firstUseDate);

        return today.get(Calendar.YEAR) == firstUse.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == firstUse.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Set true on the first start ever and on each upgrade, and false on every other start.
     */
    public static boolean isFirstAppStartForBuild(Context context) {
        return getPrefs(context).getBoolean(IS_FIRST_LAUNCH_FOR_BUILD, false);
    }
}
