/*
 * Renders and schedules several kinds of home-screen widgets: a week bitmap for type 0 and, for
 * other types, headed lists of lessons, exercises or exams shown either through a list service or
 * as a single item. Every refresh goes through update, which reads each widget's WidgetConfig from
 * the "prefs" preferences, draws the widget and then sets an alarm. That alarm's broadcast carries
 * the widget id back into onReceive, so the cycle repeats. The static alarm manager and the
 * per-widget PendingIntent map are shared by all instances while the process lives; they decide
 * which widgets a filtered update touches and are cleared in onDisabled.
 */
package com.selteren.widgets;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.selteren.R;
import com.selteren.events.Event;
import com.selteren.events.EventCrawler;
import com.selteren.events.Exams;
import com.selteren.events.Exercises;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.FileUtils;

import java.util.Calendar;
import java.util.List;

@TargetApi(14)
public class WidgetMultiProvider extends AppWidgetProvider {
    protected static final String TAG = "* WidgetMultiProvider *";
    public static final String UPDATE_MULTI_WIDGETS = "com.selteren.UPDATE_MULTI_WIDGETS";

    /**
     * Fetched lazily in setNewAlarm and reset to null in onDisabled; onDeleted falls back to the
     * system service when it is null.
     */
    private static AlarmManager myAlarmManager;
    /**
     * Maps a widget id to the broadcast PendingIntent of its last scheduled alarm. A null map
     * means no alarm has been set in this process, so update refreshes every widget regardless of
     * action; once the map exists, non-forced actions only reach widgets that have an entry.
     */
    private static SparseArray<PendingIntent> myPendingIntents;

    public static final int MAX_NUMBER_LIST_ELEMENTS = 10;

	@Override
	public void onUpdate( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds ) {
		// A null action forces every passed widget to be redrawn and rescheduled.
		update(context, appWidgetManager, appWidgetIds, null);
	}

