/*
 * Keeps home-screen widgets showing the next or currently running subject, with a countdown. A
 * repeating one-minute alarm broadcasts NEXT_SUBJECT_WIDGET_2_UPDATE, and onReceive sends it, like
 * boot and options-changed broadcasts, through updateWidgetsOfProvider to onUpdate. onUpdate
 * reloads settings, starts or cancels the alarm, then calls updateAppWidget for each widget id.
 * updateAppWidget reuses a subject cached in the "prefs" SharedPreferences while its stored target
 * time lies ahead, and otherwise asks EventCrawler and rewrites that cache. The alarm and its
 * pending intent sit in static fields that the configuration activity also fills through
 * SaveAlarmManager.
 */
package com.selteren.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import com.selteren.R;
import com.selteren.events.Event;
import com.selteren.events.EventCrawler;
import com.selteren.main.WeekView;
import com.selteren.model.SubjectObject;
import com.selteren.utils.DateFormatUtils;

import java.util.Calendar;
import java.util.List;

public class NextSubjectWidgetProvider extends AppWidgetProvider {

	/**
	 * Public so the configuration activity builds its alarm intent with the same action that
	 * onReceive matches.
	 */
	public static String			NEXT_SUBJECT_WIDGET_2_UPDATE	= "NEXT_SUBJECT_WIDGET_2_UPDATE";
	private static final String		TAG								= "* NextSubjectWidgetPr *";
	private static boolean[]		settings_daysVisible			= new boolean[7];
	/**
	 * Read by updateAppWidget, so it keeps its default false until onUpdate has run once in this
	 * process.
	 */
	private static boolean			settings_24HoursFormat;
	/**
	 * Static and shared process-wide; null means this process has no alarm on record, which makes
	 * onUpdate register one.
	 */
	static AlarmManager				myAlarmManager;
	static PendingIntent			myPendingIntent = null;

