package com.selteren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import com.selteren.main.WeekCalendar;
import com.selteren.tools.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * Week arithmetic, the A/B week rule and the holiday weeks that shift it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {

	private static final long DAY = 86400000L;

	/** Noon of the given day of March 2026; the 2nd is a Monday. */
	private static Calendar march(int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(2026, Calendar.MARCH, dayOfMonth, 12, 0);
		return calendar;
	}

	@Test
	public void weekStartsOnTheChosenFirstDayAndEndsSixDaysLater() {
		WeekCalendar thursday = new WeekCalendar(march(5).getTimeInMillis());

		Calendar mondayStart = thursday.getWeekStartCalendar(0);
		assertEquals(2, mondayStart.get(Calendar.DAY_OF_MONTH));
		assertEquals(0, mondayStart.get(Calendar.HOUR_OF_DAY));
		assertEquals(8, thursday.getWeekEndCalendar(0).get(Calendar.DAY_OF_MONTH));

		// a week that starts on sunday began on the 1st
		assertEquals(1, thursday.getWeekStartCalendar(6).get(Calendar.DAY_OF_MONTH));
		assertEquals(7, thursday.getWeekEndCalendar(6).get(Calendar.DAY_OF_MONTH));

		// on the first day of the week itself, the week starts that day
		assertEquals(2, new WeekCalendar(march(2).getTimeInMillis()).getWeekStartCalendar(0).get(Calendar.DAY_OF_MONTH));
		assertEquals(3, thursday.getDayIdOfWeek());
	}

	@Test
	public void weeksAlternateBetweenAAndBAndTheSettingSwapsThem() {
		HolidaySkipper none = new HolidaySkipper(null, 0);
		int monday = CalendarUtils.get2WeeksCycle(none, march(2), false, 0);
		assertEquals(monday, CalendarUtils.get2WeeksCycle(none, march(6), false, 0));
		assertNotEquals(monday, CalendarUtils.get2WeeksCycle(none, march(9), false, 0));
		assertEquals(monday, CalendarUtils.get2WeeksCycle(none, march(16), false, 0));
		assertNotEquals(monday, CalendarUtils.get2WeeksCycle(none, march(2), true, 0));
	}

	@Test
	public void aWhollyFreeWeekShiftsTheCycleOfTheWeeksAfterIt() {
		Context context = RuntimeEnvironment.getApplication();
		new DbAdapter(context).open().close();
		DbAdapter db = new DbAdapter(context).open();
		// monday to friday of the week of the 9th are free, only monday to thursday of the 23rd
		db.createHoliday(march(9).getTimeInMillis(), march(13).getTimeInMillis(), "Holidays", 0, "h1");
		db.createHoliday(march(23).getTimeInMillis(), march(26).getTimeInMillis(), "Short", 0, "h2");
		HolidaySkipper skipper = new HolidaySkipper(db, 0);
		db.close();
		HolidaySkipper none = new HolidaySkipper(null, 0);

		for (int day : new int[] { 2, 9 }) {
			assertEquals(CalendarUtils.get2WeeksCycle(none, march(day), false, 0), CalendarUtils.get2WeeksCycle(skipper, march(day), false, 0));
		}
		for (int day : new int[] { 16, 23, 30 }) {
			assertNotEquals(CalendarUtils.get2WeeksCycle(none, march(day), false, 0), CalendarUtils.get2WeeksCycle(skipper, march(day), false, 0));
		}
		// the free week does not count: the week after it has the free week's letter
		assertEquals(CalendarUtils.get2WeeksCycle(skipper, march(9), false, 0), CalendarUtils.get2WeeksCycle(skipper, march(16), false, 0));
	}
}
