/*
 * Places each home-screen widget through the shadow AppWidgetManager, then reads the views the
 * widget wrote. setUp turns on weekend days and the 24-hour clock, keeps one database adapter open
 * for the whole test and works out tomorrow's day id. The tests create subjects for tomorrow or
 * later, or exams and exercises a set number of days ahead. They then trigger an update by running
 * a configuration screen, firing a scheduled alarm or sending a broadcast. The helpers read widget
 * views by id, and fireAlarm sends whichever scheduled pending intents carry a given action.
 */
package com.selteren.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.events.Exams;
import com.selteren.events.NewSubject;
import com.selteren.main.WeekCalendar;
import com.selteren.main.WeekView;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.WidgetUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowRemoteViewsAdapter;

/**
 * Each widget placed on the home screen as Android does it: the host creates the widget, runs its
 * configuration screen with the widget id, and the update (the configuration, an alarm, a
 * broadcast) writes the views. The lessons lie tomorrow and later, so any hour and day will do.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenWidgetsTest {

	/**
	 * Milliseconds in one day, used to place exams and exercises at noon on later days.
	 */
	private static final long DAY = 86400000L;
	private Application app;
	/**
	 * The shadow widget manager creates the widgets and holds the views each update writes for
	 * them.
	 */
	private ShadowAppWidgetManager host;
	/**
	 * Opened in setUp and used by every test to create rows; the helpers never close it.
	 */
	private DbAdapter dataBase;
	/**
	 * Midnight today in milliseconds; item times are offsets from it.
	 */
	private long today;
	private int tomorrowID;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Weekend days are turned on so tomorrow is shown even when it is a Saturday or Sunday.
		// The 24-hour setting gives the "10:00" and "10:45" texts. commit() writes synchronously,
		// before any widget reads the settings.
		app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("saturday", true).putBoolean("sunday", true)
				.putBoolean("KEY_24_HOURS_FORMAT", true).commit();
		today = WeekCalendar.getStartTimeOfDay(System.currentTimeMillis());
		// Day ids count from 0 for Monday
		tomorrowID = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5 + 1) % 7;
		new DbAdapter(app).open().close();
		dataBase = new DbAdapter(app);
		dataBase.open();
		host = shadowOf(AppWidgetManager.getInstance(app));
		// A launcher inflates the views anew for each update, as a list adapter needs
		host.setAlwaysRecreateViewsDuringUpdate(true);
	}

	@Test
	public void nextSubjectWidgetShowsTheComingLessonOnceItsAlarmFires() throws Exception {
		// createWidget returns the new widget's id, which the configuration and every view lookup
		// use.
		int id = host.createWidget(NextSubjectWidgetProvider.class, R.layout.nextsubjectwidget);
		// The configuration screen must finish with RESULT_OK, or the host would discard the
		// widget.
		assertEquals(Activity.RESULT_OK, configureNextSubject(id).getResultCode());
		// With no subjects stored yet, the widget shows its empty text.
		assertEquals("No subject", text(id, R.id.nextsubjectwidget_subjecttext));

		createSubject("Maths", tomorrowID, 10);
		// Only an alarm the widget scheduled can be fired; if none carries this action, nothing
		// updates and the next assertion fails.
		fireAlarm(NextSubjectWidgetProvider.NEXT_SUBJECT_WIDGET_2_UPDATE);
		assertEquals("Maths", text(id, R.id.nextsubjectwidget_subjecttext));
		// The type, room and teacher come from createSubject; the times read 10:00 and 10:45
		// because of the 24-hour setting.
		assertEquals("Lesson R1 Smith 10:00 10:45", text(id, R.id.nextsubjectwidget_textype) + " " + text(id, R.id.nextsubjectwidget_textroom) + " "
				+ text(id, R.id.nextsubjectwidget_textteacher) + " " + text(id, R.id.nextsubjectwidget_textstart) + " " + text(id, R.id.nextsubjectwidget_textend));
		assertTrue(text(id, R.id.nextsubjectwidget_time).startsWith("Next in "));
	}

	@Test
	public void listWidgetsListTheirOwnChoiceAndOpenItsScreen() throws Exception {
		// Items lie at noon one, three, five and nine days ahead; see createItems.
		createItems();
		int both = host.createWidget(WidgetList4x2Provider.class, R.layout.widgetlist);
		int exams = host.createWidget(WidgetList4x2Provider.class, R.layout.widgetlist);
		int week = host.createWidget(WidgetList4x3Provider.class, R.layout.widgetlist);
		// Each configuration clicks one content radio button, so the two 4x2 widgets show
		// different item kinds.
		saveListConfig(both, R.id.rbExercisesAndExams);
		saveListConfig(exams, R.id.rbExams);
		saveListConfig(week, R.id.rbWeek);
		// Every scheduled alarm with the list-update action is sent, so all three list widgets are
		// refreshed at once.
		fireAlarm(WidgetListProvider.WIDGET_LIST_UPDATE);

		// a 4x2 widget has three rows, merged in time order
		assertEquals("Exercises & Exams", text(both, R.id.heading));
		// Exercises and exams are merged by date: Worksheet (+1), Vocabulary test (+3), Essay
		// (+5). The Algebra test (+9) finds no fourth row.
		assertEquals("[Worksheet, Vocabulary test, Essay]", listTitles(both));
		// The Worksheet lies one day ahead, so its description starts with "Tomorrow".
		assertTrue(text(both, R.id.description_0).startsWith("Tomorrow"));
		assertEquals(WeekView.class.getName(), clickedScreen(both));

		// With exams only, two rows are filled and the third is hidden, so listTitles leaves it
		// out.
		assertEquals("[Vocabulary test, Algebra test]", listTitles(exams));
		assertEquals("Exam, EN", text(exams, R.id.information_0));
		assertEquals(Exams.class.getName(), clickedScreen(exams));

		ImageView picture = (ImageView) host.getViewFor(week).findViewById(R.id.mainBackgroundPictureWidget);
		// The 4x3 week widget shows its content as a drawn picture rather than as rows.
		assertNotNull("the week is drawn", picture.getDrawable());
	}

	@Test
	@Config(shadows = ShadowRemoteViewsAdapter.class)
	public void multiWidgetDrawsTheWeekThenListsADaysSubjectsThroughItsService() throws Exception {
		createSubject("Art", tomorrowID, 10);
		// Maths is created after Art but starts two hours earlier; Physics falls on the day after
		// tomorrow.
		createSubject("Maths", tomorrowID, 8);
		createSubject("Physics", (tomorrowID + 1) % 7, 8);
		// a new multi widget shows the week until it is configured
		int id = host.createWidget(WidgetMultiProvider.class, R.layout.widget_multi);
		ImageView picture = (ImageView) host.getViewFor(id).findViewById(R.id.mainBackgroundPictureWidget);
		// Before any configuration, the picture must have a real width, so a week was actually
		// drawn.
		assertTrue("the week is drawn", picture.getDrawable().getIntrinsicWidth() > 0);

		// Spinner positions 2 for type and 1 for content make the widget list one day's subjects,
		// headed by tomorrow's name.
		assertEquals(Activity.RESULT_OK, saveMultiConfig(id, 2, 1).getResultCode());
		// The day names array is indexed by day id; the heading is upper case.
		String tomorrow = app.getResources().getStringArray(R.array.days)[tomorrowID].toUpperCase();
		assertEquals(tomorrow, text(id, R.id.heading));

		// the launcher gets the rows from the list service named in the adapter
		ListView list = (ListView) host.getViewFor(id).findViewById(R.id.widget_list);
		Intent serviceIntent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
		// The factory is made from the same intent the adapter holds, and onCreate and
		// onDataSetChanged are called in that order before the rows are counted, as a host would.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(ListWidgetService.class).onGetViewFactory(serviceIntent);
		rows.onCreate();
		rows.onDataSetChanged();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			// Each row's RemoteViews is inflated with the list as its parent so its title can be
			// read.
			View row = rows.getViewAt(i).apply(app, list);
			titles.add(((TextView) row.findViewById(R.id.element_title)).getText().toString());
		}
		// Rows follow start time, not creation order: Maths at 8:00 comes before Art at 10:00.
		// Physics is on another day and is not listed.
		assertEquals("[Maths, Art]", titles.toString());
	}

	@Test
	public void aOneRowMultiWidgetShowsItsFirstExamAlone() throws Exception {
		createItems();
		int id = host.createWidget(WidgetMultiProvider.class, R.layout.widget_multi);
		saveMultiConfig(id, 4, 0);
		// Before resizing, the multi widget shows its list container.
		assertEquals(View.VISIBLE, host.getViewFor(id).findViewById(R.id.container_body_list).getVisibility());

		// The launcher is asked for its cells; then the widget is made one row high
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "launcher";
		// The package manager now resolves the home intent to an activity of package "launcher".
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40);
		// The options broadcast goes straight to the provider's onReceive with a minimum of 250 ×
		// 40, the height of a single row.
		new WidgetMultiProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));

		// At one row the list is hidden and the earlier exam, Vocabulary test (+3), is shown alone
		// ahead of Algebra test (+9).
		assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.container_body_list).getVisibility());
		assertEquals("Vocabulary test", text(id, R.id.element_title));
		assertEquals("Exam, EN", text(id, R.id.element_information));

		// with another timetable active, the tapped widget's list shows the widget's timetable
		long other = dataBase.createTimetableWithAllTables("Term 2");
		// Making the new, empty timetable active checks that the widget does not simply follow the
		// active timetable.
		app.getSharedPreferences("prefs", 0).edit().putInt("KEY_ACTIVE_DATABASE", (int) other).commit();
		host.getViewFor(id).findViewById(R.id.container).performClick();
		Exams exams = Robolectric.buildActivity(Exams.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		// Two rows are the two exams of the widget's own timetable; the newly active one has none.
		assertEquals(2, ((ListView) ((ViewGroup) exams.findViewById(R.id.list_container)).getChildAt(0)).getCount());
	}

	@Test
	public void hourglassWidgetCountsDownToTheNextLesson() throws Exception {
		int id = host.createWidget(HourglassWidgetProvider.class, R.layout.hourglasswidget);
		assertEquals("No subject", text(id, R.id.hourglasswidget_subject));

		createSubject("Maths", tomorrowID, 10);
		fireAlarm(HourglassWidgetProvider.HOURGLASS_WIDGET_UPDATE);
		assertEquals("Maths", text(id, R.id.hourglasswidget_subject));
		// The pattern accepts texts such as "in 45m" or "in 1d 2h 5m"; on a mismatch the actual
		// text is the failure message.
		assertTrue(text(id, R.id.hourglasswidget_time), text(id, R.id.hourglasswidget_time).matches("in (\\d+d )?(\\d+h )?\\d+m"));
		// the sand has only begun to run
		ProgressBar sand = (ProgressBar) host.getViewFor(id).findViewById(R.id.hourglasswidget_progress);
		// A full bar right after the update marks a countdown that has only just begun.
		assertTrue(sand.getMax() > 0 && sand.getProgress() == sand.getMax());
	}

	@Test
	public void savingASubjectInTheEditorRefreshesThePlacedWidgets() throws Exception {
		long artID = createSubject("Art", tomorrowID, 10);
		// The week view exists before the widget, so its lifecycle later triggers the refresh.
		ActivityController<WeekView> weekView = Robolectric.buildActivity(WeekView.class).setup();
		int id = host.createWidget(NextSubjectWidgetProvider.class, R.layout.nextsubjectwidget);
		configureNextSubject(id);
		assertEquals("Art", text(id, R.id.nextsubjectwidget_subjecttext));

		// the week view's popup opens the lesson's editor (as editSubject does), where it is renamed
		Intent edit = new Intent(weekView.get(), NewSubject.class).putExtra("id", artID);
		// The request is recorded on the week view's shadow, so receiveResult can match the same
		// intent below.
		weekView.get().startActivityForResult(edit, 1);
		NewSubject editor = Robolectric.buildActivity(NewSubject.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.ed_subject)).setText("Drawing");
		// Saving goes through the menu item, the same path as the toolbar button.
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
		// The editor's result code is handed back to the week view with no data.
		shadowOf(weekView.get()).receiveResult(edit, shadowOf(editor).getResultCode(), null);

		// leaving the week view refreshes the widgets in the background
		weekView.pause().stop();
		// Up to 50 rounds of 50 ms, about 2.5 seconds, let the background refresh finish; each
		// round runs the main looper so posted view updates are applied.
		for (int i = 0; i < 50 && !text(id, R.id.nextsubjectwidget_subjecttext).equals("Drawing"); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("Drawing", text(id, R.id.nextsubjectwidget_subjecttext));
	}

	@Test
	public void timerStringsSplitMinutesIntoDaysHoursAndMinutes() {
		// 1505 minutes = 1440 + 60 + 5, one day, one hour and five minutes.
		assertEquals("1d 1h 5m", WidgetUtils.createTimerString(app, 1505));
		// A whole day keeps its "0m" but drops the zero hours; 120 gives "2h 0m" and 0 gives only
		// "0m".
		assertEquals("1d 0m", WidgetUtils.createTimerString(app, 1440));
		assertEquals("2h 0m", WidgetUtils.createTimerString(app, 120));
		assertEquals("0m", WidgetUtils.createTimerString(app, 0));
		// Zero days reads "Today", one reads "Tomorrow", and more read "in" with the count.
		assertEquals("Today Tomorrow in 3d", WidgetListProvider.createDaysToEventString(app, 0) + " "
				+ WidgetListProvider.createDaysToEventString(app, 1) + " " + WidgetListProvider.createDaysToEventString(app, 3));
	}

	private long createSubject(String name, int dayID, int startHour) {
		// The short name is the first two letters, so names need at least two characters. Every
		// subject runs 45 minutes, in room R1 with Smith, with uid "uid-" plus the name.
		return dataBase.createSubject(new SubjectObject(0, name, name.substring(0, 2), "Lesson", "R1", "Smith", dayID, startHour, 0, startHour, 45,
				0xff000000, 0xff00ff00, "", "o", 0, 0, Long.MAX_VALUE, 0, 0, "uid-" + name));
	}

	private void createItems() {
		// Each item sits at noon of its day with subject id -1. The order is Worksheet (+1),
		// Vocabulary test (+3), Essay (+5) and Algebra test (+9).
		dataBase.createExam(-1, "EN", "Vocabulary test", "", today + 3 * DAY + DAY / 2, 1, 0, "e1", 0);
		dataBase.createExam(-1, "MA", "Algebra test", "", today + 9 * DAY + DAY / 2, 1, 0, "e2", 0);
		dataBase.createExercise(today + DAY + DAY / 2, -1, "MA", "Worksheet", "", 0, 0, "x1", 0);
		dataBase.createExercise(today + 5 * DAY + DAY / 2, -1, "EN", "Essay", "", 0, 0, "x2", 0);
	}

	private ShadowActivity configureNextSubject(int id) {
		// The configure action with the widget id is how the host starts a configuration screen.
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		NextSubjectConfig config = Robolectric.buildActivity(NextSubjectConfig.class, intent).setup().get();
		assertEquals(app.getString(R.string.widget_name_next_subject), config.getTitle());
		return shadowOf(config);
	}

	private void saveListConfig(int id, int content) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetListConfig config = Robolectric.buildActivity(WidgetListConfig.class, intent).setup().get();
		assertEquals(app.getString(R.string.widget_name_list), config.getTitle());
		// The chosen content is picked by clicking its radio button before Done is pressed.
		config.findViewById(content).performClick();
		config.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
	}

	/** Type and content are the positions the user picks in the two spinners. */
	private ShadowActivity saveMultiConfig(int id, int type, int content) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		WidgetMultiConfig config = Robolectric.buildActivity(WidgetMultiConfig.class, intent).setup().get();
		assertEquals(app.getString(R.string.widget_name_multi), config.getTitle());
		((Spinner) config.findViewById(R.id.spinner_widget_type)).setSelection(type);
		((Spinner) config.findViewById(R.id.spinner_content)).setSelection(content);
		// the user has let the app use the storage
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Pressing Done saves the choice, and the returned shadow carries the activity's result
		// code.
		config.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
		return shadowOf(config);
	}

	/** Android delivers an alarm's broadcast with the number of alarms in it. */
	private void fireAlarm(String action) throws Exception {
		// Every scheduled alarm whose pending intent has the given action is sent.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send(app, 0, new Intent().putExtra(Intent.EXTRA_ALARM_COUNT, 1));
			}
		}
		// The broadcast is delivered on the main looper, so running it applies the widget's new
		// views.
		ShadowLooper.idleMainLooper();
	}

	private String text(int widgetId, int viewId) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) host.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	/** The titles of the visible rows of a 4x2 list widget. */
	private String listTitles(int widgetId) {
		// Each pair is a row's container and its title view; a row counts only when its container
		// is visible.
		int[][] rows = { { R.id.listelement_0, R.id.title_0 }, { R.id.listelement_1, R.id.title_1 }, { R.id.listelement_2, R.id.title_2 } };
		List<String> titles = new ArrayList<String>();
		for (int[] row : rows) {
			if (host.getViewFor(widgetId).findViewById(row[0]).getVisibility() == View.VISIBLE)
				titles.add(text(widgetId, row[1]));
		}
		return titles.toString();
	}

	private String clickedScreen(int widgetId) {
		host.getViewFor(widgetId).findViewById(R.id.container).performClick();
		// getNextStartedActivity returns the click's intent and takes it off the queue, so each
		// call sees only its own click.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
