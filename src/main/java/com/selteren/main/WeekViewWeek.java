/*
 * Builds a one-week timetable picture for a fragment view, a home-screen widget or a screenshot.
 * Construction first loads preferences and the timetable database. It then sorts the week's
 * subjects into per-day lists and derives the visible time range, the margins and the column
 * width. Every rectangle, drawable and text is queued as a CanvasElement in three lists instead of
 * being painted directly: drawTime, then drawTable (which calls drawSubjects for each visible
 * day), then createLayer append to them, sharing the same Paint objects and layout fields. A
 * WeekViewDrawer built over these lists does the painting, and in widget and screenshot mode it is
 * drawn once into an off-screen bitmap.
 */
package com.selteren.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.selteren.R;
import com.selteren.events.SubjectOnCanvas;
import com.selteren.events.TimeIntervalItem;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DisplayUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.SettingsConstants;
import com.selteren.widgets.WeekViewConfig;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Fragment that also works as a plain renderer. The fragment path uses the no-argument constructor
 * plus the arguments from newInstance and builds lazily. Widget and screenshot callers use the
 * full constructor, which renders at once. All layout state sits in instance fields that
 * readParameters writes only once, so an instance draws exactly one week at one size.
 */
@SuppressLint("ValidFragment")
public class WeekViewWeek extends Fragment {

	private static final String TAG = "* WeekViewWeek *";

	/**
	 * Share of the subject time span added as padding above the earliest start and below the
	 * latest end. With subjects from 8:00 to 16:00 the span is 480 minutes and the padding is
	 * int(480 * 0.03) = 14 minutes on each side.
	 */
	private final float timeOffsetPercentage = 0.03f;

	/**
	 * Mode codes for readParameters. Normal draws into the fragment view; widget and screenshot
	 * render into a bitmap. Screenshot also forces the simple design and skips the marker layer.
	 */
	public static final int WEEK_MODE_NORMAL = 0;
	public static final int WEEK_MODE_WIDGET = 1;
	public static final int WEEK_MODE_SCREENSHOT = 2;

	/**
	 * Week-cycle value of the displayed week, computed from the week midpoint and passed with the
	 * week bounds to the subject query.
	 */
	private int displayedWeekCycle;
	/**
	 * Widget or screenshot options; null on the fragment path, where each read of it sits behind a
	 * mode test that short-circuits first.
	 */
	WeekViewConfig widgetConfig;

	/**
	 * Timetable name framed with dashes, set only when the name is to be shown; the footer code
	 * tests it for null.
	 */
	private String nameOfTimetableToUse = null;

	/**
	 * Visibility per day of week, index 0 for Monday through 6 for Sunday as loadSettings reads
	 * them; the hide-empty-days step may clear entries later.
	 */
	private boolean[] settings_daysVisible;

	private boolean settings_timeIntervalsVisible;
	private boolean settings_timeIntervalNumbersVisible;
	private boolean settings_timeIntervalNumbersLeft;
	private boolean settings_roundCorners;
	private boolean settings_hideEmptyDays;
	private boolean settings_dateBesideWeekday;
	private boolean settings_displayLocation;
	private boolean settings_displayType;
	private boolean settings_24HoursFormat;

	/**
	 * Timetable id from preferences; timetableToUse copies it unless a widget names its own
	 * database.
	 */
	private int settings_currentDatabase;
	private int settings_subjectTransparency;
	private int settings_backgroundTransparency;
	private int settings_fontsizeWeekview;
	private int settings_textColor;
	private int settings_timeColor;
	private int settings_backgroundColor;
	/**
	 * Background colour with settings_backgroundTransparency as its alpha, built at the end of
	 * loadSettings and used to fill the margins.
	 */
	private int settings_backgroundColorWithAlpha;
	/**
	 * Number printed for the first time interval; each later interval in the list gets the next
	 * integer.
	 */
	private int settings_startInterval;
	/**
	 * Day-of-week code (Monday = 0) of the leftmost column; dayIndexFromDayOfWeek and
	 * dayOfWeekFromDayIndex rotate by it.
	 */
	private int settings_firstDayOfWeek;
	/**
	 * Outline colours for text and interval numbers in widget mode, taken from the per-design
	 * tables.
	 */
	private int settings_shadow_text;
	private int settings_shadow_time;

	private int settings_paperDrawable;
	private int settings_tableDrawable;
	private int settings_selectedDesign;
	private boolean settings_currentWeekIsInversed;
	private boolean settings_displayTimetableName;
	private boolean settings_pastSubjectsTransparent;

	/**
	 * Database id actually opened for subjects, intervals, cancellations, markers and holidays.
	 */
	private int timetableToUse;

	/**
	 * Shared Paint objects that are reconfigured before each use: paint for most text and plain
	 * subject fills, paint2 for small secondary text, strokePaint for outlines and clock hands,
	 * tablePen for grid lines and background fills.
	 */
	private Paint rectanglePen;
	private Paint tablePen;
	private Paint strokePaint;
	private Paint paint;
	private Paint paint2;

	private Paint timeintervalGradientPaint;
	private Paint timeintervalGradientPaint2;

	/**
	 * Marker data filled by fetchDataForLayer. A positive entry is the id of a subject drawn this
	 * week. A negative entry is the negated time of an item not tied to such a subject, and it
	 * marks the whole day header instead.
	 */
	private LinkedList<Long> subjectWithExercises;
	private LinkedList<Long> subjectsWithExams;
	private LinkedList<Long> subjectsWithNotes;
	private LinkedList<Long> subjectsWithNotifications;
	/**
	 * Cancellations of this week keyed by subject id. Entries of cancellation type 2 are stored
	 * under the negated id and remove the subject from the week. Other types keep the subject and
	 * draw it as cancelled, with the description as value.
	 */
	private HashMap<Long, String> listOfCancelledSubjects;

	/**
	 * Queued drawing work handed to WeekViewDrawer: text, table rectangles and lines, and
	 * drawables; init clears all three before building.
	 */
	private LinkedList<CanvasElement> canvasElementsText;
	private LinkedList<CanvasElement> canvasElementsTable;
	private LinkedList<CanvasElement> canvasElementsDrawables;
	/**
	 * Seven subject lists indexed by the subject's day id (Monday = 0), not by column position.
	 */
	private List<ArrayList<SubjectOnCanvas>> dayList;

	/**
	 * Time intervals of the timetable in cursor order; the list stays empty when intervals are
	 * hidden.
	 */
	private ArrayList<TimeIntervalItem> intervalList;

	/**
	 * Header rectangle of each visible day, registered by column index in drawTable; createLayer
	 * reads it to find where a day was drawn.
	 */
	private TouchableAreas touchableAreas;

	/**
	 * Holiday flags and labels indexed by day of week, filled by fetchDataForLayer.
	 */
	private boolean[] holidaysOfWeek;
	private String[] holidaysOfWeekLabels;
	/**
	 * Time strings already placed on the left axis, so a time shared by two intervals or by an
	 * extra label is printed only once.
	 */
	private Set<String> drawnLabels;

	/**
	 * Vertical scale, grid height divided by timeSpan; 600 pixels of grid for a 500-minute span
	 * gives 1.2 pixels per minute.
	 */
	private float pixelPerMinute;
	/**
	 * Width of one day column; init makes weekW an exact multiple of it.
	 */
	private int dayW;
	/**
	 * Picture size in pixels; widget mode recomputes both values from the widget's cell counts.
	 */
	private int w, h;
	/**
	 * Margins around the grid: the top holds day titles, the left the time axis, the right room
	 * for interval numbers, and the bottom the name or date line.
	 */
	private int tMarginLeft, tMarginRight, tMarginTop, tMarginBottom;
	/**
	 * Inset of the simple design's white box; tMarginOffsetLeft is also the left edge of the
	 * time-label column in every design.
	 */
	private int tMarginOffsetLeft = 0;
	private int tMarginOffsetTop = 0;
	private int tMarginOffsetBottom = 0;
	private int weekW;
	/**
	 * Week bounds in milliseconds; the current-week test treats the start as inclusive and the end
	 * as exclusive.
	 */
	private long weekStartTime, weekEndTime;
	/**
	 * Minutes after midnight at the top and bottom of the grid, after padding and clamping into
	 * 0..1439.
	 */
	private int startMinutesTotal, endMinutesTotal;

	/**
	 * Text sizes in pixels: 11, 14 and 16 dp rounded, then scaled by the font-size setting.
	 */
	private int textSizeSmall, textSizeNormal, textSizeBig;

	/**
	 * Number of visible days, the divisor for the column width.
	 */
	private int dayNumber;

	/**
	 * Exactly one of these is true after readParameters receives a known mode code.
	 */
	private boolean normalMode;
	private boolean widgetMode;
	private boolean screenshotMode;

	private Typeface roboFontRegular;
	private Typeface roboFontBold;
	private Typeface roboFontMedium;

	/**
	 * Off-screen target in widget and screenshot mode, returned by getBitmap.
	 */
	private Bitmap bitmap;
	private Canvas bitmapCanvas;

	/**
	 * endMinutesTotal minus startMinutesTotal, the minute span that pixelPerMinute spreads over
	 * the grid height.
	 */
	private float timeSpan;
	/**
	 * Starting right margin as a share of the width; at a width of 1000 it gives 20 pixels before
	 * other adjustments.
	 */
	private final double tRightPercentage = 0.02;

	/**
	 * Set on the first readParameters call; every later call and each lazy getter then reuses the
	 * state already built.
	 */
	private boolean initialized = false;

	/**
	 * Midpoint of the week, used to decide which way the arrow points when another week is shown.
	 */
	private long weekMiddleTime;
	/**
	 * showingLastWeek means the real current week is the one after the shown week; showingNextWeek
	 * means it is the one before.
	 */
	private boolean showingCurrentWeek = true;
	private boolean showingLastWeek = false;
	private boolean showingNextWeek = false;

	/**
	 * No-argument constructor for the fragment path; the state is built lazily from the arguments
	 * set by newInstance.
	 */
	public WeekViewWeek() {
	}

	/**
	 * Builds the whole picture immediately, for callers that want a bitmap rather than a fragment
	 * view.
	 */
	public WeekViewWeek(Context context, int mode, long weekStartTime, long weekEndTime, int w, int h, WeekViewConfig widgetConfig) {
		readParameters(context, mode, weekStartTime, weekEndTime, w, h, widgetConfig);
	}

	/**
	 * Stores the size, the week bounds and the mode, then runs startCreation. The initialized
	 * guard turns every call after the first into a no-op, so a later call with other values
	 * changes nothing.
	 */
	private void readParameters(Context context, int mode, long weekStartTime, long weekEndTime, int w, int h, WeekViewConfig widgetConfig) {

		if (!initialized) {
			initialized = true;
			this.w = w;
			this.h = h;
			this.weekStartTime = weekStartTime;
			this.weekEndTime = weekEndTime;
			this.widgetConfig = widgetConfig;
			// An unknown mode code leaves all three flags false.
			switch (mode) {
			case WeekViewWeek.WEEK_MODE_NORMAL:
				normalMode = true;
				widgetMode = false;
				screenshotMode = false;
				break;
			case WeekViewWeek.WEEK_MODE_WIDGET:
				normalMode = false;
				widgetMode = true;
				screenshotMode = false;
				break;
			case WeekViewWeek.WEEK_MODE_SCREENSHOT:
				normalMode = false;
				widgetMode = false;
				screenshotMode = true;
				break;

			default:
				break;
			}
			startCreation(context);
		}
	}

	/**
	 * Creates a fragment whose arguments carry the week bounds and size under the keys that
	 * createViewFromArguments reads; nothing is computed until the view or a getter is requested.
	 */
	public static final WeekViewWeek newInstance(int mode, long weekStartTime, long weekEndTime, int w, int h) {
		WeekViewWeek f = new WeekViewWeek();

		Bundle bdl = new Bundle(5);
		bdl.putInt("EXTRA_WEEKVIEWWEEK_MODE", WeekViewWeek.WEEK_MODE_NORMAL);
		bdl.putLong("EXTRA_WEEKVIEWWEEK_STARTTIME", weekStartTime);
		bdl.putLong("EXTRA_WEEKVIEWWEEK_ENDTIME", weekEndTime);
		bdl.putInt("EXTRA_WEEKVIEWWEEK_WIDTH", w);
		bdl.putInt("EXTRA_WEEKVIEWWEEK_HEIGHT", h);
		f.setArguments(bdl);
		return f;
	}

