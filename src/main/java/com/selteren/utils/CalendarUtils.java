package com.selteren.utils;

import android.content.Context;

import com.selteren.R;
import com.selteren.TimeTablePlusPlus;
import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;

import java.util.Calendar;
import java.util.Date;

/**
 * Methods that help deciding whether subjects occur on a given day, given repeat mode etc.
 */
public final class CalendarUtils {
    private CalendarUtils()
    {
        // Throws so this static helper class can never be instantiated, not even via reflection.
        throw new AssertionError();
    }

    /**
     * Finds out with week cycle is set in the specified calendar date
     * @param cal calendar with specified date
     * @param settings_currentWeekIsInversed whether week A or B was made current week by user
     * @return the ID for the week cycle; either 1 or 2
     */
    private static int get2WeeksCycle(Calendar cal, boolean settings_currentWeekIsInversed, int firstDayOfWeek, boolean isWeekShiftedFromHolidays) {
        int weekJump = isWeekShiftedFromHolidays ? 1: 0;
        int weekInversed = !settings_currentWeekIsInversed ? 1: 0;
        // Shifts by (6 - firstDayOfWeek + 4) % 7 days before counting whole weeks since the epoch,
        // which was a Thursday. With day indexes 0 = Monday to 6 = Sunday, this puts week
        // boundaries on firstDayOfWeek at 00:00 UTC; e.g. 0 gives a 3-day shift. Each flag adds 1
        // and flips the parity, so both set cancel out. For non-negative times the result is 1 or
        // 2.
        return (int) (((cal.getTimeInMillis() + ((6 - (firstDayOfWeek) + 4) % 7) * Constants.MILLISEC_PER_DAY) / Constants.MILLISEC_PER_WEEK + weekInversed + weekJump) % 2L + 1);
    }

    /**
     * @param settings_currentWeekIsInversed whether week A or B was made current week by user
     */
    public static int get2WeeksCycle(Context context, long timeInMillis, boolean settings_currentWeekIsInversed, int firstDayOfWeek) {
        Calendar cal = Calendar.getInstance(); cal.setTimeInMillis(timeInMillis);
        // The application context must be a TimeTablePlusPlus, otherwise the cast throws
        // ClassCastException. Its HolidaySkipper decides whether the week is shifted by one.
        HolidaySkipper holidaySkipper = ((TimeTablePlusPlus)(context.getApplicationContext())).getHolidaySkipper();

        return get2WeeksCycle(cal, settings_currentWeekIsInversed, firstDayOfWeek, holidaySkipper.isWeekShifted(cal.getTimeInMillis()));
    }

    public static int get2WeeksCycle(Context context, Calendar cal, boolean settings_currentWeekIsInversed, int firstDayOfWeek) {
        HolidaySkipper holidaySkipper = ((TimeTablePlusPlus)(context.getApplicationContext())).getHolidaySkipper();

        return get2WeeksCycle(cal, settings_currentWeekIsInversed, firstDayOfWeek, holidaySkipper.isWeekShifted(cal.getTimeInMillis()));
    }

    public static int get2WeeksCycle(HolidaySkipper holidaySkipper, Calendar cal, boolean settings_currentWeekIsInversed, int firstDayOfWeek) {
        return get2WeeksCycle(cal, settings_currentWeekIsInversed, firstDayOfWeek, holidaySkipper.isWeekShifted(cal.getTimeInMillis()));
    }

    /**
     * Method that checks whether it is time for a cycle shown in the calendar
     * @param middleTimeOfDay, time from any day of the week to be checked for cycle; use e.g. WeekCalendar.getDayStartTime(), getDayMiddleTime() or getDayEndTime()
     * @return whether it is the correct cycleShown to show now
     */
    public static boolean checkCycle(Calendar middleTimeOfDay, long cycleShown, int firstDayOfWeek) {
        // Values 3 to 99 encode a cycle. The last digit goes in as the cycle rate and the rest is
        // the index to match; e.g. 13 shows only when getWeekCycle(..., 3, ...) returns 1. A last
        // digit of 0 makes getWeekCycle return -1, so such values never match. Values 0 to 2 and
        // 100 or more always pass.
        if (cycleShown > 2L && cycleShown < 100L) { // different cycles
            int cycleID = (int) (cycleShown % 10L);
            cycleShown = (cycleShown - cycleID) / 10L;
            if (cycleShown != DateFormatUtils.getWeekCycle(middleTimeOfDay, cycleID, firstDayOfWeek))
                return false; // week does not pass
            else return true;
        } else
            return true;
    }

