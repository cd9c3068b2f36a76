package com.selteren.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Provides methods to crawl from a certain time on the next subjects till they reach the
 * given time range that should be searched.
 */
public class EventCrawler {


    /**
     * Returns the next subjects with same parameters, starting from current time in millis, end-time MAX_VALUE and timetable-id -1
     *
     * @param context Application context
     * @param maxNumberOfSubjects How many subjects should be crawled
     * @param minutesBefore How many minutes before the subject should be searched
     * @param minutesAfter How many minutes after the subject should be searched
     * @param ignoreInvisibleDays Should invisible days be ignored
     * @return List of all found subjects in the defined range
     */
    public static List<Event> getNextSubjects(Context context, int maxNumberOfSubjects, int minutesBefore, int minutesAfter, boolean ignoreInvisibleDays) {

        // Starts at the current time with no end limit; -1 selects the DbAdapter built without a
        // timetable id.
        return getNextSubjects(context, maxNumberOfSubjects, minutesBefore, minutesAfter, ignoreInvisibleDays, System.currentTimeMillis(), Long.MAX_VALUE, -1);

    }


    /**
     *
     * Returns the next subjects with same parameters, starting from current time in millis  and end-time MAX_VALUE
     *
     * @param context Application context
     * @param maxNumberOfSubjects How many subjects should be crawled
     * @param minutesBefore How many minutes before the subject should be searched
     * @param minutesAfter How many minutes after the subject should be searched
     * @param ignoreInvisibleDays Should invisible days be ignored
     * @param timetableToUse The timetable id of the timetable that should be used
     * @return List of all found subjects in the defined range
     */
    public static List<Event> getNextSubjects(Context context, int maxNumberOfSubjects, int minutesBefore, int minutesAfter, boolean ignoreInvisibleDays, long timetableToUse) {

        return getNextSubjects(context, maxNumberOfSubjects, minutesBefore, minutesAfter, ignoreInvisibleDays, System.currentTimeMillis(), Long.MAX_VALUE, timetableToUse);

    }


    /**
     *
     * Returns the next subjects starting from current time in Millis to the specified end-time
     *
     * @param context Application context
     * @param maxNumberOfSubjects How many subjects should be crawled
     * @param minutesBefore How many minutes before the subject should be searched
     * @param minutesAfter How many minutes after the subject should be searched
     * @param ignoreInvisibleDays Should invisible days be ignored
     * @param crawlStartTimeMillisecs Currently unused; crawling always starts at the current time
     * @param crawlEndTime Until which day should be searched
     * @param timetableToUse The timetable id of the timetable that should be used
     * @return List of all found subjects in the defined range
     */
    public static List<Event> getNextSubjects(Context context, int maxNumberOfSubjects, int minutesBefore, int minutesAfter, boolean ignoreInvisibleDays, long crawlStartTimeMillisecs, long crawlEndTime, long timetableToUse) {

        boolean settings_daysVisible[] = new boolean[7];
        int settings_firstDayOfWeek;
        boolean settings_currentWeekIsInversed;

        // Get Preferences
        SharedPreferences settings = context.getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);

        // Index 0 is Monday and 6 is Sunday. The crawl loop maps Calendar.DAY_OF_WEEK to this
        // index with (day + 5) % 7, so Monday (2) gives 0 and Sunday (1) gives 6.
        settings_daysVisible[0] = settings.getBoolean("monday", true);
        settings_daysVisible[1] = settings.getBoolean("tuesday", true);
        settings_daysVisible[2] = settings.getBoolean("wednesday", true);
        settings_daysVisible[3] = settings.getBoolean("thursday", true);
        settings_daysVisible[4] = settings.getBoolean("friday", true);
        settings_daysVisible[5] = settings.getBoolean("saturday", false);
        settings_daysVisible[6] = settings.getBoolean("sunday", false);

        // Get the preference of first day of week.
        settings_firstDayOfWeek = settings.getInt(
                "KEY_FIRST_DAY_OF_WEEK", 0);

        // Get the preference of currentWeekisInversed.
        settings_currentWeekIsInversed = settings.getBoolean(
                "currentweekisinversed", false);

