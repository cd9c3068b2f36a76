/*
 * Imports an iCalendar file that another app hands over as a content URI. Once storage permissions
 * are confirmed or granted, init builds the shared progress spinner, reads the attachment's
 * display name and copies the stream into the app's files directory. It then shows a dialog for
 * choosing the target timetable and import options. ImportIcalTask runs the import on a background
 * thread with the spinner shown around it, and onIcalImported picks a result message whose OK
 * button either calls GeneralUtils.restartApp or finishes the activity. init must create
 * mProgressDialogSpinner before executeIcalImport runs.
 */
package com.selteren.porting;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.FileUtils;
import com.selteren.utils.GeneralUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.fortuna.ical4j.data.ParserException;

public class ICalendarImportActivity extends TimetableActivity {
    protected static final String TAG = "* ICalendarImportActivity *";
    /**
     * Created in init, shown by ImportIcalTask.onPreExecute and dismissed in onPostExecute.
     */
    ProgressDialog mProgressDialogSpinner;
    /**
     * ID of the timetable picked in the import dialog, set when the user presses the import
     * button.
     */
    private long selectedTimetable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildDesign(R.layout.activity_data_import);

        // Request code 0 is passed, but onRequestPermissionsResult never looks at the request
        // code.
        checkReadWritePermission(0);
    }

    /**
     * Below API 23 permissions are granted at install time, so init runs at once; otherwise both
     * write and read must already be granted, or both are requested and init waits for the result
     * callback.
     */
    private void checkReadWritePermission(int actionCode) {
        boolean permissionGranted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                init();
            }
        } else {
            permissionGranted = true;
            init();
        }
        if (!permissionGranted) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, actionCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // an empty result means the request was interrupted
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result decides, which is WRITE_EXTERNAL_STORAGE given the order in
            // the request array.
            init();
        } else {
            Log.e("Permission", "Denied");
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            // Finishes the activity so it does not stay open with nothing to import.
            exit();
        }
    }

    private void init() {
        mProgressDialogSpinner = new ProgressDialog(this);
        mProgressDialogSpinner.setMessage(getResources().getString(R.string.please_wait));
        mProgressDialogSpinner.setIndeterminate(true);
        mProgressDialogSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialogSpinner.setCancelable(false);
        // Orientation is locked as soon as the spinner appears during the import.
        mProgressDialogSpinner.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {
                lockOrientation();
            }
        });

        // Null when the activity is started without data; then nothing is imported and the plain
        // layout stays open.
        Uri data = getIntent().getData();
        if (data != null) {
            // Fallback name, kept when the query returns no cursor or the cursor has no
            // DISPLAY_NAME column.
            String attachmentFileName = "email_import.ics";

            Cursor c = this.getContentResolver().query(data, null, null, null, null);
            if (c != null) {
                c.moveToFirst();
                final int fileNameColumnId = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (fileNameColumnId >= 0)
                    attachmentFileName = c.getString(fileNameColumnId);
                c.close();
            }
            //prevent processing same intent on next start
            getIntent().setData(null);

            // Any exception escaping importData shows the generic error dialog, whose OK button
            // finishes the activity.
            try {
                importData(data, attachmentFileName);
            } catch (Exception e1) {
                showMessage(R.string.error, false);
            }
        }
    }

    /**
     * Only the "content" scheme is handled; for any other scheme the method does nothing and no
     * dialog appears.
     */
    private void importData(Uri data, String filename) {
        String scheme = data.getScheme();
        if ("content".equals(scheme)) {
            InputStream is = null;
            try {
                ContentResolver cr = this.getContentResolver();
                is = cr.openInputStream(data);

                if (is != null) {
                    // keep only the last path segment so the file stays inside the files directory
                    File targetDbPath = new File(getFilesDir().getAbsoluteFile(), new File(filename).getName());
                    // FileOutputStream truncates an existing file of the same name, so a repeated
                    // import overwrites the earlier copy.
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(targetDbPath));

                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    long dataWritten = 0;

                    int len;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((len = is.read(buffer)) != -1) {
                        stream.write(buffer, 0, len);
                        dataWritten += len;
                    }

                    // Closing flushes the buffered bytes to disk before the importer reads the
                    // file by its path.
                    if (stream != null)
                        stream.close();

                    // The background task later reads this local copy, not the content URI.
                    startIcalImportDialog(targetDbPath.getAbsolutePath());
                }
            } catch (Throwable t) {
                t.printStackTrace();
                showMessage(R.string.error, false);
            } finally {
                // The input stream is closed whether the copy succeeded or not.
                FileUtils.closeQuietly(is);
            }
        }
    }

    // Import-Ical
    private void startIcalImportDialog(final String filepath) {
        //set dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.ical);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ScrollView view = (ScrollView) inflater.inflate(R.layout.dialog_import_ical, null);
        // Styles the inflated popup with the design chosen in TimetableActivity settings.
        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
        final CheckBox cbUpdate = (CheckBox) view.findViewById(R.id.cb_update);
        final CheckBox cbAllDayEvents = (CheckBox) view.findViewById(R.id.cb_allday_events);

        // The timetable list is read once and the database is closed before the dialog shows. The
        // names array is built in the same order, so spinner position i maps to
        // listOfTimetables.get(i).
        DbAdapter readableDataBase = new DbAdapter(this);
        readableDataBase.openReadable();
        final List<TimetableObject> listOfTimetables = readableDataBase.getListOfTimetables();
        readableDataBase.close();
        String[] listOfTimetableNames = new String[listOfTimetables.size()];
        int activeTimetableIndex = 0;
        for (int i = 0; i < listOfTimetables.size(); i++) {
            listOfTimetableNames[i] = listOfTimetables.get(i).getName();
            // Preselects the timetable whose ID equals settings_currentDatabase, falling back to
            // index 0 if none matches. For example, IDs [3, 7, 9] with current database 7 select
            // index 1.
            if (listOfTimetables.get(i).getID() == settings_currentDatabase) {
                activeTimetableIndex = i;
            }
        }
        final Spinner spinnerTimetables = (Spinner) view.findViewById(R.id.spinner_timetables);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listOfTimetableNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimetables.setAdapter(adapter);
        spinnerTimetables.setSelection(activeTimetableIndex);

        alert.setView(view);
        // Not cancelable, so the user has to choose import or cancel, and both paths lead to a
        // follow-up action.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.import_, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                selectedTimetable = listOfTimetables.get(spinnerTimetables.getSelectedItemPosition()).getID();
                executeIcalImport(filepath, selectedTimetable, cbUpdate.isChecked(), cbAllDayEvents.isChecked());
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                // Cancelling the choice also ends the activity.
                exit();
            }
        });
        alert.show();
    }

    private void startMainActivity() {
        GeneralUtils.restartApp(this);
    }

    private void exit() {
        finish();
    }

    /**
     * startApp decides what OK does: true calls restartApp, false just finishes this activity.
     */
    private void showMessage(int errorResource, final boolean startApp) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(errorResource);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (startApp)
                    startMainActivity();
                else
                    exit();
            }
        });

        alert.show();
    }

    /**
     * Passes the week-inversion and first-day-of-week settings from TimetableActivity along with
     * the user's choices; the all-day checkbox becomes importFreeDays.
     */
    private void executeIcalImport(String filepath, long selectedTimetable, boolean update, boolean importFreeDays) {
        final ImportIcalTask importIcalTask = new ImportIcalTask(this, settings_currentWeekIsInversed, settings_firstDayOfWeek,
                selectedTimetable, filepath, update, importFreeDays);
        importIcalTask.execute();
        // Cancelling the spinner dialog cancels the running task with interruption allowed.
        mProgressDialogSpinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                importIcalTask.cancel(true);
            }
        });
    }

    /**
     * Failure leads to exit, while full or partial success (some data skipped) leads to the app
     * restart.
     */
    private void onIcalImported(boolean success, boolean dataHasBeenSkipped) {
        if (!success)
            showMessage(R.string.import_failed, false);
        else if (!dataHasBeenSkipped)
            showMessage(R.string.import_successful, true);
        else
            showMessage(R.string.import_partly_successfull, true);
    }

    /**
     * Non-static inner class, so it can reach the activity's spinner and onIcalImported.
     */
    class ImportIcalTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Written in doInBackground and read in onPostExecute on the UI thread after the
         * background work returns.
         */
        private boolean dataHasBeenSkipped = false;
        private Context context;
        private boolean currentWeekIsInversed;
        private int firstDayOfWeek;
        private long selectedTimetable;
        private String filepath;
        private boolean update;
        private boolean importFreeDays;

        public ImportIcalTask(Context context, boolean currentWeekIsInversed, int firstDayOfWeek,
                              long selectedTimetable, String filepath, boolean update, boolean importFreeDays) {
            this.context = context;
            this.currentWeekIsInversed = currentWeekIsInversed;
            this.firstDayOfWeek = firstDayOfWeek;
            this.selectedTimetable = selectedTimetable;
            this.filepath = filepath;
            this.update = update;
            this.importFreeDays = importFreeDays;
        }

        @Override
        protected Boolean doInBackground(Void... ignore) {
            // Reset so a stale value cannot be reported if the import throws.
            dataHasBeenSkipped = false;
            boolean success = false;
            try {
                // importICal returns whether some data was skipped. Only IOException and
                // ParserException are caught and turned into a false result.
                dataHasBeenSkipped = ICalImporter.importICal(context, currentWeekIsInversed, firstDayOfWeek, selectedTimetable, filepath, update, importFreeDays);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserException e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            mProgressDialogSpinner.dismiss();
            onIcalImported(success, dataHasBeenSkipped);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground starts, so the spinner is visible for
            // the whole import.
            mProgressDialogSpinner.show();
        }
    }
}
