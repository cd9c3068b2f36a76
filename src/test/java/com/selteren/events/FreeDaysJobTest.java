/*
 * Robolectric tests that run WeekView, FreeDays, DayView and Settings as real activities. Free
 * days are entered through FreeDays' add dialog and its date pickers, and the tests check the list
 * row, the day-view overlay, the holiday check in DbAdapter, and which A/B lesson a later week
 * shows. Helpers build noon Calendars relative to this week, capture the intent a drawer entry
 * starts, and tap list rows into their menu. Other helpers find the displayed pager page or week
 * fragment and pump the main looper. Several helpers are static and package-visible.
 */
package com.selteren.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.DayView;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.model.SubjectObject;
import com.selteren.settings.Settings;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.HolidaySkipper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Free days: entered, edited and deleted on their screen from the drawer, marked in the day view,
 * set from the day popup of the day view, and skipped by the A/B weeks when the setting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeDaysJobTest {

	@Test
	public void freeDaysAreAddedEditedAndDeletedAndTheDayViewMarksThem() throws Exception {
		// setup() takes the activity through create, start and resume, so its drawer views can be
		// clicked.
		WeekView weekView = Robolectric.buildActivity(WeekView.class).setup().get();
		// FreeDays is built from the exact intent that the drawer click started.
		FreeDays freeDays = Robolectric.buildActivity(FreeDays.class, fromDrawer(weekView, R.id.tv_free_days)).setup().get();
		// Monday to Friday of the week after next, each at noon.
		addFreeDays(freeDays, day(2, 0), day(2, 4), "Autumn holidays");

		ListView list = (ListView) ((ViewGroup) freeDays.findViewById(R.id.freedays_list)).getChildAt(0);
		// A range row shows the start date, "   -   ", the end date, a newline, then the
		// description.
		assertEquals(Constants.DATEFORMAT_DD_MMM_YYYY.format(day(2, 0).getTime()) + "   -   " + Constants.DATEFORMAT_DD_MMM_YYYY.format(day(2, 4).getTime())
				+ "\nAutumn holidays", rowText(list));

		// the day view marks wednesday of that week as free, with the description
		DayView dayView = Robolectric.buildActivity(DayView.class,
				new Intent(weekView, DayView.class).putExtra("EXTRA_TIME", day(2, 2).getTimeInMillis())).setup().get();
		// Lets the day view build its pager pages before they are read.
		idle();
		View page = shownPage(dayView);
		assertEquals(View.VISIBLE, page.findViewById(R.id.free_day_overlay).getVisibility());
		assertEquals("Autumn holidays", ((TextView) page.findViewById(R.id.tv_free_day)).getText().toString());

		// edit: a tap opens the menu of the row
		contextMenuItem(list, 0, 0);
		AlertDialog editDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) editDialog.findViewById(R.id.description)).setText("Half term");
		editDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The row keeps its dates and shows the new description after the edit.
		assertTrue(rowText(list).endsWith("\nHalf term"));

		// delete, confirmed
		contextMenuItem(list, 0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getCount());
		// The empty-info view replaces the empty list.
		assertEquals(View.VISIBLE, freeDays.findViewById(R.id.empty_info).getVisibility());
	}

	@Test
	public void aDayMarkedFreeInTheDayPopupIsTheDayShownAlsoInWeeksFromSunday() throws Exception {
		// Stored before the DayView is built, so the view is created with this first-day setting.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putInt("KEY_FIRST_DAY_OF_WEEK", 6).commit();
		DayView dayView = Robolectric.buildActivity(DayView.class,
				new Intent(RuntimeEnvironment.getApplication(), DayView.class).putExtra("EXTRA_TIME", day(1, 2).getTimeInMillis())).setup().get();
		idle();
		// tap the head of the day, then the free day button of its popup
		shownPage(dayView).findViewById(R.id.heading_container).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popup_button_plane).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		DbAdapter dataBase = new DbAdapter(dayView).open();
		// Only the shown day is stored as a holiday, not the day before it.
		assertTrue(dataBase.isHoliday(day(1, 2).getTimeInMillis()));
		assertFalse(dataBase.isHoliday(day(1, 1).getTimeInMillis()));
		dataBase.close();
	}

	@Test
	public void withSkipHolidayWeeksTheWeekAfterAFreeWeekKeepsItsABLetter() throws Exception {
		// a lesson every second week, in the weeks that have the letter of the week in two weeks
		new DbAdapter(RuntimeEnvironment.getApplication()).open().close();
		// Cycle of the free week's Wednesday, read before any free day is stored.
		int letterOfFreeWeek = CalendarUtils.get2WeeksCycle(new HolidaySkipper(null, 0), day(2, 2), false, 0);
		DbAdapter dataBase = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// Cycle 1 maps to repeat mode 2 (week A) and cycle 2 maps to mode 3 (week B), so the
		// lesson shares the free week's letter. Normally the next week has the other letter and no
		// Ch. When the free week is skipped, that next week takes the free week's letter instead.
		dataBase.createSubject(lesson("Ch", 0, letterOfFreeWeek == 1 ? 2 : 3));
		dataBase.close();

		// The controller is kept so the week view can be paused and resumed around the Settings
		// screen.
		ActivityController<WeekView> weekViewController = Robolectric.buildActivity(WeekView.class).setup();
		WeekView weekView = weekViewController.get();
		ActivityController<FreeDays> freeDays = Robolectric.buildActivity(FreeDays.class, fromDrawer(weekView, R.id.tv_free_days)).setup();
		addFreeDays(freeDays.get(), day(2, 0), day(2, 4), "");
		// FreeDays is taken down so only the week view stays active.
		freeDays.pause().stop().destroy();

		// Three right-arrow clicks reach the week after the free week.
		for (int i = 0; i < 3; i++) {
			weekView.findViewById(R.id.drawviewdateright).performClick();
			idle();
		}
		// Without skipping, that week has the other letter and shows no lesson.
		assertEquals("[]", subjectsOf(displayedWeek(weekView)));

		// Settings: skip holiday weeks, then back to the week view
		Intent toSettings = fromDrawer(weekView, R.id.tv_settings);
		// Pauses and stops the week view as if Settings covered it.
		weekViewController.pause().stop();
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, toSettings).setup();
		((CheckBox) settings.get().findViewById(R.id.cbSkipHolidays)).performClick();
		settings.get().onBackPressed();
		settings.pause();
		// Hands Settings' result code to the week view, as its result callback would receive it
		// when Settings closes.
		shadowOf(weekView).receiveResult(toSettings, shadowOf(settings.get()).getResultCode(), null);
		// The week view returns through restart, start and resume, then redraws with the new
		// setting.
		weekViewController.restart().start().resume();
		settings.stop().destroy();
		idle();

		assertEquals("[Ch]", subjectsOf(displayedWeek(weekView)));
	}

	/** A lesson from 8:00 to 8:45 on the given day, every week (0) or in week A (2) or B (3). */
	static SubjectObject lesson(String shortName, int dayID, int repeatMode) {
		// One 45-minute lesson from 8:00 to 8:45, with an end of Long.MAX_VALUE and a uid built
		// from the short name.
		return new SubjectObject(0, shortName + " lesson", shortName, "Lesson", "R1", "Mr Lee", dayID, 8, 0, 8, 45,
				0xff000000, 0xff00ff00, "", "o", 0, 0, Long.MAX_VALUE, repeatMode, 0, "uid-" + shortName);
	}

	/** Noon of a day: weeks ahead of this week, day 0 is monday. */
	private static Calendar day(int weeksAhead, int dayID) {
		// Start of this week, moved forward weeksAhead*7 + dayID days and set to hour 12. For
		// example, (2, 4) is 18 days after this week's start.
		Calendar day = new WeekCalendar(System.currentTimeMillis()).getWeekStartCalendar(0);
		day.add(Calendar.DAY_OF_MONTH, weeksAhead * 7 + dayID);
		day.set(Calendar.HOUR_OF_DAY, 12);
		return day;
	}

	public static Intent fromDrawer(WeekView weekView, int entry) {
		weekView.findViewById(entry).performClick();
		// Advances the main looper's clock by 300 ms so that work the drawer click posts with a
		// delay runs. getNextStartedActivity then returns the intent that was started, or null if
		// none was.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return shadowOf(weekView).getNextStartedActivity();
	}

	private static void addFreeDays(FreeDays freeDays, Calendar from, Calendar to, String description) throws Exception {
		freeDays.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		pick(dialog.findViewById(R.id.pickStartDate), from);
		pick(dialog.findViewById(R.id.pickEndDate), to);
		// An empty description leaves the description checkbox unticked.
		if (!description.isEmpty()) {
			((CheckBox) dialog.findViewById(R.id.cb_description)).performClick();
			((EditText) dialog.findViewById(R.id.description)).setText(description);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void pick(View dateField, Calendar day) {
		dateField.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Sets the date from the Calendar's fields and confirms the picker, which writes the date
		// back to its field in the add dialog.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String rowText(ListView list) {
		return ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString();
	}

	/** Taps a row and chooses the given entry of its menu. */
	static void contextMenuItem(ListView list, int row, int entry) throws Exception {
		// Fires the list's item-click listener with the row's view, position and adapter id, which
		// opens the row's menu.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		// The row menu is a framework AlertDialog rather than the support dialog used elsewhere,
		// and clickOnItem picks the entry by its index.
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
		idle();
	}

	private static View shownPage(DayView dayView) {
		ViewPager pager = (ViewPager) dayView.findViewById(R.id.pager);
		// instantiateItem asks the adapter for the current item's fragment, which the pager has
		// already added after idle.
		return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	static WeekViewWeek displayedWeek(WeekView weekView) {
		long start = weekView.getDisplayedWeek().getWeekStartTimeInMillis(0);
		for (Fragment fragment : weekView.getSupportFragmentManager().getFragments()) {
			// The week is matched by start time because the pager keeps several week fragments. An
			// AssertionError follows if none matches.
			if (fragment instanceof WeekViewWeek && ((WeekViewWeek) fragment).getWeekStartTime(weekView) == start) {
				return (WeekViewWeek) fragment;
			}
		}
		throw new AssertionError("week not shown");
	}

	static String subjectsOf(WeekViewWeek week) {
		List<String> names = new ArrayList<String>();
		// One list per day, flattened in day order into the short names.
		for (List<SubjectOnCanvas> day : week.getDayList(RuntimeEnvironment.getApplication())) {
			for (SubjectOnCanvas subject : day) {
				names.add(subject.getSubject().getNameShort());
			}
		}
		return names.toString();
	}

	public static void idle() throws Exception {
		// Ten rounds of a 50 ms sleep followed by running the queued main-looper tasks, about 500
		// ms in all. This gives work finished on other threads time to post its result before the
		// next round.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
