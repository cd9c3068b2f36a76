package com.selteren.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The next subjects, exams and exercises that EventCrawler finds for the widgets and the muting,
 * with the minutes to their start and end.
 */
@RunWith(RobolectricTestRunner.class)
public class EventCrawlerTest {

	private static final long DAY = 86400000L;
	private final TimeZone originalZone = TimeZone.getDefault();
	private Application app;
	private DbAdapter dataBase;
	private int now, today;
	private long midnight;

	@Before
	public void setUp() {
		// A zone where it is now noon, so that lessons around now stay within today at any hour
		long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinutes) * 60000, "Noon"));
		Calendar calendar = Calendar.getInstance();
		now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		// day ids count from 0 for Monday
		today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		midnight = WeekCalendar.getStartTimeOfDay(calendar.getTimeInMillis());
		app = RuntimeEnvironment.getApplication();
		new DbAdapter(app).open().close();
		dataBase = new DbAdapter(app);
		dataBase.open();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(originalZone);
	}

	@Test
	public void theRunningLessonComesFirstThenTheLaterOnesOfTodayTomorrowAndNextWeek() {
		createSubject("Over", today, now - 120, now - 60, 0);
		createSubject("Running", today, now - 10, now + 20, 0);
		createSubject("Later", today, now + 60, now + 105, 0);
		createSubject("Tomorrow", (today + 1) % 7, 8 * 60, 8 * 60 + 45, 0);
		dataBase.close();

		List<Event> next = EventCrawler.getNextSubjects(app, 4, 0, 0, false);
		assertEquals("[Running, Later, Tomorrow, Over]", titles(next));
		Event running = next.get(0), later = next.get(1), tomorrow = next.get(2), nextWeek = next.get(3);
		assertTrue(running.isRunning());
		assertEquals(20, running.getTimeToEventEnd(), 1);
		assertEquals(-10, running.getTimeToEventStart(), 1);
		// the countdown is to the end of the running lesson, for every event of the list
		assertEquals(20, later.getTotalMinutesToNextEvent(), 1);
		assertEquals(20 * 60000, running.getTotalMillisecsToNextEvent(), 60000);

		assertFalse(later.isRunning());
		assertEquals(60, later.getTimeToEventStart(), 1);
		assertEquals(0, later.getDaysToEvent());
		assertEquals(midnight, later.getDate());

		assertEquals(24 * 60 - now + 8 * 60, tomorrow.getTimeToEventStart(), 1);
		assertEquals(1, tomorrow.getDaysToEvent());
		assertEquals(midnight + DAY + 8 * 3600000L, tomorrow.getDate());

		// a lesson that is over today is next on the same day next week
		assertEquals(7 * 24 * 60 - 120, nextWeek.getTimeToEventStart(), 1);
		assertEquals(7, nextWeek.getDaysToEvent());

		// minutes before a lesson make it run already
		List<Event> early = EventCrawler.getNextSubjects(app, 1, 60, 0, false);
		assertEquals("[Running]", titles(early));
		assertEquals(-70, early.get(0).getTimeToEventStart(), 1);
	}

	@Test
	public void aLessonOfTheOtherWeekOrCancelledThisWeekIsNextAWeekLater() {
		// repeat mode 2 is week A (cycle 1), 3 is week B (cycle 2)
		int otherWeek = CalendarUtils.get2WeeksCycle(app, midnight + DAY / 2, false, 0) == 1 ? 3 : 2;
		createSubject("Other week", today, now + 60, now + 105, otherWeek);
		long cancelled = createSubject("Cancelled", today, now + 30, now + 75, 0);
		dataBase.createCancellation(cancelled, midnight + DAY / 2, 1, "");
		dataBase.close();

		List<Event> next = EventCrawler.getNextSubjects(app, 2, 0, 0, false);
		assertEquals("[Cancelled, Other week]", titles(next));
		assertEquals(7 * 24 * 60 + 30, next.get(0).getTimeToEventStart(), 1);
		assertEquals(7 * 24 * 60 + 60, next.get(1).getTimeToEventStart(), 1);
		// the countdown of a later day counts the whole days between
		assertEquals(7 * 24 * 60 + 30, next.get(0).getTotalMinutesToNextEvent(), 1);
		assertEquals((7 * 24 * 60 + 30) * 60000L, next.get(0).getTotalMillisecsToNextEvent(), 60000);

		// a day hidden in the settings is skipped only where invisible days are ignored
		String[] days = { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean(days[today], false).commit();
		assertEquals("[]", titles(EventCrawler.getNextSubjects(app, 2, 0, 0, true)));
		assertEquals(2, EventCrawler.getNextSubjects(app, 2, 0, 0, false).size());
	}

	@Test
	public void examsAndExercisesAreFoundFromTodaysMidnightOnInTwoWeekSteps() {
		dataBase.createExam(-1, "EN", "This morning", "", midnight + 8 * 3600000L, 1, -1, "e1", 0);
		dataBase.createExam(-1, "MA", "In 20 days", "", midnight + 20 * DAY + DAY / 2, 1, -1, "e2", 0);
		dataBase.createExam(-1, "MA", "In 100 days", "", midnight + 100 * DAY, 1, -1, "e3", 0);
		dataBase.createExercise(midnight + 2 * DAY + DAY / 2, -1, "MA", "Open", "", 0, -1, "x1", 0);
		dataBase.createExercise(midnight + 3 * DAY + DAY / 2, -1, "MA", "Done", "", 1, -1, "x2", 0);
		dataBase.close();

		List<Event> exams = EventCrawler.getNextEvents(app, 1, 5);
		assertEquals("[This morning, In 20 days]", titles(exams));
		assertEquals(Event.TYPE_EXAM, exams.get(0).getEventType());
		assertEquals(0, exams.get(0).getDaysToEvent());
		assertEquals(20, exams.get(1).getDaysToEvent());
		assertEquals("MA", exams.get(1).getSubject().getNameShort());
		// the first two weeks hold enough
		assertEquals("[This morning]", titles(EventCrawler.getNextEvents(app, 1, 1)));

		List<Event> exercises = EventCrawler.getNextEvents(app, 0, 5);
		assertEquals("[Open]", titles(exercises));
		assertEquals(Event.TYPE_EXERCISE, exercises.get(0).getEventType());
		assertEquals(2, exercises.get(0).getDaysToEvent());
	}

	private long createSubject(String name, int dayID, int start, int end, int repeatMode) {
		return dataBase.createSubject(new SubjectObject(0, name, name.substring(0, 2), "Lesson", "R1", "", dayID, start / 60, start % 60,
				end / 60, end % 60, 0xff000000, 0xff00ff00, "", "o", 0, 0, Long.MAX_VALUE, repeatMode, 0, "uid-" + name));
	}

	private static String titles(List<Event> events) {
		List<String> titles = new ArrayList<String>();
		for (Event event : events)
			titles.add(event.getTitle());
		return titles.toString();
	}
}
