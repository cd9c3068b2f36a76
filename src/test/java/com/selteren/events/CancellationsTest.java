/*
 * Robolectric tests that drive the app through UserSteps. Each test adds an Art lesson on day 2,
 * presses the cancel button in the lesson's popup, and fills and confirms the cancellation dialog.
 * The first test then checks the result in the drawn week, in the day view's pager page and in the
 * cancellations list, where deleting the row brings the lesson back. The second test checks that
 * reopening the dialog shows the stored mode, and that choosing another mode for the same date
 * replaces the stored cancellation.
 */
package com.selteren.events;

import static com.selteren.events.UserSteps.confirm;
import static com.selteren.events.UserSteps.idle;
import static com.selteren.events.UserSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.DayView;
import com.selteren.main.DayViewFragment;
import com.selteren.main.WeekCalendar;
import com.selteren.tools.DbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/**
 * A lesson cancelled on its date from its popup, as the week and day views show it, and the list
 * of cancellations that deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CancellationsTest {

	/**
	 * Day id of the lesson. Ids count from 0 for Monday, so 2 is the Wednesday in the test names.
	 */
	private static final int WEDNESDAY = 2;

	@Test
	public void aLessonCancelledFromItsPopupShowsCancelledThatWeekUntilTheListDeletesIt() throws Exception {
		UserSteps user = new UserSteps();
		user.save(user.addSubject("Art", WEDNESDAY));
		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_cancel).performClick();
		// The cancel button opens an AlertDialog, and getLatestDialog returns the most recently
		// shown one, so the dialog must be read straight after the click.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// a reason makes it "cancelled, shown crossed out"
		((CheckBox) dialog.findViewById(R.id.cb_description)).setChecked(true);
		((EditText) dialog.findViewById(R.id.description)).setText("Teacher ill");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the confirmed dialog's work run on the main looper before the drawn week is read.
		idle();

		// With a reason, the week draws the reason text in place of the subject name. One week
		// later the name is back, so the cancellation covers only that one date.
		assertTrue(user.drawn().contains("Teacher ill"));
		assertFalse(user.drawn().contains("Art"));
		user.goWeeks(1);
		assertTrue(user.drawn().contains("Art"));
		// Returns to the week of the cancellation before the drawer entries are opened from this
		// week view.
		user.goWeeks(-1);

		// the day view, moved to that wednesday
		user.weekView.findViewById(R.id.container_drawer_dayview).performClick();
		idle();
		DayView dayView = next(user.weekView, DayView.class);
		// Middle of this week's Wednesday. It is used both to find the matching pager page and to
		// build the date text expected in the cancellations list.
		long wednesday = new WeekCalendar().getMiddleOfDay(WEDNESDAY, 0);
		// The day view opens on today, and days is the signed distance to Wednesday. For example,
		// a Friday (4) gives -2, so the left arrow is clicked twice, and Monday (0) gives +2 right
		// clicks.
		int days = WEDNESDAY - WeekCalendar.getDayOfWeekFromTime(System.currentTimeMillis());
		for (int i = 0; i < Math.abs(days); i++) {
			dayView.findViewById(days > 0 ? R.id.drawviewdateright : R.id.drawviewdateleft).performClick();
		}
		idle();
		View lesson = null;
		// The pager keeps several pages as fragments. The page is matched by the middle of its
		// EXTRA_TIME day, so the hour stored in the extra does not affect the match.
		for (Fragment page : dayView.getSupportFragmentManager().getFragments()) {
			if (page instanceof DayViewFragment && WeekCalendar.getMiddleTimeOfDay(page.getArguments().getLong("EXTRA_TIME")) == WeekCalendar.getMiddleTimeOfDay(wednesday)) {
				lesson = ((ListView) page.getView().findViewById(R.id.list)).getChildAt(0);
			}
		}
		// The cancelled lesson keeps its row but shows the overlay with the reason.
		assertEquals(View.VISIBLE, lesson.findViewById(R.id.cancellation_overlay).getVisibility());
		assertEquals("Teacher ill", ((TextView) lesson.findViewById(R.id.tv_cancellation)).getText().toString());

		// the list of cancellations from the drawer
		user.weekView.findViewById(R.id.tv_cancellations).performClick();
		idle();
		Cancellations screen = next(user.weekView, Cancellations.class);
		ViewGroup container = (ViewGroup) screen.findViewById(R.id.cancellations_list);
		// The list is taken as the container's last child.
		ListView list = (ListView) container.getChildAt(container.getChildCount() - 1);
		// The row reads the date as DD_MMM_YYYY, three spaces, the subject, a newline, then the
		// reason.
		assertEquals(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(wednesday)) + "   Art\nTeacher ill",
				((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
		// Tapping the row asks for confirmation. After the positive button the list is empty and
		// the empty-info view is visible.
		shadowOf(list).performItemClick(0);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_info).getVisibility());
		// After going back, the week draws the lesson name again because its only cancellation is
		// gone.
		user.back(screen);
		assertTrue(user.drawn().contains("Art"));
	}

	@Test
	public void theDialogShowsTheWeeksCancellationAndAnotherModeReplacesIt() throws Exception {
		UserSteps user = new UserSteps();
		user.save(user.addSubject("Art", WEDNESDAY));
		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_cancel).performClick();
		// Stores a cancellation with spinner position 1, which the reopened dialog below must
		// preselect.
		confirm(R.id.spinner_cancellation_mode, 1);
		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_cancel).performClick();
		assertEquals(1, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner_cancellation_mode)).getSelectedItemPosition());
		// Choosing position 0 for the same date shows the lesson by name again.
		confirm(R.id.spinner_cancellation_mode, 0);
		assertTrue(user.drawn().contains("Art"));

		// hidden: gone from this week only
		user.tapLesson(WEDNESDAY).findViewById(R.id.popup_button_cancel).performClick();
		// Position 2 hides the lesson. Wednesday's canvas list is empty this week, while the week
		// before still draws Art.
		confirm(R.id.spinner_cancellation_mode, 2);
		assertTrue(user.shownWeek().getDayList(user.weekView).get(WEDNESDAY).isEmpty());
		user.goWeeks(-1);
		assertTrue(user.drawn().contains("Art"));
		DbAdapter dataBase = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// Three confirmed dialogs for one date leave a single row, so each save replaced the
		// previous cancellation.
		assertEquals(1, dataBase.fetchAllCancellations().getCount());
		dataBase.close();
	}
}