        // Save the found subjects and exercises in an ArrayList
        List<Event> subjectEventList = new ArrayList<Event>();

        // Define the subject object
        Event chosenSubject = null;

        // Calendar object to get the current time and weekday
        Calendar currentCalendar = Calendar.getInstance();

        // Define some helpful time variables for later use.
        int currentMinutesOfDay = currentCalendar.get(Calendar.HOUR_OF_DAY) * 60 + currentCalendar.get(Calendar.MINUTE);
        // Holds the start time of the chosen subject, or its end time when that subject is already
        // running; the 24 * 60 default lasts only until the first subject is chosen.
        int minutesOfNextEvent = 24 * 60;
        // Seconds are included but milliseconds are not; the largest value, about 86,399,000,
        // still fits the int arithmetic on the right.
        long currentMillisecsOfDay = currentCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + currentCalendar.get(Calendar.MINUTE) * 60 * 1000 + currentCalendar.get(Calendar.SECOND) * 1000;

        // Boolean that signals that we are already in next week.
        boolean weekChanged = false;

        // define the db adapter
        DbAdapter dataBase;
        // -1 means no explicit timetable; any other id is narrowed to int for the adapter.
        if(timetableToUse == -1){
            dataBase = new DbAdapter(context);
        }else {
            dataBase = new DbAdapter(context, (int)timetableToUse);
        }

        //open db
        dataBase.open();

        // Today's midnight is the base for every day offset and date below, so the crawl always
        // begins today whatever start time was passed.
        long dayStartTimeOfCrawlStartTime = WeekCalendar.getStartTimeOfDay(currentCalendar.getTimeInMillis());
        long currentTimeInMillis = currentCalendar.getTimeInMillis();

        WeekCalendar calendar = new WeekCalendar();

        // Defines how many days away the next event is from today.
        // and is needed later in the chosenEvent.totalMinutesToNextEvent.
        int nextEventDayOffset = -1;

