/*
 * Adds one calendar event, with a 15-minute reminder, to a calendar on the device, and deletes
 * events by their content URI. addEvent stores the event details in fields, reads the calendar
 * list into the parallel names and ids arrays, and then either adds the event directly or first
 * asks the user for a calendar; the dialog's click handlers later read those same fields. Every
 * read, insert and delete is routed by SDK level, to the raw com.android.calendar provider below
 * Ice Cream Sandwich or to CalendarContract from it on. A listener receives the new event's URI,
 * which deleteEvent later accepts in string form.
 */
package at.theapp.unitedoptics.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.Toast;

import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.preferences.PreferenceHelper;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHelper {
	/**
	 * Parallel arrays filled by getCalendars: names[i] is shown in the dialogs and ids[i] is the
	 * provider's id for that same calendar.
	 */
	private String[] names = null;
	private int[] ids = null;
	private Activity activity;
	/**
	 * Index into names and ids, not a calendar id; the insert methods read ids[selectedCalendar].
	 */
	private int selectedCalendar = 0;
	/**
	 * Held from addEvent until _addEvent runs, which may be a later dialog click rather than the
	 * same call.
	 */
	private String title = null;
	private String desc = null;
	private long date = 0L;
	private int reapeatInDays = 0;
	/**
	 * URI of the most recently inserted event, as passed to the listener.
	 */
	private Uri uri = null;
	private OnEventAddedListener listener = null;
	
	public interface OnEventAddedListener {
		public void onEventAdded(Uri uri);
	}

	/**
	 * Day, dot and space, month, dot, year, with no zero padding; MONTH is zero-based, hence the
	 * +1.
	 */
	public static String getHumanReadableDate() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.DATE) + ". " + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}
	
	public CalendarHelper(Activity a) {
		this.activity = a;
	}
	
	/**
	 * date is the start time in epoch milliseconds, and reapeatInDays of 0 means a single event.
	 * Without any calendar only a toast is shown and the listener is never called.
	 */
	public void addEvent(String title, String desc, long date, int reapeatInDays, OnEventAddedListener listener){
		this.title = title;
		this.desc = desc;
		this.date = date;
		this.reapeatInDays = reapeatInDays;
		this.listener = listener;
		getCalendars();
		selectCalendarAddEvent();
	}
	
	/**
	 * Runs only after selectedCalendar and the event fields are set, either straight from
	 * selectCalendarAddEvent or from a dialog button.
	 */
	private void _addEvent(){
		
		// The insert URI comes back from the provider and is stored in the uri field before the
		// listener sees it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			uri = addEventApiBelow14();
		else
			uri = addEventApiAbov14();
		
		if(listener != null)
			listener.onEventAdded(uri);
	}
	
	/**
	 * eventUri is the string form of a URI returned by an insert; null is ignored on both paths.
	 */
	public void deleteEvent(String eventUri){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			deleteEventApiBelow14(eventUri);
		else
			deleteEventApi14Up(eventUri);
	}
	
	/**
	 * Asks for a calendar to add the event to (if not automatically available by user preferences)
	 * Adds the event to the selected calendar
	 */
	private void selectCalendarAddEvent(){
		// A stored default is only a calendar id, so it is looked up in ids to get the index; an
		// id no longer present falls through to the other cases.
		int defCalendar = PreferenceHelper.getDefaultCalendar(activity);
		
		if(ids == null || ids.length == 0){
			Toast.makeText(activity, 
					R.string.no_calendar_available, 
					Toast.LENGTH_SHORT).show();
		}else{
			// When the stored default is found, the event is added with no dialog and the method
			// returns.
			if(defCalendar > -1){
				for(int i = 0; i < ids.length; i++)
					if(ids[i] == defCalendar){
						selectedCalendar = i;
						_addEvent();
						return;
					}
			}
			// With one calendar there is nothing to choose, so index 0 is used directly.
			if(ids.length == 1){
				selectedCalendar = 0;
				_addEvent();
			}else{
				
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.pick_calendar);
	    	// The list preselects row 0, and selectedCalendar is reset to it, so the row shown as
	    	// checked is the one used until the user taps another.
	    	selectedCalendar = 0;
	    	builder.setSingleChoiceItems(names, 0, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	selectedCalendar = which;
	            	
	            }
	    });
	    	// The positive button, labelled one_time, adds the event without saving the choice.
	    	builder.setPositiveButton(
	    		activity.getString(R.string.one_time), 
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				_addEvent();
	    		}
	    	});
	    	// The negative button, labelled always, first saves the chosen calendar's id as the
	    	// default, so later calls skip the dialog.
	    	builder.setNegativeButton(
	    		activity.getString(R.string.always), 
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				PreferenceHelper.setDefaultCalendar(activity, ids[selectedCalendar]);
	    				_addEvent();
	    	}
	    	});
	    	
	    	AlertDialog calendarDialog = builder.create();
	    	calendarDialog.show();
			}
	     
		}
	}
	
	/**
	 * Lets the user pick and save a default calendar without adding an event.
	 */
	public void selectDefaultCalendarDialog(){
		
		getCalendars();

		int defCalendar = PreferenceHelper.getDefaultCalendar(activity);
		
		if(ids == null || ids.length == 0){
			Toast.makeText(activity, 
					R.string.no_calendar_available, 
					Toast.LENGTH_SHORT).show();
		}else{
			// If no id matches, selectedCalendar keeps its earlier value, which is 0 for a new
			// helper, and that row is preselected.
			if(defCalendar > -1){
				for(int i = 0; i < ids.length; i++)
					if(ids[i] == defCalendar){
						selectedCalendar = i;
					}
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.pick_calendar);
	    	builder.setSingleChoiceItems(names, selectedCalendar, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	selectedCalendar = which;
	            	
	            }
	    });
	    	builder.setPositiveButton(
	    		activity.getString(R.string.ok), 
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				// Only OK saves; cancel leaves the stored default untouched.
	    				PreferenceHelper.setDefaultCalendar(activity, ids[selectedCalendar]);
	    		}
	    	});
	    	builder.setNegativeButton(
	    		activity.getString(R.string.cancel), 
	    		new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				
	    	}
	    	});
	    	
	    	AlertDialog calendarDialog = builder.create();
	    	calendarDialog.show();	
		}
	}
    
	/**
	 * Gets all the available calendars
	 */
    private void getCalendars(){
    	// Both branches overwrite names and ids when calendars are found.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    		getCalendarsApiBelow14();
    	else
    		getCalendarsApiAbov14();
    } 
    
    /***************
     * Getting calendars and adding some events to calendar for API level <14
     * This code makes use of the com.android.calendar uri. It's work for Android API
     * level < 14  
     ***************/
    
    /**
     * Looks for calendars with the help of the com.android.calendar uri
     */
    private void getCalendarsApiBelow14(){
    	Uri uri = Uri.parse("content://com.android.calendar/calendars");	
		Cursor c = null;
		String[] projection = new String[]{
									"_id",
									"name"};

		try{
			// managedQuery ties the cursor to the activity; if the query throws, c stays null and
			// the earlier arrays are kept.
			c = activity.managedQuery(uri, projection, null, null, null);
		}catch(Exception e){};
		// The cursor is closed only inside this branch.
		if(c != null && c.moveToFirst() && c.getCount() != 0){
			names = new String[c.getCount()];
			ids = new int[c.getCount()];
			for(int i = 0; i < names.length; i++){
				ids[i] = c.getInt(0);
				names[i] = c.getString(1);
				c.moveToNext();
			}
			c.close();		
			
		}
		
    }
  
    /**
     * Adds an event with the help of the com.android.calendar uri
     */
    private Uri addEventApiBelow14(){
     	ContentValues values = new ContentValues();
    	// selectedCalendar must already index a valid entry of ids.
    	values.put("calendar_id", ids[selectedCalendar]);
    	values.put("title", title);
    	values.put("description", desc);
    	// Start and end are both date, so the event has no duration.
    	values.put("dtstart", date);
    	values.put("dtend", date);
    	values.put("allDay", 0);   // 0 for false, 1 for true
        values.put("hasAlarm", 1); // 0 for false, 1 for true
        
        // For example, reapeatInDays 3 gives FREQ=DAILY;INTERVAL=3;, an event every third day.
        if(reapeatInDays != 0)
        	values.put("rrule", "FREQ=DAILY;INTERVAL=" + reapeatInDays + ";");
    	
        Uri baseUri = Uri.parse("content://com.android.calendar/events");
    	
        Uri uri;
        ContentResolver contentResolver = activity.getContentResolver();
        uri = contentResolver.insert(baseUri, values);
        
        //Add the reminders
        Uri reminderUri = Uri.parse("content://com.android.calendar/reminders");
         ContentValues reminderValues = new ContentValues();
         
         // The insert returns the event URI ending in its row id, which links the reminder to the
         // event.
         reminderValues.put("event_id", Long.parseLong(uri.getLastPathSegment()));
         // Method 1 is the same value as Reminders.METHOD_ALERT; the alert fires 15 minutes before
         // the start.
         reminderValues.put("method", 1);
         reminderValues.put("minutes", 15); 
         contentResolver.insert(reminderUri, reminderValues);
         
         return uri;
         
    }
   
    
    /**
     * Deletes whatever row the given URI names.
     */
    public void deleteEventApiBelow14(String eventUri){
    	if(eventUri == null)
    		return;
        Uri uri = Uri.parse(eventUri);
        
    	ContentResolver cr = activity.getContentResolver();
    	cr.delete(uri, null, null);
    }
    
    
    /***************
     * Getting calendars and adding some events to calendar for API level 14 and up
     * This code makes use of the android.provider.CalendarContract
     ***************/
    
    /**
     * Gets all the available calendars for level 14 and up
     */ 
    private void getCalendarsApiAbov14(){
    	String[] projection = new String[] {
				CalendarContract.Calendars._ID,
				CalendarContract.Calendars.ACCOUNT_NAME,
				CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
				CalendarContract.Calendars.OWNER_ACCOUNT };
		
		// Run query
		Cursor cur = null;
		ContentResolver cr = activity.getContentResolver();
		Uri uri = CalendarContract.Calendars.CONTENT_URI;   

		// Same result as the older path in shape: ids from column 0 and names from a display
		// column, in cursor order.
		cur = cr.query(uri, projection, null, null, null);

		// Unlike the older path, an empty result clears earlier arrays, so no removed calendar is
		// used.
		if(cur != null && cur.moveToFirst() && cur.getCount() != 0){
			names = new String[cur.getCount()];
			ids = new int[names.length];
			for(int i = 0; i < names.length; i++){
				ids[i] = cur.getInt(0);
				// Column 2 is CALENDAR_DISPLAY_NAME, so calendars of one account can be told apart.
				names[i] = cur.getString(2);
				cur.moveToNext();
			}
		} else {
			names = null;
			ids = null;
		}
		if(cur != null)
			cur.close();
    } 	
    
    /**
     * Adds an event to the selected calendar for level 14 and up
     */
    private Uri addEventApiAbov14(){
    	ContentResolver cr = activity.getContentResolver();
    	ContentValues values = new ContentValues();
    	
    	// Start and end are both date, so the event has no duration, as in the older path.
    	values.put(Events.CALENDAR_ID, ids[selectedCalendar]);
    	values.put(Events.DTSTART, date);
    	values.put(Events.DTEND, date);
    	values.put(Events.TITLE, title);
    	values.put(Events.DESCRIPTION, desc);
    	// CalendarContract requires EVENT_TIMEZONE on inserted events; the device's default zone
    	// is used.
    	values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
    	
    	// Same daily rule as the older path; for example, 7 gives a weekly repeat.
    	if(reapeatInDays != 0)
    		values.put(Events.RRULE, "FREQ=DAILY;INTERVAL=" + reapeatInDays + ";");
    	
    	values.put(Events.HAS_ALARM, 1);
    	values.put(Events.ALL_DAY, 0);
    	
        Uri uri = cr.insert(Events.CONTENT_URI, values);
        // The last path segment of the returned URI is the new event's row id.
        long eventID = Long.parseLong(uri.getLastPathSegment());
        
        //Add the reminder
        values = new ContentValues();
        values.put(Reminders.MINUTES, 15);
        values.put(Reminders.EVENT_ID, eventID);
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);

        cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
        
        return uri;
        
    }

    /**
     * Deletes the row named by the URI string.
     */
    private void deleteEventApi14Up(String eventUri){
    	if(eventUri == null)
    		return;
    	activity.getContentResolver().delete(Uri.parse(eventUri), null, null);
    }
    
}