    /**
     * Matches the holidays bounding to the times occurring within this week
     */
    public static final boolean[] matchHolidaysToWeek(boolean[] holidaysOfWeekArray, long holidayPeriodStartTimeInMillis, long holidayPeriodEndTimeInMillis, long firstDayOfWeekPeriodMillis, long lastDayOfWeekPeriodMillis, String[] holidaysOfWeekNameArray, String holidayName) {
        // Clamps the holiday to noon of the week's first and last day, so only days of this week
        // get marked. A holiday that starts or ends inside the week keeps its own times.
        if (firstDayOfWeekPeriodMillis > holidayPeriodStartTimeInMillis)
            holidayPeriodStartTimeInMillis = WeekCalendar.getMiddleTimeOfDay(firstDayOfWeekPeriodMillis);
        if (lastDayOfWeekPeriodMillis < holidayPeriodEndTimeInMillis)
            holidayPeriodEndTimeInMillis = WeekCalendar.getMiddleTimeOfDay(lastDayOfWeekPeriodMillis);
        // Steps one day at a time. Running to end plus 12 hours also takes in a last day that ends
        // exactly at midnight. A start past that limit marks nothing. Both arrays are written in
        // place and must be indexable by every index getDayOfWeekFromTime returns.
        for (long freeDayInMillis = holidayPeriodStartTimeInMillis; freeDayInMillis < (holidayPeriodEndTimeInMillis + Constants.MILLISEC_PER_HALF_DAY); freeDayInMillis += Constants.MILLISEC_PER_DAY) { // to make sure whole last day is included if it lasts until Midnight
            holidaysOfWeekArray[WeekCalendar.getDayOfWeekFromTime(freeDayInMillis)] = true;
            holidaysOfWeekNameArray[WeekCalendar.getDayOfWeekFromTime(freeDayInMillis)] = holidayName;
        }
        return holidaysOfWeekArray;
    }

    /**
     * Matches the holidays bounding to the times occurring within this two-week period
     */
    public static final boolean[] matchHolidaysToWeekPeriod(boolean[] holidaysOfWeekArrayPeriod, int repeatedFrom, long startTimeInMillis, long endTimeInMillis, long firstDayOfWeekPeriodMillis, long lastDayOfWeekPeriodMillis) {
        // Same clamping as in matchHolidaysToWeek, against the whole two-week period.
        if (firstDayOfWeekPeriodMillis > startTimeInMillis)
            startTimeInMillis = WeekCalendar.getMiddleTimeOfDay(firstDayOfWeekPeriodMillis);
        if (lastDayOfWeekPeriodMillis < endTimeInMillis)
            endTimeInMillis = WeekCalendar.getMiddleTimeOfDay(lastDayOfWeekPeriodMillis);
        for (long freeDayInMillis = startTimeInMillis; freeDayInMillis < (endTimeInMillis + Constants.MILLISEC_PER_HALF_DAY); freeDayInMillis += Constants.MILLISEC_PER_DAY) { // to make sure whole last day is included if it lasts until Midnight
            // Days up to exactly seven days after the period start count as the first week.
            boolean firstWeek = (freeDayInMillis > (firstDayOfWeekPeriodMillis + Constants.MILLISEC_PER_WEEK)) ? false: true;
            // day ID: days of the first week of the period are 0-6, of the second week 7-13
            int setholiday = WeekCalendar.getDayOfWeekFromTime(freeDayInMillis) - repeatedFrom;
            if (setholiday < 0)
                setholiday += 7; // so that first day of display always is 0
            setholiday += firstWeek ? 0: 7;
            // Indexes outside 0 to 13 are dropped, so the array needs at least 14 entries. E.g.
            // repeatedFrom 2 and day index 0 in the second week: 0 - 2 = -2, then +7 = 5, then +7
            // = 12.
            if (setholiday >= 0 && setholiday <= 13)
                holidaysOfWeekArrayPeriod[setholiday] = true;
        }
        return holidaysOfWeekArrayPeriod;
    }

    /**
     * Check if subject is scheduled for this day, by pattern only, not taking in holidays etc.
     * @return whether the subject is scheduled for this day, by pattern only, not taking in holidays etc.
     */
    public static final boolean isSubjectThatDayByPattern(long day, SubjectObject subject, int firstDayOfWeek) {
        boolean isThatDay = false;
        // Compares week midpoints rather than raw times, so weekday and time of day don't change
        // the week distance.
        long dayStartTimeOfWeekCycleStartTime = new WeekCalendar(subject.getCycleStartDate()).getWeekMiddleTimeInMillis(firstDayOfWeek);
        long dayStartTimeOfWeekDay = new WeekCalendar(day).getWeekMiddleTimeInMillis(firstDayOfWeek);
        // Start and end dates are inclusive, and a null pattern means never scheduled. An empty
        // pattern makes the modulo below throw ArithmeticException, so patterns need at least one
        // character.
        if ((day >= subject.getStartDate()) && (day <= subject.getEndDate()) && (subject.getCyclePattern() != null)) {
            // check for which cycle this weekly cycle is
            int currentCycleInt = (int) ((Math.round(Math.abs(dayStartTimeOfWeekCycleStartTime - dayStartTimeOfWeekDay) / 6.048E08) % subject.getCyclePattern().length()));
            // if the subject cycle starts at a later week, we need to find the highest cycle id going down
            if (dayStartTimeOfWeekCycleStartTime > dayStartTimeOfWeekDay) {
                // Mirrors the index so counting backwards wraps from the last slot. With pattern
                // length 3, one week before the cycle start gives (3 - 1) % 3 = 2, and three weeks
                // before gives 0.
                currentCycleInt = (((subject.getCyclePattern().length()-1)-(currentCycleInt))+1) % subject.getCyclePattern().length();
            }
            // Only the character 'o' marks a scheduled week; any other character, such as '-',
            // means off.
            isThatDay = "o".equals(String.valueOf(subject.getCyclePattern().charAt(currentCycleInt)));
        }
        return isThatDay;
    }

