/*
 * Holds one notification record: the event it refers to (type, id and time), when the notification
 * is due, its mode, a message and the database row id. Objects are made from explicit values or
 * from a cursor row and are then read and changed through accessors.
 */
package com.selteren.model;

import android.database.Cursor;

public class NotificationObject {

	int eventType, notificationMode;
	long rowID, eventTime, notificationTime, eventID;
	String message;

	/**
	 * Package-private, so only classes in this package can create an empty instance; every field
	 * keeps zero or null.
	 */
	NotificationObject() {

	}

	/**
	 * Arguments follow the field declaration order: event type and mode, then rowID, event time,
	 * notification time, eventID and the message.
	 */
	public NotificationObject(int eventType, int notificationMode, long rowID, long eventTime, long notificationTime, long eventID,
			String message) {
		super();

		this.eventType = eventType;
		this.notificationMode = notificationMode;
		this.rowID = rowID;
		this.eventTime = eventTime;
		this.notificationTime = notificationTime;
		this.eventID = eventID;
		this.message = message;
	}

	/**
	 * The cursor must be positioned on a row holding each column read below; eventTime and
	 * notificationTime come from separate columns, so neither is computed from the other here.
	 */
	public NotificationObject(Cursor myCursor) {

		this.eventType = myCursor.getInt(myCursor.getColumnIndex("KEY_NOTIFICATIONS_EVENT_TYPE"));
		this.notificationMode = myCursor.getInt(myCursor.getColumnIndex("KEY_NOTIFICATIONS_MODE"));
		this.rowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
		this.eventTime = myCursor.getLong(myCursor.getColumnIndex("KEY_NOTIFICATIONS_EVENT_TIME"));
		this.notificationTime = myCursor.getLong(myCursor.getColumnIndex("KEY_NOTIFICATIONS_TIME"));
		this.eventID = myCursor.getLong(myCursor.getColumnIndex("KEY_NOTIFICATIONS_EVENT_ID"));
		this.message = myCursor.getString(myCursor.getColumnIndex("KEY_NOTIFICATIONS_MESSAGE"));
	}

	public long getEventID() {
		return eventID;
	}

	public void setEventID(long eventID) {
		this.eventID = eventID;
	}

	public int getEventType() {
		return eventType;
	}

	public void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public int getNotificationMode() {
		return notificationMode;
	}

	public void setNotificationMode(int notificationMode) {
		this.notificationMode = notificationMode;
	}

	public long getRowID() {
		return rowID;
	}

	public void setRowID(long rowID) {
		this.rowID = rowID;
	}

	public long getEventTime() {
		return eventTime;
	}

	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	public long getNotificationTime() {
		return notificationTime;
	}

	public void setNotificationTime(long notificationTime) {
		this.notificationTime = notificationTime;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
