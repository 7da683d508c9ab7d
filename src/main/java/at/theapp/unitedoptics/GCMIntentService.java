/*
 * Handles push events from GCM. A new registration id is sent to the backend as a Customer record.
 * Incoming messages and deleted-message events each become a system notification that opens
 * MainActivity. Registration runs as an asynchronous RestTask with credentials from preferences,
 * and its result is only logged.
 */
package at.theapp.unitedoptics;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import at.theapp.unitedoptics.domain.Customer;
import at.theapp.unitedoptics.domain.NotificationMessage;
import at.theapp.unitedoptics.net.HttpMethod;
import at.theapp.unitedoptics.net.HttpStatus;
import at.theapp.unitedoptics.net.RestTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;

/**
 * Receiver that handles push notifications delivered by GCM.
 *
 */
public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "GCMIntentService";
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * The sender id is handed to the base class.
     */
    public GCMIntentService() {
    	super(SENDER_ID);
    }	

	@Override
	protected void onRegistered(Context context, String regId) {
		
		Log.i(TAG, "Device registered");
		registerDeviceOnBackend(context, regId);
	}
	
	/**
	 * Builds a Customer holding the OS name and the token and POSTs it; only an OK status is
	 * logged, and other outcomes produce no log. Being static, it can be called with a token from
	 * elsewhere.
	 */
	public static void registerDeviceOnBackend(final Context context, final String pushToken) {
		Customer customer = new Customer();
		customer.setOperatingSystem("Android");
		customer.setPushToken(pushToken);
		
		RestTask.Builder builder = new RestTask.Builder(context, Customer.class, HttpMethod.POST);

		RestTask task = builder.setCredentialsFromPreferences()
			.setSendObject(customer)
			.setOnPostExecuteListener(new RestTask.OnPostExecuteListener() {
				
				@Override
				public void onPostExecute(HttpStatus httpStatus, Object result, Exception exception) {
					if (HttpStatus.OK.equals(httpStatus)) {
						Log.i(TAG, "Device registered on backend.");
					}						
				}
			}).build();
		
		task.execute();
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(TAG, "Device unregistered");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		
		Bundle extras = intent.getExtras();
		String message = extras.getString("message");
	    Log.i(TAG, "Received message: " + message);
	    
	    // without a "message" extra, fall back to the notification body, or to an empty text
	    if (message != null) {	    			
	    	generateNotification(context, message);
	    } else {
	    	message = extras.getString("gcm.notification.body", "");
	    	generateNotification(context, message);
	    }			
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages notification");		
		// An empty text is passed, so the notification shows whatever generateNotification derives
		// from it.
		generateNotification(context, "");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// Logs the error, then leaves the return value to the superclass.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Issues a notification to inform the user about the message received.
	 */
	@SuppressWarnings("deprecation")
	private static void generateNotification(Context context, String message) {

		// The text is first read as JSON into a NotificationMessage, whose message replaces it; if
		// reading fails, the error is logged and the raw text stays, so a plain Hello is shown as
		// is.
		ObjectMapper mapper = new ObjectMapper();
			
		try {
			NotificationMessage msg = mapper.readValue(message, NotificationMessage.class);
			message = msg.getMessage();
		} catch (JsonParseException jpe) {
			Log.e(TAG, "Error while parsing message.", jpe);
		} catch (JsonMappingException jme) {
			Log.e(TAG, "Error while mapping message to object.", jme);
		} catch (IOException ex) {
			Log.e(TAG, "Error: ", ex);
		}
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		String title = context.getString(R.string.app_name);

		Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP             
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification notification;
        
        // Before Android 8.0, defaults and priority are set on the builder; from 8.0 on, the
        // channel's importance, lights and vibration take that role.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        	Notification.Builder builder = new Notification.Builder(context);

	        builder.setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL)
	        	.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(message)
				.setContentIntent(intent)
				.setPriority(Notification.PRIORITY_HIGH);
	        
	    	notification = builder.build();
        } else {
        	// The channel is created for every notification; creating one with an existing id does
        	// not change its importance.
        	NotificationChannel channel = new NotificationChannel("miscellaneous", title, NotificationManager.IMPORTANCE_HIGH);
        	channel.enableLights(true);
        	channel.enableVibration(true);
        	
        	manager.createNotificationChannel(channel);
        	Notification.Builder builder = new Notification.Builder(context, channel.getId());
        	
        	builder.setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title).setContentText(message)
				.setContentIntent(intent);
        	
        	notification = builder.build();
        }

		// The fixed id 0 means each new notification replaces the previous one if it is still
		// shown.
		manager.notify(0, notification);	
	}
}
