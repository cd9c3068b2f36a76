package com.selteren.widgets;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

public class NextSubjectConfig extends Activity {

	int	mAppWidgetId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cancel up front so that backing out or finishing early aborts placing the widget. Only
		// the success path below replaces this result.
		setResult(RESULT_CANCELED);

		// Get configuration, store in mAppWidgetId
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// With no extras the field keeps its initial 0, which is the value of
			// INVALID_APPWIDGET_ID, so both cases end in the check below.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If no widget id set, terminate
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// Write current subject into the widget's views
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		NextSubjectWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);

		// Register Alarm Manager (first update after 10 seconds, then every minute)
		Intent widgetUpdateIntent = new Intent(NextSubjectWidgetProvider.NEXT_SUBJECT_WIDGET_2_UPDATE);
		// The action and request code match restartAlarmManager in the provider, so both get the
		// same PendingIntent. Scheduling it again replaces the existing alarm rather than adding a
		// second one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this /* context */, 0, widgetUpdateIntent, 0 /* flags */);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, 10);
		alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 60000, pendingIntent);
		// Stored so the provider can cancel this alarm when the widgets go away.
		NextSubjectWidgetProvider.SaveAlarmManager(alarmManager, pendingIntent);

		// Return the configured widget id as result
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// Returning the id with RESULT_OK confirms placement of the widget.
		setResult(RESULT_OK, resultValue);
		finish();
	}

}
