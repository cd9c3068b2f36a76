package com.selteren.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * An adapter class that wraps the new material design {@link DatePickerDialog} and the regular android {@link DatePickerDialog} into one.
 *
 * On screens >320px, the material design {@link DatePickerDialog} will be used, otherwise the regular android {@link DatePickerDialog}
 */
public class DatePickerDialogAdapter {

    private static final boolean USE_STANDARD_DIALOG_IF_POSSIBLE = true;

    /**
     * The constructor sets exactly one of these two dialogs; the other stays null.
     */
    private com.wdullaer.materialdatetimepicker.date.DatePickerDialog libraryDialog;
    private DatePickerDialog androidDialog;

    /**
     * Interface that receives the selected date.
     */
    public interface OnDateSetListenerAdapter {
        /**
         * @param year year
         * @param monthOfYear month(0 based)
         * @param dayOfMonth day of month
         */
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Constructor that takes the current time as initial values
     *
     * @param context given {@link Context}
     * @param onDateSetListener callback that will receive the selected date
     */
    public DatePickerDialogAdapter(Context context, OnDateSetListenerAdapter onDateSetListener, boolean isDarkTheme) {
        // Defaults to today's date in the default time zone.
        this(context, onDateSetListener, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH), isDarkTheme);
    }

    /**
     * Constructor that takes initial values via the given calendar.
     *
     * @param context given {@link Context}
     * @param onDateSetListener callback that will receive the selected date
     * @param initialStartTime initial values based on the raw timestamp
     */
    public DatePickerDialogAdapter(Context context, OnDateSetListenerAdapter onDateSetListener, Calendar initialStartTime, boolean isDarkTheme) {
        this(context, onDateSetListener, initialStartTime.get(Calendar.YEAR), initialStartTime.get(Calendar.MONTH), initialStartTime.get(Calendar.DAY_OF_MONTH), isDarkTheme);
    }

    /**
     * Constructor that takes initial values directly.
     *
     * @param context given {@link Context}
     * @param onDateSetListener callback that will receive the selected date
     * @param initialYear initial year
     * @param initialMonthOfYear initial month (0 based)
     * @param initialDayOfMonth initial day of month
     */
    public DatePickerDialogAdapter(Context context, OnDateSetListenerAdapter onDateSetListener, int initialYear, int initialMonthOfYear, int initialDayOfMonth, boolean isDarkTheme) {
        // True selects the platform dialog, false the library dialog.
        if (DisplayUtils.has320Screen(context)) {
            // on small screens, we have to use the standard android date/time picker, because
            // the material design date/time picker doesn't show all items, and it's not possible to fix this (without hardcoding the font sizes)
            // -> the only alternative is to disable the new picker on small screens

            // create the listener
            DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The month is passed on unchanged, 0-based as the platform dialog delivers
                    // it.
                    onDateSetListener.onDateSet(year, monthOfYear, dayOfMonth);
                }
            };
            // create the dialog
            androidDialog = new DatePickerDialog(context, listener, initialYear, initialMonthOfYear, initialDayOfMonth);
            // enable back button
            androidDialog.setCancelable(true);
        } else {
            // else, we have space for the colorful material design date/time picker
            // create the listener
            com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener listener = new com.wdullaer.materialdatetimepicker.date.DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(com.wdullaer.materialdatetimepicker.date.DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    // Both branches call the same listener with the same arguments, so callers
                    // can't tell which dialog was used.
                    onDateSetListener.onDateSet(year, monthOfYear, dayOfMonth);
                }
            };
            // create the dialog
            libraryDialog = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(listener, initialYear, initialMonthOfYear, initialDayOfMonth);
            // enable back button
            libraryDialog.setCancelable(true);
            // use dark theme?
            libraryDialog.setThemeDark(isDarkTheme);
        }
    }

    /**
     * Shows this dialog in the given context.
     *
     * @param context given {@link Context}
     */
    public void show(Context context) {
        if (libraryDialog != null) {
            // The context must be an Activity, otherwise the cast throws ClassCastException. The
            // library dialog is shown as a fragment tagged "DatePickerDialog".
            libraryDialog.show(((Activity) context).getFragmentManager(), "DatePickerDialog");
        }
        if (androidDialog != null) {
            // The platform dialog uses the context given at construction; the context passed here
            // only matters for the library dialog.
            androidDialog.show();
        }
    }

}