        // Iterate over the following 14 days and collect the matching subjects
        for (int dayoffset = 0; dayoffset < 14; dayoffset++) {

            // Get the intern weekday id by searching the current day id and adding offset
            int searchedDayID = (currentCalendar.get(Calendar.DAY_OF_WEEK) + 5 + dayoffset) % 7;

            // Set new day to this offset
            calendar.setTime(dayoffset * Constants.MILLISEC_PER_DAY + dayStartTimeOfCrawlStartTime);

            // Check if max end time has been reached and if so, break out of this loop
            if (WeekCalendar.getStartTimeOfDay(calendar.getTimeInMillis()) > crawlEndTime)
                break;

            // Check if weekday should be included
            if (settings_daysVisible[searchedDayID] || !ignoreInvisibleDays) {

                // Fetch cursor
                Cursor myCursor = dataBase.fetchAllSubjectsOfDay(searchedDayID, true);
                if (myCursor != null) {
                    // Check if an entry was found
                    if (myCursor.moveToFirst()) {
                        // Iterate over all found subjects of this day
                        do {
                            // Get next subject of cursor
                            SubjectObject foundSubject = GeneralUtils.getSubjectFromCursor(myCursor);

                            //add minutes before and after subject if needed
                            addMinutesBeforeAndAfter(foundSubject, minutesBefore, minutesAfter);

                            // Create a Event object with the found subject
                            Event subjectEvent = new Event(context, foundSubject);

                            // Check if the found subject takes place on that day
                            if (CalendarUtils.isSubjectThatDay(calendar.getTimeInMillis(), foundSubject, settings_currentWeekIsInversed, dataBase, settings_firstDayOfWeek)) {
                                // Calculate starttime of found subject in hours and minutes of day
                                int newMinutesOfNextStartEvent = foundSubject.getStartHour() * 60 + foundSubject.getStartMinute();

                                // Check if current time is before the start time of the subject or it is the next day
                                if (currentMinutesOfDay < newMinutesOfNextStartEvent || dayoffset > 0) {
                                    // Set owns value because no other exists
                                    if (chosenSubject == null) {
                                        // The first qualifying row wins and later rows never
                                        // replace it, so the choice follows the row order
                                        // fetchAllSubjectsOfDay returns.
                                        minutesOfNextEvent = newMinutesOfNextStartEvent;
                                        chosenSubject = subjectEvent;

                                        if (nextEventDayOffset == -1)
                                            nextEventDayOffset = dayoffset;
                                    }
                                }


                                // Calculate endtime of found subject in hours and minutes of day
                                int newMinutesOfNextEndEvent = foundSubject.getEndHour() * 60 + foundSubject.getEndMinute();

                                // If current time is before the endtime of the subject
                                if (currentMinutesOfDay < newMinutesOfNextEndEvent || dayoffset > 0) {
                                    // Choose this subject if none was chosen yet
                                    if (chosenSubject == null) {
                                        // Reached first only for a subject that has started but
                                        // not yet ended today; the countdown then targets its end
                                        // instead of its start.
                                        minutesOfNextEvent = newMinutesOfNextEndEvent;
                                        chosenSubject = subjectEvent;

                                        if (nextEventDayOffset == -1)
                                            nextEventDayOffset = dayoffset;
                                    }

                                    // Calculate the date when this event will start
                                    // Take the actual time and remove it from the timesum of start of this event.
                                    // Then add to it a day for every next day.
                                    long startMinutes = foundSubject.getStartHour() * 60 + foundSubject.getStartMinute();

                                    long date;
                                    if (dayoffset > 0){
                                        // The current-minute terms cancel, leaving startMinutes +
                                        // dayoffset * 1440. For example, dayoffset 2 and start
                                        // 08:00 give 3360 minutes, which is midnight two days
                                        // ahead plus eight hours.
                                        date = ((24 * 60) - currentMinutesOfDay + startMinutes + (dayoffset-1) * 24 * 60 + (currentMinutesOfDay)) * 60 * 1000 + dayStartTimeOfCrawlStartTime;
                                    }else{
                                        // Subjects of today get today's midnight, not their start
                                        // time.
                                        date = dayStartTimeOfCrawlStartTime;
                                    }

                                    subjectEvent.setDate(date);

                                    // Calculate and set minutes until this event ends
                                    // Again take the actual time and subtract the until-now-passed-minutes
                                    long timeToSubjectEnd;
                                    if (dayoffset > 0){
                                        // For example, now 10:00 (600), dayoffset 1 and end 09:30
                                        // (570) give 1440 - 600 + 570 = 1410 minutes. On day 0 the
                                        // check above ensures the end is after now, so the result
                                        // is positive.
                                        timeToSubjectEnd = (24 * 60) - currentMinutesOfDay + newMinutesOfNextEndEvent + (dayoffset-1) * 24 * 60;
                                    }else{
                                        timeToSubjectEnd = newMinutesOfNextEndEvent - currentMinutesOfDay;
                                    }

                                    subjectEvent.setTimeToEventEnd(timeToSubjectEnd);

                                    // Calculate and set days until this event happen
                                    long daysToEvent = ((timeToSubjectEnd * 60 * 1000) + currentTimeInMillis - dayStartTimeOfCrawlStartTime) / Constants.MILLISEC_PER_DAY;

                                    // Whole days from today's midnight to the subject end, rounded
                                    // down. For example, 10:00 plus 1410 minutes ends 33.5 hours
                                    // after midnight, so the result is 1.
                                    subjectEvent.setDaysToEvent(daysToEvent);

                                    // Set Variables
                                    int totalMinutesToNextEvent;
                                    long totalMillisecsToNextEvent;

                                    // If next event is on anorher day set the time from until-now-passed-minutes
                                    if(nextEventDayOffset > 0){
                                        // These use the chosen subject, not this one, and neither
                                        // input changes once it is chosen, so every added event
                                        // carries the same countdown. nextEventDayOffset is at
                                        // least 0 here because a subject is always chosen by this
                                        // point. For example, now 22:00 (1320) and a chosen start
                                        // of 08:00 tomorrow give 1440 - 1320 + 480 = 600 minutes.
                                        totalMinutesToNextEvent = (24 * 60) - currentMinutesOfDay + minutesOfNextEvent + ( nextEventDayOffset - 1 ) * 24 * 60;
                                        // This is the same value in milliseconds, counted from the
                                        // current second rather than the current minute.
                                        totalMillisecsToNextEvent = (24 * 60 * 60 * 1000) - currentMillisecsOfDay + minutesOfNextEvent * 60 * 1000 + ( nextEventDayOffset - 1 ) * Constants.MILLISEC_PER_DAY;
                                        // Else just subtract the until-now-passed-minutes
                                    }else{
                                        totalMinutesToNextEvent = minutesOfNextEvent - currentMinutesOfDay;
                                        totalMillisecsToNextEvent = minutesOfNextEvent * 60 * 1000 - currentMillisecsOfDay;
                                    }

                                    subjectEvent.setTotalMinutesToNextEvent(totalMinutesToNextEvent);
                                    subjectEvent.setTotalMillisecsToNextEvent(totalMillisecsToNextEvent);

                                    // Add the subject to the List
                                    subjectEventList.add(subjectEvent);

                                }
                            }
                            // Continue loop as long as we have not found enough subjects and not reached the end of the list.
                        } while (myCursor.moveToNext() && subjectEventList.size() < maxNumberOfSubjects);

                    }

                    // The cursor is closed for empty results too. The do-while condition above
                    // stops within a day, and the size check here ends the whole crawl.
                    myCursor.close();

                    // Break out of loop if enough subjects have been found
                    if (subjectEventList.size() == maxNumberOfSubjects)
                        break;

                }

                // Check if week changes for next iteration
                if (searchedDayID == 6) {
                    if (!weekChanged) {
                        weekChanged = true;
                    } else {
                        weekChanged = false;
                    }
                }
            }
        }
        dataBase.close();

