/*
 * Holds one timetable entry: names, type, room, teacher, group, weekday id, start and end clock
 * times, text and background colors, repeat and cycle settings, a date range and calendar link
 * ids. Instances are plain mutable state filled by the long constructor or the setters.
 * getDefaultSubject builds a preset 10:00 to 11:00 entry, and compareTo orders entries by start
 * time alone, so sorting a list puts them in clock order.
 */
package com.selteren.model;

import com.selteren.main.Constants;
import com.selteren.main.Utils;

public class SubjectObject implements Comparable<SubjectObject> {

	/**
	 * Clock times are kept as separate hour and minute parts; compareTo joins the start pair into
	 * minutes since midnight.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	private int dayId;
	private int textColor;		// value is a color
	private int backgroundColor;	// value is a color
	private int repeatMode;
	private long id;
	/**
	 * The date fields are long values; getDefaultSubject fills cycleStartDate with
	 * System.currentTimeMillis() and endDate with Long.MAX_VALUE.
	 */
	private long cycleStartDate;
	private long startDate;
	private long endDate;
	private long iCalendarID;
	
	private String nameLong;
	private String type;
	private String room;
	private String teacher;
	private String nameShort;
	private String group;
	private String cyclePattern;
	/**
	 * No constructor sets this, so it stays null until setCompleteTimeString is called.
	 */
	private String completeTimeString;
	private String uID;
	
	/**
	 * initializes the subject object with given parameters
	 */
	public SubjectObject(long ID, String nameLong, String nameShort, String type, String room, String teacher, int dayId, 
			int startHour, int startMinute, int endHour, int endMinute, int textColor, int backgroundColor, String group, String cyclePattern, 
			long startDate, long repeatStart, long endDate, int repeatMode, long iCalendarID, String uID) {
		// The constructor's startDate parameter goes into cycleStartDate and repeatStart goes into
		// startDate, so getStartDate returns the repeatStart argument; callers must keep this
		// argument order.
		this.nameLong = nameLong;
		this.type = type;
		this.room = room;
		this.teacher = teacher;
		this.nameShort = nameShort;
		this.group = group;
		this.cyclePattern = cyclePattern;
		this.dayId = dayId;
		this.repeatMode = repeatMode;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.id = ID;
		this.cycleStartDate = startDate;
		this.startDate = repeatStart;
		this.endDate = endDate;
		this.iCalendarID = iCalendarID;
		this.uID = uID;
	}
	
	/**
	 * Only the id and short name are filled; the other strings stay null and all numeric fields
	 * are zero.
	 */
	public SubjectObject(long ID, String name) {
		this.nameShort = name;
		this.id = ID;
	}
	
	/**
	 * the default constructor.
	 */
	public SubjectObject() {}

	public String getNameLong() {
		return nameLong;
	}

	/**
	 * Sets the new long name of this SubjectObject 
	 */
	public void setNameLong(String nameLong) {
		this.nameLong = nameLong;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRoom() {
		return room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

	public String getTeacher() {
		return teacher;
	}

	public void setTeacher(String teacher) {
		this.teacher = teacher;
	}

	public String getNameShort() {
		return nameShort;
	}

	public void setNameShort(String nameShort) {
		this.nameShort = nameShort;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getCyclePattern() {
		return cyclePattern;
	}

	public void setCyclePattern(String cycle) {
		this.cyclePattern = cycle;
	}

	public int getDayId() {
		return dayId;
	}

	public void setDayId(int startId) {
		this.dayId = startId;
	}

	public int getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(int repeatMode) {
		this.repeatMode = repeatMode;
	}

	public int getStartHour() {
		return startHour;
	}

	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(int startMinute) {
		this.startMinute = startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(int endMinute) {
		this.endMinute = endMinute;
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public long getID() {
		return id;
	}

	public void setID(long ID) {
		this.id = ID;
	}

	public long getCycleStartDate() {
		return cycleStartDate;
	}

	public void setCycleStartDate(long cycleStartDate) {
		this.cycleStartDate = cycleStartDate;
	}

	public long getStartDate() {
		return startDate;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public long getEndDate() {
		return endDate;
	}

	public void setEndDate(long endDate) {
		this.endDate = endDate;
	}
	
	public String getCompleteTimeString() {
		return completeTimeString;
	}

	public void setCompleteTimeString(String completeTimeString) {
		this.completeTimeString = completeTimeString;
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
	
	/**
	 * returns a default SubjectObject instance you may want to create a new subjectbox
	 * @return A default SubjectObject instance
	 */
	public static final SubjectObject getDefaultSubject() {
		// In constructor order: id 0, empty names, dayId 0, a 10:00 start, an 11:00 end, cycle
		// pattern "o", cycleStartDate set to now, startDate 0, endDate Long.MAX_VALUE so the range
		// has no practical end, and repeatMode 0. Each call generates a new uID.
		SubjectObject defaultSubject = new SubjectObject(
				0,
				"",
				"",
				"",
				"",
				"",
				0,
				10,
				0,
				11,
				0,
				-1,
				-7297874,
				"",
				"o",
				System.currentTimeMillis(),
				0,
				Long.MAX_VALUE,
				0,
				Constants.NO_ICALENDAR,
				Utils.generateRandomStringUID());
		return defaultSubject;
	}
	
	@Override
	public int compareTo(SubjectObject another) {
		// Each start time becomes minutes since midnight: 10:00 gives 600 and 9:45 gives 585, so a
		// 10:00 entry sorts after a 9:45 one. Day, end time and names play no part, so two entries
		// that start at the same minute compare as 0.
		return Integer.compare((this.getStartHour() * 60) + this.getStartMinute(), (another.getStartHour() * 60) + another.getStartMinute());
	}
}
