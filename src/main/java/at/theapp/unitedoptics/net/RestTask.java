/*
 * Runs one request against an affiliate base URL and maps the JSON reply, using Jackson, into the
 * class the caller asked for. A Builder collects the context, result class, method, credentials,
 * optional body and listener. Its build falls back to the base URL stored in PreferenceHelper, and
 * the constructor picks the endpoint parameter from the result class and method. The request runs
 * either as an AsyncTask, with doInBackground followed by onPostExecute on the UI thread, or on
 * the calling thread through executeInForeground, and both go through _execute. The listener
 * receives an HttpStatus, the mapped object or null, and any exception that was caught.
 */
package at.theapp.unitedoptics.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import at.theapp.unitedoptics.domain.Appointment;
import at.theapp.unitedoptics.domain.Customer;
import at.theapp.unitedoptics.domain.Pass;
import at.theapp.unitedoptics.domain.Timer;
import at.theapp.unitedoptics.domain.Tip;
import at.theapp.unitedoptics.domain.Tracking;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RestTask extends AsyncTask<Void, Integer, Object> {

    private static final String TAG = "RestTask";
    /**
     * Built on first use and kept for the whole process, so the context passed on that first call
     * decides the version part.
     */
    private static String userAgent;

    private static final String LOGIN = "login";
    private static final String UPDATE_USER = "updateUser";
    private static final String TIMER = "timer";
    private static final String APPOINTMENT = "appointment";
    private static final String PASS = "pass";
    private static final String TRACKING = "tracking";
    private static final String TIP = "tip";

    private Context context;
    private String customerId = null;
    private String birthDate = null;
    private Class<?> requestType = null;
    private HttpMethod requestMethod = null;
    private String queryParameter = null;
    private Object sendObject = null;
    private OnPostExecuteListener onPostExecuteListener = null;
    private String baseUrl;

    /**
     * Stays null for a result class not matched in the constructor, and then appears as "null" in
     * the query string.
     */
    private String requestParameter = null;
    /**
     * Remains null when the call itself threw before any response arrived.
     */
    private HttpStatus httpStatus;
    private Exception backgroundTaskException;

    private RestTask(Builder builder) {
        this.context = builder.context;
        this.customerId = builder.customerId;
        this.birthDate = builder.birthDate;
        this.queryParameter = builder.queryParameter;
        this.sendObject = builder.sendObject;
        this.onPostExecuteListener = builder.onPostExecuteListener;
        this.requestType = builder.requestType;
        this.requestMethod = builder.requestMethod;
        this.baseUrl = builder.baseUrl;

        // decide request parameter
        if (requestType == Customer.class && HttpMethod.GET.equals(requestMethod)) {
            requestParameter = LOGIN;
        } else if (requestType == Customer.class && HttpMethod.POST.equals(requestMethod)) {
            requestParameter = UPDATE_USER;
        } else if (requestType == Timer[].class) {
            requestParameter = TIMER;
        } else if (requestType == Appointment[].class) {
            requestParameter = APPOINTMENT;
        } else if (requestType == Pass[].class) {
            requestParameter = PASS;
        } else if (requestType == Tracking[].class) {
            requestParameter = TRACKING;
        } else if (requestType == Tip[].class) {
            requestParameter = TIP;
        }
    }

    @Override
    protected Object doInBackground(Void... voids) {
        return _execute();
    }

    /**
     * Execute this task synchronously and pass the result to onPostExecute()
     * @return the result object
     */
    public Object executeInForeground() {
        // Blocks the calling thread for the whole request, and the listener is also called on that
        // thread.
        Object result = _execute();
        onPostExecute(result);
        return result;
    }

    /**
     * Common implementation of the request, used for synchronous and asynchronous execution
     * @return the result object
     */
    private Object _execute() {
        // Credentials go in the query string without encoding. With no credentials set, "null" is
        // sent literally, e.g. "?timer&customerID=null&birthday=null". Without a base URL the
        // request builder refuses the URL.
        String url = baseUrl + "?" + requestParameter + "&customerID=" + customerId + "&birthday=" + birthDate;

        // Appended as it is with no separator, so it must carry its own leading "&".
        if(queryParameter != null) {
            url += queryParameter;
        }

        System.out.println("url = " + baseUrl + "?" + requestParameter);

        OkHttpClient client = OkHttpUtil.getClient();
        ObjectMapper mapper = new ObjectMapper();
        // Lets replies carry fields that the domain classes lack without failing the mapping.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        String objectString = null;
        Object result = null;

        try {
            Request.Builder builder = new Request.Builder()
                    .addHeader("User-Agent", getUserAgent(context))
                    .addHeader("Accept", "text/html")
                    .addHeader("ContentType", "application/json")
                    .url(url);

            // A null method adds neither branch, and OkHttp's builder then sends its default GET.
            if (requestMethod == HttpMethod.GET) {
                builder.get();
            }

            if (requestMethod == HttpMethod.POST) {
                // A null sendObject is serialized by Jackson as the JSON literal null, which is
                // then posted as the body.
                objectString = mapper.writeValueAsString(sendObject);
                builder.post(RequestBody.create(MediaType.parse("application/json"), objectString));
            }

            Response response = client.newCall(builder.build()).execute();
            // The body is read before the status is looked at, so even unsuccessful replies are
            // parsed below.
            final String responseBody = response.body().string();
            if(response.isSuccessful()) {
                httpStatus = HttpStatus.OK;
            } else {
                httpStatus = HttpStatus.BAD_REQUEST;
            }
            // The text "ERROR" anywhere in the body overrides an OK status and skips mapping. A
            // non-2xx reply without that text gets BAD_REQUEST but may still return a mapped
            // result.
            if (responseBody.contains("ERROR")) {
                httpStatus = HttpStatus.BAD_REQUEST;
            } else {
                try {
                    // A body that cannot be mapped ends as BAD_REQUEST with a null result.
                    result = mapper.readValue(responseBody, requestType);
                } catch (IOException e) {
                    httpStatus = HttpStatus.BAD_REQUEST;
                    e.printStackTrace();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // IO failures and a URL the request cannot take (no base URL stored) reach the
            // listener; httpStatus stays null if the request itself failed.
            backgroundTaskException = e;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Produces "name/version (model; release)". Parentheses in versionName become a slash, so
     * "x(y)" gives "x/y", and an unknown package leaves the version part empty.
     */
    private static String getUserAgent(Context context) {
        if (userAgent == null) {
            StringBuilder ua = new StringBuilder();

            ua.append("United Optics Android");
            ua.append('/');
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                ua.append(packageInfo.versionName.replaceAll("\\(", "/").replaceAll("\\)",""));
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }

            ua.append(" (");
            ua.append(Build.MODEL);
            ua.append("; ");
            ua.append(Build.VERSION.RELEASE);
            ua.append(")");

            userAgent = ua.toString();
        }

        return userAgent;
    }

    @Override
    protected void onPostExecute(Object result) {
        // With no listener the result reaches the caller only as the return value of
        // executeInForeground.
        if (onPostExecuteListener != null) {
            onPostExecuteListener.onPostExecute(httpStatus, result, backgroundTaskException);
        }
    }

    /**
     * Serializes sendObject into a fixed file name in the public Downloads directory, replacing
     * any earlier file there; failures are only printed.
     */
    public void writeJsonToFile() {
        String fileName = "logentryTextJson.txt";

        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File jsonFile = new File(downloadsDir, fileName);

        ObjectMapper mapper = new ObjectMapper();
        try {
            // write object as json to file
            mapper.writeValue( jsonFile, sendObject);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the UI thread after an async run, or on the caller's thread after
     * executeInForeground.
     */
    public interface OnPostExecuteListener {
        void onPostExecute(HttpStatus httpStatus, Object responseObject, Exception e);
    }

    public static class Builder {
        private Context context;
        private String customerId = null;
        private String birthDate = null;
        private Class<?> requestType = null;
        private HttpMethod requestMethod = null;
        private String queryParameter = null;
        private Object sendObject = null;
        private OnPostExecuteListener onPostExecuteListener = null;
        private String baseUrl = null;

        public Builder(Context context, Class<?> requestType, HttpMethod requestMethod) {
            this.context = context;
            this.requestType = requestType;
            this.requestMethod = requestMethod;
        }

        public Builder setCredentials(String customerId, String birthDate) {
            this.customerId = customerId;
            this.birthDate = birthDate;
            return this;
        }

        /**
         * Copies whatever is stored at this moment; either value may be null, which _execute then
         * sends as the text "null".
         */
        public Builder setCredentialsFromPreferences() {
            this.customerId = PreferenceHelper.getCustomerId(context);
            this.birthDate = PreferenceHelper.getCustomerDateOfBirth(context);
            return this;
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setSendObject(Object sendObject) {
            this.sendObject = sendObject;
            return this;
        }

        public Builder setOnPostExecuteListener(OnPostExecuteListener onPostExecuteListener) {
            this.onPostExecuteListener = onPostExecuteListener;
            return this;
        }

        /**
         * A base URL set through setBaseUrl wins. Otherwise the stored one is read here, at build
         * time, so a later change to the preference does not affect this task.
         */
        public RestTask build() {
            if (baseUrl == null) {
                baseUrl = PreferenceHelper.getAffiliateBaseUrl(context);
            }
            return new RestTask(this);
        }
    }
}