        return subjectEventList;
    }

    /**
     * Widens a subject's times in place, clamped to 00:00 and 23:59 so they never cross midnight.
     * For example, 08:10-09:00 with 15 minutes before and 20 after becomes 07:55-09:20. It runs
     * before the day and time checks, so the widened times decide whether a subject still counts
     * as upcoming or running.
     */
    private static void addMinutesBeforeAndAfter(SubjectObject foundSubject, int minutesBefore, int minutesAfter) {

        if (minutesBefore != 0 || minutesAfter != 0) {

            int startMinutesAccumulated = foundSubject.getStartHour() * 60 + foundSubject.getStartMinute();
            int endMinutesAccumulated = foundSubject.getEndHour() * 60 + foundSubject.getEndMinute();

            startMinutesAccumulated -= minutesBefore;
            if (startMinutesAccumulated < 0)
                startMinutesAccumulated = 0;

            endMinutesAccumulated += minutesAfter;
            if (endMinutesAccumulated > 23 * 60 + 59)
                endMinutesAccumulated = 23 * 60 + 59;

            foundSubject.setStartHour(startMinutesAccumulated / 60);
            // The hour must be set first, because the minute is the remainder over that hour; 475
            // gives 7 and 55.
            foundSubject.setStartMinute(startMinutesAccumulated - foundSubject.getStartHour() * 60);

            foundSubject.setEndHour(endMinutesAccumulated / 60);
            foundSubject.setEndMinute(endMinutesAccumulated - foundSubject.getEndHour() * 60);

        }
    }


    /**
     * Returns the next events with same parameters and no specific timetable
     *
     * @param context Application context
     * @param eventType Type of event; 1 for exams, otherwise exercises
     * @param maxNumberOfEvents Maximum events that should be return
     * @return List of the found events
     */
    public static List<Event> getNextEvents(Context context, int eventType, int maxNumberOfEvents) {

        return getNextEvents(context, eventType, maxNumberOfEvents, -1);

    }

    /**
     * Return the next events
     *
     * @param context Application context
     * @param eventType Type of event; 1 for exams, otherwise exercises
     * @param maxNumberOfEvents Maximum events that should be return
     * @param timetableToUse The id of the timetable that should be used
     * @return List of the found events
     */
    public static List<Event> getNextEvents(Context context, int eventType, int maxNumberOfEvents, long timetableToUse){

        List<Event> eventList = new ArrayList<Event>();

        // Windows start at today's midnight, not the current time, so events earlier today are
        // included.
        long currentDayStartTime = WeekCalendar.getStartTimeOfDay(System.currentTimeMillis());

        // define the db adapter
        DbAdapter dataBase;
        if(timetableToUse == -1){
            dataBase = new DbAdapter(context);
        }else {
            dataBase = new DbAdapter(context, (int)timetableToUse);
        }

        // Open the db
        dataBase.open();


        // Search events in two-week steps, at most about 10 weeks ahead
        long weeksOffset = 0;
        // The body runs at least once, and a whole window is appended before the size check, so
        // the list can hold more than maxNumberOfEvents.
        do {
            // Get cursor
            Cursor cursor = null;
            if(eventType == 1) {
                // Each query covers 14 days starting weeksOffset weeks ahead. Offsets 0, 2, ...,
                // 10 give at most six back-to-back windows reaching 84 days.
                cursor = dataBase.fetchExamsOfWeek(currentDayStartTime + weeksOffset * 7 * Constants.MILLISEC_PER_DAY, currentDayStartTime + Constants.MILLISEC_PER_DAY * 14 + weeksOffset * 7 * Constants.MILLISEC_PER_DAY);
            }else{
                cursor = dataBase.fetchExercisesOfWeek(currentDayStartTime + weeksOffset * 7 * Constants.MILLISEC_PER_DAY, currentDayStartTime + Constants.MILLISEC_PER_DAY * 14 + weeksOffset * 7 * Constants.MILLISEC_PER_DAY);
            }

            // Check if data were found
            if (cursor != null) {
                // Check if an entry was found
                if (cursor.moveToFirst()) {
                    // Iterate over all found events of this period
                    do {
                        // Create an event from the current cursor row
                        Event event;
                        if(eventType == 1) {
                            // Id, weight, result and subject id are passed as 0; only time, title,
                            // description, short name and colour come from the row.
                            Exam foundExam = new Exam(0,
                                    cursor.getLong(cursor.getColumnIndex("KEY_EXAMS_TIME")),
                                    cursor.getString(cursor.getColumnIndex("KEY_EXAMS_TITLE")),
                                    cursor.getString(cursor.getColumnIndex("KEY_EXAMS_DESCRIPTION")),
                                    0,
                                    0,
                                    0,
                                    cursor.getString(cursor.getColumnIndex("KEY_EXAMS_SUB_TITLE")),
                                    dataBase.getColorOfSubject(cursor.getLong(cursor.getColumnIndex("KEY_EXAMS_SUB_ID")), cursor.getString(cursor.getColumnIndex("KEY_EXAMS_SUB_TITLE"))));

                            // Create a Event object with the found exam
                            event = new Event(context, foundExam);
                        }else{
                            Exercise foundExercise = new Exercise(0,
                                    cursor.getLong(cursor.getColumnIndex("KEY_EX_TIME")),
                                    0,
                                    cursor.getString(cursor.getColumnIndex("KEY_EX_SUB_TITLE")),
                                    cursor.getString(cursor.getColumnIndex("KEY_EX_TITLE")),
                                    cursor.getString(cursor.getColumnIndex("KEY_EX_DESCRIPTION")),
                                    0,
                                    dataBase.getColorOfSubject(cursor.getLong(cursor.getColumnIndex("FOREIGN_KEY_EX_SUB")), cursor.getString(cursor.getColumnIndex("KEY_EX_SUB_TITLE"))));

                            event = new Event(context, foundExercise);
                        }

                        // Calculate and set days left to the event
                        long daysLeft = (event.getTime() - currentDayStartTime) / Constants.MILLISEC_PER_DAY;

                        // Rounded down by integer division, so an event at 14:00 tomorrow is 38
                        // hours away and gives 1.
                        event.setDaysToEvent(daysLeft);

                        if(eventType == 1) {
                            // Copies the short name onto the event's subject for both event types.
                            event.getSubject().setNameShort(event.getExam().getSubjectNameShort());
                        }else{
                            event.getSubject().setNameShort(event.getExercise().getSubjectNameShort());
                        }

                        // Add the event the the List
                        eventList.add(event);

                        // Continue loop until the end of the list has been reached.
                    } while (cursor.moveToNext());
                }

                cursor.close();

            }

            weeksOffset += 2;

        }while(eventList.size() < maxNumberOfEvents && weeksOffset <= 10);

        dataBase.close();

        return eventList;
    }

}
