/*
 * Holds the data of one exercise: ids, time, short subject name, title, description, an integer
 * state and a subject background color, all read and written through plain getters and setters.
 */
package com.selteren.events;

public class Exercise {
	
	private long exerciseID;
	private long exerciseTime;
	private long subjectID;
	private String subjectNameShort;
	private String exerciseTitle;
	private String exerciseDescription;
	private int state;
	private int subjetctBackgroundColor;
	
	
	/**
	 * Copies all eight arguments into fields in parameter order without checks, so null strings
	 * and any id, time or state values are stored exactly as given.
	 */
	public Exercise(long exerciseID, long exerciseTime, long subjectID,
			String subjectNameShort, String exerciseTitle,
			String exerciseDescription, int state, int subjetctBackgroundColor) {
		this.exerciseID = exerciseID;
		this.exerciseTime = exerciseTime;
		this.subjectID = subjectID;
		this.subjectNameShort = subjectNameShort;
		this.exerciseTitle = exerciseTitle;
		this.exerciseDescription = exerciseDescription;
		this.state = state;
		this.subjetctBackgroundColor = subjetctBackgroundColor;
	}
	/**
	 * Returns the color exactly as it was set in the constructor or by the setter; this class
	 * never computes or changes it.
	 */
	public int getSubjetctBackgroundColor() {
		return subjetctBackgroundColor;
	}
	public void setSubjetctBackgroundColor(int subjetctBackgroundColor) {
		this.subjetctBackgroundColor = subjetctBackgroundColor;
	}
	public long getExerciseID() {
		return exerciseID;
	}
	public void setExerciseID(long exerciseID) {
		this.exerciseID = exerciseID;
	}
	public long getExerciseTime() {
		return exerciseTime;
	}
	public void setExerciseTime(long exerciseTime) {
		this.exerciseTime = exerciseTime;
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
	public String getExerciseTitle() {
		return exerciseTitle;
	}
	public void setExerciseTitle(String exerciseTitle) {
		this.exerciseTitle = exerciseTitle;
	}
	public String getExerciseDescription() {
		return exerciseDescription;
	}
	public void setExerciseDescription(String exerciseDescription) {
		this.exerciseDescription = exerciseDescription;
	}
	/**
	 * The state is a raw int, and no value range is enforced here.
	 */
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	
}
