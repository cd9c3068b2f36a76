package com.selteren.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selteren.R;
import com.selteren.events.Event;
import com.selteren.events.EventCrawler;
import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.WidgetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of the list of a multi widget. Its extras are the ones WidgetMultiProvider puts into the
 * intent of ListWidgetService. Each row is bound like a row of WidgetListProvider.
 */
public class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private final Context context;
	private final int widgetType;
	private final int contentType;
	private final int designID;
	private final int fontSize;
	private final boolean use24HoursFormat;
	private final boolean displayTimer;
	private final long startTime;
	private final long endTime;
	private final long timetableID;
	private List<Event> events = new ArrayList<Event>();

	public ListRemoteViewsFactory(Context context, Intent intent) {
		this.context = context;
		widgetType = intent.getIntExtra("EXTRA_TYPE", WidgetConfig.WIDGET_TYPE_SUBJECTS);
		use24HoursFormat = intent.getBooleanExtra("EXTRA_24_HOURS_VIEW", true);
		displayTimer = intent.getBooleanExtra("EXTRA_TIME", false);
		designID = intent.getIntExtra("EXTRA_DESIGN", 1);
		fontSize = intent.getIntExtra("EXTRA_FONTSIZE", 1);
		contentType = intent.getIntExtra("EXTRA_WIDGET_CONTENT", WidgetConfig.WIDGET_CONTENT_NEXT_SUBJECTS);
		timetableID = intent.getLongExtra("EXTRA_TIMETABLE_ID", -1);
		// Only given for the subjects of a day
		startTime = intent.getLongExtra("EXTRA_STARTTIME", -1);
		endTime = intent.getLongExtra("EXTRA_ENDTIME", -1);
	}

	/**
	 * The events a list widget of the given type shows, in chronological order and at most
	 * maxCount. Subjects are the next ones, or with content type 1 and a start time those up to
	 * the end of that day; type 4 merges exams and exercises.
	 */
	static List<Event> fetchEvents(Context context, int widgetType, int maxCount, int contentType, long startTime, long endTime, long timetableID) {
		List<Event> events = new ArrayList<Event>();
		switch (widgetType) {
		case WidgetConfig.WIDGET_TYPE_SUBJECTS:
			if (contentType == WidgetConfig.WIDGET_CONTENT_SUBJECTS_OF_DAY && startTime != -1)
				events = EventCrawler.getNextSubjects(context, maxCount, 0, 0, true, startTime, endTime, timetableID);
			else
				events = EventCrawler.getNextSubjects(context, maxCount, 0, 0, false, timetableID);
			break;
		case WidgetConfig.WIDGET_TYPE_EXERCISES:
			events = EventCrawler.getNextEvents(context, 0, maxCount, timetableID);
			break;
		case WidgetConfig.WIDGET_TYPE_EXAMS:
			events = EventCrawler.getNextEvents(context, 1, maxCount, timetableID);
			break;
		case WidgetConfig.WIDGET_TYPE_EXERCISES_AND_EXAMS:
			events = EventCrawler.getNextEvents(context, 1, maxCount, timetableID);
			events.addAll(EventCrawler.getNextEvents(context, 0, maxCount, timetableID));
			break;
		}
		Collections.sort(events);
		// getNextEvents returns whole two-week windows, so there may be more than asked for.
		return events.size() > maxCount ? new ArrayList<Event>(events.subList(0, maxCount)) : events;
	}

	/**
	 * Fills the views of layout widget_multi_element (also included as the single element of
	 * widget_multi) with one event, as WidgetListProvider.writeList does for one row.
	 */
	static void bindEventToView(Context context, RemoteViews remoteViews, Event event, boolean displayTimer, boolean use24HoursFormat, int fontSize, int designID) {
		String timer;
		// The timer is for subjects only, as in the timer list widget
		if (!displayTimer || event.getEventType() != Event.TYPE_SUBJECT) {
			timer = WidgetListProvider.createDaysToEventString(context, event.getDaysToEvent());
		} else if (event.isRunning()) {
			timer = context.getString(R.string.another) + " " + WidgetUtils.createTimerString(context, event.getTimeToEventEnd());
		} else {
			timer = context.getString(R.string.in) + " " + WidgetUtils.createTimerString(context, event.getTimeToEventStart());
		}

		String time;
		String location = "";
		String information = "";
		long day;
		if (event.getEventType() == Event.TYPE_SUBJECT) {
			location = event.getSubject().getRoom();
			day = event.getDate();
			time = timer + ", " + DateFormatUtils.getTimeString(event.getSubject().getStartHour(), event.getSubject().getStartMinute(), use24HoursFormat, true) + " - "
					+ DateFormatUtils.getTimeString(event.getSubject().getEndHour(), event.getSubject().getEndMinute(), use24HoursFormat, true) + "  (" + Constants.DATEFORMAT_DD_MMM.format(day) + ")";
		} else {
			day = event.getTime();
			time = timer + "  (" + Constants.DATEFORMAT_DD_MMM.format(day) + ")";
			information = event.getTypeString() + ", " + event.getSubject().getNameShort();
		}

		// Events before the end of today in bold
		int paintFlags = Paint.ANTI_ALIAS_FLAG;
		if (day < WeekCalendar.getStartTimeOfDay(System.currentTimeMillis()) + Constants.MILLISEC_PER_DAY)
			paintFlags |= Paint.FAKE_BOLD_TEXT_FLAG;
		remoteViews.setInt(R.id.element_title, "setPaintFlags", paintFlags);
		remoteViews.setInt(R.id.element_description, "setPaintFlags", paintFlags);

		remoteViews.setTextViewText(R.id.element_title, event.getTitle());
		remoteViews.setTextViewText(R.id.element_description, time);
		remoteViews.setTextViewText(R.id.element_location, location);
		remoteViews.setTextViewText(R.id.element_information, information);
		// Hide information and location if nothing is specified
		int locationVisibility = location.equals("") ? View.GONE : View.VISIBLE;
		remoteViews.setViewVisibility(R.id.element_location, locationVisibility);
		remoteViews.setViewVisibility(R.id.element_icon_house, locationVisibility);
		int informationVisibility = information.equals("") ? View.GONE : View.VISIBLE;
		remoteViews.setViewVisibility(R.id.element_information, informationVisibility);
		remoteViews.setViewVisibility(R.id.element_icon_info, informationVisibility);
		remoteViews.setInt(R.id.element_color, "setBackgroundColor", event.getBackgroundColor());

		// Designs 0 and 1 have a light body, the others a dark one
		int textColor = (designID == 0 || designID == 1) ? Color.BLACK : Color.WHITE;
		int[] texts = { R.id.element_title, R.id.element_description, R.id.element_location, R.id.element_information };
		for (int id : texts) {
			remoteViews.setTextColor(id, textColor);
			// Font sizes as in WidgetListProvider; the normal size is the layout's
			if (fontSize != 1)
				remoteViews.setFloat(id, "setTextSize", id == R.id.element_title ? (fontSize == 0 ? 9 : 15) : (fontSize == 0 ? 7 : 11));
		}
		for (int id : new int[] { R.id.element_icon_clock, R.id.element_icon_house, R.id.element_icon_info })
			remoteViews.setInt(id, "setColorFilter", textColor);
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		events = fetchEvents(context, widgetType, WidgetMultiProvider.MAX_NUMBER_LIST_ELEMENTS, contentType, startTime, endTime, timetableID);
	}

	@Override
	public void onDestroy() {
		events.clear();
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_multi_element);
		if (position < events.size())
			bindEventToView(context, row, events.get(position), displayTimer, use24HoursFormat, fontSize, designID);
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

}
