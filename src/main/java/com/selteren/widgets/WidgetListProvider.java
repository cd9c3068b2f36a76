package com.selteren.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.selteren.R;
import com.selteren.events.Event;
import com.selteren.events.EventCrawler;
import com.selteren.events.Exams;
import com.selteren.events.Exercises;
import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.WidgetUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Base provider for the list and week widgets.
 */
public abstract class WidgetListProvider extends AppWidgetProvider {
	private static final String TAG = "* WidgetListProvider *";

	public static final String WIDGET_LIST_UPDATE = "WIDGET_LIST_UPDATE";
	public static final String WIDGET_GLOBAL_UPDATE = "WIDGET_GLOBAL_UPDATE";
	public static final String WIDGET_LIST_TIMER_UPDATE = "WIDGET_LIST_TIMER_UPDATE";

	/**
	 * In milliseconds, since it is added to millisecond times, so the alarm fires just after the
	 * computed boundary.
	 */
	public static final int SLEEP_TIME = 2;

	// Number of list elements shown for each widget height in rows:

	protected static final int NUM_OF_LISTELEMENTS_1_ROWS = 1;
	/**
	 * Each count must stay at most 8, the number of rows in the layout ID arrays below.
	 */
	protected static final int NUM_OF_LISTELEMENTS_2_ROWS = 3;
	protected static final int NUM_OF_LISTELEMENTS_3_ROWS = 5;
	protected static final int NUM_OF_LISTELEMENTS_4_ROWS = 6;

	/**
	 * Static, so the stored alarm is shared by every subclass of this provider within the process.
	 * MAX_VALUE means no alarm is stored yet, so the first request is always accepted.
	 */
	private static long lastAlarm_alarmTime = Long.MAX_VALUE; // To compare if a new Alarm is earlier <=> to check if a new update should be set
	private static AlarmManager lastAlarm_alarmManager = null;
	private static PendingIntent lastAlarm_pendingIntent = null;
	
	private static long lastTimerAlarm_alarmTime = Long.MAX_VALUE; // To compare if a new Alarm is earlier <=> to check if a new update should be set
	private static AlarmManager lastTimerAlarm_alarmManager = null;
	private static PendingIntent lastTimerAlarm_pendingIntent = null;

	private static final int[] R_ID_COLOR = { R.id.color_0, R.id.color_1, R.id.color_2, R.id.color_3, R.id.color_4, R.id.color_5, R.id.color_6,
			R.id.color_7 };
	private static final int[] R_ID_TITLE = { R.id.title_0, R.id.title_1, R.id.title_2, R.id.title_3, R.id.title_4, R.id.title_5, R.id.title_6, R.id.title_7 };
	private static final int[] R_ID_LISTELEMENT = { R.id.listelement_0, R.id.listelement_1, R.id.listelement_2, R.id.listelement_3, R.id.listelement_4,
			R.id.listelement_5, R.id.listelement_6, R.id.listelement_7 };
	private static final int[] R_ID_TIME = { R.id.description_0, R.id.description_1, R.id.description_2, R.id.description_3, R.id.description_4,
			R.id.description_5, R.id.description_6, R.id.description_7 };
	private static final int[] R_ID_LOCATION = { R.id.location_0, R.id.location_1, R.id.location_2, R.id.location_3, R.id.location_4, R.id.location_5,
			R.id.location_6, R.id.location_7 };
	private static final int[] R_ID_INFORMATION = { R.id.information_0, R.id.information_1, R.id.information_2, R.id.information_3, R.id.information_4,
			R.id.information_5, R.id.information_6, R.id.information_7 };
	private static final int[] R_ID_ICON_CLOCK = { R.id.icon_clock_0, R.id.icon_clock_1, R.id.icon_clock_2, R.id.icon_clock_3, R.id.icon_clock_4,
			R.id.icon_clock_5, R.id.icon_clock_6, R.id.icon_clock_7 };
	private static final int[] R_ID_ICON_HOUSE = { R.id.icon_house_0, R.id.icon_house_1, R.id.icon_house_2, R.id.icon_house_3, R.id.icon_house_4,
			R.id.icon_house_5, R.id.icon_house_6, R.id.icon_house_7 };
	private static final int[] R_ID_ICON_INFO = { R.id.icon_info_0, R.id.icon_info_1, R.id.icon_info_2, R.id.icon_info_3, R.id.icon_info_4,
			R.id.icon_info_5, R.id.icon_info_6, R.id.icon_info_7 };

