package com.selteren.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.selteren.R;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What a user does in the tests of this package: starts the week view, opens the screens it
 * starts and comes back, taps a lesson, answers dialogs, and reads what the week page draws.
 */
class UserSteps {

	final ActivityController<WeekView> controller = Robolectric.buildActivity(WeekView.class).setup();
	final WeekView weekView = controller.get();

	UserSteps() throws InterruptedException {
		idle();
	}

	/** Lets the timers, background tasks and delayed drawer actions run. */
	static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	/** Builds the screen that the given activity started last. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		return start(from, screen).get();
	}

	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	/** Returns from the finished screen to the week view with its result, as Android does. */
	void back(Activity screen) throws InterruptedException {
		controller.pause().stop();
		shadowOf(weekView).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		controller.restart().start().resume();
		idle();
	}

	/** Opens the subject editor from the add button and fills in a name and a weekday. */
	NewSubject addSubject(String name, int day) {
		weekView.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_subject));
		NewSubject editor = next(weekView, NewSubject.class);
		type(editor, R.id.ed_subject, name);
		((Spinner) editor.findViewById(R.id.spinner_dayofweek)).setSelection(day);
		return editor;
	}

	void save(Activity editor) throws InterruptedException {
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		back(editor);
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Goes the given number of weeks forward, or back, with the date bar's arrows. */
	void goWeeks(int weeks) throws InterruptedException {
		for (int i = 0; i < Math.abs(weeks); i++) {
			weekView.findViewById(weeks > 0 ? R.id.drawviewdateright : R.id.drawviewdateleft).performClick();
		}
		idle();
	}

	WeekViewWeek shownWeek() {
		for (Fragment page : weekView.getSupportFragmentManager().getFragments()) {
			if (page instanceof WeekViewWeek && ((WeekViewWeek) page).getWeekStartTime(weekView) == weekView.getDisplayedWeek().getWeekStartTimeInMillis(0)) {
				return (WeekViewWeek) page;
			}
		}
		return null;
	}

	/** The texts that the week page on screen draws. */
	List<String> drawn() {
		final List<String> texts = new ArrayList<String>();
		shownWeek().getView(weekView).draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
			}

			@Override
			public void drawTextOnPath(String text, Path path, float hOffset, float vOffset, Paint paint) {
				texts.add(text);
			}
		});
		return texts;
	}

	/** Taps the first lesson drawn on the given day and returns the popup that opens. */
	View tapLesson(int day) throws InterruptedException {
		SubjectOnCanvas lesson = shownWeek().getDayList(weekView).get(day).get(0);
		long now = SystemClock.uptimeMillis();
		weekView.performClickEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (lesson.getX1() + lesson.getX2()) / 2f, (lesson.getY1() + lesson.getY2()) / 2f, 0), false);
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Chooses the given position in the latest dialog's spinner and presses its positive button. */
	static void confirm(int spinner, int position) throws InterruptedException {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(spinner)).setSelection(position);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Sets the time in the open time picker and presses OK. */
	static void pickTime(int hour, int minute) throws InterruptedException {
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The views of the given type in the latest dialog. */
	static <T extends View> List<T> inDialog(Class<T> type) {
		return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, new ArrayList<T>());
	}

	/** The button of the screen that shows the given text. */
	static Button button(Activity activity, int text) {
		for (Button button : find(activity.getWindow().getDecorView(), Button.class, new ArrayList<Button>())) {
			if (button.getText().toString().equals(activity.getString(text))) {
				return button;
			}
		}
		return null;
	}

	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	/** A subject as "name short type room teacher day start-end", e.g. "Art Art  R1  2 10:0-11:0". */
	static String describe(SubjectObject s) {
		return s.getNameLong() + " " + s.getNameShort() + " " + s.getType() + " " + s.getRoom() + " " + s.getTeacher() + " " + s.getDayId()
				+ " " + s.getStartHour() + ":" + s.getStartMinute() + "-" + s.getEndHour() + ":" + s.getEndMinute();
	}

	static List<SubjectObject> storedSubjects() {
		DbAdapter dataBase = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		List<SubjectObject> subjects = dataBase.getAllSubjets();
		dataBase.close();
		return subjects;
	}
}
