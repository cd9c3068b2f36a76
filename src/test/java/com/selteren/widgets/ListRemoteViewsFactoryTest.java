package com.selteren.widgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.selteren.events.Event;
import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Which events a list widget gets for its widget type and content: subjects of a day stop at the
 * end of that day, next subjects go on; exams and exercises come alone or merged in time order.
 */
@RunWith(RobolectricTestRunner.class)
public class ListRemoteViewsFactoryTest {

	private static final long DAY = 86400000L;
	private Application app;
	private DbAdapter dataBase;
	private long today;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// every day visible, so the subjects of any day count
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("saturday", true).putBoolean("sunday", true).commit();
		today = WeekCalendar.getStartTimeOfDay(System.currentTimeMillis());
		// The first opening creates the timetables and sets the active one
		new DbAdapter(app).open().close();
		dataBase = new DbAdapter(app);
		dataBase.open();
	}

	@Test
	public void subjectsOfADayEndWithThatDayWhileNextSubjectsGoOn() {
		// Day ids count from 0 for Monday, as the crawler counts them
		int tomorrowID = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5 + 1) % 7;
		createSubject("Art", tomorrowID, 10);
		createSubject("Maths", tomorrowID, 8);
		createSubject("Physics", (tomorrowID + 1) % 7, 8);
		dataBase.close();

		List<Event> ofTomorrow = ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_SUBJECTS, 10,
				WidgetConfig.WIDGET_CONTENT_SUBJECTS_OF_DAY, today + DAY, today + 2 * DAY - 1, -1);
		assertEquals("[Maths, Art]", titles(ofTomorrow));

		List<Event> next = ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_SUBJECTS, 3,
				WidgetConfig.WIDGET_CONTENT_NEXT_SUBJECTS, -1, -1, -1);
		assertEquals("[Maths, Art, Physics]", titles(next));

		// The single element of a small multi widget
		assertEquals("[Maths]", titles(ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_SUBJECTS, 1,
				WidgetConfig.WIDGET_CONTENT_NEXT_SUBJECTS, -1, -1, -1)));
	}

	@Test
	public void examsAndExercisesComeAloneOrMergedInTimeOrder() {
		dataBase.createExam(-1, "EN", "Vocabulary test", "", today + 3 * DAY + DAY / 2, 1, 0, "e1", 0);
		dataBase.createExam(-1, "MA", "Algebra test", "", today + 9 * DAY + DAY / 2, 1, 0, "e2", 0);
		dataBase.createExercise(today + DAY + DAY / 2, -1, "MA", "Worksheet", "", 0, 0, "x1", 0);
		dataBase.createExercise(today + 5 * DAY + DAY / 2, -1, "EN", "Essay", "", 0, 0, "x2", 0);
		dataBase.close();

		assertEquals("[Worksheet, Essay]", titles(ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_EXERCISES, 10, 0, -1, -1, -1)));
		assertEquals("[Vocabulary test, Algebra test]", titles(ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_EXAMS, 10, 0, -1, -1, -1)));
		assertEquals("[Worksheet, Vocabulary test, Essay, Algebra test]",
				titles(ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_EXERCISES_AND_EXAMS, 10, 0, -1, -1, -1)));
		// whole two-week windows are fetched, but only maxCount are handed on
		assertEquals("[Worksheet, Vocabulary test, Essay]",
				titles(ListRemoteViewsFactory.fetchEvents(app, WidgetConfig.WIDGET_TYPE_EXERCISES_AND_EXAMS, 3, 0, -1, -1, -1)));
	}

	private void createSubject(String name, int dayID, int startHour) {
		dataBase.createSubject(new SubjectObject(0, name, name.substring(0, 2), "Lesson", "R1", "", dayID, startHour, 0, startHour, 45,
				0xff000000, 0xff00ff00, "", "o", 0, 0, Long.MAX_VALUE, 0, 0, "uid-" + name));
	}

	private static String titles(List<Event> events) {
		List<String> titles = new ArrayList<String>();
		for (Event event : events)
			titles.add(event.getTitle());
		return titles.toString();
	}
}
