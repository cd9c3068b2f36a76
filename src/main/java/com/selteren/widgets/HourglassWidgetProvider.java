package com.selteren.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.selteren.R;
import com.selteren.events.Event;
import com.selteren.events.EventCrawler;
import com.selteren.main.WeekView;
import com.selteren.utils.SettingsConstants;
import com.selteren.utils.WidgetUtils;

import java.util.List;

/**
 * Counts down to the next start or end of a lesson. The sand (a progress bar) runs from the
 * previous boundary to the next one. It caches in the un-suffixed keys, as NextSubjectWidgetProvider
 * does in the _2 keys.
 */
public class HourglassWidgetProvider extends AppWidgetProvider {

	public static final String	HOURGLASS_WIDGET_UPDATE	= "HOURGLASS_WIDGET_UPDATE";
	/**
	 * Static like in NextSubjectWidgetProvider: a null alarm manager makes onUpdate register the
	 * minute alarm again.
	 */
	static AlarmManager			myAlarmManager;
	static PendingIntent		myPendingIntent			= null;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (myAlarmManager == null && appWidgetIds.length != 0) {
			// First update after 10 seconds, then every minute
			Intent widgetUpdateIntent = new Intent(context, HourglassWidgetProvider.class).setAction(HOURGLASS_WIDGET_UPDATE);
			myPendingIntent = PendingIntent.getBroadcast(context, 0, widgetUpdateIntent, PendingIntent.FLAG_IMMUTABLE);
			myAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			myAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + 10000, 60000, myPendingIntent);
		}

		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDisabled(Context context) {
		if (myAlarmManager != null && myPendingIntent != null) {
			myAlarmManager.cancel(myPendingIntent);
		}
		myAlarmManager = null;
	}

	/**
	 * Draws one widget from the cache while at least a minute remains until the cached boundary,
	 * otherwise searches the next subject again and rewrites the cache.
	 */
	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.hourglasswidget);
		SharedPreferences settings = context.getSharedPreferences(SettingsConstants.KEY_PREFERENCES, Context.MODE_PRIVATE);
		int now = (int) (System.currentTimeMillis() / 1000);

		// Seconds since the epoch of the next boundary, 0 if nothing has been cached
		int secondsOfNextEvent = settings.getInt(SettingsConstants.KEY_CACHE_SECONDSTONEXTEVENT, 0);
		boolean subjectRunning = settings.getBoolean(SettingsConstants.KEY_CACHE_SUBJECTRUNNING, false);
		String name = settings.getString(SettingsConstants.KEY_CACHE_NAME, "");

		if (secondsOfNextEvent == 0 || (secondsOfNextEvent - now) / 60 <= 0) {
			List<Event> nextSubjects = EventCrawler.getNextSubjects(context, 1, 0, 0, false);
			secondsOfNextEvent = 0;
			if (nextSubjects.size() > 0) {
				Event se = nextSubjects.get(0);
				// The crawler counts from the current second, so this is the boundary itself.
				secondsOfNextEvent = (int) ((System.currentTimeMillis() + se.getTotalMillisecsToNextEvent()) / 1000);
				subjectRunning = se.isRunning();
				name = se.getSubject().getNameLong();

				// The sand runs from the end of the last countdown, or from now when that one
				// did not end before this boundary.
				int lastTime = settings.getInt(SettingsConstants.KEY_HOURGLASS_LAST_TIME, 0);
				int lastEnd = lastTime + settings.getInt(SettingsConstants.KEY_HOURGLASS_TOTAL_TIME, 0);
				if (lastEnd != secondsOfNextEvent) {
					lastTime = (lastEnd > 0 && lastEnd <= now) ? lastEnd : now;
				}

				SharedPreferences.Editor editor = settings.edit();
				editor.putInt(SettingsConstants.KEY_CACHE_SECONDSTONEXTEVENT, secondsOfNextEvent);
				editor.putBoolean(SettingsConstants.KEY_CACHE_SUBJECTRUNNING, subjectRunning);
				editor.putString(SettingsConstants.KEY_CACHE_NAME, name);
				editor.putInt(SettingsConstants.KEY_HOURGLASS_LAST_TIME, lastTime);
				editor.putInt(SettingsConstants.KEY_HOURGLASS_TOTAL_TIME, secondsOfNextEvent - lastTime);
				editor.commit();
			}
		}

		if (secondsOfNextEvent != 0) {
			int total = settings.getInt(SettingsConstants.KEY_HOURGLASS_TOTAL_TIME, 0);
			int remaining = Math.max(0, secondsOfNextEvent - now);
			String timer = WidgetUtils.createTimerString(context, remaining / 60);
			views.setTextViewText(R.id.hourglasswidget_time, context.getString(subjectRunning ? R.string.another : R.string.in) + " " + timer);
			views.setTextViewText(R.id.hourglasswidget_subject, name);
			// The sand left in the upper bulb
			views.setProgressBar(R.id.hourglasswidget_progress, total, Math.min(remaining, total), false);
		} else {
			views.setTextViewText(R.id.hourglasswidget_time, "");
			views.setTextViewText(R.id.hourglasswidget_subject, context.getString(R.string.no_subject));
			views.setProgressBar(R.id.hourglasswidget_progress, 1, 0, false);
		}

		// Tapping the widget opens WeekView.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, WeekView.class), PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.hourglasswidget_container, pendingIntent);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (HOURGLASS_WIDGET_UPDATE.equals(intent.getAction()) || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// After a reboot the alarm and the static fields are gone, so this registers it again.
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, HourglassWidgetProvider.class)));
		} else {
			super.onReceive(context, intent);
		}
	}

}
