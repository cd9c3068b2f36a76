package com.selteren.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.selteren.events.Event;
import com.selteren.events.EventCrawler;

import java.util.List;

/**
 * IntentService that reschedules itself by alarm after the next event boundary and switches the
 * ringer between the mute setting and the saved normal mode.
 */
public class MuteService extends IntentService {
    private static final String TAG = "* MuteService *";
    private boolean canceled = false;
    /**
     * These are static so a later instance can cancel an alarm set by an earlier one; they are
     * lost if the process dies.
     */
    private static AlarmManager myAlarmManager;
    private static PendingIntent myPendingIntent;

    //used settings
    private boolean[] settings_daysVisible = new boolean[7];
    private int settings_mute_after_minutes;
    private int settings_mute_before_minutes;

    private int settings_mute;
    private int settings_normalRingerMode;
    private boolean settings_mute_active;

    public MuteService() {
        super("MuteService");
    }

    /**
     * Handles mute process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        //cancel all alarms to avoid multiple mute alarms in case user has this service started twice previously
        cancelAllAlarms();

        // Settings must load before the stop check, because the stop branch needs the saved normal
        // ringer mode.
        loadSettings();

        if (intent.hasExtra("EXTRA_STOP")) {
            //reset ringer mode to normal state on stop
            canceled = true;

            // -1 means no normal mode was ever saved, and in that case the ringer is left
            // unchanged.
            if (settings_normalRingerMode != -1) {
                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                am.setRingerMode(settings_normalRingerMode);
            }
            // performActions still runs after this. With canceled set, it clears the mute flag and
            // schedules no new alarm.
            stopSelf();
        } else {
            canceled = false;
        }

        performActions();
    }

    /**
     * Saves AlarmManager so that it is possible to cancel singleton alarms, even if service is restarted.
     */
    private void SaveAlarmManager(AlarmManager tAlarmManager,
                                  PendingIntent tPendingIntent) {
        myAlarmManager = tAlarmManager;
        myPendingIntent = tPendingIntent;
    }

    /**
     * Gets the next subject and mutes with its given properties.
     * Sets the next restart call for the next subject after this subjects start.
     */
    private void performActions() {
        // One-hour fallback so the service still wakes again when no event is found.
        long totalMillisecsToNextEvent = AlarmManager.INTERVAL_HOUR; // set default time if there is no event
        Event chosenSubject = null;

        // get next subject and get mute ringermode
        List<Event> nextSubjectList = EventCrawler.getNextSubjects(this, 1,
                settings_mute_before_minutes, settings_mute_after_minutes,
                false);

        if (nextSubjectList.size() > 0) {
            chosenSubject = nextSubjectList.get(0);
            totalMillisecsToNextEvent = chosenSubject.getTotalMillisecsToNextEvent();
        }

        boolean subjectRunning = false;
        if (chosenSubject != null && chosenSubject.isRunning()) {
            subjectRunning = true;
        }

        //Mute device if not canceled
        if (!canceled) {
            mute(subjectRunning);
        } else {
            saveMuteActiveState(false);
        }

        // set next restart for next subject and save the alarm manager if mute is active
        if (!canceled && settings_mute != 0) {
            Intent i = new Intent(this, MuteService.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each set
            // replaces the previous alarm.
            PendingIntent pintent = PendingIntent.getService(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Fires 1.5 s after the boundary. For example, an event 10 minutes away fires at now +
            // 600000 + 1500 ms.
            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + totalMillisecsToNextEvent + 1500, pintent);
            SaveAlarmManager(alarm, pintent);
        }
    }

    /**
     * Sets ringer mode to the specific value of the saved app setting and saves the current ringermode as normal mode.
     *
     * @param subjectRunning Whether a subject is currently running.
     */
    private void mute(boolean subjectRunning) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        saveNormalRingerModeIfPossible(audioManager.getRingerMode());

        if (subjectRunning) {
            // The ringer is only set when it differs. If it is already silent, the flag was set
            // earlier by saveNormalRingerModeIfPossible.
            if (settings_mute == 1
                    && audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                saveMuteActiveState(true);
            } else if (settings_mute == 2
                    && audioManager.getRingerMode() != AudioManager.RINGER_MODE_VIBRATE) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                saveMuteActiveState(true);
            } else if (settings_mute == 0) {
                // mute is not activated
            }
        } else {
            // Outside a subject the normal mode is restored and the flag cleared, so the next mute
            // captures the mode current at that time.
            if (settings_normalRingerMode != -1) {
                audioManager.setRingerMode(settings_normalRingerMode);
            }
            saveMuteActiveState(false);
        }
    }

    private String getRingerModeString(int ringerMode) {
        String str;
        switch (ringerMode) {
            case AudioManager.RINGER_MODE_SILENT:
                str = ("RINGER_MODE_SILENT");

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                str = ("RINGER_MODE_NORMAL");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                str = ("RINGER_MODE_VIBRATE");
                break;
            default:
                str = ("RINGER_MODE NOT FOUND");
                break;
        }
        return str;
    }

    /**
     * Saves if mute is active in preferences
     */
    private void saveMuteActiveState(boolean muteActive) {
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("KEY_MUTE_ACTIVE", muteActive);

        // commit writes synchronously, so the value is stored before the service can end.
        editor.commit();
    }

    /**
     * Saves the current ringer mode as normal ringer mode if mute is not active.
     */
    private void saveNormalRingerModeIfPossible(int ringerModeNormal) {
        if (!settings_mute_active) {
            SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("KEY_NORMAL_MUTE_MODE", ringerModeNormal);
            editor.putBoolean("KEY_MUTE_ACTIVE", true);

            editor.commit();

            settings_normalRingerMode = ringerModeNormal;
        }
    }

    private void cancelAllAlarms() {
        if (myAlarmManager != null && myPendingIntent != null) {
            myAlarmManager.cancel(myPendingIntent);
        }
    }


    private void loadSettings() {
        // Retrieve shared prefs
        SharedPreferences settings = getSharedPreferences("prefs",
                Context.MODE_PRIVATE);

        //weekdays
        settings_daysVisible[0] = settings.getBoolean("monday", true);
        settings_daysVisible[1] = settings.getBoolean("tuesday", true);
        settings_daysVisible[2] = settings.getBoolean("wednesday", true);
        settings_daysVisible[3] = settings.getBoolean("thursday", true);
        settings_daysVisible[4] = settings.getBoolean("friday", true);
        settings_daysVisible[5] = settings.getBoolean("saturday", false);
        settings_daysVisible[6] = settings.getBoolean("sunday", false);

        //mute
        settings_mute = settings.getInt("KEY_MUTE", 0);
        settings_mute_active = settings.getBoolean("KEY_MUTE_ACTIVE", false);
        // -1 marks that no normal mode has been saved yet; it is checked before every restore.
        settings_normalRingerMode = settings.getInt("KEY_NORMAL_MUTE_MODE", -1);
        settings_mute_before_minutes = settings.getInt("KEY_MUTE_BEFORE_MINUTES", 0);
        settings_mute_after_minutes = settings.getInt("KEY_MUTE_AFTER_MINUTES", 0);
    }
}
