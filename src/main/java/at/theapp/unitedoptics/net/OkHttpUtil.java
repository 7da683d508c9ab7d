package at.theapp.unitedoptics.net;

import okhttp3.OkHttpClient;

/**
 * Holds the one OkHttpClient the REST requests share, so they reuse its connection pool and
 * threads.
 */
public class OkHttpUtil {

	private static OkHttpClient client;

	/**
	 * Created on the first call and kept for the process lifetime.
	 */
	public static synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}
}
