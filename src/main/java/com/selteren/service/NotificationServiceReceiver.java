/*
 * Turns alarm broadcasts from NotificationService into status-bar notifications, and restarts that
 * service after boot so its alarms are set again. Sound and vibration follow the stored alarm-mode
 * setting, and tapping a notification opens WeekView.
 */
package com.selteren.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.selteren.R;
import com.selteren.main.WeekView;

public class NotificationServiceReceiver extends BroadcastReceiver{
	protected final static String TAG = "* NotServiceReceiver *";
	
	/**
	 * Stored values of the alarm-mode setting read in createNotification.
	 */
	public final static int NOTIFICATION_ALARM_MODE_DEFAULT = 0;
	public final static int NOTIFICATION_ALARM_MODE_SILENT = 1;
	public final static int NOTIFICATION_ALARM_MODE_VIBRATE = 2;
	public final static int NOTIFICATION_ALARM_MODE_ALARM = 3;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarms do not survive a reboot, so the service is started to rebuild them.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
			Intent in = new Intent(context, NotificationService.class);
			context.startService(in);
		} else if (intent.getAction().equals("_ACTION_FIRE_NOTIFICATION")) {
			SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);;
			boolean settings_notifications = settings.getBoolean("KEY_NOTIFICATIONS", true);
			// With notifications turned off, fired alarms are silently dropped.
			if (settings_notifications) {
				final String time = intent.getStringExtra("EXTRA_TIME");
				final String title = intent.getStringExtra("EXTRA_TITLE");
				final int type = intent.getIntExtra("EXTRA_TYPE", -1);
				
				createNotification(context, title, time);
			}
		}
	}
	
	private void createNotification(Context context, String title, String text) {
        //Creates a notification
        
		if (context == null) return;
		
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);;
		int settings_notificationsAlarmMode = settings.getInt("KEY_NOTIFICATIONS_ALARM_MODE", 0);
		// The default is the system notification sound URI, or an empty string when none exists.
		// An empty string later selects the default URI again.
		String settings_notificationsRingtone = settings.getString("KEY_NOTIFICATION_RINGTONE", 
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) != null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString() : "");
		
		Intent clickIntent = new Intent(context, WeekView.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, clickIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setSmallIcon(R.drawable.icon_white)
                        .setContentText(text)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        // The default mode leaves sound and vibration to the builder's defaults. Alarm mode plays
        // the chosen ringtone without vibration. Vibrate mode vibrates for 900 ms right away
        // without sound. Silent mode sets neither.
        if (settings_notificationsAlarmMode != NOTIFICATION_ALARM_MODE_DEFAULT) {
        	if (settings_notificationsAlarmMode == NOTIFICATION_ALARM_MODE_ALARM) {
        		mBuilder.setSound(settings_notificationsRingtone.equals("") ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(settings_notificationsRingtone));
        	} else {
        		mBuilder.setSound(null);
        	}
        	if (settings_notificationsAlarmMode == NOTIFICATION_ALARM_MODE_VIBRATE) {
        		mBuilder.setVibrate(new long[] {0, 900});
        	} else {
        		mBuilder.setVibrate(null);
        	}
        }
        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the title, so a new notification with the same title replaces the one
        // already shown.
        mNotificationManager.notify(title.hashCode(), mBuilder.getNotification());
    }
}