	@Override
	public void onEnabled(Context context) {
		// Enter relevant functionality for when the first widget is created
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Get settings for selected days
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		settings_daysVisible[0] = settings.getBoolean("monday", true);
		settings_daysVisible[1] = settings.getBoolean("tuesday", true);
		settings_daysVisible[2] = settings.getBoolean("wednesday", true);
		settings_daysVisible[3] = settings.getBoolean("thursday", true);
		settings_daysVisible[4] = settings.getBoolean("friday", true);
		settings_daysVisible[5] = settings.getBoolean("saturday", false);
		settings_daysVisible[6] = settings.getBoolean("sunday", false);

		// Get settings for 24 hours format
		settings_24HoursFormat = settings.getBoolean("KEY_24_HOURS_FORMAT", DateFormatUtils.is24HourFormat(context));

		// Perform this loop procedure for each widget that belongs to this
		// provider
		final int N = appWidgetIds.length;
		// An empty id list means no widgets remain, so the alarm is cancelled and the field
		// cleared, letting a later non-empty update register it again.
		if (myAlarmManager != null && N == 0) {
			myAlarmManager.cancel(myPendingIntent);
			myAlarmManager = null;
		}

		// Registers only when none is on record, so per-minute updates do not re-register the
		// alarm each time.
		if (myAlarmManager == null && N != 0) {
			restartAlarmManager(context, appWidgetManager);
		}

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Repeats every 60000 ms on the wall clock (RTC, no wake-up), first firing 10 seconds from
	 * now, and records the pair for later cancelling.
	 */
	private void restartAlarmManager(Context context, AppWidgetManager appWidgetManager) {

		// Register Alarm Manager (first update after 10 seconds, then every minute)
		Intent widgetUpdateIntent = new Intent(NEXT_SUBJECT_WIDGET_2_UPDATE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context /* context */, 0, widgetUpdateIntent, 0 /* flags */);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 10);
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 60000, pendingIntent);
		NextSubjectWidgetProvider.SaveAlarmManager(alarmManager, pendingIntent);

	}

	/**
	 * Cancels the alarm but leaves the static fields set.
	 */
	@Override
	public void onDisabled(Context context) {
		// Enter relevant functionality for when the last widget is disabled
		if (myAlarmManager != null && myPendingIntent != null) {
			myAlarmManager.cancel(myPendingIntent);
		}
	}

	static void SaveAlarmManager(AlarmManager tAlarmManager, PendingIntent tPendingIntent) {
		myAlarmManager = tAlarmManager;
		myPendingIntent = tPendingIntent;
	}

	/**
	 * Builds the widget's RemoteViews from either the cache or a fresh EventCrawler lookup and
	 * pushes them to the given id. Also called directly by the configuration activity, outside
	 * onUpdate.
	 */
	static public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Init
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.nextsubjectwidget);
		SubjectObject sb = null;
		int timeToNextSubject = 0;
		Event se = null;

		// Load caches
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean subjectRunning = settings.getBoolean("KEY_SUBJECTRUNNING_2", false);
		// The cache holds an absolute target time in epoch seconds as an int; zero means nothing
		// cached.
		int timestampToNextSubject = settings.getInt("KEY_TIMETONEXTEVENT_2", 0);
		// Whole minutes left, truncated: 1000 s ahead gives 16, 30 s ahead gives 0, which counts
		// as expired, as does any past time.
		timeToNextSubject = (int) ((timestampToNextSubject - System.currentTimeMillis() / 1000) / 60);

		// Check if current cache is valid - If not, update them
		if (timestampToNextSubject != 0 && timeToNextSubject > 0) {

			// Get required info from cache for last found subject
			String tName = settings.getString("KEY_CACHE_NAME", "");
			String tType = settings.getString("KEY_CACHE_TYPE", "");
			String tRoom = settings.getString("KEY_CACHE_LOCATION", "");
			String tTeacher = settings.getString("KEY_CACHE_TEACHER", "");
			int tStartminutes = settings.getInt("KEY_CACHE_STARTMINS", 0);
			int tStarthours = settings.getInt("KEY_CACHE_STARTHOURS", 0);
			int tEndminutes = settings.getInt("KEY_CACHE_ENDMINS", 0);
			int tEndhours = settings.getInt("KEY_CACHE_ENDHOURS", 0);
			// Rebuilds a subject from the cached fields only; every other constructor argument is
			// zero or empty.
			sb = new SubjectObject(0, tName, "", tType, tRoom, tTeacher, 0, tStarthours, tStartminutes, tEndhours, tEndminutes, 0, 0, "",
					"", 0, 0, 0, 0, 0, "");
			se = new Event(context, sb);

		} else {

			// Get next subject
			List<Event> nextSubjects;
			nextSubjects = EventCrawler.getNextSubjects(context, 1, 0, 0, false);
			timeToNextSubject = 0;
			// With an empty list se stays null, nothing is cached below, and every later update
			// queries the crawler again.
			if (nextSubjects.size() > 0) {
				// ... and choose the first one
				se = nextSubjects.get(0);
				timeToNextSubject = se.getTotalMinutesToNextEvent();
			}

			// Check whether the found subject is already running
			subjectRunning = false;
			if (se != null) {
				if (se.isRunning()) {
					subjectRunning = true;
				}
			}

			// Save new settings only if subject was found
			if (se != null) {
				// Save found subject to settings
				SharedPreferences.Editor editor = settings.edit();
				// Stores now plus the minutes found, in seconds, so later calls reuse this subject
				// until that moment passes.
				editor.putInt("KEY_TIMETONEXTEVENT_2", (int) (System.currentTimeMillis() / 1000 + timeToNextSubject * 60));
				editor.putBoolean("KEY_SUBJECTRUNNING_2", subjectRunning);
				editor.putString("KEY_CACHE_NAME", se.getSubject().getNameLong());
				editor.putString("KEY_CACHE_TEACHER", se.getSubject().getTeacher());
				editor.putString("KEY_CACHE_LOCATION", se.getSubject().getRoom());
				editor.putString("KEY_CACHE_TYPE", se.getSubject().getType());
				editor.putInt("KEY_CACHE_STARTMINS", se.getSubject().getStartMinute());
				editor.putInt("KEY_CACHE_STARTHOURS", se.getSubject().getStartHour());
				editor.putInt("KEY_CACHE_ENDMINS", se.getSubject().getEndMinute());
				editor.putInt("KEY_CACHE_ENDHOURS", se.getSubject().getEndHour());

				// Update everyones cache
				editor.commit();
			}

		}

		if (se != null) {

			// Calculate time
			int hoursToNextSubject = (timeToNextSubject - timeToNextSubject / (60 * 24) * (60 * 24)) / 60;
			int daysToNextSubject = timeToNextSubject / (60 * 24);
			int minsToNextSubject = timeToNextSubject - timeToNextSubject / (60 * 24) * (60 * 24) - hoursToNextSubject * 60;

			// Set text
			String s_Time = null;
			// A running subject takes the "another" prefix and plural days; an upcoming one takes
			// "next in" with the dative plural. Zero days or hours are left out, but minutes
			// always appear, even 0.
			if (subjectRunning) {
				s_Time = context.getString(R.string.another) + " " + (daysToNextSubject > 0 ? daysToNextSubject + (daysToNextSubject > 1 ? " " + context.getString(R.string.days) + ", " : " " + context.getString(R.string.day_small) + ", ") : "")
						+ (hoursToNextSubject > 0 ? hoursToNextSubject + (hoursToNextSubject > 1 ? " " + context.getString(R.string.hours) + ", " : " " + context.getString(R.string.hour) + ", ") : "") + minsToNextSubject
						+ (minsToNextSubject != 1 ? " " + context.getString(R.string.minutes) + ":" : " " + context.getString(R.string.minute) + ":");

			} else {
				s_Time = context.getString(R.string.next_in) + " " + (daysToNextSubject > 0 ? daysToNextSubject + (daysToNextSubject > 1 ? " " + context.getString(R.string.days_dative) + ", " : " " + context.getString(R.string.day_small) + ", ") : "")
						+ (hoursToNextSubject > 0 ? hoursToNextSubject + (hoursToNextSubject > 1 ? " " + context.getString(R.string.hours) + ", " : " " + context.getString(R.string.hour) + ", ") : "") + minsToNextSubject
						+ (minsToNextSubject != 1 ? " " + context.getString(R.string.minutes) + ":" : " " + context.getString(R.string.minute) + ":");
			}
			// Both branches display from the event's subject, so cached and fresh data go through
			// the same code below.
			sb = se.getSubject();

			// Inflate new layout
			LinearLayout popupView = new LinearLayout(context);
			popupView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View localView = li.inflate(R.layout.subject, null);
			popupView.addView(localView);

			// Declare color
			int tColor = 0xFFFFFFFF;

			// Set text
			views.setTextViewText(R.id.nextsubjectwidget_time, s_Time);
			// Every text field is set to opaque white.
			views.setTextViewText(R.id.nextsubjectwidget_subjecttext, sb.getNameLong());
			views.setTextColor(R.id.nextsubjectwidget_subjecttext, tColor);
			views.setTextViewText(R.id.nextsubjectwidget_textype, sb.getType());
			views.setTextColor(R.id.nextsubjectwidget_textype, tColor);
			views.setTextViewText(R.id.nextsubjectwidget_textroom, sb.getRoom());
			views.setTextColor(R.id.nextsubjectwidget_textroom, tColor);
			views.setTextViewText(R.id.nextsubjectwidget_textteacher, sb.getTeacher());
			views.setTextColor(R.id.nextsubjectwidget_textteacher, tColor);
			// Start and end times follow the 24-hour setting last loaded by onUpdate.
			views.setTextViewText(R.id.nextsubjectwidget_textstart, DateFormatUtils.getTimeString(sb.getStartHour(), sb.getStartMinute(), settings_24HoursFormat, true));
			views.setTextColor(R.id.nextsubjectwidget_textstart, tColor);
			views.setTextViewText(R.id.nextsubjectwidget_textend, DateFormatUtils.getTimeString(sb.getEndHour(), sb.getEndMinute(), settings_24HoursFormat, true));
			views.setTextColor(R.id.nextsubjectwidget_textend, tColor);
			
		} else {

			// With no subject, all fields are blanked and only the "no subject" text is shown.
			views.setTextViewText(R.id.nextsubjectwidget_time, "");
			views.setTextViewText(R.id.nextsubjectwidget_subjecttext, context.getString(R.string.no_subject));
			views.setTextViewText(R.id.nextsubjectwidget_textype, "");
			views.setTextViewText(R.id.nextsubjectwidget_textroom, "");
			views.setTextViewText(R.id.nextsubjectwidget_textteacher, "");
			views.setTextViewText(R.id.nextsubjectwidget_textstart, "");
			views.setTextViewText(R.id.nextsubjectwidget_textend, "");

		}

		// Configure onClick
		Intent intent = new Intent(context, WeekView.class);
		// Tapping the widget background opens WeekView.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		views.setOnClickPendingIntent(R.id.nextsubjectwidget_backgroundgrad, pendingIntent);

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(appWidgetId, views);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The three actions handled here each refresh every widget of this provider; only
		// options-changed also goes to the base class, which handles all other actions.
		if (NEXT_SUBJECT_WIDGET_2_UPDATE.equals(intent.getAction())) {

			updateWidgetsOfProvider(context, intent);

		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

			updateWidgetsOfProvider(context, intent);

		} else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {

			updateWidgetsOfProvider(context, intent);
			super.onReceive(context, intent);

		} else {
			super.onReceive(context, intent);
		}
	}

	private void updateWidgetsOfProvider(Context context, Intent intent) {

		final Bundle extras = intent.getExtras();
		// Redraws only when the intent carries extras; with none this returns without updating.
		if (extras != null) {

			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			// Looks up every placed widget of this provider class, not just ids named in the
			// intent.
			final ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
			int[] appWidgetIds = manager.getAppWidgetIds(thisAppWidget);
			onUpdate(context, manager, appWidgetIds);

		}

	}

}