	/**
	 * This method is called to update an App Widget. It updates ALL widgets of an provider.
	 */
	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		update(context, appWidgetManager, appWidgetIds, WIDGET_GLOBAL_UPDATE);
	}

	/**
	 * Updates all given widgets of this provider and, unless this is a timer
	 * update, sets the alarm for the next daily update.
	 */
	private void update(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, String action) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			final int appWidgetId = appWidgetIds[i];
			try {
				// One failing widget does not stop the others. The daily alarm below is still set.
				updateAppWidget(context, appWidgetManager, appWidgetId, action);
			} catch (Throwable t) {
				// Keep updating the other widgets if one fails:
				t.printStackTrace();
			}
		}

		// Timer updates only schedule the next minute, from loadSubjects. All other updates also
		// re-arm the daily alarm.
		if (!action.equals(WIDGET_LIST_TIMER_UPDATE)) {
			// Set next alarm at the start of the next day:
			setNextAlarm(context, appWidgetManager, Constants.MILLISEC_PER_DAY - (System.currentTimeMillis() - WeekCalendar.getStartTimeOfDay(System.currentTimeMillis()))
					+ WidgetListProvider.SLEEP_TIME, WidgetListProvider.WIDGET_LIST_UPDATE);
		}
	}

	/**
	 * Method to set the next Alarm. Since every Alarm calls ALL widgets
	 * the alarms should be always nearest when all widget
	 * requested it. Thus, the time of the stored alarm is compared to the new one requested.
	 *
	 * @param context
	 * @param appWidgetManager
	 * @param millisecondsToNextUpdate
	 */
	private void setNextAlarm(Context context, AppWidgetManager appWidgetManager, long millisecondsToNextUpdate, String action) {
		// Set Alarm exactly on full minutes:
		final Calendar cal = Calendar.getInstance();

		final int second = cal.get(Calendar.SECOND);

		long secondsToNextUpdate = 0L;
		if (second > 3 && millisecondsToNextUpdate % Constants.MILLISEC_PER_MINUTE == 0)
			secondsToNextUpdate = -second; // align to the full minute
		if (-secondsToNextUpdate * 1000L > millisecondsToNextUpdate)
			secondsToNextUpdate = (60 - second);

		// Worked example: at 12:00:40 with a 60000 ms delay, secondsToNextUpdate is -40, so the
		// alarm lands at 12:01:00 plus SLEEP_TIME instead of 12:01:40. At second 0 to 3 no shift
		// is applied.
		final long alarmTime = cal.getTimeInMillis() + millisecondsToNextUpdate + WidgetListProvider.SLEEP_TIME
				+ 1000L * secondsToNextUpdate;

		// Only set the alarm if it is not later than the stored one or the stored one has already passed:
		if ((action.equals(WIDGET_LIST_TIMER_UPDATE) && ((alarmTime <= lastTimerAlarm_alarmTime || lastTimerAlarm_alarmTime <= cal.getTimeInMillis())))
			|| ((!action.equals(WIDGET_LIST_TIMER_UPDATE)) && ((alarmTime <= lastAlarm_alarmTime || lastAlarm_alarmTime <= cal.getTimeInMillis())))) { 
			final Intent widgetUpdateIntent = new Intent(action);
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for the same
			// action, so AlarmManager.set replaces the previous alarm of that action rather than
			// adding a second one.
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, widgetUpdateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);

			// Save so that it can be compared and cancelled later:
			SaveAlarmManager(alarmManager, pendingIntent, alarmTime, action);
		}
	}
	
	@Override
	public void onDisabled(final Context context) {
		// The alarms are shared by all list sizes, so they stay while widgets of another size remain:
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for (Class<?> provider : new Class<?>[] {WidgetList4x1Provider.class, WidgetList4x2Provider.class, WidgetList4x3Provider.class, WidgetList4x4Provider.class}) {
			if (appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)).length > 0)
				return;
		}
		// Cancels only alarms that this process has stored. Nothing is cancelled if the static
		// fields were never set.
		if (lastAlarm_alarmManager != null)
			lastAlarm_alarmManager.cancel(lastAlarm_pendingIntent);
		if (lastTimerAlarm_alarmManager != null)
			lastTimerAlarm_alarmManager.cancel(lastTimerAlarm_pendingIntent);
		lastAlarm_alarmTime = Long.MAX_VALUE;
		lastTimerAlarm_alarmTime = Long.MAX_VALUE;
    }

	/**
	 * Stores the last alarm set for the given update type.
	 */
	static void SaveAlarmManager(AlarmManager tAlarmManager, PendingIntent tPendingIntent, long alarmTime, String action) {
		if (action.equals(WIDGET_LIST_TIMER_UPDATE)) {
			lastTimerAlarm_alarmManager = tAlarmManager;
			lastTimerAlarm_pendingIntent = tPendingIntent;
			lastTimerAlarm_alarmTime = alarmTime; // defines the time of the next alarm
		} else {
			lastAlarm_alarmManager = tAlarmManager;
			lastAlarm_pendingIntent = tPendingIntent;
			lastAlarm_alarmTime = alarmTime; // defines the time of the next alarm
		} 
	}

	/**
	 * This method is called from onUpdate. It is responsible for updating the
	 * remoteviews of the widgetlist.
	 */
	public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final String action) {
		final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetlist);

		// Determine widget type (and other default preferences):
		final SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		final boolean isSubjectsListWidget = settings.getBoolean("widget_subjects_" + appWidgetId, false);
		final boolean isExercisesListWidget = settings.getBoolean("widget_exercises_" + appWidgetId, false);
		final boolean isExamsListWidget = settings.getBoolean("widget_exams_" + appWidgetId, false);
		final boolean isTimerListWidget = settings.getBoolean("widget_timer_" + appWidgetId, false);
		final boolean isWeekWidget = settings.getBoolean("widget_week_" + appWidgetId, false);
		final boolean displayHeadline = settings.getBoolean("widget_headline_" + appWidgetId, true);
		final boolean settings_24HoursFormat = settings.getBoolean("KEY_24_HOURS_FORMAT", DateFormatUtils.is24HourFormat(context));
		int transparency = settings.getInt("widget_transparency_" + appWidgetId, 120);
		int designID = settings.getInt("widget_design_" + appWidgetId, 2);
		int fontSize = settings.getInt("widget_fontsize_" + appWidgetId, 1);

		// Timer updates only concern pure timer widgets:
		if (((isSubjectsListWidget || isExamsListWidget || isExercisesListWidget || isWeekWidget) && action.equals(WIDGET_LIST_TIMER_UPDATE))) {
			return;
		}
		remoteViews.setViewVisibility(R.id.widgetloading_container, View.GONE);
		if (isWeekWidget)
			remoteViews.setViewVisibility(R.id.widgetweek_container, View.VISIBLE);
		else
			remoteViews.setViewVisibility(R.id.widgetlist_container, View.VISIBLE);

		if (isTimerListWidget) {
			remoteViews.setViewVisibility(R.id.timer_hourglass, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.heading_timer, View.VISIBLE);
		}

		if (!isWeekWidget && !displayHeadline) {
			remoteViews.setViewVisibility(R.id.container_heading, View.GONE);
		}

		// Only required for list widgets:
		if (!isWeekWidget)
			setDesignOfListWidget(designID, remoteViews, transparency, fontSize);

		// Fill the widget depending on its type:
		Intent clickIntent = new Intent(context, WeekView.class);
		List<Event> events;
		// Exams and exercises together keep the WeekView click target. They are merged here and
		// sorted in writeList. Flags are checked in this order, so the first matching type decides
		// the content.
		if (isExercisesListWidget && isExamsListWidget) {
			remoteViews.setTextViewText(R.id.heading, context.getResources().getString(R.string.exercises) + " & " + context.getResources().getString(R.string.exams)); //$NON-NLS-1$
			events = loadExams(context);
			events.addAll(loadExercises(context, appWidgetManager));
			writeList(events, remoteViews, context, settings_24HoursFormat, isTimerListWidget);

		} else if (isExercisesListWidget) {
			clickIntent = new Intent(context, Exercises.class);
			remoteViews.setTextViewText(R.id.heading, context.getResources().getString(R.string.exercises));
			writeList(loadExercises(context, appWidgetManager), remoteViews, context, settings_24HoursFormat, isTimerListWidget);

		} else if (isExamsListWidget) {
			clickIntent = new Intent(context, Exams.class);
			remoteViews.setTextViewText(R.id.heading, context.getResources().getString(R.string.exams));
			writeList(loadExams(context), remoteViews, context, settings_24HoursFormat, isTimerListWidget);

		} else if (isSubjectsListWidget) {
			remoteViews.setTextViewText(R.id.heading, context.getResources().getString(R.string.subjects));
			writeList(loadSubjects(context, appWidgetManager, isTimerListWidget), remoteViews, context, settings_24HoursFormat, isTimerListWidget);

		} else if (isTimerListWidget) {
			remoteViews.setTextViewText(R.id.heading, context.getResources().getString(R.string.subjects));
			writeList(loadSubjects(context, appWidgetManager, isTimerListWidget), remoteViews, context, settings_24HoursFormat, isTimerListWidget);

		} else if (isWeekWidget) {
			/*
			 * Set image of week:
			 */
			
			WeekViewConfig widgetConfig = new WeekViewConfig();
			// Height comes from the subclass. Width is fixed at four cells.
			widgetConfig.setWidgetHeightInCells(getWidgetSize());
			widgetConfig.setWidgetWidthInCells(4);
			widgetConfig.setDesignID(designID);
			widgetConfig.setTransparency(transparency);
			widgetConfig.setFontSize(fontSize);

			boolean[] settings_daysVisible = new boolean[7];
			settings_daysVisible[0] = settings.getBoolean("monday", true);
			settings_daysVisible[1] = settings.getBoolean("tuesday", true);
			settings_daysVisible[2] = settings.getBoolean("wednesday", true);
			settings_daysVisible[3] = settings.getBoolean("thursday", true);
			settings_daysVisible[4] = settings.getBoolean("friday", true);
			settings_daysVisible[5] = settings.getBoolean("saturday", false);
			settings_daysVisible[6] = settings.getBoolean("sunday", false);
			final int settings_firstDayOfWeek = settings.getInt("KEY_FIRST_DAY_OF_WEEK", 0);

			// Skip forward to the next visible day:
			WeekCalendar displayedWeek = new WeekCalendar();
			int currentDayId = displayedWeek.getDayIdOfWeek();
			// This needs at least one of the seven days to be visible, otherwise the loop never
			// ends. The index is the day id from WeekCalendar, with 0 for Monday as in the array
			// above.
			while (!settings_daysVisible[currentDayId]) {
				displayedWeek.goDayForward();
				currentDayId = displayedWeek.getDayIdOfWeek();
			}
			WeekViewWeek wvc = new WeekViewWeek(context, WeekViewWeek.WEEK_MODE_WIDGET, displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek),
					displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek), 0, 0, widgetConfig);

			// Without a bitmap the widget keeps its previous content.
			if (wvc.getBitmap() == null)
				return;
			final Uri uri = getAndSaveWidgetBitmap(wvc.getBitmap(), context);
			if (uri == null)
				return;
			remoteViews.setImageViewUri(R.id.mainBackgroundPictureWidget, uri);

		} else
			return;

		// Open the matching activity on click:
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.container, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}

	/**
	 * Applies colors and font sizes of the chosen design to a list widget.
	 *
	 * @param designID
	 * @param remoteViews
	 */
	private void setDesignOfListWidget(int designID, final RemoteViews remoteViews, int transparency, int fontSize) {

		// Every design specifies other colors of primitives:
		int dividerColor;
		int backgroundColor;
		int textColor;
		switch (designID) {
		case 0:
			dividerColor = Color.BLACK;
			// transparency is used as the alpha channel (0 to 255). The default of 120 gives a
			// half-transparent background.
			backgroundColor = Color.argb(transparency, 255, 255, 255);
			textColor = Color.BLACK;
			break;
		case 1:
			dividerColor = Color.RED;
			backgroundColor = Color.argb(transparency, 255, 255, 255);
			textColor = Color.BLACK;
			break;
		// Any ID other than 0 or 1 gets the dark colors. Only ID 2 leaves the divider and text
		// colors of the layout, so other unknown IDs still have the dark colors applied below.
		default:
			dividerColor = 0xFFCC0000;
			backgroundColor = Color.argb(transparency, 0, 0, 0);
			textColor = Color.WHITE;
			break;
		}

		// Font size:
		int fontsizeInfo = 11;
		int fontsizeHeading = 15;

		if (fontSize == 0) {
			fontsizeInfo = 7;
			fontsizeHeading = 9;
		}

		/*
		 * Background colors:
		 */
		remoteViews.setInt(R.id.heading_background, "setBackgroundColor", backgroundColor);
		remoteViews.setInt(R.id.body_background, "setBackgroundColor", backgroundColor);

		/*
		 * Set Fontsizes:
		 */
		if (!(fontSize == 1)) {
			for (int i = 0; i < R_ID_LOCATION.length; i++)
				remoteViews.setFloat(R_ID_LOCATION[i], "setTextSize", fontsizeInfo);
			for (int i = 0; i < R_ID_INFORMATION.length; i++)
				remoteViews.setFloat(R_ID_INFORMATION[i], "setTextSize", fontsizeInfo);
			for (int i = 0; i < R_ID_TITLE.length; i++)
				remoteViews.setFloat(R_ID_TITLE[i], "setTextSize", fontsizeHeading);
			for (int i = 0; i < R_ID_TIME.length; i++)
				remoteViews.setFloat(R_ID_TIME[i], "setTextSize", fontsizeInfo);
		}
		// Icons are tinted in the text color:
		for (int i = 0; i < R_ID_ICON_CLOCK.length; i++) {
			remoteViews.setImageViewResource(R_ID_ICON_CLOCK[i], R.drawable.icon_clock);
			remoteViews.setInt(R_ID_ICON_CLOCK[i], "setColorFilter", textColor);
		}
		for (int i = 0; i < R_ID_ICON_INFO.length; i++) {
			remoteViews.setImageViewResource(R_ID_ICON_INFO[i], R.drawable.icon_info);
			remoteViews.setInt(R_ID_ICON_INFO[i], "setColorFilter", textColor);
		}
		for (int i = 0; i < R_ID_ICON_HOUSE.length; i++) {
			remoteViews.setImageViewResource(R_ID_ICON_HOUSE[i], R.drawable.icon_house);
			remoteViews.setInt(R_ID_ICON_HOUSE[i], "setColorFilter", textColor);
		}

		// The dark design keeps the colors of the layout:
		if (designID == 2)
			return;

		/*
		 * Set colors:
		 */
		remoteViews.setInt(R.id.divider_top, "setBackgroundColor", dividerColor);
		remoteViews.setInt(R.id.divider_bottom, "setBackgroundColor", dividerColor);
		remoteViews.setTextColor(R.id.heading, textColor);
		remoteViews.setTextColor(R.id.heading_timer, textColor);
		for (int i = 0; i < R_ID_LOCATION.length; i++)
			remoteViews.setTextColor(R_ID_LOCATION[i], textColor);
		for (int i = 0; i < R_ID_INFORMATION.length; i++)
			remoteViews.setTextColor(R_ID_INFORMATION[i], textColor);
		for (int i = 0; i < R_ID_TITLE.length; i++)
			remoteViews.setTextColor(R_ID_TITLE[i], textColor);
		for (int i = 0; i < R_ID_TIME.length; i++)
			remoteViews.setTextColor(R_ID_TIME[i], textColor);

		/*
		 * Set icons:
		 */
		remoteViews.setImageViewResource(R.id.timer_hourglass, R.drawable.hourglass_small_black);
	}

	private List<Event> loadExercises(Context context, AppWidgetManager appWidgetManager) {
		return EventCrawler.getNextEvents(context, 0, getNumOfListElements());
	}

	private List<Event> loadExams(Context context) {
		return EventCrawler.getNextEvents(context, 1, getNumOfListElements());
	}

	private List<Event> loadSubjects(Context context, AppWidgetManager appWidgetManager, boolean timer) {
		List<Event> nextSubjectsList = EventCrawler.getNextSubjects(context, getNumOfListElements(), 0, 0, false);

		// Set alarm for the next subject, or in one week if there is none (timer widgets update every minute):
		int totalMinutesToNextEvent = 10080;
		if (nextSubjectsList.size() > 0) {
			Event nextSubject = nextSubjectsList.get(0);
			totalMinutesToNextEvent = nextSubject.getTotalMinutesToNextEvent();
		}

		// Timer widgets are refreshed every minute, whatever the next subject is. A value of 0 or
		// less for other widgets sets no alarm and is only logged.
		if (timer) {
			setNextAlarm(context, appWidgetManager, Constants.MILLISEC_PER_MINUTE, WIDGET_LIST_TIMER_UPDATE);
		} else if (totalMinutesToNextEvent > 0) {
			// Computed in int arithmetic before widening to long.
			setNextAlarm(context, appWidgetManager, totalMinutesToNextEvent * 60 * 1000, WIDGET_LIST_UPDATE);
		} else {
			Log.e(TAG, "totalMinutesToNextEvent < 0" + (totalMinutesToNextEvent * 60) + "s");
		}

		return nextSubjectsList;
	}

	private void writeList(List<Event> events, final RemoteViews remoteViews, final Context context, boolean use24HoursFormat, boolean only_timer) {
		// Sort events:
		Collections.sort(events);
		String timer = null;
		String location = ""; //$NON-NLS-1$		
		String information = ""; //$NON-NLS-1$

		final long endOfCurrentDay = (WeekCalendar.getStartTimeOfDay(System.currentTimeMillis()) + Constants.MILLISEC_PER_DAY);

		// Initialize timer:
		remoteViews.setTextViewText(R.id.heading_timer, " - "); //$NON-NLS-1$


		// getNumOfListElements() must not exceed 8, the length of the R_ID_* arrays. Rows without
		// an event stay INVISIBLE.
		for (int i = 0; i < getNumOfListElements(); i++) {
			remoteViews.setViewVisibility(R_ID_LISTELEMENT[i], View.INVISIBLE);

			if (events.size() > i) {
				final Event elementToWrite = events.get(i);

				if (only_timer) {
					String timerTime;
					if (elementToWrite.isRunning()) {
						timerTime = WidgetUtils.createTimerString(context, elementToWrite.getTimeToEventEnd());
						timer = context.getResources().getString(R.string.another) + " " + timerTime;
					} else {
						timerTime = WidgetUtils.createTimerString(context, elementToWrite.getTimeToEventStart());
						timer = context.getResources().getString(R.string.in) + " " + timerTime; //$NON-NLS-1$
					}
					if (i == 0) {
						remoteViews.setTextViewText(R.id.heading_timer, timerTime);
					}
				} else {
					timer = createDaysToEventString(context, elementToWrite.getDaysToEvent());
				}

				// For Subjecting -> set location
				String time = "";//$NON-NLS-1$
				// Type 2 is handled as a subject: it gets a room and a start-end time, and its day
				// comes from getDate(). Other types use getTime() and show type and short subject
				// name as information.
				if (elementToWrite.getEventType() == 2) {
					if (!elementToWrite.getSubject().getRoom().equals("")) { //$NON-NLS-1$
						location = elementToWrite.getSubject().getRoom();
					} else {
						location = ""; //$NON-NLS-1$
					}
					time = timer + ", " + DateFormatUtils.getTimeString(elementToWrite.getSubject().getStartHour(), elementToWrite.getSubject().getStartMinute(), use24HoursFormat, true) + " - "
							+ DateFormatUtils.getTimeString(elementToWrite.getSubject().getEndHour(), elementToWrite.getSubject().getEndMinute(), use24HoursFormat, true) + "  (" + Constants.DATEFORMAT_DD_MMM.format(elementToWrite.getDate()) + ")  ";
				} else {
					time = timer + "  (" + Constants.DATEFORMAT_DD_MMM.format(elementToWrite.getTime()) + ") ";//$NON-NLS-1$ //$NON-NLS-2$
					information = elementToWrite.getTypeString() + ", " + elementToWrite.getSubject().getNameShort(); //$NON-NLS-1$
				}
				
				// Show events before the end of today in bold:
				if ((elementToWrite.getEventType() == 2 && elementToWrite.getDate() < endOfCurrentDay)
						|| (elementToWrite.getEventType() != 2 && elementToWrite.getTime() < endOfCurrentDay)) {
					remoteViews.setInt(R_ID_TITLE[i], "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
					remoteViews.setInt(R_ID_TIME[i], "setPaintFlags", Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
				} else {
					remoteViews.setInt(R_ID_TITLE[i], "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
					remoteViews.setInt(R_ID_TIME[i], "setPaintFlags", Paint.ANTI_ALIAS_FLAG);
				}

				remoteViews.setViewVisibility(R_ID_LISTELEMENT[i], View.VISIBLE);

				remoteViews.setTextViewText(R_ID_TITLE[i], elementToWrite.getTitle());
				remoteViews.setTextViewText(R_ID_TIME[i], time);

				// Hide information and location, if nothing is specified:
				if (information.equals("")) { //$NON-NLS-1$
					remoteViews.setViewVisibility(R_ID_INFORMATION[i], View.GONE);
					remoteViews.setViewVisibility(R_ID_ICON_INFO[i], View.GONE);
				} else {
					remoteViews.setViewVisibility(R_ID_INFORMATION[i], View.VISIBLE);
					remoteViews.setViewVisibility(R_ID_ICON_INFO[i], View.VISIBLE);
					remoteViews.setTextViewText(R_ID_INFORMATION[i], information);
				}

				if (location.equals("")) { //$NON-NLS-1$
					remoteViews.setViewVisibility(R_ID_LOCATION[i], View.GONE);
					remoteViews.setViewVisibility(R_ID_ICON_HOUSE[i], View.GONE);
				} else {
					remoteViews.setViewVisibility(R_ID_LOCATION[i], View.VISIBLE);
					remoteViews.setViewVisibility(R_ID_ICON_HOUSE[i], View.VISIBLE);
					remoteViews.setTextViewText(R_ID_LOCATION[i], location);
				}

				remoteViews.setInt(R_ID_COLOR[i], "setBackgroundColor", elementToWrite.getBackgroundColor());

			}
		}
	}

	/**
	 * Builds a short text for the number of days until an event.
	 *
	 * @param context
	 * @param daysToEvent
	 */
	static String createDaysToEventString(final Context context, long daysToEvent) {
		final long daysToEventStart = daysToEvent;

		// 0 and 1 map to the today/tomorrow strings. Any other count, e.g. 3, becomes the "in"
		// string, a space, 3 and the days_short string.
		return (daysToEventStart == 0) ? context.getResources().getString(R.string.today)
				: ((daysToEventStart == 1) ? context.getResources().getString(R.string.tomorrow) : context.getResources().getString(R.string.in) + " " + daysToEventStart + context.getResources().getString(R.string.days_short)); //$NON-NLS-1$
	}

	abstract int getNumOfListElements();

	abstract int getWidgetSize();

	@Override
	public void onReceive(Context context, final Intent intent) {
		if (WIDGET_LIST_UPDATE.equals(intent.getAction())) {
			updateWidgetsOfProvider(context, intent);

		} else if (WIDGET_LIST_TIMER_UPDATE.equals(intent.getAction())) {
			updateWidgetsOfProvider(context, intent);

		} else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || WIDGET_GLOBAL_UPDATE.equals(intent.getAction())) {
			// Restore the alarms lost by a reboot, or a global update request:
			updateWidgetsOfProvider(context, intent);

		} else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
			// Updating widget if number of rows changes:
			updateWidgetsOfProvider(context, intent);
			// Also passed on so that AppWidgetProvider dispatches onAppWidgetOptionsChanged.
			super.onReceive(context, intent);

		} else {
			super.onReceive(context, intent);
		}
	}

	private void updateWidgetsOfProvider(Context context, final Intent intent) {
		final Bundle extras = intent.getExtras();
		// Does nothing when the intent carries no extras. Otherwise all widgets of the concrete
		// subclass are updated, not only those named in the intent.
		if (extras != null) {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context.getPackageName(), getClass().getName());

			final int[] ids = appWidgetManager.getAppWidgetIds(cn);
			update(context, appWidgetManager, ids, intent.getAction());
		}
	}

	/**
	 * Saves the bitmap to internal storage, alternating between two file
	 * names so that the widget picks up the new image, and returns its URI.
	 */
	private Uri getAndSaveWidgetBitmap(Bitmap rawBitmap, Context context) {
		int swapVersion = 1;

		String fileName = "widget_timetable_" + swapVersion + "_" + getWidgetSize() + ".png";
		String otherFileName = "widget_timetable_" + (swapVersion + 1) + "_" + getWidgetSize() + ".png";

		// Use the file name that is not currently in use and remove the old file:
		if (context.deleteFile(fileName)) {
			fileName = otherFileName;
		} else {
			context.deleteFile(otherFileName);
		}

		try {
			// Write file to internal storage, readable for the home screen:
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
			rawBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The bitmap is recycled after compression, so the caller must not use it afterwards.
			rawBitmap.recycle();
		} catch (Exception e) {
			android.util.Log.e(TAG, "Background compression and save failed.", e);
			return null;
		}

		// Only reached when writing succeeded.
		return Uri.parse(new File(context.getFilesDir(), fileName).getPath());
	}
}