    /**
     * @param day, time from any day of the week to be checked for subjects
     * @param currentWeekIsInversed, true if current week is week B, otherwise false
     * @return whether this subject is scheduled for this calendar day
     */
    public static final boolean isSubjectThatDay(long day, SubjectObject subject, boolean currentWeekIsInversed, DbAdapter dataBase, int firstDayOfWeek) {
        // This is to normalize day so that the time difference of several hours or days does not heck up the outcome.
        long middleTimeOfDay = WeekCalendar.getMiddleTimeOfDay(day);
        // Repeat modes add conditions: 2 needs cycle 1 (week A), 3 needs cycle 2 (week B), 6 an
        // even week number, 7 an odd one, and 1 only the exact day of the cycle start date. Other
        // modes rely on the pattern alone. Holidays and cancellations are checked last, so the
        // database is queried only once pattern and mode match.
        return isSubjectThatDayByPattern(day, subject, firstDayOfWeek) &&
                ((subject.getRepeatMode() != Constants.SUBJECT_REPEAT_WEEK_A) || ((1 == get2WeeksCycle(dataBase.getContext(), middleTimeOfDay, currentWeekIsInversed, firstDayOfWeek)))) &&
                ((subject.getRepeatMode() != Constants.SUBJECT_REPEAT_WEEK_B) || ((2 == get2WeeksCycle(dataBase.getContext(), middleTimeOfDay, currentWeekIsInversed, firstDayOfWeek)))) &&
                ((subject.getRepeatMode() != Constants.SUBJECT_REPEAT_WEEK_STRAIGHT) || isWeekStraight(middleTimeOfDay)) &&
                ((subject.getRepeatMode() != Constants.SUBJECT_REPEAT_WEEK_ODD) || !isWeekStraight(middleTimeOfDay)) &&
                ((subject.getRepeatMode() != Constants.SUBJECT_REPEAT_ONCE) || (middleTimeOfDay == WeekCalendar.getMiddleTimeOfDay(subject.getCycleStartDate())))
                && (!dataBase.isHoliday(middleTimeOfDay)) // exclude if this is a holiday
                && (!dataBase.isCancelled(subject.getID(), middleTimeOfDay)); // exclude if subject cancelled in this week
    }

    /**
     * Determines whether this week is straight.
     * A straight week is defined as a week with an even week nr.
     */
    public static final boolean isWeekStraight(long middleTimeOfDayMillis) {
        // WEEK_OF_YEAR follows the default locale's week rules, not firstDayOfWeek. Around the new
        // year, two consecutive weeks can share parity, e.g. week 53 followed by week 1.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(middleTimeOfDayMillis);
        if (cal.get(Calendar.WEEK_OF_YEAR) % 2 == 0) return true;
        else return false;
    }

    /**
     * Creates a string describing the repeat mode
     * @param ctx
     * @param repeatMode repeat mode ID
     * @param startTime start date of what is repeated
     * @return a label that describes when a subject occurs
     */
    public static final String getRepeatLabel(Context ctx, int repeatMode, long startTime) {
        String labelAddition = "";
        // Other repeat modes return an empty string; mode 1 shows the single date instead of a
        // week label.
        switch (repeatMode) {
            case Constants.SUBJECT_REPEAT_WEEK_A:
                labelAddition = ctx.getString(R.string.weeka);
                break;
            case Constants.SUBJECT_REPEAT_WEEK_B:
                labelAddition = ctx.getString(R.string.weekb);
                break;
            case Constants.SUBJECT_REPEAT_ONCE:
                labelAddition = Constants.DATEFORMAT_DD_MMM.format(new Date(startTime));
                break;
            case Constants.SUBJECT_REPEAT_WEEK_STRAIGHT:
                labelAddition = ctx.getString(R.string.straight_week);
                break;
            case Constants.SUBJECT_REPEAT_WEEK_ODD:
                labelAddition = ctx.getString(R.string.odd_week);
                break;
        }
        return labelAddition;
    }

