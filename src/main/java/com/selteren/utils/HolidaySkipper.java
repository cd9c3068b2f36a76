package com.selteren.utils;

import android.database.Cursor;
import android.text.format.DateUtils;

import com.selteren.main.WeekCalendar;
import com.selteren.tools.DbAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class fetches the holidays from the database and calculates which weeks are week free.
 * 
 *
 */
public class HolidaySkipper {
	
	protected static final String TAG = "* HolidaySkipper *";
  
  /**
   * Middle-of-week times of every week whose first five day ids are all holidays.
   */
  private Set<Long> holidayWeeks = new HashSet<Long>();
  
  private int settings_firstDayOfWeek;
	
	/**
	 * Constructor of the class, which fetches the holidays from the database
	 * 
	 * @param database The database adapter for fetching the holidays
	 */
	public HolidaySkipper(DbAdapter database, int settings_firstDayOfWeek) {
	  // With no database the set stays empty, so no week is ever shifted.
	  if(database!=null){
			this.settings_firstDayOfWeek = settings_firstDayOfWeek;
	    Map<Long, Boolean[]> holidayWeekAggregator = new HashMap<Long, Boolean[]>();
	    
			final Cursor holidayCursor = database.fetchAllHolidays();
			if (holidayCursor != null) {
				// Rows are read only when the cursor is already positioned on its first row.
				if (holidayCursor.isFirst()) {
				  do {
				    long startMiddleDayTime = holidayCursor.getLong(holidayCursor.
				        getColumnIndex("KEY_HOLIDAY_TIME"));
				    long endMiddleDayTime = holidayCursor.getLong(holidayCursor.
				        getColumnIndex("KEY_HOLIDAY_END_TIME"));
				    
				    long holidayWeekTime = startMiddleDayTime;
				    // The do-while always marks the start day. The extra 12 hours include the end
				    // day itself: a holiday from Monday noon to Wednesday noon marks Monday,
				    // Tuesday and Wednesday.
				    do {
				      addFreeDay(holidayWeekAggregator, holidayWeekTime);
				      holidayWeekTime+=DateUtils.DAY_IN_MILLIS;
				    } while(holidayWeekTime<endMiddleDayTime+DateUtils.HOUR_IN_MILLIS*12);
				  } while (holidayCursor.moveToNext());
				}

				holidayCursor.close();
			}
			for(long middleOfWeek:holidayWeekAggregator.keySet()){
			  Boolean[] freeDays = holidayWeekAggregator.get(middleOfWeek);
			  boolean weekIsFree = true;
			  for(int i=0;i<freeDays.length;i++){
			    if(!freeDays[i]){
			      weekIsFree = false;
			      break;
			    }
			  }
			  if(weekIsFree){
			    holidayWeeks.add(middleOfWeek);
			  }
			}
		}
	}

  private void addFreeDay(Map<Long, Boolean[]> holidayWeekAggregator, long timeOfFreeDayToAdd) {
    WeekCalendar weekCalendar = new WeekCalendar();
    weekCalendar.setTime(timeOfFreeDayToAdd);
    long weekMiddle = weekCalendar.getWeekMiddleTimeInMillis(settings_firstDayOfWeek);
    
    // Current week bin
    Boolean[] daysFree;
    if(holidayWeekAggregator.containsKey(weekMiddle)){
      // We have already a week bin for this week
      daysFree = holidayWeekAggregator.get(weekMiddle);
    }else{
      // This is the first free day of the week
      daysFree = new Boolean[]{false, false, false, false, false};
    }

    int dayOfWeek = weekCalendar.getDayIdOfWeek();
    // Only day ids 0 to 4 are tracked, so days from 5 upward never affect whether a week is free.
    if(dayOfWeek<5){
      daysFree[dayOfWeek] = true;
    }
    // This put only matters for a new bin; an existing array was already updated in place.
    holidayWeekAggregator.put(weekMiddle, daysFree);
  }
	
	/**
	 * Returns whether the week of the time given should be shifted due to
	 * holiday(s).
	 * 
	 * @param timeOfWeekToCheck The time in milliseconds of the week to be checked
	 * @return True if the week has to be shifted, false else
	 */
	public boolean isWeekShifted(long timeOfWeekToCheck) {
		int holidayWeekCounter = 0;
	  // Counts free weeks whose middle lies more than half a week before the checked time. Each
	  // one flips the parity, so an odd count means shifted and two earlier free weeks cancel out.
	  for(long holidayWeekMiddle:holidayWeeks){
      if (holidayWeekMiddle < timeOfWeekToCheck
		    		- DateUtils.DAY_IN_MILLIS * 7 / 2) {
		    	holidayWeekCounter++;
		    }  
		}
		return (holidayWeekCounter%2)==1;
	}
	
}
