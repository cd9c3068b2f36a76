/*
 * Reads an iCalendar file and stores its events in a timetable's database. importICal parses the
 * whole file first. It then converts each component through processComponent into either a subject
 * (timed events) or a free-day entry (all-day events). Only after that does it open the database,
 * register the file as an iCalendar record and write the collected items. Every imported item
 * carries the same randomly generated iCalendar id. Events that cannot be mapped, such as daily or
 * monthly repetition, are dropped and reported through the boolean result instead of aborting the
 * import.
 */
package com.selteren.porting;

import android.content.Context;
import android.util.Log;

import com.selteren.main.Constants;
import com.selteren.main.Utils;
import com.selteren.main.WeekCalendar;
import com.selteren.model.FreeDayObject;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.RRule;

public class ICalImporter {

	protected static final String TAG = "iCalendar import";

	/**
	 * Returns true when at least one component was skipped or failed to convert; the items that
	 * did convert are saved either way.
	 */
	public static boolean importICal(Context context, boolean currentWeekIsInversed, int firstDayOfWeek, long timetableID, String filepath, boolean update, boolean importFreeDays) throws IOException, ParserException {
		boolean dataHasBeenSkipped = false;

		FileInputStream fin = new FileInputStream(filepath);

		CalendarBuilder builder = new CalendarBuilder();
		Calendar iCalCalendar;
		try {
			// The input stream is closed whether or not parsing succeeds, and a ParserException
			// reaches the caller before the database is touched.
			iCalCalendar = builder.build(fin);
		}
		finally {
			fin.close();
		}

		long iCalendarID = Utils.generateRandomLongUID();
		List<SubjectObject> subjectsToImport = new LinkedList();
		List<FreeDayObject> freeDaysToImport = new LinkedList();

		// A failing component only sets the skipped flag, and the loop goes on with the next one;
		// once the flag is true it stays true.
		for (Component component : (List<Component>) iCalCalendar.getComponents()) {
			try {
				if (processComponent(context, component, subjectsToImport, freeDaysToImport, currentWeekIsInversed, firstDayOfWeek, iCalendarID) || dataHasBeenSkipped) {
					dataHasBeenSkipped = true;
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
				dataHasBeenSkipped = true;
			}
		}

		// Import the subjects now:

		DbAdapter dataBase = new DbAdapter(context, (int) timetableID);
		dataBase.open();

		// The record name is the file name with every occurrence of .iCal and .ics removed, so
		// term.ics becomes term.
		String filename = new File(filepath).getName();
		filename = filename.replace(".iCal", "");
		filename = filename.replace(".ics", "");

		dataBase.createICalendar(filename, iCalendarID);

		// The update flag chooses the create-or-update call for each subject; without it, every
		// subject goes through plain creation.
		for (SubjectObject subject : subjectsToImport) {
			if (!update) {
				dataBase.createSubject(subject);
			}
			else {
				dataBase.createOrUpdateSubject(subject);
			}
		}

		// Free days are always parsed but written only when importFreeDays is set, and skipped
		// free days still count toward the result.
		if (importFreeDays) {
			for (FreeDayObject freeDays : freeDaysToImport) {
				if (!update) {
					dataBase.createHoliday(freeDays);
				}
				else {
					dataBase.createOrUpdateHoliday(freeDays);
				}
			}
		}

		dataBase.close();

		return dataHasBeenSkipped;
	}

	private static boolean processComponent(Context context, Component component, List<SubjectObject> subjectsToImport, List<FreeDayObject> freeDaysToImport, boolean currentWeekIsInversed, int firstDayOfWeek, long iCalendarID) {
		FreeDayObject freeDays;
		SubjectObject subject;
		boolean dataHasBeenSkipped = false;

		// Components other than VEvent are passed over without marking anything as skipped.
		if (component instanceof VEvent) {
			// All-day events become free days, and every other event becomes a subject.
			if (!isEventAllDay((VEvent) component)) { // Subject object:
				subject = vEventToSubject(context, (VEvent) component, currentWeekIsInversed, firstDayOfWeek, iCalendarID);
				if (subject != null) {
					subjectsToImport.add(subject);
				}
				else {
					dataHasBeenSkipped = true;
				}
			}
			else { // Free day object:
				freeDays = vEventToFreeDay((VEvent) component, currentWeekIsInversed, firstDayOfWeek, iCalendarID);
				if (freeDays != null) {
					freeDaysToImport.add(freeDays);
				}
				else {
					dataHasBeenSkipped = true;
				}
			}
		}

		return dataHasBeenSkipped;
	}

	private static FreeDayObject vEventToFreeDay(VEvent vEvent, boolean currentWeekIsInversed, int firstDayOfWeek, long iCalendarID) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		FreeDayObject freeDays = new FreeDayObject(0, 0, 0, "", iCalendarID, "");

		if (vEvent.getUid() != null) {
			freeDays.setUID(vEvent.getUid().getValue());
		}
		freeDays.setICalendarID(iCalendarID);

		if (vEvent.getSummary() != null) {
			freeDays.setDescription(vEvent.getSummary().getValue());
		}

		calendar.setTimeInMillis(vEvent.getStartDate().getDate().getTime());
		// Both bounds are moved to the middle of their day. Because DTEND of an all-day event is
		// exclusive, one day is subtracted first: an event starting on the 10th with DTEND on the
		// 13th covers the 10th to the 12th.
		freeDays.setStartTime(WeekCalendar.getMiddleTimeOfDay(vEvent.getStartDate().getDate().getTime()));
		freeDays.setEndTime(WeekCalendar.getMiddleTimeOfDay(vEvent.getEndDate().getDate().getTime() - 86400000)); // 86400000 msec one day before end-time, because iCalendar marks the end to be the next day

		return freeDays;
	}

