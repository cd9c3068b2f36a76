/*
 * Covers reminders from where they are set to the posted notification: a subject reminder chosen
 * in the week view's lesson popup, an exam reminder offered by the exam editor, and a mix written
 * straight into the database. Each test runs the NotificationService start it queued and reads the
 * scheduled alarms. The first also replays a reminder alarm's saved intent into
 * NotificationServiceReceiver, before and after notifications are switched off. The helpers find
 * alarms by exact trigger time or count them by the class their PendingIntent targets.
 */
package com.selteren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.selteren.R;
import com.selteren.events.NewExam;
import com.selteren.events.SubjectOnCanvas;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.model.NotificationObject;
import com.selteren.model.SubjectObject;
import com.selteren.settings.Settings;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.GeneralUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Reminders: set on a subject, an exam or an exercise, scheduled by NotificationService and
 * posted by NotificationServiceReceiver when their alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

	private static final long MINUTE = 60000L, DAY = 86400000L;
	private Application app;
	private AlarmManager alarmManager;
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first opening creates the timetables and sets the active one
		new DbAdapter(app).open().close();
	}

	@Test
	public void aReminderSetInTheSubjectPopupIsPostedAndOpensTheWeekViewUntilNotificationsAreOff() throws Exception {
		DbAdapter db = new DbAdapter(app).open();
		// From 08:00 to 08:45, as the subject helper builds it.
		long mathematics = db.createSubject(subject("Mathematics", 8, 0));
		db.close();

		// tap the lesson in the week view, then "reminder" in its popup
		WeekView weekView = Robolectric.buildActivity(WeekView.class).setup().get();
		// Ten rounds of a 50 ms sleep and a main looper drain before the drawn lessons are read.
		idle();
		SubjectOnCanvas lesson = null;
		// With a single subject every drawn entry is that lesson, so the loops keep whichever was
		// found last on any page and day.
		for (Fragment page : weekView.getSupportFragmentManager().getFragments())
			for (ArrayList<SubjectOnCanvas> day : ((WeekViewWeek) page).getDayList(weekView))
				for (SubjectOnCanvas drawn : day)
					lesson = drawn;
		// An ACTION_UP at the centre of the lesson's rectangle, x1 to x2 and y1 to y2, opens its
		// popup.
		weekView.performClickEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (lesson.getX1() + lesson.getX2()) / 2,
				(lesson.getY1() + lesson.getY2()) / 2, 0), false);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_button_notification).performClick();

		// 10 minutes before, every week
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.spinner_time)).setSelection(4);
		((Spinner) dialog.findViewById(R.id.spinner_mode)).setSelection(1);
		// Emptied so the next started service is the one queued by saving the reminder.
		shadowOf(app).clearStartedServices();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets posted main-thread work run before the database is read.
		ShadowLooper.idleMainLooper();
		db = new DbAdapter(app).open();
		NotificationObject stored = db.getListOfNotifications(0, mathematics).get(0);
		db.close();
		assertEquals(1, stored.getNotificationMode());
		// The lead time is kept as a duration in ms: 10 × 60000 = 600000.
		assertEquals(10 * MINUTE, stored.getNotificationTime());

		runStartedNotificationService();
		WeekCalendar nextWeek = new WeekCalendar();
		nextWeek.goWeekForward();
		// Next week's start plus 8 hours less 10 minutes, 470 minutes in, is the reminder for
		// Monday's 08:00 lesson.
		ScheduledAlarm reminder = alarmAt(nextWeek.getWeekStartTimeInMillis(0) + 8 * 60 * MINUTE - 10 * MINUTE);
		assertNotNull(reminder);
		// the service wakes again a week later to schedule the following weeks
		assertEquals(1, countAlarmsOf(NotificationService.class));

		// The saved intent goes to the receiver directly, as the alarm would deliver it.
		Intent fired = shadowOf(reminder.operation).getSavedIntent();
		new NotificationServiceReceiver().onReceive(app, fired);
		Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
		assertEquals("Mathematics", posted.extras.getString(Notification.EXTRA_TITLE));
		// The text begins with the lesson's start time.
		assertTrue(posted.extras.getString(Notification.EXTRA_TEXT).startsWith("08:00"));
		assertEquals(WeekView.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		// notifications switched off in the settings: the alarm posts nothing
		weekView.findViewById(R.id.tv_settings).performClick();
		// Settings is opened from the week view and paused, as on leaving it, before the alarm is
		// replayed.
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class,
				shadowOf(weekView).getNextStartedActivity()).setup();
		settings.get().findViewById(R.id.cbNotifications).performClick();
		settings.pause();
		// Clearing the first notification makes the size below count only what the second replay
		// posts.
		notificationManager.cancelAll();
		new NotificationServiceReceiver().onReceive(app, fired);
		assertEquals(0, shadowOf(notificationManager).size());
	}

	@Test
	public void theExamEditorOffersNoonOfTheDayBeforeAndStoresItsReminder() {
		// The middle of the day three days ahead.
		long examDay = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis() + 3 * DAY);
		// A new exam editor with a subject name and subject id -1.
		Intent intent = new Intent(app, NewExam.class).putExtra("EXTRA_STATE", 1).putExtra("EXTRA_SUBJECT_ID", -1L)
				.putExtra("EXTRA_SUBJECT_NAME", "Ch").putExtra("EXTRA_TIME", examDay);
		NewExam editor = Robolectric.buildActivity(NewExam.class, intent).setup().get();
		((EditText) editor.findViewById(R.id.et_title)).setText("Acids");
		editor.findViewById(R.id.cb_notifications).performClick();
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

		// The expected time is noon of the day before; seconds and ms stay as examDay had them, so
		// the assertion compares whole minutes.
		Calendar noonBefore = Calendar.getInstance();
		noonBefore.setTimeInMillis(examDay - DAY);
		noonBefore.set(Calendar.HOUR_OF_DAY, 12);
		noonBefore.set(Calendar.MINUTE, 0);
		DbAdapter db = new DbAdapter(app).open();
		List<NotificationObject> reminders = db.getListOfNotifications();
		db.close();
		assertEquals(1, reminders.size());
		assertEquals(noonBefore.getTimeInMillis() / MINUTE, reminders.get(0).getNotificationTime() / MINUTE);

		runStartedNotificationService();
		// The alarm at exactly the stored time carries the exam's title.
		ScheduledAlarm alarm = alarmAt(reminders.get(0).getNotificationTime());
		assertEquals("Acids", shadowOf(alarm.operation).getSavedIntent().getStringExtra("EXTRA_TITLE"));
	}

	@Test
	public void onlyComingRemindersGetAnAlarmAndEachOnlyOnce() {
		long now = System.currentTimeMillis();
		WeekCalendar week = new WeekCalendar();
		week.goWeekForward();
		long nextMonday = week.getWeekStartTimeInMillis(0);
		// in weeks from Sunday, a subject that begins on a Monday has its reminder from that Monday on
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("KEY_FIRST_DAY_OF_WEEK", 6).commit();
		DbAdapter db = new DbAdapter(app).open();
		// a subject's reminder of one week counts for that week only; the service looks two weeks ahead
		long biology = db.createSubject(subject("Biology", 10, nextMonday));
		db.createNotification(new NotificationObject(0, 0, -1, nextMonday + DAY / 2, 0, biology, ""));
		long physics = db.createSubject(subject("Physics", 9, 0));
		db.createNotification(new NotificationObject(0, 0, -1, nextMonday + 14 * DAY + DAY / 2, 0, physics, ""));
		// exams and exercises: at the chosen time, if it is still to come
		long exam = db.createExam(-1, "EN", "Vocabulary", "", now + 3 * DAY, 1, -1, "e1", now);
		// Two days ahead, so it gets an alarm.
		db.createNotification(new NotificationObject(1, 0, -1, -1, now + 2 * DAY, exam, ""));
		long pastExam = db.createExam(-1, "EN", "Grammar", "", now + DAY, 1, -1, "e2", now);
		// A minute ago, so this reminder gets no alarm.
		db.createNotification(new NotificationObject(1, 0, -1, -1, now - 60000, pastExam, ""));
		long exercise = db.createExercise(now + 4 * DAY, -1, "MA", "", "Page 12", 0, -1, "x1", now);
		db.createNotification(new NotificationObject(2, 0, -1, -1, now + 3 * DAY, exercise, ""));
		db.close();

		// Queues the NotificationService start that the next line runs.
		GeneralUtils.updateNotifications(app);
		runStartedNotificationService();

		// Biology, Vocabulary and the exercise; counting only receiver alarms leaves out the
		// service's own wake-up alarm.
		assertEquals(3, countAlarmsOf(NotificationServiceReceiver.class));
		assertEquals("Biology", titleOfAlarmAt(nextMonday + 10 * 60 * MINUTE));
		assertEquals("Vocabulary", titleOfAlarmAt(now + 2 * DAY));
		// an exercise without a title is named by its description
		assertEquals("Page 12", titleOfAlarmAt(now + 3 * DAY));
	}

	/**
	 * Lasts 45 minutes from startHour:00, from startDate with Long.MAX_VALUE as its end.
	 */
	private static SubjectObject subject(String name, int startHour, long startDate) {
		// on Mondays, visible by default
		return new SubjectObject(0, name, name.substring(0, 2), "Lesson", "R1", "", 0, startHour, 0, startHour, 45,
				0xff000000, 0xff00ff00, "", "o", 0, startDate, Long.MAX_VALUE, 0, 0, "uid-" + name);
	}

	private void runStartedNotificationService() {
		// Takes only the next started service and requires it to be NotificationService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
	}

	private ScheduledAlarm alarmAt(long time) {
		// Exact match on the trigger time; null when none, so titleOfAlarmAt needs an alarm at
		// that time.
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			if (alarm.getTriggerAtMs() == time)
				return alarm;
		return null;
	}

	private String titleOfAlarmAt(long time) {
		return shadowOf(alarmAt(time).operation).getSavedIntent().getStringExtra("EXTRA_TITLE");
	}

	private int countAlarmsOf(Class<?> target) {
		int count = 0;
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName()))
				count++;
		return count;
	}

	private static void idle() throws InterruptedException {
		// A 50 ms sleep and a main looper drain, ten times, about half a second in all.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
