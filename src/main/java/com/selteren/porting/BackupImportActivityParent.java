package com.selteren.porting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DialogUtils;
import com.selteren.utils.FileUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** 
 * base class for activities that import timetables from a backup file
 */
public abstract class BackupImportActivityParent extends TimetableActivity {

	/**
	 * Only subclasses that set this to true restart the app after the result dialogs; by default
	 * the user stays on the current screen.
	 */
	protected boolean restartAfterImport = false;

	protected List<TimetableObject> selectedTimetablesToImport;
	protected ProgressDialog mProgressDialogSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mProgressDialogSpinner = new ProgressDialog(this);
		mProgressDialogSpinner.setMessage(getResources().getString(R.string.please_wait));
		mProgressDialogSpinner.setIndeterminate(true);
		mProgressDialogSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The user cannot cancel this spinner, so the cancel listener set in executeBackupImport
		// fires only on a cancel() call in code.
		mProgressDialogSpinner.setCancelable(false);
		mProgressDialogSpinner.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				lockOrientation();
				
			}
		});
	}
	
	/**
	 * Unzips into a new temp directory first; prepareDataImport then reads database.tt++ and
	 * version.txt from there.
	 */
	protected void prepareBackupFile(String filePath) {
		String tempDirectory = FileUtils.getNewTempDirectory(this);
		boolean success = unzipIfZipped(filePath, tempDirectory);
		if (!success) {
			Log.e("Backup Import", "Failed to unzip backup file.");
			DialogUtils.showSimpleMessageDialog(this, R.string.error);
		} else {
			prepareDataImport(filePath, tempDirectory);
		}
	}
	
	/**
	 * Only a failed unzip returns false. A plain file, or an IOException while checking for zip,
	 * returns true and leaves prepareDataImport to test the file again.
	 */
	protected boolean unzipIfZipped(String filePath, String tempDirectory) {
		boolean success = true;
		// unzip if it's a .zip file
		try {
			if (ZipUtils.isZipFile(new File(filePath))) {
				try {
					FileUtils.unzip(filePath, tempDirectory);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return success;
	}
	
	/**
	 * @param filePath path of the backup file
	 * @param sourceDirectory unzipped backupfile directory (if it was a zip) or temp directory in case of old Backup File
	 * @return true if could create copy list dialog
	 */
	protected boolean prepareDataImport(String filePath, String sourceDirectory) {
		boolean zipMode = false;
		try {
			zipMode = ZipUtils.isZipFile(new File(filePath));
		} catch (IOException e1) {
			e1.printStackTrace();
			DialogUtils.showSimpleMessageDialog(this, R.string.error);
			return false;
		}
		// A plain backup is the database itself; a zip backup carries it as database.tt++ next to
		// version.txt.
		String pathOfDBToImport = filePath;
		if (zipMode) {
			pathOfDBToImport = sourceDirectory +  "/database.tt++";
		}
		File pathOfDbToCopy = new File(pathOfDBToImport);
		if (!pathOfDbToCopy.exists()) {
			Log.e("Tools", "No database found! The path used: " + pathOfDbToCopy.getAbsolutePath());
			DialogUtils.showSimpleMessageDialog(this, R.string.error);
			return false;
		}
		// Check if the user's installed app is too old for the backup:
		boolean compatibleApp = DbAdapter.checkBackupCompatibilityAndValidity(pathOfDbToCopy.getName(), pathOfDBToImport);
		if (!compatibleApp) {
			DialogUtils.showSimpleMessageDialog(this, R.string.app_too_old);
			return false;
		}

		// in case of zip mode, lets check now if the zip was exported with valid version
		if (zipMode) {
			File versionFile = new File(sourceDirectory + "/version.txt");
    		if (!versionFile.exists()) {
    			Log.e("Backup Import", "No backup version file found.");
    			DialogUtils.showSimpleMessageDialog(this, R.string.error);
    			return false;
    		}
			try {
				if (!DbAdapter.checkZipCompatibilityWithVersionFile(versionFile)) {
					DialogUtils.showSimpleMessageDialog(BackupImportActivityParent.this, R.string.app_too_old);
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				DialogUtils.showSimpleMessageDialog(BackupImportActivityParent.this, R.string.error);
				return false;
			}
		}

		// proceed and copy data from database:
		DbAdapter dataBase = new DbAdapter(BackupImportActivityParent.this);
		// The backup is copied into the database folder under a temp name so it can be opened here
		// and attached later; onPostExecute deletes it after an import task has run.
		final String databaseNameExternal = FileUtils.getTempDatabaseName();
		try {
			dataBase.copyDatabaseToDatabaseFolder(pathOfDBToImport, databaseNameExternal);
		} catch (IOException e) {
			e.printStackTrace();
			DialogUtils.showSimpleMessageDialog(BackupImportActivityParent.this, R.string.error);
			return false;
		}
		dataBase.openExternalDatabase(databaseNameExternal);
		// is the backup downgraded --> rather notify the user to update the app than to try to copy the database with old schema version
		if (dataBase.isDowngraded()) {
			DialogUtils.showSimpleMessageDialog(BackupImportActivityParent.this, R.string.app_too_old);
			dataBase.close();
			deleteImportTempFiles(databaseNameExternal);
			return false;
		}
		final List<TimetableObject> listOfTimetables = dataBase.getListOfTimetables();
		// The timetable list is read in full before closing; the dialog below works only on these
		// objects.
		dataBase.close();
		final String[] listOfTimetableNames = new String[listOfTimetables.size()];
		for (int i = 0; i < listOfTimetables.size(); i++) {
			listOfTimetableNames[i] = listOfTimetables.get(i).getName();
		}
		
		AlertDialog.Builder importDialog = new AlertDialog.Builder(BackupImportActivityParent.this);
		importDialog.setTitle(R.string.import_);
		// All entries start unchecked. The dialog writes each tick into this array, so the empty
		// listener is enough and the positive button reads the choices from here.
		final boolean[] dataToCopy = new boolean[listOfTimetableNames.length];
		DialogInterface.OnMultiChoiceClickListener choiceListener = new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {}
		};
		importDialog.setMultiChoiceItems(listOfTimetableNames, dataToCopy, choiceListener);
		
		// These are final copies because zipMode and pathOfDBToImport are reassigned above and
		// cannot be captured by the anonymous listener.
		final boolean zipMode2 = zipMode;
		final String pathOfDBToImport2 = pathOfDBToImport;
		importDialog.setPositiveButton(R.string.import_, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				List<TimetableObject> checkedTimetables = new LinkedList<TimetableObject>();
				
				for (int i = 0; i < listOfTimetables.size(); i++) {
					if (dataToCopy[i]) {
						checkedTimetables.add(listOfTimetables.get(i));
					}
				}
				
				if (checkedTimetables.size() == 0) {
					// user didn't choose any timetables --> dismiss dialog and leave the method
					dialog.dismiss();
					deleteImportTempFiles(databaseNameExternal);
				} else {
					selectedTimetablesToImport = checkedTimetables;
					executeBackupImport(pathOfDBToImport2, zipMode2, sourceDirectory, databaseNameExternal);
				}
			}
		});
		importDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.dismiss();
	            deleteImportTempFiles(databaseNameExternal);
	        }
	    });
		importDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				deleteImportTempFiles(databaseNameExternal);
			}
		});
		importDialog.show();
		// true only means the choice dialog was shown; the import itself starts later from its
		// positive button.
		return true;
	}

	protected void executeBackupImport(String pathOfDBToImport, boolean zipMode2, String sourceDirectory,
									   String databaseNameExternal) {
		dataHasChanged();
		// Potentially lengthy work should not be run on the (main) UI thread
		final ImportBackupTask importBackupTask = new ImportBackupTask(BackupImportActivityParent.this, selectedTimetablesToImport, zipMode2, sourceDirectory, databaseNameExternal);
		importBackupTask.execute();
		mProgressDialogSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				importBackupTask.cancel(true);
			}
		});
	}

	class ImportBackupTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * This stays 0 if the import throws before it is assigned; onBackupImported then receives
		 * success false.
		 */
		long newIdOfLastCopiedTimetable;
		private Context context;
		private List<TimetableObject> selectedTimetablesToImport;
		private final boolean zipMode;
		private final String sourceDirectory;
		private final String databaseNameExternal;

		public ImportBackupTask(Context context, List<TimetableObject> selectedTimetablesToImport, boolean zipMode,
								String sourceDirectory, String databaseNameExternal) {
			this.context = context;
			this.selectedTimetablesToImport = selectedTimetablesToImport;
			this.zipMode = zipMode;
			this.sourceDirectory = sourceDirectory;
			this.databaseNameExternal = databaseNameExternal;
		}

		@Override
		protected Boolean doInBackground(Void... ignore) {
			boolean success = false;
			try {
				DbAdapter dataBase = new DbAdapter(context);
				dataBase.open();
				dataBase.attachDb(databaseNameExternal);

				List<Long> newTimetableIDs = dataBase.importTimetablesFromAttachedDB(selectedTimetablesToImport);
				// Only the last returned ID is kept. An empty list throws here and the task
				// reports failure.
				newIdOfLastCopiedTimetable = newTimetableIDs.get(newTimetableIDs.size() - 1);

				// now we have the copied Timetables with NEW TimetableIDs,
				// we can collect MediaPaths
				Set<String> usedMediaPaths = dataBase.collectMediaPathsOfTimetables(newTimetableIDs);

				dataBase.close();

				// Media files are copied after the database is closed; an error here still makes
				// the whole task report failure.
				FileUtils.copyMediaFilesFromTempDirectory(usedMediaPaths,sourceDirectory);

				success = true;
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// This runs on the UI thread. The spinner is dismissed before the result dialog opens,
			// and the temp database is removed last.
			mProgressDialogSpinner.dismiss();
			onBackupImported(success, newIdOfLastCopiedTimetable);
			FileUtils.deleteDbFile(context, databaseNameExternal);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The spinner is shown here on the UI thread, before doInBackground starts.
			mProgressDialogSpinner.show();
		}
	}
	
	private void onBackupImported(boolean success, long newIdOfLastCopiedTimetable) {
		FileUtils.clearTemp(this);
		
		// a single timetable was imported: offer to activate it directly
		if (selectedTimetablesToImport.size() == 1 && success && newIdOfLastCopiedTimetable != -1) {
			String message = getResources().getString(R.string.timetables_imported_info) + " " + getResources().getString(R.string.activate_timetable_now);
			// The resource text holds $TIMETABLENAME, which is replaced by the imported
			// timetable's name.
			message = message.replace("$TIMETABLENAME", selectedTimetablesToImport.get(0).getName());
			activateNowDialog(message, selectedTimetablesToImport.get(0).getName(), newIdOfLastCopiedTimetable);
		// otherwise just show the import result
		} else {
			showImportExportSuccessDialog(0, success);
		}
	}
	
	/**
	 * user should choose activate the timetable just imported
	 * @param message the message on the dialog
	 * @param nameOfTimetable the name of the imported timetable
	 * @param newIdOfTimetable the ID of the imported Timetable
	 */
	protected void activateNowDialog(String message, final String nameOfTimetable, final long newIdOfTimetable) {
		AlertDialog.Builder activateNowDialog = new AlertDialog.Builder(this);
		activateNowDialog.setMessage(message);
		activateNowDialog.setCancelable(false);
		activateNowDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activateTimetable(nameOfTimetable, newIdOfTimetable);
					}
					})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// decide if the user should sit through a restart of the app
						if (restartAfterImport) {
							startMainActivity();
						}
					}
			  	});
		activateNowDialog.show();
	}
	
	/**
	 * sets the given timetable as active. KEY_ACTIVE_DATABASE receives the database ID of the imported Timetable
	 * @param newTimetableID the database Id of the imported Timetable
	 */
	private void activateTimetable(String timetableName, long newTimetableID) {
		// The ID is narrowed to int, the type KEY_ACTIVE_DATABASE is stored as.
		settings_currentDatabase = (int) newTimetableID;
		SharedPreferences.Editor spe = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		spe.putInt("KEY_ACTIVE_DATABASE", settings_currentDatabase);
		// commit writes synchronously, so the new active ID is stored before a restart can read
		// it.
		spe.commit();

		dataHasChanged();

		String timetableChangedMessage = getResources().getString(R.string.timetable_activated);
		timetableChangedMessage = timetableChangedMessage.replace("$TIMETABLE", timetableName);
		Toast.makeText(this, timetableChangedMessage, Toast.LENGTH_SHORT).show();
		
		// decide if the user should sit through a restart of the app
		if (restartAfterImport) {
			startMainActivity();
		}
	}
	
	/**
	 * @param type 0 = import, else = export
	 */
	protected void showImportExportSuccessDialog(int type, boolean success) {
		String result = "";
		if (type == 0) {
			if (success) {
				result = getResources().getString(R.string.timetables_imported_info);
			} else {
				result = getResources().getString(R.string.import_failed);
			}
		} else {
			if (success) {
				result = getResources().getString(R.string.export_successful);
			} else {
				result = getResources().getString(R.string.export_failed);
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(result)
		       .setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		                // decide if the user should sit through a restart of the app
						if (restartAfterImport) {
							startMainActivity();
						}
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void startMainActivity() {
		GeneralUtils.restartApp(this);
	}

	private void deleteImportTempFiles(String databaseNameExternal) {
		FileUtils.deleteDbFile(this, databaseNameExternal);
		FileUtils.clearTemp(this);
	}
}
