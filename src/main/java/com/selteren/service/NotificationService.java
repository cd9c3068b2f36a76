/*
 * Rebuilds the app's pending reminder alarms each time the service is started. It cancels the
 * alarms from the previous run and loads the display and week settings. It then reads stored
 * notifications, exams, exercises and the subjects of the current and next week from the database.
 * A one-shot wake-up alarm is set for each reminder still in the future, and the service
 * reschedules itself to run again one week later. Each alarm is a broadcast to
 * NotificationServiceReceiver carrying a title, a formatted time and an event type.
 */
package com.selteren.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.model.ExamObject;
import com.selteren.model.ExerciseObject;
import com.selteren.model.NotificationObject;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.HolidaySkipper;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class NotificationService extends IntentService{
	protected final static String TAG = "* NotificationService *";
		
	/**
	 * Static, so the alarms set by one service instance can still be cancelled by a later instance
	 * in the same process; a fresh process starts with these null and cancels nothing.
	 */
	private static AlarmManager myAlarmManager;
	private static List<PendingIntent> myPendingIntents;
	/**
	 * Request code for the next alarm's PendingIntent, reset to 1 on each run. Distinct codes keep
	 * FLAG_UPDATE_CURRENT from merging alarms that share the same action into one PendingIntent.
	 */
	private int alarmCounter;
	/**
	 * Indexed by subject day id, with 0 as Monday through 6 as Sunday, as filled in by
	 * loadSettings.
	 */
	private boolean[] settings_daysVisible = new boolean[7];
	private int settings_firstDayOfWeek;
	private boolean settings_currentWeekIsInversed;
	private boolean settings_skipHolidayWeeks;
	
	public NotificationService() {
		super("NotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Must run before the fields below are replaced, because it reads the previous run's
		// manager and intent list.
		cancelAllAlarms();
		
		myAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		myPendingIntents = new LinkedList<PendingIntent>();
		alarmCounter = 1;
		loadSettings();
	
		//All stuff relevant for the notifications
		performActions();
	}
	
	private void performActions() {
		DbAdapter db = new DbAdapter(this);
		db.open();
		
		// drop notifications older than one week
		db.deleteOldNotifications(System.currentTimeMillis() - Constants.MILLISEC_PER_WEEK);
		
		List<NotificationObject> listOfAllNotifications = db.getListOfNotifications();
		// Returning here also skips reschedule, so no weekly wake-up is set until the service is
		// started again, for example after boot.
		if (listOfAllNotifications.isEmpty()) {
			db.close();
			return; // no notifications - no need to wakeup
		}
		
		checkSubjectNotifications(db, listOfAllNotifications);
		db.close();
		//Reschedule for next week after completion
		reschedule();
	}

	private void checkSubjectNotifications(DbAdapter db, List<NotificationObject> listOfAllNotifications) {
		List<ExerciseObject> allExercises = db.getAllExercises();
		List<ExamObject> allExams = db.getAllExams();
		
		// *****FOR CURRENT****
		WeekCalendar weeky = new WeekCalendar();
		long startTime = weeky.getWeekStartTimeInMillis(settings_firstDayOfWeek);
		long endTime = weeky.getWeekEndTimeInMillis(settings_firstDayOfWeek);
		HolidaySkipper hs = null;
		if (settings_skipHolidayWeeks) hs = new HolidaySkipper(db, settings_firstDayOfWeek);
		else hs = new HolidaySkipper(null, 0);
		Calendar today = Calendar.getInstance();
		// Uses the week's midpoint so the two-week cycle is worked out from a day well inside the
		// week rather than at its boundaries.
		today.setTimeInMillis((startTime+endTime)/2);
		int weekSwitch = CalendarUtils.get2WeeksCycle(hs, today, settings_currentWeekIsInversed, settings_firstDayOfWeek);

		List<SubjectObject> listOfSubjects = this.getSubjectsOfWeek(db, weekSwitch, startTime, endTime);
		
		checkForNotifications(listOfAllNotifications, startTime, endTime, listOfSubjects, allExercises, allExams);
		
		// Exam and exercise alarms do not depend on the week, so emptying these lists keeps the
		// next-week pass from setting the same alarms twice.
		allExercises.clear();
		allExams.clear();
		
		//*****FOR NEXT WEEK*****
		weeky.goWeekForward();
		startTime = weeky.getWeekStartTimeInMillis(settings_firstDayOfWeek);
		endTime = weeky.getWeekEndTimeInMillis(settings_firstDayOfWeek);
		today = Calendar.getInstance();
		today.setTimeInMillis((startTime+endTime)/2);
		weekSwitch = CalendarUtils.get2WeeksCycle(hs, today, settings_currentWeekIsInversed, settings_firstDayOfWeek);
		listOfSubjects = this.getSubjectsOfWeek(db, weekSwitch, startTime, endTime);
		
		checkForNotifications(listOfAllNotifications, startTime, endTime, listOfSubjects, allExercises, allExams);
	}

	private void checkForNotifications(List<NotificationObject> listOfAllNotifications, long startTime, long endTime,
			List<SubjectObject> listOfSubjects, List<ExerciseObject> allExercises, List<ExamObject> allExams) {
		for (NotificationObject n : listOfAllNotifications) {
			// event type 0: subject
			if(n.getEventType() == 0) {
				// Mode 0 reminders belong to one dated occurrence and are only used in the week
				// containing their event time. Other modes are matched against the subject in both
				// weeks.
				if( n.getNotificationMode() == 0) {
					//skip if the event is outside this week
					if (n.getEventTime() < startTime || n.getEventTime() > endTime) continue;
				}
				
				// A subject reminder only fires if the subject actually occurs in this week's
				// filtered list from getSubjectsOfWeek.
				for (SubjectObject s : listOfSubjects) {
					if (n.getEventID() == s.getID()) {
						setAlarmForSubject(n, s, startTime, endTime);
					}
				}
			}
			
			// event type 1: exam
			if(n.getEventType() == 1) {
				for (ExamObject e : allExams) {
					if (n.getEventID() == e.getRowID()) setAlarmForExam(n,e);
				}
			}
			
			// event type 2: exercise
			if(n.getEventType() == 2) {
				for (ExerciseObject ex : allExercises) {
					if (n.getEventID() == ex.getRowID()) setAlarmForExercise(n,ex);
				}
			}
		}
	}
	
	private void setAlarmForExercise(NotificationObject n, ExerciseObject e) {
		String time = "" + Constants.DATEFORMAT_DD_MMM_YYYY.format(e.getTime());
		String title = e.getTitle();
		if (title.length() == 0) title = e.getDescription();
		int type = 2;
		long timerequested = n.getNotificationTime();
		if (timerequested < System.currentTimeMillis()) return; //check if time is older than now
		//Set alarm
		Intent i = new Intent(this, NotificationServiceReceiver.class);
		i.putExtra("EXTRA_TIME", time);
		i.putExtra("EXTRA_TYPE", type);
		i.putExtra("EXTRA_TITLE", title);
		i.setAction("_ACTION_FIRE_NOTIFICATION");
		PendingIntent pi = PendingIntent.getBroadcast(this, alarmCounter++, i, PendingIntent.FLAG_UPDATE_CURRENT);
		myAlarmManager.set(AlarmManager.RTC_WAKEUP, timerequested, pi); //only once
		myPendingIntents.add(pi);
	}
	
	private void setAlarmForExam(NotificationObject n, ExamObject e) {
		String time = "" + Constants.DATEFORMAT_DD_MMM_YYYY.format(e.getTime());
		String title = e.getExamTitle();
		if (title.length() == 0) title = e.getExamDescription();
		int type = 1;
		long timerequested = n.getNotificationTime();
		if (timerequested < System.currentTimeMillis()) return; //check if time is older than now
		//Set alarm
		Intent i = new Intent(this, NotificationServiceReceiver.class);
		i.putExtra("EXTRA_TIME", time);
		i.putExtra("EXTRA_TYPE", type);
		i.putExtra("EXTRA_TITLE", title);
		i.setAction("_ACTION_FIRE_NOTIFICATION");
		PendingIntent pi = PendingIntent.getBroadcast(this, alarmCounter++, i, PendingIntent.FLAG_UPDATE_CURRENT);
		myAlarmManager.set(AlarmManager.RTC_WAKEUP, timerequested, pi); //only once
		myPendingIntents.add(pi);
	}
	
	private void setAlarmForSubject(NotificationObject n, SubjectObject s, long firstDayInMillis, long lastDayInMillis) {
		long timebefore = n.getNotificationTime(); // before subject
		// Event time is midnight of the subject's day in this week plus its start time. For
		// example, a start of 8:30 adds 30,600,000 ms, and a reminder offset of 900,000 ms gives
		// an alarm at 8:15.
		long eventtime = WeekCalendar.getStartTimeOfDay(DateFormatUtils.getTimeFromDay(firstDayInMillis, s.getDayId(), settings_firstDayOfWeek));
		eventtime += s.getStartHour() * 60L * 60L * 1000L; //hours to millis
		eventtime += s.getStartMinute() * 60L * 1000L; //minutes to millis
		long timerequested = eventtime - timebefore;
		// Past times are dropped, so reminders earlier today or earlier in the week are not fired
		// late.
		if (timerequested < System.currentTimeMillis()) return; //check if time is older than now
		//Set alarm
		String time = "" + Constants.DATEFORMAT_DATE_AND_TIME.format(eventtime);
		String title = s.getNameLong();
		int type = 0;
		Intent i = new Intent(this, NotificationServiceReceiver.class);
		i.putExtra("EXTRA_TIME", time);
		i.putExtra("EXTRA_TYPE", type);
		i.putExtra("EXTRA_TITLE", title);
		i.setAction("_ACTION_FIRE_NOTIFICATION");
		PendingIntent pi = PendingIntent.getBroadcast(this, alarmCounter++, i, PendingIntent.FLAG_UPDATE_CURRENT);
		myAlarmManager.set(AlarmManager.RTC_WAKEUP, timerequested, pi); //only once
		myPendingIntents.add(pi);
	}
	
	private List<SubjectObject> getSubjectsOfWeek(DbAdapter db, int weekSwitch, long firstDayInMillis, long lastDayInMillis) {
		List<SubjectObject> subjects = new LinkedList<SubjectObject>();
		
		// Get all of the subjects from the database and create the item list
		int startworkhr = 1440;
		int endworkhr = 0;
		Cursor c = db.fetchAllSubjectsOfWeek(weekSwitch, firstDayInMillis, lastDayInMillis);
		// Keeps only subjects whose day is shown in the settings and which the subject's own day
		// pattern places on that date in this week.
		if (c != null && c.moveToFirst()) {
			do {
				if (c == null) break;
				SubjectObject se = GeneralUtils.getSubjectFromCursor(c);
				// noon of the subject's day
				long dayfound = DateFormatUtils.getTimeFromDay(firstDayInMillis, se.getDayId(), settings_firstDayOfWeek);
				// Assumes the day id is in 0..6, since it indexes the seven-entry visibility
				// array.
				if (settings_daysVisible[se.getDayId()] && CalendarUtils.isSubjectThatDayByPattern(dayfound, se, settings_firstDayOfWeek)) {
					subjects.add(se);
					final int thishourStart = se.getStartHour(); 
					final int thisminuteStart = se.getStartMinute();
					final int thishourEnd = se.getEndHour(); 
					final int thisminuteEnd = se.getEndMinute();
					final int thisStart = thishourStart * 60 + thisminuteStart;
					if (thisStart < startworkhr) startworkhr = thisStart;
					final int thisEnd = thishourEnd * 60 + thisminuteEnd;
					if (thisEnd > endworkhr) endworkhr = thisEnd;
				}
				
			} while (c.moveToNext());
		}
		c.close();
		
		return subjects;
	}
	
	private void reschedule(){
		Intent i = new Intent(this, NotificationService.class);
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC, unlike RTC_WAKEUP, does not wake the device, so the rerun may come later than
		// exactly one week. Adding it to the list lets the next run cancel it.
		myAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + Constants.MILLISEC_PER_WEEK, pi); //once a week
		myPendingIntents.add(pi);
    }
	
	private void cancelAllAlarms() {
		if (myAlarmManager == null || myPendingIntents == null) return;
		// Only PendingIntents created by this process are known here; alarms set before the
		// process was restarted are not cancelled by this loop.
		for (PendingIntent pi : myPendingIntents) if (pi != null) myAlarmManager.cancel(pi);
	}
	
	private void loadSettings(){
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults show Monday to Friday and hide the weekend.
        settings_daysVisible[0] = settings.getBoolean("monday", true);
        settings_daysVisible[1] = settings.getBoolean("tuesday", true);
        settings_daysVisible[2] = settings.getBoolean("wednesday", true);
        settings_daysVisible[3] = settings.getBoolean("thursday", true);
        settings_daysVisible[4] = settings.getBoolean("friday", true);
        settings_daysVisible[5] = settings.getBoolean("saturday", false);
        settings_daysVisible[6] = settings.getBoolean("sunday", false);
        settings_firstDayOfWeek = settings.getInt("KEY_FIRST_DAY_OF_WEEK", 0);
        settings_currentWeekIsInversed = settings.getBoolean("currentweekisinversed", false);
        settings_skipHolidayWeeks = settings.getBoolean("KEY_SKIP_HOLIDAY_WEEKS", false);
    }
}
