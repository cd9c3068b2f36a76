package com.selteren.porting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;

import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * How ICalImporter maps the events of a file: the RRULE to the subject's day and repeat mode,
 * unsupported repetitions skipped, all-day events to free days only when asked, and a second
 * import with "update" changing the subjects of the first rather than adding them again.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalImporterTest {

	@Test
	public void rRulesMapToRepeatModesAndUpdateReplacesEarlierImports() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new DbAdapter(app).open().close();
		DbAdapter main = new DbAdapter(app).open();
		long timetableID = main.createTimetableWithAllTables("Calendar");
		main.close();

		// 2025-01-06 and 2025-01-13 are Mondays of two following weeks
		File file = new File(app.getCacheDir(), "term.ics");
		Files.write(file.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
				+ event("weekly", "20250109T081500", "20250109T090000", "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=TH;UNTIL=20250701T000000Z")
				+ event("weekA", "20250106T100000", "20250106T110000", "RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO")
				+ event("weekB", "20250113T100000", "20250113T110000", "RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO")
				+ event("third", "20250107T120000", "20250107T130000", "RRULE:FREQ=WEEKLY;INTERVAL=3;BYDAY=TU")
				+ event("once", "20250110T140000", "20250111T000000", "")
				+ event("daily", "20250106T070000", "20250106T073000", "RRULE:FREQ=DAILY")
				+ event("noInterval", "20250108T081500", "20250108T090000", "RRULE:FREQ=WEEKLY;BYDAY=WE")
				+ "BEGIN:VEVENT\r\nUID:timed\r\nSUMMARY:timed\r\nDTSTART;VALUE=DATE-TIME:20250109T100000\r\nDTEND;VALUE=DATE-TIME:20250109T110000\r\nEND:VEVENT\r\n"
				+ "BEGIN:VEVENT\r\nUID:holiday\r\nSUMMARY:holiday\r\nDTSTART;VALUE=DATE:20250120\r\nDTEND;VALUE=DATE:20250122\r\nEND:VEVENT\r\n"
				+ "END:VCALENDAR\r\n").getBytes("UTF-8"));

		// the daily event is skipped, and all-day events are left out unless asked for
		assertTrue(ICalImporter.importICal(app, false, 0, timetableID, file.getPath(), false, false));
		Map<String, SubjectObject> subjects = subjectsByName(app, timetableID);
		assertEquals(7, subjects.size());
		assertFalse(subjects.containsKey("daily"));
		// a weekly rule without INTERVAL is weekly; a start given as date and time is a lesson
		assertEquals(0, subjects.get("noInterval").getRepeatMode());
		assertEquals(1, subjects.get("timed").getRepeatMode());
		assertEquals(0, countHolidays(app, timetableID));

		SubjectObject weekly = subjects.get("weekly");
		assertEquals(3, weekly.getDayId());
		assertEquals(0, weekly.getRepeatMode());
		assertEquals(1751328000000L, weekly.getEndDate());
		// every second week: the two events fall in the two halves of the A/B cycle
		int modeA = subjects.get("weekA").getRepeatMode();
		int modeB = subjects.get("weekB").getRepeatMode();
		assertTrue(modeA == 2 || modeA == 3);
		assertEquals(5, modeA + modeB);
		assertEquals(4, subjects.get("third").getRepeatMode());
		assertEquals("o--", subjects.get("third").getCyclePattern());
		// without RRULE: once, on the day of DTSTART; an end at midnight becomes 23:59
		SubjectObject once = subjects.get("once");
		assertEquals(1, once.getRepeatMode());
		assertEquals(4, once.getDayId());
		assertEquals(23, once.getEndHour());
		assertEquals(59, once.getEndMinute());

		assertTrue(ICalImporter.importICal(app, false, 0, timetableID, file.getPath(), true, true));
		assertEquals(7, subjectsByName(app, timetableID).size());
		assertEquals(1, countHolidays(app, timetableID));
		assertNotEquals(weekly.getICalendarID(), subjectsByName(app, timetableID).get("weekly").getICalendarID());
	}

	private static String event(String name, String start, String end, String rule) {
		return "BEGIN:VEVENT\r\nUID:" + name + "\r\nSUMMARY:" + name + "\r\nDTSTART:" + start + "\r\nDTEND:" + end + "\r\n"
				+ (rule.isEmpty() ? "" : rule + "\r\n") + "END:VEVENT\r\n";
	}

	private static Map<String, SubjectObject> subjectsByName(Application app, long timetableID) {
		DbAdapter dataBase = new DbAdapter(app, (int) timetableID).open();
		Map<String, SubjectObject> subjects = new HashMap<String, SubjectObject>();
		for (SubjectObject subject : dataBase.getAllSubjets()) {
			subjects.put(subject.getNameLong(), subject);
		}
		dataBase.close();
		return subjects;
	}

	private static int countHolidays(Application app, long timetableID) {
		DbAdapter dataBase = new DbAdapter(app, (int) timetableID).open();
		Cursor holidays = dataBase.fetchAllHolidays();
		int count = holidays.getCount();
		holidays.close();
		dataBase.close();
		return count;
	}
}