	private static SubjectObject vEventToSubject(Context context, VEvent vEvent, boolean currentWeekIsInversed, int firstDayOfWeek, long iCalendarID) {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		PropertyList properties = vEvent.getProperties();
		SubjectObject subject = SubjectObject.getDefaultSubject();

		// The end hour is preset here and is overwritten from DTEND further down.
		subject.setEndHour(11);

		if (vEvent.getSummary() != null) {
			subject.setNameLong(vEvent.getSummary().getValue());
			String nameShort = vEvent.getSummary().getValue();
			// Names longer than seven characters are cut to their first six, so Mathematics
			// becomes Mathem, while a seven-character name is kept whole.
			if (nameShort.length() > 7) {
				nameShort = nameShort.substring(0, 6);
			}
			subject.setNameShort(nameShort);
		}

		if (vEvent.getDescription() != null) {
			subject.setType(vEvent.getDescription().getValue());
		}

		if (vEvent.getOrganizer() != null) {
			subject.setTeacher(vEvent.getOrganizer().getValue());
		}

		if (vEvent.getLocation() != null) {
			subject.setRoom(vEvent.getLocation().getValue());
		}

		// Weekly is the starting assumption. The RRULE branch may change it, and a missing RRULE
		// makes the subject a one-time event.
		subject.setRepeatMode(Constants.SUBJECT_REPEAT_WEEKLY);
		Property rRuleProperty;
		if ((rRuleProperty = properties.getProperty("RRULE")) != null) {
			RRule rr = (RRule) rRuleProperty;
			Recur recur = rr.getRecur();

			Date until = recur.getUntil();
			if (until != null) {
				// UNTIL becomes the subject's end date.
				subject.setEndDate(until.getTime());
			}

			if (recur.getDayList() != null && recur.getDayList().size() > 0) {
				subject.setDayId(iCalWeekdayToSubjectWeekdayID((WeekDay) recur.getDayList().get(0))); // There should normally only be one day in the list
			}

			// BYMONTHDAY, BYYEARDAY and BYWEEKNO are only logged, and the subject still repeats on
			// the plain weekly pattern.
			if (recur.getMonthDayList() != null) {
				Log.w(TAG, "iCalendar: Occurrence by day of month ignored.");
			}

			if (recur.getYearDayList() != null) {
				Log.w(TAG, "iCalendar: Occurrence by day of year ignored.");
			}

			if (recur.getWeekNoList() != null) {
				Log.w(TAG, "iCalendar: Occurrence by week number ignored.");
			}

			String freq = recur.getFrequency();
			int interval = recur.getInterval();
			if (freq.equals("DAILY")) {
				return null; // Daily repetition not supported
			}
			else if (freq.equals("WEEKLY")) {
				// The cycle base is DTSTART. Interval 1 or -1 gives plain weekly repetition.
				// Interval 2 gives an A/B week mode whose value is the two-week cycle of DTSTART
				// plus one. Any other interval becomes a custom pattern built from that rate.
				subject.setCycleStartDate(vEvent.getStartDate().getDate().getTime());
				if (interval == 1 || interval == -1) {
					subject.setRepeatMode(Constants.SUBJECT_REPEAT_WEEKLY);
				}
				else if (interval == 2) {
					subject.setRepeatMode(CalendarUtils.get2WeeksCycle(context, vEvent.getStartDate().getDate().getTime(), currentWeekIsInversed, firstDayOfWeek) + 1);
				}
				else {
					subject.setRepeatMode(Constants.SUBJECT_REPEAT_EVERY_X_WEEKS);
					subject.setCyclePattern(CalendarUtils.getCyclePatternFromCycleRate(interval));
				}
			}
			else if (freq.equals("MONTHLY")) {
				Log.e(TAG, "iCalendar: Monthly repetition not supported.");
				return null; // ignore this subject
			}
			else if (freq.equals("YEARLY")) {
				Log.e(TAG, "iCalendar: Yearly repetition not supported.");
				return null; // ignore this subject
			}
			else {
				Log.e(TAG, "iCalendar: Unknown repetition not supported.");
				return null; // ignore this subject
			}

			// This is reached only for WEEKLY rules; BYMONTH and COUNT are logged and ignored, so
			// COUNT does not limit the imported subject.
			if (recur.getMonthList() != null) {
				Log.w(TAG, "iCalendar: Occurrence by months ignored.");
			}

			int times = recur.getCount();
			if (times != 0) {
				Log.w(TAG, "iCalendar: Occurrences count ignored.");
			}
		}
		else { // no RRULE found:
			// An event without an RRULE becomes a single occurrence whose cycle base is the start
			// of its day and whose weekday comes from DTSTART.
			subject.setRepeatMode(Constants.SUBJECT_REPEAT_ONCE);

			calendar.setTimeInMillis(vEvent.getStartDate().getDate().getTime());
			subject.setCycleStartDate(WeekCalendar.getStartTimeOfDay(calendar.getTimeInMillis()));
			subject.setDayId(WeekCalendar.getDayOfWeekFromTime(calendar.getTimeInMillis()));
		}

		// Times of day are read in the default time zone, and the start date is the start of
		// DTSTART's day.
		calendar.setTimeInMillis(vEvent.getStartDate().getDate().getTime());
		subject.setStartHour(calendar.get(java.util.Calendar.HOUR_OF_DAY));
		subject.setStartMinute(calendar.get(java.util.Calendar.MINUTE));
		subject.setStartDate(WeekCalendar.getStartTimeOfDay(calendar.getTimeInMillis()));

		calendar.setTimeInMillis(vEvent.getEndDate().getDate().getTime());
		subject.setEndHour(calendar.get(java.util.Calendar.HOUR_OF_DAY));
		subject.setEndMinute(calendar.get(java.util.Calendar.MINUTE));

		// For example, 22:00 to 01:00 gives an end of 60 minutes, below the start of 1320, and an
		// event ending at 00:00 gives 0; both are stored as ending at 23:59.
		if (subject.getEndHour() * 60 + subject.getEndMinute() < subject.getStartHour() * 60 + subject.getStartMinute() || subject.getEndHour() * 60 + subject.getEndMinute() == 0) { // if end of occurrence before start, end = 23:59
			subject.setEndHour(23);
			subject.setEndMinute(59);
		}

		// The file's UID replaces the default subject's UID when one is present.
		if (vEvent.getUid() != null) {
			subject.setUID(vEvent.getUid().getValue());
		}

		subject.setICalendarID(iCalendarID);

		return subject;
	}

