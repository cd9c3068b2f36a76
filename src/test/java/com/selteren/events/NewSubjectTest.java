/*
 * Drives the subject editor through a UserSteps instance that each test creates, then checks what
 * storedSubjects() returns, what the week view draws, and what CalendarUtils.isSubjectThatDay
 * reports for given days. Most tests chain steps on one saved lesson: tapLesson opens its popup
 * for edit, copy or delete, and confirm() sets a spinner to choose how many appointments are
 * affected. pixel() draws whole views into bitmaps, which is why the class runs in native graphics
 * mode. weeks() and day() turn the repeat modes into seven-character strings, one per week, from
 * three weeks back to three ahead.
 */
package com.selteren.events;

import static com.selteren.events.UserSteps.button;
import static com.selteren.events.UserSteps.confirm;
import static com.selteren.events.UserSteps.describe;
import static com.selteren.events.UserSteps.idle;
import static com.selteren.events.UserSteps.inDialog;
import static com.selteren.events.UserSteps.next;
import static com.selteren.events.UserSteps.pickTime;
import static com.selteren.events.UserSteps.storedSubjects;
import static com.selteren.events.UserSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.selteren.R;
import com.selteren.main.WeekCalendar;
import com.selteren.model.ExamObject;
import com.selteren.model.ExerciseObject;
import com.selteren.model.NoteObject;
import com.selteren.model.SubjectObject;
import com.selteren.settings.ColorPickerSwatch;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Subjects: added from the week view with times and colours, edited, copied and deleted from their
 * popup, and the weeks that each repeat mode of the editor shows a lesson in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewSubjectTest {

	/**
	 * Weekday index counted from Monday as 0; it appears as the day field in describe()'s output.
	 */
	private static final int WEDNESDAY = 2;

	/**
	 * Used only to read the app's string resources for comparison.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void aSubjectAddedFromTheWeekViewIsStoredAndDrawnWithItsTimesAndColours() throws Exception {
		UserSteps user = new UserSteps();
		NewSubject editor = user.addSubject("Mathematics", WEDNESDAY);
		type(editor, R.id.ed_subjectShort, "Ma");
		type(editor, R.id.ed_type, "Lesson");
		type(editor, R.id.ed_room, "R1");
		type(editor, R.id.ed_teacher, "Mrs Kay");
		editor.findViewById(R.id.pickStartTime).performClick();
		pickTime(8, 0);
		editor.findViewById(R.id.pickEndTime).performClick();
		pickTime(8, 45);

		// the background from the palette; the text colour made in the free picker on a palette slot
		((ViewGroup) editor.findViewById(R.id.container_color_background)).getChildAt(0).performClick();
		idle();
		// The sixth palette swatch (index 5) becomes the background colour.
		inDialog(ColorPickerSwatch.class).get(5).performClick();
		((ViewGroup) editor.findViewById(R.id.container_color_text)).getChildAt(0).performClick();
		idle();
		// A long click on the first swatch opens the free picker with its red, green and blue
		// bars.
		inDialog(ColorPickerSwatch.class).get(0).performLongClick();
		idle();
		List<SeekBar> redGreenBlue = inDialog(SeekBar.class);
		redGreenBlue.get(0).setProgress(0x12);
		redGreenBlue.get(1).setProgress(0x34);
		// Bars set to 0x12, 0x34 and 0x56 make the colour 0xff123456, fully opaque.
		redGreenBlue.get(2).setProgress(0x56);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// the palette opens again with the new colour in that slot
		inDialog(ColorPickerSwatch.class).get(0).performClick();
		user.save(editor);

		SubjectObject subject = storedSubjects().get(0);
		// describe() lists the names, type, room and teacher, then the day and start-end times
		// with minutes unpadded, so 8:00 reads "8:0".
		assertEquals("Mathematics Ma Lesson R1 Mrs Kay 2 8:0-8:45", describe(subject));
		// The value expected from palette swatch 5.
		assertEquals(0xff64b5f6, subject.getBackgroundColor());
		assertEquals(0xff123456, subject.getTextColor());
		assertEquals(context.getString(R.string.subject_created), ShadowToast.getTextOfLatestToast());
		assertTrue(user.drawn().contains("Ma"));
		// the editor's preview shows the colour; the week page's paper beside the lesson stays white
		assertEquals(0xff64b5f6, pixel(editor.findViewById(R.id.color_preview_background), 1, 1));
		SubjectOnCanvas lesson = user.shownWeek().getDayList(user.weekView).get(WEDNESDAY).get(0);
		// The x coordinate (3·x1 − x2) / 2 is half a lesson width left of the lesson: with x1 200
		// and x2 300 it is 150. 10 pixels below the lesson's top, that point must stay white.
		assertEquals(0xffffffff, pixel(user.shownWeek().getView(user.weekView), (3 * lesson.getX1() - lesson.getX2()) / 2, lesson.getY1() + 10));
	}

	private static int pixel(View view, int x, int y) {
		// At least 480 by 800, so coordinates on a view that has not been laid out still fall
		// inside the bitmap.
		Bitmap picture = Bitmap.createBitmap(Math.max(view.getWidth(), 480), Math.max(view.getHeight(), 800), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(picture));
		return picture.getPixel(x, y);
	}

	@Test
	public void editingAllAppointmentsRenamesTheLessonInEveryWeekAndItsExamsExercisesAndNotes() throws Exception {
		UserSteps user = new UserSteps();
		user.save(user.addSubject("Mathematics", WEDNESDAY));
		addItem(user, R.id.popup_icon_add_exams, NewExam.class, R.id.et_title);
		addItem(user, R.id.popup_icon_add_exerc, NewExercise.class, R.id.title);
		addItem(user, R.id.popup_icon_add_notes, NewNote.class, R.id.title);

		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_edit).performClick();
		// EDIT_MODE_ALL applies the edit to every week of the lesson.
		confirm(R.id.spinner_appointment_selection, NewSubject.EDIT_MODE_ALL);
		NewSubject editor = next(user.weekView, NewSubject.class);
		assertEquals(context.getString(R.string.edit_subject), editor.getSupportActionBar().getTitle());
		type(editor, R.id.ed_subject, "Algebra");
		type(editor, R.id.ed_subjectShort, "Alg");
		user.save(editor);

		assertEquals(1, storedSubjects().size());
		assertTrue(user.drawn().contains("Alg"));
		// Five weeks ahead the lesson still shows the new short name.
		user.goWeeks(5);
		assertTrue(user.drawn().contains("Alg"));
		DbAdapter dataBase = new DbAdapter(context).open();
		long id = storedSubjects().get(0).getID();
		// The range from 0 to Long.MAX_VALUE takes in items at any time.
		Cursor exams = dataBase.fetchExamsOfSubjectOfDay(id, 0, Long.MAX_VALUE);
		Cursor exercises = dataBase.fetchExercisesOfSubjectOfDay(id, 0, Long.MAX_VALUE);
		Cursor notes = dataBase.fetchNotesOfSpecificSubjectInTimespan(id, 0, Long.MAX_VALUE);
		assertTrue(exams.moveToFirst() && exercises.moveToFirst() && notes.moveToFirst());
		// The exam, exercise and note each read the new short name through their subject.
		assertEquals("Alg Alg Alg", new ExamObject(exams).getSubTitle() + " " + new ExerciseObject(exercises).getSubjectNameShort() + " " + new NoteObject(notes).getSubjectTitle());
		dataBase.close();
	}

	private static void addItem(UserSteps user, int popupButton, Class<? extends AddItemActivity> editorClass, int title) throws Exception {
		// Each item is added from the lesson's popup, so it is tied to that lesson; its title is
		// always "Item".
		user.tapLesson(WEDNESDAY).findViewById(popupButton).performClick();
		AddItemActivity editor = next(user.weekView, editorClass);
		type(editor, title, "Item");
		user.save(editor);
	}

	@Test
	public void oneAppointmentOnlyChangesOrRemovesTheShownWeek() throws Exception {
		UserSteps user = new UserSteps();
		user.save(user.addSubject("Art", WEDNESDAY));

		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_edit).performClick();
		// EDIT_MODE_THIS changes only the displayed week.
		confirm(R.id.spinner_appointment_selection, NewSubject.EDIT_MODE_THIS);
		NewSubject editor = next(user.weekView, NewSubject.class);
		type(editor, R.id.ed_subjectShort, "Test");
		user.save(editor);
		assertTrue(user.drawn().contains("Test"));
		assertFalse(user.drawn().contains("Art"));
		// The week before and the week after still show the old name.
		user.goWeeks(-1);
		assertTrue(user.drawn().contains("Art"));
		user.goWeeks(2);
		assertTrue(user.drawn().contains("Art"));

		// the lesson of the week after is deleted alone
		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_delete).performClick();
		// Spinner position 1 is chosen in the delete dialog; the shown week's Wednesday then has
		// no lesson.
		confirm(R.id.spinner_appointment_selection, 1);
		assertTrue(user.shownWeek().getDayList(user.weekView).get(WEDNESDAY).isEmpty());
		// The week after that keeps the lesson, and two weeks back the edited week still shows
		// "Test".
		user.goWeeks(1);
		assertTrue(user.drawn().contains("Art"));
		user.goWeeks(-2);
		assertTrue(user.drawn().contains("Test"));
	}

	@Test
	public void copiesComeFromThePopupAndFromTheListOfTheInsertCopyButton() throws Exception {
		UserSteps user = new UserSteps();
		NewSubject editor = user.addSubject("Art", WEDNESDAY);
		type(editor, R.id.ed_room, "R1");
		user.save(editor);

		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_copy).performClick();
		editor = next(user.weekView, NewSubject.class);
		assertEquals(context.getString(R.string.edit_copy), editor.getSupportActionBar().getTitle());
		((Spinner) editor.findViewById(R.id.spinner_dayofweek)).setSelection(4);
		user.save(editor);
		assertEquals(2, Collections.frequency(user.drawn(), "Art"));

		// a new subject on thursday takes everything but its day and time from the chosen one
		editor = user.addSubject("", 3);
		type(editor, R.id.ed_teacher, "Mr Lee");
		Button insertCopy = button(editor, R.string.insert_copy);
		// leaving the list without a choice keeps what was typed
		insertCopy.performClick();
		CopySubject list = next(editor, CopySubject.class);
		// Leaving with Home returns the list's result code; the editor gets it and keeps the typed
		// teacher.
		list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		shadowOf(editor).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
		assertEquals("Mr Lee", ((EditText) editor.findViewById(R.id.ed_teacher)).getText().toString());

		insertCopy.performClick();
		list = next(editor, CopySubject.class);
		ListView subjects = (ListView) list.findViewById(R.id.list_subjects);
		// The list names the subject, a blank type, its weekday and the default 10:00 to 11:00.
		assertEquals("Art  Wednesday 10:00 - 11:00", subjects.getItemAtPosition(0));
		shadowOf(subjects).performItemClick(0);
		shadowOf(editor).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), null);
		editor.findViewById(R.id.pickStartTime).performClick();
		pickTime(9, 0);
		// Saved with the picked start of 9:00.
		user.save(editor);

		assertEquals(3, storedSubjects().size());
		// The copy replaces the typed teacher with Art's empty one, keeps day 3 and the 9:00
		// start, and ends at 11:00.
		assertEquals("Art Art  R1  3 9:0-11:0", describe(storedSubjects().get(2)));
	}

	@Test
	public void equalStartAndEndTimesAreRefusedAndNothingIsStored() throws Exception {
		UserSteps user = new UserSteps();
		NewSubject editor = user.addSubject("Biology", 0);
		// 10:00 to 11:00 by default; a start at the end drags the end along
		editor.findViewById(R.id.pickStartTime).performClick();
		// Moving the start to 11:00 brings the end along, so both are 11:00.
		pickTime(11, 0);
		// Save is called directly so that the refused save can be checked without a finishing
		// editor.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

		assertEquals(context.getString(R.string.time_invalid), ShadowToast.getTextOfLatestToast());
		// The editor stays open after the refusal.
		assertFalse(editor.isFinishing());
		assertTrue(storedSubjects().isEmpty());
	}

	@Test
	public void eachRepeatModeOfTheEditorShowsTheLessonInItsWeeks() throws Exception {
		UserSteps user = new UserSteps();
		// weeks from three weeks ago to three weeks ahead; the cycles start this week
		assertEquals("xxxxxxx", weeks(user, 0, 0, 0));
		// Mode 1 marks only this week.
		assertEquals("...x...", weeks(user, 1, 0, 0));
		String weekA = weeks(user, 2, R.id.spinner_week_a_or_b, 0);
		// Which weeks alternate depends on this week's parity, so both phases are accepted.
		assertTrue(weekA.equals("x.x.x.x") || weekA.equals(".x.x.x."));
		// Detail 1 must be the exact complement: x and . are swapped through '?'.
		assertEquals(weekA.replace('x', '?').replace('.', 'x').replace('?', '.'), weeks(user, 2, R.id.spinner_week_a_or_b, 1));
		String evenWeeks = "";
		for (int week = -3; week <= 3; week++) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(day(week));
			// WEEK_OF_YEAR depends on the default locale's rules for the first week.
			evenWeeks += calendar.get(Calendar.WEEK_OF_YEAR) % 2 == 0 ? "x" : ".";
		}
		assertEquals(evenWeeks, weeks(user, 2, R.id.spinner_week_a_or_b, 2));
		// every third week; then the pattern "oo-" that the buttons make from the first "o"
		assertEquals("x..x..x", weeks(user, 3, R.id.spinner_every_x_weeks, 2));
		// With the cycle starting this week, weeks 0, +1 and +3 occur and +2 does not, and going
		// back, −1 does not and −2 and −3 do, giving "xx.xx.x".
		assertEquals("xx.xx.x", weeks(user, 4, 0, 0));
	}

	/**
	 * Adds a lesson in the repeat mode at the given position of the editor's spinner, and tells in
	 * which of the seven weeks around this one it takes place.
	 */
	private String weeks(UserSteps user, int repeatMode, int detailSpinner, int detail) throws Exception {
		// The name carries mode and detail, such as "Mode 21", so each saved subject differs.
		NewSubject editor = user.addSubject("Mode " + repeatMode + detail, 0);
		((Spinner) editor.findViewById(R.id.spinner_repeatmode)).setSelection(repeatMode);
		if (detailSpinner != 0) {
			((Spinner) editor.findViewById(detailSpinner)).setSelection(detail);
		}
		if (repeatMode == 4) {
			// One occurring week and one skipped week are added after the editor's first,
			// occurring week.
			button(editor, R.string.pattern_occur).performClick();
			button(editor, R.string.pattern_no_occur).performClick();
		}
		user.save(editor);
		List<SubjectObject> stored = storedSubjects();
		// The last entry of storedSubjects() is taken as the one just saved.
		SubjectObject subject = stored.get(stored.size() - 1);
		DbAdapter dataBase = new DbAdapter(context).open();
		String weeks = "";
		for (int week = -3; week <= 3; week++) {
			weeks += CalendarUtils.isSubjectThatDay(day(week), subject, false, dataBase, 0) ? "x" : ".";
		}
		dataBase.close();
		return weeks;
	}

	/** Noon of today, moved by the given number of weeks. */
	private static long day(int weeks) {
		// Noon of today keeps each shifted time well inside its day; the L makes the product long,
		// so two weeks adds 1209600000 ms.
		return WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()) + weeks * 7 * 86400000L;
	}
}
