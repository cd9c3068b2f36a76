/*
 * Formats minute counts as short day/hour/minute text and refreshes the app's widgets. It asks
 * AppWidgetManager which ids each provider class has and calls that provider's onUpdate on a new
 * instance when ids exist. Before the hourglass and next-subject widgets update, it sets their
 * cached seconds-to-next-event values to 0 in the "prefs" file.
 */
package com.selteren.utils;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.selteren.R;
import com.selteren.widgets.HourglassWidgetProvider;
import com.selteren.widgets.NextSubjectWidgetProvider;
import com.selteren.widgets.WidgetList4x1Provider;
import com.selteren.widgets.WidgetList4x2Provider;
import com.selteren.widgets.WidgetList4x3Provider;
import com.selteren.widgets.WidgetList4x4Provider;
import com.selteren.widgets.WidgetMultiProvider;

public final class WidgetUtils {
	
	private static final String TAG = "* WidgetUtils *";
	
	private WidgetUtils() {
		throw new AssertionError();
	}
	
	/**
	 * Splits the minutes with integer division; for example, 1565 gives days 1565/1440 = 1, hours
	 * (1565-1440)/60 = 2 and minutes 125-120 = 5, so the result is days, hours and minutes, each
	 * followed by its short unit string from resources. Zero days or zero hours are left out, but
	 * minutes are always added, so 0 gives 0 and the minutes unit.
	 */
	public static String createTimerString(Context context, long timeInMinutes) {
		String time = "";
		final int days = (int) (timeInMinutes/(60*24));
		final int hours = (int) ((timeInMinutes-days*60*24)/60);
		final int mins = (int) (timeInMinutes-days*60*24-hours*60);
		if (days != 0)
			time += days+context.getResources().getString(R.string.days_short)+" ";
		if (hours != 0)
			time += hours+context.getResources().getString(R.string.hours_short)+" ";
		time += mins+context.getResources().getString(R.string.minutes_short);
		return time;
	}
	
	public static void updateAllWidgets(final Context context) {
		// Update WidgetMultiProvider
		WidgetMultiProvider.updateAllMultiWidgets(context, null);
		
		// Update WidgetListProvider
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// onUpdate runs only when at least one widget of that provider is placed; an empty array
		// skips it.
		int appWidgetIds[] = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetList4x1Provider.class));
		if (appWidgetIds.length > 0)
			new WidgetList4x1Provider().onUpdate(context, appWidgetManager, appWidgetIds);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetList4x2Provider.class));
		if (appWidgetIds.length > 0)
			new WidgetList4x2Provider().onUpdate(context, appWidgetManager, appWidgetIds);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetList4x3Provider.class));
		if (appWidgetIds.length > 0)
			new WidgetList4x3Provider().onUpdate(context, appWidgetManager, appWidgetIds);
		
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetList4x4Provider.class));
		if (appWidgetIds.length > 0)
			new WidgetList4x4Provider().onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Update hourglass widget.
		SharedPreferences settings = context.getSharedPreferences(SettingsConstants.KEY_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// commit writes synchronously, so the 0 is stored before the hourglass provider's onUpdate
		// runs.
		editor.putInt(SettingsConstants.KEY_CACHE_SECONDSTONEXTEVENT, 0);
		editor.commit();
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, HourglassWidgetProvider.class));
		if (appWidgetIds.length > 0)
			new HourglassWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);

		// Reuses the same editor to reset the second cached value before the next-subject widgets
		// update.
		editor.putInt(SettingsConstants.KEY_CACHE_SECONDSTONEXTEVENT_2, 0);
		editor.commit();
		appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NextSubjectWidgetProvider.class));
		if (appWidgetIds.length > 0)
			new NextSubjectWidgetProvider().onUpdate(context, appWidgetManager, appWidgetIds);
	}
	
}
