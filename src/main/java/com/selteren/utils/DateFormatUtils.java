package com.selteren.utils;

import android.content.Context;
import android.provider.Settings;

import com.selteren.main.Constants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Methods for formatting dates and times and for week calculations.
 */
public final class DateFormatUtils {
    /**
     * Decides whether 24 hour mode or not
     */
    public static boolean is24HourFormat(Context context) {
        String strTimeFormat = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        boolean is24HoursFormat;
        // Only the exact value "24" selects 24-hour mode; a missing or empty setting also defaults
        // to it.
        if ((strTimeFormat != null) && (!strTimeFormat.equals("")))
            is24HoursFormat = strTimeFormat.equals("24");
        else // not set, default to 24 hour mode
            is24HoursFormat = true;
        return is24HoursFormat;
    }

    public static String getDateString(long timeInMillis) {
        return Constants.DATEFORMAT_DD_MMM_YYYY.format(timeInMillis);
    }

    /**
     * Returns date string in directory-friendly format yyyy_MM_dd
     */
    public static String getDateStringForFolder(long timeInMillis) {
        DateFormat DATEFORMAT_yyyy_mm_dd = new SimpleDateFormat("yyyy_MM_dd", Locale.getDefault());
        return DATEFORMAT_yyyy_mm_dd.format(timeInMillis);
    }

    public static String getDateTimeString(long timeInMillis) {
        return Constants.DATEFORMAT_DATE_AND_TIME.format(timeInMillis);
    }

    /**
     * Determines the week cycle for a given day.
     * (2 weeks = cycle 0 for weekA, 1 for weekB; 3 weeks = modulo 3 etc.)
     * @param day calendar
     * @param cycleRate the nr of weeks in the cycle; e.g. '2' for two-weekly or three-weekly, etc.
     * @return cycle ID (e.g. weekA if 0 if 2 weeks cycle), or -1 if cycleRate is 0
     */
    public static int getWeekCycle(Calendar day, int cycleRate, int firstDayOfWeek) {
        if (cycleRate == 0)
            return -1;
        else
            return (int) (((day.getTimeInMillis() + ((6 - (firstDayOfWeek) + 4) % 7) * Constants.MILLISEC_PER_DAY) / Constants.MILLISEC_PER_WEEK) % cycleRate);
    }

    /**
     * Finds out which day of the week it is.
     * Using custom mapping to match array.xml order.
     *
     * @param day calendar with specified date
     * @return index corresponding to the day of the week. 0 is monday, 6 is sunday.
     */
    public static int getDayOfWeek(Calendar day) {
        // Calendar numbers Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday (2) to 0 and Sunday
        // (1) to 6.
        int dayIndex = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return dayIndex;
    }

    /**
     * Format time
     * @param showAmPmIfNeeded if set to true then e.g. returns 01:15pm instead of 01:15
     * @return formatted time
     */
    public static String getTimeString(int hours, int minutes, boolean is24HourMode, boolean showAmPmIfNeeded) {
        // Builds 24-hour text first. In 12-hour mode that text is parsed and reformatted, e.g. 13
        // and 5 become "01:05pm" in an English locale. If parsing fails, the 24-hour text is
        // returned.
        String timeformat = DateFormatUtils.pad(hours) + ":" + DateFormatUtils.pad(minutes);

        if (!is24HourMode) {
            SimpleDateFormat hhmmDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date strDate = null;
            try {
                strDate = hhmmDateFormat.parse(timeformat);
                SimpleDateFormat desiredFormat;
                if (showAmPmIfNeeded)
                    desiredFormat = new SimpleDateFormat("hh:mma", Locale.getDefault());
                else
                    desiredFormat = new SimpleDateFormat("hh:mm", Locale.getDefault());
                timeformat = desiredFormat.format(strDate).toLowerCase(Locale.getDefault());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return timeformat;
    }

    /**
     * @return the time at noon of the given day within the week starting at weekStartTime
     */
    public static long getTimeFromDay(long weekStartTime, int day, int firstDayOfWeek) {
        // Adds (day - firstDayOfWeek + 7) % 7 days past noon; e.g. firstDayOfWeek 6 and day 0 land
        // one day after the week start. Both values must be 0 to 6.
        return weekStartTime + Constants.MILLISEC_PER_HALF_DAY + (day - firstDayOfWeek + 7) % 7 * Constants.MILLISEC_PER_DAY;
    }

    /**
     * @return Formatted date part (zero padded)
     */
    public static String pad(int datePart) {
        if (datePart < 10) {
            return "0" + String.valueOf(datePart);
        } else {
            return String.valueOf(datePart);
        }
    }

}
