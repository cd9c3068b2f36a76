/*
 * Checks MuteService as the app drives it. Each test writes lessons for today around the current
 * minute and switches muting on, through the settings screen or the preferences. It then runs the
 * MuteService start this queued and reads the ringer mode and the alarm aimed at MuteService.
 * setUp shifts the default zone so local time is about noon and records the minute of day, the day
 * id and the start of the day that every expected time is built from; tearDown restores the zone.
 */
package com.selteren.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.selteren.R;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.model.SubjectObject;
import com.selteren.settings.Settings;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.GeneralUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Muting: MuteService silences the ringer while a lesson runs, with its minutes before and after,
 * restores it after the lesson and wakes again at the next start or end of a lesson.
 */
@RunWith(RobolectricTestRunner.class)
public class MuteServiceTest {

	private static final long MINUTE = 60000L;
	/**
	 * Read when the test instance is built, before setUp changes the default zone.
	 */
	private final TimeZone originalZone = TimeZone.getDefault();
	private Application app;
	private AudioManager audioManager;
	private AlarmManager alarmManager;
	private DbAdapter dataBase;
	private int now, today;
	private long midnight;

	@Before
	public void setUp() {
		// A zone where it is now noon, so that lessons around now stay within today at any hour
		long utcMinutes = System.currentTimeMillis() / 60000 % 1440;
		// The offset is local noon minus the current UTC minute of day, in ms: at 09:30 UTC,
		// utcMinutes is 570 and the zone is 150 minutes ahead; at 15:00 UTC it is 900 and the zone
		// is 180 minutes behind.
		TimeZone.setDefault(new SimpleTimeZone((int) (720 - utcMinutes) * 60000, "Noon"));
		Calendar calendar = Calendar.getInstance();
		now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
		// day ids count from 0 for Monday
		today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		// Every expected alarm time is this start of the day plus a minute of day times MINUTE.
		midnight = WeekCalendar.getStartTimeOfDay(calendar.getTimeInMillis());
		app = RuntimeEnvironment.getApplication();
		audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from the normal mode means a silent or vibrating ringer can only come from the
		// service.
		audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		new DbAdapter(app).open().close();
		dataBase = new DbAdapter(app);
		dataBase.open();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(originalZone);
	}

	@Test
	public void mutingSwitchedOnInTheSettingsSilencesTheRingerDuringALessonAndOffRestoresIt() {
		// Began 10 minutes ago and ends in 20, so now lies inside the lesson.
		createSubject("Running", now - 10, now + 20);
		dataBase.close();

		WeekView weekView = Robolectric.buildActivity(WeekView.class).setup().get();
		weekView.findViewById(R.id.tv_settings).performClick();
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(weekView).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.cbMuting).performClick();
		runStartedMuteService();
		assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());
		// The next boundary is the end of the running lesson.
		assertAlarmAt(now + 20);

		// The second tap switches muting off; the service then restores the ringer and leaves no
		// alarm aimed at itself.
		settings.findViewById(R.id.cbMuting).performClick();
		runStartedMuteService();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
		assertNull(muteAlarm());
	}

	@Test
	public void theRingerVibratesFromMinutesBeforeToMinutesAfterALessonAndComesBackAfter() {
		createSubject("Over", now - 65, now - 5);
		createSubject("Next", now + 30, now + 75);
		dataBase.close();
		// commit writes synchronously, so the service sees these values when it runs.
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("KEY_MUTE", 2)
				.putInt("KEY_MUTE_BEFORE_MINUTES", 15).putInt("KEY_MUTE_AFTER_MINUTES", 10).commit();

		// the lesson ended 5 minutes ago, but 10 minutes after it still count
		GeneralUtils.updateMute(app, 2);
		runStartedMuteService();
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audioManager.getRingerMode());
		// Over's end at now - 5 plus the 10 minutes after gives the wake at now + 5.
		assertAlarmAt(now + 5);

		// when that alarm fires without minutes after, the ringer comes back until 15 minutes before the next lesson
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putInt("KEY_MUTE_AFTER_MINUTES", 0).commit();
		// The alarm's saved intent is replayed as if it had fired. With no minutes after, Over no
		// longer counts, and the next wake is Next's start at now + 30 less the 15 minutes before.
		Robolectric.buildIntentService(MuteService.class, shadowOf(muteAlarm().operation).getSavedIntent()).create().handleIntent();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
		assertAlarmAt(now + 15);
	}

	private void createSubject(String name, int start, int end) {
		// A minute of day is split into hour and minute, 710 giving 11:50; the short name is the
		// first two letters, so a name needs at least two characters.
		dataBase.createSubject(new SubjectObject(0, name, name.substring(0, 2), "Lesson", "R1", "", today, start / 60, start % 60,
				end / 60, end % 60, 0xff000000, 0xff00ff00, "", "o", 0, 0, Long.MAX_VALUE, 0, 0, "uid-" + name));
	}

	private void runStartedMuteService() {
		// Skips other started services until a MuteService start; one must have been queued, since
		// the queue ends in null.
		Intent started;
		do {
			started = shadowOf(app).getNextStartedService();
		} while (!started.getComponent().getClassName().equals(MuteService.class.getName()));
		Robolectric.buildIntentService(MuteService.class, started).create().handleIntent();
	}

	private ScheduledAlarm muteAlarm() {
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(MuteService.class.getName()))
				return alarm;
		return null;
	}

	/** The service wakes 1.5 s after the boundary, counted from the current second. */
	private void assertAlarmAt(int minuteOfDay) {
		// Adding 2 s with a tolerance of 1 s accepts triggers from 1 to 3 s past the boundary; for
		// minute 740 the centre is midnight + 44,400,000 + 2000 ms.
		assertEquals(midnight + minuteOfDay * MINUTE + 2000, muteAlarm().getTriggerAtMs(), 1000);
	}
}