	/**
	 * Loads what the picture needs in a fixed order. Settings come first, because the timetable
	 * id, the first day of week and the visible days come from them. Next comes the cancellation
	 * map, because the subject loop filters on it. Then the subjects, which fix the time range,
	 * then sizes and paints. Finally init, which needs all of these.
	 */
	private void startCreation(Context context) {

		canvasElementsText = new LinkedList<CanvasElement>();
		canvasElementsTable = new LinkedList<CanvasElement>();
		canvasElementsDrawables = new LinkedList<CanvasElement>();
		subjectWithExercises = new LinkedList<Long>();
		subjectsWithExams = new LinkedList<Long>();
		subjectsWithNotes = new LinkedList<Long>();
		subjectsWithNotifications = new LinkedList<Long>();
		// Allocated before loadSettings, which writes into it.
		settings_daysVisible = new boolean[7];
		intervalList = new ArrayList<TimeIntervalItem>();
		touchableAreas = new TouchableAreas();
		holidaysOfWeek = new boolean[7];
		holidaysOfWeekLabels = new String[7];
		listOfCancelledSubjects = new HashMap<Long, String>();
		drawnLabels = new HashSet<String>();

		// general settings
		loadSettings(context);

		// A widget's database id overrides the active one unless it is -1.
		timetableToUse = settings_currentDatabase;
		if (widgetMode)
			if (widgetConfig.getDatabase() != -1)
				timetableToUse = widgetConfig.getDatabase();

		Calendar currentCalendar = Calendar.getInstance();
		// The cycle is computed from the week midpoint, a moment well inside the week rather than
		// on its boundary.
		currentCalendar.setTimeInMillis((weekStartTime + weekEndTime) / 2);
		displayedWeekCycle = CalendarUtils.get2WeeksCycle(context, currentCalendar, settings_currentWeekIsInversed, settings_firstDayOfWeek);

		weekMiddleTime = (weekStartTime + weekEndTime) / 2;
		// Now inside [weekStartTime, weekEndTime) means the displayed week is the current one.
		if (System.currentTimeMillis() >= weekStartTime && System.currentTimeMillis() < weekEndTime) {
			showingCurrentWeek = true;
		} else {
			showingCurrentWeek = false;

			// Steps one week ahead to test whether now lies in the following week, then two weeks
			// back to test the preceding one.
			WeekCalendar checkWeekCalendar = new WeekCalendar(weekMiddleTime);
			checkWeekCalendar.goWeekForward();
			if (System.currentTimeMillis() >= checkWeekCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek) && System.currentTimeMillis() < checkWeekCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek)) {
				showingLastWeek = true;
			}
			checkWeekCalendar.goWeekBackward();
			checkWeekCalendar.goWeekBackward();
			if (System.currentTimeMillis() >= checkWeekCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek) && System.currentTimeMillis() < checkWeekCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek)) {
				showingNextWeek = true;
			}
		}

		// getting the time intervals
		if (settings_timeIntervalsVisible) {
			// Runs only when intervals are visible; otherwise intervalList stays empty and
			// drawTime falls back to fixed hour steps.
			loadTimeIntervals(context);
		}

		// initialize list for each day
		dayList = new ArrayList<ArrayList<SubjectOnCanvas>>();
		// One list per day of week, so dayList.get(se.getDayId()) is a valid index for day ids
		// 0..6.
		dayList.add(new ArrayList<SubjectOnCanvas>());
		dayList.add(new ArrayList<SubjectOnCanvas>());
		dayList.add(new ArrayList<SubjectOnCanvas>());
		dayList.add(new ArrayList<SubjectOnCanvas>());
		dayList.add(new ArrayList<SubjectOnCanvas>());
		dayList.add(new ArrayList<SubjectOnCanvas>());
		dayList.add(new ArrayList<SubjectOnCanvas>());

		DbAdapter dataBase = new DbAdapter(context, timetableToUse);
		dataBase.openReadable();

		// timetable name
		if ((widgetMode && widgetConfig.isDisplayTimetableName()) || (!widgetMode && settings_displayTimetableName)) {
			// The name is shown per the widget option in widget mode and per the app preference
			// otherwise.
			nameOfTimetableToUse = "-   " + dataBase.getTimetableName(timetableToUse) + "   -";
		}

		// first, fill a list of cancelled subjects
		Cursor cursor = dataBase.fetchCancellationsOfWeek(weekStartTime, weekEndTime);
		listOfCancelledSubjects.clear();
		// Rows are read only if the cursor already stands on its first row; isFirst does not move
		// the cursor.
		if (cursor != null) {
			if (cursor.isFirst()) {
				do {
					// Type 2 goes under the negated id, and the subject loop below drops subjects
					// found under that key. Other types stay under the positive id, and
					// drawSubjectElement draws those subjects as cancelled. A second row for the
					// same key replaces the earlier description.
					if (cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_TYPE")) == 2) {
						listOfCancelledSubjects.put(-cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_SUBJECT_ID")), cursor.getString(cursor.getColumnIndex("KEY_CANCELLATION_DESCRIPTION")));
					} else {
						listOfCancelledSubjects.put(cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_SUBJECT_ID")), cursor.getString(cursor.getColumnIndex("KEY_CANCELLATION_DESCRIPTION")));
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// now fetch the subject elements of that week
		Cursor myCursor = dataBase.fetchAllSubjectsOfWeek(displayedWeekCycle, weekStartTime, weekEndTime);

		// Start at the latest and end at the earliest possible minute, so the first accepted
		// subject sets both.
		startMinutesTotal = 24 * 60;
		endMinutesTotal = 0;
		boolean[] daysWithSubjects = new boolean[7];
		if (myCursor != null) {
			if (myCursor.moveToFirst()) {
				do {
					if (myCursor == null)
						break;
					SubjectObject se = GeneralUtils.getSubjectFromCursor(myCursor);

					// only display the subject if its day is visible, it takes place that day and it is not cancelled
					long dayToCheck = DateFormatUtils.getTimeFromDay(weekStartTime, se.getDayId(), settings_firstDayOfWeek);
					// A subject is kept only if its day is visible, its recurrence pattern places
					// it on that date, and it has no type-2 cancellation.
					if (settings_daysVisible[se.getDayId()] && CalendarUtils.isSubjectThatDayByPattern(dayToCheck, se, settings_firstDayOfWeek) && !listOfCancelledSubjects.containsKey(-se.getID())) {
						dayList.get(se.getDayId()).add(new SubjectOnCanvas(se));
						daysWithSubjects[se.getDayId()] = true;

						// Minutes after midnight; a subject from 8:15 to 9:45 gives 495 and 585,
						// widening the range if it lies outside it.
						int currentStartMinutesTotal = se.getStartHour() * 60 + se.getStartMinute();
						if (currentStartMinutesTotal < startMinutesTotal) {
							startMinutesTotal = currentStartMinutesTotal;
						}
						int currentEndMinutesTotal = se.getEndHour() * 60 + se.getEndMinute();
						if (currentEndMinutesTotal > endMinutesTotal) {
							endMinutesTotal = currentEndMinutesTotal;
						}
					}
				} while (myCursor.moveToNext());
			}
		}
		myCursor.close();
		dataBase.close();

		// With hide-empty-days on, a day stays visible only if it is enabled and has a kept
		// subject. daysExisting becomes true at the first visible day and stays true.
		if (settings_hideEmptyDays) {
			boolean daysExisting = false;
			for (int i = 0; i < 7; i++) {
				settings_daysVisible[i] = settings_daysVisible[i] && daysWithSubjects[i];
				if (daysExisting == false && settings_daysVisible[i] == false) {
					daysExisting = false;
				} else
					daysExisting = true;
			}
			// If that would leave no column at all, all seven days are shown instead.
			if (!daysExisting) {
				for (int i = 0; i < 7; i++) {
					settings_daysVisible[i] = true;
				}
			}
		}

		// When no subject was kept, start is still 1440 and end 0, so the grid falls back to the
		// whole day, 0:00 to 23:59.
		if (endMinutesTotal < startMinutesTotal) {
			startMinutesTotal = 0;
			endMinutesTotal = 23 * 60 + 59;
		}

		// initialize size variables
		final float scale = context.getResources().getDisplayMetrics().density;
		// dp to pixels with rounding; at density 2.0 the small size is int(22.5) = 22.
		textSizeSmall = (int) (11 * scale + 0.5f);
		textSizeNormal = (int) (14 * scale + 0.5f);
		textSizeBig = (int) (16 * scale + 0.5f);

		// Font-size setting 0 shrinks the text to 70 percent and 2 enlarges it to 130 percent; any
		// other value keeps it. Normal mode reads the preference, the other modes the widget
		// config.
		float fontScale = 1;
		if (normalMode && settings_fontsizeWeekview == 0 || !normalMode && widgetConfig.getFontSize() == 0) {
			fontScale = 0.7f;
		} else if (normalMode && settings_fontsizeWeekview == 2 || !normalMode && widgetConfig.getFontSize() == 2) {
			fontScale = 1.3f;
		}

		// The compound assignment truncates back to int: 22 * 0.7 = 15.4 becomes 15.
		textSizeSmall *= fontScale;
		textSizeNormal *= fontScale;
		textSizeBig *= fontScale;

		timeintervalGradientPaint2 = new Paint();
		timeintervalGradientPaint2.setDither(true);

		// initialize needed paint objects
		roboFontRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		// All text paints use one of these three faces loaded from the app's assets.
		roboFontBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
		roboFontMedium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
		strokePaint = new Paint();
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2.0f);
		strokePaint.setAntiAlias(true);
		strokePaint.setTextSize(textSizeNormal);
		strokePaint.setTypeface(roboFontRegular);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(roboFontRegular);
		paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint.setTypeface(roboFontRegular);
		paint.setTextSize(textSizeNormal);
		paint2.setTextSize(textSizeSmall);
		rectanglePen = new Paint();
		rectanglePen.setTypeface(roboFontRegular);
		tablePen = new Paint();
		tablePen.setColor(settings_backgroundColorWithAlpha);
		tablePen.setTypeface(roboFontRegular);

		// get the number of visible days
		dayNumber = 0;
		// Counted after the hide-empty-days step, since that step may have changed the flags.
		for (int i = 0; i < 7; i++) {
			if (settings_daysVisible[i])
				dayNumber++;
		}

		// Pads the range by 3 percent of its span on each side, then clamps it to the day. The
		// full-day fallback 0..1439 padded by 43 minutes becomes -43..1482 and is clamped back to
		// 0..1439.
		int timeOffset = (int) ((endMinutesTotal - startMinutesTotal) * timeOffsetPercentage);
		startMinutesTotal -= timeOffset;
		endMinutesTotal += timeOffset;

		if (startMinutesTotal < 0)
			startMinutesTotal = 0;
		if (endMinutesTotal >= 24 * 60)
			endMinutesTotal = 24 * 60 - 1;

		timeSpan = (endMinutesTotal - startMinutesTotal);

		// start initial drawing
		init(context);

	}

	/**
	 * takes a dayOfWeek value which counts from monday and converts it into a dayIndex which counts from the first day of week
	 */
	private int dayIndexFromDayOfWeek(int dayOfWeek) {
		// Adding 7 keeps the result non-negative; with the week starting on Sunday (6), Monday (0)
		// becomes (0 - 6 + 7) % 7 = 1.
		return (dayOfWeek - settings_firstDayOfWeek + 7) % 7;
	}

	/**
	 * Takes a column index and returns the day of week; with the first day 6, index 0 gives Sunday
	 * (6) and index 1 gives Monday (0).
	 */
	private int dayOfWeekFromDayIndex(int dayOfWeek) {
		return (settings_firstDayOfWeek + dayOfWeek) % 7;
	}

	/**
	 * Reads each preference from the "prefs" file into fields. The design id decides whether
	 * colours and transparencies come from preferences (customizable designs) or from the
	 * per-design tables in DesignConstants. Screenshot mode forces the simple design and widget
	 * mode the widget's own design, so this must run after the mode flags and widgetConfig are
	 * set.
	 */
	private void loadSettings(Context context) {
		SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		// Monday to Friday default to visible, Saturday and Sunday to hidden.
		settings_daysVisible[0] = settings.getBoolean("monday", true);
		settings_daysVisible[1] = settings.getBoolean("tuesday", true);
		settings_daysVisible[2] = settings.getBoolean("wednesday", true);
		settings_daysVisible[3] = settings.getBoolean("thursday", true);
		settings_daysVisible[4] = settings.getBoolean("friday", true);
		settings_daysVisible[5] = settings.getBoolean("saturday", false);
		settings_daysVisible[6] = settings.getBoolean("sunday", false);
		settings_firstDayOfWeek = settings.getInt("KEY_FIRST_DAY_OF_WEEK", 0);

		settings_currentDatabase = settings.getInt("KEY_ACTIVE_DATABASE", 0);
		settings_fontsizeWeekview = settings.getInt("KEY_FONTSIZE_WEEKVIEW", 1);

		settings_timeIntervalsVisible = settings.getBoolean("KEY_TIMEINTERVALS_VISIBLE", true);

		settings_timeIntervalNumbersVisible = settings.getBoolean("KEY_TIMEINTERVAL_NUMBERS_VISIBLE", true);
		settings_timeIntervalNumbersLeft = settings.getBoolean("KEY_TIMEINTERVAL_NUMBERS_LEFT", false);

		settings_displayTimetableName = settings.getBoolean("KEY_DISPLAY_TIMETABLE_NAME", false);
		settings_pastSubjectsTransparent = settings.getBoolean("KEY_PAST_SUBJECTS_TRANSPARENT", true);
		settings_hideEmptyDays = settings.getBoolean("KEY_HIDE_EMPTY_DAYS", false);

		settings_startInterval = settings.getInt("KEY_STARTINTERVAL", 1);
		settings_currentWeekIsInversed = settings.getBoolean("currentweekisinversed", false);

		settings_selectedDesign = settings.getInt("design", 1);

		if (screenshotMode)
			settings_selectedDesign = DesignConstants.DESIGN_ID_SIMPLE;
		if (widgetMode)
			settings_selectedDesign = widgetConfig.getDesignID();

		// An id past the end of the design tables falls back to the simple design, so the later
		// per-design lookups stay within the tables.
		if (settings_selectedDesign >= DesignConstants.DESIGN_NAMES.length)
			settings_selectedDesign = DesignConstants.DESIGN_ID_SIMPLE;

		settings_roundCorners = DesignConstants.DESIGN_ROUND_CORNERS[settings_selectedDesign];
		settings_tableDrawable = DesignConstants.DESIGN_TABLE_DRAWABLE[settings_selectedDesign];
		settings_paperDrawable = DesignConstants.DESIGN_PAPER[settings_selectedDesign];

		settings_displayLocation = settings.getBoolean("KEY_DISPLAY_LOCATION", false);
		settings_displayType = settings.getBoolean("KEY_DISPLAY_TYPE", false);
		// The 24-hour default follows the device's time-format setting.
		settings_24HoursFormat = settings.getBoolean("KEY_24_HOURS_FORMAT", DateFormatUtils.is24HourFormat(context));
	
		settings_shadow_text = DesignConstants.DESIGN_WIDGET_SHADOW_TEXT[settings_selectedDesign];
		settings_shadow_time = DesignConstants.DESIGN_WIDGET_SHADOW_TIME[settings_selectedDesign];
		
		settings_dateBesideWeekday = settings.getBoolean("KEY_DATE_BESIDE_WEEKDAY", false);
		if (DesignConstants.DESIGN_CUSTOMIZABLE[settings_selectedDesign]) {
			settings_subjectTransparency = settings.getInt("subjecttransparency", SettingsConstants.DEFAULT_SUBJECTTRANSPARENCY);
			settings_backgroundTransparency = settings.getInt("backgroundtransparency", SettingsConstants.DEFAULT_BACKGROUNDTRANSPARENCY);
			settings_textColor = settings.getInt("textcolor", SettingsConstants.DEFAULT_TEXTCOLOR);
			settings_backgroundColor = settings.getInt("backgroundcolor", SettingsConstants.DEFAULT_BACKGROUNDCOLOR);
			settings_timeColor = settings.getInt("timecolor", SettingsConstants.DEFAULT_TIMECOLOR);
		} else {
			settings_subjectTransparency = DesignConstants.DESIGN_SUBJECT_TRANSPARENCY[settings_selectedDesign];
			settings_backgroundTransparency = DesignConstants.DESIGN_BACKGROUND_TRANSPARENCY[settings_selectedDesign];
			settings_textColor = DesignConstants.DESIGN_COLOR_TEXT_WEEKVIEW[settings_selectedDesign];
			settings_backgroundColor = DesignConstants.DESIGN_BACKGROUND_COLOR[settings_selectedDesign];
			settings_timeColor = DesignConstants.DESIGN_COLOR_TIME[settings_selectedDesign];
		}

		// Keeps the red, green and blue of the background colour and replaces its alpha with the
		// background transparency.
		settings_backgroundColorWithAlpha = Color.argb(settings_backgroundTransparency, Color.red(settings_backgroundColor), Color.green(settings_backgroundColor), Color.blue(settings_backgroundColor));
	}

	/**
	 * Appends each interval row of the chosen timetable to intervalList in cursor order. drawTime
	 * relies on that order to detect back-to-back intervals, and fillEmptyTimeIntervalSpaces walks
	 * the gaps in the same order.
	 */
	private void loadTimeIntervals(Context context) {
		DbAdapter dataBase = new DbAdapter(context, timetableToUse);
		dataBase.open();
		Cursor myCursor = dataBase.fetchAllTimeIntervals();
		if (myCursor != null) {
			if (myCursor.moveToFirst()) {
				do {
					if (myCursor == null) {
						break;
					}
					TimeIntervalItem intervalItem = new TimeIntervalItem(myCursor.getInt(myCursor.getColumnIndex("tistarthours")), myCursor.getInt(myCursor.getColumnIndex("tistartminutes")), myCursor.getInt(myCursor.getColumnIndex("tiendhours")), myCursor.getInt(myCursor.getColumnIndex("tiendminutes")));
					intervalList.add(intervalItem);
				} while (myCursor.moveToNext());
			}
		}
		myCursor.close();
		dataBase.close();
	}

	/**
	 * Turns the loaded data into queued elements for the current size. It computes w and h for
	 * widgets, creates the bitmap, derives margins, column width and pixelPerMinute, and queues
	 * the design's background. It then calls drawTime, drawTable and createLayer and adds the
	 * footer text, returning early without queueing anything if the size is not positive.
	 */
	private void init(Context context) {

		// Cleared so that a rebuild does not stack new elements on old ones.
		canvasElementsText.clear();
		canvasElementsTable.clear();
		canvasElementsDrawables.clear();

		if (widgetMode) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displaymetrics);
			int displayHeight = displaymetrics.heightPixels;
			int displayWidth = displaymetrics.widthPixels;

			// Padding is subtracted from the cell-based size; platform versions before Ice Cream
			// Sandwich use a wider value.
			int widgetPadding = DisplayUtils.dpToPx(context, 6);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				widgetPadding = DisplayUtils.dpToPx(context, 20);
			}

			float gridAspectRatio = 1;
			float scaleUp = 1;

			// Size from cell counts: n cells give (n - 1) * 70 + 40 dp, so 4 cells are 250 dp
			// before padding.
			w = DisplayUtils.dpToPx(context, (widgetConfig.getWidgetWidthInCells() - 1) * 70 + 40) - widgetPadding;
			h = DisplayUtils.dpToPx(context, (widgetConfig.getWidgetHeightInCells() - 1) * 70 + 40) - widgetPadding;

			// Fewer height cells get a taller ratio and a larger scale-up; a 3-cell-high widget
			// multiplies h by 1.4 twice and w by 1.4. Heights above 7 cells keep both factors at
			// 1.
			switch (widgetConfig.getWidgetHeightInCells()) {
			case 1:
				gridAspectRatio = 2f;
				scaleUp = 1.8f;
				break;
			case 2:
				gridAspectRatio = 1.5f;
				scaleUp = 1.6f;
				break;
			case 3:
				gridAspectRatio = 1.4f;
				scaleUp = 1.4f;
				break;
			case 4:
				gridAspectRatio = 1.35f;
				scaleUp = 1.25f;
				break;
			case 5:
				gridAspectRatio = 1.33f;
				scaleUp = 1.1f;
				break;
			case 6:
				gridAspectRatio = 1.31f;
				scaleUp = 1.05f;
				break;
			case 7:
				gridAspectRatio = 1.3f;
				scaleUp = 1.f;
				break;
			default:
				break;
			}
			// Each multiplication by a float truncates back to int.
			h *= gridAspectRatio;
			w *= scaleUp;
			h *= scaleUp;

			// Explicit pixel sizes in the config, when not -1, override all of the above.
			if (widgetConfig.getWidgetWidthInPixels() != -1)
				w = widgetConfig.getWidgetWidthInPixels();
			if (widgetConfig.getWidgetHeightInPixels() != -1)
				h = widgetConfig.getWidgetHeightInPixels();

		}

		if (w < 1 || h < 1) {
			// invalid sizes given, return without creating the view
			return;
		}

		if (widgetMode || screenshotMode) {
			try {
				// A failed allocation is logged and replaced by a 1x1 bitmap, so bitmapCanvas and
				// getBitmap still have a target.
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (Error e) {
				Log.e(TAG, "Create bitmap failed. Not enough memory left! ", e);
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}
			bitmapCanvas = new Canvas(bitmap);
		}

		// calculate needed startMarginTop
		Rect textBounds = new Rect();
		// Margins come from the bounds of the first six characters of "-" plus the 0:00 time
		// string. The top is 2.75 text heights, and the left is the text width plus 6 pixels.
		paint.getTextBounds("-" + DateFormatUtils.getTimeString(0, 0, settings_24HoursFormat, false), 0, 6, textBounds);
		tMarginTop = (int) (textBounds.height() * 2.75);
		tMarginLeft = textBounds.width() + 6;
		tMarginRight = (int) (tRightPercentage * w);
		tMarginBottom = 0;

		// A footer line is reserved when a date or a timetable name will be written there.
		if ((screenshotMode && widgetConfig.isDisplayDate()) || (widgetMode && widgetConfig.isDisplayTimetableName()) || (!widgetMode && settings_displayTimetableName)) {
			tMarginBottom = (int) (textBounds.height() * 2);
		}
		// The right margin grows by the width of "-0" in bold only when interval numbers are shown
		// on the right and intervals exist.
		if (settings_timeIntervalNumbersVisible && !settings_timeIntervalNumbersLeft && intervalList.size() > 0 && settings_timeIntervalsVisible) {
			// make room for the interval numbers on the right side
			paint.setTextSize(textSizeNormal);
			paint.setTypeface(roboFontBold);
			paint.getTextBounds("-" + 0, 0, 2, textBounds);
			tMarginRight += textBounds.width();
		}

		// If round corners are enabled, get the corner drawable and adjust the margins if needed (must be at least as wide as the corners)
		if (settings_roundCorners || widgetMode) {
			Drawable testCorner = context.getResources().getDrawable(R.drawable.corner_left_top);
			int cornerSize = testCorner.getMinimumHeight();

			if (tMarginBottom < cornerSize)
				tMarginBottom = cornerSize;
			if (tMarginLeft < cornerSize)
				tMarginLeft = cornerSize;
			if (tMarginRight < cornerSize)
				tMarginRight = cornerSize;
			if (tMarginTop < cornerSize)
				tMarginTop = cornerSize;
		}

		// for the white box design, we need a small margin around the white box
		if (settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE) {
			// The simple design adds its white-box inset to every margin; the right margin reuses
			// the left inset.
			tMarginOffsetLeft = DisplayUtils.dpToPx(context, 5.5f);
			tMarginOffsetTop = DisplayUtils.dpToPx(context, 6.0f);
			tMarginOffsetBottom = DisplayUtils.dpToPx(context, 3.0f);
			tMarginLeft += tMarginOffsetLeft;
			tMarginRight += tMarginOffsetLeft;
			tMarginTop += tMarginOffsetTop;
			tMarginBottom += tMarginOffsetBottom;
		} else if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK) {
			tMarginBottom += DisplayUtils.dpToPx(context, 8.0f);
			tMarginRight += DisplayUtils.dpToPx(context, 4.0f);
		}

		// The remainder of the grid width after division by the day count moves into the left
		// margin, so dayW * dayNumber equals weekW. With w = 1000, left 60 and right 20, weekW is
		// 920; 920 % 7 = 3 moves left, giving weekW 917 and dayW 131.
		weekW = w - tMarginRight - tMarginLeft;
		tMarginLeft += weekW % dayNumber;
		weekW = w - tMarginRight - tMarginLeft;
		dayW = weekW / dayNumber;

		// Maps the padded time range onto the grid height between the top and bottom margins.
		float pixelSpan = (h - tMarginBottom - tMarginTop);
		pixelPerMinute = pixelSpan / timeSpan;

		// draw the background underlying paper
		if (settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE) {

			// draw the background box with white background and rounded corners
			Drawable box = context.getResources().getDrawable(R.drawable.box_white);
			// The white box spans the whole picture minus its inset; a widget applies its own
			// transparency to it.
			box.setBounds(tMarginOffsetLeft, tMarginOffsetTop, w - tMarginOffsetLeft, h - tMarginOffsetBottom);
			if (widgetMode)
				box.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(box));

			tablePen.setColor(0xffdddddd);
			int strokeWidth = DisplayUtils.dpToPx(context, 1.5f);
			// A 1.5 dp line under the day titles, inset by one and a half box insets on each side.
			canvasElementsTable.add(new CanvasElement(tMarginOffsetLeft + tMarginOffsetLeft / 2, tMarginTop, w - (tMarginOffsetLeft + tMarginOffsetLeft / 2), tMarginTop + strokeWidth, tablePen, false));

		} else if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {

			// Dark design: two black fills for the header strip and the body, leaving a small gap
			// just below tMarginTop.
			paint.setColor(0xff000000);
			if (widgetMode)
				paint.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(0, 0, w, tMarginTop - 1, paint, false));
			paint.setColor(0xff000000);
			if (widgetMode)
				paint.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(0, tMarginTop + 2, w, h - 3, paint, false));
			paint.setAlpha(255);

		} else if (settings_tableDrawable < 0) {
			// draw the background at each side

			canvasElementsTable.add(new CanvasElement(tMarginLeft, 0, w - tMarginRight, tMarginTop, tablePen, false));
			// Without a table drawable, the top and bottom margins between the side margins are
			// filled with the translucent background colour.
			canvasElementsTable.add(new CanvasElement(tMarginLeft, h - tMarginBottom, w - tMarginRight, h, tablePen, false));

			// Widgets fill the side margins around four tinted corner drawables; the extra
			// rectangles fill the parts of each margin that the corners do not cover.
			if (widgetMode) {

				canvasElementsTable.add(new CanvasElement(0, tMarginTop, tMarginLeft, h - tMarginBottom, tablePen, false));
				canvasElementsTable.add(new CanvasElement(w - tMarginRight, tMarginTop, w, h - tMarginBottom, tablePen, false));

				// draw top left corner
				Drawable corner = context.getResources().getDrawable(R.drawable.corner_left_top);
				int cornerSize = corner.getMinimumHeight();
				corner.setBounds(new Rect(0, 0, cornerSize, cornerSize));
				corner.setAlpha(settings_backgroundTransparency);
				corner.setColorFilter(settings_backgroundColor, PorterDuff.Mode.MULTIPLY);
				canvasElementsDrawables.add(new CanvasElement(corner));
				canvasElementsTable.add(new CanvasElement(0, cornerSize, tMarginLeft, tMarginTop, tablePen, false));
				canvasElementsTable.add(new CanvasElement(cornerSize, 0, tMarginLeft, cornerSize, tablePen, false));

				// draw top right corner
				corner = context.getResources().getDrawable(R.drawable.corner_right_top);
				cornerSize = corner.getMinimumHeight();
				// The right-side corners are shifted one pixel right, and the bottom ones one
				// pixel down.
				corner.setBounds(new Rect(w - cornerSize + 1, 0, w + 1, cornerSize));
				corner.setAlpha(settings_backgroundTransparency);
				corner.setColorFilter(settings_backgroundColor, PorterDuff.Mode.MULTIPLY);
				canvasElementsDrawables.add(new CanvasElement(corner));
				canvasElementsTable.add(new CanvasElement(w - tMarginRight, cornerSize, w, tMarginTop, tablePen, false));
				canvasElementsTable.add(new CanvasElement(w - tMarginRight, 0, w - cornerSize, cornerSize, tablePen, false));

				// draw bottom left corner
				corner = context.getResources().getDrawable(R.drawable.corner_left_bottom);
				corner.setBounds(new Rect(0, h - cornerSize + 1, cornerSize, h + 1));
				corner.setAlpha(settings_backgroundTransparency);
				corner.setColorFilter(settings_backgroundColor, PorterDuff.Mode.MULTIPLY);
				canvasElementsDrawables.add(new CanvasElement(corner));
				canvasElementsTable.add(new CanvasElement(0, h - tMarginBottom, tMarginLeft, h - cornerSize, tablePen, false));
				canvasElementsTable.add(new CanvasElement(cornerSize, h - cornerSize + 1, tMarginLeft, h, tablePen, false));

				// draw bottom right corner
				corner = context.getResources().getDrawable(R.drawable.corner_right_bottom);
				corner.setBounds(new Rect(w - cornerSize + 1, h - cornerSize + 1, w + 1, h + 1));
				corner.setAlpha(settings_backgroundTransparency);
				corner.setColorFilter(settings_backgroundColor, PorterDuff.Mode.MULTIPLY);
				canvasElementsDrawables.add(new CanvasElement(corner));
				canvasElementsTable.add(new CanvasElement(w - tMarginRight, h - tMarginBottom, w, h - cornerSize, tablePen, false));
				canvasElementsTable.add(new CanvasElement(w - tMarginRight, h - cornerSize, w - cornerSize, h, tablePen, false));

			} else {

				// no widget: fill the full left and right columns
				canvasElementsTable.add(new CanvasElement(0, 0, tMarginLeft, h, tablePen, false));
				canvasElementsTable.add(new CanvasElement(w - tMarginRight, 0, w, h, tablePen, false));

			}
		} else {
			// draw the drawable at each side

			Drawable tableDrawable = context.getResources().getDrawable(settings_tableDrawable);
			// With a table drawable, four copies are stretched over the left, right, top and
			// bottom margins, each a separate instance because a drawable holds one set of bounds.
			tableDrawable.setAlpha(settings_backgroundTransparency);
			tableDrawable.setBounds(new Rect(0, 0, tMarginLeft, h));
			canvasElementsDrawables.add(new CanvasElement(tableDrawable));

			tableDrawable = context.getResources().getDrawable(settings_tableDrawable);
			tableDrawable.setAlpha(settings_backgroundTransparency);
			tableDrawable.setBounds(new Rect(w - tMarginRight, 0, w, h));
			canvasElementsDrawables.add(new CanvasElement(tableDrawable));

			tableDrawable = context.getResources().getDrawable(settings_tableDrawable);
			tableDrawable.setAlpha(settings_backgroundTransparency);
			tableDrawable.setBounds(new Rect(0, 0, w, tMarginTop));
			canvasElementsDrawables.add(new CanvasElement(tableDrawable));

			tableDrawable = context.getResources().getDrawable(settings_tableDrawable);
			tableDrawable.setAlpha(settings_backgroundTransparency);
			tableDrawable.setBounds(new Rect(0, h - tMarginBottom, w, h));
			canvasElementsDrawables.add(new CanvasElement(tableDrawable));
		}

		// draw the underlying paper
		if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK) {
			// Desk design: four paper pieces peek out from under the grid, one along each edge.
			Drawable underlyingPaper = context.getResources().getDrawable(R.drawable.underlying_paper_left);

			int longestSide = underlyingPaper.getMinimumHeight();
			int paperThickness = underlyingPaper.getMinimumWidth();

			// The pieces shrink so their long side is at most 70 percent of the grid's shorter
			// dimension. A grid height of 500 with a 400-pixel long side gives scale 500 / 400 *
			// 0.7 = 0.875.
			float scale = 1;
			if (h < w) {
				if ((h - tMarginBottom - tMarginTop) * 0.7f < longestSide) {
					scale = (float) (h - tMarginBottom - tMarginTop) / longestSide * 0.7f;
				}
			} else {
				if ((w - tMarginLeft - tMarginRight) * 0.7f < longestSide) {
					scale = (float) (w - tMarginLeft - tMarginRight) / longestSide * 0.7f;
				}
			}
			paperThickness *= scale;
			longestSide *= scale;

			// Left piece at the top of the left edge, right piece at the bottom of the right edge,
			// top piece at the right end of the top edge, bottom piece at the left end of the
			// bottom edge.
			underlyingPaper.setBounds(tMarginLeft - paperThickness, tMarginTop, tMarginLeft, tMarginTop + longestSide);
			if (widgetMode)
				underlyingPaper.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(underlyingPaper));

			underlyingPaper = context.getResources().getDrawable(R.drawable.underlying_paper_right);
			underlyingPaper.setBounds(w - tMarginRight, h - tMarginBottom - longestSide, w - tMarginRight + paperThickness, h - tMarginBottom);
			if (widgetMode)
				underlyingPaper.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(underlyingPaper));

			underlyingPaper = context.getResources().getDrawable(R.drawable.underlying_paper_top);
			// The top and bottom pieces lie horizontally, so their width and height swap roles.
			paperThickness = (int) (underlyingPaper.getMinimumHeight() * scale);
			longestSide = (int) (underlyingPaper.getMinimumWidth() * scale);

			underlyingPaper.setBounds(w - tMarginRight - longestSide, tMarginTop - paperThickness, w - tMarginRight, tMarginTop);
			if (widgetMode)
				underlyingPaper.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(underlyingPaper));
			underlyingPaper = context.getResources().getDrawable(R.drawable.underlying_paper_bottom);
			underlyingPaper.setBounds(tMarginLeft, h - tMarginBottom, tMarginLeft + longestSide, h - tMarginBottom + paperThickness);
			if (widgetMode)
				underlyingPaper.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(underlyingPaper));
		}

		// draw the ninepatch paper
		if (settings_paperDrawable > 0) {
			NinePatchDrawable paper = (NinePatchDrawable) context.getResources().getDrawable(settings_paperDrawable);
			int shadowSize = 0;
			// The desk paper extends 9 pixels past the grid on each side.
			if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK)
				shadowSize = 9;
			paper.setBounds(new Rect(tMarginLeft - shadowSize, tMarginTop - shadowSize, w - tMarginRight + shadowSize, h - tMarginBottom + shadowSize));
			if (widgetMode)
				paper.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(paper));
		}

		// The axis comes first, then the day columns with their subjects; createLayer below needs
		// the column areas and subject positions that drawTable records.
		drawTime(context);
		drawTable(context);

		if (!widgetMode) {
			paint.setColor(settings_timeColor);
			paint.setTypeface(roboFontRegular);
		}

		// create layer
		createLayer(context);

		// write the dates of the week in screenshot mode if wanted
		if (screenshotMode && widgetConfig.isDisplayDate()) {
			// Screenshot footer with the week's start and end dates in black, centred in the upper
			// half of the footer.
			Paint datePaint = new Paint();
			datePaint.setAntiAlias(true);
			datePaint.setTypeface(roboFontRegular);
			datePaint.setColor(Color.BLACK);
			datePaint.setTextSize(textSizeSmall);

			String dateString = DateFormatUtils.getDateString(weekStartTime) + "  -  " + DateFormatUtils.getDateString(weekEndTime);
			Rect r = new Rect();
			datePaint.getTextBounds(dateString, 0, dateString.length(), r);

			canvasElementsText.add(new CanvasElement(dateString, centerTextHorizontal(dateString, 0, w, datePaint), centerTextVertical(dateString, h - tMarginBottom, h - tMarginBottom + r.height() / 2, datePaint), datePaint, null));
		}
		// write the timetable name if wanted
		if ((widgetMode && widgetConfig.isDisplayTimetableName() && nameOfTimetableToUse != null) || (!widgetMode && settings_displayTimetableName && nameOfTimetableToUse != null) && (!screenshotMode || !widgetConfig.isDisplayDate())) {
			// The timetable name is centred in the footer in the widget text colour, or the text
			// colour outside widgets.
			paint.setColor(widgetMode ? DesignConstants.DESIGN_COLOR_TEXT_WIDGET[settings_selectedDesign] : settings_textColor);

			Paint datePaint = new Paint();
			datePaint.setAntiAlias(true);
			datePaint.setTypeface(roboFontRegular);
			datePaint.setColor(widgetMode ? DesignConstants.DESIGN_COLOR_TEXT_WIDGET[settings_selectedDesign] : settings_textColor);
			datePaint.setTextSize(textSizeSmall);

			Rect r = new Rect();
			datePaint.getTextBounds(nameOfTimetableToUse, 0, nameOfTimetableToUse.length(), r);

			// Desk widgets queue an outlined copy of the name first.
			if (widgetMode && settings_selectedDesign == DesignConstants.DESIGN_ID_DESK) {
				strokePaint.setColor(settings_shadow_text);
				strokePaint.setTextSize(textSizeSmall);
				strokePaint.setTypeface(roboFontRegular);
				canvasElementsText.add(new CanvasElement(nameOfTimetableToUse, centerTextHorizontal(nameOfTimetableToUse, 0, w, strokePaint), centerTextVertical(nameOfTimetableToUse, h - tMarginBottom, h, strokePaint), strokePaint, null));
			}
			// The simple design centres the name in a band one text height tall at the top of the
			// footer; other designs use the whole footer.
			if (settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE) {
				canvasElementsText.add(new CanvasElement(nameOfTimetableToUse, centerTextHorizontal(nameOfTimetableToUse, 0, w, datePaint), centerTextVertical(nameOfTimetableToUse, h - tMarginBottom, h - tMarginBottom + r.height(), datePaint), datePaint, null));
			} else
				canvasElementsText.add(new CanvasElement(nameOfTimetableToUse, centerTextHorizontal(nameOfTimetableToUse, 0, w, datePaint), centerTextVertical(nameOfTimetableToUse, h - tMarginBottom, h, datePaint), datePaint, null));
		}

		// draw view in the bitmap
		if (widgetMode || screenshotMode)
			getView(context).draw(bitmapCanvas);

	}

	/**
	 * Stays null in normal mode and when init returned early for a non-positive size.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Gets the minutes until the next start or end of a subject today
	 * 
	 * @param context
	 * @return minutes until next event, returns 0 if no event exists.
	 */
	public int getTimeToNextEvent(Context context) {

		// Builds lazily so that the day lists exist.
		if (!initialized)
			createViewFromArguments(context);

		Calendar currentCalendar = Calendar.getInstance();
		int currentMinutes = currentCalendar.get(Calendar.HOUR_OF_DAY) * 60 + currentCalendar.get(Calendar.MINUTE);
		int nextEventInMinutes = 24 * 60;
		// Only today's list is scanned; (DAY_OF_WEEK + 5) % 7 maps Calendar's Monday (2) to 0 and
		// Sunday (1) to 6.
		for (SubjectOnCanvas se : dayList.get((currentCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7)) {
			// Subjects with a positive-key cancellation are ignored.
			if (!listOfCancelledSubjects.containsKey(se.getSubject().getID())) {
				int newNextEventInMinutes = se.getSubject().getStartHour() * 60 + se.getSubject().getStartMinute();
				// Takes a start later than now when it beats the best so far; otherwise the end is
				// tried. At 10:00 with a subject from 9:00 to 10:45, the start 540 is past, so the
				// end 645 gives 45 minutes.
				if (currentMinutes < newNextEventInMinutes && newNextEventInMinutes < nextEventInMinutes)
					nextEventInMinutes = newNextEventInMinutes;
				else {
					newNextEventInMinutes = se.getSubject().getEndHour() * 60 + se.getSubject().getEndMinute();
					if (currentMinutes < newNextEventInMinutes && newNextEventInMinutes < nextEventInMinutes)
						nextEventInMinutes = newNextEventInMinutes;
				}
			}
		}

		if (nextEventInMinutes == 24 * 60) {
			return 0;
		} else {
			return nextEventInMinutes - currentMinutes;
		}
	}

	/**
	 * draws all subjects of the given day given by dayList
	 */
	private void drawSubjects(Context context, int day, int dayCounter) {

		// Computes each subject's y range, sorts the day and assigns lanes, each subject going
		// into the leftmost lane where it overlaps nothing. Subjects overlapping a neighbour are
		// marked colliding and get one lane width; the rest stretch from their lane to the
		// column's right edge.
		paint.setTypeface(roboFontMedium);
		paint.setAlpha(255);
		paint.setTextSize(textSizeBig);

		ArrayList<SubjectOnCanvas> singleDayList = dayList.get(day);
		// An empty day returns here, before the division by the lane count.
		if (singleDayList.size() == 0)
			return;

		for (SubjectOnCanvas se : singleDayList) {
			se.setY1(getYByTime(se.getSubject().getStartHour(), se.getSubject().getStartMinute()));
			se.setY2(getYByTime(se.getSubject().getEndHour(), se.getSubject().getEndMinute()));
		}
		// Sorted by the natural order of SubjectOnCanvas before lane assignment.
		Collections.sort(singleDayList);

		// Find collisions and distribute the subjects on the different lanes
		ArrayList<ArrayList<SubjectOnCanvas>> laneList = new ArrayList<ArrayList<SubjectOnCanvas>>();
		for (SubjectOnCanvas se : singleDayList) {
			int laneIndex = 0;
			boolean positionFound = false;
			while (!positionFound) {
				if (laneList.size() <= laneIndex) {
					// no more room, lets make another lane!

					laneList.add(new ArrayList<SubjectOnCanvas>());
					laneList.get(laneIndex).add(se);
					positionFound = true;

					if (laneIndex > 0) {
						// also mark the previous lane elements as colliding, because this element is in the "new lane"
						for (SubjectOnCanvas seComp : laneList.get(laneIndex - 1)) {
							// Overlap test: the new subject starts before the other and ends after
							// it starts, or it starts inside the other. Intervals that only touch,
							// one ending where the next starts, do not overlap.
							if (se.getY1() < seComp.getY1() && se.getY2() > seComp.getY1() || se.getY1() >= seComp.getY1() && se.getY1() < seComp.getY2()) {
								seComp.setCollision(true);
							}
						}
					}

				} else {
					// check for collisions. If there are none, we can just use this lane
					positionFound = true;
					// A clash with any member of this lane marks that member colliding and moves
					// the search to the next lane.
					for (SubjectOnCanvas seComp : laneList.get(laneIndex)) {
						if (se.getY1() < seComp.getY1() && se.getY2() > seComp.getY1() || se.getY1() >= seComp.getY1() && se.getY1() < seComp.getY2()) {
							positionFound = false;
							seComp.setCollision(true);
						}
					}

					if (positionFound) {
						// also check for collisions in the lane on the right side, because then this element is in the middle
						if (laneIndex + 1 < laneList.size()) {
							for (SubjectOnCanvas seComp : laneList.get(laneIndex + 1)) {
								if (se.getY1() < seComp.getY1() && se.getY2() > seComp.getY1() || se.getY1() >= seComp.getY1() && se.getY1() < seComp.getY2()) {
									// there is an element on the right, so this element may only use its own lane
									se.setCollision(true);
									break;
								}
							}
						}
						laneList.get(laneIndex).add(se);
					} else {
						// try again with next lane
						laneIndex++;
					}

				}
			}
		}

		// Using the lanes, now draw each element. The x for an element is given by
		// the used lane. Colliding elements get one lane width, the others reach
		// to the end of the day
		int laneWidth = dayW / laneList.size();
		// x1 starts 1 pixel inside the column and advances one lane width per lane; dayW 120 with
		// three lanes gives laneWidth 40 and lanes at offsets 1, 41 and 81.
		int x1 = tMarginLeft + dayW * dayCounter + 1;
		for (ArrayList<SubjectOnCanvas> al : laneList) {
			for (SubjectOnCanvas se : al) {
				int x2;
				// A non-colliding subject in lane 1 of that example spans from offset 41 to the
				// column edge at 120.
				if (se.isCollision()) {
					x2 = x1 + laneWidth;
				} else {
					// no collisions, use the remaining width of the day
					x2 = tMarginLeft + (dayCounter + 1) * dayW;
				}

				drawSubjectElement(context, x1, x2, se.getY1(), se.getY2(), se);
			}
			x1 += laneWidth;
		}
		paint.setTextSize(textSizeNormal);
	}

	/**
	 * Draws a Subject
	 */
	private void drawSubjectElement(Context context, int x1, int x2, int y1, int y2, SubjectOnCanvas subjectOnCanvas) {

		// Queues one subject: its background and its name, location and type, or, if cancelled, a
		// holiday background with the cancel description. In normal mode with dimming on, subjects
		// of a finished week, and subjects of the current week that ended before now, use alpha
		// 133.
		int subjectTransparency = settings_subjectTransparency;
		if (normalMode && settings_pastSubjectsTransparent) {
			if (weekEndTime < System.currentTimeMillis()) {
				subjectTransparency = 133;
			} else if (weekStartTime < System.currentTimeMillis()) {
				// check if the subject has already ended
				long millisecsOfDay = subjectOnCanvas.getSubject().getEndHour() * 60 * 60 * 1000 + subjectOnCanvas.getSubject().getEndMinute() * 60 * 1000;
				// The end time is rebuilt from weekStartTime plus whole days and the end clock
				// time. With Monday first, a Wednesday subject ending 10:30 gives weekStartTime +
				// 2 * 86,400,000 + 37,800,000 ms; the int products stay within int range for
				// indices 0..6.
				int dayIndex = dayIndexFromDayOfWeek(subjectOnCanvas.getSubject().getDayId());
				long timeOfSubjectEnd = weekStartTime + dayIndex * 1000 * 60 * 60 * 24 + millisecsOfDay;
				if (timeOfSubjectEnd < System.currentTimeMillis()) {
					subjectTransparency = 133;
				}
			}
		}

		boolean cancelled = false;
		String cancelDescription = "";
		// Only positive-key cancellations reach here, since type-2 ones were dropped on load;
		// screenshot mode draws them as normal subjects. A null description becomes empty so that
		// cropText can measure it.
		if (listOfCancelledSubjects.containsKey(subjectOnCanvas.getSubject().getID()) && !screenshotMode) {
			subjectTransparency = 70;
			cancelled = true;
			cancelDescription = listOfCancelledSubjects.get(subjectOnCanvas.getSubject().getID());
			if (cancelDescription == null)
				cancelDescription = "";
		}

		SubjectObject se = subjectOnCanvas.getSubject();

		// Draw the subject ninepatch background
		// try out different sizes of the subject ninepatches
		NinePatchDrawable subjectNinePatch = (NinePatchDrawable) context.getResources().getDrawable(DesignConstants.DESIGN_SUBJECT_DRAWABLE_LARGE[settings_selectedDesign]);
		// Tries the large, then the normal, then the small subject nine-patch until its minimum
		// size fits the box; if even the small one is too big, a plain rectangle inset by 1 pixel
		// is queued instead.
		if (subjectNinePatch.getMinimumWidth() > x2 - x1 || subjectNinePatch.getMinimumHeight() > y2 - y1) {
			subjectNinePatch = (NinePatchDrawable) context.getResources().getDrawable(DesignConstants.DESIGN_SUBJECT_DRAWABLE_NORMAL[settings_selectedDesign]);
		}
		if (subjectNinePatch.getMinimumWidth() > x2 - x1 || subjectNinePatch.getMinimumHeight() > y2 - y1) {
			subjectNinePatch = (NinePatchDrawable) context.getResources().getDrawable(DesignConstants.DESIGN_SUBJECT_DRAWABLE_SMALL[settings_selectedDesign]);
		}
		if (subjectNinePatch.getMinimumWidth() <= x2 - x1 && subjectNinePatch.getMinimumHeight() <= y2 - y1) {
			subjectNinePatch.setBounds(new Rect(x1, y1, x2, y2));
			// The nine-patch is tinted with the subject colour by multiplication.
			subjectNinePatch.setColorFilter(se.getBackgroundColor(), PorterDuff.Mode.MULTIPLY);
			subjectNinePatch.setAlpha(subjectTransparency);
			canvasElementsDrawables.add(new CanvasElement(subjectNinePatch, se.getDayId()));

		} else {
			paint.setColor(se.getBackgroundColor());
			paint.setAlpha(subjectTransparency);
			canvasElementsTable.add(new CanvasElement(x1 + 1, y1 + 1, x2 - 1, y2 - 1, paint, se.getDayId()));
		}
		if (!cancelled) {
			// draw Text
			paint.setColor(se.getTextColor());
			// The name is cropped to the box width and centred in the box.
			String text = cropText(se.getNameShort(), x2 - x1, paint);
			canvasElementsText.add(new CanvasElement(text, centerTextHorizontal(text, x1, x2, paint), centerTextVertical(text, y1, y2, paint), paint, se.getDayId(), null));

			if (settings_displayLocation) {
				paint2.setColor(se.getTextColor());
				String textLocation = cropText(se.getRoom(), x2 - x1, paint2);
				if (textLocation != "") {
					Rect bounds = new Rect();
					paint.getTextBounds(text, 0, text.length(), bounds);
					// The location goes below the name, in the area from half the name height
					// below the box centre to the bottom.
					int textLocationY = (y1 + y2 + (bounds.height())) / 2;
					canvasElementsText.add(new CanvasElement(textLocation, centerTextHorizontal(textLocation, x1, x2, paint2), centerTextVertical(textLocation, textLocationY, y2, paint2), paint2, se.getDayId(), null));
				}
			}
			if (settings_displayType) {
				paint2.setColor(se.getTextColor());
				String textLocation = cropText(se.getType(), x2 - x1, paint2);
				if (textLocation != "") {
					Rect bounds = new Rect();
					paint.getTextBounds(text, 0, text.length(), bounds);
					// The type goes above the name, in the area from the top to half the name
					// height above the centre.
					int textLocationY = (y1 + y2 - (bounds.height())) / 2;
					canvasElementsText.add(new CanvasElement(textLocation, centerTextHorizontal(textLocation, x1, x2, paint2), centerTextVertical(textLocation, y1, textLocationY, paint2), paint2, se.getDayId(), null));
				}
			}

		}
		if (cancelled) {
			// its cancelled, draw the holiday background

			NinePatchDrawable holidayBackground = (NinePatchDrawable) context.getResources().getDrawable(DesignConstants.DESIGN_DRAWABLE_HOLIDAY[settings_selectedDesign]);
			// The holiday background is inset by 5 dp; the description runs vertically and is
			// cropped to the box height minus four insets.
			int holidayOffs = DisplayUtils.dpToPx(context, 5);
			holidayBackground.setBounds(x1 + holidayOffs, y1 + holidayOffs, x2 - holidayOffs, y2 - holidayOffs);
			canvasElementsDrawables.add(new CanvasElement(holidayBackground));

			// write the cancel description in a vertical line in the center of the subject
			paint2.setColor(settings_textColor);
			if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK)
				paint2.setColor(settings_timeColor);
			String cancelDescription1 = cropText(cancelDescription, y2 - y1 - holidayOffs * 4, paint2);
			Rect bounds = new Rect();
			paint.getTextBounds(cancelDescription1, 0, cancelDescription1.length(), bounds);

			Path verticalPath = new Path();
			verticalPath.setLastPoint((x1 + x2) / 2 - bounds.height() / 3, holidayOffs * 2 + y1);
			verticalPath.lineTo((x1 + x2) / 2 - bounds.height() / 3, y2 - holidayOffs * 2);

			// Centre alignment applies to this element only and is set back to left afterwards,
			// since paint2 is shared.
			paint2.setTextAlign(Paint.Align.CENTER);
			canvasElementsText.add(new CanvasElement(cancelDescription1, centerTextHorizontal(cancelDescription1, x1 + holidayOffs, x2 - holidayOffs, paint2), centerTextVertical(cancelDescription1, y1 + holidayOffs, y2 - holidayOffs, paint2), paint2, se.getDayId(), verticalPath));
			paint2.setTextAlign(Paint.Align.LEFT);

		}

		// The stored x range is what getBoundsForSlot later uses to place markers on this subject.
		subjectOnCanvas.setX1(x1);
		subjectOnCanvas.setX2(x2);

	}

	/**
	 * Height of "X" in the given paint, a line-height measure that does not vary with the text.
	 */
	private int getTextHeight(Paint pnt) {
		String string = "X";
		Rect r = new Rect();
		pnt.getTextBounds(string, 0, string.length(), r);
		return r.height();

	}

	/**
	 * Left x that centres the measured string width between left and right; a 40-pixel string
	 * between 100 and 200 starts at 130.
	 */
	private int centerTextHorizontal(String string, int left, int right, Paint pnt) {
		Rect r = new Rect();
		pnt.getTextBounds(string, 0, string.length(), r);
		return (left + right - r.width()) / 2;
	}

	/**
	 * Baseline y that centres a capital-height line between top and bottom, measured with "X" so
	 * every string gets the same baseline. Between 100 and 140 with an X height of 10 it returns
	 * 125; with top equal to bottom it returns that y plus half the X height.
	 */
	private int centerTextVertical(String string, int top, int bottom, Paint pnt) {
		String s = "X";
		Rect r = new Rect();
		pnt.getTextBounds(s, 0, s.length(), r);
		return (top + bottom + r.height()) / 2;
	}

	/**
	 * Removes two characters at a time until the width fits within width - 2 pixels, but never
	 * goes below two characters; a string of two or fewer characters is returned unchanged even if
	 * too wide.
	 */
	private String cropText(String string, int width, Paint pnt) {
		Rect r = new Rect();
		pnt.getTextBounds(string, 0, string.length(), r);
		while (string.length() > 2 && r.width() > width - 2) {
			string = string.subSequence(0, string.length() - 2).toString();
			pnt.getTextBounds(string, 0, string.length(), r);
		}
		return string;
	}

	/**
	 * Draws the time labels and time intervals on the left side
	 */
	private void drawTime(Context context) {

		// With intervals visible and loaded, each interval gets its start and end labels, a shaded
		// band and its number, and fillEmptyTimeIntervalSpaces then adds labels in large gaps.
		// Otherwise labels are placed at fixed steps.
		paint.setTextSize(textSizeNormal);
		paint.setTypeface(roboFontRegular);
		int startHour = startMinutesTotal / 60;
		// The end hour rounds to the nearest hour: 16:29 gives 16 and 16:30 gives 17.
		int endHour = (endMinutesTotal + 30) / 60;

		int deltaHours = endHour - startHour;

		tablePen.setColor(DesignConstants.DESIGN_GRID_COLOR[settings_selectedDesign]);

		// which type of drawing do we need?
		if (settings_timeIntervalsVisible && !intervalList.isEmpty()) {

			// remember the drawn intervals to avoid overlaps and to fill the free spaces afterwards
			List<TimeIntervalItem> listOfDrawnTimeIntervals = new ArrayList<TimeIntervalItem>();
			boolean noBreakAfterInterval = false;
			// Numbering counts every interval, including ones that cannot be drawn, so a number
			// follows the interval's list position.
			int number = settings_startInterval;
			for (int i = 0; i < intervalList.size(); i++) {

				TimeIntervalItem ti = intervalList.get(i);

				// prepare setting of labels
				boolean noBreakBeforeInterval = false;
				// The previous round's noBreakAfterInterval becomes this interval's
				// noBreakBeforeInterval.
				if (noBreakAfterInterval) {
					noBreakAfterInterval = false;
					noBreakBeforeInterval = true;
				}
				// Two intervals are back-to-back when the next starts exactly at this one's end;
				// the shared time is then labelled once and the bands are shortened by one pixel
				// at the seam.
				if (i + 1 < intervalList.size() && intervalList.get(i + 1).getStartHours() == intervalList.get(i).getEndHours() && intervalList.get(i + 1).getStartMinutes() == intervalList.get(i).getEndMinutes()) {
					noBreakAfterInterval = true;
				}

				// for a correct number labelling
				String intervalNumber = String.valueOf(number);

				int startY = getYByTime(ti.getStartHours(), ti.getStartMinutes());
				int endY = getYByTime(ti.getEndHours(), ti.getEndMinutes());

				if (timeIntervalCanBeDrawn(startY, endY, listOfDrawnTimeIntervals)) {

					boolean intervalHasNoLength = false;
					// A zero-length interval gets only a time label, and only if it does not
					// continue a previous interval.
					if (ti.getStartHours() == ti.getEndHours() && ti.getStartMinutes() == ti.getEndMinutes()) {
						intervalHasNoLength = true;
					}

					String startTimeString = DateFormatUtils.getTimeString(ti.getStartHours(), ti.getStartMinutes(), settings_24HoursFormat, false);
					String endTimeString = DateFormatUtils.getTimeString(ti.getEndHours(), ti.getEndMinutes(), settings_24HoursFormat, false);

					if (!intervalHasNoLength) {
						// draw the corresponding interval

						drawTimeIntervalTimeLabels(startTimeString, endTimeString, startY, endY, noBreakBeforeInterval, noBreakAfterInterval);
						drawTimeIntervalBackground(context, tMarginLeft, startY + (noBreakBeforeInterval ? 1 : 0), w - tMarginRight, endY - (noBreakAfterInterval ? 1 : 0));
						drawTimeIntervalNumber(intervalNumber, startY, endY);
						
						listOfDrawnTimeIntervals.add(new TimeIntervalItem(startY, endY));

					} else if (intervalHasNoLength && !noBreakBeforeInterval) {
						// draw the corresponding time label but no interval (because no time passes here)

						drawTimeLabel(startTimeString, startY, endY);
						listOfDrawnTimeIntervals.add(new TimeIntervalItem(startY, endY));

					}
				}

				number++;
			}

			fillEmptyTimeIntervalSpaces(listOfDrawnTimeIntervals);

		} else {

			// draw normal hour steps depending on the number of drawnHours
			int timeStep;
			// Step size by span: 15 or more hours use 2-hour steps, 8 to 14 hours hourly steps,
			// fewer half-hour steps.
			if (deltaHours >= 15) {
				timeStep = 120;
			} else if (deltaHours >= 8) {
				timeStep = 60;
			} else {
				timeStep = 30;
			}

			for (int i = startHour * 60; i <= endHour * 60; i += timeStep) {
				int timeStepY = getYByTime(i / 60, i % 60);
				// Labels closer than 10 pixels to the top or bottom of the grid are skipped.
				if (timeStepY > tMarginTop + 10 && timeStepY < h - tMarginBottom - 10) {
					drawTimeLabel(DateFormatUtils.getTimeString(i / 60, i % 60, settings_24HoursFormat, false), timeStepY, timeStepY);
				}
			}

		}
	}

	/**
	 * Rejects an interval that leaves the grid, or whose top or bottom lies strictly inside one
	 * already drawn. Shared edges pass, so back-to-back intervals are both drawn.
	 */
	private boolean timeIntervalCanBeDrawn(int timeIntervalTop, int timeIntervalBottom, List<TimeIntervalItem> listOfDrawnTimeIntervals) {
		if(timeIntervalTop < tMarginTop || timeIntervalBottom > h - tMarginBottom)
			return false;
		for (TimeIntervalItem t : listOfDrawnTimeIntervals) {
			if ((timeIntervalTop > t.getTopPosition() && timeIntervalTop < t.getBottomPosition()) || (timeIntervalBottom > t.getTopPosition() && timeIntervalBottom < t.getBottomPosition())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds a zero-height sentinel at the grid bottom so the gap after the last interval is filled
	 * too. The list is walked in insertion order, measuring each gap from the previous bottom to
	 * the next top.
	 */
	private void fillEmptyTimeIntervalSpaces(List<TimeIntervalItem> listOfDrawnTimeIntervals) {
		// now lets add some additional time labels for the free spaces in between
		listOfDrawnTimeIntervals.add(new TimeIntervalItem(h - tMarginBottom, h - tMarginBottom));
		int maxDistanceBetweenTimeLabels = getTextHeight(paint) * 3;
		int lastVerticalPostion = tMarginTop;
		for (TimeIntervalItem t : listOfDrawnTimeIntervals) {
			int verticalDistance = t.getTopPosition() - lastVerticalPostion;
			// A gap longer than three text heights gets floor(gap / max) labels spread evenly;
			// with max 30 and a gap of 100 that is three labels 25 pixels apart.
			if (verticalDistance > maxDistanceBetweenTimeLabels) {
				// we have enough space in between to add at least one label
				int numberOfAdditionalTimeLabels = (int) (verticalDistance / (float) maxDistanceBetweenTimeLabels);
				int spaceBetweenAdditionalLabels = verticalDistance / (numberOfAdditionalTimeLabels + 1);
				for (int i = 1; i <= numberOfAdditionalTimeLabels; i++) {
					int verticalPostionOfAdditionalLabel = i * spaceBetweenAdditionalLabels + lastVerticalPostion;
					// Each position is turned back into a time, rounded to the nearest 10 minutes
					// (547 becomes 550), and drawn at that time's y. The null context is accepted
					// because initialized is already true.
					int totalMinutesOfNewLabelPosition = getClickedHours(null, verticalPostionOfAdditionalLabel) * 60 + getClickedMinutes(null, verticalPostionOfAdditionalLabel);
					totalMinutesOfNewLabelPosition = Math.round(totalMinutesOfNewLabelPosition / 10.0f) * 10;
					int finalVerticalPostionOfAdditionalLabel = getYByTime(totalMinutesOfNewLabelPosition / 60, totalMinutesOfNewLabelPosition % 60);
					drawTimeLabel(DateFormatUtils.getTimeString(totalMinutesOfNewLabelPosition / 60, totalMinutesOfNewLabelPosition % 60, settings_24HoursFormat, false), finalVerticalPostionOfAdditionalLabel, finalVerticalPostionOfAdditionalLabel);
				}
			}
			lastVerticalPostion = t.getBottomPosition();
		}
	}

	/**
	 * Queues the start and end times of one interval on the left axis. The start label is skipped
	 * when this interval continues the previous one. The end label is skipped when the band is at
	 * most two text heights tall, in 1-cell-high widgets, or when the same string is already
	 * placed.
	 */
	private void drawTimeIntervalTimeLabels(String startTimeString, String endTimeString, int startY, int endY, boolean noBreakBeforeInterval, boolean noBreakAfterInterval) {
		paint.setColor(widgetMode ? DesignConstants.DESIGN_COLOR_TEXT_WIDGET[settings_selectedDesign] : settings_textColor);
		paint.setTextSize(textSizeNormal);
		paint.setTypeface(roboFontRegular);

		boolean overlapping = false;
		if (endY - startY <= getTextHeight(paint) * 2)
			overlapping = true;

		// In widget mode an outlined copy in the shadow colour is queued before the filled text.
		if (widgetMode) {
			strokePaint.setColor(settings_shadow_text);
			strokePaint.setTextSize(textSizeNormal);
			strokePaint.setTypeface(roboFontRegular);
			// left side
			if (!noBreakBeforeInterval && !drawnLabels.contains(startTimeString))
				canvasElementsText.add(new CanvasElement(startTimeString, centerTextHorizontal(startTimeString, tMarginOffsetLeft, tMarginLeft, strokePaint), startY + (centerTextVertical(startTimeString, startY, startY, strokePaint) - startY) * 2, strokePaint, null));
			if (!overlapping && ((!widgetMode || (widgetMode && widgetConfig.getWidgetHeightInCells() > 1))))
				if (!drawnLabels.contains(endTimeString))
					canvasElementsText.add(new CanvasElement(endTimeString, centerTextHorizontal(endTimeString, tMarginOffsetLeft, tMarginLeft, strokePaint), noBreakAfterInterval ? (centerTextVertical(endTimeString, endY, endY, strokePaint)) : endY, strokePaint, null));
		}

		// left side
		if (!noBreakBeforeInterval && !drawnLabels.contains(startTimeString)) {
			// Start-label baseline about one X height below startY, since (centre - startY) * 2
			// doubles the half-height offset.
			canvasElementsText.add(new CanvasElement(startTimeString, centerTextHorizontal(startTimeString, tMarginOffsetLeft, tMarginLeft, paint), startY + (centerTextVertical(startTimeString, startY, startY, paint) - startY) * 2, paint, null));
			drawnLabels.add(startTimeString);
		}

		if (!overlapping && ((!widgetMode || (widgetMode && widgetConfig.getWidgetHeightInCells() > 1)))) {
			if (!drawnLabels.contains(endTimeString)) {
				// The end-label baseline sits on endY, or half an X height lower when the next
				// interval continues from here.
				canvasElementsText.add(new CanvasElement(endTimeString, centerTextHorizontal(endTimeString, tMarginOffsetLeft, tMarginLeft, paint), noBreakAfterInterval ? (centerTextVertical(endTimeString, endY, endY, paint)) : endY, paint, null));
				drawnLabels.add(endTimeString);
			}
		}
	}
	
	private void drawTimeIntervalNumber(String intervalNumber, int startY, int endY){
		// draw the interval number, if desired
		if (settings_timeIntervalNumbersVisible) {
			// The number is centred vertically in the band, in the left or the right margin per
			// setting; widgets first queue an outlined copy.
			if (widgetMode) {
				strokePaint.setColor(settings_shadow_time);
				strokePaint.setTextSize(textSizeNormal);
				strokePaint.setTypeface(roboFontBold);
				if (settings_timeIntervalNumbersLeft)
					canvasElementsText.add(new CanvasElement(intervalNumber, centerTextHorizontal(intervalNumber, tMarginOffsetLeft, tMarginLeft, strokePaint), centerTextVertical(intervalNumber, startY, endY, strokePaint), strokePaint, null));
				else
					canvasElementsText.add(new CanvasElement(intervalNumber, centerTextHorizontal(intervalNumber, w - tMarginRight, w - tMarginOffsetLeft, strokePaint), centerTextVertical(intervalNumber, startY, endY, strokePaint), strokePaint, null));
			}
			paint.setColor(widgetMode ? DesignConstants.DESIGN_COLOR_TIME_WIDGET[settings_selectedDesign] : settings_timeColor);
			paint.setTextSize(textSizeNormal);
			paint.setTypeface(roboFontBold);
			if (settings_timeIntervalNumbersLeft)
				canvasElementsText.add(new CanvasElement(intervalNumber, centerTextHorizontal(intervalNumber, tMarginOffsetLeft, tMarginLeft, paint), centerTextVertical(intervalNumber, startY, endY, paint), paint, null));
			else
				canvasElementsText.add(new CanvasElement(intervalNumber, centerTextHorizontal(intervalNumber, w - tMarginRight, w - tMarginOffsetLeft, paint), centerTextVertical(intervalNumber, startY, endY, paint), paint, null));
		}
	}

	/**
	 * Queues one axis label and a grid line from top to bottom across the grid; a time string
	 * already in drawnLabels makes the call a no-op.
	 */
	private void drawTimeLabel(String timeString, int top, int bottom) {
		if (!drawnLabels.contains(timeString)) {
			drawnLabels.add(timeString);
			if (widgetMode) {
				strokePaint.setColor(settings_shadow_text);
				strokePaint.setTextSize(textSizeNormal);
				strokePaint.setTypeface(roboFontRegular);
				canvasElementsText.add(new CanvasElement(timeString, centerTextHorizontal(timeString, tMarginOffsetLeft, tMarginLeft, strokePaint), (centerTextVertical(timeString, top, bottom, strokePaint)), strokePaint, null));
			}
			paint.setColor(widgetMode ? DesignConstants.DESIGN_COLOR_TEXT_WIDGET[settings_selectedDesign] : settings_textColor);
			paint.setTextSize(textSizeNormal);
			paint.setTypeface(roboFontRegular);
			tablePen.setColor(DesignConstants.DESIGN_GRID_COLOR[settings_selectedDesign]);
			canvasElementsText.add(new CanvasElement(timeString, centerTextHorizontal(timeString, tMarginOffsetLeft, tMarginLeft, paint), (centerTextVertical(timeString, top, bottom, paint)), paint, null));

			canvasElementsTable.add(new CanvasElement(tMarginLeft, top, w - tMarginRight, bottom, tablePen, false));
		}
	}

	/**
	 * Shades one interval band in the design's style. The simple design spans the white box; the
	 * dark design spans the full width with lines at both edges. Other designs fill the grid
	 * between left and right with a faint dark layer under a light fill, and widget transparency
	 * applies to the main fill.
	 */
	private void drawTimeIntervalBackground(Context context, int left, int top, int right, int bottom) {
		if (settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE) {
			// Draw these things with a light grey
			int intervalColor = 0xfff2f2f2;
			tablePen.setColor(intervalColor);
			if (widgetMode)
				tablePen.setAlpha(widgetConfig.getTransparency());
			canvasElementsTable.add(new CanvasElement(tMarginOffsetLeft + tMarginOffsetLeft / 2, top, w - (tMarginOffsetLeft + tMarginOffsetLeft / 2), bottom, tablePen, false));
		} else if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {

			// Draw these things with a dark grey
			int intervalColorBright = DesignConstants.DESIGN_GRID_COLOR[settings_selectedDesign];

			tablePen.setColor(0xff151515);
			if (widgetMode)
				tablePen.setAlpha(widgetConfig.getTransparency());

			canvasElementsTable.add(new CanvasElement(0, top, w, bottom, tablePen, false));
			tablePen.setColor(intervalColorBright);
			canvasElementsTable.add(new CanvasElement(0, top, w, top, tablePen, false));
			canvasElementsTable.add(new CanvasElement(0, bottom, w, bottom, tablePen, false));

		} else {
			tablePen.setColor(0xff000000);
			tablePen.setAlpha(0x0a);
			canvasElementsTable.add(new CanvasElement(left, top, right, bottom, tablePen, false));
			int intervalColor = 0xffeeeeee;
			tablePen.setColor(intervalColor);
			if (widgetMode)
				tablePen.setAlpha(widgetConfig.getTransparency());

			canvasElementsTable.add(new CanvasElement(left, top, right, bottom, tablePen, false));
		}
	}

	private int getYByTime(int hours, int minutes) {
		// With tMarginTop 60, 2 pixels per minute and a range starting at 480, 9:00 maps to 60 + 2
		// * 60 = 180; times before the range fall above the grid.
		return (int) (tMarginTop + pixelPerMinute * (hours * 60 + minutes - startMinutesTotal));
	}

	/**
	 * Draws the background of the timetablegrid
	 */
	private void drawTable(Context context) {

		// Draw the inner table grid corners
		if (settings_roundCorners) {
			// Round-corner designs lay an inner-corner nine-patch over the grid, tinted with the
			// background colour.
			NinePatchDrawable innerCornersNinePatch = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.runde_ecken_innen);
			innerCornersNinePatch.setBounds(new Rect(tMarginLeft, tMarginTop, w - tMarginRight, h - tMarginBottom));
			innerCornersNinePatch.setAlpha(settings_backgroundTransparency);
			innerCornersNinePatch.setColorFilter(settings_backgroundColor, PorterDuff.Mode.MULTIPLY);
			canvasElementsDrawables.add(new CanvasElement(innerCornersNinePatch));
		}

		// Calendar.DAY_OF_WEEK counts Sunday = 1 to Saturday = 7; adding 5 modulo 7 maps Monday to
		// 0 and Sunday to 6, matching settings and dayList.
		int currentDay = ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7);
		// dayCounter is the column position among visible days and dayIndex the position among all
		// seven; they differ once a day is hidden.
		int dayCounter = 0;
		int arrowPosition = 0;
		boolean dayArrowSet = false;
		String[] shortDayNames = context.getResources().getStringArray(R.array.daysshort);

		Calendar dayCalendar = null;
		if (settings_dateBesideWeekday) {
			// Starts at noon of the first day, so stepping by 24 hours stays on the intended date
			// across a one-hour daylight-saving shift.
			dayCalendar = Calendar.getInstance();
			dayCalendar.setTimeInMillis(weekStartTime + 12 * 60 * 60 * 1000);
		}
		for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
			int dayOfWeek = dayOfWeekFromDayIndex(dayIndex);
			if (settings_daysVisible[dayOfWeek]) {

				// Right edge of this column; no separator is drawn at the grid's right edge or in
				// designs without vertical lines.
				int x = tMarginLeft + (dayCounter + 1) * dayW;
				tablePen.setColor(DesignConstants.DESIGN_GRID_COLOR[settings_selectedDesign]);
				if (x != w - tMarginRight && DesignConstants.DESIGN_VERTICAL_LINES[settings_selectedDesign])
					canvasElementsTable.add(new CanvasElement(x, tMarginTop, x, h - tMarginBottom, tablePen, false));
				// Subjects are looked up by day of week but placed by column position.
				drawSubjects(context, dayOfWeek, dayCounter);

				paint.setColor(widgetMode ? DesignConstants.DESIGN_COLOR_TEXT_WIDGET[settings_selectedDesign] : settings_textColor);
				paint.setTypeface(roboFontRegular);
				paint.setTextSize(textSizeNormal);

				String dayTitle = shortDayNames[dayOfWeek];
				if (settings_dateBesideWeekday) {
					// Appends the day of month after a dot.
					dayTitle += "." + Constants.DATEFORMAT_DD.format(dayCalendar.getTime());
				}

				// The header cell runs from the top inset to tMarginTop, and it is also registered
				// as this column's touchable area.
				Rect dayArea = new Rect(tMarginLeft + dayW * dayCounter, tMarginOffsetTop, tMarginLeft + (dayCounter + 1) * dayW, tMarginTop);
				if (widgetMode) {
					strokePaint.setColor(settings_shadow_text);
					strokePaint.setTypeface(roboFontRegular);
					strokePaint.setTextSize(textSizeNormal);
					canvasElementsText.add(new CanvasElement(dayTitle, centerTextHorizontal(dayTitle, dayArea.left, dayArea.right, strokePaint), centerTextVertical(dayTitle, dayArea.top, dayArea.bottom, strokePaint), strokePaint, null));
				}

				canvasElementsText.add(new CanvasElement(dayTitle, centerTextHorizontal(dayTitle, dayArea.left, dayArea.right, paint), centerTextVertical(dayTitle, dayArea.top, dayArea.bottom, paint), paint, null));

				if (!screenshotMode) {
					if (showingCurrentWeek && dayOfWeek == currentDay) {
						// Today visible: a tinted arrow above its title; mutate gives this
						// drawable its own state, so the colour filter does not reach other users
						// of the same resource.
						Drawable arrowTop = context.getResources().getDrawable(R.drawable.day_arrow).mutate();
						arrowTop.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
						int arrowSizeWidth = arrowTop.getMinimumWidth();
						int arrowSizeHeight = arrowTop.getMinimumHeight();
						arrowTop.setBounds(new Rect((dayArea.left + dayArea.right) / 2 - arrowSizeWidth / 2, tMarginOffsetTop, (dayArea.left + dayArea.right) / 2 + arrowSizeWidth / 2, tMarginOffsetTop + arrowSizeHeight));
						canvasElementsDrawables.add(new CanvasElement(arrowTop));
					} else if (showingCurrentWeek && !settings_daysVisible[currentDay]) {
						// Today hidden: while scanning, arrowPosition holds the centre of the last
						// visible column before today. At the first visible column after today it
						// becomes the midpoint of the two and is frozen, so centres 300 and 500
						// give 400.
						if (!dayArrowSet) {
							if (dayIndexFromDayOfWeek(currentDay) < dayIndexFromDayOfWeek(dayOfWeek)) {
								arrowPosition = ((dayArea.left + dayArea.right) / 2 + arrowPosition) / 2;
								dayArrowSet = true;
							} else if (dayIndexFromDayOfWeek(currentDay) > dayIndexFromDayOfWeek(dayOfWeek)) {
								arrowPosition = (dayArea.left + dayArea.right) / 2;
							}
						}
					}
				}

				touchableAreas.addDayArea(dayArea, dayIndex);

				dayCounter++;
			}
			// The date advances for every day, visible or not, so titles stay matched to their
			// days.
			if (settings_dateBesideWeekday) {
				// switch to next day
				dayCalendar.setTimeInMillis(dayCalendar.getTimeInMillis() + 24 * 60 * 60 * 1000);
			}
		}

		if (!screenshotMode) {
			// A hidden today shows as a left arrow if it falls before the first visible column, a
			// right arrow if after the last, and otherwise a top arrow at the midpoint found
			// above.
			if (showingCurrentWeek && !settings_daysVisible[currentDay]) {
				if (dayIndexFromDayOfWeek(currentDay) < firstVisibleDayIndex()) {

					Drawable arrowLeft = context.getResources().getDrawable(R.drawable.day_arrow_left).mutate();
					arrowLeft.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
					int arrowSizeWidth = arrowLeft.getMinimumWidth();
					int arrowSizeHeight = arrowLeft.getMinimumHeight();
					arrowLeft.setBounds(new Rect(tMarginLeft, tMarginOffsetTop, tMarginLeft + arrowSizeWidth, tMarginOffsetTop + arrowSizeHeight));
					canvasElementsDrawables.add(new CanvasElement(arrowLeft));
				} else if (dayIndexFromDayOfWeek(currentDay) > lastVisibleDayIndex()) {

					Drawable arrowRight = context.getResources().getDrawable(R.drawable.day_arrow_right).mutate();
					arrowRight.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
					int arrowSizeWidth = arrowRight.getMinimumWidth();
					int arrowSizeHeight = arrowRight.getMinimumHeight();
					arrowRight.setBounds(new Rect(w - tMarginRight - arrowSizeWidth, tMarginOffsetTop, w - tMarginRight, tMarginOffsetTop + arrowSizeHeight));
					canvasElementsDrawables.add(new CanvasElement(arrowRight));
				} else {
					Drawable arrowTop = context.getResources().getDrawable(R.drawable.day_arrow).mutate();
					arrowTop.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
					int arrowSizeWidth = arrowTop.getMinimumWidth();
					int arrowSizeHeight = arrowTop.getMinimumHeight();
					arrowTop.setBounds(new Rect(arrowPosition - arrowSizeWidth / 2, tMarginOffsetTop, arrowSizeWidth / 2 + arrowPosition, tMarginOffsetTop + arrowSizeHeight));
					canvasElementsDrawables.add(new CanvasElement(arrowTop));
				}
			}
			// For another week the arrow points toward today: left when the week lies ahead (now
			// before its midpoint), right when it lies behind.
			if (!showingCurrentWeek) {
				if (System.currentTimeMillis() < weekMiddleTime) {
					Drawable arrowLeft = context.getResources().getDrawable(R.drawable.day_arrow_left).mutate();
					arrowLeft.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
					int arrowSizeWidth = arrowLeft.getMinimumWidth();
					int arrowSizeHeight = arrowLeft.getMinimumHeight();
					arrowLeft.setBounds(new Rect(tMarginLeft, tMarginOffsetTop, tMarginLeft + arrowSizeWidth, tMarginOffsetTop + arrowSizeHeight));
					canvasElementsDrawables.add(new CanvasElement(arrowLeft));
				} else {
					Drawable arrowRight = context.getResources().getDrawable(R.drawable.day_arrow_right).mutate();
					arrowRight.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
					int arrowSizeWidth = arrowRight.getMinimumWidth();
					int arrowSizeHeight = arrowRight.getMinimumHeight();
					arrowRight.setBounds(new Rect(w - tMarginRight - arrowSizeWidth, tMarginOffsetTop, w - tMarginRight, tMarginOffsetTop + arrowSizeHeight));
					canvasElementsDrawables.add(new CanvasElement(arrowRight));
				}
			}
		}
	}

	/**
	 * Column index of the last visible day, scanning from the end; 0 if no day is visible.
	 */
	private int lastVisibleDayIndex() {
		for (int i = 6; i >= 0; i--) {
			if (settings_daysVisible[dayOfWeekFromDayIndex(i)]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Column index of the first visible day; 0 if no day is visible.
	 */
	private int firstVisibleDayIndex() {
		for (int i = 0; i < 7; i++) {
			if (settings_daysVisible[dayOfWeekFromDayIndex(i)]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Builds lazily if needed, then exposes the live day lists, whose entries carry the x and y
	 * ranges set while drawing.
	 */
	public List<ArrayList<SubjectOnCanvas>> getDayList(Context context) {
		if (!initialized)
			createViewFromArguments(context);
		return dayList;
	}

	/**
	 * Inverse of getYByTime, clamped to hours 0..23. With tMarginTop 60, 2 pixels per minute and a
	 * range starting at 480, y = 180 gives 60 + 480 = 540 minutes, hour 9.
	 */
	public int getClickedHours(Context context, float currentY) {
		if (!initialized)
			createViewFromArguments(context);
		int clickedHours = (int) ((currentY - tMarginTop) / pixelPerMinute + startMinutesTotal) / 60;
		if (clickedHours < 0)
			clickedHours = 0;
		if (clickedHours > 23)
			clickedHours = 23;
		return clickedHours;
	}

	public int getClickedMinutes(Context context, float currentY) {
		if (!initialized)
			createViewFromArguments(context);
		// Minute part of the same conversion; y = 181 gives 540.5, truncated to 540 and minute 0.
		// A negative result becomes 0.
		int clickedMinutes = (int) ((currentY - tMarginTop) / pixelPerMinute + startMinutesTotal) % 60;
		if (clickedMinutes < 0)
			clickedMinutes = 0;
		return clickedMinutes;
	}

	/**
	 * Occupies the next free marker slot and returns its bounds
	 */
	private Rect getBoundsForSlot(boolean[] occupiedSlots, int markSize, int numberOfMarkers, SubjectOnCanvas se) {
		// Takes the lowest free slot. With more than three markers the middle slot 2 is passed
		// over, so four markers fill slots 0, 1, 3 and 4; with at most three the order is 0, 1, 2.
		int nextFreeSlot = 0;
		while (occupiedSlots[nextFreeSlot]) {
			nextFreeSlot++;
			if (numberOfMarkers > 3 && nextFreeSlot == 2)
				nextFreeSlot++;
		}
		occupiedSlots[nextFreeSlot] = true;
		return getBoundsForSlot(nextFreeSlot, markSize, se);
	}

	/**
	 * Defines the bounds for markers depending on the slot: 0 top right, 1 top left, 2 top middle, 3 between middle and right, 4 between middle and left.
	 */
	private Rect getBoundsForSlot(int slot, int markSize, SubjectOnCanvas se) {
		// offs is 0, so marks sit flush with the subject's edges.
		int offs = 0;
		Rect bounds = new Rect();

		// Default slot positions
		switch (slot) {
		case 0:
			bounds.left = se.getX2() - markSize - offs;
			bounds.right = se.getX2() - offs;
			break;

		case 1:
			bounds.left = se.getX1() + offs;
			bounds.right = se.getX1() + offs + markSize;
			break;

		case 2:
			bounds.left = se.getX2() - (se.getX2() - se.getX1()) / 2 - markSize / 2;
			bounds.right = se.getX2() - (se.getX2() - se.getX1()) / 2 + markSize / 2;
			break;

		case 3:
			// Slots 3 and 4 sit a third of the way in from the right and from the left between
			// half-mark insets. With x1 100, x2 190 and an 18-pixel mark, leftEnd is 109 and
			// rightEnd 181. That puts slot 3 at left 148 and slot 4 at left 124.
			int leftEnd = (se.getX1() + markSize / 2);
			int rightEnd = (se.getX2() - markSize / 2);
			bounds.left = rightEnd - (rightEnd - leftEnd) / 3 - markSize / 2;
			bounds.right = bounds.left + markSize;
			break;

		case 4:
			leftEnd = (se.getX1() + markSize / 2);
			rightEnd = (se.getX2() - markSize / 2);
			bounds.left = (rightEnd - leftEnd) / 3 + leftEnd - markSize / 2;
			bounds.right = bounds.left + markSize;
			break;

		}

		// place the mark at the top if the subject is high enough, otherwise center it vertically
		if (se.getY2() - se.getY1() > markSize) {
			bounds.top = se.getY1() + offs;
			bounds.bottom = se.getY1() + markSize + offs;
		} else {
			bounds.top = (se.getY1() + se.getY2()) / 2 - markSize / 2;
			bounds.bottom = (se.getY1() + se.getY2()) / 2 + markSize / 2;
		}

		return bounds;
	}

	/**
	 * Adds the markers, holiday columns and current-time arrows on top of the grid; screenshot
	 * mode gets none of them. It must run after drawTable, since it reads the column areas from
	 * touchableAreas and the subject x ranges set in drawSubjectElement.
	 */
	private void createLayer(Context context) {

		if (screenshotMode) {
			return;
		}

		// Markers and holidays are loaded first, because everything below reads them.
		fetchDataForLayer(context);

		if (!widgetMode) {
			drawClock(context);
		}

		int offs = 0;

		// prepare the marker drawables and their sizes
		Drawable markExercise = context.getResources().getDrawable(R.drawable.ic_assignment_black_18dp);
		// These first drawables only give the mark sizes. Each placement below loads fresh
		// instances, because a drawable holds a single set of bounds.
		Drawable markExerciseShadow = context.getResources().getDrawable(R.drawable.ic_assignment_white_18dp);
		int exerciseMarkSize = markExercise.getMinimumHeight();
		markExercise.setColorFilter(0xffcc0000, PorterDuff.Mode.SRC_ATOP);

		Drawable markExam = context.getResources().getDrawable(R.drawable.ic_warning_black_18dp);
		Drawable markExamShadow = context.getResources().getDrawable(R.drawable.ic_warning_white_18dp);
		int examMarkSize = markExam.getMinimumHeight();
		markExam.setColorFilter(0xffcc0000, PorterDuff.Mode.SRC_ATOP);

		Drawable markNote = context.getResources().getDrawable(R.drawable.ic_attach_file_black_18dp);
		Drawable markNoteShadow = context.getResources().getDrawable(R.drawable.ic_attach_file_white_18dp);
		int noteMarkSize = markNote.getMinimumHeight();
		markNote.setColorFilter(0xffcc0000, PorterDuff.Mode.SRC_ATOP);

		Drawable markNotification = context.getResources().getDrawable(R.drawable.ic_notifications_black_18dp);
		Drawable markNotificationShadow = context.getResources().getDrawable(R.drawable.ic_notifications_white_18dp);
		int notificationMarkSize = markNotification.getMinimumHeight();
		markNotification.setColorFilter(0xffcc0000, PorterDuff.Mode.SRC_ATOP);

		for (ArrayList<SubjectOnCanvas> lst : dayList) {

			if (lst.isEmpty())
				continue;

			for (SubjectOnCanvas se : lst) {

				// Five slots per subject, reset for each subject.
				boolean[] occupiedSlots = new boolean[5];

				// count how many markers there are
				int numberOfMarkers = 0;
				// Markers are counted first, because the count decides whether getBoundsForSlot
				// passes over the middle slot.
				if (subjectWithExercises.contains(se.getSubject().getID())) {
					numberOfMarkers++;
				}
				if (subjectsWithExams.contains(se.getSubject().getID())) {
					numberOfMarkers++;
				}
				if (subjectsWithNotes.contains(se.getSubject().getID())) {
					numberOfMarkers++;
				}
				if (subjectsWithNotifications.contains(se.getSubject().getID())) {
					numberOfMarkers++;
				}

				// Each marker is queued as a shadow icon followed by the main icon at the same
				// bounds.
				if (subjectWithExercises.contains(se.getSubject().getID())) {
					markExercise = context.getResources().getDrawable(R.drawable.ic_assignment_black_18dp);
					markExerciseShadow = context.getResources().getDrawable(R.drawable.ic_assignment_white_18dp);

					markExercise.setBounds(getBoundsForSlot(occupiedSlots, exerciseMarkSize, numberOfMarkers, se));
					markExerciseShadow.setBounds(markExercise.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markExerciseShadow));
					canvasElementsDrawables.add(new CanvasElement(markExercise));
				}

				if (subjectsWithExams.contains(se.getSubject().getID())) {
					markExam = context.getResources().getDrawable(R.drawable.ic_warning_black_18dp);
					markExamShadow = context.getResources().getDrawable(R.drawable.ic_warning_white_18dp);

					markExam.setBounds(getBoundsForSlot(occupiedSlots, examMarkSize, numberOfMarkers, se));
					markExamShadow.setBounds(markExam.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markExamShadow));
					canvasElementsDrawables.add(new CanvasElement(markExam));
				}

				if (subjectsWithNotes.contains(se.getSubject().getID())) {
					markNote = context.getResources().getDrawable(R.drawable.ic_attach_file_black_18dp);
					markNoteShadow = context.getResources().getDrawable(R.drawable.ic_attach_file_white_18dp);

					markNote.setBounds(getBoundsForSlot(occupiedSlots, noteMarkSize, numberOfMarkers, se));
					markNoteShadow.setBounds(markNote.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markNoteShadow));
					canvasElementsDrawables.add(new CanvasElement(markNote));
				}

				if (subjectsWithNotifications.contains(se.getSubject().getID())) {
					markNotification = context.getResources().getDrawable(R.drawable.ic_notifications_black_18dp);
					markNotificationShadow = context.getResources().getDrawable(R.drawable.ic_notifications_white_18dp);

					markNotification.setBounds(getBoundsForSlot(occupiedSlots, notificationMarkSize, numberOfMarkers, se));
					markNotificationShadow.setBounds(markNotification.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markNotificationShadow));
					canvasElementsDrawables.add(new CanvasElement(markNotification));
				}

			}
		}

		// Day-header markers use two thirds of the icon size.
		exerciseMarkSize = (int) (exerciseMarkSize / 1.5);
		boolean[] markedExerciseDaysOfWeek = new boolean[7];

		for (long l : subjectWithExercises) {
			// Only negative entries, items not tied to a subject drawn this week, mark the header;
			// negating restores their time, which is mapped to a column index.
			if (l < 0) {
				long timeValue = -l;
				// mark this day
				markedExerciseDaysOfWeek[dayIndexFromDayOfWeek(WeekCalendar.getDayOfWeekFromTime(timeValue))] = true;
			}
		}
		for (int day = 0; day < 7; day++) {
			// Days without a registered header area are hidden and get no marker.
			if (touchableAreas.getDayArea(day) != null) {
				if (markedExerciseDaysOfWeek[day]) {
					markExercise = context.getResources().getDrawable(R.drawable.ic_assignment_black_18dp);
					markExerciseShadow = context.getResources().getDrawable(R.drawable.ic_assignment_white_18dp);
					Rect dayTopArea = new Rect(touchableAreas.getDayArea(day).left, 0, touchableAreas.getDayArea(day).right, tMarginTop);
					// Exercises sit at the bottom-right of the day header; exams at the
					// bottom-left.
					markExercise.setBounds(new Rect(dayTopArea.right - exerciseMarkSize - offs, dayTopArea.bottom - exerciseMarkSize - offs, dayTopArea.right - offs, dayTopArea.bottom - offs));
					markExerciseShadow.setBounds(markExercise.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markExerciseShadow));
					canvasElementsDrawables.add(new CanvasElement(markExercise));
				}
			}
		}

		examMarkSize = (int) (examMarkSize / 1.5);
		boolean[] markedExamDaysOfWeek = new boolean[7];

		for (long l : subjectsWithExams) {
			if (l < 0) {
				long timeValue = -l;
				// mark this day
				markedExamDaysOfWeek[dayIndexFromDayOfWeek(WeekCalendar.getDayOfWeekFromTime(timeValue))] = true;
			}
		}
		for (int day = 0; day < 7; day++) {
			if (touchableAreas.getDayArea(day) != null) {
				if (markedExamDaysOfWeek[day]) {
					markExam = context.getResources().getDrawable(R.drawable.ic_warning_black_18dp);
					markExamShadow = context.getResources().getDrawable(R.drawable.ic_warning_white_18dp);

					Rect dayTopArea = new Rect(touchableAreas.getDayArea(day).left, 0, touchableAreas.getDayArea(day).right, tMarginTop);
					markExam.setBounds(new Rect(dayTopArea.left + offs, dayTopArea.bottom - examMarkSize - offs, dayTopArea.left + offs + examMarkSize, dayTopArea.bottom - offs));
					markExamShadow.setBounds(markExam.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markExamShadow));
					canvasElementsDrawables.add(new CanvasElement(markExam));
				}
			}
		}

		noteMarkSize = (int) (noteMarkSize / 1.5);
		boolean[] markedNoteDaysOfWeek = new boolean[7];

		for (long l : subjectsWithNotes) {
			if (l < 0) {
				long timeValue = -l;
				// mark this day
				markedNoteDaysOfWeek[dayIndexFromDayOfWeek(WeekCalendar.getDayOfWeekFromTime(timeValue))] = true;
			}
		}
		for (int day = 0; day < 7; day++) {
			if (touchableAreas.getDayArea(day) != null) {
				if (markedNoteDaysOfWeek[day]) {
					markNote = context.getResources().getDrawable(R.drawable.ic_attach_file_black_18dp);
					markNoteShadow = context.getResources().getDrawable(R.drawable.ic_attach_file_white_18dp);

					Rect dayTopArea = new Rect(touchableAreas.getDayArea(day).left, 0, touchableAreas.getDayArea(day).right, tMarginTop);
					// A note takes the left corner unless an exam is there, then the right corner
					// unless an exercise is there, and otherwise the centre.
					if (!markedExamDaysOfWeek[day])
						markNote.setBounds(new Rect(dayTopArea.left + offs, dayTopArea.bottom - noteMarkSize - offs, dayTopArea.left + offs + noteMarkSize, dayTopArea.bottom - offs));
					else if (!markedExerciseDaysOfWeek[day])
						markNote.setBounds(new Rect(dayTopArea.right - noteMarkSize - offs, dayTopArea.bottom - noteMarkSize - offs, dayTopArea.right - offs, dayTopArea.bottom - offs));
					else
						markNote.setBounds(new Rect(dayTopArea.centerX() - noteMarkSize / 2, dayTopArea.bottom - noteMarkSize - offs, dayTopArea.centerX() + noteMarkSize / 2, dayTopArea.bottom - offs));
					markNoteShadow.setBounds(markNote.getBounds());
					canvasElementsDrawables.add(new CanvasElement(markNoteShadow));
					canvasElementsDrawables.add(new CanvasElement(markNote));
				}
			}
		}
		paint.setTypeface(roboFontBold);
		paint.setAlpha(255);
		paint.setTextSize(textSizeBig);
		paint.setColor(0xff000000);

		// holidaysOfWeek is indexed by day of week while header areas are indexed by column, hence
		// the conversion.
		for (int dayOfWeek = 0; dayOfWeek < 7; dayOfWeek++) {
			int day = dayIndexFromDayOfWeek(dayOfWeek);
			if (holidaysOfWeek[dayOfWeek] && touchableAreas.getDayArea(day) != null) {
				Rect dayColumnArea = new Rect(touchableAreas.getDayArea(day).left, tMarginTop, touchableAreas.getDayArea(day).right, h - tMarginBottom);

				// draw a sign for the whole day
				NinePatchDrawable holidayBackground = (NinePatchDrawable) context.getResources().getDrawable(DesignConstants.DESIGN_DRAWABLE_HOLIDAY[settings_selectedDesign]);
				// The holiday nine-patch is inset by a tenth of the column width on each side.
				int holidayOffs = dayColumnArea.width() / 10;
				holidayBackground.setBounds(dayColumnArea.left + holidayOffs, dayColumnArea.top + holidayOffs, dayColumnArea.right - holidayOffs, dayColumnArea.bottom - holidayOffs);
				canvasElementsDrawables.add(new CanvasElement(holidayBackground));

				paint2.setColor(settings_textColor);
				if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK)
					paint2.setColor(settings_timeColor);
				String holidayDescription = holidaysOfWeekLabels[dayOfWeek];
				if (holidayDescription == null)
					holidayDescription = "";
				// The label runs vertically, so it is cropped to the column height minus four
				// insets.
				holidayDescription = cropText(holidayDescription, dayColumnArea.bottom - dayColumnArea.top - holidayOffs * 4, paint2);
				Rect bounds = new Rect();
				paint.getTextBounds(holidayDescription, 0, holidayDescription.length(), bounds);

				// Vertical path through the column centre, shifted left by a third of the text
				// height, queued with the text.
				Path verticalPath = new Path();
				verticalPath.setLastPoint((dayColumnArea.left + dayColumnArea.right) / 2 - bounds.height() / 3, dayColumnArea.top + holidayOffs * 2);
				verticalPath.lineTo((dayColumnArea.left + dayColumnArea.right) / 2 - bounds.height() / 3, dayColumnArea.bottom - holidayOffs * 2);

				paint2.setTextAlign(Paint.Align.CENTER);
				canvasElementsText.add(new CanvasElement(holidayDescription, centerTextHorizontal(holidayDescription, dayColumnArea.left + holidayOffs, dayColumnArea.right - holidayOffs, paint2), centerTextVertical(holidayDescription, dayColumnArea.top + holidayOffs, dayColumnArea.bottom - holidayOffs, paint2), paint2, verticalPath));
				paint2.setTextAlign(Paint.Align.LEFT);
			}
		}

		// Current-time arrows appear only for the current week outside widgets; screenshot mode
		// already returned above.
		if (showingCurrentWeek && !widgetMode) {
			rectanglePen.setColor(settings_timeColor);
			Calendar currentCalendar = Calendar.getInstance();
			int yOfCurrentTime = getYByTime(currentCalendar.get(Calendar.HOUR_OF_DAY), currentCalendar.get(Calendar.MINUTE));
			int currentDay = ((currentCalendar.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			int dayIndex = dayIndexFromDayOfWeek(currentDay);

			// if there is a holiday, do not draw the currenttime arrows at all
			if (!holidaysOfWeek[currentDay])
				if (showingCurrentWeek && touchableAreas.getDayArea(dayIndex) != null) {
					// Two arrows at the edges of today's column mark the current time, only when
					// it lies inside the drawn range and today is visible.
					if (yOfCurrentTime < h - tMarginBottom && yOfCurrentTime > tMarginTop) {
						Drawable timeLine = context.getResources().getDrawable(R.drawable.day_arrow_right).mutate();
						int arrowSizeWidth = timeLine.getMinimumWidth();
						int arrowSizeHeight = timeLine.getMinimumHeight();
						timeLine.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
						timeLine.setBounds(new Rect(touchableAreas.getDayArea(dayIndex).left, yOfCurrentTime - arrowSizeHeight / 2, touchableAreas.getDayArea(dayIndex).left + arrowSizeWidth, arrowSizeHeight / 2 + yOfCurrentTime));
						canvasElementsDrawables.add(new CanvasElement(timeLine));

						timeLine = context.getResources().getDrawable(R.drawable.day_arrow_left).mutate();
						timeLine.setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);
						timeLine.setBounds(new Rect(touchableAreas.getDayArea(dayIndex).right - arrowSizeWidth, yOfCurrentTime - arrowSizeHeight / 2, touchableAreas.getDayArea(dayIndex).right, arrowSizeHeight / 2 + yOfCurrentTime));
						canvasElementsDrawables.add(new CanvasElement(timeLine));
					}
				}
		}
	}

	/**
	 * Draws an analogue clock centred in the top-left corner cell. The circle's radius is 30
	 * percent of the header height; the hour hand is 0.45 r and the minute hand 0.7 r, each with a
	 * 0.2 r tail past the centre.
	 */
	private void drawClock(Context context) {
		strokePaint.setColor(settings_timeColor);

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		// At densityDpi 120 the stroke thins to 1 pixel; the end of the method sets it back to 2,
		// since strokePaint is shared.
		if (metrics.densityDpi == 120) {
			strokePaint.setStrokeWidth(1.0f);
		}

		int r = (int) (0.3f * (tMarginTop - tMarginOffsetTop));
		int y = (tMarginTop - tMarginOffsetTop) / 2 + tMarginOffsetTop;
		int x = (tMarginLeft - tMarginOffsetLeft) / 2 + tMarginOffsetLeft;
		canvasElementsDrawables.add(new CanvasElement(x, y, r, strokePaint));

		Calendar calendar = Calendar.getInstance();
		float min = calendar.get(Calendar.MINUTE);
		// Calendar.HOUR is 0..11, and minutes are added as a fraction so the hour hand moves
		// between hours; 3:30 gives 3.5.
		float hour = (calendar.get(Calendar.HOUR)) + min / 60f;

		// The hour hand uses the text colour except in the desk design; the minute hand uses the
		// time colour.
		if (settings_selectedDesign != DesignConstants.DESIGN_ID_DESK)
			strokePaint.setColor(settings_textColor);
		// Subtracting 90 degrees makes 0 point up: 3.5 hours is 105 - 90 = 15 degrees, slightly
		// below the right-hand direction since y grows downward.
		canvasElementsDrawables.add(new CanvasElement((int) (x - r * 0.2f * Math.cos(Math.toRadians(hour / 12f * 360f - 90))), (int) (y - r * 0.2f * Math.sin(Math.toRadians(hour / 12f * 360f - 90))), (int) (x + r * 0.45f * Math.cos(Math.toRadians(hour / 12f * 360f - 90))), (int) (y + r * 0.45f * Math.sin(Math.toRadians(hour / 12f * 360f - 90))), strokePaint, true));

		strokePaint.setColor(settings_timeColor);
		canvasElementsDrawables.add(new CanvasElement((int) (x - r * 0.2f * Math.cos(Math.toRadians(min / 60f * 360f - 90))), (int) (y - r * 0.2f * Math.sin(Math.toRadians(min / 60f * 360f - 90))), (int) (x + r * 0.7f * Math.cos(Math.toRadians(min / 60f * 360f - 90))), (int) (y + r * 0.7f * Math.sin(Math.toRadians(min / 60f * 360f - 90))), strokePaint, true));
		strokePaint.setStrokeWidth(2.0f);
	}

	public TouchableAreas getTouchableAreas(Context context) {
		if (!initialized)
			createViewFromArguments(context);
		return touchableAreas;
	}

	public float getVerticalDayPostion(Context context) {
		if (!initialized)
			createViewFromArguments(context);
		return tMarginTop;
	}

	/**
	 * Returns a new drawer over the current lists on each call; when init calls it, initialized is
	 * already true, so nothing is rebuilt.
	 */
	public WeekViewDrawer getView(Context context) {
		if (!initialized) {
			createViewFromArguments(context);
		}
		return new WeekViewDrawer(context, canvasElementsText, canvasElementsTable, canvasElementsDrawables, holidaysOfWeek);
	}

	/**
	 * Builds from the fragment arguments with the inflater's context, which does work only on the
	 * first call, and wraps the element lists in a new drawer view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		createViewFromArguments(inflater.getContext());
		return new WeekViewDrawer(inflater.getContext(), canvasElementsText, canvasElementsTable, canvasElementsDrawables, holidaysOfWeek);
	}

	/**
	 * Feeds the bundle from newInstance into readParameters with no widget config; getArguments
	 * must be set, which newInstance ensures.
	 */
	private void createViewFromArguments(Context context) {
		readParameters(context, getArguments().getInt("EXTRA_WEEKVIEWWEEK_MODE"), getArguments().getLong("EXTRA_WEEKVIEWWEEK_STARTTIME"), getArguments().getLong("EXTRA_WEEKVIEWWEEK_ENDTIME"), getArguments().getInt("EXTRA_WEEKVIEWWEEK_WIDTH"), getArguments().getInt("EXTRA_WEEKVIEWWEEK_HEIGHT"), null);
	}

	/**
	 * Fills the four marker lists and the holiday arrays for the week. A row tied to a subject
	 * drawn this week adds that subject id. Any other row, including one with subject id -1, adds
	 * its negated time, which createLayer turns into a day-header marker. It must run after the
	 * day lists are filled, because weekContainsSubjectID scans them.
	 */
	private void fetchDataForLayer(Context context) {

		DbAdapter dataBase = new DbAdapter(context, timetableToUse);
		dataBase.openReadable();

		// check for exercises this week
		Cursor cursor = dataBase.fetchExercisesOfWeek(weekStartTime, weekEndTime);
		if (cursor != null) {
			if (cursor.isFirst()) {
				do {
					long subjectID = cursor.getLong(cursor.getColumnIndex("FOREIGN_KEY_EX_SUB"));
					if (subjectID != -1 && weekContainsSubjectID(subjectID)) {
						subjectWithExercises.add(subjectID);
					} else {
						long exerciseTime = cursor.getLong(cursor.getColumnIndex("KEY_EX_TIME"));
						subjectWithExercises.add(-exerciseTime);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// check for exams this week
		cursor = dataBase.fetchExamsOfWeek(weekStartTime, weekEndTime);
		if (cursor != null) {
			if (cursor.isFirst()) {
				do {
					long subjectID = cursor.getLong(cursor.getColumnIndex("KEY_EXAMS_SUB_ID"));
					if (subjectID != -1 && weekContainsSubjectID(subjectID)) {
						subjectsWithExams.add(subjectID);
					} else {
						long examTime = cursor.getLong(cursor.getColumnIndex("KEY_EXAMS_TIME"));
						subjectsWithExams.add(-examTime);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// check for notes this week
		cursor = dataBase.fetchAllNotesInTimespan(weekStartTime, weekEndTime);
		if (cursor != null) {
			if (cursor.isFirst()) {
				do {
					long subjectID = cursor.getLong(cursor.getColumnIndex("FOREIGN_KEY_NOTES_SUB"));
					if (subjectID != -1 && weekContainsSubjectID(subjectID)) {
						subjectsWithNotes.add(subjectID);
					} else {
						long noteTime = cursor.getLong(cursor.getColumnIndex("KEY_NOTES_TIME"));
						subjectsWithNotes.add(-noteTime);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// check for notifications this week
		cursor = dataBase.fetchAllNotificationsInTimespan(0, weekStartTime, weekEndTime);
		if (cursor != null) {
			if (cursor.isFirst()) {
				do {
					long subjectID = cursor.getLong(cursor.getColumnIndex("KEY_NOTIFICATIONS_EVENT_ID"));
					if (subjectID != -1 && weekContainsSubjectID(subjectID)) {
						subjectsWithNotifications.add(subjectID);
					} else {
						long notificationTime = cursor.getLong(cursor.getColumnIndex("KEY_NOTIFICATIONS_EVENT_TIME"));
						subjectsWithNotifications.add(-notificationTime);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// check for holidays this week

		cursor = dataBase.fetchHolidaysInTimespan(weekStartTime, weekEndTime);

		// The flags are reset, then each holiday's range is merged in; the array CalendarUtils
		// returns replaces the field.
		for (int i = 0; i < holidaysOfWeek.length; i++) {
			holidaysOfWeek[i] = false;
		}
		if (cursor != null) {
			if (cursor.isFirst()) {
				do {
					holidaysOfWeek = CalendarUtils.matchHolidaysToWeek(holidaysOfWeek, cursor.getLong(cursor.getColumnIndex("KEY_HOLIDAY_TIME")), cursor.getLong(cursor.getColumnIndex("KEY_HOLIDAY_END_TIME")), weekStartTime, weekEndTime, holidaysOfWeekLabels, cursor.getString(cursor.getColumnIndex("KEY_HOLIDAY_DESCRIPTION")));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		dataBase.close();
	}

	/**
	 * Linear scan over all seven day lists for a subject with this id.
	 */
	private boolean weekContainsSubjectID(long subID) {
		for (ArrayList<SubjectOnCanvas> lst : dayList) {
			if (lst.isEmpty())
				continue;
			for (SubjectOnCanvas se : lst) {
				if (se.getSubject().getID() == subID)
					return true;
			}
		}
		return false;
	}

	/**
	 * Builds lazily if needed, then returns the week's start time.
	 */
	public long getWeekStartTime(Context context) {
		if (!initialized)
			createViewFromArguments(context);
		return weekStartTime;
	}

}
