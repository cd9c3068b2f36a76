/*
 * Exercises the Tools screen as it is reached from WeekView's drawer. The first test creates five
 * subjects with different repeat modes and exports four weeks as iCal. It reads the file back into
 * a fresh timetable with ICalImporter and compares the subjects. The second test imports a small
 * .ics file into the active timetable, lists it in ICalendarActivity and deletes it. It then
 * expects only the imported subject to be gone. The @Before method opens a WeekView, and openTools
 * always starts Tools from that view.
 */
package com.selteren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.events.ICalendarActivity;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.model.SubjectObject;
import com.selteren.porting.ICalImporter;
import com.selteren.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Tools screen opened from the week view's drawer: the iCal export of the shown weeks, read
 * back by ICalImporter, and the list of imported calendars, where deleting one deletes its subjects.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsICalTest {

	/**
	 * Milliseconds in one day: 24 × 3 600 000 = 86 400 000.
	 */
	private static final long DAY = 24 * 3600000L;

	private Application app;
	private WeekView week;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// A fresh WeekView for each test gives openTools a drawer to click.
		week = Robolectric.buildActivity(WeekView.class).setup().get();
	}

	@Test
	public void iCalExportOfTheShownWeeksIsReadBackByTheImporter() throws Exception {
		// The start of the week plus two and a half days lands at midday Wednesday; taking the
		// start of that day gives Wednesday 00:00. The half-day margin keeps the result on
		// Wednesday even if an hour is gained or lost in between.
		long wednesday = WeekCalendar.getStartTimeOfDay(new WeekCalendar(System.currentTimeMillis()).getWeekStartTimeInMillis(0) + 2 * DAY + DAY / 2);
		DbAdapter dataBase = new DbAdapter(app).open();
		// subject() takes the name, day id, repeat mode, cycle pattern and cycle start; Drama,
		// Visit and Concert are anchored to this week's Wednesday.
		dataBase.createSubject(subject("Physics", 2, 0, "o", 0));
		dataBase.createSubject(subject("Art", 1, 3, "o", 0));
		dataBase.createSubject(subject("Drama", 4, 4, "o--", wednesday));
		dataBase.createSubject(subject("Visit", 2, 1, "o", wednesday));
		// The concert's date is 365 days after the visit's, so it lies well beyond a four-week
		// export.
		dataBase.createSubject(subject("Concert", 2, 1, "o", wednesday + 365 * DAY));
		dataBase.close();

		Tools tools = openTools();
		tools.findViewById(R.id.button_export_ical).performClick();
		idle();
		// "4 weeks"
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle();
		assertEquals(app.getString(R.string.export_successful), message());

		// The file name comes from the export; the test depends on it being "Timetable_1" plus the
		// iCal extension.
		File exported = new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT, "Timetable_1" + FileUtils.FILE_EXTENSION_ICALENDAR_ICS);
		dataBase = new DbAdapter(app).open();
		// A separate, empty timetable receives the read-back subjects, so they never mix with the
		// originals.
		long readBackID = dataBase.createTimetableWithAllTables("Read back");
		dataBase.close();
		ICalImporter.importICal(app, false, 0, readBackID, exported.getPath(), false, false);
		// Subjects are keyed by long name; a duplicate name would overwrite an earlier entry.
		Map<String, SubjectObject> readBack = new HashMap<String, SubjectObject>();
		dataBase = new DbAdapter(app, (int) readBackID).open();
		for (SubjectObject subject : dataBase.getAllSubjets()) {
			readBack.put(subject.getNameLong(), subject);
		}
		dataBase.close();

		// the concert next year lies outside the four weeks
		assertEquals("[Art, Drama, Physics, Visit]", new java.util.TreeSet<String>(readBack.keySet()).toString());
		SubjectObject physics = readBack.get("Physics");
		// Repeat mode, day, room "Lab" and end minute 45 all come from subject() and must survive
		// the round trip.
		assertEquals(0, physics.getRepeatMode());
		assertEquals(2, physics.getDayId());
		assertEquals("Lab", physics.getRoom());
		assertEquals(45, physics.getEndMinute());
		assertEquals(3, readBack.get("Art").getRepeatMode());
		assertEquals("o--", readBack.get("Drama").getCyclePattern());
		assertEquals(4, readBack.get("Drama").getDayId());
		assertEquals(1, readBack.get("Visit").getRepeatMode());
		// The visit's cycle start must come back as the same millisecond as the Wednesday it was
		// created with.
		assertEquals(wednesday, readBack.get("Visit").getCycleStartDate());
	}

	@Test
	public void deletingAnImportedCalendarDeletesItsSubjects() throws Exception {
		DbAdapter dataBase = new DbAdapter(app).open();
		dataBase.createSubject(subject("Physics", 2, 0, "o", 0));
		// The first listed timetable is used as the active one for the import.
		long activeID = dataBase.getListOfTimetables().get(0).getID();
		dataBase.close();
		File file = new File(app.getCacheDir(), "sports.ics");
		// A minimal calendar with one weekly Monday event "Swimming"; lines end in CRLF as
		// iCalendar requires.
		Files.write(file.toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VEVENT\r\nUID:swim\r\nSUMMARY:Swimming\r\n"
				+ "DTSTART:20250106T100000\r\nDTEND:20250106T110000\r\nRRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8"));
		ICalImporter.importICal(app, false, 0, activeID, file.getPath(), false, false);

		Tools tools = openTools();
		tools.findViewById(R.id.button_icalendars).performClick();
		// Tools only starts ICalendarActivity; the test builds it from the intent Tools started.
		ICalendarActivity calendars = Robolectric.buildActivity(ICalendarActivity.class, shadowOf(tools).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.tools_icalendars), calendars.getTitle());
		// The ListView is the first child of the icalendar_list layout.
		ListView list = (ListView) ((LinearLayout) calendars.findViewById(R.id.icalendar_list)).getChildAt(0);
		// populateItems lays out the rows so getChildAt can return them.
		shadowOf(list).populateItems();
		// The calendar is listed under the file's name without its extension.
		assertEquals("sports", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());

		shadowOf(list).performItemClick(0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, calendars.findViewById(R.id.empty_info).getVisibility());
		dataBase = new DbAdapter(app).open();
		// Only Physics remains: the imported Swimming subject went with its calendar, and the
		// subject made before the import was left alone.
		assertEquals(1, dataBase.getAllSubjets().size());
		assertEquals("Physics", dataBase.getAllSubjets().get(0).getNameLong());
		dataBase.close();
	}

	/** Opens Tools from the drawer; it gets the middle of the shown week. */
	private Tools openTools() {
		week.findViewById(R.id.tv_tools).performClick();
		// idleFor moves the main looper's clock 300 ms ahead, so work posted with a delay up to
		// that is run before the started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent toTools = shadowOf(week).getNextStartedActivity();
		assertTrue(toTools.hasExtra("EXTRA_TIME"));
		return Robolectric.buildActivity(Tools.class, toTools).setup().get();
	}

	private static SubjectObject subject(String name, int day, int repeatMode, String cyclePattern, long cycleStart) {
		// Every test subject runs 8:00 to 8:45 in room "Lab" with no end date (Long.MAX_VALUE) and
		// a uid of the name plus "-uid".
		return new SubjectObject(0, name, name, "Lesson", "Lab", "", day, 8, 0, 8, 45, 0xff000000, 0xff00ff00, "", cyclePattern,
				cycleStart, 0, Long.MAX_VALUE, repeatMode, 0, name + "-uid");
	}

	private static String message() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
