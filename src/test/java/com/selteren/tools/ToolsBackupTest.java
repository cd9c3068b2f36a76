/*
 * Checks that a backup exported from the Tools screen brings one chosen timetable back in full.
 * The test builds a timetable named "Term 2" with one row of each kind of item and a picture file.
 * It exports that timetable alone, deletes both the timetable and the picture, then opens the zip
 * with BackupImportActivity. It expects a new timetable with everything restored and the app
 * restarted on it. The helpers at the end drive the dialogs on the main looper, so every click
 * that posts work is followed by idle() before the latest dialog is read.
 */
package com.selteren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.WeekView;
import com.selteren.model.MediaObject;
import com.selteren.model.SubjectObject;
import com.selteren.model.TimetableObject;
import com.selteren.porting.BackupImportActivity;
import com.selteren.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A backup written by the Tools screen is read back by the backup import: the chosen timetable
 * comes back with its subject, items, free day, cancellation and picture, the timetable that was
 * not chosen stays out of the backup, and activating the imported timetable restarts the app on it.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsBackupTest {

	@Test
	public void exportedBackupImportsTheChosenTimetableWithItsSubject() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both storage permissions are granted on the shadow application, so a permission check in
		// the screens under test finds them granted.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

		// The adapter without a timetable id is used for the list of timetables; it is closed
		// before the per-timetable adapter is opened.
		DbAdapter dataBase = new DbAdapter(app);
		dataBase.open();
		long termID = dataBase.createTimetableWithAllTables("Term 2");
		dataBase.close();
		// The constructor taking an id opens the named timetable's own tables; the long id from
		// createTimetableWithAllTables is narrowed to int.
		DbAdapter termDataBase = new DbAdapter(app, (int) termID);
		termDataBase.open();
		// Day 2, 8:00 to 8:45, room "R12" and teacher "Mrs Kay" are the values compared after the
		// import.
		long physicsID = termDataBase.createSubject(new SubjectObject(0, "Physics", "PH", "Lesson", "R12", "Mrs Kay", 2, 8, 0, 8, 45,
				0xff000000, 0xff00ff00, "", "", 0, 0, Long.MAX_VALUE, 0, 0, "uid-physics"));
		// One timestamp serves every item and also picks the picture's date folder, so the stored
		// path and the written file agree.
		long now = System.currentTimeMillis();
		// Each create call adds exactly one row, which the count assertions after the import
		// expect.
		termDataBase.createTimeInterval(8, 0, 8, 45);
		termDataBase.createExam(physicsID, "PH", "Optics", "", now, 1, 0, "uid-exam", now);
		termDataBase.createExercise(now, physicsID, "PH", "Lenses", "", 0, 0, "uid-exercise", now);
		termDataBase.createNote(physicsID, "PH", "Lab", "", now, "uid-note", now);
		termDataBase.createHoliday(now, now, "Open day", 0, "uid-holiday");
		termDataBase.createCancellation(physicsID, now, 1, "Trip");
		// a picture of the note, as the item editor stores it
		String picturePath = FileUtils.FOLDER_MEDIA_PICTURES + "/" + MediaObject.getDateFolderName(now) + "/1.jpg";
		// The media row is tied to the note through the note's uid "uid-note", not through a row
		// id, which is passed as -1.
		termDataBase.createMedia(new MediaObject(-1, now, "uid-note", "uid-picture", picturePath, "", "", MediaObject.EVENT_TYPE_NOTE, MediaObject.MEDIA_TYPE_PICTURE));
		termDataBase.close();
		File picture = new File(MediaObject.getPicturesRootDirectory(), picturePath);
		picture.getParentFile().mkdirs();
		// Three bytes are enough for the file to exist and be packed; deleting it later and
		// finding it again proves it came out of the zip.
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });

		// Tools: export a backup of "Term 2" only
		Tools tools = Robolectric.buildActivity(Tools.class,
				new Intent(app, Tools.class).putExtra("EXTRA_TIME", System.currentTimeMillis())).setup().get();
		// The export button opens a multiple-choice list of timetables; only "Term 2" is ticked,
		// so the default timetable must stay out.
		tools.findViewById(R.id.button_export_backup).performClick();
		AlertDialog exportDialog = latestDialog();
		tick(exportDialog, "Term 2");
		exportDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the posted export work lets the result dialog appear before its message is read.
		idle();
		assertEquals(app.getString(R.string.export_successful), message(latestDialog()));

		// The storage root is scanned for zip files; if several are present, the last one listed
		// wins.
		File[] backups = new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT).listFiles();
		File backup = null;
		for (File f : backups) {
			if (f.getName().endsWith(FileUtils.FILE_EXTENSION_ZIP)) {
				backup = f;
			}
		}
		assertNotNull(backup);

		// the timetable and its picture are lost, then the backup is opened
		picture.delete();
		dataBase = new DbAdapter(app);
		dataBase.open();
		dataBase.deleteTimetableWithID(termID);
		dataBase.close();

		// The zip is opened with ACTION_VIEW and a file URI, the way another app would hand it
		// over.
		Robolectric.buildActivity(BackupImportActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup();
		idle();
		AlertDialog importDialog = latestDialog();
		ListView timetablesInBackup = importDialog.getListView();
		// Exactly one entry shows that the unticked default timetable was not written into the
		// backup.
		assertEquals(1, timetablesInBackup.getAdapter().getCount());
		tick(importDialog, "Term 2");
		importDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the import runs in an AsyncTask behind a progress dialog and ends with the "activate now?" dialog
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && latestDialog() != importDialog); i++) {
			Thread.sleep(10);
			idle();
		}

		dataBase = new DbAdapter(app);
		dataBase.open();
		List<TimetableObject> timetables = dataBase.getListOfTimetables();
		dataBase.close();
		// The imported timetable is taken as the last one in the list, which assumes new
		// timetables are listed last.
		TimetableObject imported = timetables.get(timetables.size() - 1);
		assertEquals("Term 2", imported.getName());
		// The import creates a new timetable rather than reusing the deleted id.
		assertTrue(imported.getID() != termID);

		DbAdapter importedDataBase = new DbAdapter(app, (int) imported.getID());
		importedDataBase.open();
		List<SubjectObject> subjects = importedDataBase.getAllSubjets();
		importedDataBase.close();
		assertEquals(1, subjects.size());
		SubjectObject physics = subjects.get(0);
		assertEquals("Physics", physics.getNameLong());
		assertEquals("R12", physics.getRoom());
		assertEquals("Mrs Kay", physics.getTeacher());
		assertEquals(2, physics.getDayId());
		assertEquals(8, physics.getEndHour());
		assertEquals(45, physics.getEndMinute());

		// A fresh adapter is needed because the previous one was closed after reading the
		// subjects.
		importedDataBase = new DbAdapter(app, (int) imported.getID());
		importedDataBase.open();
		assertEquals(1, importedDataBase.getAllExams().size());
		assertEquals(1, importedDataBase.getAllExercises().size());
		assertEquals(1, count(importedDataBase.fetchAllNotes()));
		assertEquals(1, count(importedDataBase.fetchAllTimeIntervals()));
		assertEquals(1, count(importedDataBase.fetchAllHolidays()));
		assertEquals(1, count(importedDataBase.fetchAllCancellations()));
		// getAllMedia is given the imported timetable's id, so the media row must have been
		// rewritten for it.
		assertEquals(1, importedDataBase.getAllMedia(imported.getID()).size());
		importedDataBase.close();
		assertTrue(picture.exists());

		// "activate now?": yes, and the app restarts on the imported timetable
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The active timetable is kept as an int under "KEY_ACTIVE_DATABASE" in "prefs"; the int
		// widens to long for the comparison.
		assertEquals(imported.getID(), app.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("KEY_ACTIVE_DATABASE", 0));
		// getNextStartedActivity returns the next queued intent the application started, here the
		// restart into WeekView.
		assertEquals(WeekView.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Returns the cursor's row count and closes it, so each fetch in the assertions releases its
	 * cursor right away.
	 */
	private static int count(Cursor cursor) {
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	private static void idle() {
		// Runs every task already queued on the main looper; tasks posted with a delay stay
		// queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		// Throws ClassCastException if the latest dialog is not a support AlertDialog, and returns
		// null if no dialog has been shown.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		// Reads the dialog's text from the platform's android.R.id.message view.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Ticks the entry with the given name in the dialog's multiple-choice list. */
	private static void tick(AlertDialog dialog, String name) {
		// The queued work is run first so the dialog's list has its entries before it is searched.
		idle();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i).toString())) {
				// A click on a multiple-choice entry toggles its check; the method returns after
				// the first match, so a name listed twice is ticked only once.
				list.performItemClick(null, i, i);
				return;
			}
		}
		// An AssertionError is thrown if no entry's text equals the name.
		throw new AssertionError("no entry " + name);
	}
}
