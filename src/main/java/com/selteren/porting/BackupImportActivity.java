/*
 * Takes a backup file from the launching intent's data URI, checks storage permissions, copies the
 * file into a new temp directory and passes that copy to the parent's prepareBackupFile. The
 * parent then unzips and checks the copy and lets the user pick timetables. init runs straight
 * from the permission check or from onRequestPermissionsResult once access is granted. It sets
 * restartAfterImport so that the parent's closing dialogs restart the app.
 */
package com.selteren.porting;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.model.TimetableObject;
import com.selteren.utils.DialogUtils;
import com.selteren.utils.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class BackupImportActivity extends BackupImportActivityParent {

	//CONSTANTS
	protected final static String TAG = "* BackupImportActivity *";
	
	// GENERAL FIELDS
	ProgressDialog mProgressDialogSpinner;
	
	private List<TimetableObject> selectedTimetablesToImport;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildDesign(R.layout.activity_data_import);
		checkReadWritePermission(0);
	}

	private void checkReadWritePermission(int actionCode) {
		// Runtime permission requests exist only from Android 6.0 (API 23); older versions grant
		// them at install, so init runs at once.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				init();
			} else {
				// ask for the storage permissions, the result arrives in onRequestPermissionsResult
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, actionCode);
			}
		} else {
			init();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only the first result, write storage, is checked. An empty array, as when the request is
		// interrupted, takes the denial path and closes the activity.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			init();
		} else {
			Log.e("Permission", "Denied");
			Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void init() {
		restartAfterImport = true;

		mProgressDialogSpinner = new ProgressDialog(this);
		mProgressDialogSpinner.setMessage(getResources().getString(R.string.please_wait));
		mProgressDialogSpinner.setIndeterminate(true);
		mProgressDialogSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialogSpinner.setCancelable(false);
		mProgressDialogSpinner.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				lockOrientation();

			}
		});

		Uri data = getIntent().getData();
		if (data != null) {
			// With the data cleared, a later init on this same intent finds nothing and does not
			// import the file a second time.
			getIntent().setData(null);
			String filePath = null;
			try {
				// copyFileToTemp catches its own failures, so a null path covers an unsupported
				// scheme, a missing stream or a failed copy.
				filePath = copyFileToTemp(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (filePath != null) {
				prepareBackupFile(filePath);
			} else {
				Log.e("Backup Import", "Backup file path is null.");
				DialogUtils.showSimpleMessageDialog(this, R.string.error);
			}
		}
	}

	/**
	 * Streams the URI content through the ContentResolver into a fresh temp directory and returns
	 * the copy's absolute path, or null on failure. The name is backup.zip when the URI path
	 * contains .zip and backup.tt++ otherwise; the parent handles zips by ZipUtils.isZipFile, not
	 * by this name.
	 */
	private String copyFileToTemp(Uri data) {
		String tempFile = null;
		String scheme = data.getScheme();
		if (scheme.equals("content") || scheme.equals("file")) {
			InputStream is = null;
			OutputStream stream = null;
			try {
				ContentResolver cr = getContentResolver();
				is = cr.openInputStream(data);
				if (is == null) {
					return null;
				}
				String tempDirectory = FileUtils.getNewTempDirectory(this);
				String fileName = "backup.tt++";
				if (data.getPath().contains(".zip")) {
					fileName = "backup.zip";
				}
				File targetFilePath = new File(tempDirectory + "/" + fileName);
				FileOutputStream fos = new FileOutputStream(targetFilePath);
				stream = new BufferedOutputStream(fos);
				int bufferSize = 1024;
				byte[] buffer = new byte[bufferSize];
				long dataWritten = 0;
				int len = 0;
				// read returns -1 at the end of the stream, and each pass writes only len bytes,
				// so 2500 bytes arrive as 1024, 1024 and 452.
				while ((len = is.read(buffer)) != -1) {
					stream.write(buffer, 0, len);
					dataWritten += len;
				}
				// Closing the buffered stream flushes it, so the file is complete before its path
				// is recorded.
				stream.close();
				fos.close();
				tempFile = targetFilePath.getAbsolutePath();

			} catch (Throwable t) {
				t.printStackTrace();
				DialogUtils.showSimpleMessageDialog(this, R.string.error);
			} finally {
				FileUtils.closeQuietly(stream);
				FileUtils.closeQuietly(is);
			}
		} else {
			Log.e("Backup Import", "File scheme is not valid. File scheme: " + scheme);
		}
		return tempFile;
	}
}
