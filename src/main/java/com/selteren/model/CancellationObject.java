/*
 * Holds one cancellation record, built either from explicit values or from the current row of a
 * database cursor, and exposes each field through a getter and setter pair.
 */
package com.selteren.model;

import android.database.Cursor;

public class CancellationObject {

	long subjectID;
	int cancellationType;
	long rowID, time;
	String description;

	/**
	 * Package-private, so only classes in this package can create an empty instance; every field
	 * keeps its Java default of zero or null.
	 */
	CancellationObject() {

	}

	public CancellationObject(int cancellationType, long rowID, long time, long notificationTime, long subjectID, String description) {
		super();

		this.cancellationType = cancellationType;
		this.rowID = rowID;
		this.time = time;
		this.subjectID = subjectID;
		this.description = description;
	}

	/**
	 * The cursor must already be positioned on a row that holds every column named below; values
	 * are read from that row only and the cursor is not moved.
	 */
	public CancellationObject(Cursor myCursor) {

		this.cancellationType = myCursor.getInt(myCursor.getColumnIndex("KEY_CANCELLATION_TYPE"));
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.time = myCursor.getLong(myCursor.getColumnIndex("KEY_CANCELLATION_TIME"));
		this.subjectID = myCursor.getLong(myCursor.getColumnIndex("KEY_CANCELLATION_SUBJECT_ID"));
		this.description = myCursor.getString(myCursor.getColumnIndex("KEY_CANCELLATION_DESCRIPTION"));
	}

	public long getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(long subjectID) {
		this.subjectID = subjectID;
	}

	public int getCancellationType() {
		return cancellationType;
	}

	public void setCancellationType(int cancellationType) {
		this.cancellationType = cancellationType;
	}

	public long getRowID() {
		return rowID;
	}

	public void setRowID(long rowID) {
		this.rowID = rowID;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
