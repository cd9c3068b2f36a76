package com.selteren.main;

import android.content.Context;

import com.selteren.utils.CalendarUtils;

import java.util.Calendar;

/**
 * Helper class to jump through a chosen week and to retrieve celendar's weeks, names,
 * dates and delta times.
 */
public class WeekCalendar
{
	/** Days in milliseconds: 1 day. */
	private static final long			MILLISECPERDAY = 24 * 60 * 60 * 1000;
	
	/** Calendar holding the currently set time. */
	private Calendar					calendar;
	
	
	/** Constructor to create new WeekCalender class which is set to the current time. */
	public WeekCalendar()
	{
		calendar = Calendar.getInstance();
	}
	
	/** Set time to a constant and absolute value in milliseconds.
	 * @param time */
	public WeekCalendar( long time )
	{
		calendar = Calendar.getInstance();
		setTime( time );
	}

	/** Set a new time for this Object.
	 * */
	public void setTime( long time )
	{
		calendar.setTimeInMillis( time );
	}
	
	/**
	 * Get the internal calendar the activity uses.
	 * @return the used calendar itself, not a copy
	 */
	public Calendar getCalendar()
	{
		// Changes made through the returned calendar move this WeekCalendar too.
		return calendar;
	}
	

	/**
	 * Find out whether current timetable weekview is based on odd or even weeks of year.
	 * 
	 * @param context			context passed on to the calendar utilities
	 * @param currentWeekIsInversed	whether current week is opposite to week of year or equal
	 * @param weekStart			first day of week set
	 * @return the week cycle value
	 */
	public int getWeekCycle( Context context, boolean currentWeekIsInversed, int weekStart )
	{
		return CalendarUtils.get2WeeksCycle( context, calendar, currentWeekIsInversed, weekStart );
	}
	
