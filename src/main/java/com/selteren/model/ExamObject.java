/*
 * Holds one exam record: subject id and short name, title, description, time, weight, result, a
 * string uid, a timestamp and the database row id. It is built empty, from explicit values, or
 * from the current row of a database cursor, and each field is then read and changed through plain
 * accessors.
 */
package com.selteren.model;

import android.database.Cursor;

public class ExamObject {

	long subID;
	long rowID;
	long time;
	long timestamp;
	float weight, result;
	String subjectNameShort, examTitle, examDescription, uid;

	public ExamObject() {

	}

	/**
	 * Arguments come in a different order from the field declarations: rowID first, then subID,
	 * with uid and timestamp last, so callers must follow this parameter order rather than the
	 * field list.
	 */
	public ExamObject(long rowID, long subID, String subjectNameShort, String examTitle, String examDescription, long time, float weight, float result,
			String uid, long timestamp) {
		super();
		this.subID = subID;
		this.subjectNameShort = subjectNameShort;
		this.examTitle = examTitle;
		this.examDescription = examDescription;
		this.time = time;
		this.weight = weight;
		this.result = result;
		this.rowID = rowID;
		this.uid = uid;
		this.timestamp = timestamp;
	}

	/**
	 * The cursor must be positioned on a row containing every column read below, including "_id",
	 * which becomes rowID; the cursor position is left unchanged.
	 */
	public ExamObject(Cursor myCursor) {
		this.subID = myCursor.getLong(myCursor.getColumnIndex("KEY_EXAMS_SUB_ID"));
		this.subjectNameShort = myCursor.getString(myCursor.getColumnIndex("KEY_EXAMS_SUB_TITLE"));
		this.examTitle = myCursor.getString(myCursor.getColumnIndex("KEY_EXAMS_TITLE"));
		this.examDescription = myCursor.getString(myCursor.getColumnIndex("KEY_EXAMS_DESCRIPTION"));
		this.time = myCursor.getLong(myCursor.getColumnIndex("KEY_EXAMS_TIME"));
		this.weight = myCursor.getFloat(myCursor.getColumnIndex("KEY_EXAMS_WEIGHT"));
		this.result = myCursor.getFloat(myCursor.getColumnIndex("KEY_EXAMS_RESULT"));
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.uid = myCursor.getString(myCursor.getColumnIndex("KEY_EXAMS_UID"));
		this.timestamp = myCursor.getLong(myCursor.getColumnIndex("KEY_EXAMS_TIMESTAMP"));
	}

	public long getSubID() {
		return subID;
	}

	public void setSubID(long subID) {
		this.subID = subID;
	}

	/**
	 * These accessors read and write subjectNameShort under the SubTitle name; the cursor
	 * constructor fills that field from the KEY_EXAMS_SUB_TITLE column.
	 */
	public String getSubTitle() {
		return subjectNameShort;
	}

	public void setSubTitle(String subTitle) {
		this.subjectNameShort = subTitle;
	}

	public String getExamTitle() {
		return examTitle;
	}

	public void setExamTitle(String examTitle) {
		this.examTitle = examTitle;
	}

	public String getExamDescription() {
		return examDescription;
	}

	public void setExamDescription(String examDescription) {
		this.examDescription = examDescription;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public float getWeight() {
		return weight;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	public float getResult() {
		return result;
	}

	public void setResult(float result) {
		this.result = result;
	}

	public long getRowID() {
		return rowID;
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

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
