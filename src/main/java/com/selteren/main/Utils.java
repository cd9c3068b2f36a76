package com.selteren.main;

import java.util.Random;
import java.util.UUID;

/**
 * This class is filled with helpful methods.
 */
public final class Utils
{
	protected static final String TAG = "* Utils *";
	
	/**
	 * Escape single quotes in a string by doubling them, so it can be used inside an SQL
	 * string literal.
	 * 
	 * @param rawString	a string that shall be formated using SQL concepts to avoid that
	 * 		they are ruining query results
	 * @return formated input string, or null if the input is null
	 */
	public static final String removeSpecialCharactersForDbSearch( String rawString )
	{
		// For example, it's becomes it''s. Null passes through unchanged.
		if( rawString != null )
			return rawString.replace( "'", "''" );
		else
			return rawString;
	}
	
	/**
	 * Calculate the time offset in minutes for hours and minutes.
	 * For example will 1:30 mean 1*60 + 30 minutes.
	 * 
	 * @param h	time offset in hours
	 * @param m	time offset in minutes
	 * @return offset in minutes being integer
	 */
	public static final int getTotalMinutesFromHoursAndMinutes( int h, int m )
	{
		return h * 60 + m;
	}
	
	/**
	 * Calculate the whole time number of hours for an amount of minutes.
	 * For example will 90 mean 1:30.
	 * 
	 * @param minutes	time offset in minutes
	 * @return the whole-number hour conversion
	 */
	public static final int getHoursFromTotalMinutes( int minutes )
	{
		// For example, 135 gives (135 - 15) / 60 = 2. Java's remainder keeps the sign, so -90
		// gives (-90 + 30) / 60 = -1.
		return ( minutes - ( minutes % 60 ) ) / 60;
	}
	
	/**
	 * Calculate the remaining minutes after removing the hours.
	 * For example will 90 mean 30.
	 * 
	 * @param minutes	offset in minutes
	 * @return the whole-number minutes conversion without hour
	 */
	public static final int getMinutesFromTotalMinutes( int minutes )
	{
		// The sign follows the input: 90 gives 30, -90 gives -30.
		return minutes % 60;
	}
	
	public static final String generateRandomStringUID()
	{
		return UUID.randomUUID().toString() + "@timetable.plusplus";
	}
	
	public static final long generateRandomLongUID()
	{
		return Math.abs( new Random().nextLong() );
	}
}
