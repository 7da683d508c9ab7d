/*
 * Date arithmetic for lens timers in epoch milliseconds and whole days. getPackUsableDays and
 * getPairUsableDays turn days of lens wear into calendar days for a given number of wear days per
 * week. The next-date methods step a start time forward by a fixed period until it is no longer
 * before the current time.
 */
package at.theapp.unitedoptics.timer;

public class LensUtil {

	/**
	 * 86,400,000 ms, which still fits in an int before it is widened in the long products below.
	 */
	public static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	
	public static long getFirstReorderDate(long initalPackStart, int packageSize, int usePerWeekDays, int lensUsableDays, int remindDays){
		long packPeriod = getPackUsableDays(packageSize, usePerWeekDays, lensUsableDays);
		// The reorder date falls remindDays before the pack runs out, for example a pack lasting
		// 252 days with 14 remind days gives start plus 238 days.
		return initalPackStart+((packPeriod-remindDays) * DAY_IN_MILLIS);		
	}
	
	public static long getNextReorderDate(long initalPackStart, int packageSize, int usePerWeekDays, int lensUsableDays, int remindDays){
		long nextDat = getFirstReorderDate(initalPackStart, packageSize, usePerWeekDays, lensUsableDays, remindDays);
		long currentDate = System.currentTimeMillis();
		long packPeriod = getPackUsableDays(packageSize, usePerWeekDays, lensUsableDays);
		// Adds whole pack periods until the date is not in the past; a date exactly equal to now
		// is returned as it is.
		while(nextDat < currentDate){
			nextDat += (packPeriod * DAY_IN_MILLIS);
		}
		return nextDat;		
	}
	
	// converts days of actual lens wear into calendar days, given the wear days per week
	public static int getPackUsableDays(int packageSize, int usePerWeekDays, int lensUsableDays){
		int usableDays = packageSize*lensUsableDays;
		// Full weeks of wear count as 7 calendar days and the remainder as single days, for
		// example 6 lenses of 30 days at 5 days per week give 180 / 5 * 7 + 0 = 252.
		int usableDaysPerWeek = (usableDays / usePerWeekDays) * 7 + (usableDays % usePerWeekDays);
		return usableDaysPerWeek;
	}
	
	public static int getPairUsableDays(int usePerWeekDays, int lensUsableDays){
		// Same conversion for a single pair, for example 7 wear days at 5 days per week give 1 * 7
		// + 2 = 9 calendar days.
		int usableDaysPerWeek = (lensUsableDays / usePerWeekDays) * 7 + (lensUsableDays % usePerWeekDays);
		return usableDaysPerWeek;
	}
	
	public static long getNextChangeDate(long initialStart, int usePerWeekDays, int lensUsableDays){
		long nextDat = initialStart;
		long currentDate = System.currentTimeMillis();
		long packPeriod = getPairUsableDays(usePerWeekDays, lensUsableDays);
		while(nextDat < currentDate){
			nextDat += (packPeriod * DAY_IN_MILLIS);
		}
		return nextDat;		
	}

	/**
	 * Used for dates scheduled by a backend, where periodDays is already in calendar days.
	 */
	public static long getNextDate(long initialStart, int periodDays){
		long nextDate = initialStart;
		long currentDate = System.currentTimeMillis();    
		while(nextDate < currentDate){
			nextDate += (periodDays * DAY_IN_MILLIS);
		}
		return nextDate;
	}
}
