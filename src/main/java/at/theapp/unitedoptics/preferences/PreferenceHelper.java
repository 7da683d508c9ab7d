/*
 * Static getters and setters over two private SharedPreferences files. PREFS_UNITEDOPTICS holds
 * update timestamps, the first-start flag, the calendar choice, customer credentials, the
 * affiliate base URL and the push-token flag; PREFS_BRANCH holds the favorite affiliate and branch
 * ids. Each getter returns a fixed default when its key is absent. Most setters use commit, which
 * writes synchronously, while the push-token and favorite setters use apply, which writes to disk
 * in the background. isLoggedIn combines the stored customer id and base URL that RestTask relies
 * on.
 */
package at.theapp.unitedoptics.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {

    /**
     * These file names and the key strings below locate data already stored on devices, so
     * renaming any of them makes the old values unreadable.
     */
    public static final String PREFS_UNITEDOPTICS = "PREFS_UNITEDOPTICS";
    public static final String PREFS_BRANCH = "BRANCH_PREFS";

    public static final String PREF_LAST_DATA_UPDATE = "PREF_LAST_DATA_UPDATE";
    public static final String PREF_LAST_PASS_UPDATE = "PREF_LAST_PASS_UPDATE";
    public static final String PREF_LAST_SERVICE_UPDATE = "PREF_LAST_SERVICE_UPDATE";
    public static final String PREF_LAST_TIMER_UPDATE = "PREF_LAST_TIMER_UPDATE";
    public static final String PREF_FIRST_START = "PREF_FIRST_START";
    public static final String PREF_DEFAULT_CALENDAR = "PREF_DEFAULT_CALENDAR";
    public static final String PREF_CUSTOMER_ID = "PREF_CUSTOMER_ID";
    public static final String PREF_CUSTOMER_DATE_OF_BIRTH = "PREF_CUSTOMER_DATE_OF_BIRTH";
    public static final String PREF_AFFILIATE_BASE_URL = "PREF_AFFILIATE_BASE_URL";
    public static final String PREF_REREGISTERED_PUSH_TOKEN = "PREF_REREGISTERED_PUSH_TOKEN";
    public static final String PREF_FAV_AFFILIATE_ID = "favAffiliateId";
    public static final String PREF_FAV_BRANCH_ID = "favBranchId";

    /**
     * MODE_PRIVATE restricts each file to this app.
     */
    private static SharedPreferences getPrefs(String prefsName, Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static String getLastUpdateDate(Context context) {
        // The default has the same form that DataLoadTask writes, so callers can parse both cases
        // alike.
        return getPrefs(PREFS_UNITEDOPTICS, context).getString(PREF_LAST_DATA_UPDATE, "2012.01.01");
    }

    public static void setLastUpdateDate(Context context, String date) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        // A null date removes the key, so the next read returns the default again.
        if (date != null) {
            editor.putString(PREF_LAST_DATA_UPDATE, date);
        } else {
            editor.remove(PREF_LAST_DATA_UPDATE);
        }
        editor.commit();
    }

    /**
     * Zero marks that no pass update has been stored yet; the same holds for the service and timer
     * values below.
     */
    public static long getLastPassUpdateDate(Context context) {
        return getPrefs(PREFS_UNITEDOPTICS, context).getLong(PREF_LAST_PASS_UPDATE, 0);
    }

    public static void setLastPassUpdateDate(Context context, long date) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putLong(PREF_LAST_PASS_UPDATE, date);
        editor.commit();
    }

    public static long getLastServiceUpdateDate(Context context) {
        return getPrefs(PREFS_UNITEDOPTICS, context).getLong(PREF_LAST_SERVICE_UPDATE, 0);
    }

    public static void setLastServiceUpdateDate(Context context, long date) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putLong(PREF_LAST_SERVICE_UPDATE, date);
        editor.commit();
    }

    public static long getLastTimerUpdateDate(Context context) {
        return getPrefs(PREFS_UNITEDOPTICS, context).getLong(PREF_LAST_TIMER_UPDATE, 0);
    }

    public static void setLastTimerUpdateDate(Context context, long date) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putLong(PREF_LAST_TIMER_UPDATE, date);
        editor.commit();
    }

    public static boolean isFirstStart(Context context) {
        // True until setFirstStart stores false.
        return getPrefs(PREFS_UNITEDOPTICS, context).getBoolean(PREF_FIRST_START, true);
    }

    public static void setFirstStart(Context context, boolean firstStart) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putBoolean(PREF_FIRST_START, firstStart);
        editor.commit();
    }

    public static int getDefaultCalendar(Context context) {
        // -1 stands for "no calendar chosen".
        return getPrefs(PREFS_UNITEDOPTICS, context).getInt(PREF_DEFAULT_CALENDAR, -1);
    }

    public static void setDefaultCalendar(Context context, int id) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putInt(PREF_DEFAULT_CALENDAR, id);
        editor.commit();
    }

    public static String getCustomerId(Context context) {
        // Null until a customer id has been stored; setCredentialsFromPreferences passes it on as
        // is.
        return getPrefs(PREFS_UNITEDOPTICS, context).getString(PREF_CUSTOMER_ID, null);
    }

    public static void setCustomerId(Context context, String customerId) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putString(PREF_CUSTOMER_ID, customerId);
        editor.commit();
    }

    public static boolean getReregisteredPushToken(Context context) {
        return getPrefs(PREFS_UNITEDOPTICS, context).getBoolean(PREF_REREGISTERED_PUSH_TOKEN, false);
    }

    public static void setReregisteredPushToken(Context context, boolean reregistered) {
        // Unlike the setters above, this uses apply. The in-memory value changes at once, but the
        // disk write happens later.
        getPrefs(PREFS_UNITEDOPTICS, context).edit().putBoolean(PREF_REREGISTERED_PUSH_TOKEN, reregistered).apply();
    }

    public static String getCustomerDateOfBirth(Context context) {
        return getPrefs(PREFS_UNITEDOPTICS, context).getString(PREF_CUSTOMER_DATE_OF_BIRTH, null);
    }

    public static void setCustomerDateOfBirth(Context context, String dateOfBirth) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putString(PREF_CUSTOMER_DATE_OF_BIRTH, dateOfBirth);
        editor.commit();
    }

    public static String getAffiliateBaseUrl(Context context) {
        return getPrefs(PREFS_UNITEDOPTICS, context).getString(PREF_AFFILIATE_BASE_URL, null);
    }

    public static void setAffiliateBaseUrl(Context context, String baseUrl) {
        SharedPreferences.Editor editor = getPrefs(PREFS_UNITEDOPTICS, context).edit();
        editor.putString(PREF_AFFILIATE_BASE_URL, baseUrl);
        editor.commit();
    }

    public static boolean isLoggedIn(Context context) {
        String customerId = PreferenceHelper.getCustomerId(context);
        String baseUrl = PreferenceHelper.getAffiliateBaseUrl(context);
        // Both values must be non-null and non-empty; an empty id string or a base URL cleared by
        // DataLoadTask makes the result false.
        return customerId != null && customerId.length() > 0 && baseUrl != null && baseUrl.length() > 0;
    }

    /** Returns the id of the user's favorite affiliate, or -2 if no favorite affiliate has been set. **/
    public static int getFavoriteAffiliateId(Context context) {
        // Read from PREFS_BRANCH, not from the main preferences file.
        return getPrefs(PreferenceHelper.PREFS_BRANCH, context).getInt(PREF_FAV_AFFILIATE_ID, -2);
    }

    public static void setFavoriteAffiliateId(Context context, int id) {
        // Written with apply, so a read in the same process right after this sees the new id even
        // before the disk write finishes.
        getPrefs(PreferenceHelper.PREFS_BRANCH, context).edit().putInt(PREF_FAV_AFFILIATE_ID, id).apply();
    }

    /** Returns the id of the user's favorite branch, or -2 if no favorite branch has been set. **/
    public static int getFavoriteBranchId(Context context) {
        // Shares the PREFS_BRANCH file and the -2 default with the favorite affiliate id.
        return getPrefs(PreferenceHelper.PREFS_BRANCH, context).getInt(PREF_FAV_BRANCH_ID, -2);
    }

    public static void setFavoriteBranchId(Context context, int id) {
        getPrefs(PreferenceHelper.PREFS_BRANCH, context).edit().putInt(PREF_FAV_BRANCH_ID, id).apply();
    }

}
