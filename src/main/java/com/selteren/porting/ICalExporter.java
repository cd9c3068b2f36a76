/*
 * Writes the subjects of one timetable to an iCalendar file. generateICal reads the subjects from
 * the database, turns each one into a VEvent through subjectToVEvent, adds the events that fall in
 * the requested export range and writes the calendar out with ical4j. subjectToVEvent changes two
 * Calendar objects that the caller owns, so the caller resets both to the range bounds before each
 * subject. weekdayToIcalWeekday maps the app's 0-based weekday ids to the ical4j WeekDay constants
 * used for BYDAY and WKST.
 */
package com.selteren.porting;

import android.content.Context;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.LinkedList;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

public class ICalExporter {

	public static void generateICal(Context context, boolean currentWeekIsInversed, int firstDayOfWeek, long startTime, long endTime, long timetableID, String filepath, String filename, boolean saveExternal) throws IOException, ValidationException {

		// The database is closed before any event is built, so the rest of the export works only
		// on the in-memory list.
		DbAdapter dataBase = new DbAdapter(context, (int) timetableID);
		dataBase.open();
		LinkedList<SubjectObject> listOfAllSubjects = dataBase.getAllSubjets();
		dataBase.close();

		net.fortuna.ical4j.model.Calendar iCalCalendar = new net.fortuna.ical4j.model.Calendar();
		iCalCalendar.getProperties().add(new ProdId("-//Phylsoft//TimeTable++ " + context.getResources().getString(R.string.version) + "//EN"));
		iCalCalendar.getProperties().add(Version.VERSION_2_0);
		iCalCalendar.getProperties().add(CalScale.GREGORIAN);

		java.util.Calendar startCalendar = java.util.Calendar.getInstance();
		java.util.Calendar endCalendar = java.util.Calendar.getInstance();

		for (SubjectObject subject : listOfAllSubjects) {
			// The range is reset for every subject because subjectToVEvent narrows and shifts both
			// calendars in place; without this reset, each subject would start from the previous
			// subject's dates. The start moves to the beginning of its day and the end to the end
			// of its day.
			startCalendar.setTimeInMillis(WeekCalendar.getStartTimeOfDay(startTime));
			endCalendar.setTimeInMillis(WeekCalendar.getEndTimeOfDay(endTime));

			VEvent newEvent = subjectToVEvent(context, subject, startCalendar, endCalendar, currentWeekIsInversed, firstDayOfWeek);
			// A null event means the subject has no occurrence in the range, so it is left out.
			if (newEvent != null) {
				iCalCalendar.getComponents().add(newEvent);
			}
		}

		FileOutputStream fout;

		// With saveExternal set, the file is opened through the context's openFileOutput, which
		// takes a bare file name, and filepath is not used; otherwise filepath and filename are
		// joined with a slash.
		if (saveExternal) {
			fout = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
		}
		else {
			fout = new FileOutputStream(filepath + "/" + filename);
		}

		CalendarOutputter outputter = new CalendarOutputter();
		try {
			outputter.output(iCalCalendar, fout);
		}
		finally {
			fout.close();
		}
	}