	// Subject weekday ids: 0 = Monday ... 6 = Sunday
	private static int iCalWeekdayToSubjectWeekdayID(WeekDay weekday) {
		// A day that matches none of the constants maps to 0, Monday.
		int id = 0;

		if (weekday.equals(WeekDay.MO)) {
			id = 0;
		}
		else if (weekday.equals(WeekDay.TU)) {
			id = 1;
		}
		else if (weekday.equals(WeekDay.WE)) {
			id = 2;
		}
		else if (weekday.equals(WeekDay.TH)) {
			id = 3;
		}
		else if (weekday.equals(WeekDay.FR)) {
			id = 4;
		}
		else if (weekday.equals(WeekDay.SA)) {
			id = 5;
		}
		else if (weekday.equals(WeekDay.SU)) {
			id = 6;
		}

		return id;
	}

	private static boolean isEventAllDay(VEvent event) {
		// The text form of DTSTART is checked for the VALUE=DATE parameter. The second test is
		// needed because VALUE=DATE is also a prefix of VALUE=DATE-TIME. A DTSTART without a VALUE
		// parameter counts as timed.
		String startText = event.getStartDate().toString();
		if (startText.indexOf("VALUE=DATE") != -1 && startText.indexOf("VALUE=DATE-TIME") == -1) {
			return true;
		}
		return false;
	}
}
