/*
 * Runs the week and day views under Robolectric with native graphics, so that pages really lay out
 * and draw. Tests store subjects, exams and cancellations straight through DbAdapter and set
 * options in the "prefs" preferences before starting the week view. They then check the texts and
 * images drawn on the recording Drawing canvas, the geometry the week loader computes (per-day
 * SubjectOnCanvas lists and day areas), or the intents started for result with their request
 * codes. The pager-mapping, A/B and lane tests call WeekView's statics or a WeekViewLoader
 * directly, without an activity.
 */
package com.selteren.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.events.Cancellations;
import com.selteren.events.Exams;
import com.selteren.events.Exercises;
import com.selteren.events.FreeDays;
import com.selteren.events.NewExam;
import com.selteren.events.NewExercise;
import com.selteren.events.NewNote;
import com.selteren.events.NewSubject;
import com.selteren.events.Notes;
import com.selteren.events.SubjectOnCanvas;
import com.selteren.events.TimetableSelection;
import com.selteren.model.SubjectObject;
import com.selteren.settings.Settings;
import com.selteren.tools.DbAdapter;
import com.selteren.tools.Tools;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The week view from the launcher, its week navigation, the day view, the popups and the drawer,
 * and the rules of the week pages: pager position and week, A/B weeks, lanes, visible days.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeekViewTest {

	/**
	 * Milliseconds in 24 hours.
	 */
	private static final long DAY = 86400000L;

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void startsOnAnEmptyDatabaseWithTheTimetableNameAndTheVisibleDays() throws Exception {
		WeekView weekView = start();

		// On an empty database the label names timetable 1.
		assertEquals(GeneralUtils.getDefaultTimetableLabel(context, 1), text(weekView, R.id.textbutton_active_timetable));
		assertEquals(context.getString(R.string.current_week), text(weekView, R.id.week_label));
		List<String> drawn = draw(weekView).texts;
		String[] days = context.getResources().getStringArray(R.array.daysshort);
		for (int day = 0; day < 7; day++) {
			// Only the first five short day names are drawn, so Saturday and Sunday are hidden by
			// default.
			assertEquals(days[day], day < 5, drawn.contains(days[day]));
		}
		// no ad, the purchase check answered "not paid", no rate prompt on the first start
		assertEquals(View.GONE, weekView.findViewById(R.id.adView).getVisibility());
		assertTrue(prefs().getBoolean("KEY_CHECKED_FOR_PREMIUM", false));
		assertFalse(prefs().getBoolean("KEY_PREMIUM", false));
		// No dialog at all opens on the first start.
		assertNull(ShadowDialog.getLatestDialog());

		// the seventh start, three days after the first, asks for a rating
		prefs().edit().putLong("KEY_APPRATER_LAUNCHCOUNT", 6).putLong("KEY_APPRATER_FIRSTLAUNCH", System.currentTimeMillis() - 4 * DAY).commit();
		start();
		assertEquals(context.getString(R.string.rate_app), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
	}

	@Test
	public void aStoredSubjectIsLaidOutInItsDayColumnWithItsMarkersAndACancelledOneAsCancelled() throws Exception {
		// store returns the row id, which the exam links to; Ma is a Monday lesson from 8:00 to
		// 8:45 that repeats every week.
		long maths = store(subject("Ma", 0, 8, 0, 8, 45, 0));
		long english = store(subject("En", 1, 9, 0, 9, 45, 0));
		WeekCalendar thisWeek = new WeekCalendar();
		DbAdapter db = open(-1);
		db.createExam(maths, "Ma", "Test", "", thisWeek.getMiddleOfDay(0, 0), 0, 0, "exam", 0);
		// Cancellation type 1 with reason "Ill" for the Tuesday lesson of this week.
		db.createCancellation(english, thisWeek.getMiddleOfDay(1, 0), 1, "Ill");
		db.close();

		WeekView weekView = start();
		WeekViewWeek week = shownWeek(weekView);
		SubjectOnCanvas lesson = week.getDayList(weekView).get(0).get(0);
		Rect monday = week.getTouchableAreas(weekView).getDayArea(0);
		// The lesson's horizontal span lies inside Monday's touch area.
		assertTrue(monday.left <= lesson.getX1() && lesson.getX1() < lesson.getX2() && lesson.getX2() <= monday.right);
		int middle = (lesson.getY1() + lesson.getY2()) / 2;
		int minutes = week.getClickedHours(weekView, middle) * 60 + week.getClickedMinutes(weekView, middle);
		// The lesson's middle height, mapped back to a time of day, falls strictly between 8:00
		// and 8:45, so the vertical placement matches the stored times.
		assertTrue(minutes > 8 * 60 && minutes < 8 * 60 + 45);

		Drawing drawing = draw(weekView);
		assertTrue(drawing.texts.contains("Ma"));
		// the exam marker in the lesson's top right corner
		boolean marked = false;
		for (Rect bitmap : drawing.bitmaps) {
			// Drawing records each image's destination rectangle; a match needs the right edge on
			// the lesson's right edge and the top on its top.
			marked |= bitmap.right == lesson.getX2() && bitmap.top == lesson.getY1();
		}
		assertTrue(marked);
		// the cancelled lesson shows its reason instead of its name
		assertFalse(drawing.texts.contains("En"));
		assertTrue(drawing.texts.contains("Ill"));
	}

	@Test
	public void arrowsDatePickerAndDateBarMoveBetweenWeeksAndTheLabelFollows() throws Exception {
		WeekView weekView = start();
		ViewPager pager = (ViewPager) weekView.findViewById(R.id.pager);

		// The current week sits at LOOPS_COUNT_START, so one right arrow gives the next position.
		weekView.findViewById(R.id.drawviewdateright).performClick();
		assertEquals(WeekView.LOOPS_COUNT_START + 1, pager.getCurrentItem());
		assertEquals(context.getString(R.string.next_week), text(weekView, R.id.week_label));
		// Today's midday plus seven days lies in next week; its week start for first day 0 is what
		// the date bar should begin with.
		Calendar nextMonday = new WeekCalendar(WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()) + 7 * DAY).getWeekStartCalendar(0);
		assertTrue(text(weekView, R.id.weekviewdate).startsWith(Constants.DATEFORMAT_DD_MMM_YYYY.format(nextMonday.getTime())));
		weekView.findViewById(R.id.drawviewdateleft).performClick();
		weekView.findViewById(R.id.drawviewdateleft).performClick();
		// Two left arrows pass back through this week to last week.
		assertEquals(context.getString(R.string.last_week), text(weekView, R.id.week_label));

		// a long press on the dates picks a day; a tap returns to this week
		weekView.findViewById(R.id.weekviewdatecontainer).performLongClick();
		Calendar inTenWeeks = Calendar.getInstance();
		// 70 days is ten weeks, so the pager lands ten pages on and the label fills $NUMBER with
		// 10.
		inTenWeeks.add(Calendar.DAY_OF_YEAR, 70);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(inTenWeeks.get(Calendar.YEAR), inTenWeeks.get(Calendar.MONTH), inTenWeeks.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(WeekView.LOOPS_COUNT_START + 10, pager.getCurrentItem());
		assertEquals(context.getString(R.string.in_x_weeks).replace("$NUMBER", "10"), text(weekView, R.id.week_label));
		weekView.findViewById(R.id.weekviewdatecontainer).performClick();
		// The tap on the date bar returns to LOOPS_COUNT_START.
		assertEquals(WeekView.LOOPS_COUNT_START, pager.getCurrentItem());
		assertEquals(context.getString(R.string.current_week), text(weekView, R.id.week_label));
	}

	@Test
	public void dayViewListsTheDaysSubjectsInOrderAndMovesBetweenDays() throws Exception {
		// Both subjects go on today's weekday; En is stored first but starts later.
		long noon = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
		int today = WeekCalendar.getDayOfWeekFromTime(noon);
		store(subject("En", today, 10, 0, 10, 45, 0));
		long maths = store(subject("Ma", today, 8, 0, 8, 45, 0));
		DbAdapter db = open(-1);
		db.createExam(maths, "Ma", "Test", "", noon, 0, 0, "exam", 0);
		db.close();
		prefs().edit().putBoolean("KEY_START_WITH_DAYVIEW", true).commit();

		// With KEY_START_WITH_DAYVIEW set, the week view starts DayView for result with request
		// code 6.
		Intent intent = assertStarted(start(), DayView.class, 6);
		DayView dayView = Robolectric.buildActivity(DayView.class, intent).setup().get();
		idle();
		ListView list = (ListView) dayPage(dayView, 0).findViewById(R.id.list);
		// The day list is ordered by start time, so Ma comes before En.
		assertEquals("Ma", ((SubjectObject) list.getItemAtPosition(0)).getNameShort());
		assertEquals("En", ((SubjectObject) list.getItemAtPosition(1)).getNameShort());
		// Only Ma has an exam today, so only its row shows the exams symbol.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.exams_symbol).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.exams_symbol).getVisibility());

		dayView.findViewById(R.id.drawviewdateright).performClick();
		idle();
		assertTrue(text(dayView, R.id.weekviewdate).endsWith(Constants.DATEFORMAT_DD_MMM_YYYY.format(noon + DAY)));
		// Both lessons fall on today's weekday, so tomorrow's page is empty.
		assertEquals(0, ((ListView) dayPage(dayView, 1).findViewById(R.id.list)).getCount());
		dayView.findViewById(R.id.drawviewdateleft).performClick();
		assertTrue(text(dayView, R.id.weekviewdate).endsWith(Constants.DATEFORMAT_DD_MMM_YYYY.format(noon)));

		// back to the week view, which keeps the day shown
		dayView.findViewById(R.id.container_drawer_weekview).performClick();
		idle();
		assertTrue(dayView.isFinishing());
		// Leaving through the week-view entry returns the shown day's midday, so the week view can
		// show that day.
		assertEquals(noon, shadowOf(dayView).getResultIntent().getLongExtra("EXTRA_TIME", 0));
	}

	@Test
	public void tapsOnASubjectAndADayOpenTheirPopupsWhoseButtonsActOnThem() throws Exception {
		// 24-hour format makes the popup read 08:00 - 08:45.
		prefs().edit().putBoolean("KEY_24_HOURS_FORMAT", true).commit();
		long maths = store(subject("Ma", 0, 8, 0, 8, 45, 0));
		DbAdapter db = open(-1);
		db.createExam(maths, "Ma", "Test", "", System.currentTimeMillis() + DAY, 0, 0, "exam", 0);
		db.close();
		WeekView weekView = start();
		WeekCalendar thisWeek = new WeekCalendar();

		View popup = tapSubject(weekView);
		assertEquals("Ma", text(popup, R.id.tv_subject_name));
		assertEquals("Ma lesson", text(popup, R.id.title));
		assertEquals("08:00 - 08:45", text(popup, R.id.time));
		assertEquals("R1", text(popup, R.id.location));
		assertEquals("Mr X", text(popup, R.id.teacher));
		// One exam for the subject, shown with a leading space.
		assertEquals(" 1", text(popup, R.id.subinfo_exams_count));
		((View) popup.findViewById(R.id.popup_icon_folder_exams).getParent()).performClick();
		// The exams folder's click listener sits on the icon's parent. Exams is started with
		// request code 3 and the subject id.
		assertEquals(maths, assertStarted(weekView, Exams.class, 3).getLongExtra("EXTRA_ID", 0));
		tapSubject(weekView).findViewById(R.id.popup_icon_add_notes).performClick();
		assertEquals(maths, assertStarted(weekView, NewNote.class, 4).getLongExtra("EXTRA_SUBJECT_ID", 0));
		tapSubject(weekView).findViewById(R.id.popup_button_copy).performClick();
		assertTrue(assertStarted(weekView, NewSubject.class, 1).getBooleanExtra("EXTRA_COPY", false));
		tapSubject(weekView).findViewById(R.id.popup_button_edit).performClick();
		// Edit asks a confirming dialog first, which has no spinner.
		confirm(null, 0);
		assertEquals(maths, assertStarted(weekView, NewSubject.class, 1).getLongExtra("id", 0));

		// cancelled this week, a reminder, then deleted with all its appointments
		tapSubject(weekView).findViewById(R.id.popup_button_cancel).performClick();
		confirm(R.id.spinner_cancellation_mode, 1);
		tapSubject(weekView).findViewById(R.id.popup_button_notification).performClick();
		confirm(R.id.spinner_time, 3);
		db = open(-1);
		// Mode 1 in the cancellation dialog stores type 1 for this week; spinner position 3 in the
		// reminder dialog stores 5 minutes, which is 300000 ms.
		assertEquals(1, db.getCancellationOfSubject(maths, thisWeek.getWeekStartTimeInMillis(0), thisWeek.getWeekEndTimeInMillis(0)).getCancellationType());
		assertEquals(5 * 60000L, db.getListOfNotifications(0, maths).get(0).getNotificationTime());
		db.close();
		tapSubject(weekView).findViewById(R.id.popup_button_delete).performClick();
		confirm(R.id.spinner_appointment_selection, 0);
		db = open(-1);
		// Appointment choice 0 removes the subject itself.
		assertNull(db.getSubject(maths));
		db.close();

		// the day popup: that day's exams, and a free day
		Rect monday = shownWeek(weekView).getTouchableAreas(weekView).getDayArea(0);
		// Ma is deleted now, so a tap in the middle of Monday's column hits no lesson and opens
		// the day popup, titled with the full day name.
		popup = tap(weekView, monday.centerX(), monday.centerY());
		assertEquals(context.getResources().getStringArray(R.array.days)[0], text(popup, R.id.tv_subject_name));
		((View) popup.findViewById(R.id.popup_icon_folder_exams).getParent()).performClick();
		// From the day popup, Exams gets Monday's midday instead of a subject id.
		assertEquals(thisWeek.getMiddleOfDay(0, 0), assertStarted(weekView, Exams.class, 3).getLongExtra("EXTRA_TIME", 0));
		tap(weekView, monday.centerX(), monday.centerY()).findViewById(R.id.popup_button_plane).performClick();
		confirm(null, 0);
		db = open(-1);
		// The plane button, once confirmed, marks Monday as a free day.
		assertTrue(db.isHoliday(thisWeek.getMiddleOfDay(0, 0)));
		db.close();
	}

	@Test
	public void drawerEntriesStartTheirScreensAndTheTimetableListSwitchesTimetables() throws Exception {
		WeekView weekView = start();
		// Each entry lists the view to tap, the screen it must start, its request code, and for
		// some the title string.
		Object[][] entries = { { R.id.container_drawer_dayview, DayView.class, 6 }, { R.id.tv_add_subject, NewSubject.class, 1 },
				{ R.id.tv_exercises, Exercises.class, 2 }, { R.id.iv_add_exercise, NewExercise.class, 2 },
				{ R.id.tv_exams, Exams.class, 3 }, { R.id.iv_add_exam, NewExam.class, 3 },
				{ R.id.tv_notes, Notes.class, 4 }, { R.id.iv_add_note, NewNote.class, 4 },
				{ R.id.tv_free_days, FreeDays.class, 9, R.string.free_days }, { R.id.tv_cancellations, Cancellations.class, 21, R.string.cancellations },
				{ R.id.tv_tools, Tools.class, 7, R.string.tools }, { R.id.tv_settings, Settings.class, 8, R.string.settings },
				{ R.id.tv_info, Info.class, 10 }, { R.id.tv_manage_timetables, TimetableSelection.class, 23 } };
		for (Object[] entry : entries) {
			weekView.findViewById((Integer) entry[0]).performClick();
			idle();
			// assertStarted takes the next intent started for result, so each entry checks the
			// screen its own tap started.
			Intent intent = assertStarted(weekView, (Class<?>) entry[1], (Integer) entry[2]);
			if (entry.length > 3) {
				// these screens take their title from the manifest
				assertEquals(context.getString((Integer) entry[3]), Robolectric.buildActivity((Class<? extends Activity>) entry[1], intent).setup().get().getTitle());
			}
		}

		// a lesson of the second timetable is drawn once that timetable is chosen in the list
		DbAdapter second = open(2);
		second.createSubject(subject("Ph", 0, 8, 0, 8, 45, 0));
		second.close();
		weekView.findViewById(R.id.textbutton_active_timetable).performClick();
		ViewGroup list = (ViewGroup) weekView.findViewById(R.id.container_drawer_timetable_list);
		// Child 1 of the drawer's timetable list is timetable 2.
		list.getChildAt(1).performClick();
		idle();
		assertEquals(2, prefs().getInt("KEY_ACTIVE_DATABASE", 0));
		assertEquals(GeneralUtils.getDefaultTimetableLabel(context, 2), text(weekView, R.id.textbutton_active_timetable));
		// After switching, the shown week's first Monday lesson comes from timetable 2.
		assertEquals("Ph", shownWeek(weekView).getDayList(weekView).get(0).get(0).getSubject().getNameShort());

		// a new timetable is listed; the active one stays
		weekView.findViewById(R.id.tv_new_timetable).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Uni");
		confirm(null, 0);
		// The new timetable is appended as the last child of the list, and the active one stays 2.
		assertEquals("Uni", ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString());
		assertEquals(2, prefs().getInt("KEY_ACTIVE_DATABASE", 0));
	}

	@Test
	public void pagerPositionsAndWeeksMapBothWays() {
		// The start position maps to the current week.
		assertEquals(new WeekCalendar().getWeekStartTimeInMillis(0), new WeekCalendar(WeekView.getTimeFromPagerPosition(WeekView.LOOPS_COUNT_START)).getWeekStartTimeInMillis(0));
		for (int firstDayOfWeek : new int[] { 0, 6 }) {
			for (int position : new int[] { 0, 989, 990, 991, 1042, WeekView.LOOPS_COUNT - 1 }) {
				long middle = new WeekCalendar(WeekView.getTimeFromPagerPosition(position)).getWeekMiddleTimeInMillis(firstDayOfWeek);
				// For Monday and Sunday as first day, a pager position maps to a time, that time's
				// week middle maps back, and the result is the same position, including positions
				// 0 and LOOPS_COUNT - 1.
				assertEquals(position, WeekView.getPagerPositionFromTime(middle, firstDayOfWeek));
			}
		}
	}

	@Test
	public void weekAAndWeekBLessonsAlternateFromPageToPage() {
		// In this test, repeat mode 2 puts A into week A and mode 3 puts B into week B.
		store(subject("A", 0, 8, 0, 9, 0, 2));
		store(subject("B", 0, 10, 0, 11, 0, 3));
		// A cycle value of 1 means this week is week A.
		String thisWeek = CalendarUtils.get2WeeksCycle(context, new WeekCalendar().getWeekMiddleTimeInMillis(0), false, 0) == 1 ? "A" : "B";
		String nextWeek = thisWeek.equals("A") ? "B" : "A";
		assertEquals(thisWeek, mondayOnPage(WeekView.LOOPS_COUNT_START).get(0).getSubject().getNameShort());
		assertEquals(nextWeek, mondayOnPage(WeekView.LOOPS_COUNT_START + 1).get(0).getSubject().getNameShort());
		// Next week's Monday holds only that week's lesson; the other one is left out.
		assertEquals(1, mondayOnPage(WeekView.LOOPS_COUNT_START + 1).size());
		// "this week is week B" swaps them
		prefs().edit().putBoolean("currentweekisinversed", true).commit();
		// With the inversion flag, this week shows the lesson that next week showed before.
		assertEquals(nextWeek, mondayOnPage(WeekView.LOOPS_COUNT_START).get(0).getSubject().getNameShort());
	}

	@Test
	public void overlappingLessonsShareTheDayInLanesAndTheOthersTakeItsWidth() {
		// A runs 8:00-9:00 and B 8:30-9:30, so they overlap by half an hour; C starts at 9:30,
		// right when B ends, and D starts when C ends.
		store(subject("A", 0, 8, 0, 9, 0, 0));
		store(subject("B", 0, 8, 30, 9, 30, 0));
		store(subject("C", 0, 9, 30, 10, 0, 0));
		store(subject("D", 0, 10, 0, 11, 0, 0));
		List<SubjectOnCanvas> lessons = mondayOnPage(WeekView.LOOPS_COUNT_START);
		SubjectOnCanvas a = lessons.get(0), b = lessons.get(1), c = lessons.get(2), d = lessons.get(3);
		assertEquals("ABCD", a.getSubject().getNameShort() + b.getSubject().getNameShort() + c.getSubject().getNameShort() + d.getSubject().getNameShort());
		// A and B overlap and stand side by side; C only touches B and D follows, so both are full
		assertTrue(a.getX2() <= b.getX1());
		assertEquals(b.getX2(), c.getX2());
		assertEquals(a.getX1(), c.getX1());
		assertEquals(c.getX1(), d.getX1());
		assertEquals(c.getX2(), d.getX2());
		assertTrue(a.getX2() < c.getX2());
	}

	@Test
	public void visibleDaysAndTheFirstDayOfTheWeekChooseTheColumns() throws Exception {
		// Sunday comes first and is shown, Wednesday is hidden, and Saturday is left at its
		// default, hidden.
		prefs().edit().putInt("KEY_FIRST_DAY_OF_WEEK", 6).putBoolean("sunday", true).putBoolean("wednesday", false).commit();
		store(subject("Mo", 0, 8, 0, 9, 0, 0));
		store(subject("We", 2, 8, 0, 9, 0, 0));
		// a friday lesson that begins this friday
		Calendar sunday = new WeekCalendar().getWeekStartCalendar(6);
		store(new SubjectObject(0, "Fr lesson", "Fr", "", "R1", "Mr X", 4, 8, 0, 9, 0, 0xff000000, 0xffffcc00, "Fr", "o",
				0, sunday.getTimeInMillis() + 5 * DAY, Long.MAX_VALUE, 0, 0, "Fr"));
		WeekView weekView = start();
		WeekViewWeek week = shownWeek(weekView);
		TouchableAreas columns = week.getTouchableAreas(weekView);

		// sunday, monday, tuesday, thursday, friday from the left; wednesday and saturday hidden
		assertTrue(columns.getDayArea(0).right <= columns.getDayArea(1).left);
		assertNull(columns.getDayArea(3));
		assertNull(columns.getDayArea(6));
		assertNotNull(columns.getDayArea(5));
		// Day lists count from Monday as 0, so Monday is 0, Wednesday 2 and Friday 4, while the
		// Monday lesson sits in area 1.
		SubjectOnCanvas monday = week.getDayList(weekView).get(0).get(0);
		assertTrue(columns.getDayArea(1).left <= monday.getX1() && monday.getX2() <= columns.getDayArea(1).right);
		assertTrue(week.getDayList(weekView).get(2).isEmpty());
		assertEquals("Fr", week.getDayList(weekView).get(4).get(0).getSubject().getNameShort());
		// the date bar runs from sunday to friday
		String dates = text(weekView, R.id.weekviewdate);
		assertTrue(dates.startsWith(Constants.DATEFORMAT_DD_MMM_YYYY.format(sunday.getTime())));
		// Friday is the last visible day; Sunday plus five and a half days is Friday's midday.
		assertTrue(dates.endsWith(Constants.DATEFORMAT_DD_MMM_YYYY.format(sunday.getTimeInMillis() + 5 * DAY + DAY / 2)));
	}

	// ------------------------------------------------------------------------------------------

	private WeekView start() throws InterruptedException {
		WeekView weekView = Robolectric.buildActivity(WeekView.class).setup().get();
		idle();
		return weekView;
	}

	/** Lets the timer, the background tasks and the delayed drawer actions run. */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			// The sleep gives background threads real time, and the main looper then advances 100
			// ms; ten rounds give delayed work time to finish.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("prefs", 0);
	}

	/** Opens the given timetable, or the active one for -1, once the database exists. */
	private DbAdapter open(int timetable) {
		// Opening and closing the default adapter first creates the database, so the given
		// timetable can then be opened.
		new DbAdapter(context).open().close();
		return new DbAdapter(context, timetable).open();
	}

	private static SubjectObject subject(String name, int day, int startHour, int startMinute, int endHour, int endMinute, int repeatMode) {
		// Begin 0 and end Long.MAX_VALUE keep the lesson in effect for every week; the long name
		// is the short name plus " lesson", with room R1 and teacher Mr X.
		return new SubjectObject(0, name + " lesson", name, "", "R1", "Mr X", day, startHour, startMinute, endHour, endMinute,
				0xff000000, 0xffffcc00, name, "o", 0, 0, Long.MAX_VALUE, repeatMode, 0, name);
	}

	private long store(SubjectObject subject) {
		DbAdapter db = open(-1);
		long id = db.createSubject(subject);
		db.close();
		return id;
	}

	private List<SubjectOnCanvas> mondayOnPage(int position) {
		// Builds a page for the given position at 720 by 1000 with Monday first and returns
		// Monday's lessons, without starting an activity.
		return new WeekViewLoader().getWeekView(context, new WeekCalendar(WeekView.getTimeFromPagerPosition(position)), 720, 1000, 0).getDayList(context).get(0);
	}

	/** The week that the pager shows, as the week view's own loader holds it. */
	private static WeekViewWeek shownWeek(WeekView weekView) {
		WeekView.WeekViewPagerAdapter adapter = (WeekView.WeekViewPagerAdapter) ((ViewPager) weekView.findViewById(R.id.pager)).getAdapter();
		// Uses the adapter's own loader, size and first day, so the geometry matches the page on
		// screen.
		return adapter.weekViewLoader.getWeekView(weekView, weekView.getDisplayedWeek(), adapter.viewWidth, adapter.viewHeigth, adapter.firstDayOfWeek);
	}

	/** The page of the day view that shows today plus the given days. */
	private static View dayPage(DayView dayView, int days) {
		long time = WeekCalendar.getMiddleTimeOfDay(DayView.getTimeFromPagerPosition(DayView.LOOPS_COUNT_START + days));
		for (Fragment page : dayView.getSupportFragmentManager().getFragments()) {
			// Pages are matched by the EXTRA_TIME argument, the midday of the wanted day.
			if (page instanceof DayViewFragment && page.getArguments().getLong("EXTRA_TIME") == time) {
				return page.getView();
			}
		}
		// Null when that page has not been created.
		return null;
	}

	private static View tapSubject(WeekView weekView) throws InterruptedException {
		SubjectOnCanvas lesson = shownWeek(weekView).getDayList(weekView).get(0).get(0);
		return tap(weekView, (lesson.getX1() + lesson.getX2()) / 2, (lesson.getY1() + lesson.getY2()) / 2);
	}

	/** Taps the week page and returns the popup that opens. */
	private static View tap(WeekView weekView, float x, float y) throws InterruptedException {
		View pager = weekView.findViewById(R.id.pager);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A press and a release 50 ms later at the same point on the pager make a tap; after
		// idling, the popup is read from the week view's popupWindow field.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
		return weekView.popupWindow.getContentView();
	}

	/** Chooses the given position in the dialog's spinner, if any, and presses its positive button. */
	private static void confirm(Integer spinner, int position) throws InterruptedException {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Null is for dialogs that have no spinner.
		if (spinner != null) {
			((Spinner) dialog.findViewById(spinner)).setSelection(position);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Intent assertStarted(Activity activity, Class<?> screen, int requestCode) {
		// Taking the next intent consumes it, so a later call sees the screen started after it.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return started.intent;
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Draws the shown week as its page does and records what it drew. */
	private static Drawing draw(WeekView weekView) {
		Drawing drawing = new Drawing();
		shownWeek(weekView).getView(weekView).draw(drawing);
		return drawing;
	}

	/** A canvas that records the texts and the places of the images drawn on it. */
	private static class Drawing extends Canvas {
		final List<String> texts = new ArrayList<String>();
		final List<Rect> bitmaps = new ArrayList<Rect>();

		Drawing() {
			// The 720 by 1280 bitmap is only a surface; the overrides below record instead of
			// painting text.
			super(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
			texts.add(text);
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			// Only this overload with a destination rectangle is recorded, as a copy of that
			// rectangle.
			bitmaps.add(new Rect(dst));
		}
	}
}
