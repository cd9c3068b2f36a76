/*
 * Checks the natural order that Event and SubjectOnCanvas give to Collections.sort. Events are
 * built straight from Exercise, Exam and SubjectObject instances, with no database involved. Exams
 * and exercises are ordered by their time field. Lessons are ordered by start hour, whatever
 * minutes to their end are set. An exam ten minutes away sorts ahead of a lesson three hours from
 * its end. Canvas subjects are ordered by top edge, with the bottom edge breaking ties.
 */
package com.selteren.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.selteren.model.SubjectObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The order in which events and subjects on the canvas are listed.
 */
@RunWith(RobolectricTestRunner.class)
public class EventOrderTest {

	/**
	 * The application context that the Event constructor is given.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A lesson on day 0 running from startHour:00 to endHour:00. Only the hours change between
	 * calls, so they alone drive the lesson order.
	 */
	private static SubjectObject subject(int startHour, int endHour) {
		return new SubjectObject(1, "Mathematics", "Ma", "", "", "", 0, startHour, 0, endHour, 0, 0, 0, "", "o", 0, 0, 0, 0, 0, "");
	}

	@Test
	public void examsAndExercisesAreListedByTimeAndSubjectsByStart() {
		Event exercise = new Event(context, new Exercise(1, 3000, 1, "Ma", "Homework", "", 0, 0));
		Event exam = new Event(context, new Exam(1, 2000, "Test", "", 0, 0, 1, "Ph", 0));
		List<Event> items = new ArrayList<Event>(Arrays.asList(exercise, exam));
		// The exam's time of 2000 sorts before the exercise's time of 3000.
		Collections.sort(items);
		assertSame(exam, items.get(0));
		// The exam's subject short name comes from its own "Ph" argument.
		assertEquals("Ph", exam.getSubject().getNameShort());

		// a later lesson that ends first in minutes from now still comes after an earlier, longer one
		Event late = new Event(context, subject(10, 11));
		late.setTimeToEventEnd(120);
		Event early = new Event(context, subject(8, 10));
		early.setTimeToEventEnd(60);
		List<Event> lessons = new ArrayList<Event>(Arrays.asList(late, early));
		Collections.sort(lessons);
		assertSame(early, lessons.get(0));

		// an exam in ten minutes comes before a lesson in an hour
		Event soon = new Event(context, new Exam(1, System.currentTimeMillis() + 600000L, "Test", "", 0, 0, 1, "Ph", 0));
		// Moves the early lesson's end to 180 minutes away, well beyond the exam ten minutes
		// ahead.
		early.setTimeToEventEnd(180);
		List<Event> mixed = new ArrayList<Event>(Arrays.asList(early, soon));
		Collections.sort(mixed);
		assertSame(soon, mixed.get(0));
	}

	@Test
	public void subjectsOnTheCanvasAreOrderedByTopThenBottomEdge() {
		SubjectOnCanvas longer = new SubjectOnCanvas(subject(8, 10));
		longer.setY1(100);
		longer.setY2(300);
		SubjectOnCanvas shorter = new SubjectOnCanvas(subject(8, 9));
		shorter.setY1(100);
		shorter.setY2(200);
		SubjectOnCanvas first = new SubjectOnCanvas(subject(7, 8));
		first.setY1(50);
		first.setY2(100);
		List<SubjectOnCanvas> day = new ArrayList<SubjectOnCanvas>(Arrays.asList(longer, shorter, first));
		// Sorted by y1 first (50 before 100), then by y2 on a tie (200 before 300).
		Collections.sort(day);
		assertEquals(Arrays.asList(first, shorter, longer), day);
	}
}