	/**
	 * Get the time offset from 1970 to current calendar weekview in milliseconds.
	 * 
	 * @return time in milliseconds
	 */
	public long getTimeInMillis()
	{
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Go to the week before the current viewed week of the calendar.
	 */
	public void goWeekBackward()
	{
		// The int product 604,800,000 fits in an int. A fixed span of milliseconds shifts the
		// local clock time by an hour when a daylight saving change lies in between.
		calendar.setTimeInMillis( calendar.getTimeInMillis() - 60 * 60 * 1000 * 24 * 7 );
	}
	
	/**
	 * Go to the week after the current viewed week of the calendar.
	 */
	public void goWeekForward()
	{
		calendar.setTimeInMillis( calendar.getTimeInMillis() + 60 * 60 * 1000 * 24 * 7 );
	}
	
	/**
	 * Go to the day before the current viewed day of the calendar.
	 */
	public void goDayBackward()
	{
		calendar.setTimeInMillis( calendar.getTimeInMillis() - MILLISECPERDAY );
	}
	
	/**
	 * Go to the day after the current viewed day of the calendar.
	 */
	public void goDayForward()
	{
		calendar.setTimeInMillis( calendar.getTimeInMillis() + MILLISECPERDAY );
	}
	
	/**
	 * Build calendar that fits the start of the set week. It depends not exclusively on the
	 * user shown date, but also on the start of the week in his personal country, profile
	 * preferences.
	 * 
	 * @param firstDayOfWeek
	 * @return the date of the resulting week single calendar day
	 */
	public Calendar getWeekStartCalendar( int firstDayOfWeek )
	{
		// A clone is used so that the viewed time in this.calendar is not moved.
		final Calendar		calende = (Calendar) this.calendar.clone();
		
		// Calendar numbers SUNDAY=1 through SATURDAY=7. Adding 5 modulo 7 maps monday to 0,
		// saturday to 5 and sunday to 6.
		final int			day = ( calende.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
		// With a sunday start (6) on a thursday (3): (1 + 3) % 7 = 4 days back, which lands on
		// sunday. Stepping from noon keeps whole-day steps on the intended date.
		int daysToSubtract = ( (7 - firstDayOfWeek) % 7 + day ) % 7;
		// example: user is monday, first day of week is monday, day is thursday
		// => daysToSubtract = (0+3)%7 = 3 FWD = monday
		
		// go back to the first day of the week
		calende.setTimeInMillis( getMiddleTimeOfDay( calende.getTimeInMillis() ) - daysToSubtract * MILLISECPERDAY );
		// set start time to morning
		calende.set( Calendar.HOUR_OF_DAY, 0 );
		calende.set( Calendar.MINUTE, 0 );
		calende.set( Calendar.SECOND, 0 );
		calende.set( Calendar.MILLISECOND, 0 );
		
		return calende;
	}
	public long getWeekStartTimeInMillis( int firstDayOfWeek )
	{
		return getWeekStartCalendar( firstDayOfWeek ).getTimeInMillis();
	}
	
	/**
	 * Build calendar that fits the end of the set week. It depends not exclusively on the
	 * user shown date, but also on the start of the week in his personal country, profile
	 * preferences.
	 * 
	 * @param firstDayOfWeek
	 * @return the date of the resulting week single calendar day
	 */
	public Calendar getWeekEndCalendar( int firstDayOfWeek )
	{
		final Calendar		calende = (Calendar) this.calendar.clone();
		
		final int day = ( calende.get( Calendar.DAY_OF_WEEK ) + 5 ) % 7;
		final int daysToSubtract = ( (7 - firstDayOfWeek) % 7 + day ) % 7;
		// example: user is monday, first day of week is monday, day is thursday
		// => daysToSubtract = (0+3)%7 = 3 FWD = monday
		
		// go forward to the last day of the week
		final int difference = 6 - daysToSubtract;
		// difference ranges from 0 to 6. On the last day of the week it is 0 and only the time is
		// moved.
		calende.setTimeInMillis( getMiddleTimeOfDay( calende.getTimeInMillis() ) + difference * MILLISECPERDAY );
		// set time to the end of the day
		calende.set( Calendar.HOUR_OF_DAY, 23 );
		calende.set( Calendar.MINUTE, 59 );
		calende.set( Calendar.SECOND, 59 );
		calende.set( Calendar.MILLISECOND, 999 );
		
		return calende;
	}
	public long getWeekEndTimeInMillis( int firstDayOfWeek )
	{
		return getWeekEndCalendar( firstDayOfWeek ).getTimeInMillis();
	}

	/**
	 * Get the middle time of the currently viewed week, i.e. 3.5 days before its end.
	 * 
	 * @param firstDayOfWeek	number of the week's first displayed day of week (0=mon,6=sun)
	 * @return the time value in milliseconds (same format as AndroidOS)
	 */
	public long getWeekMiddleTimeInMillis( int firstDayOfWeek )
	{
		// The end is 23:59:59.999 of the seventh day. Minus 3.5 days gives 11:59:59.999 of the
		// fourth day, e.g. thursday for a monday start.
		final long difference = 7 * MILLISECPERDAY / 2;
		return getWeekEndTimeInMillis( firstDayOfWeek ) - difference;
	}

	/**
	 * Get the middle time (noon) of the given day of the currently viewed week.
	 * 
	 * @param clickedDay		number of the selected day of selected week
	 * @param firstDayOfWeek	number of the week's first displayed day of week (0=mon,6=sun)
	 * @return the time value in milliseconds (same format as AndroidOS)
	 */
	public long getMiddleOfDay( int clickedDay, int firstDayOfWeek )
	{
		final long timeInMillis = getWeekStartCalendar( firstDayOfWeek ).getTimeInMillis();
		// MILLISECPERDAY is a long, so this is long arithmetic. clickedDay 2 gives start + 2.5
		// days, i.e. noon of the third day.
		return timeInMillis + ( clickedDay * MILLISECPERDAY + MILLISECPERDAY / 2 );
	}
	
	/**
	 * Return day of the week number (monday=0, tuesday=1, ... sunday=6) of the given
	 * date.
	 * 
	 * @param holidayTime	time of the hoilday object
	 * @return valid weekDay (0-6)
	 */
	public static int getDayOfWeekFromTime( long holidayTime )
	{
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis( holidayTime );
		final int calWD = calendar.get( Calendar.DAY_OF_WEEK );
		return ( calWD + 5 ) % 7; // +5 shifts the calendar's order so that monday is 0
	}
	
	/**
	 * Return day of the week number (monday=0, tuesday=1, ... sunday=6) of the andraoid
	 * specific calendar day of week.
	 * 
	 * @return valid weekDay (0-6)
	 */
	public int getDayIdOfWeek()
	{
		int day = calendar.get( Calendar.DAY_OF_WEEK );

		day = ( day + 5 ) % 7;

		return day;
	}
	
	/**
	 * Generate timestamp for the start (00:00:00.000) of the day of a specific time.
	 *
	 * @param time 	the day that shall be computed
	 * @return the time value in milliseconds since 1970 (same format as AndroidOS)
	 */
	public static long getStartTimeOfDay( long time )
	{
		final Calendar		tmp = Calendar.getInstance();
		tmp.setTimeInMillis( time );
		
	    tmp.set(Calendar.HOUR_OF_DAY, 0);
	    tmp.set(Calendar.MINUTE, 0);
	    tmp.set(Calendar.SECOND, 0);
	    tmp.set(Calendar.MILLISECOND, 0);
	    
	    return tmp.getTimeInMillis();
	}
	
	/**
	 * Generate timestamp for the end (23:59:59.999) of the day of a specific time.
	 *
	 * @param time 	the day that shall be computed
	 * @return the time value in milliseconds since 1970 (same format as AndroidOS)
	 */
	public static long getEndTimeOfDay( long time )
	{
		final Calendar		tmp = Calendar.getInstance();
		tmp.setTimeInMillis( time );
		
	    tmp.set(Calendar.HOUR_OF_DAY, 23);
	    tmp.set(Calendar.MINUTE, 59);
	    tmp.set(Calendar.SECOND, 59);
	    tmp.set(Calendar.MILLISECOND, 999);
	    
	    return tmp.getTimeInMillis();
	}
	/**
	 * Generate timestamp for the middle of the day of a specific time, i.e. the start of
	 * the day plus half a day.
	 *
	 * @param time	the day that shall be computed
	 * @return the time value in milliseconds since 1970 (same format as AndroidOS)
	 */
	public static long getMiddleTimeOfDay( long time )
	{
	    // From noon, adding or subtracting whole 24-hour days still lands on the intended date
	    // when a day in between has 23 or 25 hours.
	    return getStartTimeOfDay( time ) + MILLISECPERDAY/2;
	}
	
}
