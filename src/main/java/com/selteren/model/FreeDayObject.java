/*
 * Holds one free-day entry with start and end time, row id, description, uid and a calendar id.
 * The fields are public and also have getters and setters; objects come from the empty
 * constructor, explicit values, or a cursor row.
 */
package com.selteren.model;

import android.database.Cursor;

public class FreeDayObject {

	public long startTime;
	public long rowID, endTime;
	public String description, uID;
	public long iCalendarID;

	/**
	 * Sets rowID to -1 rather than the default 0, so an empty object can be told apart from one
	 * holding row id 0; all other fields keep zero or null.
	 */
	public FreeDayObject() {
		rowID = -1;
		return;
	}

	/**
	 * Creates an holiday
	 * 
	 * @param rowID
	 *            The holiday's row id
	 * @param uID
	 *            A UID to identify the holiday - should never change! (e.g. "20110104T020934:Neujahr")
	 */
	public FreeDayObject(long startTime, long endTime, long rowID, String description, long iCalendarID, String uID) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.rowID = rowID;
		this.description = description;
		// A null description is replaced by the empty string, so objects built through this
		// constructor start with a non-null description; the cursor constructor does no such
		// replacement.
		if (this.description == null) {
			this.description = "";
		}
		this.iCalendarID = iCalendarID;
		this.uID = uID;
	}
	
	public FreeDayObject(Cursor myCursor) {
		this.uID = myCursor.getString(myCursor.getColumnIndex("KEY_HOLIDAY_UID"));
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.startTime = myCursor.getLong(myCursor.getColumnIndex("KEY_HOLIDAY_TIME"));
		this.endTime = myCursor.getLong(myCursor.getColumnIndex("KEY_HOLIDAY_END_TIME"));
		this.iCalendarID = myCursor.getLong(myCursor.getColumnIndex("KEY_HOLIDAY_ICALENDAR"));
		this.description = myCursor.getString(myCursor.getColumnIndex("KEY_HOLIDAY_DESCRIPTION"));
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public long getRowID() {
		return rowID;
	}

	public void setRowID(long rowID) {
		this.rowID = rowID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUID() {
		return uID;
	}

	public void setUID(String uID) {
		this.uID = uID;
	}

	public long getICalendarID() {
		return iCalendarID;
	}

	public void setICalendarID(long iCalendarID) {
		this.iCalendarID = iCalendarID;
	}

}
