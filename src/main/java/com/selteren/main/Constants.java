package com.selteren.main;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holder of app-wide constants. Time spans are longs in milliseconds: one day is 24 × 60 × 60 ×
 * 1000 = 86,400,000, one week is seven days = 604,800,000, and half a week is 3.5 days =
 * 302,400,000. The day constants run from MONDAY = 0 to SUNDAY = 6, unlike java.util.Calendar,
 * which uses SUNDAY = 1 to SATURDAY = 7. The subject repeat codes 0 to 7 are distinct, with
 * WEEK_STRAIGHT = 6 declared after WEEK_ODD = 7. The SimpleDateFormat instances are shared and
 * take the default locale once, when the class loads. SimpleDateFormat is not thread-safe, so
 * concurrent use needs external synchronization.
 */
public final class Constants {

    /**
     * Private, so the class cannot be instantiated.
     */
    private Constants() {
        // Throwing also stops instantiation through reflection.
        throw new AssertionError();
    }

    /**
     * For using the interval of one week
     */
    public static final long MILLISEC_PER_WEEK = 604800000L;

    /**
     * For using the interval of half a week
     */
    public static final long MILLISEC_PER_HALF_WEEK = 302400000L;

    /**
     * For using the interval of one day
     */
    public static final long MILLISEC_PER_DAY = 86400000L;

    /**
     * For using the interval of half a day
     */
    public static final long MILLISEC_PER_HALF_DAY = 43200000L;

    /**
     * For using the interval of one hour
     */
    public static final long MILLISEC_PER_HOUR = 3600000L;

    /**
     * For using the interval of one minute
     */
    public static final long MILLISEC_PER_MINUTE = 60000L;

    /**
     * Colors that the user can choose from to customize it's designs. each color has a valid transparency value
     */
    public static final int[] COLORFIELDS = {Color.parseColor("#000000"), Color.parseColor("#808080"),
            Color.parseColor("#c0c0c0"), Color.parseColor("#ffffff"), Color.parseColor("#008000"),
            Color.parseColor("#00FF00"), Color.parseColor("#808000"), Color.parseColor("#FFFF00"),
            Color.parseColor("#000080"), Color.parseColor("#0000FF"), Color.parseColor("#008080"),
            Color.parseColor("#00FFFF"), Color.parseColor("#800000"), Color.parseColor("#FF0000"),
            Color.parseColor("#800080"), Color.parseColor("#FF00FF")};

    /**
     * Colors are packed ARGB ints, and a top byte of FF makes these fully opaque. COLORFIELDS
     * entries parse the same way, e.g. "#808080" becomes 0xFF808080.
     */
    public static final int PRIMARY_COLOR_LIGHT = 0xFFEF5350;
    public static final int PRIMARY_COLOR_DARK = 0xFFCC0000;
    public static final int COLOR_DARK_GREY = 0xFF303030;
    public static final int COLOR_VERY_DARK_GREY = 0xFF151515;
    public static final int GREY_ANDROID = 0xFFa0a0a0;
    /**
     * The alpha byte 0x25 is 37 of 255, so this is black at about 15 % opacity over the content
     * below.
     */
    public static final int POPUP_BACKGROUND = 0x25000000;

    /**
     * Font size of the rim
     */
    public static final int RIMFONTSIZE = 10;

    /**
     * Padding around icons
     */
    public static final int ICONPADDING = 8;

    /**
     * Radius for checking clicks in canvas's
     */
    public static final int CLICKRADIUS = 25;

    /**
     * Time in milliseconds, after which a click counts as a long click
     */
    public static final int LONGCLICKTHRESHOLD = 500;

    /**
     * Constant for weeks, that aren't part of a week cycle and therefore occur every week
     */
    public static final int WEEK_ALL = 0;

    /**
     * Constant for the A week in a week cycle
     */
    public static final int WEEK_A = 1;

    /**
     * Constant for the B week in a week cycle
     */
    public static final int WEEK_B = 2;

    /**
     * Constant for the A and B week occurrence in the week cycle of the subject details
     */
    public static final String WEEKCYCLE_OCCURRENCE = "o";

    /**
     * Constant for the A and B not occurring week in the week cycle of the subject details
     */
    public static final String WEEKCYCLE_NO_OCCURRENCE = "-";

    /**
     * Constant for the display mode where the subject occurs every week
     */
    public static final int SUBJECT_REPEAT_WEEKLY = 0;

    /**
     * Constant for the display mode where the subject occur once at exactly one date
     */
    public static final int SUBJECT_REPEAT_ONCE = 1;

    /**
     * Constant for the display mode where the subject occur at A weeks
     */
    public static final int SUBJECT_REPEAT_WEEK_A = 2;

    /**
     * Constant for the display mode where the subject occur at B weeks
     */
    public static final int SUBJECT_REPEAT_WEEK_B = 3;

    /**
     * Constant for the display mode where the subject occur every X weeks
     */
    public static final int SUBJECT_REPEAT_EVERY_X_WEEKS = 4;

