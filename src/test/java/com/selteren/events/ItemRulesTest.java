/*
 * Robolectric tests of the exam, exercise and note lists and editors, built on the static helpers
 * in ItemsJobsTest and its stored Maths subject. The first test fills the database and opens each
 * list three ways: from a lesson, from an empty day, and then with Show all. The second test saves
 * blank editors and checks that nothing is stored. The third follows picture files through taking
 * a picture, removing it in the editor, saving the note, and deleting the note.
 */
package com.selteren.events;

import static com.selteren.events.ItemsJobsTest.DAY;
import static com.selteren.events.ItemsJobsTest.confirm;
import static com.selteren.events.ItemsJobsTest.context;
import static com.selteren.events.ItemsJobsTest.maths;
import static com.selteren.events.ItemsJobsTest.open;
import static com.selteren.events.ItemsJobsTest.save;
import static com.selteren.events.ItemsJobsTest.start;
import static com.selteren.events.ItemsJobsTest.takePicture;
import static com.selteren.events.ItemsJobsTest.titles;
import static com.selteren.events.ItemsJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.selteren.R;
import com.selteren.main.WeekCalendar;
import com.selteren.model.MediaObject;
import com.selteren.tools.DbAdapter;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What the subject and day filters of the lists show and in which order, which items are stored,
 * and the attachment files kept and deleted with an item.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemRulesTest {

	@Before
	public void storeMaths() {
		// Runs ItemsJobsTest's storeMaths on a fresh instance before each test. The static maths
		// id below is imported from that class.
		new ItemsJobsTest().storeMaths();
	}

	@Test
	public void aSubjectsDayListsItsItemsOfThatDayAndShowAllListsEveryItemInOrder() throws Exception {
		// Middle of today. Later is one hour after it, still on the same day.
		long today = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
		long later = today + 3600000L;
		DbAdapter db = open();
		db.createExam(maths, "Ma", "Ma today", "", today, 1, -1, "e1", 0);
		db.createExam(-1, "En", "En today", "", later, 1, -1, "e2", 0);
		db.createExam(maths, "Ma", "Ma next week", "", today + 7 * DAY, 1, -1, "e3", 0);
		db.createExercise(today - DAY, maths, "Ma", "Ma done", "", 1, -1, "x1", 0);
		db.createExercise(today + 7 * DAY, maths, "Ma", "Ma next week", "", 0, -1, "x2", 0);
		db.createExercise(later, -1, "En", "En today", "", 0, -1, "x3", 0);
		db.createExercise(today, maths, "Ma", "Ma today", "", 0, -1, "x4", 0);
		db.createNote(maths, "Ma", "Ma today", "", today, "n1", 0);
		db.createNote(-1, "En", "En today", "", later, "n2", 0);
		// A note with date 0 has no date and appears only in the full list.
		db.createNote(maths, "Ma", "No date", "", 0, "n3", 0);
		db.createNote(maths, "Ma", "Ma next week", "", today + 7 * DAY, "n4", 0);
		db.close();

		// Each row holds a screen, the view id of its item titles, and the title order expected
		// from Show all. Exams and notes list the newest first and put undated notes last.
		Object[][] lists = {
				{ Exams.class, R.id.examelement_title, "[Ma next week, En today, Ma today]" },
				// open homework by due date, done homework last
				{ Exercises.class, R.id.exerciseelement_title, "[Ma today, En today, Ma next week, Ma done]" },
				{ Notes.class, R.id.noteelement_title, "[Ma next week, En today, Ma today, No date]" } };
		for (Object[] list : lists) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) list[0];
			int title = (Integer) list[1];
			// from the popup of the lesson
			Intent ofLesson = new Intent(context, screen).putExtra("EXTRA_ID", maths).putExtra("EXTRA_SUBJECT_NAME", "Ma").putExtra("EXTRA_TIME", today);
			assertEquals("[Ma today]", titles(start(screen, ofLesson).get(), title));

			// from the popup of a day without items
			Activity ofDay = start(screen, new Intent(context, screen).putExtra("EXTRA_TIME", today + 3 * DAY)).get();
			assertEquals("[]", titles(ofDay, title));
			assertEquals(View.VISIBLE, ofDay.findViewById(R.id.container_no_results).getVisibility());
			ofDay.findViewById(R.id.button_search_all).performClick();
			ItemsJobsTest.idle();
			assertEquals(list[2], titles(ofDay, title));
		}
	}

	@Test
	public void anItemWithNeitherTitleDescriptionNorAttachmentIsNotStored() throws Exception {
		Class<?>[] editors = { NewExam.class, NewExercise.class, NewNote.class };
		for (Class<?> editor : editors) {
			@SuppressWarnings("unchecked")
			Activity empty = start((Class<? extends Activity>) editor, new Intent(context, editor).putExtra("EXTRA_STATE", 0)).get();
			save(empty);
		}
		DbAdapter db = open();
		// The three counts sum to zero. Notes are counted with no subject and the full range of
		// long times.
		assertEquals(0, db.getAllExams().size() + db.getAllExercises().size() + db.getNotesCount(null, Long.MIN_VALUE, Long.MAX_VALUE));
		db.close();
	}

	@Test
	public void picturesAreStoredUnderTheMediaRootAndTheirFilesDeletedWithThemOrTheItem() throws Exception {
		// Storage permissions are granted before pictures are taken and saved.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		NewNote editor = start(NewNote.class, new Intent(context, NewNote.class).putExtra("EXTRA_STATE", 0)).get();
		File first = takePicture(editor);
		File second = takePicture(editor);
		type(editor, R.id.title, "Blackboard");
		save(editor);
		List<MediaObject> pictures = media();
		assertEquals(2, pictures.size());
		// The stored path is relative, under a folder named for today's date.
		String folder = "TimeTable++ Pictures/" + MediaObject.getDateFolderName(System.currentTimeMillis()) + "/";
		assertTrue(pictures.get(0).getPath().startsWith(folder));
		// The full paths match the files taken, in the order they were taken.
		assertEquals(first.getPath(), pictures.get(0).getFullPath());
		assertEquals(second.getPath(), pictures.get(1).getFullPath());

		// a stored picture taken out goes with its row when the item is saved; a new one at once
		Intent edit = new Intent(context, NewNote.class).putExtra("EXTRA_STATE", 2).putExtra("EXTRA_ID", 1L);
		// EXTRA_STATE 2 with EXTRA_ID 1 reopens the note saved above, which is the only note row.
		NewNote editing = start(NewNote.class, edit).get();
		File third = takePicture(editing);
		deletePicture(editing, 2);
		// A picture taken in this session loses its file as soon as it is removed.
		assertFalse(third.exists());
		deletePicture(editing, 0);
		// A stored picture keeps its file until the note is saved, so leaving without saving keeps
		// it.
		assertTrue(first.exists());
		save(editing);
		// Saving removes the stored picture's file and its media row, leaving one row.
		assertFalse(first.exists());
		assertEquals(1, media().size());

		NewNote deleting = start(NewNote.class, edit).get();
		shadowOf(deleting).clickMenuItem(R.id.action_delete);
		confirm();
		assertTrue(deleting.isFinishing());
		// Deleting the note through its menu and confirming also removes the file of its remaining
		// picture.
		assertFalse(second.exists());
	}

	private static List<MediaObject> media() {
		DbAdapter db = open();
		// Pictures whose event type is note, read in stored order.
		List<MediaObject> media = db.getMediaOfEventType(MediaObject.EVENT_TYPE_NOTE);
		db.close();
		return media;
	}

	private static void deletePicture(Activity editor, int position) throws InterruptedException {
		((ViewGroup) editor.findViewById(R.id.container_pictures)).getChildAt(position).performClick();
		ItemsJobsTest.choose(R.string.delete);
		confirm();
	}
}
