package com.selteren.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.selteren.utils.SettingsConstants;

/**
 * Asks the user to rate the app once it has been started often enough over enough days. The
 * counters are kept in the "prefs" preferences like all other settings.
 */
public class AppRater {

    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 7;

    /**
     * Counts one launch and shows the rate dialog when both limits are reached. The context must
     * be an Activity, because a dialog is shown on it.
     */
    public static void app_launched(final Context context, String message, String rateLabel, String remindLabel, String noThanksLabel) {
        final SharedPreferences prefs = context.getSharedPreferences("prefs", 0);
        if (prefs.getBoolean(SettingsConstants.KEY_APPRATER_DONTSHOWAGAIN, false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong(SettingsConstants.KEY_APPRATER_LAUNCHCOUNT, 0) + 1;
        editor.putLong(SettingsConstants.KEY_APPRATER_LAUNCHCOUNT, launchCount);

        long firstLaunch = prefs.getLong(SettingsConstants.KEY_APPRATER_FIRSTLAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(SettingsConstants.KEY_APPRATER_FIRSTLAUNCH, firstLaunch);
        }
        editor.commit();

        if (launchCount >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 86400000L) {
            showRateDialog(context, message, rateLabel, remindLabel, noThanksLabel);
        }
    }

    private static void showRateDialog(final Context context, String message, String rateLabel, String remindLabel, String noThanksLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton(rateLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dontShowAgain(context);
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Constants.APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    // no store app installed: nothing to open
                }
            }
        });
        // "Remind me" starts counting launches and days again.
        builder.setNeutralButton(remindLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = context.getSharedPreferences("prefs", 0).edit();
                editor.remove(SettingsConstants.KEY_APPRATER_LAUNCHCOUNT);
                editor.remove(SettingsConstants.KEY_APPRATER_FIRSTLAUNCH);
                editor.commit();
            }
        });
        builder.setNegativeButton(noThanksLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dontShowAgain(context);
            }
        });
        builder.show();
    }

    private static void dontShowAgain(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("prefs", 0).edit();
        editor.putBoolean(SettingsConstants.KEY_APPRATER_DONTSHOWAGAIN, true);
        editor.commit();
    }
}