    /**
     * Constant for the display mode where the subject occur at irregular days specified in list
     */
    public static final int SUBJECT_REPEAT_IRREGULARLY = 5;

    /**
     * Constant for the display mode, where the subject occurs every odd week
     */
    public static final int SUBJECT_REPEAT_WEEK_ODD = 7;

    /**
     * Constant for the display mode, where the subject occurs every straight week
     */
    public static final int SUBJECT_REPEAT_WEEK_STRAIGHT = 6;

    /**
     * Constant for repetitive notifications
     */
    public static final int NOTIFICATION_MODE_ALWAYS = 1;

    /**
     * Constant for one-time notifications
     */
    public static final int NOTIFICATION_MODE_ONCE = 0;

    /**
     * Constant for notifications of subjects
     */
    public static final int NOTIFICATION_TYPE_SUBJECT = 0;

    /**
     * Constant for notifications of examinations
     */
    public static final int NOTIFICATION_TYPE_EXAM = 1;

    /**
     * Constant for notifications of exercises
     */
    public static final int NOTIFICATION_TYPE_EXERCISE = 2;

    /**
     * if period is not cancelled
     */
    public static final int CANCELLATION_TYPE_NONE = 0;

    /**
     * if period is presented strikethrough
     */
    public static final int CANCELLATION_TYPE_VISIBLE = 1;

    /**
     * if period just disappears
     */
    public static final int CANCELLATION_TYPE_GONE = 2;

    /**
     * Name of the App Package
     */
    public static final String APP_PNAME = "com.selteren";

    /**
     * BELOW: CONSTANTS OF {@link CommonEditFragment}
     */
    public static final int BUTTON_ADD = 0;
    /**
     * Button codes 0 to 7 are unique only within this group. Other groups reuse the same numbers,
     * e.g. BUTTON_BACK and STATE_DONE are both 1, so compare a value only against its own group.
     */
    public static final int BUTTON_BACK = 1;
    public static final int BUTTON_SAVE = 2;
    public static final int BUTTON_CANCEL = 3;
    public static final int BUTTON_DELETE = 4;
    public static final int BUTTON_EDIT = 5;
    public static final int BUTTON_COPY = 6;
    public static final int BUTTON_NEXT = 7;

    /**
     * Edit states: a new item with or without a subject, or editing an existing item with or
     * without one. The values overlap with STATE_DONE and STATE_NOTDONE below.
     */
    public static final int STATE_NEW_ITEM_ALL = 0;
    public static final int STATE_NEW_ITEM_SUBJECT = 1;
    public static final int STATE_EDIT_ITEM = 2;
    public static final int STATE_EDIT_ITEM_SUBJECT = 3;

    /**
     * Done flags as ints. Their numbers equal some edit states above, but they are not
     * interchangeable with them.
     */
    public static final int STATE_DONE = 1;
    public static final int STATE_NOTDONE = 0;

    /**
     * Int constant for Monday
     */
    public static final int MONDAY = 0;

    /**
     * Int constant for Tuesday
     */
    public static final int TUESDAY = 1;

    /**
     * Int constant for Wednesday
     */
    public static final int WEDNESDAY = 2;

    /**
     * Int constant for Thursday
     */
    public static final int THURSDAY = 3;

    /**
     * Int constant for Friday
     */
    public static final int FRIDAY = 4;

    /**
     * Int constant for Saturday
     */
    public static final int SATURDAY = 5;

    /**
     * Int constant for Sunday
     */
    public static final int SUNDAY = 6;

    /**
     * Constant for not available values of type long
     */
    public static final long NOT_AVAILABLE_LONG = -1;

    /**
     * Constant for not available values of type int
     */
    public static final int NOT_AVAILABLE = -1;

    /**
     * Constants for the {@link android.content.SharedPreferences} Editor
     */
    public static final int MUTE_OFF = 0;
    /**
     * Three mute modes, 0 to 2. Any persisted values keep these numbers, so renumbering would
     * change what saved settings mean.
     */
    public static final int MUTE_SILENT = 1;
    public static final int MUTE_VIBRATE = 2;
    /**
     * Font size constants for the {@link android.content.SharedPreferences} Editor.
     */
    public static final int FONTSIZE_SMALL = 0;
    /**
     * Font size codes 0 to 2, ordered from small to large.
     */
    public static final int FONTSIZE_NORMAL = 1;
    public static final int FONTSIZE_LARGE = 2;

    /**
     * Integer extra used for results.
     */
    public static final String EXTRA_RESULT = "EXTRA_RESULT";

    /**
     * Integer extra used an integer constants
     */
    public static final String EXTRA_DESIGN = "EXTRA_DESIGN",
            EXTRA_SPINNER_POSITION = "EXTRA_SPINNER_POSITION",
            EXTRA_MUTE = "EXTRA_MUTE";

    /**
     * Long extra used for times
     */
    public static final String
            EXTRA_ID = "EXTRA_ID",
            EXTRA_TIME = "EXTRA_TIME";

    /**
     * Constants used for "result".
     */
    public static final int
            RESULT_RESTART_APP = 5,
            RESULT_DATA_CHANGED = 6;

