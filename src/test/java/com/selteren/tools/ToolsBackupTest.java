package com.selteren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.model.SubjectObject;
import com.selteren.model.TimetableObject;
import com.selteren.porting.BackupImportActivity;
import com.selteren.utils.FileUtils;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A backup written by the Tools screen is read back by the backup import: the chosen timetable
 * comes back with its subject, and the timetable that was not chosen stays out of the backup.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsBackupTest {

	@Test
	public void exportedBackupImportsTheChosenTimetableWithItsSubject() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

		DbAdapter dataBase = new DbAdapter(app);
		dataBase.open();
		long termID = dataBase.createTimetableWithAllTables("Term 2");
		dataBase.close();
		DbAdapter termDataBase = new DbAdapter(app, (int) termID);
		termDataBase.open();
		termDataBase.createSubject(new SubjectObject(0, "Physics", "PH", "Lesson", "R12", "Mrs Kay", 2, 8, 0, 8, 45,
				0xff000000, 0xff00ff00, "", "", 0, 0, Long.MAX_VALUE, 0, 0, "uid-physics"));
		termDataBase.close();

		// Tools: export a backup of "Term 2" only
		Tools tools = Robolectric.buildActivity(Tools.class,
				new Intent(app, Tools.class).putExtra("EXTRA_TIME", System.currentTimeMillis())).setup().get();
		tools.findViewById(R.id.button_export_backup).performClick();
		AlertDialog exportDialog = latestDialog();
		tick(exportDialog, "Term 2");
		exportDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.export_successful), message(latestDialog()));

		File[] backups = new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT).listFiles();
		File backup = null;
		for (File f : backups) {
			if (f.getName().endsWith(FileUtils.FILE_EXTENSION_ZIP)) {
				backup = f;
			}
		}
		assertNotNull(backup);

		// the timetable is lost, then the backup is opened
		dataBase = new DbAdapter(app);
		dataBase.open();
		dataBase.deleteTimetableWithID(termID);
		dataBase.close();

		Robolectric.buildActivity(BackupImportActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup))).setup();
		idle();
		AlertDialog importDialog = latestDialog();
		ListView timetablesInBackup = importDialog.getListView();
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
		TimetableObject imported = timetables.get(timetables.size() - 1);
		assertEquals("Term 2", imported.getName());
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
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Ticks the entry with the given name in the dialog's multiple-choice list. */
	private static void tick(AlertDialog dialog, String name) {
		idle();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i).toString())) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + name);
	}
}
