/*
 * Drives the lesson-period screen under Robolectric, reaching it once from the subject editor and
 * once from Settings, and checks the rows it shows after each add, time pick, delete and
 * start-number change. The helpers work on the row views of the list: set taps a start or end cell
 * and answers the time picker that opens, and rows joins each row's number, start and end into one
 * string for the assertions. The first test also hands the screen's result back to the editor and
 * checks what its spinner offers and what gets stored.
 */
package com.selteren.events;

import static com.selteren.events.UserSteps.describe;
import static com.selteren.events.UserSteps.idle;
import static com.selteren.events.UserSteps.next;
import static com.selteren.events.UserSteps.pickTime;
import static com.selteren.events.UserSteps.start;
import static com.selteren.events.UserSteps.storedSubjects;
import static com.selteren.events.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The lesson periods: edited from the subject editor and from the settings, kept sorted and
 * numbered, and offered by the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeIntervalsTest {

	/** Columns of a period's row: number, start, "-", end, delete. */
	private static final int START = 1, END = 3, DELETE = 4;

	/**
	 * Each step acts on the current screen and idles before the next, so the order of adds, time
	 * picks and the delete decides the expected strings.
	 */
	@Test
	public void periodsEditedFromTheSubjectEditorAreSortedNumberedAndOfferedThere() throws Exception {
		UserSteps user = new UserSteps();
		NewSubject editor = user.addSubject("Physics", 0);
		// The button makes the editor start the period screen, and start then builds that screen
		// from the intent the editor sent.
		editor.findViewById(R.id.changeTimeInterval).performClick();
		ActivityController<TimeIntervals> screen = start(editor, TimeIntervals.class);
		TimeIntervals periods = screen.get();
		// On the empty list, the first add gives one row, which is then timed to 08:00-08:45.
		add(periods);
		set(periods, 0, START, 8, 0);
		set(periods, 0, END, 8, 45);
		// each new period follows the last one with the usual length
		add(periods);
		add(periods);
		// The first period lasts 45 minutes, so the two added rows start where the last one ends:
		// 08:45-09:30 and 09:30-10:15.
		assertEquals("1 08:00-08:45, 2 08:45-09:30, 3 09:30-10:15, ", rows(periods));
		// a period moved to an earlier start moves up the list
		set(periods, 2, START, 7, 0);
		set(periods, 0, END, 7, 45);
		// Row 2 (09:30-10:15) gets start 07:00, which is before its end, so it becomes 07:00-10:15
		// and sorts to row 0. Its end is therefore set through row 0, giving 07:00-07:45.
		assertEquals("1 07:00-07:45, 2 08:00-08:45, 3 08:45-09:30, ", rows(periods));
		cell(periods, 1, DELETE).performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		type(periods, R.id.startnumber, "0");
		// Start number 0 renumbers the two rows that are left as 0 and 1.
		assertEquals("0 07:00-07:45, 1 08:45-09:30, ", rows(periods));

		// back in the editor, which offers them with their numbers
		periods.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		screen.pause().stop().destroy();
		// The editor gets the result code with no data intent, so it has to read the periods again
		// on its own.
		shadowOf(editor).receiveResult(periods.getIntent(), shadowOf(periods).getResultCode(), null);
		Spinner offered = (Spinner) editor.findViewById(R.id.pickTimeInterval);
		// Position 0 holds something other than a period; the two periods follow at positions 1
		// and 2, each shown with its number.
		assertEquals(3, offered.getCount());
		assertEquals("0.   07:00  -  07:45", offered.getItemAtPosition(1));
		assertEquals("1.   08:45  -  09:30", offered.getItemAtPosition(2));
		offered.setSelection(2);
		idle();
		user.save(editor);
		// describe prints hours and minutes without padding, so 08:45-09:30 reads 8:45-9:30. The
		// empty type, room and teacher leave four blanks before day 0.
		assertEquals("Physics Physics    0 8:45-9:30", describe(storedSubjects().get(0)));
	}

	/**
	 * Reaches the same screen through the Settings route and checks how a picked start or end
	 * pushes the other time.
	 */
	@Test
	public void aNewStartOrEndMovesTheOtherTimeOnlyWhenItPassesIt() throws Exception {
		UserSteps user = new UserSteps();
		user.weekView.findViewById(R.id.tv_settings).performClick();
		idle();
		Settings settings = next(user.weekView, Settings.class);
		settings.findViewById(R.id.editTimeIntervals).performClick();
		TimeIntervals periods = next(settings, TimeIntervals.class);
		// The screen's title comes from the timeintervals string.
		assertEquals(settings.getString(R.string.timeintervals), periods.getTitle());
		add(periods);
		set(periods, 0, START, 9, 55);
		// The start 09:55 passes the new row's end, so the end is pulled up to the same time.
		assertEquals("1 09:55-09:55, ", rows(periods));
		set(periods, 0, END, 10, 50);
		set(periods, 0, START, 10, 10);
		// End 10:50 is set first, then start 10:10 stays before it, so the end is left alone.
		assertEquals("1 10:10-10:50, ", rows(periods));
		set(periods, 0, END, 11, 5);
		set(periods, 0, END, 10, 40);
		// End 11:05 and then 10:40 both stay after the start 10:10, so the start does not move.
		assertEquals("1 10:10-10:40, ", rows(periods));
		set(periods, 0, END, 9, 30);
		// End 09:30 lies before the start 10:10, so the start is pulled down to 09:30.
		assertEquals("1 09:30-09:30, ", rows(periods));
		// a start number beyond int range is not taken
		type(periods, R.id.startnumber, "99999999999");
		// 99999999999 is above 2147483647, the largest int, so the numbering stays at 1.
		assertEquals("1 09:30-09:30, ", rows(periods));
	}

	private static void add(TimeIntervals periods) {
		periods.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
	}

	/**
	 * The cell opens a time picker; pickTime sets it, presses OK and idles so that the list is
	 * re-sorted before the next read.
	 */
	private static void set(TimeIntervals periods, int row, int column, int hour, int minute) throws Exception {
		cell(periods, row, column).performClick();
		pickTime(hour, minute);
	}

	private static View cell(TimeIntervals periods, int row, int column) {
		// A row is a ViewGroup child of the list, and column picks a child inside it; column 0
		// holds the number, and the constants above name the others.
		return ((ViewGroup) ((ViewGroup) periods.findViewById(R.id.timeintervalslist)).getChildAt(row)).getChildAt(column);
	}

	private static CharSequence text(TimeIntervals periods, int row, int column) {
		return ((TextView) cell(periods, row, column)).getText();
	}

	/** The rows as the screen shows them: "number start-end, " each. */
	private static String rows(TimeIntervals periods) {
		String rows = "";
		for (int row = 0; row < ((ViewGroup) periods.findViewById(R.id.timeintervalslist)).getChildCount(); row++) {
			// Each row adds, for example, "1 08:00-08:45, ", so every expected string ends with ",
			// ".
			rows += text(periods, row, 0) + " " + text(periods, row, START) + "-" + text(periods, row, END) + ", ";
		}
		return rows;
	}
}