    /**
     * Builds a cycle pattern of one "o" followed by cycleRate - 1 "-"
     * @param cycleRate the nr of weeks in the cycle
     * @return the corresponding cycle pattern
     */
    public static final String getCyclePatternFromCycleRate(int cycleRate) {
        // E.g. 3 gives "o--"; any rate of 1 or less gives just "o".
        String str = "";
        str += "o";
        for (int i=0; i<cycleRate-1; i++) {
            str += "-";
        }
        return str;
    }

    /**
     * Derives the cycle rate from the length of a cycle pattern
     * @param cyclePattern the cycle pattern
     * @return the nr of weeks in the cycle, at least 1
     */
    public static int getCycleRateFromCyclePattern(String cyclePattern) {
        // An empty pattern counts as a one-week cycle; a null pattern throws NullPointerException.
        int cycleRate = cyclePattern.length();
        if (cycleRate == 0) // if not yet set
            cycleRate = 1;
        return cycleRate;
    }

    /**
     * @param ctx context
     * @return a General description of how long ago or ahead this week is from `Now`
     */
    public static String getWeekInfoFromTime(Context ctx, long timeInMillis, int firstDayOfWeek) {
        long nowInMillis = System.currentTimeMillis();
        WeekCalendar weekCalendar = new WeekCalendar(timeInMillis);
        boolean isActualWeek = false, isToday = false, isLastWeek = false, isNextWeek = false, isWeekAhead = false;
        long actualWeekStartTime = weekCalendar.getWeekStartTimeInMillis(firstDayOfWeek);
        long actualWeekEndTime = weekCalendar.getWeekEndTimeInMillis(firstDayOfWeek);
        // Half-open range: the week end time itself is not part of the week.
        if ((nowInMillis >= actualWeekStartTime) && (nowInMillis < actualWeekEndTime)) {
            isActualWeek = true;
            // also check whether today
            if ((nowInMillis >= WeekCalendar.getStartTimeOfDay(timeInMillis)) && (nowInMillis < WeekCalendar.getEndTimeOfDay(timeInMillis))) {
                isToday = true;
            }
        } else {
            // Only reached when now lies outside the week, so now at or before its end means the
            // week lies ahead.
            if (nowInMillis <= actualWeekEndTime) {
                isWeekAhead = true;
            }
            // check whether last week
            WeekCalendar cal2 = new WeekCalendar((actualWeekStartTime+actualWeekEndTime)/2);
            // If now falls in the week after the given one, the given week was last week.
            cal2.goWeekForward();
            if ((nowInMillis >= cal2.getWeekStartTimeInMillis(firstDayOfWeek)) && (nowInMillis < cal2.getWeekEndTimeInMillis(firstDayOfWeek))) {
                isLastWeek = true;
            }
            // check whether next week
            cal2.goWeekBackward();
            // Two steps back from there land one week before the given week; now in there makes it
            // next week.
            cal2.goWeekBackward();
            if ((nowInMillis >= cal2.getWeekStartTimeInMillis(firstDayOfWeek)) && (nowInMillis < cal2.getWeekEndTimeInMillis(firstDayOfWeek))) {
                isNextWeek = true;
            }
        }
        String period;
        if (isToday) {
            period = ctx.getString(R.string.today);
        } else if (isActualWeek) {
            period = ctx.getString(R.string.current_week);
        } else if (isLastWeek) {
            period = ctx.getString(R.string.last_week);
        } else if (isNextWeek) {
            period = ctx.getString(R.string.next_week);
        } else {
            WeekCalendar currentCal = new WeekCalendar();
            long nowWeekMiddleTimeInMillis = currentCal.getWeekMiddleTimeInMillis(firstDayOfWeek); // get X weeks from curent week, so align on weekends
            long cycleStartTimeMiddle = weekCalendar.getWeekMiddleTimeInMillis(firstDayOfWeek); // round to weeks
            // Rounded distance between the two week midpoints in weeks of 6.048E08 ms, always
            // positive; isWeekAhead picks the wording.
            int relativeWeeksFromNow = (int) (float) Math.round(Math.abs(nowWeekMiddleTimeInMillis - cycleStartTimeMiddle) / 6.048E08F);

            if (isWeekAhead)
                period = ctx.getResources().getString(R.string.in_x_weeks);
            else
                period = ctx.getResources().getString(R.string.x_weeks_ago);
            // The string resources carry a $NUMBER placeholder for the week count.
            period = period.replace("$NUMBER", "" + relativeWeeksFromNow);
        }
        // The daysshort array must be ordered to match getDayIdOfWeek.
        String formattedDay = ctx.getResources().getStringArray(R.array.daysshort)[weekCalendar.getDayIdOfWeek()];
        return period + ", " + formattedDay;
    }
}
