package com.selteren.tools;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.events.ICalendarActivity;
import com.selteren.main.WeekCalendar;
import com.selteren.model.TimetableObject;
import com.selteren.porting.BackupImportActivityParent;
import com.selteren.porting.ICalExporter;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.FileUtils;
import com.selteren.utils.GeneralUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Tools screen: exports a backup of the chosen timetables, exports the active timetable as an
 * iCal file for a period starting with the shown week, and opens the list of imported calendars.
 * The files are written to the app's folder on the external storage.
 */
public class Tools extends BackupImportActivityParent {

	/** Request codes of the permission request, telling which export to continue with. */
	private static final int ACTION_EXPORT_BACKUP = 0;
	private static final int ACTION_EXPORT_ICAL = 1;

	private static final int REQUEST_ICALENDARS = 1;

	/** Weeks of the iCal export periods, in the order of R.array.ical_export_periods. */
	private static final int[] ICAL_EXPORT_PERIOD_WEEKS = { 1, 4, 26, 52 };

	/** The middle of the week shown by the caller */
	private long displayedTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildDesign(R.layout.activity_tools);
		displayedTime = getIntent().getLongExtra("EXTRA_TIME", System.currentTimeMillis());
	}

	public void onButtonClickExportBackup(View v) {
		if (checkReadWritePermission(ACTION_EXPORT_BACKUP)) {
			showBackupExportDialog();
		}
	}

	public void onButtonClickExportICal(View v) {
		if (checkReadWritePermission(ACTION_EXPORT_ICAL)) {
			showICalExportDialog();
		}
	}

	public void onButtonClickICalendars(View v) {
		startActivityForResult(new Intent(this, ICalendarActivity.class), REQUEST_ICALENDARS);
	}

	/**
	 * Below API 23 the storage permissions are granted at install time. Otherwise a missing grant
	 * is requested, and the export goes on from onRequestPermissionsResult.
	 */
	private boolean checkReadWritePermission(int actionCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, actionCode);
			return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == ACTION_EXPORT_BACKUP) {
				showBackupExportDialog();
			} else {
				showICalExportDialog();
			}
		} else {
			Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Lets the user tick the timetables to back up; the export runs when at least one is ticked.
	 */
	private void showBackupExportDialog() {
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();
		final List<TimetableObject> listOfTimetables = dataBase.getListOfTimetables();
		dataBase.close();
		String[] listOfTimetableNames = new String[listOfTimetables.size()];
		for (int i = 0; i < listOfTimetables.size(); i++) {
			listOfTimetableNames[i] = listOfTimetables.get(i).getName();
		}
		// The dialog writes each tick into this array.
		final boolean[] timetablesToExport = new boolean[listOfTimetableNames.length];

		AlertDialog.Builder exportDialog = new AlertDialog.Builder(this);
		exportDialog.setTitle(R.string.tools_export_backup);
		exportDialog.setMultiChoiceItems(listOfTimetableNames, timetablesToExport, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
		});
		exportDialog.setPositiveButton(R.string.tools_export, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				List<Long> timetableIDs = new LinkedList<Long>();
				for (int i = 0; i < listOfTimetables.size(); i++) {
					if (timetablesToExport[i]) {
						timetableIDs.add(listOfTimetables.get(i).getID());
					}
				}
				if (timetableIDs.size() > 0) {
					showImportExportSuccessDialog(1, exportBackup(timetableIDs));
				}
			}
		});
		exportDialog.setNegativeButton(R.string.cancel, null);
		exportDialog.show();
	}

	/**
	 * Writes a zip backup as BackupImportActivityParent reads it back: database.tt++ holding only
	 * the given timetables, version.txt and the media folder with their pictures and recordings.
	 */
	private boolean exportBackup(List<Long> timetableIDs) {
		boolean success = false;
		String workingDirectory = FileUtils.getNewExternalTempDirectory();
		String databaseFileName = "database" + FileUtils.FILE_EXTENSION_GENERAL;
		String zipName = FileUtils.BACKUP_NAME_DEFAULT + " "
				+ DateFormatUtils.getDateStringForFolder(System.currentTimeMillis()) + FileUtils.FILE_EXTENSION_ZIP;
		String versionFileBody = FileUtils.STRING_APP_VERSION + "=" + GeneralUtils.getAppVersionCode(this) + "\n"
				+ FileUtils.STRING_DB_VERSION + "=" + DbAdapter.DATABASE_VERSION + "\n";
		try {
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.open();
			boolean exported = dataBase.exportDatabaseWithSelectedTimetables(workingDirectory, databaseFileName,
					timetableIDs, FileUtils.getTempDatabaseName());
			Set<String> usedMediaPaths = dataBase.collectMediaPathsOfTimetables(timetableIDs);
			// closing detaches the copy, so it is complete before it is zipped
			dataBase.close();

			success = exported
					&& FileUtils.copyMediaFilesToTempDirectory(usedMediaPaths, workingDirectory)
					&& FileUtils.createTextFile(FileUtils.FILENAME_VERSION_FILE, versionFileBody, workingDirectory)
					&& FileUtils.zipDatabaseWithMedia(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT, zipName,
							workingDirectory + "/" + databaseFileName,
							workingDirectory + "/" + FileUtils.FOLDER_MEDIA_ROOT,
							workingDirectory + "/" + FileUtils.FILENAME_VERSION_FILE);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		FileUtils.clearTemp(this);
		return success;
	}

	/**
	 * Lets the user choose how many weeks, from the start of the shown week on, the iCal file of
	 * the active timetable covers.
	 */
	private void showICalExportDialog() {
		AlertDialog.Builder exportDialog = new AlertDialog.Builder(this);
		exportDialog.setTitle(R.string.tools_export_ical);
		exportDialog.setItems(R.array.ical_export_periods, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showImportExportSuccessDialog(1, exportICal(ICAL_EXPORT_PERIOD_WEEKS[which]));
			}
		});
		exportDialog.setNegativeButton(R.string.cancel, null);
		exportDialog.show();
	}

	private boolean exportICal(int weeks) {
		long startTime = new WeekCalendar(displayedTime).getWeekStartTimeInMillis(settings_firstDayOfWeek);
		long endTime = new WeekCalendar(displayedTime + (weeks - 1) * 7 * 24 * 3600000L).getWeekEndTimeInMillis(settings_firstDayOfWeek);
		boolean success = false;
		try {
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.openReadable();
			String timetableName = dataBase.getTimetableName(settings_currentDatabase);
			dataBase.close();

			new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT).mkdirs();
			ICalExporter.generateICal(this, settings_currentWeekIsInversed, settings_firstDayOfWeek, startTime, endTime,
					settings_currentDatabase, FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT,
					FileUtils.replaceSpecialCharacters(timetableName) + FileUtils.FILE_EXTENSION_ICALENDAR_ICS, false);
			success = true;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return success;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// deleting an imported calendar deletes its subjects too
		if (requestCode == REQUEST_ICALENDARS) {
			dataHasChanged();
		}
	}
}
