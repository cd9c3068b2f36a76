package com.selteren.events;

import android.content.Context;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.model.SubjectObject;

/**
 * One coming event as EventCrawler finds it: a subject on a day, an exam or an exercise. The
 * subject is never null; for exams and exercises it holds the subject's ID and short name.
 * Minute values count from the time the event was crawled.
 */
public class Event implements Comparable<Event> {

	/** Event types; exercise and exam are the same as MediaObject.EVENT_TYPE_*. */
	public static final int TYPE_EXERCISE = 0;
	public static final int TYPE_EXAM = 1;
	public static final int TYPE_SUBJECT = 2;

	private int eventType;
	private String typeString;
	private SubjectObject subject;
	private Exam exam;
	private Exercise exercise;
	/** Time of an exam or exercise in milliseconds. */
	private long time;
	/** Day of a subject: today's midnight for today, its start time for later days. */
	private long date;
	private long daysToEvent;
	private long timeToEventEnd;
	private int totalMinutesToNextEvent;
	private long totalMillisecsToNextEvent;

	public Event(Context context, SubjectObject subject) {
		this.eventType = TYPE_SUBJECT;
		this.subject = subject;
		this.typeString = subject.getType();
	}

	public Event(Context context, Exam exam) {
		this.eventType = TYPE_EXAM;
		this.exam = exam;
		this.time = exam.getExamTime();
		this.subject = new SubjectObject(exam.getSubjectID(), exam.getSubjectNameShort());
		this.typeString = context.getString(R.string.exam);
	}

	public Event(Context context, Exercise exercise) {
		this.eventType = TYPE_EXERCISE;
		this.exercise = exercise;
		this.time = exercise.getExerciseTime();
		this.subject = new SubjectObject(exercise.getSubjectID(), exercise.getSubjectNameShort());
		this.typeString = context.getString(R.string.exercise);
	}

	/**
	 * Subjects are ordered by their start, counted on from now by the minutes to it, exams and
	 * exercises by their time.
	 */
	@Override
	public int compareTo(Event another) {
		long now = System.currentTimeMillis();
		long own = (eventType == TYPE_SUBJECT) ? now + getTimeToEventStart() * Constants.MILLISEC_PER_MINUTE : time;
		long other = (another.eventType == TYPE_SUBJECT) ? now + another.getTimeToEventStart() * Constants.MILLISEC_PER_MINUTE : another.time;
		return (own < other) ? -1 : ((own == other) ? 0 : 1);
	}

	public int getEventType() {
		return eventType;
	}

	public String getTypeString() {
		return typeString;
	}

	/**
	 * The subject's name, or the title of the exam or exercise.
	 */
	public String getTitle() {
		if (exam != null) {
			return exam.getExamTitle();
		} else if (exercise != null) {
			return exercise.getExerciseTitle();
		}
		return subject.getNameLong();
	}

	public int getBackgroundColor() {
		if (exam != null) {
			return exam.getSubjetctBackgroundColor();
		} else if (exercise != null) {
			return exercise.getSubjetctBackgroundColor();
		}
		return subject.getBackgroundColor();
	}

	public SubjectObject getSubject() {
		return subject;
	}

	public Exam getExam() {
		return exam;
	}

	public Exercise getExercise() {
		return exercise;
	}

	public long getTime() {
		return time;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getDaysToEvent() {
		return daysToEvent;
	}

	public void setDaysToEvent(long daysToEvent) {
		this.daysToEvent = daysToEvent;
	}

	/** Minutes until the subject ends. */
	public long getTimeToEventEnd() {
		return timeToEventEnd;
	}

	public void setTimeToEventEnd(long timeToEventEnd) {
		this.timeToEventEnd = timeToEventEnd;
	}

	/** Minutes until the subject starts: its end less its length; negative once it has started. */
	public long getTimeToEventStart() {
		return timeToEventEnd - ((subject.getEndHour() * 60 + subject.getEndMinute()) - (subject.getStartHour() * 60 + subject.getStartMinute()));
	}

	/** A subject runs from its start until, not including, its end. */
	public boolean isRunning() {
		return eventType == TYPE_SUBJECT && getTimeToEventStart() <= 0 && timeToEventEnd > 0;
	}

	public int getTotalMinutesToNextEvent() {
		return totalMinutesToNextEvent;
	}

	public void setTotalMinutesToNextEvent(int totalMinutesToNextEvent) {
		this.totalMinutesToNextEvent = totalMinutesToNextEvent;
	}

	public long getTotalMillisecsToNextEvent() {
		return totalMillisecsToNextEvent;
	}

	public void setTotalMillisecsToNextEvent(long totalMillisecsToNextEvent) {
		this.totalMillisecsToNextEvent = totalMillisecsToNextEvent;
	}
}
