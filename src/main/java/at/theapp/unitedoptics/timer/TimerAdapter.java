/*
 * Binds timer rows from a cursor to list item views and shows the days, hours and minutes left
 * until each timer's next due time. The row's type column picks the layout in newView and the
 * countdown rule in bindView. Appointments count down to the stored date, glass service rolls
 * forward in 182-day steps, and lens timers show both a change and a reorder countdown. Those two
 * come from backend scheduled dates and intervals when a backend type is set, and otherwise from
 * LensUtil. Timestamps in the cursor are in seconds and are multiplied by 1000L to get
 * milliseconds.
 */
package at.theapp.unitedoptics.timer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import at.theapp.unitedoptics.DbHelper;
import at.theapp.unitedoptics.R;

import java.util.ArrayList;

public class TimerAdapter extends CursorAdapter {

	private static final int VIEW_TYPE_APPOINTMENT = 0;
	private static final int VIEW_TYPE_LENS_TIMER = 1;
	private static final int VIEW_TYPE_SERVICE = 2;
	
	private ArrayList<Integer> itemTypes = new ArrayList<Integer>();  

	public TimerAdapter(Context context, Cursor c) {
		super(context, c, 0);
	}	
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		 // The column is read as an int of seconds, and multiplying by the long 1000L keeps the
		 // millisecond product from overflowing an int.
		 long timerDate = cursor.getInt(cursor.getColumnIndex("timerDate"))*1000L;
		 long currentTime = System.currentTimeMillis();
		 String timerName = cursor.getString(cursor.getColumnIndex("timerName"));
		 int timerType = cursor.getInt(cursor.getColumnIndex("type"));		
		 
