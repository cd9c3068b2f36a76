/*
 * Holds one exam's data as plain fields with getters and setters, and has no behaviour of its own.
 * The crawler in this package builds each instance from a database row. It fills the time, title,
 * description, subject short name and subject colour, and passes zero for the id, weight, result
 * and subject id.
 */
package com.selteren.events;

/**
 * Representation of an exam item, with getter and setters.
 *
 */
public class Exam {
	
	private long examID;
	private long subjectID;
	private String examTitle;
	private String examDescription;
	private String subjectNameShort;
	private float examWeight;
	private float examResult;
	private long examTime;
	/**
	 * Background colour of the exam's subject, as returned by the database adapter's
	 * subject-colour lookup.
	 */
	private int subjetctBackgroundColor;
	
	/**
	 * Argument order differs from field order: time comes second, and subject id and short name
	 * come near the end. The crawler's call (id 0, time, title, description, 0, 0, 0, name,
	 * colour) depends on this exact sequence.
	 */
	public Exam(long examID, long examTime, String examTitle, String examDescription, float examWeight, float examResult, long subjectID, String subjectNameShort, int subjetctBackgroundColor){
		this.examID = examID;
		this.subjectID = subjectID;
		this.examTime = examTime;
		this.subjectNameShort = subjectNameShort;
		this.examTitle = examTitle;
		this.examDescription = examDescription;
		this.examWeight = examWeight;
		this.examResult = examResult;
		this.subjetctBackgroundColor = subjetctBackgroundColor;
	}

	public int getSubjetctBackgroundColor() {
		return subjetctBackgroundColor;
	}

	public void setSubjetctBackgroundColor(int subjetctBackgroundColor) {
		this.subjetctBackgroundColor = subjetctBackgroundColor;
	}

	public long getExamID() {
		return examID;
	}

	public void setExamID(long examID) {
		this.examID = examID;
	}

	public long getSubjectID() {
		return subjectID;
	}

	public void setSubjectID(long subjectID) {
		this.subjectID = subjectID;
	}

	public long getExamTime() {
		return examTime;
	}

	public void setExamTime(long examTime) {
		this.examTime = examTime;
	}

	public String getSubjectNameShort() {
		return subjectNameShort;
	}

	public void setSubjectNameShort(String subjectNameShort) {
		this.subjectNameShort = subjectNameShort;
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

	public float getExamWeight() {
		return examWeight;
	}

	public void setExamWeight(float examWeight) {
		this.examWeight = examWeight;
	}

	public float getExamResult() {
		return examResult;
	}

	public void setExamResult(float examResult) {
		this.examResult = examResult;
	}

}
