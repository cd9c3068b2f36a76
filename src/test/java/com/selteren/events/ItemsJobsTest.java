/*
 * Robolectric tests that drive the app's screens as a user would and then check both the lists and
 * the rows read back through DbAdapter. Before each test, storeMaths turns on the weekend days in
 * preferences and stores a Maths subject on tomorrow's weekday, so the week view has a lesson to
 * tap. Robolectric does not launch started activities: next() takes the intent a screen would
 * start, start() builds that screen from it, and returnTo() hands an editor's result back to its
 * list. idle() runs after each step so that posted and delayed UI tasks have run before anything
 * is asserted.
 */
package com.selteren.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.main.WeekViewWeek;
import com.selteren.model.MediaObject;
import com.selteren.model.NotificationObject;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Exams, homework and notes as the user keeps them: added from the week view's popup or the
 * drawer, listed, edited, marked done, deleted, with reminders, pictures and recordings.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemsJobsTest {

	/** The device's media store: it answers the file's own URI for a file the camera is to write. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Ignores the method and extras: whatever path comes in is returned under EXTRA_STREAM as
		 * a file Uri built from that path, so the caller gets back a Uri for exactly the file it
		 * named.
		 */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return scanned;
		}

		/**
		 * The other operations do nothing: onCreate reports success so the provider can be
		 * registered, query returns no cursor, and writes change no rows.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
	}

	/**
	 * Milliseconds in 24 hours; adding it moves a time by 24 hours rather than by one calendar
	 * day.
	 */
	static final long DAY = 86400000L;
	static Context context;
	/** Maths takes place on tomorrow's weekday (0 is Monday). */
	static int mathsDay;
	/**
	 * Row id returned by createSubject; it is compared with the subject keys of the stored exams
	 * and exercises.
	 */
	static long maths;

	@Before
	public void storeMaths() {
		context = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so both weekend switches are on before any activity
		// starts.
		context.getSharedPreferences("prefs", 0).edit().putBoolean("saturday", true).putBoolean("sunday", true).commit();
		// Calendar counts Sunday as 1 through Saturday as 7; adding 6 modulo 7 gives tomorrow in
		// Monday-zero numbering. Example: a Friday is 6, and (6 + 6) % 7 = 5, which is Saturday.
		mathsDay = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 6) % 7;
		SubjectObject subject = SubjectObject.getDefaultSubject();
		subject.setNameLong("Mathematics");
		subject.setNameShort("Ma");
		subject.setDayId(mathsDay);
		// the first opening creates the timetables and makes one active
		open().close();
		// A second adapter stores the subject once the timetables exist; the caller must close
		// every adapter open() returns.
		DbAdapter db = open();
		maths = db.createSubject(subject);
		db.close();
	}

	@Test
	public void anExamAddedInTheSubjectPopupIsListedEditedAndDeletedWithItsReminder() throws Exception {
		// setup() takes the week view through create, start and resume, so its views are laid out
		// and can be clicked.
		WeekView week = start(WeekView.class, null).get();
		tapMaths(week);
		// The popup's add-exams icon makes the week view start NewExam; next() picks up that
		// intent.
		popupView().findViewById(R.id.popup_icon_add_exams).performClick();
		Intent add = next(week);
		NewExam editor = start(NewExam.class, add).get();
		// The editor's date button shows the day of the tapped lesson, taken from the intent's
		// EXTRA_TIME.
		assertEquals(date(add.getLongExtra("EXTRA_TIME", 0)), text(editor, R.id.button_date));
		type(editor, R.id.et_title, "Algebra");
		// a week later in the date picker, the reminder at 18:30 in the time picker
		Calendar day = Calendar.getInstance();
		// 7 * DAY is 604800000 ms, so the exam moves to the same weekday a week later.
		day.setTimeInMillis(add.getLongExtra("EXTRA_TIME", 0) + 7 * DAY);
		editor.findViewById(R.id.button_date).performClick();
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The positive button applies the picked date; idle() lets the editor's listener update
		// its fields before the next click.
		datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The reminder checkbox is ticked first, then the reminder-time text opens the time
		// picker.
		editor.findViewById(R.id.cb_notifications).performClick();
		editor.findViewById(R.id.notification_time_txt).performClick();
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(18, 30);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		save(editor);

		DbAdapter db = open();
		Cursor exam = db.fetchAllExams();
		long examId = exam.getLong(exam.getColumnIndex("_id"));
		// tied to the lesson of that day, so the week view marks its slot
		assertEquals(maths, exam.getLong(exam.getColumnIndex("KEY_EXAMS_SUB_ID")));
		assertEquals(date(day.getTimeInMillis()), date(exam.getLong(exam.getColumnIndex("KEY_EXAMS_TIME"))));
		exam.close();
		// The expected reminder is at 18:30 on the day before the exam; for an exam on the 14th it
		// falls on the 13th at 18:30.
		day.add(Calendar.DAY_OF_MONTH, -1);
		day.set(Calendar.HOUR_OF_DAY, 18);
		day.set(Calendar.MINUTE, 30);
		// Only hour and minute are set, so seconds and milliseconds still come from EXTRA_TIME;
		// the comparison therefore allows up to 1000 ms.
		assertEquals(day.getTimeInMillis(), db.getListOfNotifications(1, examId).get(0).getNotificationTime(), 1000);
		db.close();

		// The drawer entry makes the week view start the exam list.
		week.findViewById(R.id.tv_exams).performClick();
		idle();
		ActivityController<Exams> list = start(Exams.class, next(week));
		assertEquals("[Algebra]", titles(list.get(), R.id.examelement_title));
		assertEquals(View.VISIBLE, row(list.get(), 0).findViewById(R.id.notifications_symbol).getVisibility());

		// Opens the row's menu and picks the edit entry, which starts NewExam with the stored
		// exam.
		tapRow(list.get(), 0, R.string.edit_exam);
		Intent edit = next(list.get());
		NewExam editing = start(NewExam.class, edit).get();
		assertEquals("Algebra", text(editing, R.id.et_title));
		type(editing, R.id.et_title, "Algebra II");
		save(editing);
		// The list must be given the editor's result and requery its cursors before the new title
		// shows.
		returnTo(list, edit, editing);
		assertEquals("[Algebra II]", titles(list.get(), R.id.examelement_title));
		db = open();
		// Saving the edit leaves exactly one reminder for the exam.
		assertEquals(1, db.getListOfNotifications(1, examId).size());
		db.close();

		tapRow(list.get(), 0, R.string.edit_exam);
		Intent delete = next(list.get());
		NewExam deleting = start(NewExam.class, delete).get();
		// The delete menu item asks for confirmation first; confirm() presses its positive button.
		shadowOf(deleting).clickMenuItem(R.id.action_delete);
		confirm();
		returnTo(list, delete, deleting);
		assertEquals("[]", titles(list.get(), R.id.examelement_title));
	}

	@Test
	public void homeworkAddedFromTheDrawerIsDueAtTheNextLessonAndCanBeDone() throws Exception {
		WeekView week = start(WeekView.class, null).get();
		week.findViewById(R.id.tv_exercises).performClick();
		idle();
		ActivityController<Exercises> list = start(Exercises.class, next(week));
		// The list's add menu item starts an empty NewExercise.
		shadowOf(list.get()).clickMenuItem(R.id.action_add);
		Intent add = next(list.get());
		NewExercise editor = start(NewExercise.class, add).get();
		// Maths, the only subject, is tomorrow, so the editor's default date is tomorrow's; only
		// the date part is compared.
		long tomorrow = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis() + DAY);
		assertEquals(date(tomorrow), text(editor, R.id.button_date));
		type(editor, R.id.title, "Page 12");
		editor.findViewById(R.id.cb_notifications).performClick();
		save(editor);
		returnTo(list, add, editor);
		assertEquals("[Page 12]", titles(list.get(), R.id.exerciseelement_title));
		DbAdapter db = open();
		// With the reminder checkbox ticked, exactly one reminder is stored, and its event id
		// leads to the exercise below.
		List<NotificationObject> reminders = db.getListOfNotifications(2);
		db.close();
		assertEquals(1, reminders.size());

		// Marking the row done strikes through its title at once.
		tapRow(list.get(), 0, R.string.mark_as_done);
		TextView title = (TextView) row(list.get(), 0).findViewById(R.id.exerciseelement_title);
		assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// The list is paused while a second adapter reads the database and resumed afterwards.
		list.pause();
		db = open();
		Cursor exercise = db.fetchExercise(reminders.get(0).getEventID());
		// A done exercise has state 1, and it is tied to Maths even though it was added from the
		// drawer.
		assertEquals(1, exercise.getInt(exercise.getColumnIndex("KEY_EX_STATE")));
		assertEquals(maths, exercise.getLong(exercise.getColumnIndex("FOREIGN_KEY_EX_SUB")));
		exercise.close();
		db.close();
		list.resume();

		tapRow(list.get(), 0, R.string.edit_exercise);
		Intent delete = next(list.get());
		NewExercise deleting = start(NewExercise.class, delete).get();
		assertEquals("Page 12", text(deleting, R.id.title));
		shadowOf(deleting).clickMenuItem(R.id.action_delete);
		confirm();
		returnTo(list, delete, deleting);
		assertEquals("[]", titles(list.get(), R.id.exerciseelement_title));
	}

	@Test
	public void notesWithAndWithoutADateAreListedAndDeleted() throws Exception {
		WeekView week = start(WeekView.class, null).get();
		tapMaths(week);
		popupView().findViewById(R.id.popup_icon_add_notes).performClick();
		Intent forLesson = next(week);
		NewNote dated = start(NewNote.class, forLesson).get();
		// A note added from a lesson's popup shows its date row; one added with the week view's
		// note icon hides it.
		assertEquals(View.VISIBLE, dated.findViewById(R.id.container_date).getVisibility());
		type(dated, R.id.title, "Bring a ruler");
		save(dated);

		week.findViewById(R.id.iv_add_note).performClick();
		idle();
		NewNote undated = start(NewNote.class, next(week)).get();
		assertEquals(View.GONE, undated.findViewById(R.id.container_date).getVisibility());
		type(undated, R.id.title, "Buy paper");
		save(undated);

		week.findViewById(R.id.tv_notes).performClick();
		idle();
		ActivityController<Notes> list = start(Notes.class, next(week));
		assertEquals("[Bring a ruler, Buy paper]", titles(list.get(), R.id.noteelement_title));
		// The list shows the dated note first, and its time text starts with a space before the
		// date.
		assertEquals(" " + date(forLesson.getLongExtra("EXTRA_TIME", 0)), text(row(list.get(), 0), R.id.noteelement_time));
		assertEquals(View.GONE, row(list.get(), 1).findViewById(R.id.noteelement_time).getVisibility());

		// Deleting the second, undated note leaves only the dated one.
		tapRow(list.get(), 1, R.string.edit_note);
		Intent delete = next(list.get());
		NewNote deleting = start(NewNote.class, delete).get();
		shadowOf(deleting).clickMenuItem(R.id.action_delete);
		confirm();
		returnTo(list, delete, deleting);
		assertEquals("[Bring a ruler]", titles(list.get(), R.id.noteelement_title));
	}

	/**
	 * Native graphics mode makes bitmaps decode and draw for real, so the thumbnail's pixels can
	 * be read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureAndARecordingAreAttachedShownPlayedAndTheirSymbolsListed() throws Exception {
		WeekView week = start(WeekView.class, null).get();
		week.findViewById(R.id.iv_add_exercise).performClick();
		idle();
		NewExercise editor = start(NewExercise.class, next(week)).get();

		editor.findViewById(R.id.button_take_picture).performClick();
		// The first camera click only asks for permissions; answering with two denials must show
		// the permission-denied toast.
		ShadowActivity.PermissionsRequest request = shadowOf(editor).getLastRequestedPermission();
		editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
		assertEquals(context.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

		// Granting at application level lets the next click go straight to the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
		File picture = takePicture(editor);
		ViewGroup pictures = (ViewGroup) editor.findViewById(R.id.container_pictures);
		assertEquals(1, pictures.getChildCount());
		// the thumbnail shows the camera's blue picture, as the app's start draws it
		Bitmap thumbnail = ((BitmapDrawable) ((ImageView) pictures.getChildAt(0)).getDrawable()).getBitmap();
		// The check uses the centre pixel with wide margins (blue above 0xc0, red below 0x40),
		// which tolerates JPEG compression and thumbnail scaling.
		int centre = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
		assertTrue(Color.blue(centre) > 0xc0 && Color.red(centre) < 0x40);
		pictures.getChildAt(0).performClick();
		// Picking the show entry starts a viewer with ACTION_VIEW on the picture's own file.
		choose(R.string.media_show);
		Intent show = next(editor);
		assertEquals(Intent.ACTION_VIEW, show.getAction());
		assertEquals("image/*", show.getType());
		assertEquals(picture.getPath(), show.getData().getPath());

		record(editor, (short) 10000);
		TextView recordingView = (TextView) ((ViewGroup) editor.findViewById(R.id.container_recordings)).getChildAt(0);
		// Recordings are labelled with the audio-recording string and their number, starting at 1.
		assertEquals(context.getString(R.string.audio_recording) + " 1", recordingView.getText().toString());
		// an item holding only attachments is stored as well
		save(editor);
		DbAdapter db = open();
		List<MediaObject> media = db.getMediaOfEventType(MediaObject.EVENT_TYPE_EXERCISE);
		db.close();
		// The picture is stored before the recording, so they are the first and second media rows.
		assertEquals(picture.getPath(), media.get(0).getFullPath());
		File recording = new File(media.get(1).getFullPath());
		// A WAV header is 44 bytes, so a longer file holds at least some samples.
		assertTrue(recording.getName().endsWith(".wav") && recording.length() > 44);

		week.findViewById(R.id.tv_exercises).performClick();
		idle();
		Exercises list = start(Exercises.class, next(week)).get();
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.pictures_symbol).getVisibility());
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.recordigns_symbol).getVisibility());
		// Playing opens a list of recordings; the entry that starts with the audio-recording label
		// is picked.
		tapRow(list, 0, R.string.play_audio_recordings);
		choose(R.string.audio_recording);
		Intent play = next(list);
		assertEquals("audio/*", play.getType());
		assertEquals(recording.getPath(), play.getData().getPath());
	}

	/** Answers the camera intent with a picture written where the app asked for it. */
	static File takePicture(Activity editor) throws Exception {
		// Registers MediaStoreProvider under the media store's authority, so media-store calls
		// made during this test reach it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		// With permissions granted, this click starts the camera intent instead of asking again.
		editor.findViewById(R.id.button_take_picture).performClick();
		Intent camera = next(editor);
		// The app names the target file in EXTRA_OUTPUT; the test writes the picture to exactly
		// that path.
		File picture = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes a 40 by 30 all-blue JPEG at quality 90 into that file, as a camera would.
		Bitmap shot = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		shot.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// RESULT_OK with no data intent: the picture is already at EXTRA_OUTPUT, and the editor
		// must find it there.
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return picture;
	}

	/** Records a constant level for half a second; the dialog's bar shows the level. */
	static void record(Activity editor, final short level) throws Exception {
		// Each read fills the buffer with 16-bit little-endian samples of the given level; 10000
		// is 0x2710, giving the bytes 0x10 then 0x27. An odd last byte is left unwritten.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2) {
					data[i] = (byte) level;
					data[i + 1] = (byte) (level >> 8);
				}
				try {
					// The 20 ms pause paces the recorder, so half a second of real time yields a
					// few dozen reads.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// An interrupted read returns 0 bytes.
					return 0;
				}
				// whole samples, as a microphone delivers them
				return size / 2 * 2;
			}
		});
		editor.findViewById(R.id.button_record).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The recorder works in real time, so the test waits 500 ms before letting the UI catch
		// up.
		Thread.sleep(500);
		idle();
		View bar = dialog.findViewById(R.id.volume_bar);
		// The bar is expected to span level / 20000 of its container: a 400-pixel container at
		// level 10000 gives 200 pixels, with 1 pixel of rounding allowed.
		assertEquals(dialog.findViewById(R.id.volume_container).getWidth() * level / 20000, bar.getLayoutParams().width, 1);
		// The positive button ends the recording and keeps it in the editor.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Removes the fake microphone so later tests get the default source.
		ShadowAudioRecord.clearSource();
	}

	static <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) throws InterruptedException {
		// setup() runs the whole start-up sequence through resume and visible; idle() then runs
		// tasks posted during start-up.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller;
	}

	/** The editor went back to the list: the list is shown again with the editor's result. */
	static void returnTo(ActivityController<? extends Activity> list, Intent request, Activity editor) throws InterruptedException {
		// The editor must have called finish() before its result is delivered.
		assertTrue(editor.isFinishing());
		// Pausing and stopping the list first mirrors it sitting behind the editor.
		list.pause().stop();
		// The result goes back under the request intent with the editor's result code and no data.
		shadowOf(list.get()).receiveResult(request, shadowOf(editor).getResultCode(), null);
		// restart() comes before the requery so the list goes through the same steps as on
		// returning to it.
		list.restart();
		// as Android requeries the cursors an activity manages when it shows again
		for (Cursor cursor : shadowOf(list.get()).getManagedCursors()) {
			cursor.requery();
		}
		// The list is resumed last, and idle() lets any reload it posts finish.
		list.resume();
		idle();
	}

	static void idle() throws InterruptedException {
		// Eight rounds of 50 ms real sleep followed by running the UI queue, about 400 ms in all,
		// give background threads time to post their results, which are then run.
		for (int i = 0; i < 8; i++) {
			Thread.sleep(50);
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		}
	}

	static Intent next(Activity activity) {
		// Each call consumes the oldest started intent not yet taken, so calls must follow the
		// order in which activities were started.
		return shadowOf(activity).getNextStartedActivity();
	}

	static DbAdapter open() {
		DbAdapter db = new DbAdapter(context);
		db.open();
		return db;
	}

	/** Taps the Maths lesson of the shown week, which opens its popup. */
	static void tapMaths(WeekView week) throws Exception {
		// The displayed week is private to WeekView and is reached by reflection.
		Method shown = WeekView.class.getDeclaredMethod("getDisplayedWeekViewWeek");
		shown.setAccessible(true);
		// The first lesson of Maths' day in the displayed week is taken.
		SubjectOnCanvas lesson = ((WeekViewWeek) shown.invoke(week)).getDayList(week).get(mathsDay).get(0);
		// A single ACTION_UP at the centre of the lesson's rectangle counts as a tap: with x from
		// 100 to 200, it lands at 150.
		week.performClickEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, (lesson.getX1() + lesson.getX2()) / 2, (lesson.getY1() + lesson.getY2()) / 2, 0), false);
	}

	static View popupView() {
		// The lesson popup is the last popup window the application showed.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void type(Activity editor, int field, String text) {
		((EditText) editor.findViewById(field)).setText(text);
	}

	static void save(Activity editor) throws InterruptedException {
		// Saving goes through the editor's menu; the editor must finish afterwards, or the
		// assertion fails.
		shadowOf(editor).clickMenuItem(R.id.action_save);
		idle();
		assertTrue(editor.isFinishing());
	}

	static void confirm() throws InterruptedException {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String date(long time) {
		// Uses the app's own date format, so the strings match what the screens show.
		return Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(time));
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ListView rows(Activity list) {
		// The ListView is the first child of the list container.
		return (ListView) ((ViewGroup) list.findViewById(R.id.list_container)).getChildAt(0);
	}

	static View row(Activity list, int position) {
		// getChildAt counts laid-out rows, so positions hold only while the list is not scrolled.
		return rows(list).getChildAt(position);
	}

	/** The titles of all rows, as the user sees them when scrolling down the list. */
	static String titles(Activity list, int titleId) {
		// getView with no view to reuse builds every row, including rows off screen; List.toString
		// gives "[a, b]" and "[]" when the list is empty.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows(list).getCount(); i++) {
			titles.add(text(rows(list).getAdapter().getView(i, null, rows(list)), titleId));
		}
		return titles.toString();
	}

	/** Taps a row of a list and picks an entry of the menu that opens. */
	static void tapRow(Activity list, int position, int entry) throws InterruptedException {
		// An item click with the row's view, position and id is what opens the row's menu.
		rows(list).performItemClick(row(list, position), position, rows(list).getItemIdAtPosition(position));
		choose(entry);
	}

	/** Picks the entry that starts with the given text in the menu or list dialog shown last. */
	static void choose(int entry) throws InterruptedException {
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be a support or a framework AlertDialog; either one's list is
		// searched.
		ListView menu = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			// Matching on the start lets labels with a suffix, such as a numbered recording, be
			// found; if nothing matches, nothing is clicked.
			if (menu.getItemAtPosition(i).toString().startsWith(context.getString(entry))) {
				menu.performItemClick(null, i, 0);
				break;
			}
		}
		idle();
	}
}
