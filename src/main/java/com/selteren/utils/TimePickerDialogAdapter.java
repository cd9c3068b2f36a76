/*
 * Shows a time picker through one API, backed either by the platform TimePickerDialog or by the
 * material date-time picker library's dialog. The constructor picks the backend and creates only
 * that dialog. Its listener passes on only hour and minute to the caller's
 * OnTimeSetListenerAdapter. show and setOnDismissListener act on whichever of the two fields is
 * non-null.
 */
package com.selteren.utils;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;

public class TimePickerDialogAdapter {

	/**
	 * Because this is true, has320Screen alone decides the backend; with false, the library dialog
	 * would always be used.
	 */
	private final static boolean USE_STANDARD_DIALOG_IF_POSSIBLE = true;

	private com.wdullaer.materialdatetimepicker.time.TimePickerDialog libraryDialog;

	private TimePickerDialog androidDialog;


	public TimePickerDialogAdapter(Context context,
			final OnTimeSetListenerAdapter onTimeSetListenerAdapter,
			int hourOfDay, int minute, boolean is24HourMode, boolean darkTheme) {

		if (DisplayUtils.has320Screen(context) && USE_STANDARD_DIALOG_IF_POSSIBLE) {

			TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					onTimeSetListenerAdapter.onTimeSet(hourOfDay, minute);
				}
			};

			androidDialog = new TimePickerDialog(context,
					timeListener,
					hourOfDay,
					minute,
					is24HourMode);

		} else {

			com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener timeListener = new com.wdullaer.materialdatetimepicker.time.TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
					onTimeSetListenerAdapter.onTimeSet(hourOfDay, minute);
				}
			};

			libraryDialog = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(timeListener, hourOfDay, minute, is24HourMode);
			// Only the library dialog uses darkTheme; the platform branch ignores it.
			libraryDialog.setThemeDark(darkTheme);

		}
	}


	public void show(Context context) {

		if (libraryDialog != null) {
			// The context has to be an Activity here, or the cast throws ClassCastException; the
			// dialog is added to the Activity's non-support FragmentManager under the tag
			// "TimePickerDialog".
			libraryDialog.show(
					((Activity) context).getFragmentManager(),
					"TimePickerDialog");
		}

		if (androidDialog != null) {
			androidDialog.show();
		}

	}


	/**
	 * Wraps the argument-free adapter listener in a DialogInterface listener for the dialog the
	 * constructor created.
	 */
	public void setOnDismissListener(final OnDismissListenerAdapter onDismissListener) {

		if (libraryDialog != null) {
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismissListener.onDismiss();
				}
			};
			libraryDialog.setOnDismissListener(dismissListener);
		}

		if (androidDialog != null) {
			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onDismissListener.onDismiss();
				}
			};
			androidDialog.setOnDismissListener(dismissListener);
		}

	}


	public interface OnTimeSetListenerAdapter {

		public void onTimeSet(int hourOfDay, int minute);

	}


	public interface OnDismissListenerAdapter {

		public void onDismiss();

	}

}
