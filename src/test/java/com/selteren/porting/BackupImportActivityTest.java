package com.selteren.porting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.model.SubjectObject;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Backups opened from another app through a content Uri, or from a file manager: a plain database
 * backup (the older format, without zip) is imported; a backup of a newer app and a zip that is no
 * backup are refused with the code's messages. The zip backup written by Tools is read back in ToolsBackupTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupImportActivityTest {

	private Application app;
	private byte[] database;

	@Before
	public void firstStartWithASubject() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// the first start creates the database and activates its first timetable
		new DbAdapter(app).open().close();
		DbAdapter dataBase = new DbAdapter(app).open();
		dataBase.createSubject(new SubjectObject(0, "Biology", "BI", "Lesson", "R3", "", 1, 10, 0, 10, 45,
				0xff000000, 0xff00ff00, "", "o", 0, 0, Long.MAX_VALUE, 0, 0, "uid-biology"));
		dataBase.close();
		database = Files.readAllBytes(app.getDatabasePath(DbAdapter.DATABASE_NAME_MAIN).toPath());
	}

	@Test
	public void plainBackupFromAContentUriIsImported() throws Exception {
		AlertDialog importDialog = open("old.tt++", database);
		ListView timetables = importDialog.getListView();
		assertEquals("Timetable 1", timetables.getAdapter().getItem(0).toString());
		timetables.performItemClick(null, 0, 0);
		importDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the import runs in an AsyncTask behind a progress dialog and ends with the "activate now?" dialog
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != importDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals("Timetables imported. Activate the timetable Timetable 1 now?", message((AlertDialog) ShadowDialog.getLatestDialog()));

		DbAdapter dataBase = new DbAdapter(app).open();
		List<TimetableObject> timetables2 = dataBase.getListOfTimetables();
		dataBase.close();
		TimetableObject imported = timetables2.get(timetables2.size() - 1);
		DbAdapter importedDataBase = new DbAdapter(app, (int) imported.getID()).open();
		List<SubjectObject> subjects = importedDataBase.getAllSubjets();
		importedDataBase.close();
		assertEquals(5, timetables2.size());
		assertEquals("Biology", subjects.get(0).getNameLong());
	}

	@Test
	public void backupsOfANewerAppAndFilesThatAreNoBackupAreRefused() throws Exception {
		// the version file of a zip backup
		assertEquals(app.getString(R.string.app_too_old), message(open("new.zip", zip("database.tt++", database, "version.txt",
				("APP_VERSION=99\nDB_VERSION=" + (DbAdapter.DATABASE_VERSION + 1) + "\n").getBytes()))));

		// the version of a plain backup's database
		File newer = new File(app.getCacheDir(), "newer.tt++");
		Files.write(newer.toPath(), database);
		SQLiteDatabase newerDatabase = SQLiteDatabase.openDatabase(newer.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		newerDatabase.setVersion(DbAdapter.DATABASE_VERSION + 1);
		newerDatabase.close();
		assertEquals(app.getString(R.string.app_too_old), message(open("newer.tt++", Files.readAllBytes(newer.toPath()))));

		assertEquals(app.getString(R.string.error), message(open("photos.zip", zip("photo.jpg", new byte[] { 1 }))));
	}

	@Test
	public void backupFilesOpenedInAFileManagerAreImported() throws Exception {
		// a file manager sends the file's Uri with the type it knows, or with none
		Uri zip = Uri.parse("file:///sdcard/Download/Backup.zip");
		assertEquals(BackupImportActivity.class.getName(), handler(new Intent(Intent.ACTION_VIEW).setDataAndType(zip, "application/zip")));
		assertEquals(BackupImportActivity.class.getName(), handler(new Intent(Intent.ACTION_VIEW, zip)));
		File backup = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.tt++");
		backup.getParentFile().mkdirs();
		Files.write(backup.toPath(), database);
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup));
		assertEquals(BackupImportActivity.class.getName(), handler(view));

		Robolectric.buildActivity(BackupImportActivity.class, view).setup();
		idle();
		assertEquals("Timetable 1", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(0).toString());
	}

	private String handler(Intent intent) {
		return app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	/** Opens the file as a VIEW intent from another app and returns the dialog it shows. */
	private AlertDialog open(String name, byte[] content) {
		Uri uri = Uri.parse("content://com.example.files/" + name);
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
		Robolectric.buildActivity(BackupImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static byte[] zip(Object... namesAndContents) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (int i = 0; i < namesAndContents.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
			zip.write((byte[]) namesAndContents[i + 1]);
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
