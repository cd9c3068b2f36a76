/*
 * Holds one exercise record: time, subject id and short name, title, description, two integer
 * state values, a string uid, a timestamp and the database row id. It is built empty, from
 * explicit values, or from the current cursor row, and each field has a getter and setter.
 */
package com.selteren.model;

import android.database.Cursor;

public class ExerciseObject {

	long time, timestamp;
	long subjectID;
	/**
	 * state and stateTemp are kept as separate values; each is loaded from its own cursor column
	 * and neither is derived from the other in this class.
	 */
	int state, stateTemp;
	String subjectNameShort, title, description, uid;
	long rowID;

	public ExerciseObject() {

	}

	/**
	 * Argument order puts rowID first and uid and timestamp last, with stateTemp directly after
	 * state; callers must follow this order, not the field list.
	 */
	public ExerciseObject(long rowID, long time, long subjectID, String subjectNameShort, String title, String description, int state,
			int stateTemp, String uid, long timestamp) {
		super();
		this.time = time;
		this.subjectID = subjectID;
		this.subjectNameShort = subjectNameShort;
		this.title = title;
		this.description = description;
		this.rowID = rowID;
		this.state = state;
		this.stateTemp = stateTemp;
		this.uid = uid;
		this.timestamp = timestamp;
	}

	/**
	 * The subject id comes from FOREIGN_KEY_EX_SUB, while stateTemp, uid and timestamp use columns
	 * with the KEY_EXERCISE_ prefix rather than KEY_EX_; the cursor must be positioned on a row
	 * that holds all of them.
	 */
	public ExerciseObject(Cursor myCursor) {
		this.time = myCursor.getLong(myCursor.getColumnIndex("KEY_EX_TIME"));
		this.subjectID = myCursor.getLong(myCursor.getColumnIndex("FOREIGN_KEY_EX_SUB"));
		this.subjectNameShort = myCursor.getString(myCursor.getColumnIndex("KEY_EX_SUB_TITLE"));
		this.title = myCursor.getString(myCursor.getColumnIndex("KEY_EX_TITLE"));
		this.description = myCursor.getString(myCursor.getColumnIndex("KEY_EX_DESCRIPTION"));
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.state = myCursor.getInt(myCursor.getColumnIndex("KEY_EX_STATE"));
		this.stateTemp = myCursor.getInt(myCursor.getColumnIndex("KEY_EXERCISE_STATE_TEMP"));
		this.uid = myCursor.getString(myCursor.getColumnIndex("KEY_EXERCISE_UID"));
		this.timestamp = myCursor.getLong(myCursor.getColumnIndex("KEY_EXERCISE_TIMESTAMP"));
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(long subjectID) {
		this.subjectID = subjectID;
	}

	public String getSubjectNameShort() {
		return subjectNameShort;
	}

	public void setSubjectNameShort(String subjectNameShort) {
		this.subjectNameShort = subjectNameShort;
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

	public long getRowID() {
		return rowID;
	}

	public void setRowID(long rowID) {
		this.rowID = rowID;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStateTemp() {
		return stateTemp;
	}

	public void setStateTemp(int stateTemp) {
		this.stateTemp = stateTemp;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
