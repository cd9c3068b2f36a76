package com.selteren.model;

/**
 * Holds one timetable: its row ID in the timetables table and its name.
 */
public class TimetableObject {

	long id;
	String name;

	public TimetableObject(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getID() {
		return id;
	}

	public String getName() {
		return name;
	}
}
