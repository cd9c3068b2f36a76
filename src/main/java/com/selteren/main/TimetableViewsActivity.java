/*
 * Shared base for the week and day timetable screens. It builds the navigation drawer, the action
 * bar menu and full-screen popup menus. Every drawer entry, toolbar item and popup button becomes
 * an integer action code, and onMenuItemSelectedEvent routes each code to another activity, a
 * dialog, or a DbAdapter write to subjects, notifications, cancellations, free days or timetables.
 * showItemsPopup records the subject, mode and time it was opened for, and the popup click
 * handlers read them back later. Subclasses supply the view-specific hooks and must call
 * initializeDrawer while creating, because the lifecycle callbacks use the drawer toggle.
 */
package com.selteren.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import com.selteren.events.TimetableSelection;
import com.selteren.model.CancellationObject;
import com.selteren.model.NotificationObject;
import com.selteren.model.SubjectObject;
import com.selteren.model.TimetableObject;
import com.selteren.settings.Settings;
import com.selteren.tools.DbAdapter;
import com.selteren.tools.Tools;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.GeneralUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Abstract activity holding everything the week and day views share; the abstract hooks below are
 * where the two views differ.
 */
public abstract class TimetableViewsActivity extends TimetableActivity implements PopupItems.PopupListener {

	protected static final String TAG = "* WeekView/DayView *";
	
    /**
     * Request codes passed to startActivityForResult, one per launched screen; their values are
     * separate from the CLICK_ action codes below.
     */
    protected static final int CLASS_NEW_SUBJECT = 1;
	protected static final int CLASS_EXERCISES = 2;
	protected static final int CLASS_EXAMS = 3;
	protected static final int CLASS_NOTES = 4;
	protected static final int CLASS_WEEKVIEW = 5;
	protected static final int CLASS_DAYVIEW = 6;
	protected static final int CLASS_TOOLS = 7;
	protected static final int CLASS_SETTINGS = 8;
	protected static final int CLASS_FREEDAYS = 9;
	protected static final int CLASS_INFO = 10;
	protected static final int CLASS_CANCELLATIONS = 21;
	protected static final int CLASS_TIMETABLES = 23;
	
	/**
	 * Milliseconds between closing the drawer and running the action the user tapped in it.
	 */
	private static final int NAVDRAWER_LAUNCH_DELAY = 250;
	
    /**
     * Action codes handled by the switch in onMenuItemSelectedEvent; the drawer, toolbar and popup
     * handlers all reduce a click to one of these.
     */
    public static final int CLICK_DAYVIEW = 1;
	public static final int CLICK_TOOLS = 2;
	public static final int CLICK_SETTINGS = 3;
	public static final int CLICK_FREEDAYS = 4;
	public static final int CLICK_INFO = 5;
	public static final int CLICK_OPEN_EXERCISES = 6;
	public static final int CLICK_OPEN_EXAMS = 7;
	public static final int CLICK_OPEN_NOTES = 8;
	public static final int CLICK_OPEN_EXERCISES_ALL = 9;
	public static final int CLICK_OPEN_EXAMS_ALL = 10;
	public static final int CLICK_OPEN_NOTES_ALL = 11;
	public static final int CLICK_SUBJECT_EDIT = 12;
	public static final int CLICK_SUBJECT_COPY = 13;
	public static final int CLICK_SUBJECT_DELETE = 14;
	public static final int CLICK_ADD_SUBJECT = 15;
	public static final int CLICK_ADD_EXERCISE = 16;
	public static final int CLICK_ADD_EXAM = 17;
	public static final int CLICK_ADD_NOTE = 18;
	public static final int CLICK_POPUP = 19;
    public static final int CLICK_SUBJECT_CANCEL = 20;
    public static final int CLICK_CANCELLATIONS = 22;
    public static final int CLICK_TIMETABLES = 24;
    public static final int CLICK_SUBJECT_ALARM = 25;
    public static final int CLICK_DAY_FREE_DAY = 26;
    public static final int CLICK_OPEN_EXERCISES_DAY = 27;
    public static final int CLICK_OPEN_EXAMS_DAY = 28;
    public static final int CLICK_OPEN_NOTES_DAY = 29;
    public static final int CLICK_WEEKVIEW = 30;
	
	/**
	 * Popup holding the menu items, shown on top of popupBackgroundLayer; null whenever no popup
	 * is shown.
	 */
	protected PopupWindow popupWindow;
    protected PopupWindow popupBackgroundLayer;
	/**
	 * Day the last day-level popup refers to; set by subclasses and read when the user toggles
	 * that day as a free day.
	 */
	protected int clickedDay;
    /**
     * Subject the current or last popup was opened for. Dismissing the popup does not clear it, so
     * the edit, copy, delete, cancel and alarm actions still find it after onMenuItemSelectedEvent
     * has closed the popup.
     */
    private SubjectObject subjectDisplayedInPopup;
	/**
	 * Popup mode last passed to showItemsPopup; the open-exercises/exams/notes handlers choose
	 * subject, all-items or day scope from it.
	 */
	private int currentPopupMode;
	/**
	 * Time of day the last popup referred to, or -1; used as the day filter in popup mode 3.
	 */
	private long currentPopupTime;
	/**
	 * Week shown on screen; every week-relative time sent to other screens or written to the
	 * database derives from it.
	 */
	protected WeekCalendar displayedWeek = new WeekCalendar();
	private Map map;
    /**
     * Timetable currently ticked in the selector dialog, held until the user confirms with OK.
     */
    private long selectedTimetableID = 0;
	protected boolean widgetUpdatePending = false;

    /**
     * Date fields of the free-days dialog currently being built; the update methods below write
     * into them, so they are only meaningful while that dialog exists.
     */
    private EditText freeDayStartDateEditText;
    private EditText freeDayEndDateEditText;

    /**
     * Middle-of-day timestamps of the chosen free-day range; the update methods keep start no
     * later than end.
     */
    private long selectedStartTimeOfFreeDay;
    private long selectedEndTimeOfFreeDays;

    /**
     * Drawer and its toggle; drawerToggle is used by onPostCreate, onConfigurationChanged and
     * onOptionsItemSelected, so it must exist before those run.
     */
    public DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Shows the active timetable name right away; updateTimetableLabel tolerates the label
        // view not being present yet.
        updateTimetableLabel();

        // Force the overflow menu even on devices with a hardware menu key.
        try {
            // Sets the private sHasPermanentMenuKey field through reflection so the action bar
            // keeps an overflow menu; any failure, such as the field not existing, is swallowed so
            // the activity still starts.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
	}

    /**
     * Sets up the navigation drawer, its design and the drawer toggle
     * that listens to the drawer's opening or closing.
     */
    protected void initializeDrawer() {

        // Subclasses must call this while creating, before onPostCreate syncs drawerToggle.
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Set drawer design
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
            // The dark design recolours the drawer background, its border and all seven divider
            // lines; other designs keep the layout's colours.
            DesignUtils.modifyDesign(drawerLayout, -1, settings_selectedDesign);
            drawerLayout.findViewById(R.id.weekview_drawer).setBackgroundColor(getResources().getColor(R.color.popup_title_dark));
            drawerLayout.findViewById(R.id.drawer_container).setBackgroundResource(R.drawable.xml_drawer_border);
            // Change divider colors
            drawerLayout.findViewById(R.id.divider_horizontal_1).setBackgroundColor(-13619152);
            drawerLayout.findViewById(R.id.divider_horizontal_2).setBackgroundColor(-13619152);
            drawerLayout.findViewById(R.id.divider_horizontal_3).setBackgroundColor(-13619152);
            drawerLayout.findViewById(R.id.divider_vertical_1).setBackgroundColor(-13619152);
            drawerLayout.findViewById(R.id.divider_vertical_2).setBackgroundColor(-13619152);
            drawerLayout.findViewById(R.id.divider_vertical_3).setBackgroundColor(-13619152);
            drawerLayout.findViewById(R.id.divider_vertical_4).setBackgroundColor(-13619152);
        }