    /**
     * boolean Extra constants
     */
    public static final String
            EXTRA_WEEK_INVERSED = "EXTRA_WEEK_INVERSED",
            EXTRA_24_HOURS_VIEW = "EXTRA_24_HOURS_VIEW",
            EXTRA_JUMP_TO_DAYVIEW = "EXTRA_JUMP_TO_DAYVIEW",
            EXTRA_WIDGET_CONTENT = "EXTRA_WIDGET_CONTENT",
            EXTRA_WEEKVIEWWEEK_MODE = "EXTRA_WEEKVIEWWEEK_MODE",
            EXTRA_STOP = "EXTRA_STOP";

    /**
     * Extra constants for subjects
     */
    public static final String
            EXTRA_DAY = "EXTRA_DAY",
            EXTRA_TYPE = "EXTRA_TYPE",
            EXTRA_SUBJECT_NAME = "EXTRA_SUBJECT_NAME",
            EXTRA_SUBJECT_ID = "EXTRA_SUBJECT_ID";

    /**
     * Extra constants for designs and timetables
     */
    public static final String
            EXTRA_SELECTED_DESIGN = "EXTRA_SELECTED_DESIGN",
            EXTRA_TIMETABLE_ID = "EXTRA_TIMETABLE_ID";

    /**
     * Info dialog constants
     */
    public static final String
            EXTRA_TITLE = "EXTRA_TITLE",
            EXTRA_STATE = "EXTRA_STATE";

    /**
     * BELOW: CONSTANTS OF {@link FileExplorerActivity}
     */
    public static final String EXTRA_FILEEXPLORER_MODE = "EXTRA_FILEEXPLORER_MODE";
    /**
     * Intent extra keys are matched as strings, so sender and receiver must both use these
     * constants.
     */
    public static final String EXTRA_FILENAME = "EXTRA_FILENAME";

    /**
     * BELOW: CONSTANTS OF {@link EditWeekViewFragment}
     */
    public static final String
            EXTRA_WEEKVIEWWEEK_HEIGHT = "EXTRA_WEEKVIEWWEEK_HEIGHT",
            EXTRA_WEEKVIEWWEEK_WIDTH = "EXTRA_WEEKVIEWWEEK_WIDTH",
            EXTRA_WEEKVIEWWEEK_STARTTIME = "EXTRA_WEEKVIEWWEEK_STARTTIME",
            EXTRA_WEEKVIEWWEEK_ENDTIME = "EXTRA_WEEKVIEWWEEK_ENDTIME",
            EXTRA_DAYVIEWCHILD = "EXTRA_DAYVIEWCHILD";

    /**
     * BELOW: CONSTANTS OF PREFERENCES
     */
    public static final String
            EXTRA_FONTSIZE = "EXTRA_FONTSIZE",
            EXTRA_STARTTIME = "EXTRA_STARTTIME",
            EXTRA_STARTHOURS = "EXTRA_STARTHOURS",
            EXTRA_STARTMINUTES = "EXTRA_STARTMINUTES",
            EXTRA_ENDTIME = "EXTRA_ENDTIME",
            EXTRA_ENDHOURS = "EXTRA_ENDHOURS",
            EXTRA_ENDMINUTES = "EXTRA_ENDMINUTES",
            EXTRA_COPY = "EXTRA_COPY";

    /**
     * BELOW: CONSTANTS OF NOTIFICATION-HANDLING
     */
    public static final String
            _ACTION_FIRE_NOTIFICATION = "_ACTION_FIRE_NOTIFICATION";

    /**
     * SimpleDateFormat "HH:mm (dd MMM yyyy)"
     */
    public static final SimpleDateFormat DATEFORMAT_DATE_AND_TIME = new SimpleDateFormat("HH:mm (dd MMM yyyy)", Locale.getDefault());
    /**
     * SimpleDateFormat "dd MMM yyyy"
     */
    public static final SimpleDateFormat DATEFORMAT_DD_MMM_YYYY = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * SimpleDateFormat "dd MMM"
     */
    public static final SimpleDateFormat DATEFORMAT_DD_MMM = new SimpleDateFormat("dd MMM", Locale.getDefault());
    /**
     * SimpleDateFormat "dd"
     */
    public static final SimpleDateFormat DATEFORMAT_DD = new SimpleDateFormat("dd", Locale.getDefault());

    /**
     * Contact address and URLs of the upload server
     */
    public static final String EMAIL = "contact@mail.example", SERVER_UPLOAD_SCRIPT_PATH = "http://www.upload-host.example/upload.php", SERVER_UPLOAD_DIRECTORY = "http://www.upload-host.example/uploads/";

    /**
     * constant for "no iCalendar in file"
     */
    public static long NO_ICALENDAR = Long.MIN_VALUE;

    /**
     * To limit the scroll view for bigger displays.
     */
    public static final int MAX_VIEW_WIDTH_IN_DP = 400;

    /**
     * Tablet font size
     */
    public static final int TABLET_FONTSIZE = 25;

}
