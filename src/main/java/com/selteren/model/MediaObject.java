/*
 * Describes one media file, a picture or an audio recording, linked to an event by the event's
 * uid, and turns its stored relative path into a file Uri. Instances come from explicit values or
 * a cursor row; getMediaURI and getFullPath resolve the path against the media root directory,
 * which is created on demand each time it is looked up.
 */
package com.selteren.model;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.selteren.utils.FileUtils;

import java.io.File;
import java.util.Calendar;

public class MediaObject {

	/**
	 * Values stored in eventType to say which kind of event the media belongs to.
	 */
	public static final int EVENT_TYPE_EXERCISE = 0;
	public static final int EVENT_TYPE_EXAM = 1;
	public static final int EVENT_TYPE_NOTE = 2;

	/**
	 * Values for mediaType; only MEDIA_TYPE_PICTURE is tested when resolving a Uri, and any other
	 * value takes the recordings branch.
	 */
	public static final int MEDIA_TYPE_PICTURE = 0;
	public static final int MEDIA_TYPE_AUDIO = 1;

	private long rowID;
	private long timestamp;
	private String eventUID;
	private String uID;
	private String path;
	private String title;
	private String description;
	private int eventType;
	private int mediaType;

	public long getRowID() {
		return rowID;
	}

	public MediaObject(long rowID, long timestamp, String eventUID, String uID, String path, String title, String description, int eventType,
			int mediaType) {
		super();
		this.rowID = rowID;
		this.timestamp = timestamp;
		this.eventUID = eventUID;
		this.uID = uID;
		this.path = path;
		this.title = title;
		this.description = description;
		this.eventType = eventType;
		this.mediaType = mediaType;
	}

	/**
	 * Create an object using a cursor holding the necessary properties.
	 * 
	 * @param myCursor
	 *            The cursor positioned on the media row
	 */
	public MediaObject(Cursor myCursor) {
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.timestamp = myCursor.getLong(myCursor.getColumnIndex("KEY_MEDIA_TIMESTAMP"));
		this.eventUID = myCursor.getString(myCursor.getColumnIndex("KEY_MEDIA_EVENT_UID"));
		this.uID = myCursor.getString(myCursor.getColumnIndex("KEY_MEDIA_UID"));
		this.path = myCursor.getString(myCursor.getColumnIndex("KEY_MEDIA_PATH"));
		this.title = myCursor.getString(myCursor.getColumnIndex("KEY_MEDIA_TITLE"));
		this.description = myCursor.getString(myCursor.getColumnIndex("KEY_MEDIA_DESCRIPTION"));
		this.eventType = myCursor.getInt(myCursor.getColumnIndex("KEY_MEDIA_EVENT_TYPE"));
		this.mediaType = myCursor.getInt(myCursor.getColumnIndex("KEY_MEDIA_MEDIA_TYPE"));
	}

	public void setRowID(long rowID) {
		this.rowID = rowID;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getEventUID() {
		return this.eventUID;
	}

	public void setEventUID(String eventUID) {
		this.eventUID = eventUID;
	}

	public String getuID() {
		return uID;
	}

	public void setuID(String uID) {
		this.uID = uID;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Resolves the stored relative path through getMediaURI and returns the Uri's path part, which
	 * is the file system path under the media root.
	 */
	public String getFullPath() {
		return getMediaURI().getPath();
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * Get the Uri of a media file from its media type and its path relative to the media root directory.
	 * 
	 * @param mediaType
	 *            MEDIA_TYPE_PICTURE or MEDIA_TYPE_AUDIO
	 * @param relativePath
	 *            The media file's relative path
	 * @return The media file's Uri
	 */
	public static Uri getMediaURI(int mediaType, String relativePath) {

		File baseDir;
		// Both branches end in getMediaRootDirectory, so pictures and recordings resolve under the
		// same root; the choice only matters if one of those two methods is changed.
		if (mediaType == MEDIA_TYPE_PICTURE)
			baseDir = MediaObject.getPicturesRootDirectory();
		else
			baseDir = MediaObject.getRecordingsRootDirectory();

		baseDir.getPath();

		// relativePath is appended below the root's path: with a root of /x/media and a relative
		// path a/b.jpg, the resulting file Uri has the path /x/media/a/b.jpg.
		File location = new File(baseDir.getPath(), relativePath);

		return Uri.fromFile(location);
	}

	public static Uri getMediaURI(String basePath, String relativePath) {

		File location = new File(basePath, relativePath);

		return Uri.fromFile(location);
	}

	private static File getMediaRootDirectory() {
		File rootDirectory = new File(FileUtils.DIRECTORY_MEDIA_STORAGE_ROOT);
		// mkdirs also creates missing parent directories; its return value is not checked, so
		// existence is tested again below.
		if (!rootDirectory.exists()) {
			rootDirectory.mkdirs();
		}
		// On failure only an error is logged and the File is still returned, so callers can
		// receive a directory that does not exist.
		if (!rootDirectory.exists()) {
			Log.e("TT++", "Failed to create media directory.");
		}
		return rootDirectory;
	}

	public static File getPicturesRootDirectory() {
		return getMediaRootDirectory();
	}

	public static File getRecordingsRootDirectory() {
		return getMediaRootDirectory();
	}

	public Uri getMediaURI() {
		return getMediaURI(mediaType, path);
	}

	public static final String getDateFolderName(long timeInMillis) {

		Calendar myDate = Calendar.getInstance();
		myDate.setTimeInMillis(timeInMillis);

		// Calendar months start at 0, hence the +1, and no part is zero-padded, so YEAR y, MONTH 0
		// and DAY_OF_MONTH 9 give "y_1_9"; the fields come from Calendar.getInstance() and so
		// follow the default time zone.
		return myDate.get(Calendar.YEAR) + "_" + (myDate.get(Calendar.MONTH) + 1) + "_" + myDate.get(Calendar.DAY_OF_MONTH);
	}
}