	/**
	 * Returns null if the subject has no occurrence within the export range.
	 */
	private static VEvent subjectToVEvent(Context context, SubjectObject subject, java.util.Calendar startCalendar, java.util.Calendar endCalendar, boolean currentWeekIsInversed, int firstDayOfWeek) {

		VEvent vEvent = new VEvent();
		vEvent.getProperties().add(new Uid(subject.getUID()));

		// Text properties are added only when they are non-empty, so blank fields produce no empty
		// SUMMARY, DESCRIPTION, ORGANIZER or LOCATION lines.
		if (subject.getNameLong().length() > 0) {
			vEvent.getProperties().add(new Summary(subject.getNameLong()));
		}

		if (subject.getType().length() > 0) {
			vEvent.getProperties().add(new Description(subject.getType()));
		}

		try {
			if (subject.getTeacher().length() > 0) {
				vEvent.getProperties().add(new Organizer(subject.getTeacher()));
			}
		}
		catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (subject.getRoom().length() > 0) {
			vEvent.getProperties().add(new Location(subject.getRoom()));
		}

		// The export range is narrowed to the subject's own validity. A start date of 0 or an end
		// date of Long.MAX_VALUE means no limit on that side, and a limit is applied only when it
		// is tighter than the range.
		if (subject.getStartDate() != 0 && subject.getStartDate() > startCalendar.getTimeInMillis()) {
			startCalendar.setTimeInMillis(subject.getStartDate());
		}
		if (subject.getEndDate() != Long.MAX_VALUE && subject.getEndDate() < endCalendar.getTimeInMillis()) {
			endCalendar.setTimeInMillis(subject.getEndDate());
		}

		// Each repeating branch first moves the start forward to the subject's weekday and then
		// adds an RRULE whose UNTIL is the narrowed end date. A repeat mode not listed here gets
		// no RRULE and keeps the narrowed range start as its date.
		switch (subject.getRepeatMode()) {
			case Constants.SUBJECT_REPEAT_WEEKLY: // weekly
				// The modulo keeps the shift within 0..6, so the start only ever moves forward.
				// For a subject on day 2 and a range starting on day 4, (2 - 4 + 7) % 7 = 5 days
				// are added.
				int dayDistance = (subject.getDayId() - DateFormatUtils.getDayOfWeek(startCalendar) + 7) % 7;
				startCalendar.add(java.util.Calendar.DAY_OF_YEAR, dayDistance); // Correct weekday

				Recur recur = new Recur(Recur.WEEKLY, new Date(endCalendar.getTime())); // Weekly recurrence until end date
				recur.getDayList().add(weekdayToIcalWeekday(subject.getDayId()));
				recur.setInterval(1);
				recur.setWeekStartDay(weekdayToIcalWeekday(firstDayOfWeek).getDay());

				RRule rrule = new RRule(recur);
				vEvent.getProperties().add(rrule);

				break;
			case Constants.SUBJECT_REPEAT_WEEK_A: // every second week, first cycle
			case Constants.SUBJECT_REPEAT_WEEK_B: // every second week, second cycle

				dayDistance = (subject.getDayId() - DateFormatUtils.getDayOfWeek(startCalendar) + 7) % 7;
				startCalendar.add(java.util.Calendar.DAY_OF_YEAR, dayDistance); // Correct weekday

				// If the aligned week belongs to the other cycle (cycle 2 for week A, cycle 1 for
				// week B), the start moves one week on, and interval 2 then repeats it every
				// second week from there.
				if (CalendarUtils.get2WeeksCycle(context, startCalendar, currentWeekIsInversed, firstDayOfWeek) == (subject.getRepeatMode() == Constants.SUBJECT_REPEAT_WEEK_A ? 2 : 1)) { // Correct cycle
					startCalendar.add(java.util.Calendar.WEEK_OF_YEAR, 1);
				}

				Recur recurA = new Recur(Recur.WEEKLY, new Date(endCalendar.getTime())); // Weekly recurrence until end date
				recurA.getDayList().add(weekdayToIcalWeekday(subject.getDayId()));
				recurA.setInterval(2);
				recurA.setWeekStartDay(weekdayToIcalWeekday(firstDayOfWeek).getDay());

				RRule rruleA = new RRule(recurA);
				vEvent.getProperties().add(rruleA);

				break;

			case Constants.SUBJECT_REPEAT_EVERY_X_WEEKS: // custom cycle pattern

				// Unlike the other modes, the start comes from the subject's cycle base rather
				// than the narrowed range start, so the interval counts from that base date.
				startCalendar.setTimeInMillis(subject.getCycleStartDate()); // CUSTOM CyclePattern Base

				dayDistance = (subject.getDayId() - DateFormatUtils.getDayOfWeek(startCalendar) + 7) % 7;
				startCalendar.add(java.util.Calendar.DAY_OF_YEAR, dayDistance); // Correct weekday

				Recur recurX = new Recur(Recur.WEEKLY, new Date(endCalendar.getTime())); // Weekly recurrence until end date
				recurX.getDayList().add(weekdayToIcalWeekday(subject.getDayId()));
				recurX.setInterval(CalendarUtils.getCycleRateFromCyclePattern(subject.getCyclePattern()));
				recurX.setWeekStartDay(weekdayToIcalWeekday(firstDayOfWeek).getDay());

				RRule rruleX = new RRule(recurX);
				vEvent.getProperties().add(rruleX);

				break;

			case Constants.SUBJECT_REPEAT_ONCE: // once
				// A single occurrence is kept only when its date lies inside the narrowed range,
				// boundaries included.
				if (startCalendar.getTimeInMillis() <= subject.getCycleStartDate() && endCalendar.getTimeInMillis() >= subject.getCycleStartDate()) {
					startCalendar.setTimeInMillis(subject.getCycleStartDate());
				}
				else {
					return null;
				}
				break;
		}
		// Hours and minutes are set on the chosen day, so DTSTART and DTEND fall on the same date
		// as the first occurrence.
		startCalendar.set(java.util.Calendar.HOUR_OF_DAY, subject.getStartHour());
		startCalendar.set(java.util.Calendar.MINUTE, subject.getStartMinute());
		startCalendar.set(java.util.Calendar.SECOND, 0);
		startCalendar.set(java.util.Calendar.MILLISECOND, 0);

		vEvent.getProperties().add(new DtStart(new DateTime(startCalendar.getTime())));

		// The same calendar is reused for the end time, so afterwards it holds the end of the
		// first occurrence, which the range check below compares.
		startCalendar.set(java.util.Calendar.HOUR_OF_DAY, subject.getEndHour());
		startCalendar.set(java.util.Calendar.MINUTE, subject.getEndMinute());
		startCalendar.set(java.util.Calendar.SECOND, 0);
		startCalendar.set(java.util.Calendar.MILLISECOND, 0);

		vEvent.getProperties().add(new DtEnd(new DateTime(startCalendar.getTime())));

		if (startCalendar.getTimeInMillis() > endCalendar.getTimeInMillis()) { // First occurrence of subject is after export end-time -> no event at all
			return null;
		}
		else {
			return vEvent;
		}
	}

	// Subject weekday ids: 0 = Monday ... 6 = Sunday
	private static WeekDay weekdayToIcalWeekday(int weekday) {
		WeekDay result;

		switch (weekday) {
			case 0:
				result = WeekDay.MO;
				break;

			case 1:
				result = WeekDay.TU;
				break;

			case 2:
				result = WeekDay.WE;
				break;

			case 3:
				result = WeekDay.TH;
				break;

			case 4:
				result = WeekDay.FR;
				break;

			case 5:
				result = WeekDay.SA;
				break;

			case 6:
				result = WeekDay.SU;
				break;

			// Any id outside 0..6 yields null.
			default:
				result = null;
		}

		return result;
	}
}
