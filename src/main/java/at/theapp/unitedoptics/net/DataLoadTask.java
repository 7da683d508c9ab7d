/*
 * Downloads a JSON array of affiliate data on a background thread from the URL given to execute,
 * then on the UI thread stores it through DbHelper and records the update date. Before and after
 * the store it reads the favorite affiliate's API endpoint, then saves the new one as the base URL
 * that RestTask later uses. An endpoint that was missing before but is present now leads to a
 * prompt that can open LoginActivity. Callback.onFinished runs last, whether or not any data
 * arrived.
 */
package at.theapp.unitedoptics.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.os.AsyncTask;
import android.util.Log;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.LoginActivity;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class DataLoadTask extends AsyncTask<String, Integer, JSONArray> {

    /**
     * Used for preferences, the database and the dialog, so it must still be a live activity when
     * onPostExecute runs on the UI thread.
     */
    public Activity activity;
    private final Callback callback;

    public DataLoadTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    protected JSONArray doInBackground(String... urls) {

        // Each run makes its own client, which is why the finally block empties its connection
        // pool instead of leaving idle connections behind.
        OkHttpClient client = new OkHttpClient();

        try {
            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();

            Response response = client.newCall(request).execute();
            // The HTTP status is not checked: any body that parses as a JSON array is accepted,
            // and anything else throws, is caught below and ends as null.
            return new JSONArray(response.body().string());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            client.connectionPool().evictAll();
        }

        // Null tells onPostExecute that the download failed, so the stored data is left untouched.
        return null;
    }

    @Override
    protected void onPostExecute(JSONArray response) {

        // An empty array is treated like a failure, so stored data is never replaced by nothing.
        if (response != null && response.length() > 0) {

            // Gives -2 when no favorite is set; the same id is used for both endpoint lookups
            // below, so they compare one affiliate before and after the update.
            int favoriteAffiliateIdBefore = PreferenceHelper.getFavoriteAffiliateId(activity);

            DbHelper dbHelper = DbHelper.getInstance(activity);
            String apiEndPointBefore = dbHelper.getApiEndPoint(favoriteAffiliateIdBefore);

            try {
                dbHelper.updateAffiliateData(response);
                Date date = new Date();
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd");
                // Written only when the update did not throw, in the same dotted year-month-day
                // form as the default in PreferenceHelper.getLastUpdateDate.
                PreferenceHelper.setLastUpdateDate(activity, format.format(date));
            } catch (SQLException e) {
                Log.e("DataLoadTask", "Error updating affiliates", e);
            } catch (JSONException e) {
                Log.e("DataLoadTask", "Error updating affiliates", e);
            }

            // Runs even if the update failed. A null endpoint clears the stored base URL, because
            // SharedPreferences treats putString with null as a removal, and isLoggedIn then
            // returns false.
            String apiEndPoint = dbHelper.getApiEndPoint(favoriteAffiliateIdBefore);
            PreferenceHelper.setAffiliateBaseUrl(activity, apiEndPoint);

            // show a login dialog if the favorite affiliate had no API endpoint before but has one
            // now, and the activity that started the download is still there to show it
            if (apiEndPointBefore == null && apiEndPoint != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // The negative button is the one that opens LoginActivity; the positive button
                // only closes the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getText(R.string.login_caption))
                        .setMessage(activity.getText(R.string.login_dialog_message))
                        .setNegativeButton(activity.getText(R.string.sign_in), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Intent intent = new Intent(activity, LoginActivity.class);
                                activity.startActivity(intent);
                            }
                        })
                        .setPositiveButton(activity.getText(R.string.sign_in_later), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }

        // Reached on every path of this method, including a failed or empty download.
        if (callback != null) {
            callback.onFinished();
        }
    }

    public interface Callback {
        void onFinished();
    }
}
