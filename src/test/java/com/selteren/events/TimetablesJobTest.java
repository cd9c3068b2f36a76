/*
 * Tests the timetable list screen and the database copy and clear calls behind it. Before each
 * test the default database is opened once so that it exists. The UI tests build
 * TimetableSelection from the intent that the week view's drawer or Settings started, act through
 * context-menu items and their dialogs, and check the list rows, the active timetable in shared
 * preferences, and toasts. counts reads nine row counts for one timetable, and the copy and clear
 * tests compare these as arrays. Context menus, drawer entries, idling and lesson building come
 * from FreeDaysJobTest.
 */
package com.selteren.events;

import static com.selteren.events.FreeDaysJobTest.contextMenuItem;
import static com.selteren.events.FreeDaysJobTest.displayedWeek;
import static com.selteren.events.FreeDaysJobTest.fromDrawer;
import static com.selteren.events.FreeDaysJobTest.idle;
import static com.selteren.events.FreeDaysJobTest.lesson;
import static com.selteren.events.FreeDaysJobTest.subjectsOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.WeekView;
import com.selteren.model.MediaObject;
import com.selteren.model.NotificationObject;
import com.selteren.settings.Settings;
import com.selteren.tools.DbAdapter;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Timetables: created, renamed, activated and deleted on their screen, reached from the drawer and
 * from Settings; chosen kinds of data copied from one to another and cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class TimetablesJobTest {

	/**
	 * Application context, used by each helper that opens a DbAdapter or reads preferences.
	 */
	private Context app;

	@Before
	public void firstStart() {
		app = RuntimeEnvironment.getApplication();
		// Creates the database before any test opens a timetable or starts a screen.
		new DbAdapter(app).open().close();
	}

	@Test
	public void timetablesAreCreatedRenamedActivatedAndDeletedFromTheDrawer() throws Exception {
		ActivityController<WeekView> weekViewController = Robolectric.buildActivity(WeekView.class).setup();
		WeekView weekView = weekViewController.get();
		Intent toTimetables = fromDrawer(weekView, R.id.tv_manage_timetables);
		// The week view is paused and stopped while the timetable screen is in front, so that it
		// can be restarted later like a screen coming back.
		weekViewController.pause().stop();
		TimetableSelection timetables = Robolectric.buildActivity(TimetableSelection.class, toTimetables).setup().get();
		ListView list = (ListView) timetables.findViewById(R.id.timetables_list);

		// an empty name is not taken
		newTimetable(timetables, "");
		// The empty name is refused, so the count stays at the four timetables present from the
		// start.
		assertEquals(4, list.getCount());
		newTimetable(timetables, "Term 2");
		assertEquals("Term 2", name(list, 4));

		// In this test, context item 2 of a row opens the rename dialog, item 0 activates, and
		// item 4 deletes; the copy test uses 1 for copy and 3 for clear.
		contextMenuItem(list, 4, 2);
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText newName = (EditText) rename.findViewById(R.id.editText);
		assertEquals("Term 2", newName.getText().toString());
		newName.setText("Term B");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Term B", name(list, 4));

		// activated, the week view shows it with its lessons
		long termB = list.getItemIdAtPosition(4);
		DbAdapter term = new DbAdapter(app, (int) termB).open();
		term.createSubject(lesson("Bio", 0, 0));
		term.close();
		contextMenuItem(list, 4, 0);
		// Activating stores the id under KEY_ACTIVE_DATABASE, which activeTimetable reads back.
		assertEquals(termB, activeTimetable());
		// The week view gets the list screen's result and is restarted, so it reloads the active
		// timetable and shows Term B and its lesson.
		shadowOf(weekView).receiveResult(toTimetables, shadowOf(timetables).getResultCode(), null);
		weekViewController.restart().start().resume();
		idle();
		assertEquals("Term B", ((TextView) weekView.findViewById(R.id.textbutton_active_timetable)).getText().toString());
		assertEquals("[Bio]", subjectsOf(displayedWeek(weekView)));

		// the active one deleted, the first one becomes active
		contextMenuItem(list, 4, 4);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, list.getCount());
		// Deleting the active timetable drops the count back to four and makes the row at position
		// 0 active.
		assertEquals(list.getItemIdAtPosition(0), activeTimetable());
	}

	@Test
	public void chosenDataIsCopiedWithAWarningOverDataAndClearedFromSettingsRoute() throws Exception {
		// The adapter without an id opens the active timetable, which is the first; it gets one
		// subject and one exam.
		DbAdapter first = new DbAdapter(app).open();
		long subjectID = first.createSubject(lesson("Hi", 1, 0));
		first.createExam(subjectID, "Hi", "Test", "", System.currentTimeMillis(), 1, 0, "uid-exam", 0);
		first.close();

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.button_manage_timetables).performClick();
		TimetableSelection timetables = Robolectric.buildActivity(TimetableSelection.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ListView list = (ListView) timetables.findViewById(R.id.timetables_list);
		// Second row's id, which is the copy target below.
		long second = list.getItemIdAtPosition(1);

		// subjects only, into the empty second timetable: no warning
		copyFirstToSecond(list, R.id.cb_subjects);
		assertEquals(app.getString(R.string.data_copied), ShadowToast.getTextOfLatestToast());
		// One subject and no exam in the second timetable.
		assertEquals("[1, 0]", subjectsAndExams(second));

		// subjects and exams: the second holds subjects now, so the copy asks first
		copyFirstToSecond(list, R.id.cb_subjects, R.id.cb_exams);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		// The warning names the target timetable at the start of its message.
		assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().startsWith(name(list, 1)));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Subjects stay at 1 after a second copy of them, so the copy replaces the target's
		// subjects rather than adding to them; the exam now arrives as well.
		assertEquals("[1, 1]", subjectsAndExams(second));

		// exams cleared from the second, then nothing left to clear
		for (String toast : new String[] { app.getString(R.string.successful_deleted), app.getString(R.string.no_data_deleted) }) {
			contextMenuItem(list, 1, 3);
			AlertDialog clear = (AlertDialog) ShadowDialog.getLatestDialog();
			((CheckBox) clear.findViewById(R.id.cb_exams)).setChecked(true);
			clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		// Clearing exams leaves the subject in place.
		assertEquals("[1, 0]", subjectsAndExams(second));
	}

	@Test
	public void eachKindOfDataIsCopiedAndClearedOnItsOwn() {
		DbAdapter main = new DbAdapter(app).open();
		// A new timetable with all its tables; its id is the copy source.
		long from = main.createTimetableWithAllTables("Source");
		main.close();
		DbAdapter source = new DbAdapter(app, (int) from).open();
		long subjectID = source.createSubject(lesson("Ar", 2, 0));
		source.createExam(subjectID, "Ar", "Exam", "", 86400000L, 1, 0, "e", 0);
		source.createExercise(86400000L, subjectID, "Ar", "Exercise", "", 0, 0, "x", 0);
		source.createNote(subjectID, "Ar", "Note", "", 86400000L, "n", 0);
		source.createTimeInterval(8, 0, 8, 45);
		source.createHoliday(86400000L, 86400000L, "", 0, "h");
		source.createCancellation(subjectID, 86400000L, 1, "");
		source.createNotification(new NotificationObject(0, 0, 0, 86400000L, 86400000L, subjectID, "Art"));
		// One row of every kind; the media row is counted for a timetable by getAllMedia.
		source.createMedia(new MediaObject(0, 0, "e", "m", "/picture.jpg", "", "", 0, 0));
		source.close();

		// subjects, exams, exercises, notes, time intervals, free days, cancellations; the media
		// go with exams, exercises and notes, notifications are never copied
		for (int kind = 0; kind < 7; kind++) {
			boolean[] k = new boolean[7];
			k[kind] = true;
			DbAdapter db = new DbAdapter(app).open();
			// Each kind is copied into its own new timetable, so the counts show only what that
			// one flag brought.
			long to = db.createTimetableWithAllTables("Copy " + kind);
			db.copyTables(from, to, 0, k[0], k[1], k[2], k[3], k[4], k[5], k[6]);
			db.close();
			int[] expected = new int[9];
			expected[kind] = 1;
			// Index 8 counts media, which come along only with exams, exercises or notes. For kind
			// 2, exercises, the expected array is [0, 0, 1, 0, 0, 0, 0, 0, 1]; index 7,
			// notifications, stays 0.
			expected[8] = kind >= 1 && kind <= 3 ? 1 : 0;
			assertEquals("kind " + kind, Arrays.toString(expected), Arrays.toString(counts(to)));
		}

		// cleared one kind after the other, notifications too; the media stay
		int[] left = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		for (int kind = 0; kind < 8; kind++) {
			boolean[] k = new boolean[8];
			k[kind] = true;
			DbAdapter db = new DbAdapter(app).open();
			// The first clear of a kind returns true because it removed a row; the same call again
			// returns false because nothing is left.
			assertTrue(db.clearTables(from, false, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]));
			assertFalse(db.clearTables(from, false, k[0], k[1], k[2], k[3], k[4], k[5], k[6], k[7]));
			db.close();
			left[kind] = 0;
			// After kind 0 the source reads [0, 1, 1, 1, 1, 1, 1, 1, 1], so clearing subjects
			// keeps their exams and the rest. Index 8, the media, never reaches 0.
			assertEquals("kind " + kind, Arrays.toString(left), Arrays.toString(counts(from)));
		}
	}

	/**
	 * The add item opens a name dialog; the name is typed and confirmed, then idling lets the list
	 * refresh.
	 */
	private static void newTimetable(TimetableSelection timetables, String name) throws Exception {
		timetables.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String name(ListView list, int row) {
		// Reads the laid-out child view, so the row must be on screen.
		return ((TextView) list.getChildAt(row).findViewById(R.id.text)).getText().toString();
	}

	private long activeTimetable() {
		// The active id is kept as an int, or 0 when unset, and widened here to compare with list
		// item ids.
		return app.getSharedPreferences("prefs", 0).getInt("KEY_ACTIVE_DATABASE", 0);
	}

	/** The copy dialog of the first timetable, to the second, with the given kinds ticked. */
	private static void copyFirstToSecond(ListView list, int... kinds) throws Exception {
		// Context item 1 of row 0 opens the copy dialog; target spinner position 1 then lands the
		// data in the timetable at list row 1, as the assertions show.
		contextMenuItem(list, 0, 1);
		AlertDialog copy = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) copy.findViewById(R.id.spinner_copy_data_to)).setSelection(1);
		for (int kind : kinds) {
			((CheckBox) copy.findViewById(kind)).setChecked(true);
		}
		copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String subjectsAndExams(long timetable) {
		// Keeps only the first two counts, subjects and exams.
		return Arrays.toString(Arrays.copyOf(counts(timetable), 2));
	}

	/** Rows of each kind, in the order of the copy and clear dialogs; then notifications and media. */
	private int[] counts(long timetable) {
		// Opens the given timetable, not the active one.
		DbAdapter db = new DbAdapter(app, (int) timetable).open();
		int[] counts = { db.getAllSubjets().size(), db.getAllExams().size(), db.getAllExercises().size(), rows(db.fetchAllNotes()),
				rows(db.fetchAllTimeIntervals()), rows(db.fetchAllHolidays()), rows(db.fetchAllCancellations()),
				db.getListOfNotifications().size(), db.getAllMedia(timetable).size() };
		db.close();
		return counts;
	}

	private static int rows(Cursor cursor) {
		int rows = cursor.getCount();
		// Each cursor is closed once counted, so that no cursor stays open when the adapter
		// closes.
		cursor.close();
		return rows;
	}
}
