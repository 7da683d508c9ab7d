/*
 * Converts dates between the backend's fixed formats and the user-facing formats taken from string
 * resources. Parsers return null for null input or a parse failure, logging the failure, and the
 * reformat methods chain one parser with one formatter.
 */
package at.theapp.unitedoptics.util;

import android.content.Context;
import android.util.Log;

import at.theapp.unitedoptics.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	private static final String TAG = "DateUtil";
	public static final String DATE_FORMAT_BACKEND = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT_BACKEND = "yyyy-MM-dd HH:mm:ss";
	
	public static Date getDateFromBackendString(String dateString){
		if(dateString == null){
			return null;
		}
		// A new SimpleDateFormat per call, since instances hold mutable parse state. It is lenient
		// by default, so out-of-range fields roll over instead of failing.
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_BACKEND);
		try {
			return sdf.parse(dateString);
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing date string with backend format. Date: \"" + dateString + "\"");
			return null;
		}
	}
	
	public static Date getDateTimeFromBackendString(String dateTimeString){
		if(dateTimeString == null){
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT_BACKEND);
		try {
			return sdf.parse(dateTimeString);
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing date string with backend format. Date: \"" + dateTimeString + "\"");
			return null;
		}
	}
	
	/**
	 * date must not be null; the pattern comes from a string resource, so it follows the device's
	 * locale.
	 */
	public static String formatDateTimeForUser(Context context, Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_time_formate));
		return sdf.format(date);
	}
	
	public static String formatDateForUser(Context context, Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_formate));
		return sdf.format(date);
	}
	
	/**
	 * Uses only the fixed backend pattern.
	 */
	public static String formatDateForBackend(Context context, Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_BACKEND);
		return sdf.format(date);
	}

	public static String formatTimeForUser(Context context, Date date){
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.time_format));
		return sdf.format(date);
	}
	
	/**
	 * Parses with the same resource pattern that formatDateForUser writes, so the two round-trip.
	 */
	public static Date getDateFromUserString(Context context, String dateString){
		if(dateString == null){
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(context.getString(R.string.date_formate));
		try {
			return sdf.parse(dateString);
		} catch (ParseException e) {
			Log.e(TAG, "Error parsing date string with user format. Date: \"" + dateString + "\"");
			return null;
		}
	}
	
	/**
	 * Returns null for null, empty or all-zero input as well as for unparseable strings. The
	 * all-zero value is screened out first because lenient parsing would otherwise turn it into a
	 * real date instead of failing.
	 */
	public static String reformatDateForUser(Context context, String dateString){
		if(dateString != null && !dateString.equals("") && !dateString.equals("0000-00-00")){
			Date date = getDateFromBackendString(dateString);
			if(date != null){
				return formatDateForUser(context, date);
			}
		}
		return null;

	}
	
	/**
	 * Reverse of reformatDateForUser: user pattern in, backend pattern out, null on any failure.
	 */
	public static String reformatDateForBackend(Context context, String dateString){
		if(dateString == null){
			return null;
		}
		Date date = getDateFromUserString(context, dateString);
		if(date != null){
			return formatDateForBackend(context, date);
		}
		return null;

	}
}