		 switch (timerType) {
		// An appointment is a countdown to a fixed date, which shows negative values once
		// the date has passed.
		case DbHelper.TIMER_TYPE_APPOINTMENT:
			((TextView) view.findViewById(R.id.text_type)).setText(timerName.replace(context.getString(R.string.line_breake_bevore_this), "-\n"+context.getString(R.string.line_breake_bevore_this)));
			// Once the date has passed, the division truncates toward zero, so every part turns
			// negative, for example 90 minutes past gives 0 days, -1h and -30min.
			long remainingMillis = timerDate - currentTime;
			long days = remainingMillis / LensUtil.DAY_IN_MILLIS;
			long hours = (remainingMillis % LensUtil.DAY_IN_MILLIS) / 3600000;
			long minutes = ((remainingMillis % LensUtil.DAY_IN_MILLIS) % 3600000) / (60 * 1000);
			((TextView) view.findViewById(R.id.text_days)).setText(days + " " + context.getString(R.string.days));
			((TextView) view.findViewById(R.id.text_hours_mins)).setText(hours + "h " + minutes + "min");		
			break;
		case DbHelper.TIMER_TYPE_GLASS_SERVICE:
			view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.timer_service));
			// Rolls a past service date forward in 182-day steps, for example a date 200 days ago
			// becomes 164 days from now.
			while (timerDate < currentTime) {
				timerDate += 182 * LensUtil.DAY_IN_MILLIS;
			}
			((TextView) view.findViewById(R.id.text_type)).setText(context.getString(R.string.glass_service));
			((TextView) view.findViewById(R.id.text_type)).setText(timerName.replace(context.getString(R.string.line_breake_bevore_this), "-\n"+context.getString(R.string.line_breake_bevore_this)));
			remainingMillis = timerDate - currentTime;
			days = remainingMillis / LensUtil.DAY_IN_MILLIS;
			hours = (remainingMillis % LensUtil.DAY_IN_MILLIS) / 3600000;
			minutes = ((remainingMillis % LensUtil.DAY_IN_MILLIS) % 3600000) / (60 * 1000);
			((TextView) view.findViewById(R.id.text_days)).setText(days + " " + context.getString(R.string.days));
			((TextView) view.findViewById(R.id.text_hours_mins)).setText(hours + "h " + minutes + "min");			
			break;
		case DbHelper.TIMER_TYPE_LENS:
			int usableDays = cursor.getInt(cursor.getColumnIndex("lensUsableDays"));
			int remindDays = cursor.getInt(cursor.getColumnIndex("remindDays"));
			int lenseTypeIdx = cursor.getInt(cursor.getColumnIndex("lensType"));
			int usePerWeekDays = cursor.getInt(cursor.getColumnIndex("useDaysPerWeek"));			
			// The pack size comes from the resource array at the stored lens type index, not from
			// the cursor.
			int packageSize = context.getResources().getIntArray(R.array.lens_package_size)[lenseTypeIdx];
						
			long reminderTime;
			String backendType = cursor.getString(cursor.getColumnIndex("backendType"));
			
			// A non-empty backend type means the schedule comes from the backend columns; null or
			// empty uses the locally stored pack start in timerDate.
			if (backendType != null && backendType.length() != 0) {
				reminderTime = cursor.getLong(cursor.getColumnIndex("nextChangeScheduledDate"))*1000L;
				int reminderPeriod = cursor.getInt(cursor.getColumnIndex("changeInterval"));
				// The scheduled date is rolled forward by the backend interval, in days, until it
				// is no longer in the past.
				reminderTime = LensUtil.getNextDate(reminderTime, reminderPeriod);
			}
			else {
				// The local change date counts forward from timerDate in steps of one pair's
				// calendar lifetime.
				reminderTime = LensUtil.getNextChangeDate(timerDate, usePerWeekDays, usableDays);
			}
			
			remainingMillis = reminderTime - currentTime;			
			
			days = remainingMillis / LensUtil.DAY_IN_MILLIS;
			hours = (remainingMillis % LensUtil.DAY_IN_MILLIS) / 3600000;
			minutes = ((remainingMillis % LensUtil.DAY_IN_MILLIS) % 3600000) / (60 * 1000);
			
			((TextView) view.findViewById(R.id.text_days)).setText(days + " " + context.getString(R.string.days));
			((TextView) view.findViewById(R.id.text_hours_mins)).setText(hours + "h " + minutes + "min");
			
			long reorderTime;
			if (backendType != null && backendType.length() != 0) {
				reorderTime = cursor.getLong(cursor.getColumnIndex("nextOrderScheduledDate"))*1000L;
				int reminderPeriod = cursor.getInt(cursor.getColumnIndex("orderInterval"));
				reorderTime = LensUtil.getNextDate(reorderTime, reminderPeriod);
			}
			else {
				// The local reorder date uses the pack's calendar lifetime minus remindDays,
				// rolled forward by whole pack periods.
				reorderTime = LensUtil.getNextReorderDate(timerDate, packageSize, usePerWeekDays, usableDays, remindDays);
			}
			
			remainingMillis = reorderTime - currentTime;
			
			days = remainingMillis / LensUtil.DAY_IN_MILLIS;
			hours = (remainingMillis % LensUtil.DAY_IN_MILLIS) / 3600000;
			minutes = ((remainingMillis % LensUtil.DAY_IN_MILLIS) % 3600000) / (60 * 1000);
			
			((TextView) view.findViewById(R.id.text_reorder_days)).setText(days + " " + context.getString(R.string.days));
			((TextView) view.findViewById(R.id.text_reorder_hours_mins)).setText(hours + "h " + minutes + "min");			
			
			break;
		}				
	}
	
	@Override
	public int getItemViewType(int position) {
		// getItem returns the adapter's cursor moved to the given position, so the type is read
		// from that row.
		Cursor c = (Cursor)getItem(position);
		int currentViewType = c.getInt(c.getColumnIndex("type"));
		switch (currentViewType) {
		case DbHelper.TIMER_TYPE_APPOINTMENT: {
			return VIEW_TYPE_APPOINTMENT;
		}	
		case DbHelper.TIMER_TYPE_LENS: {
			return VIEW_TYPE_LENS_TIMER;
		}			 
		case DbHelper.TIMER_TYPE_GLASS_SERVICE: {
			return VIEW_TYPE_SERVICE;
		} 
		// Unknown types share the appointment view type.
		default: {
			return VIEW_TYPE_APPOINTMENT;
		}
		}
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		 LayoutInflater inflater = LayoutInflater.from(context);
		 // The type column decides the layout, and only lens timers use the layout with the extra
		 // reorder fields.
		 int timerType = cursor.getInt(cursor.getColumnIndex("type"));
		 
		 View view = null;
		 
		 switch (timerType) {
		case DbHelper.TIMER_TYPE_APPOINTMENT:
			itemTypes.add(VIEW_TYPE_APPOINTMENT);
			 view = inflater.inflate(R.layout.timer_item, null);
      	 	break;
		case DbHelper.TIMER_TYPE_GLASS_SERVICE:
			itemTypes.add(VIEW_TYPE_SERVICE);
	       	 view = inflater.inflate(R.layout.timer_item, null);
	    	 break; 
		case DbHelper.TIMER_TYPE_LENS:
			itemTypes.add(VIEW_TYPE_LENS_TIMER);
			 view = inflater.inflate(R.layout.timer_item_lens, null);
      	 	break;
		}		 
		 bindView(view, context, cursor);
		return view;
	}	
	
	@Override
	public int getViewTypeCount() {
		// Matches the three view type values 0 to 2 that getItemViewType can return.
		return 3;
	}
}
