package com.selteren.model;

import android.database.Cursor;

/**
 * Holds one note row. Fields have package access in addition to the getters and setters.
 */
public class NoteObject {

	long time, timestamp;
	long subjectID;
	String subjectTitle, title, description;
	long rowID;

	/**
	 * Reads the row the cursor is on; the cursor is not moved. A time of 0 means the note has no
	 * date.
	 */
	public NoteObject(Cursor myCursor) {
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.subjectID = myCursor.getLong(myCursor.getColumnIndex("FOREIGN_KEY_NOTES_SUB"));
		this.subjectTitle = myCursor.getString(myCursor.getColumnIndex("KEY_NOTES_SUB_TITLE"));
		this.title = myCursor.getString(myCursor.getColumnIndex("KEY_NOTES_TITLE"));
		this.description = myCursor.getString(myCursor.getColumnIndex("KEY_NOTES_TEXT"));
		this.time = myCursor.getLong(myCursor.getColumnIndex("KEY_NOTES_TIME"));
		this.timestamp = myCursor.getLong(myCursor.getColumnIndex("KEY_NOTES_TIMESTAMP"));
	}

	public long getRowID() {
		return rowID;
	}

	public long getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(long subjectID) {
		this.subjectID = subjectID;
	}

	public String getSubjectTitle() {
		return subjectTitle;
	}

	public void setSubjectTitle(String subjectTitle) {
		this.subjectTitle = subjectTitle;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public long getTime() {
		return time;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