    private void update( Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String actionType ) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        for ( int i = 0; i < appWidgetIds.length; i++ ) { // Mehrere Widgets -> Mehrfach-Durchlauf
            int appWidgetId = appWidgetIds[i];

            // A widget is refreshed when the call is forced (null action or the multi-widget
            // action), when no alarm bookkeeping exists yet in this process, or when the widget
            // already has a stored alarm. For example, on a time-change broadcast with a populated
            // map, a widget id removed by onDeleted is skipped.
            if (    (actionType == null) ||
                    (actionType.equals(UPDATE_MULTI_WIDGETS)) ||
                    (myPendingIntents == null) ||
                    (myPendingIntents.get(appWidgetId) != null)) {

                WidgetConfig widgetConfig = new WidgetConfig(settings, appWidgetId);
                // Runs before drawing so that a deleted timetable falls back to id -1 for both the
                // view and the alarm calculation.
                checkIfSelectedTimetableAvailable(context, widgetConfig);

                // Type 0 is the week bitmap; all other types share the list path, where the type
                // chooses headline, click target and content.
                switch(widgetConfig.getWidgetType()) {
                    case 0: { // Wochenansicht
                        updateWeekWidget (context, appWidgetManager, appWidgetId, widgetConfig);
                        rescheduleWeekWidget(context, appWidgetManager, appWidgetId, widgetConfig);
                        break;
                    }
                    default: { // Listen-Widgets -> ListRemoteViewsFactory
                        updateListWidget(context, appWidgetManager, appWidgetId, widgetConfig);
                        rescheduleListWidget(context, appWidgetManager, appWidgetId, widgetConfig);
                        break;
                    }
                }
            } else {
                // Widget ohne geplanten Alarm -> Widget ueberspringen
                continue;
            }
        }
	}

    /**
     * Scans all timetables for the configured id; if none matches, the id is set to -1 on the
     * in-memory config only, so preferences keep the old value and the check repeats on every
     * update.
     */
    private void checkIfSelectedTimetableAvailable( Context context, WidgetConfig widgetConfig ) {
        long selectedTimetable = widgetConfig.getTimetableID();
        DbAdapter database = new DbAdapter(context);
        database.openReadable();
        List<TimetableObject> listOfTimetables = database.getListOfTimetables();
        // The list is fully loaded before closing, so the scan below needs no open database.
        database.close();

        boolean activeTimetableExists = false;
        for (TimetableObject t : listOfTimetables) {
            if (t.getID() == selectedTimetable) {
                activeTimetableExists = true;
                break;
            }
        }

        if (!activeTimetableExists) {
            widgetConfig.setTimetableID(-1);
        }
    }

	/**
	 * Builds a list widget: reads user settings, sets visibility, design, click target and
	 * headline, then fills either one inline event or a service-backed list.
	 */
	private void updateListWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetConfig widgetConfig) {
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Nutzereinstellungen auslesen
        boolean settings_24HoursFormat = settings.getBoolean("KEY_24_HOURS_FORMAT",
                DateFormatUtils.is24HourFormat(context));

        // Indexed 0 for Monday through 6 for Sunday, the same day number the day search below
        // uses; weekdays default to visible and the weekend to hidden.
        boolean settings_daysVisible[] = new boolean[7];
        settings_daysVisible[0] = settings.getBoolean("" + "monday", true);
        settings_daysVisible[1] = settings.getBoolean("" + "tuesday", true);
        settings_daysVisible[2] = settings.getBoolean("" + "wednesday", true);
        settings_daysVisible[3] = settings.getBoolean("" + "thursday", true);
        settings_daysVisible[4] = settings.getBoolean("" + "friday", true);
        settings_daysVisible[5] = settings.getBoolean("" + "saturday", false);
        settings_daysVisible[6] = settings.getBoolean("" + "sunday", false);

        // A fresh RemoteViews is built and pushed whole with updateAppWidget, so every visibility
        // and color must be set again on each update.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_multi);

		// Container setzen (act. for loading)
		remoteViews.setViewVisibility(R.id.widgetloading_container, View.GONE);
		remoteViews.setViewVisibility(R.id.widgetlist_container, View.VISIBLE);

		// Eventuell Ueberschrift ausblenden
		if (!widgetConfig.isDisplayHeadline()) remoteViews.setViewVisibility(R.id.container_heading, View.GONE);

		// Design setzen
        setDesignOfListWidget(widgetConfig, widgetConfig.getDesignID(), remoteViews, widgetConfig.getTransparency(), widgetConfig.getFontSize());

		// Activity je nach Widget-Typ ermitteln
        Intent clickIntent;
        // Type 1 opens the week view, 2 exercises, 3 exams; type 4 and any other value fall back
        // to the week view.
        switch (widgetConfig.getWidgetType()) {
            case 1:
                clickIntent = new Intent(context, WeekView.class);
                break;
            case 2:
                clickIntent = new Intent(context, Exercises.class);
                break;
            case 3:
                clickIntent = new Intent(context, Exams.class);
                break;
            default:
                clickIntent = new Intent(context, WeekView.class);
                break;
        }
        // The activity receives the timetable id narrowed to int, while the list service further
        // down receives it as long.
        clickIntent.putExtra("EXTRA_TIMETABLE_ID", (int) widgetConfig.getTimetableID());

        // OnClick Activity
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Request code appWidgetId gives each widget its own activity PendingIntent;
        // FLAG_CANCEL_CURRENT drops the older one so the new extras take effect.
        remoteViews.setOnClickPendingIntent(R.id.container, pendingIntent);

		// Indexed by widget type 0 to 4; type 4 combines the exercise and exam labels.
		String[] widgetTypes = new String[5];
		widgetTypes[0] = context.getResources().getString(R.string.week);
		widgetTypes[1] = context.getResources().getString(R.string.subjects);
		widgetTypes[2] = context.getResources().getString(R.string.exercises);
		widgetTypes[3] = context.getResources().getString(R.string.exams);
		widgetTypes[4] = context.getResources().getString(R.string.exercises) + " & " +
                context.getResources().getString(R.string.exams);

		String headline = widgetTypes[widgetConfig.getWidgetType()];

		// Wochentag in Ueberschrift anzeigen
		WeekCalendar dayOfWeekCalendar = new WeekCalendar();
		// Content type 1 shows a single day: the headline becomes that day's name and the list
		// service gets that day's start and end times.
		if ( widgetConfig.getContentType() == 1 ) { // Tagesliste -> auf naechsten Tag wechseln, wenn kein Event am aktuellen Tag
			dayOfWeekCalendar.setTime(WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()));
			// Day number 0 to 6, used as the index into settings_daysVisible and into the days
			// string array.
			int displayedDay = WeekCalendar.getDayOfWeekFromTime(System.currentTimeMillis()); // Integer
			boolean foundNextEventDay = false;
			int loopCounter = 0;

			while ( true ) {
				loopCounter++;

				// At most seven days are probed; if none of them has a lesson, the headline falls
				// back to today.
				if ( loopCounter > 7 ) {
					// Kein Event innerhalb einer Woche -> aktuellen Tag anzeigen
					dayOfWeekCalendar.setTime(WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()));
					displayedDay = WeekCalendar.getDayOfWeekFromTime(System.currentTimeMillis());
					break;
				}

				// Finde naechsten sichtbaren Tag
				while (!settings_daysVisible[displayedDay]) {
					// Hidden days are skipped by moving the calendar and the day number together,
					// wrapping from 6 back to 0; e.g. Saturday (5) with weekends hidden goes 5 to
					// 6 to 0, Monday.
					dayOfWeekCalendar.goDayForward();
					displayedDay = (displayedDay + 1) % 7; // DayOfWeek-Integer hochzaehlen, ggf Umlauf
				}

                // Asks for at most one event between the start and end of the probed day; only
                // whether the list is empty matters here.
                List<Event> nextSubjectsList = EventCrawler.getNextSubjects(context, 1, 0, 0, true,
                        WeekCalendar.getStartTimeOfDay(dayOfWeekCalendar.getTimeInMillis()),
                        WeekCalendar.getEndTimeOfDay(dayOfWeekCalendar.getTimeInMillis()),
                        widgetConfig.getTimetableID());

				if ( nextSubjectsList.size() == 0) {
					// Event an aktuellem Tag nicht gefunden -> auf morgigen Tag wechseln
					dayOfWeekCalendar.goDayForward();
					// Calendar and day number advance together so they stay in step for the next
					// probe and for the extras sent to the list service.
					displayedDay = (displayedDay + 1) % 7; // DayOfWeek-Integer hochzaehlen, ggf Umlauf
				} else { // Event gefunden
					foundNextEventDay = true;
                }

				if ( foundNextEventDay )
					break;
			}

            Resources res = context.getResources();
			String[] days = res.getStringArray(R.array.days);
			// Replaces the type label; the timetable name can still be appended below.
			headline = days[displayedDay].toUpperCase();
		}
		// ... oder Zusatz hinzufuegen
		if (widgetConfig.isDisplayTimetableName()) {
			// Looked up on each update; a null name leaves the headline unchanged.
			DbAdapter database = new DbAdapter(context);
			database.openReadable();
			String databaseName = database.getTimetableName(widgetConfig.getTimetableID());
			database.close();
			if ( databaseName != null )
				headline += " - " + databaseName;
		}

        remoteViews.setTextViewText(R.id.heading, headline);

		// Widget-Body (Liste oder ein Element)
		if ((widgetConfig.getHeightInCells() == 1) && (!((widgetConfig.getWidgetType() == 1) && (widgetConfig.getContentType() == 1)))) { // Ein kleines Event anzeigen
			// Container setzen
			remoteViews.setViewVisibility(R.id.container_body_list, View.GONE);
            // Reached for one-cell-high widgets, except day-list lesson widgets (type 1, content
            // 1), which always use the scrolling list. The list child is removed so only the
            // single element shows.
            remoteViews.removeAllViews(R.id.container_body_list);
			remoteViews.setViewVisibility(R.id.container_body_single_element, View.VISIBLE);

            // Requests only one event; start and end are passed as -1 instead of the day bounds
            // computed above.
            List<Event> widgetItems = ListRemoteViewsFactory.fetchEvents(context, widgetConfig.getWidgetType(), 1, widgetConfig.getContentType(), -1, -1, widgetConfig.getTimetableID());

			// Element parsen und anzeigen
			if (widgetItems.size() > 0) {
                Event elmentToWrite = widgetItems.get(0);

                ListRemoteViewsFactory.bindEventToView(context, remoteViews, elmentToWrite, widgetConfig.isDisplayTimer(), settings_24HoursFormat, widgetConfig.getFontSize(), widgetConfig.getDesignID());
			} else {
				// With no event the body is hidden and only the headline remains.
				remoteViews.setViewVisibility(R.id.container_body_single_element, View.GONE);
			}

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		} else { // Mehrere Elemente in Liste anzeigen
			// Container setzen
			remoteViews.setViewVisibility(R.id.container_body_list, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.container_body_single_element, View.GONE);

            // The list layout is added as a child of the body container, and the collection
            // adapter is then attached to its list view.
            RemoteViews myRemoteView = new RemoteViews(context.getPackageName(), R.layout.widget_multi_list);
            remoteViews.addView(R.id.container_body_list, myRemoteView);

            // A random number, to force the intent to be "different" in the intArray
            int randomNumber = (int) (Math.random() * 1000);

            // Set up the intent that starts the ListViewService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, ListWidgetService.class);

            // These extras configure the factory that ListWidgetService creates; content type 1
            // also receives the probed day's bounds.
            intent.putExtra("EXTRA_TYPE", widgetConfig.getWidgetType());
            intent.putExtra("EXTRA_24_HOURS_VIEW", settings_24HoursFormat);
            intent.putExtra("EXTRA_TIME", widgetConfig.isDisplayTimer());
            intent.putExtra("EXTRA_DESIGN", widgetConfig.getDesignID());
            intent.putExtra("EXTRA_FONTSIZE", widgetConfig.getFontSize());
            intent.putExtra("EXTRA_WIDGET_CONTENT", widgetConfig.getContentType());
            intent.putExtra("EXTRA_TIMETABLE_ID", widgetConfig.getTimetableID());

            if (widgetConfig.getContentType() == 1) {
                intent.putExtra("EXTRA_STARTTIME", WeekCalendar.getStartTimeOfDay(dayOfWeekCalendar.getTimeInMillis()));
                intent.putExtra("EXTRA_ENDTIME", WeekCalendar.getEndTimeOfDay(dayOfWeekCalendar.getTimeInMillis()));
            }

            // Add the app widget id to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId + randomNumber);
            // The id sent as EXTRA_APPWIDGET_ID is offset by the random number, so it no longer
            // equals the real widget id.
            intent.putExtra("random", randomNumber);

            // Extras are ignored when intents are compared, but data is not; copying the whole
            // intent, extras included, into its data URI makes each update's intent distinct, so
            // the system binds a new factory with these extras instead of reusing a cached one.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            remoteViews.setRemoteAdapter(R.id.widget_list, intent);

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // Tells the collection to reload, so the factory refreshes its data even if an
            // existing adapter is kept.
            appWidgetManager.notifyAppWidgetViewDataChanged(new int[] {appWidgetId}, R.id.widget_list);
		}
	}

	/**
	 * Applies colors to heading, body, top divider and texts. Transparency is the alpha channel
	 * passed to Color.argb, from 0 fully clear to 255 opaque; e.g. 128 with design 0 gives a
	 * half-transparent white body.
	 */
	private void setDesignOfListWidget ( WidgetConfig widgetConfig, int designID, RemoteViews remoteViews, int transparency, int textSize ) {
		int headingBackgroundColor;
		int backgroundColor;
		int topEdgeColor;
		int textColor;

		// Design 0: white body and heading with black text. Design 1: white body, heading in the
		// application's primary color, white text. Any other id: black body and heading with white
		// text.
		switch ( designID ) {
			case 0:
				topEdgeColor = Color.TRANSPARENT;
				backgroundColor = Color.argb(transparency, 255, 255, 255);
				headingBackgroundColor = backgroundColor;
				textColor = Color.BLACK;
				break;
			case 1:
				backgroundColor = Color.argb(transparency, 255, 255, 255);
				topEdgeColor = backgroundColor;
				headingBackgroundColor = DesignConstants.DESIGN_COLOR_APPLICATION_PRIMARY[1];
				textColor = Color.WHITE;
				break;
			default:
				topEdgeColor = Color.TRANSPARENT;
				backgroundColor = Color.argb(transparency, 0, 0, 0);
				headingBackgroundColor = backgroundColor;
				textColor = Color.WHITE;
				break;
		}

		// Without a headline the top divider is made transparent in every design that sets it.
		if ( !widgetConfig.isDisplayHeadline() )
			topEdgeColor = Color.TRANSPARENT;

		remoteViews.setInt(R.id.container_heading, "setBackgroundColor", headingBackgroundColor);
		remoteViews.setInt(R.id.body_background, "setBackgroundColor", backgroundColor);

		// Design 2 keeps the layout's own divider, text colors and hourglass. Every other id,
		// including ids above 2 that use the black colors, gets these set, with the black
		// hourglass.
		if ( designID != 2 ) { // Designs, die nicht schwarz sind, zusaetzlich bearbeiten
			// Oberer Balken
			remoteViews.setInt(R.id.divider_top, "setBackgroundColor", topEdgeColor);
			// Textfarben
			remoteViews.setTextColor(R.id.heading, textColor);
			remoteViews.setTextColor(R.id.heading_timer, textColor);
			// Hourglass
			remoteViews.setImageViewResource(R.id.timer_hourglass, R.drawable.hourglass_small_black);
		}
	}

	/**
	 * Chooses the next refresh: every minute when a timer is shown, at the next lesson for type 1,
	 * otherwise just after the end of the current day.
	 */
	private void rescheduleListWidget( Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetConfig widgetConfig ) {
		// Schnellnaechster Zeitpunkt:
		long nextDayTime = WeekCalendar.getEndTimeOfDay(System.currentTimeMillis()) + 5000;
		// Five seconds past the day-end value; this is both the default refresh time and the upper
		// bound for type 1.
		long nextEventTime = nextDayTime;

		if ( widgetConfig.isDisplayTimer() ) { // Jede Minute
            // Timer widgets refresh each minute; e.g. now 10:15:30 gives 10:16:30, which
            // adjustToMinuteStart moves to 10:16:01.
            nextEventTime = System.currentTimeMillis() + 1 * 60 * 1000;
		} else if (widgetConfig.getWidgetType() == 1) { // Stundenansicht: Synchron an Beginn des naechsten Items, maximal aber um Mitternacht
            List<Event> nextSubjectsList = EventCrawler.getNextSubjects(context, 1, 0, 0, false, widgetConfig.getTimetableID()); // Naechstes Event
            // Used when no upcoming event is found: 7*24*60 = 10080 minutes, which the cap below
            // then cuts to the day end.
            int minutesUntilNextEvent = 7 * 24 * 60; // 7 days in minutes

            if (nextSubjectsList.size() > 0)
                minutesUntilNextEvent = nextSubjectsList.get(0).getTotalMinutesToNextEvent();

            // Long arithmetic keeps the milliseconds exact for minute counts above about 35791,
            // where int multiplication would overflow.
            nextEventTime = System.currentTimeMillis() + minutesUntilNextEvent * 60L * 1000L;

            if (nextEventTime > nextDayTime)
                nextEventTime = nextDayTime;
		}

		// Broadcast-Intent fuer sendBroadcast im AlarmManager:
		Intent intent = new Intent(context, WidgetMultiProvider.class);
		// Carried back into onReceive, which then updates only this widget.
		intent.putExtra("EXTRA_ID", appWidgetId);
		// Request code appWidgetId keeps one broadcast PendingIntent per widget. Extras are not
		// part of PendingIntent identity, so onDeleted can find it again with a bare intent and
		// the same code, and FLAG_UPDATE_CURRENT only refreshes the extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// AlarmManager wird an einen bestimmten Intent gekoppelt -> pendingIntent muss gleich bleiben!
		setNewAlarm(context, AlarmManager.RTC, nextEventTime, pendingIntent, appWidgetId);
		appendLog("RESCHEDULE LIST WIDGET " + appWidgetId + " vom Typ " + widgetConfig.getWidgetType() + ": " + DateFormatUtils.getDateTimeString(nextEventTime));
	}

    @TargetApi(16)
	private void updateWeekWidget ( Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetConfig widgetConfig ) {
		// Draws the week that contains the first visible day from today as a bitmap and shows it
		// in the shared layout.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_multi);

		// Container setzen (act. for loading)
		remoteViews.setViewVisibility(R.id.widgetloading_container, View.GONE);
		// Shows the week container of the shared layout instead of the list container.
		remoteViews.setViewVisibility(R.id.widgetweek_container, View.VISIBLE);

        // Intent auf Klick auf gesamtes Widget
        Intent clickIntent = new Intent(context, WeekView.class);
        clickIntent.putExtra("EXTRA_TIMETABLE_ID", (int) widgetConfig.getTimetableID());

        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, clickIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.container, pendingIntent);

        // Daten aufbereiten fuer WeekViewConfig
		WeekViewConfig weekViewConfig = new WeekViewConfig();
		// The size in cells and pixels determines how WeekViewWeek lays out the bitmap.
		weekViewConfig.setWidgetHeightInCells(widgetConfig.getHeightInCells());
		weekViewConfig.setWidgetWidthInCells(widgetConfig.getWidthInCells());
		weekViewConfig.setDesignID(widgetConfig.getDesignID());
		weekViewConfig.setTransparency(widgetConfig.getTransparency());
		weekViewConfig.setFontSize(widgetConfig.getFontSize());
		weekViewConfig.setDatabase((int) widgetConfig.getTimetableID());
		weekViewConfig.setWidgetHeightInPixels(widgetConfig.getHeightInPixels());
		weekViewConfig.setWidgetWidthInPixels(widgetConfig.getWidthInPixels());
        weekViewConfig.setDisplayTimetableName(widgetConfig.isDisplayTimetableName());

        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        boolean settings_daysVisible[] = new boolean[7];
        settings_daysVisible[0] = settings.getBoolean("" + "monday", true);
        settings_daysVisible[1] = settings.getBoolean("" + "tuesday", true);
        settings_daysVisible[2] = settings.getBoolean("" + "wednesday", true);
        settings_daysVisible[3] = settings.getBoolean("" + "thursday", true);
        settings_daysVisible[4] = settings.getBoolean("" + "friday", true);
        settings_daysVisible[5] = settings.getBoolean("" + "saturday", false);
        settings_daysVisible[6] = settings.getBoolean("" + "sunday", false);

        // Ersten Tag ermitteln
        int settings_firstDayOfWeek = settings.getInt("KEY_FIRST_DAY_OF_WEEK", 0);

		// Zeiten ermitteln
        WeekCalendar displayedWeek = new WeekCalendar();

        // Today's day index, checked against the same kind of visibility array as the list widget.
        int currentDayId = displayedWeek.getDayIdOfWeek();

        // Naechsten Tag finden, welcher nicht nach den Einstellungen ausgeblendet wird
        while ( !settings_daysVisible[currentDayId] ) {
            // Moves forward to the first visible day so the week computed below contains it; e.g.
            // with Saturday and Sunday hidden, a Saturday shows the following week.
            displayedWeek.goDayForward();
            currentDayId = displayedWeek.getDayIdOfWeek();
        }

        // The week bounds come from the day found above and the first-day-of-week setting (default
        // 0); WeekViewWeek draws that week into a bitmap.
        WeekViewWeek wvc = new WeekViewWeek(context, WeekViewWeek.WEEK_MODE_WIDGET, displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek), displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek), 0, 0, weekViewConfig);

		// Without a bitmap no update is sent, so the widget keeps its previous views.
		if (wvc.getBitmap() != null) {
			// Before Lollipop the bitmap is saved to a per-widget file and passed by URI; from
			// Lollipop on it is placed in the RemoteViews directly.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Bitmap ueber gespeicherte Datei setzen
				Uri bitmapUri = FileUtils.getAndSaveWidgetBitmap(wvc.getBitmap(), context, appWidgetId);
				remoteViews.setImageViewUri(R.id.mainBackgroundPictureWidget, bitmapUri);
			} else {
				remoteViews.setImageViewBitmap(R.id.mainBackgroundPictureWidget, wvc.getBitmap());
			}

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	@Override @TargetApi(16)
	public void onAppWidgetOptionsChanged( Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions ) {
		// Minimum width and height reported by the host for the new size.
		int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        // Load
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        WidgetConfig widgetConfig = new WidgetConfig(settings, appWidgetId);

        // New dimensions
        widgetConfig.setWidthInCells(getCellsForSize(context, minWidth, true));
        // Cell counts come from getCellsForSize and are saved, so later updates draw at the new
        // size.
        widgetConfig.setHeightInCells(getCellsForSize(context, minHeight, false));

        // Save
        widgetConfig.saveToPreferences(settings, appWidgetId);

		// A forced update redraws and reschedules the resized widget at once.
		update(context, appWidgetManager, new int[] {appWidgetId}, null);

		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
	}

	/**
	 * Returns how many cells a size fills by growing n until n cells minus padding reach the size,
	 * then returning n - 1. With cellSize 70, size 110 stops at n=2 and gives 1; size 180 reaches
	 * n=3 (210 - 30 = 180) and gives 2; any size up to 110 gives 1.
	 */
	private static int getCellsForSize(Context context, int size, boolean width) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// The current home app sets the cell size: one specific launcher package uses 85 wide and
		// 100 high instead of 70.
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String currentHomePackage = resolveInfo.activityInfo.packageName;

		int n = 2;
		int padding = 30;
		int cellSize = 70;

        if( currentHomePackage.equals("org.adw.launcher") ) {
            if (width)
                cellSize = 85;
            else
                cellSize = 100;
        }

		while( (n * cellSize) - padding < size )
			++n;

		return n - 1;
	}

	/**
	 * Schedules the week widget for 10 seconds past the day-end value, so its bitmap moves to the
	 * new day once per day.
	 */
	private void rescheduleWeekWidget( Context context, AppWidgetManager appWidgetManager, int appWidgetId, WidgetConfig widgetConfig ) {
		// Synchron an naechster Mitternacht:
		long nextEventTime = WeekCalendar.getEndTimeOfDay(System.currentTimeMillis()) + 10000;

		// Broadcast-Intent fuer sendBroadcast im AlarmManager:
		Intent intent = new Intent(context, WidgetMultiProvider.class);
		intent.putExtra("EXTRA_ID", appWidgetId);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// AlarmManager wird an einen bestimmten Intent gekoppelt -> pendingIntent muss gleich bleiben!
		setNewAlarm(context, AlarmManager.RTC, nextEventTime, pendingIntent, appWidgetId);
	}

    /**
     * Cancels the stored alarm for this widget, sets the new one and stores its PendingIntent;
     * storing it is what marks the widget as scheduled for filtered updates in update.
     */
    private static void setNewAlarm ( Context context, int type, long time, PendingIntent operation, int appWidgetId ) {
        if (myAlarmManager == null) {
            myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if (myPendingIntents == null) {
            myPendingIntents = new SparseArray<PendingIntent>();
        }

        // Cancel old Intent
        if (myPendingIntents.get(appWidgetId) != null)
            myAlarmManager.cancel(myPendingIntents.get(appWidgetId));

        // From Marshmallow on setExact is used so the alarm fires at the adjusted time; before
        // that, set is used, which the system may deliver later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myAlarmManager.setExact(type, adjustToMinuteStart(time), operation);
        } else {
            myAlarmManager.set(type, adjustToMinuteStart(time), operation);
        }

        myPendingIntents.put(appWidgetId, operation);
    }

    /**
     * Moves a time back to one second past the start of its minute when it lies more than three
     * seconds into that minute, keeping milliseconds; e.g. 10:16:30.250 becomes 10:16:01.250,
     * while 10:16:02 stays. The result can therefore be up to 59 seconds earlier than requested.
     */
    private static long adjustToMinuteStart ( long time ) {
        Calendar newTime = Calendar.getInstance();
        newTime.setTimeInMillis(time);

        int currentSecondOfMinute = newTime.get(Calendar.SECOND);

        // Adjust time to minute start (+1 s) if more than 3 seconds past it
        if (currentSecondOfMinute > 3)
            time = time - (currentSecondOfMinute * 1000) + 1000;

        // Adjust to avoid past
        if (time <= System.currentTimeMillis()) {
            // If the adjusted time is not in the future, it is pushed one second ahead.
            time += 1000;
        }

        // Should not happen
        if (time <= System.currentTimeMillis()) {
            // If it is still not in the future, the alarm is put one hour ahead instead.
            time = System.currentTimeMillis() + 60L * 60L * 1000L;
        }

        return time;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Alarms outlive the process, so when the static fields are not set the broadcast
        // PendingIntent is looked up again by its widget id.
        AlarmManager alarmManager = (myAlarmManager != null) ? myAlarmManager : (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            // A stored PendingIntent is preferred; otherwise the lookup with FLAG_NO_CREATE
            // returns null when none exists, so nothing is created just to cancel it.
            PendingIntent pendingIntent = (myPendingIntents != null) ? myPendingIntents.get(appWidgetId) : null;
            if (pendingIntent == null)
                pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, new Intent(context, WidgetMultiProvider.class), PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null)
                alarmManager.cancel(pendingIntent);
            // Removing the id makes later filtered updates skip this widget.
            if (myPendingIntents != null)
                myPendingIntents.remove(appWidgetId);
        }
    }

    @Override
	public void onDisabled( Context context ) {
        // Cancels alarms for widget ids still known to the manager, but only when both statics
        // exist in this process.
        if (myPendingIntents != null && myAlarmManager != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            WidgetMultiProvider provider = new WidgetMultiProvider();
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), provider.getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                if (myPendingIntents.get(appWidgetId) != null)
                    myAlarmManager.cancel(myPendingIntents.get(appWidgetId));
            }
        }

        // Resetting the statics makes the next update in this process refresh all widgets
        // regardless of action.
        myPendingIntents = null;
        myAlarmManager = null;
    }

    @Override
    public void onReceive( Context context, Intent intent ) {
        // -1 marks a broadcast without a widget id, meaning anything other than this provider's
        // own alarms.
        int widgetToUpdate = intent.getIntExtra("EXTRA_ID", -1);
        appendLog("widget onReceive " + intent.getAction() + "/" + widgetToUpdate);

        if (widgetToUpdate != -1) { // Widget speziell selektiert
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = new int[1];
            appWidgetIds[0] = widgetToUpdate;
            // An alarm broadcast forces an update of just this widget, which also sets its next
            // alarm.
            update(context, appWidgetManager, appWidgetIds, null);
        } else if (UPDATE_MULTI_WIDGETS.equals(intent.getAction())) { // Alle Widgets aktualisieren
            // Forced refresh of all widgets of this provider.
            updateAllMultiWidgets(context, intent.getAction());
        } else if (AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED.equals(intent.getAction())) {
            // Filtered refresh; super.onReceive then dispatches the broadcast to the matching
            // AppWidgetProvider callback, here onAppWidgetOptionsChanged.
            updateAllMultiWidgets(context, intent.getAction());
            super.onReceive(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            updateAllMultiWidgets(context, intent.getAction());
            super.onReceive(context, intent);
        }  else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            updateAllMultiWidgets(context, intent.getAction());
            super.onReceive(context, intent);
        } else { // Wann immer die anderen onReceive implementiert werden, bitte auch auf jeden Fall das super-Objekt setzen
            // Standard widget broadcasts such as update, deleted and disabled reach onUpdate,
            // onDeleted and onDisabled through here.
            super.onReceive(context, intent);
        }
    }

    /**
     * Refreshes every widget of this provider. actionString is passed to update as the filter:
     * UPDATE_MULTI_WIDGETS or null forces all, while other actions only touch widgets with a
     * stored alarm once any alarm has been set.
     */
    public static void updateAllMultiWidgets(Context context, String actionString) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A new instance gives access to the private update; the alarm state it uses is static and
        // so shared.
        WidgetMultiProvider provider = new WidgetMultiProvider();
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), provider.getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        provider.update(context, appWidgetManager, appWidgetIds, actionString);
    }

    public void appendLog(String text) {
    }
}