        // mutate() gives each drawable its own state, so the colour filter applied next does not
        // spread to other views sharing the same drawable resource.
        drawerLayout.findViewById(R.id.iv_add_exercise).getBackground().mutate();
        drawerLayout.findViewById(R.id.iv_add_exercise).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        drawerLayout.findViewById(R.id.iv_add_exam).getBackground().mutate();
        drawerLayout.findViewById(R.id.iv_add_exam).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        drawerLayout.findViewById(R.id.iv_add_note).getBackground().mutate();
        drawerLayout.findViewById(R.id.iv_add_note).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_new_timetable)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_new_timetable)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_manage_timetables)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_manage_timetables)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_add_subject)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_add_subject)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_settings)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_settings)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.container_drawer_dayview)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.container_drawer_dayview)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.container_drawer_weekview)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.container_drawer_weekview)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_free_days)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_free_days)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_cancellations)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_cancellations)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_tools)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_tools)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_info)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_info)).getCompoundDrawables()[0].setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_exercises)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_exercises)).getCompoundDrawables()[0].setColorFilter(-3407872, PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_exams)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_exams)).getCompoundDrawables()[0].setColorFilter(-3407872, PorterDuff.Mode.SRC_ATOP);
        ((TextView) drawerLayout.findViewById(R.id.tv_notes)).getCompoundDrawables()[0].mutate();
        ((TextView) drawerLayout.findViewById(R.id.tv_notes)).getCompoundDrawables()[0].setColorFilter(-3407872, PorterDuff.Mode.SRC_ATOP);

        // Both string resource ids are 0, so the toggle gets no accessibility descriptions; the
        // overrides swap the action bar title between timetable and menu.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(R.string.timetable);
                // true means the drawer always reopens on the main menu, even if it was left
                // showing the timetable list.
                toggleDrawerView(true);
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.menu);
            }
        };

        // Set the drawer toggle as the DrawerListener
        drawerLayout.setDrawerListener(drawerToggle);

        // Enables the home button, which drawerToggle.onOptionsItemSelected intercepts to open and
        // close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.timetable);

        // Set text to timetable spinner button
        DbAdapter readableDataBase = new DbAdapter(this);
        // Reads the active timetable's name once for the drawer button; a missing timetable shows
        // n/a instead of leaving the button blank.
        readableDataBase.openReadable();
        String nameOfCurrentTimetable = readableDataBase.getTimetableName(settings_currentDatabase);
        readableDataBase.close();
        if (nameOfCurrentTimetable == null) {
            nameOfCurrentTimetable = "n/a";
        }
        ((TextView) findViewById(R.id.textbutton_active_timetable)).setText(nameOfCurrentTimetable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button first; only other items reach the switch.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_popup:
                onMenuItemSelectedEvent(CLICK_POPUP);
                break;
            case R.id.action_add_subject:
                onMenuItemSelectedEvent(CLICK_ADD_SUBJECT);
                break;
            case R.id.action_add_exercise:
                onMenuItemSelectedEvent(CLICK_ADD_EXERCISE);
                break;
            case R.id.action_add_exam:
                onMenuItemSelectedEvent(CLICK_ADD_EXAM);
                break;
            case R.id.action_add_note:
                onMenuItemSelectedEvent(CLICK_ADD_NOTE);
                break;
            default:
                // Unmatched item ids are forwarded unchanged as action codes; a value matching no
                // case in onMenuItemSelectedEvent does nothing. The method reports every item as
                // handled.
                onMenuItemSelectedEvent(item.getItemId());
                break;
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Called when a menu item is selected.
     */
    public void onMenuItemSelectedEvent(int item) {
        // Shortcut for actions that need no subject; the CLICK_OPEN_*_DAY codes must not come
        // through here because they read the subject argument.
        onMenuItemSelectedEvent(item, null);
    }

    /**
     * Used by the drawer buttons: the drawer starts closing at once and the action runs
     * NAVDRAWER_LAUNCH_DELAY (250 ms) later on the main thread, so the close is not cut short by
     * the new screen or dialog.
     */
    public void onMenuItemSelectedEventDelayed(final int item) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onMenuItemSelectedEvent(item, null);
            }
        }, NAVDRAWER_LAUNCH_DELAY);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Called when a menu item is selected, optionally for a given subject.
     */
    @Override
    public void onMenuItemSelectedEvent(int item, SubjectObject se) {
        // Subjects built without a short name get it from the database, since the launched screens
        // and dialog titles display it.
        if (se != null && se.getNameShort() == null) {
            se.setNameShort(getShortNameOf(se.getID()));
        }
        // Any open popup is closed before acting, but subjectDisplayedInPopup, currentPopupMode
        // and currentPopupTime stay set for the cases that read them.
        dismissPopupsAndActionbars();

        switch (item) {
            case CLICK_DAYVIEW:
                // Both view codes call the subclass's changeView; each subclass decides which view
                // it switches to.
                changeView();
                break;
            case CLICK_WEEKVIEW:
                changeView();
                break;
            case CLICK_TOOLS:
                Intent iTools = new Intent(this, Tools.class);
                // Tools receives the middle of the displayed week as its reference time.
                iTools.putExtra("EXTRA_TIME", displayedWeek.getWeekMiddleTimeInMillis(settings_firstDayOfWeek));
                startActivityForResult(iTools, CLASS_TOOLS);
                break;
            case CLICK_SETTINGS:
                Intent iOptions = new Intent(this, Settings.class);
                startActivityForResult(iOptions, CLASS_SETTINGS);
                break;
            case CLICK_FREEDAYS:
                Intent iFreeDays = new Intent(this, FreeDays.class);
                startActivityForResult(iFreeDays, CLASS_FREEDAYS);
                break;
            case CLICK_CANCELLATIONS:
                Intent iCancellations = new Intent(this, Cancellations.class);
                startActivityForResult(iCancellations, CLASS_CANCELLATIONS);
                break;
            case CLICK_INFO:
                Intent iInfo = new Intent(this, Info.class);
                startActivityForResult(iInfo, CLASS_INFO);
                break;
            case CLICK_OPEN_EXERCISES:
                // Subject-scoped lists use the subject and the displayed week; the ALL variants
                // pass no subject, no week and -1, so no filter extras are sent.
                startExercisesActivity(se, displayedWeek, -1);
                break;
            case CLICK_OPEN_EXAMS:
                startExamsActivity(se, displayedWeek, -1);
                break;
            case CLICK_OPEN_NOTES:
                startNotesActivity(se, displayedWeek, -1);
                break;
            case CLICK_OPEN_EXERCISES_ALL:
                startExercisesActivity(null, null, -1);
                break;
            case CLICK_OPEN_EXERCISES_DAY:
                // The DAY variants carry the day's time in the subject's start date field, as
                // built by the popup handlers for mode 3; se must not be null here.
                startExercisesActivity(null, null, se.getStartDate());
                break;
            case CLICK_OPEN_EXAMS_ALL:
                startExamsActivity(null, null, -1);
                break;
            case CLICK_OPEN_EXAMS_DAY:
                startExamsActivity(null, null, se.getStartDate());
                break;
            case CLICK_OPEN_NOTES_ALL:
                startNotesActivity(null, null, -1);
                break;
            case CLICK_OPEN_NOTES_DAY:
                startNotesActivity(null, null, se.getStartDate());
                break;
            case CLICK_SUBJECT_CANCEL:
                // The subject actions ignore se and use the subject the popup was opened for, so
                // they need a popup to have been shown first.
                cancelSubjectAlert(subjectDisplayedInPopup);
                break;
            case CLICK_SUBJECT_EDIT:
                startAppointmentSelectionDialog(subjectDisplayedInPopup.getID(), false);
                break;
            case CLICK_SUBJECT_DELETE:
                startAppointmentSelectionDialog(subjectDisplayedInPopup.getID(), true);
                break;
            case CLICK_SUBJECT_COPY:
                editCopyOfSubject(subjectDisplayedInPopup);
                break;
            case CLICK_SUBJECT_ALARM:
                notificationsAlert(subjectDisplayedInPopup);
                break;
            case CLICK_DAY_FREE_DAY:
                // clickedDay is the day index the subclass stored when the day popup was opened.
                switchHolidayRequest(clickedDay);
                break;
            case CLICK_ADD_SUBJECT:
                addSubject();
                break;
            case CLICK_ADD_EXERCISE:
                // The add actions pass se, which may be null; a null subject opens the editor
                // without a preset subject.
                addExercise(se, displayedWeek);
                break;
            case CLICK_ADD_EXAM:
                addExam(se, displayedWeek);
                break;
            case CLICK_ADD_NOTE:
                addNote(se, displayedWeek);
                break;
            case CLICK_TIMETABLES:
                Intent iTimetables = new Intent(this, TimetableSelection.class);
                startActivityForResult(iTimetables, CLASS_TIMETABLES);
                break;
            case CLICK_POPUP:
                // Popup mode 2: toolbar popup
                showItemsPopup(2, -1, null);
                break;
        }
    }

    /**
     * Single-choice dialog over all timetables with the active one preselected; the choice only
     * takes effect on OK, and cancel leaves everything unchanged.
     */
    private void showTimetableSelector() {
        DbAdapter readableDataBase = new DbAdapter(this);
        readableDataBase.openReadable();
        final List<TimetableObject> listOfTimetables = readableDataBase.getListOfTimetables();
        readableDataBase.close();

        // Get the current timetable
        int currentTimetableIndex = 0;

        // Generate list
        String[] listOfTimetableNames = new String[listOfTimetables.size()];
        // Name array and timetable list share indices, so the dialog's which index maps straight
        // back to a timetable id.
        for (int i = 0; i < listOfTimetables.size(); i++) {
            listOfTimetableNames[i] = listOfTimetables.get(i).getName();
            if (listOfTimetables.get(i).getID() == settings_currentDatabase) {
                currentTimetableIndex = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Starts from the active timetable so OK without touching the list is a no-op in
        // onTimetableSelected.
        selectedTimetableID = settings_currentDatabase;
        builder.setTitle(R.string.active_timetable)
                .setSingleChoiceItems(listOfTimetableNames, currentTimetableIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedTimetableID = listOfTimetables.get(which).getID();
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        onTimetableSelected(selectedTimetableID);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    };

    /**
     * Activates a timetable: the id is stored in preferences, the drawer label is updated, the
     * subclass reloads, and a toast names the new timetable.
     */
    protected void onTimetableSelected(long timetableID) {
        // Re-selecting the active timetable or passing -1 does nothing.
        if (timetableID != settings_currentDatabase && timetableID != -1) {
            // Reset spinner text
            String nameOfNewTimetable = getTimetableName(timetableID);
            // An id with no matching timetable in the database is ignored, so nothing is stored
            // for it.
            if (nameOfNewTimetable != null) {
                SharedPreferences.Editor spe = getSharedPreferences("prefs", MODE_PRIVATE).edit();
                // The id is stored as an int, so it is narrowed from long.
                spe.putInt("KEY_ACTIVE_DATABASE", (int) timetableID);
                spe.commit();
                ((TextView) findViewById(R.id.textbutton_active_timetable)).setText(nameOfNewTimetable);
                onTimetableChanged();
                // $TIMETABLE in the resource string is replaced by the new name, e.g. "$TIMETABLE
                // activated" becomes "Physics activated".
                String timetableChangedMessage = getResources().getString(R.string.timetable_activated)
                        .replace("$TIMETABLE", nameOfNewTimetable);
                Toast.makeText(TimetableViewsActivity.this, timetableChangedMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Linear scan over all timetables; returns null when none has the id.
     */
    private String getTimetableName(long timetableID) {
        DbAdapter readableDataBase = new DbAdapter(this);
        readableDataBase.openReadable();
        List<TimetableObject> listOfTimetables = readableDataBase.getListOfTimetables();
        readableDataBase.close();
        String nameOfTimetable = null;
        for (TimetableObject timetable : listOfTimetables) {
            if (timetable.getID() == timetableID) {
                nameOfTimetable = timetable.getName();
                break;
            }
        }
        return nameOfTimetable;
    }

    /**
     * Refreshes the drawer button text with the name of settings_currentDatabase, if found.
     */
    protected void updateTimetableLabel() {
        String nameOfTimetable = getTimetableName(settings_currentDatabase);
        if (nameOfTimetable != null) {
            TextView labelTv = (TextView) findViewById(R.id.textbutton_active_timetable);
            // The label may be absent when called before the layout that contains it is set.
            if (labelTv != null) {
                labelTv.setText(nameOfTimetable);
            }
        }
    }

    /**
     * Called after any change that needs the subclass to reload its displayed data.
     */
    protected abstract void onTimetableChanged();

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean consumed = false;
        // The hardware menu key toggles the drawer instead of an options menu; other keys go to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            drawerLayout.findViewById(R.id.drawer_root);
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
            consumed  = true;
        } else {
            consumed = super.onKeyUp(keyCode, event);
        }
        return consumed;
    }

    /**
     * Open a dialog to select the appointments on which the edit-/delete-operation shall be applied.
     *
     * @param subjectID
     *            Identifier of the subject that shall be edited or deleted.
     * @param deleteMode
     *            Tells whether the subject shall be edited or deleted and therefore selects the strings used in the alert dialog.
     */
    protected void startAppointmentSelectionDialog(final long subjectID, final boolean deleteMode) {

        // Setup AlertDialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // The spinner position chosen in this dialog is passed on as the appointment selection
        // code: 0 all, 1 current only, 2 current and upcoming, 3 current and previous, as
        // documented on deleteSubject.
        if (deleteMode) {
            alert.setTitle(R.string.delete_subject);
        } else {
            alert.setTitle(R.string.edit_subject);
        }

        final LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_appointment_selection, null);
        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
        // Forces the inverse dialog background only on platforms older than Honeycomb.
        alert.setInverseBackgroundForced(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB);
        final Spinner spinnerSelection = (Spinner) view.findViewById(R.id.spinner_appointment_selection);
        alert.setView(view);
        alert.setCancelable(true);

        if (deleteMode) {
            alert.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Deletion applies immediately in this activity.
                    deleteSubject(subjectID, spinnerSelection.getSelectedItemPosition());
                }
            });
        } else {
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    // Editing hands the selection code to the subject editor screen.
                    editSubject(subjectID, spinnerSelection.getSelectedItemPosition());
                }
            });
        }

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Inflate the menu. This adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds this activity's menu to the action bar before the superclass adds its own items.
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Show the dialog in which the user can define the notification of a subject, either for the displayed week or repeating.
     */
    @SuppressWarnings("deprecation")
    protected void notificationsAlert(final SubjectObject se) {

        // Check whether a Notification is defined for the current week and get its index, if so..
        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();
        // Loads the subject's existing notifications once; the same list is later handed to
        // onNotificationSet to delete the ones being replaced.
        final List<NotificationObject> notifcationsOfSubject = dataBase.getListOfNotifications(0, se.getID());
        dataBase.close();

        int timeIndex = 0;
        int modeIndex = 0;
        long foundNotification = -1;

        // Picks the first notification that applies to the displayed week: a repeating one (mode
        // 1) wins wherever it is in the list, otherwise a one-off one whose event time lies inside
        // the displayed week. Without a match, spinners start at "no notification" and one-off
        // mode, and -1 marks nothing to overwrite.
        for (final NotificationObject notification : notifcationsOfSubject) {
            if (notification.getNotificationMode() == 1) {
                timeIndex = getTimeSpinnerIndexFromTime(notification.getNotificationTime());
                modeIndex = 1;
                foundNotification = notification.getRowID();
                break;
            } else {
                // Both week bounds are inclusive.
                if (displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek) <= notification.getEventTime() && displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek) >= notification.getEventTime()) {
                    timeIndex = getTimeSpinnerIndexFromTime(notification.getNotificationTime());
                    modeIndex = 0;
                    foundNotification = notification.getRowID();
                    break;
                }
            }
        }
        // Copied into a final local so the OK listener can read it.
        final long notificationIdToOverwrite = foundNotification;

        // Generate dialog for the new item
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        // Title is the notifications label followed by the subject's short name.
        alert.setTitle(getResources().getString(R.string.notifications) + " - " + se.getNameShort());

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) mInflater.inflate(R.layout.dialog_notifications, null);
        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);

        final Spinner spinnerTime = (Spinner) view.findViewById(R.id.spinner_time);

        // Time selection
        final String DISABLED = getResources().getString(R.string.no_notification);

        final String MINUTES = getResources().getString(R.string.minutes);
        final String MINUTE = getResources().getString(R.string.minute);
        final String HOUR = getResources().getString(R.string.hour);
        final String HOURS = getResources().getString(R.string.hours);
        final String DAYS = getResources().getString(R.string.days);
        final String WEEK = getResources().getString(R.string.week);

        // Option order must match getTimeSpinnerIndexFromTime and getTimeFromTimeSpinnerIndex:
        // index 0 is disabled, 1 is 0 minutes, up to 16 for one week.
        String[] timeOptions = new String[] {
                DISABLED, 
                "0 " + MINUTES, 
                "1 " + MINUTE, 
                "5 " + MINUTES,
                "10 " + MINUTES, 
                "15 " + MINUTES, 
                "20 " + MINUTES, 
                "25 " + MINUTES,
                "30 " + MINUTES, 
                "45 " + MINUTES, 
                "1 " + HOUR, 
                "2 " + HOURS, 
                "3 " + HOURS, 
                "12 " + HOURS,
                "24 " + HOURS, 
                "2 " + DAYS, 
                "1 " + WEEK };
              // Create adapter based on string array and apply it ot the spinner, then set the selection
          if (spinnerTime.getCount() > 3) {
              spinnerTime.setSelection(3);
          }
        ArrayAdapter<CharSequence> adapter1 = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, timeOptions);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTime.setAdapter(adapter1);
        // Preselects the stored lead time; the count check guards against an index beyond the
        // adapter.
        if (spinnerTime.getCount() > timeIndex) {
            spinnerTime.setSelection(timeIndex);
        }

        // Mode selection
        final Spinner spinnerNotificationMode = (Spinner) view.findViewById(R.id.spinner_mode);
        // The mode spinner's entries come from the layout; position 0 is one-off for the displayed
        // week and 1 is repeating, matching onNotificationSet.
        if (spinnerNotificationMode.getCount() > modeIndex) {
            spinnerNotificationMode.setSelection(modeIndex);
        }

        alert.setView(view);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // Spinner positions are passed as they stand; conversion to milliseconds happens
                // in onNotificationSet.
                onNotificationSet(se, spinnerTime.getSelectedItemPosition(), spinnerNotificationMode.getSelectedItemPosition(), notificationIdToOverwrite, notifcationsOfSubject);
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Maps a stored lead time in milliseconds to its spinner position; e.g. 300000 ms (5 minutes)
     * gives index 3. -1 and any value not in the table give 0, the disabled entry.
     */
    private static int getTimeSpinnerIndexFromTime(long notificationTime) {
        int index = 0;
        // 0 ms is a real lead time (notify at start), so it maps to index 1, not to disabled.
        if (notificationTime != -1) {
            if (notificationTime == 0) {
                index = 1;
            } else if (notificationTime == 1000 * 60) {
                index = 2;
            } else if (notificationTime == 1000 * 60 * 5) {
                index = 3;
            } else if (notificationTime == 1000 * 60 * 10) {
                index = 4;
            } else if (notificationTime == 1000 * 60 * 15) {
                index = 5;
            } else if (notificationTime == 1000 * 60 * 20) {
                index = 6;
            } else if (notificationTime == 1000 * 60 * 25) {
                index = 7;
            } else if (notificationTime == 1000 * 60 * 30) {
                index = 8;
            } else if (notificationTime == 1000 * 60 * 45) {
                index = 9;
            } else if (notificationTime == 1000 * 60 * 60) {
                index = 10;
            } else if (notificationTime == 2 * 1000 * 60 * 60) {
                index = 11;
            } else if (notificationTime == 3 * 1000 * 60 * 60) {
                index = 12;
            } else if (notificationTime == 12 * 1000 * 60 * 60) {
                index = 13;
            } else if (notificationTime == 24 * 1000 * 60 * 60) {
                index = 14;
            } else if (notificationTime == 2 * 24 * 1000 * 60 * 60) {
                index = 15;
            } else if (notificationTime == 1 * 7 * 24 * 1000 * 60 * 60 || notificationTime == 6134400000L) {
                // Also accept the value stored for "1 week" by earlier versions
                index = 16;
            }
        }
        return index;
    }

    /**
     * Inverse of getTimeSpinnerIndexFromTime; e.g. index 11 gives 2 * 3600000 = 7200000 ms. Index
     * 0 and unknown indices give -1. The largest product, one week = 604800000 ms, still fits in
     * int arithmetic before widening to long.
     */
    private long getTimeFromTimeSpinnerIndex(int notificationTimeIndex) {
        long time = -1;
        switch (notificationTimeIndex) {
            case 1:
                time = 0;
                break;
            case 2:
                time = 1000 * 60;
                break;
            case 3:
                time = 5 * 1000 * 60;
                break;
            case 4:
                time = 10 * 1000 * 60;
                break;
            case 5:
                time = 15 * 1000 * 60;
                break;
            case 6:
                time = 20 * 1000 * 60;
                break;
            case 7:
                time = 25 * 1000 * 60;
                break;
            case 8:
                time = 30 * 1000 * 60;
                break;
            case 9:
                time = 45 * 1000 * 60;
                break;
            case 10:
                time = 1 * 1000 * 60 * 60;
                break;
            case 11:
                time = 2 * 1000 * 60 * 60;
                break;
            case 12:
                time = 3 * 1000 * 60 * 60;
                break;
            case 13:
                time = 12 * 1000 * 60 * 60;
                break;
            case 14:
                time = 24 * 1000 * 60 * 60;
                break;
            case 15:
                time = 2 * 24 * 1000 * 60 * 60;
                break;
            case 16:
                time = 1 * 7 * 24 * 1000 * 60 * 60;
                break;
        }
        return time;
    }

    /**
     * Alarm was set by the user. Create Alarm entry in the database.
     * @param notificationTimeIndex The selected index of the time-spinner.
     * @param notificationRepeatModeIndex The selected mode of the mode-spinner.
     * @param notificationIdToOverwrite The ID of the notification to overwrite or -1 if a new Notification shall be created.
     * @param notifcationsOfSubject All references Notifications to delete them (weekly are changed to repeating Notifications, and repeating to weekly Notifications).
     */
    private void onNotificationSet(SubjectObject se, int notificationTimeIndex, int notificationRepeatModeIndex, long notificationIdToOverwrite, List<NotificationObject> notifcationsOfSubject) {

        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();

        // Index 0 only deletes the entry found for this week; without one nothing changes and no
        // toast appears.
        if (notificationTimeIndex == 0) { // If disabled..
            if (notificationIdToOverwrite != -1) {
                dataBase.deleteNotification(notificationIdToOverwrite);
                Toast.makeText(TimetableViewsActivity.this, R.string.notification_deleted, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Repeating mode replaces every notification the subject has, one-off and repeating
            // alike, with a single repeating entry.
            if (notificationRepeatModeIndex == 1) {    // Differ repeating mode..
                for (NotificationObject notificationToDelete : notifcationsOfSubject) {
                    dataBase.deleteNotification(notificationToDelete.getRowID());                         
                }
                if (notifcationsOfSubject.size() > 0) {
                    Toast.makeText(TimetableViewsActivity.this, R.string.notification_updated, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TimetableViewsActivity.this, R.string.notification_created, Toast.LENGTH_SHORT).show();
                }
                // The repeating entry gets no event time, since it is not tied to a week.
                dataBase.createNotification(new NotificationObject(0, 1, -1, -1, getTimeFromTimeSpinnerIndex(notificationTimeIndex), se.getID(), ""));
            } else {
                // One-off mode: drop this week's entry and any repeating entry, then add one entry
                // for the subject's day in the displayed week; one-off entries for other weeks
                // stay.
                boolean notificationsDeleted = false;

                // If there was an entry for this week, delete this entry.
                if (notificationIdToOverwrite != -1) {
                    dataBase.deleteNotification(notificationIdToOverwrite);
                    notificationsDeleted = true;
                }

                // If there was an entry of mode repeating, delete this entry.
                for (NotificationObject notificationToDelete : notifcationsOfSubject) {
                    // Repeating entries are removed because a one-off choice replaces the
                    // repeating schedule.
                    if (notificationToDelete.getNotificationMode() == 1) {
                        dataBase.deleteNotification(notificationToDelete.getRowID());
                        notificationsDeleted = true;
                    }
                }

                if (notificationsDeleted) {
                    Toast.makeText(TimetableViewsActivity.this, R.string.notification_updated, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(TimetableViewsActivity.this, R.string.notification_created, Toast.LENGTH_SHORT).show();
                }

                // Then create a new database-entry for the current week.
                long eventStartTime = DateFormatUtils.getTimeFromDay(displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek), se.getDayId(), settings_firstDayOfWeek);                
                // The event time is the subject's weekday inside the displayed week, computed from
                // the week start and settings_firstDayOfWeek.
                dataBase.createNotification(new NotificationObject(0, 0, -1, eventStartTime, getTimeFromTimeSpinnerIndex(notificationTimeIndex), se.getID(), ""));
            }
        }

        dataBase.close();

        // Reschedules notifications from the database and reloads the view so the change shows.
        GeneralUtils.updateNotifications(this);
        onTimetableChanged();
        
        // If notifications are globally off but a time was chosen, the user is offered to turn
        // them on; choosing disabled never shows this.
        if (!settings_notifications_enabled && notificationTimeIndex != 0) {
            showNotificationsDisabledDialog();
        }
    }
    
    /**
     * Confirming runs enableNotifications; cancelling leaves the global setting off.
     */
    private void showNotificationsDisabledDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.notifications_disabled_message);
        alert.setCancelable(true);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                enableNotifications(); 
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Stores the setting under KEY_NOTIFICATIONS and updates the in-memory flag so the check in
     * onNotificationSet sees it without reloading settings.
     */
    private void enableNotifications() {
        SharedPreferences.Editor spe = getSharedPreferences("prefs", MODE_PRIVATE).edit();
        spe.putBoolean("KEY_NOTIFICATIONS", true);
        spe.commit();
        settings_notifications_enabled = true;                
    }

    
    /**
     * Open the dialog in which a user can edit the cancellation of a subject for the displayed week.
     *
     * @param se
     *            The subject whose cancellation shall be edited.
     */
    @SuppressWarnings("deprecation")
    protected void cancelSubjectAlert(SubjectObject se) {
        // Only the id is kept; changeCancellationOfSubject takes the day from
        // subjectDisplayedInPopup, so this dialog is meant for the popup's subject.
        final long subID = se.getID();

        // Generate dialog for the new item
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.cancellation);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView view = (ScrollView) mInflater.inflate(R.layout.dialog_cancellation, null);
        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);

        final Spinner spinnerCancellationMode = (Spinner) view.findViewById(R.id.spinner_cancellation_mode);
        final EditText description = (EditText) view.findViewById(R.id.description);
        final CheckBox cbDescription = (CheckBox) view.findViewById(R.id.cb_description);

        // Check if there already is a cancellation for this week
        DbAdapter database = new DbAdapter(this);
        database.openReadable();
        // Looks up an existing cancellation of this subject inside the displayed week to prefill
        // the dialog.
        CancellationObject existingCancellation = database.getCancellationOfSubject(subID, displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek), displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek));
        database.close();

        // Without an existing cancellation the spinner stays at the layout default and the
        // description stays hidden.
        if (existingCancellation != null) {
            // A cancellation for this week exists. Display existing entry
            if (existingCancellation.getDescription() != null && existingCancellation.getDescription().length() > 0) {
                cbDescription.setChecked(true);
                description.setVisibility(View.VISIBLE);
                description.setText(existingCancellation.getDescription());
            }
            
            // Cancellation types 1 and 2 are spinner positions 1 and 2; position 0 means no
            // cancellation.
            switch(existingCancellation.getCancellationType()) {
                case 1:
                    spinnerCancellationMode.setSelection(1);
                    break;
                case 2:
                    spinnerCancellationMode.setSelection(2);
                    break;
            }
        }
        
        // The two listeners keep checkbox and spinner consistent: a description needs a
        // cancellation, so checking the box moves position 0 to 1, and choosing position 0 clears
        // the box.
        cbDescription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    description.setVisibility(View.VISIBLE);
                    if (spinnerCancellationMode.getSelectedItemPosition() == 0) {
                        spinnerCancellationMode.setSelection(1, true);
                    }
                } else {
                    description.setVisibility(View.GONE);
                }
                
            }
        });

        spinnerCancellationMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unchecking here hides the description field through the checkbox listener above.
                if (position == 0 && cbDescription.isChecked()){
                    cbDescription.setChecked(false);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        alert.setView(view);
        // Not cancelable by back or outside touch, so only OK or Cancel closes it.
        alert.setCancelable(false);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Description text is only saved while the checkbox is checked; otherwise an empty
                // description is stored.
                String descriptionString = "";
                if (cbDescription.isChecked()){
                    descriptionString = description.getText().toString();
                }
                int cancellationType = spinnerCancellationMode.getSelectedItemPosition();
                switch(cancellationType) {
                    case 0:
                        // Type 0 removes this week's cancellation and always passes an empty
                        // description.
                        changeCancellationOfSubject(subID, 0, "");
                        break;
                    case 1:
                        changeCancellationOfSubject(subID, 1, descriptionString);
                        break;
                    case 2:
                        changeCancellationOfSubject(subID, 2, descriptionString);
                        break;
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    /**
     * Delete a subject from the database.
     *
     * @param id
     *            The identifier of the subject to delete.
     * @param appontmentSelection
     *            ID of which appointments shall be deleted: 0: all appointments, 1: current appointment only, 2: current and upcoming appointments, 3: current and previous appointments.
     */
    private void deleteSubject(long id, int appontmentSelection) {
        // Writes are made with one adapter that stays open for the whole split.
        DbAdapter database = new DbAdapter(this);
        database.open();
        // Selection 0 removes the subject and all its appointments.
        if (appontmentSelection == 0) {
            database.deleteSubject(id);
        } else {
            // The other selections change the subject's date range around the displayed week
            // instead of removing it outright.
            SubjectObject subject = database.getSubject(id);
            long originalStartDate = subject.getStartDate();
            // Subtract (add) 1/2 days to not let startDate=endDate.
            long divisionDateBefore1 = WeekCalendar.getEndTimeOfDay(displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek) - (DateUtils.DAY_IN_MILLIS / 2));
            // Half a day before the week's start lands in the previous day, whose end becomes the
            // cut-off before the week; half a day after the week's end lands in the next day,
            // whose start becomes the cut-off after it.
            long divisionDateAfter2 = WeekCalendar.getStartTimeOfDay(displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek) + (DateUtils.DAY_IN_MILLIS / 2));
            switch (appontmentSelection) {
                // Current only: the stored subject keeps the part after the displayed week and a
                // new subject is created for the part before it; either part is dropped when its
                // end would fall before its start.
                case 1:
                    // E.g. a subject ending inside the displayed week gets a start after its end,
                    // so the stored record is deleted.
                    subject.setStartDate(divisionDateAfter2);
                    if (subject.getEndDate() >= subject.getStartDate()) {
                        database.updateSubject(subject);
                    } else {
                        database.deleteSubject(id);
                    }

                    // The same object is reused for the earlier part, so its start must be
                    // restored from the saved original first.
                    subject.setStartDate(originalStartDate);
                    subject.setEndDate(divisionDateBefore1);
                    if (subject.getEndDate() >= subject.getStartDate()) {
                        database.createSubject(subject);
                    }
                    break;
                // Current and upcoming: the end date moves to the day before the displayed week.
                case 2:
                    subject.setEndDate(divisionDateBefore1);
                    if (subject.getEndDate() >= subject.getStartDate()) {
                        database.updateSubject(subject);
                    } else {
                        database.deleteSubject(id);
                    }
                    break;
                // Current and previous: the start date moves to the day after the displayed week.
                case 3:
                    subject.setStartDate(divisionDateAfter2);
                    if (subject.getEndDate() >= subject.getStartDate()) {
                        database.updateSubject(subject);
                    } else {
                        database.deleteSubject(id);
                    }
                    break;
                default:
                    break;
            }
        }
        database.close();

        Toast.makeText(TimetableViewsActivity.this, R.string.subject_deleted, Toast.LENGTH_SHORT).show();
        // The toast shows even for selection codes that change nothing, before the subclass
        // refreshes.
        updateAfterDeletionOrCancellation();
    }

    /**
     * Change the state of a cancellation and write it into the database.
     * @param id Identifier of the subject to edit.
     * @param type new state of the cancellation of the current week and subject.
     */
    private void changeCancellationOfSubject(long id, int type, String description) {
        // Cancellations are stored per day: the subject's weekday inside the displayed week, taken
        // from subjectDisplayedInPopup.
        long day = DateFormatUtils.getTimeFromDay(displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek), subjectDisplayedInPopup.getDayId(), settings_firstDayOfWeek);

        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();

        // Delete prior changes for this week
        dataBase.deleteCancellationOfSubject(id, day);

        // Apply and insert new cancellation, if type == 0 then it was disabled by the user.
        if (type != 0) {
            // Because the earlier entry for that day is deleted first, each subject has at most
            // one cancellation per day; type 0 leaves none.
            dataBase.createCancellation(id, day, type, description);
        }

        dataBase.close();

        // Lets the subclass redraw with the new cancellation state.
        updateAfterDeletionOrCancellation();
    }

    // Has to be implemented by the subclasses.
    protected abstract void updateAfterDeletionOrCancellation();

    // Has to be implemented by the subclasses.
    protected abstract void addSubject();

    /**
     * Verify whether a popup is currently displayed and close it, if so.
     *
     * @return true if a popup could be closed, false else..
     */
    protected boolean dismissPopupsAndActionbars() {
        // Returns true if at least one of the two popup windows was open; showItemsPopup uses this
        // to make a second tap close the popup instead of reopening it.
        boolean dismissed = false;
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            dismissed = true;
        }
        if (popupBackgroundLayer != null) {
            popupBackgroundLayer.dismiss();
            popupBackgroundLayer = null;
            dismissed = true;
        }
        return dismissed;
    }

    /**
     * Verify whether a popup is currently displayed and close it, if so.
     */
    protected void dismissPopups() {
        // Same as dismissPopupsAndActionbars but reports nothing; both fields are null afterwards.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        popupWindow = null;
        if (popupBackgroundLayer != null) {
            popupBackgroundLayer.dismiss();
        }
        popupBackgroundLayer = null;
    }

    /**
     * Display a popup with menu-items. If a popup is already shown, it is only closed.
     * @param popupMode
     *            The mode of the popup to be shown.
     * @param time
     *            Time of the day the popup refers to, or -1.
     */
    protected void showItemsPopup(int popupMode, long time, SubjectObject subjectToDisplay) {

        // Toggle: if a popup was showing, this call only closes it and nothing else happens.
        if (!dismissPopupsAndActionbars()) {
            // Stored for the popup click handlers, which run after the popup is already dismissed.
            subjectDisplayedInPopup = subjectToDisplay;
            currentPopupMode = popupMode;
            currentPopupTime = time;

            dismissPopupsAndActionbars();

            // PopupItems builds the item layout for the given mode, subject and time using the
            // 24-hour and design settings; it reports clicks back through the PopupListener
            // interface.
            PopupItems popupItemsView = new PopupItems(this, subjectToDisplay, popupMode, time, settings_24HoursFormat, settings_selectedDesign);        
            LinearLayout popupItems = popupItemsView.get();
            popupItems.setGravity(Gravity.CENTER_VERTICAL);

            // Create the layout where the menu will be shown (same size as the current view, translucent background)
            LinearLayout backgroundLayer = new LinearLayout(this);
            backgroundLayer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // Translucent full-screen layer behind the menu; its colour is a fixed ARGB value.
            backgroundLayer.setBackgroundColor(620756992);
            View popupBoundsView = (View) getWindow().getDecorView().findViewById(android.R.id.content);

            // Both windows are full screen and not focusable, anchored to the content view; the
            // background layer is shown first so the menu window is drawn above it.
            popupBackgroundLayer = new PopupWindow(backgroundLayer, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
            popupBackgroundLayer.setAnimationStyle(android.R.style.Animation_Toast);
            popupBackgroundLayer.showAtLocation(popupBoundsView, Gravity.BOTTOM, 0, 0);

            popupWindow = new PopupWindow(popupItems, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, false);
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
            popupWindow.showAtLocation(popupBoundsView, Gravity.BOTTOM, 0, 0);

            // One listener on both layers closes everything when a touch is released; it consumes
            // every touch event.
            View.OnTouchListener dismissListener = new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        dismissPopupsAndActionbars();
                    }
                    return true;
                }
            };

            backgroundLayer.setOnTouchListener(dismissListener);
            popupItems.setOnTouchListener(dismissListener);
        }
    }

    // Has to be implemented by the subclasses.
    protected abstract void changeView();

    // Has to be implemented by the subclasses.
    public abstract boolean performClickEvent(MotionEvent e, boolean longPressed);

    // Has to be implemented by the subclasses.
    public abstract boolean performDoubleClickEvent();

    // Has to be implemented by the subclasses.
    public abstract void performScrollEvent(boolean scrollDown);

    // Has to be implemented by the subclasses.
    protected abstract Class getClassType();

    /**
     * Open the subject editor for the given subject.
     * @param subjectID Identifier of the subject to edit.
     */
    protected void editSubject(long subjectID, int appontmentSelection) {
        Intent i = new Intent(this, NewSubject.class);
        i.putExtra("id", subjectID);
        // The editor receives the appointment selection code so it knows which appointments an
        // edit applies to.
        i.putExtra("EXTRA_APPOINTMENT_SELECTION", appontmentSelection);
        i.putExtra("EXTRA_TIME", displayedWeek.getTimeInMillis());
        startActivityForResult(i, CLASS_NEW_SUBJECT);
    }

    /**
     * Opens the subject editor on a copy of the subject, positioned at the displayed week's time.
     */
    protected void editCopyOfSubject(SubjectObject se) {
        Intent i = new Intent(this, NewSubject.class);
        i.putExtra("id", se.getID());
        i.putExtra("EXTRA_COPY", true);
        i.putExtra("EXTRA_TIME", displayedWeek.getTimeInMillis());
        startActivityForResult(i, CLASS_NEW_SUBJECT);
    }

    /**
     * Three cases: with a subject the list is filtered to that subject and week and starts on the
     * subject's weekday; with only a time it starts at that day; with neither it gets no extras
     * and shows all exercises.
     */
    protected void startExercisesActivity(SubjectObject se, WeekCalendar week, long timeOfDay) {
        Intent i = new Intent(this, Exercises.class);
        if (se != null) {
            // A null week falls back to the current week.
            if (week == null) {
                week = new WeekCalendar();
            } 
            long weekStart = week.getWeekStartTimeInMillis(settings_firstDayOfWeek);
            long weekEnd = week.getWeekEndTimeInMillis(settings_firstDayOfWeek) ;
            // Day of the week on which the subject takes place, counted from
            // settings_firstDayOfWeek.
            long time = DateFormatUtils.getTimeFromDay(weekStart, se.getDayId(), settings_firstDayOfWeek);
            i.putExtra("EXTRA_TIME", time);
            i.putExtra("EXTRA_ID", se.getID());
            i.putExtra("EXTRA_STARTTIME", weekStart);
            i.putExtra("EXTRA_ENDTIME", weekEnd);
            i.putExtra("EXTRA_SUBJECT_NAME", se.getNameShort());
        } else if (timeOfDay != -1) {
            i.putExtra("EXTRA_TIME", timeOfDay);
        }
        startActivityForResult(i, CLASS_EXERCISES);
    }

    /**
     * Same three cases as startExercisesActivity, opening the notes list.
     */
    protected void startNotesActivity(SubjectObject se, WeekCalendar week, long timeOfDay) {
        Intent i = new Intent(this, Notes.class);
        if (se != null) {
            if (week == null) {
                week = new WeekCalendar();
            }
            i.putExtra("EXTRA_ID", se.getID());
            long weekStart = week.getWeekStartTimeInMillis(settings_firstDayOfWeek);
            long weekEnd = week.getWeekEndTimeInMillis(settings_firstDayOfWeek) ;
            long time = DateFormatUtils.getTimeFromDay(weekStart, se.getDayId(), settings_firstDayOfWeek);
            i.putExtra("EXTRA_TIME", time);
            i.putExtra("EXTRA_SUBJECT_NAME", se.getNameShort());
            i.putExtra("EXTRA_STARTTIME", weekStart);
            i.putExtra("EXTRA_ENDTIME", weekEnd);

        } else if (timeOfDay != -1) {
            i.putExtra("EXTRA_TIME", timeOfDay);
        }
        startActivityForResult(i, CLASS_NOTES);
    }

    /**
     * Same three cases as startExercisesActivity, opening the exams list.
     */
    protected void startExamsActivity(SubjectObject se, WeekCalendar week, long timeOfDay) {
        Intent i = new Intent(this, Exams.class);
        if (se != null) {
            if (week == null) {
                week = new WeekCalendar();
            } 
            i.putExtra("EXTRA_ID", se.getID());
            long weekStart = week.getWeekStartTimeInMillis(settings_firstDayOfWeek);
            long weekEnd = week.getWeekEndTimeInMillis(settings_firstDayOfWeek) ;
            long time = DateFormatUtils.getTimeFromDay(weekStart, se.getDayId(), settings_firstDayOfWeek);
            i.putExtra("EXTRA_TIME", time);
            i.putExtra("EXTRA_SUBJECT_NAME", se.getNameShort());
            i.putExtra("EXTRA_STARTTIME", weekStart);
            i.putExtra("EXTRA_ENDTIME", weekEnd);
        } else if (timeOfDay != -1) {
            i.putExtra("EXTRA_TIME", timeOfDay);
        }
        startActivityForResult(i, CLASS_EXAMS);
    }

    /**
     * EXTRA_STATE 1 presets the new note's subject and the subject's day in the given week; 0
     * opens an empty editor.
     */
    protected void addNote(SubjectObject se, WeekCalendar week) {
        Intent i = new Intent(this, NewNote.class);
        if (se != null) {
            if (week == null) {
                week = new WeekCalendar();
            }
            i.putExtra("EXTRA_STATE", 1);
            i.putExtra("EXTRA_SUBJECT_ID", se.getID());
            i.putExtra("EXTRA_SUBJECT_NAME", se.getNameShort());
            long time = DateFormatUtils.getTimeFromDay(week.getWeekStartTimeInMillis(settings_firstDayOfWeek), se.getDayId(), settings_firstDayOfWeek);
            i.putExtra("EXTRA_TIME", time);
        } else {
            i.putExtra("EXTRA_STATE", 0);
        }
        startActivityForResult(i, CLASS_NOTES);
    }

    /**
     * Same as addNote, opening the exam editor.
     */
    protected void addExam(SubjectObject se, WeekCalendar week) {
        Intent i = new Intent(this, NewExam.class);
        if (se != null) {
            if (week == null) {
                week = new WeekCalendar();
            }
            i.putExtra("EXTRA_STATE", 1);
            i.putExtra("EXTRA_SUBJECT_ID", se.getID());
            i.putExtra("EXTRA_SUBJECT_NAME", se.getNameShort());
            long time = DateFormatUtils.getTimeFromDay(week.getWeekStartTimeInMillis(settings_firstDayOfWeek), se.getDayId(), settings_firstDayOfWeek);
            i.putExtra("EXTRA_TIME", time);
        } else {
            i.putExtra("EXTRA_STATE", 0);
        }
        startActivityForResult(i, CLASS_EXAMS);
    }

    /**
     * Same as addNote, opening the exercise editor; only the subject id and day are passed for a
     * preset subject.
     */
    protected void addExercise(SubjectObject se, WeekCalendar week) {
        Intent i = new Intent(this, NewExercise.class);
        if (se != null) {
            if (week == null) {
                week = new WeekCalendar();
            }
            i.putExtra("EXTRA_STATE", 1);
            i.putExtra("EXTRA_SUBJECT_ID", se.getID());
            long time = DateFormatUtils.getTimeFromDay(week.getWeekStartTimeInMillis(settings_firstDayOfWeek), se.getDayId(), settings_firstDayOfWeek);
            i.putExtra("EXTRA_TIME", time);
        } else {
            i.putExtra("EXTRA_STATE", 0);
        }
        startActivityForResult(i, CLASS_EXERCISES);
    }

    /**
     * Returns the subject's short name, or an empty string when the cursor is null or not on a
     * row.
     */
    protected String getShortNameOf(long subjectID) {
        String subName = "";
        DbAdapter readableDataBase = new DbAdapter(this);
        readableDataBase.openReadable();
        Cursor myCursor = readableDataBase.fetchSubject(subjectID);
        if (myCursor != null) {
            // The row is only read when the returned cursor already sits on its first row.
            if (myCursor.isFirst()) {
                subName = myCursor.getString(myCursor.getColumnIndex("subjectshort"));
            }
            myCursor.close();

        }
        readableDataBase.close();
        return subName;
    }

    /**
     * Toggles a free day for the clicked day of the displayed week: an existing free day is
     * offered for removal, otherwise a dialog to add a free-day range opens.
     */
    protected void switchHolidayRequest(int clickedDay) {
        // Middle of the clicked day, so the lookup and the default range do not depend on where
        // the day boundary falls.
        final long millisecsOfHoliday = displayedWeek.getMiddleOfDay(clickedDay, settings_firstDayOfWeek);

        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();

        boolean remove;
        if (dataBase.isHoliday(millisecsOfHoliday)) {
            remove = true;
        } else {
            remove = false;
        }

        // Both dialogs run after this method returns, so their actions open their own database
        // connection in switchHolidayPerform.
        if (remove) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.remove_holiday_warning)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Removal is keyed by the clicked day's time only; start and end arguments are
                    // the same value.
                    switchHolidayPerform(millisecsOfHoliday, millisecsOfHoliday, true, "");
                }
            });
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setTitle(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(millisecsOfHoliday)));
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // Add dialog: description is optional behind a checkbox, and the two date fields open
            // date pickers.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.add_free_days);

            ScrollView view = (ScrollView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.dialog_freedays_datepicker, null);
            DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
            final EditText description = (EditText) view.findViewById(R.id.description);
            final CheckBox cbDescription = (CheckBox) view.findViewById(R.id.cb_description);

            cbDescription.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        description.setVisibility(View.VISIBLE);
                    } else {
                        description.setVisibility(View.GONE);
                    }

                }
            });

            // Stored in fields because the date pickers' listeners update these fields after the
            // dialog was built.
            freeDayStartDateEditText = (EditText) view.findViewById(R.id.pickStartDate);
            freeDayStartDateEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFreeDaysStartDateDialog();
                }
            });
            freeDayEndDateEditText = (EditText) view.findViewById(R.id.pickEndDate);
            freeDayEndDateEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFreeDaysEndDateDialog();
                }
            });

            // Start and end both default to the clicked day; setting start first may adjust a
            // stale end, and the end is then set explicitly.
            updateFreeDaysStartDate(WeekCalendar.getMiddleTimeOfDay(millisecsOfHoliday));
            updateFreeDaysEndDate(WeekCalendar.getMiddleTimeOfDay(millisecsOfHoliday));

            builder.setView(view);
            builder.setCancelable(false);

            // Not cancelable except by its buttons.
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String selectedDescription = "";
                    if (cbDescription.isChecked()){
                        selectedDescription = description.getText().toString();
                    }

                    // Uses the range held in the fields, which the update methods keep ordered.
                    switchHolidayPerform(selectedStartTimeOfFreeDay, selectedEndTimeOfFreeDays, false, selectedDescription);
                    dialog.cancel();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        }

        // Closes the connection used only for the isHoliday check.
        dataBase.close();
    }

    /**
     * Date picker for the range start, opened at the currently selected start date and themed dark
     * when the dark design is active.
     */
    private void showFreeDaysStartDateDialog() {
        DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener =
                new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // set keeps the current time of day, so the result is normalised to the middle of
                // the picked day before storing.
                calendar.set(year, monthOfYear, dayOfMonth);
                updateFreeDaysStartDate(WeekCalendar.getMiddleTimeOfDay(calendar.getTimeInMillis()));
            }
        };

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedStartTimeOfFreeDay);
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
                this, dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        datePickerDialog.show(this);
    }

    /**
     * Date picker for the range end; same steps as the start picker.
     */
    private void showFreeDaysEndDateDialog() {
        DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener =
                new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                updateFreeDaysEndDate(WeekCalendar.getMiddleTimeOfDay(calendar.getTimeInMillis()));
            }
        };

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(selectedEndTimeOfFreeDays);
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
                this, dateListener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        datePickerDialog.show(this);
    }

    /**
     * Stores and displays a new start. If it lies after the end, the end is moved onto it; e.g.
     * end on day 10, new start on day 12 gives a range of day 12 to day 12.
     */
    private void updateFreeDaysStartDate(long startTime) {
        selectedStartTimeOfFreeDay = startTime;
        freeDayStartDateEditText.setText(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(selectedStartTimeOfFreeDay)));
        // Adjust end time if start is now after end time
        if (selectedEndTimeOfFreeDays < selectedStartTimeOfFreeDay) {
            // The recursion ends after one step, because start and end are then equal and the
            // check in the other method fails.
            updateFreeDaysEndDate(selectedStartTimeOfFreeDay);
        }
    }

    /**
     * Mirror of updateFreeDaysStartDate: an end before the start drags the start back to it.
     */
    private void updateFreeDaysEndDate(long endTime) {
        selectedEndTimeOfFreeDays = endTime;
        freeDayEndDateEditText.setText(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(selectedEndTimeOfFreeDays)));
        // Adjust start time if start is now after endtime
        if (selectedEndTimeOfFreeDays < selectedStartTimeOfFreeDay) {
            updateFreeDaysStartDate(selectedEndTimeOfFreeDays);
        }
    }

    /**
     * Applies a free-day change and reloads the view; a removal uses only the start time.
     */
    private void switchHolidayPerform(long millisecsOfHolidayStart, long millisecsOfHolidayEnd, boolean remove, String description) {

        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();

        if (remove) {
            dataBase.deleteHoliday(millisecsOfHolidayStart);
        } else {
            // New free days are marked as not coming from an iCalendar import and get a freshly
            // generated unique id.
            dataBase.createHoliday(millisecsOfHolidayStart, millisecsOfHolidayEnd, description, Constants.NO_ICALENDAR,
                    Utils.generateRandomStringUID());
        }
        dataBase.close();

        onTimetableChanged();
    }

    /************* BUTTON CLICKS **************/

    public void onPopupClickFree(View view) {
        // Popup buttons call these by view; each forwards to onMenuItemSelectedEvent, which
        // dismisses the popup first.
        onMenuItemSelectedEvent(CLICK_DAY_FREE_DAY);
    }

    public void onPopupClickCancel(View view) {
        onMenuItemSelectedEvent(CLICK_SUBJECT_CANCEL);
    }

    public void onPopupClickCopy(View view) {
        onMenuItemSelectedEvent(CLICK_SUBJECT_COPY);
    }

    public void onPopupClickDelete(View view) {
        onMenuItemSelectedEvent(CLICK_SUBJECT_DELETE);
    }

    public void onPopupClickEdit(View view) {
        onMenuItemSelectedEvent(CLICK_SUBJECT_EDIT);
    }

    public void onPopupClickNotification(View view) {
        onMenuItemSelectedEvent(CLICK_SUBJECT_ALARM);
    }

    /**
     * Scope depends on the popup mode: modes 0 and 1 use the popup's subject, 2 opens all
     * exercises, and 3 filters by the popup's day.
     */
    public void onPopupClickOpenExercises(View view) {
        switch (currentPopupMode) {
            case 0:
                onMenuItemSelectedEvent(CLICK_OPEN_EXERCISES, subjectDisplayedInPopup);
                break;
            case 1:
                onMenuItemSelectedEvent(CLICK_OPEN_EXERCISES, subjectDisplayedInPopup);
                break;
            case 2:
                onMenuItemSelectedEvent(CLICK_OPEN_EXERCISES_ALL, null);
                break;
            case 3:
                // Mode 3 has no subject, so an empty SubjectObject carries currentPopupTime in its
                // start date; the DAY case reads it back from there.
                SubjectObject timeContainer = new SubjectObject();
                timeContainer.setStartDate(currentPopupTime);
                onMenuItemSelectedEvent(CLICK_OPEN_EXERCISES_DAY, timeContainer);
                break;
        }
    }

    /**
     * Same mode-to-scope mapping as onPopupClickOpenExercises, for exams.
     */
    public void onPopupClickOpenExams(View view) {
        switch (currentPopupMode) {
            case 0:
                onMenuItemSelectedEvent(CLICK_OPEN_EXAMS, subjectDisplayedInPopup);
                break;
            case 1:
                onMenuItemSelectedEvent(CLICK_OPEN_EXAMS, subjectDisplayedInPopup);
                break;
            case 2:
                onMenuItemSelectedEvent(CLICK_OPEN_EXAMS_ALL, null);
                break;
            case 3:
                SubjectObject timeContainer = new SubjectObject();
                timeContainer.setStartDate(currentPopupTime);
                onMenuItemSelectedEvent(CLICK_OPEN_EXAMS_DAY, timeContainer);
                break;
        }
    }

    /**
     * Same mode-to-scope mapping as onPopupClickOpenExercises, for notes.
     */
    public void onPopupClickOpenNotes(View view) {
        switch (currentPopupMode) {
            case 0:
                onMenuItemSelectedEvent(CLICK_OPEN_NOTES, subjectDisplayedInPopup);
                break;
            case 1:
                onMenuItemSelectedEvent(CLICK_OPEN_NOTES, subjectDisplayedInPopup);
                break;
            case 2:
                onMenuItemSelectedEvent(CLICK_OPEN_NOTES_ALL, null);
                break;
            case 3:
                SubjectObject timeContainer = new SubjectObject();
                timeContainer.setStartDate(currentPopupTime);
                onMenuItemSelectedEvent(CLICK_OPEN_NOTES_DAY, timeContainer);
                break;
        }
    }

    /**
     * Adds an item preset to the popup's subject; in the toolbar popup that subject is null, so
     * the editor opens without one.
     */
    public void onPopupClickAddExercise(View view) {
        onMenuItemSelectedEvent(CLICK_ADD_EXERCISE, subjectDisplayedInPopup);
    }

    public void onPopupClickAddExam(View view) {
        onMenuItemSelectedEvent(CLICK_ADD_EXAM, subjectDisplayedInPopup);
    }

    public void onPopupClickAddNote(View view) {
        onMenuItemSelectedEvent(CLICK_ADD_NOTE, subjectDisplayedInPopup);
    }

    /**
     * Drawer buttons go through the delayed path, so the drawer closes before the action runs.
     */
    public void onDrawerClickDayView(View v) {
        onMenuItemSelectedEventDelayed(CLICK_DAYVIEW);
    }

    public void onDrawerClickWeekView(View v) {
        onMenuItemSelectedEventDelayed(CLICK_WEEKVIEW);
    }

    public void onDrawerClickAddSubject(View v) {
        onMenuItemSelectedEventDelayed(CLICK_ADD_SUBJECT);
    }

    public void onDrawerClickExercises(View v) {
        onMenuItemSelectedEventDelayed(CLICK_OPEN_EXERCISES_ALL);
    }

    public void onDrawerClickAddExercise(View v) {
        onMenuItemSelectedEventDelayed(CLICK_ADD_EXERCISE);
    }

    public void onDrawerClickExams(View v) {
        onMenuItemSelectedEventDelayed(CLICK_OPEN_EXAMS_ALL);
    }

    public void onDrawerClickAddExam(View v) {
        onMenuItemSelectedEventDelayed(CLICK_ADD_EXAM);
    }

    public void onDrawerClickNotes(View v) {
        onMenuItemSelectedEventDelayed(CLICK_OPEN_NOTES_ALL);
    }

    public void onDrawerClickAddNote(View v) {
        onMenuItemSelectedEventDelayed(CLICK_ADD_NOTE);
    }

    public void onDrawerClickFreeDays(View v) {
        onMenuItemSelectedEventDelayed(CLICK_FREEDAYS);
    }

    public void onDrawerClickCancellations(View v) {
        onMenuItemSelectedEventDelayed(CLICK_CANCELLATIONS);
    }

    public void onDrawerClickTools(View v) {
        onMenuItemSelectedEventDelayed(CLICK_TOOLS);
    }

    public void onDrawerClickSettings(View v) {
        onMenuItemSelectedEventDelayed(CLICK_SETTINGS);
    }

    public void onDrawerClickInfo(View v) {
        onMenuItemSelectedEventDelayed(CLICK_INFO);
    }

    /**
     * Dialog for a new timetable name; the new timetable is added to the drawer list but not
     * activated.
     */
    public void onDrawerClickAddTimetable(View clickedView) {
        // Generate Dialog for the addition of a timetable
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.new_timetable);

        final LinearLayout view = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_create_timetable, null);
        DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);

        final EditText input = (EditText) view.findViewById(R.id.editText);
        alert.setView(view);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) { 
                // An empty name closes the dialog without creating anything.
                if (!input.getText().toString().equals("")) {
                    createTimetable(input.getText().toString());
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }

    private void createTimetable(String name) {
        DbAdapter database = new DbAdapter(this);
        database.open();
        database.createTimetableWithAllTables(name);
        database.close();
        // Rebuilds the drawer's timetable list so the new entry appears at once.
        inflateTimetablesList();
    };

    public void onDrawerClickManageTimetables(View v) {
        onMenuItemSelectedEventDelayed(CLICK_TIMETABLES);
    }

    /**
     * The button over the drawer switches between the menu and the timetable list.
     */
    public void onDrawerClickTimetableSelector(View v) {
        toggleDrawerView(false);
    }

    /**
     * Swaps the drawer between the menu and the timetable list. With activateAlways false it
     * always toggles; with true it only acts when the list is showing, so it can only bring the
     * menu back.
     */
    private void toggleDrawerView(boolean activateAlways) {
        View menuContainer = findViewById(R.id.container_drawer_menu);
        View timetablesContainer = findViewById(R.id.container_drawer_timetables);
        boolean menuIsActive = menuContainer.getVisibility() == View.VISIBLE;

        // E.g. menu showing and activateAlways true: the condition is false and nothing changes.
        if (!menuIsActive || !activateAlways) {
            menuContainer.setVisibility(menuIsActive ? View.GONE : View.VISIBLE);
            timetablesContainer.setVisibility(menuIsActive ? View.VISIBLE : View.GONE);

            TextView spinnerButton = ((TextView) findViewById(R.id.textbutton_active_timetable));
            // Padding is saved because replacing the background drawable can reset it; it is
            // restored after the swap.
            int pL = spinnerButton.getPaddingLeft();
            int pT = spinnerButton.getPaddingTop();
            int pR = spinnerButton.getPaddingRight();
            int pB = spinnerButton.getPaddingBottom();
            if (menuIsActive) {
                // The list is rebuilt each time it is shown, and the spinner arrow flips to point
                // up while the list is open.
                inflateTimetablesList();
                spinnerButton.setBackgroundResource(R.drawable.spinner_mtrl_am_alpha_up);
            } else {
                spinnerButton.setBackgroundResource(R.drawable.spinner_mtrl_am_alpha);
            }
            spinnerButton.setPadding(pL, pT, pR, pB);
        }
    }

    /**
     * Builds one clickable row per timetable in the drawer.
     */
    private void inflateTimetablesList() {

        DbAdapter readableDataBase = new DbAdapter(this);
        readableDataBase.openReadable();
        final List<TimetableObject> listOfTimetables = readableDataBase.getListOfTimetables();
        readableDataBase.close();
        // Generate list
        String[] listOfTimetableNames = new String[listOfTimetables.size()];
        for (int i = 0; i < listOfTimetables.size(); i++) {
            listOfTimetableNames[i] = listOfTimetables.get(i).getName();
            if (listOfTimetables.get(i).getID() == settings_currentDatabase) {
            }
        }

        LinearLayout listContainer = (LinearLayout) findViewById(R.id.container_drawer_timetable_list);
        // Old rows are removed first so repeated calls do not duplicate entries.
        listContainer.removeAllViews();
        for (final TimetableObject timetable : listOfTimetables) {
            View newListElement = generateTimetableListElement(timetable);
            newListElement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTimetableSelected(timetable.getID());
                    // After activation the list is rebuilt so the highlight follows
                    // settings_currentDatabase.
                    inflateTimetablesList();
                }
            });
            listContainer.addView(newListElement);
        }
    }

    /**
     * Inflates one row; the active timetable's icon gets the design's dark primary colour, others
     * the icon background colour.
     */
    private TextView generateTimetableListElement(TimetableObject timetable) {
        TextView listElement = (TextView) getLayoutInflater().inflate(R.layout.drawer_timetables_list_item, null);
        listElement.setText(timetable.getName());
        if (settings_currentDatabase == timetable.getID()) {
            listElement.getCompoundDrawables()[0].mutate();
            listElement.getCompoundDrawables()[0].setColorFilter(
                    DesignConstants.DESIGN_COLOR_APPLICATION_PRIMARY_DARK[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        } else {
            listElement.getCompoundDrawables()[0].setColorFilter(
                    DesignConstants.DESIGN_ICON_COLOR_BACKROUND[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
        }

        // The dark design also gets a fixed text colour for list rows.
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
            listElement.setTextColor(-1);
        }
        return listElement;
    }

    /**
     * Gesture callbacks for the timetable views, turning taps, long presses and vertical scrolls
     * into the subclass hooks.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Single tap is a normal click; the subclass result tells the detector whether it was
            // handled.
            return performClickEvent(e, false);
        }
        @Override
        public void onLongPress(MotionEvent e) {
            // A long press reuses the click hook with longPressed set.
            performClickEvent(e, true);
        }
        /**
         * Only mostly vertical scroll steps above 25 pixels count. E.g. distanceX 5 and distanceY
         * 30 calls performScrollEvent(true) because a positive distanceY means the finger moved
         * up; distanceY 20 is ignored and not consumed.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean eventConsumed = false;
            float deltaX = Math.abs(distanceX);
            float deltaY = Math.abs(distanceY);
            if (deltaY > deltaX) {
                if (deltaY > 25) {
                    performScrollEvent(distanceY > 0);
                    eventConsumed = true;
                }
            }
            return eventConsumed;
        }
    }
}
