package com.selteren.porting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.events.SubjectOnCanvas;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.tools.DbAdapter;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An .ics file opened from another app (content Uri) is imported into the chosen timetable: its
 * weekly and its single event show in the week view and the all-day event becomes a free day (the
 * list of imported calendars is checked in ToolsICalTest). A broken file ends with the failure
 * message.
 */
@RunWith(RobolectricTestRunner.class)
public class ICalendarImportActivityTest {

	private static final long DAY = 24 * 3600000L;

	private Application app;

	@Before
	public void firstStart() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.buildActivity(WeekView.class).setup();
	}

	@Test
	public void eventsOfTheFileShowInTheWeekView() throws Exception {
		// noon on Wednesday of this week (weeks start on Monday by default); the weekly lesson began a week earlier
		long wednesday = new WeekCalendar(System.currentTimeMillis()).getWeekStartTimeInMillis(0) + 2 * DAY + DAY / 2;
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
				+ event("chem", "Chemistry", "DTSTART:" + day.format(new Date(wednesday - 7 * DAY)) + "T091500\r\nDTEND:"
						+ day.format(new Date(wednesday - 7 * DAY)) + "T100000\r\nRRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=WE")
				+ event("trip", "Excursion", "DTSTART:" + day.format(new Date(wednesday)) + "T130000\r\nDTEND:"
						+ day.format(new Date(wednesday)) + "T150000")
				+ event("fair", "Science fair", "DTSTART;VALUE=DATE:" + day.format(new Date(wednesday + 14 * DAY))
						+ "\r\nDTEND;VALUE=DATE:" + day.format(new Date(wednesday + 15 * DAY)))
				+ "END:VCALENDAR\r\n";
		open(ics);
		AlertDialog importDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) importDialog.findViewById(R.id.cb_allday_events)).setChecked(true);
		importDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog result = awaitResult(importDialog);
		assertEquals(app.getString(R.string.import_successful), message(result));

		// OK restarts the app on the week view
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent restart = shadowOf(app).getNextStartedActivity();
		assertEquals(WeekView.class.getName(), restart.getComponent().getClassName());
		WeekView week = Robolectric.buildActivity(WeekView.class, restart).setup().get();
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			idle();
		}
		ViewPager pager = (ViewPager) week.findViewById(R.id.pager);
		WeekViewWeek shownWeek = (WeekViewWeek) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		List<String> wednesdaySubjects = new LinkedList<String>();
		for (SubjectOnCanvas subject : shownWeek.getDayList(week).get(2)) {
			wednesdaySubjects.add(subject.getSubject().getNameLong());
		}
		assertEquals("[Chemistry, Excursion]", wednesdaySubjects.toString());

		DbAdapter dataBase = new DbAdapter(app).open();
		assertTrue(dataBase.isHoliday(WeekCalendar.getMiddleTimeOfDay(wednesday + 14 * DAY)));
		dataBase.close();
	}

	@Test
	public void aBrokenFileEndsWithTheFailureMessage() throws Exception {
		Activity importActivity = open("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nSUMMARY");
		AlertDialog importDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		importDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog result = awaitResult(importDialog);
		assertEquals(app.getString(R.string.import_failed), message(result));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(importActivity.isFinishing());
	}

	private static String event(String uid, String summary, String times) {
		return "BEGIN:VEVENT\r\nUID:" + uid + "\r\nSUMMARY:" + summary + "\r\n" + times + "\r\nEND:VEVENT\r\n";
	}

	/**
	 * Opens the text as an .ics attachment from another app, through the package manager. The
	 * import reads content Uris only, so an .ics file Uri finds no screen of the app.
	 */
	private Activity open(String ics) throws Exception {
		Uri uri = Uri.parse("content://com.example.mail/attachments/term.ics");
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(ics.getBytes("UTF-8")));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar");
		assertEquals(ICalendarImportActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		assertTrue(app.getPackageManager().queryIntentActivities(new Intent(view).setDataAndType(Uri.parse("file:///sdcard/Download/term.ics"), "text/calendar"), 0).isEmpty());
		Activity activity = Robolectric.buildActivity(ICalendarImportActivity.class, view).setup().get();
		idle();
		return activity;
	}

	/** The import runs in an AsyncTask behind a progress dialog and ends with a message. */
	private static AlertDialog awaitResult(AlertDialog importDialog) throws InterruptedException {
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != importDialog); i++) {
			Thread.sleep(10);
			idle();
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
