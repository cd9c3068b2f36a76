package com.selteren;

import android.app.Application;
import android.content.SharedPreferences;

import com.selteren.tools.DbAdapter;
import com.selteren.utils.HolidaySkipper;
import com.selteren.utils.SettingsConstants;

/**
 * The application. It holds the app-wide {@link HolidaySkipper} of the active timetable, which is
 * never null: without holiday skipping it is one that never shifts a week.
 */
public class TimeTablePlusPlus extends Application {

	private HolidaySkipper holidaySkipper;

	@Override
	public void onCreate() {
		super.onCreate();
		final SharedPreferences settings = getSharedPreferences(SettingsConstants.KEY_PREFERENCES, MODE_PRIVATE);
		if (settings.getBoolean(SettingsConstants.KEY_SKIP_HOLIDAY_WEEKS, false)) {
			initHolidaySkipper(settings.getInt(SettingsConstants.KEY_FIRST_DAY_OF_WEEK, 0));
		} else {
			invalidateHolidaySkipper();
		}
	}

	/**
	 * Reads the holidays of the active timetable again.
	 */
	public void initHolidaySkipper(int firstDayOfWeek) {
		final DbAdapter dataBase = new DbAdapter(this);
		dataBase.open();
		holidaySkipper = new HolidaySkipper(dataBase, firstDayOfWeek);
		dataBase.close();
	}

	/**
	 * Drops the holidays, so that no week is skipped.
	 */
	public void invalidateHolidaySkipper() {
		holidaySkipper = new HolidaySkipper(null, 0);
	}

	public HolidaySkipper getHolidaySkipper() {
		return holidaySkipper;
	}
}
