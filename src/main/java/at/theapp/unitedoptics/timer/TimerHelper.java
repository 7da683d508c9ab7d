/*
 * Keeps local timers in step with device calendar events: each timer row is written to the
 * database only after the calendar events it needs have been created, so the row can hold their
 * URIs. addTimer adds local timers, and removeTimer drops or flags a row and then deletes the
 * given events. updateTimers rebuilds rows from backend Timer objects one at a time. Each step
 * starts the next one from inside its last calendar callback, and OnUpdateTimerFinished fires once
 * the array is done. Appointments and glass service get one event; lens timers get a reorder event
 * and, unless usable days or the change interval is 1, a change event.
 */
package at.theapp.unitedoptics.timer;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.R;
import at.theapp.unitedoptics.domain.Timer;
import at.theapp.unitedoptics.util.CalendarHelper;
import at.theapp.unitedoptics.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class TimerHelper {
	/**
	 * Backend type strings that updateTimers maps to a local timer type and display name; any
	 * other string leaves the type at 0.
	 */
	public final static String TYPE_BACKEND_LENS_APPOINTMENT = "kTypeLensAppointment";
	public final static String TYPE_BACKEND_HEARINGAID_APPOINTMENT = "kTypeHearingDeviceAppointment";
	public final static String TYPE_BACKEND_VISUAL_APPOINTMENT = "kTypeVisualAppointment";
	public final static String TYPE_BACKEND_GLASS_SERVICE = "kTypeService";
	public final static String TYPE_BACKEND_LENS_TIMER = "kTypeLens";
	
	private Activity activity;
	private DbHelper db;
	/**
	 * Calendar access for addTimer and removeTimer; the update chain uses its own instance, passed
	 * along as a parameter.
	 */
	private CalendarHelper ch;
	
	/**
	 * Callback for the running update chain, kept in a field because the last step reaches it only
	 * through nested calendar callbacks; a second updateTimers call made before the first finishes
	 * replaces it.
	 */
	private OnUpdateTimerFinished onFinished;
	
	public TimerHelper(Activity activity) {
		this.activity = activity;
		this.ch = new CalendarHelper(activity);
		this.db = DbHelper.getInstance(activity);
	}
	
	/**
	 * Short form that passes zero for lens type, usable days, uses per week, remind days and pack
	 * size; those values only drive the lens branch.
	 */
	public void addTimer(final int type, Calendar cal, final String timerName) {
		addTimer(type, cal, 0, 0, 0, 0, 0, timerName);
	}
	
	/**
	 * Nothing is stored until the calendar reports back, so the row can hold the event URIs, and a
	 * null Uri is saved as a null column. Types other than appointment and lens match neither
	 * branch and add no event and no row.
	 */
	public void addTimer(final int type, final Calendar cal, final int lensType, final int usableDays, final int usePerWeekDays, final int remindDays, final int packSize, final String timerName) {
		final long eventDate = cal.getTimeInMillis();
		// type 1: appointment, type 2: lens timer
		if(type == DbHelper.TIMER_TYPE_APPOINTMENT) {
			String description = String.format(activity.getString(R.string.appointment_description), timerName);
			ch.addEvent(timerName, description, eventDate, 0, new CalendarHelper.OnEventAddedListener() {
				@Override
				public void onEventAdded(Uri url) {
					String uriString = (url != null) ? url.toString() : null;
					// db.addTimer takes packSize before usePerWeekDays and remindDays, unlike this
					// method's own parameter order; the appointment URI fills the change-event
					// slot and the reorder slot is null.
					db.addTimer(type, cal, timerName, lensType, usableDays, packSize, usePerWeekDays, remindDays, uriString, null);
				}
			});

		} else if(type == DbHelper.TIMER_TYPE_LENS) {
			final String reorderTitle = activity.getString(R.string.lens_event_reorder_title);
			final String reorderDescription = activity.getString(R.string.lens_event_reorder_description);
			// The reorder event's date and duration come from LensUtil, using pack size, wear days
			// per week, usable days and remind days.
			long reorderDate = LensUtil.getNextReorderDate(eventDate, packSize, usePerWeekDays, usableDays, remindDays);
			int duration = LensUtil.getPackUsableDays(packSize, usePerWeekDays, usableDays);
			ch.addEvent(reorderTitle, reorderDescription, reorderDate, duration, new CalendarHelper.OnEventAddedListener() {
				@Override
				public void onEventAdded(final Uri reordeUrl) {
					// With usableDays of 1 no change event is made and the row gets only the
					// reorder URI; otherwise the change event is created inside this callback, so
					// the row is written only after both events exist.
					if(usableDays != 1) {
						final String changeTitle = activity.getString(R.string.lens_event_change_title);
						final String changeDescription = activity.getString(R.string.lens_event_change_description);
						long changeDate = LensUtil.getNextChangeDate(eventDate, usePerWeekDays, usableDays);
						int pairDuration = LensUtil.getPairUsableDays(usePerWeekDays, usableDays);
						ch.addEvent(changeTitle, changeDescription, changeDate, pairDuration, new CalendarHelper.OnEventAddedListener() {
							@Override
							public void onEventAdded(Uri changeUrl) {
								String changeUrlString = (changeUrl != null) ? changeUrl.toString() : null;
								String reorderUrlString = (reordeUrl != null) ? reordeUrl.toString() : null;
								// The change URI takes the same slot as an appointment URI, with
								// the reorder URI last.
								db.addTimer(type, cal, timerName, lensType, usableDays, packSize, usePerWeekDays, remindDays, changeUrlString, reorderUrlString);
							};
						});
					} else {
						String reorderUrlString = (reordeUrl != null) ? reordeUrl.toString() : null;
						db.addTimer(type, cal, timerName, lensType, usableDays, packSize,usePerWeekDays,remindDays, null, reorderUrlString);
					}
				}
			});
		}
	}
	
	/**
	 * With markAsDeleted the row stays but is flagged, so updateTimers skips that backend timer
	 * instead of recreating it; otherwise the row is removed. Every URI in urls then goes to
	 * deleteEvent, and an empty urls list deletes no event.
	 */
	public void removeTimer(int id, boolean markAsDeleted, String... urls) {
		if(markAsDeleted) {
			db.markTimerAsDeleted(id);
		} else {
			db.deleteTimer(id);
		}
		
		for(String url : urls) {
			ch.deleteEvent(url);
		}
	}
	
	/**
	 * Starts the chain at index 0 with a fresh CalendarHelper; with an empty array, onFinished
	 * fires at once.
	 */
	public void updateTimers(final Timer[] timers, final OnUpdateTimerFinished onFinished) {
		this.onFinished = onFinished;
		updateTimers(timers, 0, new CalendarHelper(activity));
	}
	
	/**
	 * Handles one timer, then moves on by calling itself with currentIndex + 1, either directly or
	 * from its last calendar callback, so timers are handled strictly in order and never two at
	 * once. The ch parameter hides the field, so every event of one chain goes through the same
	 * helper.
	 */
	private void updateTimers(final Timer[] timers, final int currentIndex, final CalendarHelper ch) {
		if(currentIndex >= timers.length) {
			if(onFinished != null) {
				onFinished.onUpdateTimerFinished();
			}
			return;
		}
		
		final Timer timer = timers[currentIndex];
		final SQLiteDatabase queryDb = db.getQueryDb();
		// Only the first row found for this backendId is examined.
		String query = "SELECT _id, eventUri, eventUriReorder, deleted FROM timer WHERE backendId=" + timer.getId();
		Cursor c = queryDb.rawQuery(query, null);
		if(c.getCount() > 0 && c.moveToFirst()) {
			int id = c.getInt(0);
			// A row flagged as deleted by removeTimer is left untouched and the timer is skipped,
			// with the cursor closed first.
			if(c.getInt(3) == 1) {
				c.close();
				updateTimers(timers, currentIndex + 1, ch);
				return;
			}
			
			// Otherwise the old events and the row are dropped and the timer is inserted afresh
			// below, so repeated syncs do not pile up duplicate events.
			ch.deleteEvent(c.getString(1));
			ch.deleteEvent(c.getString(2));
			db.deleteTimer(id);
		}
		c.close();
			
		// type 1: appointment, type 2: lens timer, type 3: glass service
		String backendType = timer.getType();
		int type = 0;
		String timerName = null;
		if(TYPE_BACKEND_LENS_APPOINTMENT.equals(backendType)) {
			timerName = activity.getString(R.string.lens_control_appointment);
			type = DbHelper.TIMER_TYPE_APPOINTMENT;
		} else if(TYPE_BACKEND_HEARINGAID_APPOINTMENT.equals(backendType)) {
			timerName = activity.getString(R.string.hearing_aid_control_appointment);
			type = DbHelper.TIMER_TYPE_APPOINTMENT;
		} else if(TYPE_BACKEND_VISUAL_APPOINTMENT.equals(backendType)) {
			timerName = activity.getString(R.string.sight_control_appointment);
			type = DbHelper.TIMER_TYPE_APPOINTMENT;
		} else if(TYPE_BACKEND_GLASS_SERVICE.equals(backendType)) {
			timerName = activity.getString(R.string.glass_service);
			type = DbHelper.TIMER_TYPE_GLASS_SERVICE;
		} else if(TYPE_BACKEND_LENS_TIMER.equals(backendType)) {
			timerName = activity.getString(R.string.lens_timer);
			type = DbHelper.TIMER_TYPE_LENS;
		}
		
		// values is final because the calendar callbacks add the event URI columns to it before
		// inserting.
		final ContentValues values = new ContentValues();
		values.put("backendId", timer.getId());
		values.put("type", type);
		values.put("backendType", backendType);
		values.put("timerName", timerName);
		
		// backend dates are shifted by 10 hours
		Date d = DateUtil.getDateFromBackendString(timer.getScheduledDate());
		// Ten hours is 36,000,000 ms: an instant of 1,000,000,000,000 ms becomes 1,000,036,000,000
		// ms and is stored as 1,000,036,000 seconds. When the helper returns null, the column is
		// left out but 0 is still passed as the event time below.
		long scheduledDateUnix = (d != null) ? (d.getTime() + 1000 * 60 * 60 * 10) : 0;
		if(d != null) {
			values.put("timerDate", scheduledDateUnix / 1000);
		}
		
		d = DateUtil.getDateFromBackendString(timer.getNextChangeScheduledDate());
		long nextChangeScheduledDateUnix = (d != null) ? (d.getTime() + 1000 * 60 * 60 * 10) : 0;
		if(d != null) {
			values.put("nextChangeScheduledDate", nextChangeScheduledDateUnix / 1000);
		}
		
		d = DateUtil.getDateFromBackendString(timer.getNextOrderScheduledDate());
		long nextOrderScheduledDateUnix = (d != null) ? (d.getTime() + 1000 * 60 * 60 * 10) : 0;
		if(d != null) {
			values.put("nextOrderScheduledDate", nextOrderScheduledDateUnix / 1000);
		}
		
		values.put("changeInterval", timer.getChangeInterval());
		values.put("orderInterval", timer.getOrderInterval());
		
		// An unknown backendType leaves type at 0 and is skipped, so the chain goes on to the next
		// timer.
		switch(type) {
			case DbHelper.TIMER_TYPE_APPOINTMENT:
			case DbHelper.TIMER_TYPE_GLASS_SERVICE: {
				String description = String.format(activity.getString(R.string.appointment_description), timerName);
				// Appointments and glass service share one event with duration 0 at the scheduled
				// date; its URI goes in eventUri, and the row is inserted directly rather than
				// through DbHelper.addTimer.
				ch.addEvent(timerName, description, scheduledDateUnix, 0, new CalendarHelper.OnEventAddedListener() {
					@Override
					public void onEventAdded(Uri url) {
						String uriString = (url != null) ? url.toString() : null;
						values.put("eventUri", uriString);
						queryDb.insert("timer", null, values);
						updateTimers(timers, currentIndex + 1, ch);
					}
				});
				break;
			}
			case DbHelper.TIMER_TYPE_LENS: {
				// The reorder event repeats every order interval, as a local lens timer's does.
				ch.addEvent(activity.getString(R.string.lens_event_reorder_title), activity.getString(R.string.lens_event_reorder_description), nextOrderScheduledDateUnix, timer.getOrderInterval(), new CalendarHelper.OnEventAddedListener() {
					@Override
					public void onEventAdded(Uri url) {
						String uriString = (url != null) ? url.toString() : null;
						values.put("eventUriReorder", uriString);
						// A change interval of 1 skips the change event, as usableDays of 1 does
						// in addTimer, and the row then carries only eventUriReorder.
						if(timer.getChangeInterval() != 1) {
							ch.addEvent(activity.getString(R.string.lens_event_change_title), activity.getString(R.string.lens_event_change_description), nextChangeScheduledDateUnix, timer.getChangeInterval(), new CalendarHelper.OnEventAddedListener() {
								@Override
								public void onEventAdded(Uri url) {
									String uriString = (url != null) ? url.toString() : null;
									// For lens timers eventUri holds the change event, the same
									// column split addTimer uses.
									values.put("eventUri", uriString);
									queryDb.insert("timer", null, values);
									updateTimers(timers, currentIndex + 1, ch);
								}
							});
						} else {
							queryDb.insert("timer", null, values);
							updateTimers(timers, currentIndex + 1, ch);
						}
					}
				});
				break;
			}
			default:
				updateTimers(timers, currentIndex + 1, ch);
		}
	}
	
	/**
	 * Fired once per chain, after the last timer has been handled.
	 */
	public interface OnUpdateTimerFinished {
		public void onUpdateTimerFinished();
	}
}
