/*
 * Runs the screen that creates, copies or edits one timetable subject. A single working
 * SubjectObject in `subject` holds the state. Spinners, time and date pickers, saved-interval and
 * saved-period selectors, and colour pickers all write into it, then refresh the matching views.
 * onCreate picks one of three states from the intent extras, builds the form and autocomplete
 * lists from every stored subject, then seeds defaults or calls loadSubject before
 * fillFieldsWithSubject pushes the result into the views. save turns the fields into one or more
 * database rows, and it may also write extra rows when only part of a subject's date range was
 * edited.
 */
package com.selteren.events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.danielnilsson9.colorpickerview.dialog.ColorPickerDialogFragment;
import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.Utils;
import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.settings.ColorPickerDialog;
import com.selteren.settings.ColorPickerSwatch;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DisplayUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.TimePickerDialogAdapter;
import com.selteren.utils.WidgetUpdateTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * Fields and helpers such as settings_selectedDesign, settings_24HoursFormat,
 * settings_firstDayOfWeek, backgroundDrawable, loadSettings, lockOrientation and dataHasChanged
 * come from AddActivity. save and startDeletion override its hooks, and the class also receives
 * results from the free-form ColorPickerDialogFragment.
 */
public class NewSubject extends AddActivity implements ColorPickerDialogFragment.ColorPickerDialogListener {

	private static final String	TAG								= "* NewSubject *";

	/**
	 * Intent extra with a time in milliseconds. For a new subject it becomes the cycle start date.
	 * For a partial edit, loadSubject uses the week that contains it as the part being edited. The
	 * current time is used when it is missing.
	 */
	public static final String	EXTRA_TIME						= "EXTRA_TIME";
	/**
	 * Intent extra read by loadSubject that holds one of the EDIT_MODE_* values; it defaults to
	 * EDIT_MODE_ALL, which edits the stored row as a whole.
	 */
	public static final String	EXTRA_APPOINTMENT_SELECTION		= "EXTRA_APPOINTMENT_SELECTION";
	
	/**
	 * THIS edits only the week containing EXTRA_TIME, FOLLOWING edits that week and everything
	 * after it, and PERCEDING edits that week and everything before it. loadSubject turns these
	 * into date ranges for subject, subjectBefore and subjectAfter.
	 */
	public static final int	EDIT_MODE_ALL						= 0;
	public static final int	EDIT_MODE_THIS						= 1;
	public static final int	EDIT_MODE_FOLLOWING					= 2;
	public static final int	EDIT_MODE_PERCEDING					= 3;
	
	/**
	 * Set once in onCreate from the intent extras. It picks the action bar title, whether a stored
	 * row is loaded, and whether save updates that row or creates new ones.
	 */
	private int			subjectCreationState;
	private static final int	STATE_EDIT_EXISTING_SUBJECT		= 0;
	private static final int	STATE_CREATE_NEW_SUBJECT		= 1;
	private static final int	STATE_EDIT_COPY_OF_SUBJECT		= 2;
	/**
	 * Keys passed to startColorSelector to choose which colour the swatch dialog edits. They are
	 * also the key values baked into the two swatches made in onCreate (0 for text, 1 for
	 * background).
	 */
	private static final int	KEY_CHANGETEXTCOLOR				= 0;
	private static final int	KEY_CHANGEBACKGROUNDCOLOR		= 1;
	/** Request code for the time intervals activity. */
	private static final int	TIME_INTERVAL_DIALOG_ID			= 3;
	/** Menu options. */
	private static final int	MENU_COPY						= 2;
	/** Positions in the week cycle spinner. */
	private static final int	WEEK_A_POSITION					= 0;
	/**
	 * These positions are compared with spinnerWeekAOrB's selection in
	 * getRepeatModeFromSpinnerPosition and set in fillFieldsWithSubject, so their order must match
	 * that spinner's entries.
	 */
	private static final int	WEEK_B_POSITION					= 1;
	private static final int	WEEK_STRAIGHT_POSITION			= 2;
	private static final int	WEEK_ODD_POSITION				= 3;

	/**
	 * Last key given to startColorSelector, kept so onDialogDismissed can reopen the swatch dialog
	 * for the same target after the free-form picker closes.
	 */
	private int					currentColorPickerMode;
	/**
	 * Palette slot that was long-pressed in the swatch dialog; onColorSelected stores the
	 * free-form colour back into this slot.
	 */
	private int					currentColorFieldIndex;
	// Buttons to pick start/end times
	private EditText					mStartTimeDisplay;
	private EditText					mEndTimeDisplay;
	/**
	 * Shown only in the once repeat mode. Its click opens the same cycle start date picker as
	 * cycleDateButton, so a one-off date is kept in the subject's cycle start date.
	 */
	private EditText					dateButton;
	// Buttons to pick starting date of cycle
	private EditText					cycleDateButton;
	// Time intervals
	private ArrayList<String>	stringIntervalList				= new ArrayList<String>();
	/**
	 * Entry 0 of stringTimePeriodList is a prompt, so label i+1 belongs to startTimePeriodList and
	 * endTimePeriodList index i. loadTimePeriods fills all three together and must keep them
	 * aligned.
	 */
	private ArrayList<String>	stringTimePeriodList			= new ArrayList<String>();
	private ArrayList<Long>		startTimePeriodList				= new ArrayList<Long>();
	private ArrayList<Long>		endTimePeriodList				= new ArrayList<Long>();
	/**
	 * Working copy edited by every control. loadSubject replaces the whole object, so listeners
	 * read this field when they run and must not hold an older reference.
	 */
	private SubjectObject			subject;
	// Subject Hashmaps
	HashMap<String, SubjectObject>	subjectNameToSubjectObject;
	// AutoCompletes
	private AutoCompleteTextView		eSubject;
	private AutoCompleteTextView		eNameShort;
	private AutoCompleteTextView		eType;
	private AutoCompleteTextView		eRoom;
	private AutoCompleteTextView		eTeacher;
	/**
	 * Pattern for the irregular repeat mode, built with the occur, no-occur and delete buttons as
	 * a string of 'o' and '-' characters capped at 30.
	 */
	private EditText					patternEditText;
	private Spinner					spinnerRepeatMode;
	private Spinner					spinnerDayOfWeek;
	private Spinner					spinnerWeekAOrB;
	private TextView				titleDayOfWeek;
	private TextView				titleSpinnerWeekAOrB;
	private TextView				titleDate;
	private Spinner					spinnerEveryXWeeks;
	private TextView				titlePickStartDate;
	private TextView				titleEdWeekCycle;
	// CheckBox time period
	private CheckBox					timePeriodCheckBox;
	private CheckBox					timePeriodDefaultCheckBox;
	private EditText					timePeriodStartEditText;
	private EditText					timePeriodEndEditText;
	private CheckBox					cbSeveralTimesPerWeek;
	private EditText					fieldSeveralDaysOfWeek;
	/**
	 * Seven flags in the same order as the days spinner. The multi-choice dialog edits them in
	 * place, and save reads them when several days per week is checked.
	 */
	private boolean[]			dayOfWeekOccurrences;
	// Layouts
	private LinearLayout		patternContainer;
	// Colors
	private static final int	COLOR_PALETTE_SIZE					= 19;
	/**
	 * settings_colorPalette has COLOR_PALETTE_SIZE + 1 = 20 slots, and loadColorPalette fills only
	 * indices 0 to 18 from preferences, using these entries as fallbacks. Slot 19 keeps its
	 * initial 0, which is the same value as the transparent entry here.
	 */
	private final int[]			DEFAULT_COLOR_PALETTE		= new int[] {
			0xffe57373, // Red
			0xfff06292, // Pink
			0xffba68c8, // Purple
			0xff9575cd, // Deep purple
			0xff7986cb, // Indigo
			0xff64b5f6, // Blue
			0xff4fc3f7, // Light blue
			0xff4dd0e1, // Cyan
			0xff4db6ac, // Teal
			0xff81c784, // Green
			0xffaed581, // Light green
			0xffdce775, // Lime
			0xfffff176, // Yellow
			0xffffd54f, // Amber
			0xffffb74d, // Orange
			0xffff8a65, // Deep orange
			0xff90a4ae, // Blue grey
			0xff000000, // Black
			0xffffffff, // White
			0x00000000  // Transparent
	};
	// Color swatches
	private int[]		settings_colorPalette				= new int[COLOR_PALETTE_SIZE + 1];
	/**
	 * Swatch views added to the layout in onCreate. textColorSelected and backgroundColorSelected
	 * repaint their inner color_picker_swatch image, and tapping either one opens the palette
	 * dialog for its colour.
	 */
	private View					colorCircleText;
	private View					colorCircleBackground;
	// Appointment selector
	SubjectObject subjectBefore = null;
	/**
	 * Non-null only after loadSubject runs in a partial edit mode. save inserts each non-null
	 * piece as a new row and passes it to updateItemSubjectReferences together with the edited row
	 * id.
	 */
	SubjectObject subjectAfter = null;
	// Save old short name
	private String shortNameBeforeEditing = null;
	// Names of all subjects
	String[]					allSubjectNames;
	/**
	 * Distinct non-empty values gathered from every stored subject, in HashSet iteration order.
	 * They feed both the autocomplete adapters and the arrow-button pick lists.
	 */
	String[]					allSubjectLocations;
	String[]					allSubjectTypes;
	String[]					allSubjectTeachers;

	/**
	 * Only the copy and create states set a title here; the edit state keeps the title the
	 * activity already has.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Set title
		if (subjectCreationState == STATE_EDIT_COPY_OF_SUBJECT) {
			getSupportActionBar().setTitle(getResources().getString(R.string.edit_copy));
		} else if (subjectCreationState == STATE_CREATE_NEW_SUBJECT) {
			getSupportActionBar().setTitle(getResources().getString(R.string.create_subject));
		}
	}

	/**
	 * The order of steps matters. Views and adapters are built first, then `subject` is seeded or
	 * loaded, and only then is timePeriodCheckBox's listener attached, so the initial setChecked
	 * does not run changeTimePeriodVisibility. After that the fields are filled and
	 * dayOfWeekOccurrences is seeded from the day spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newsubject);
		// build design
		buildDesign(R.layout.newsubject, new int[] { 2, 4, 3 });
		// The palette is loaded before any swatch dialog can open, because startColorSelector
		// passes settings_colorPalette as it is.
		loadColorPalette();
		// Check state
		if (getIntent().hasExtra("EXTRA_COPY")) {
			// EXTRA_COPY is checked before "id". A copy still goes through loadSubject in the else
			// branch below, but save only updates an existing row in STATE_EDIT_EXISTING_SUBJECT,
			// so a copy is written as new rows.
			subjectCreationState = STATE_EDIT_COPY_OF_SUBJECT;
		} else if (!getIntent().hasExtra("id")) {
			subjectCreationState = STATE_CREATE_NEW_SUBJECT;
		} else {
			subjectCreationState = STATE_EDIT_EXISTING_SUBJECT;
		}
		// Find views
		fieldSeveralDaysOfWeek = (EditText) findViewById(R.id.field_several_days_of_week);
		patternEditText = (EditText) findViewById(R.id.edittext_pattern);
		patternContainer = (LinearLayout) findViewById(R.id.container_pattern);
		// CheckBox time period
		timePeriodCheckBox = (CheckBox) findViewById(R.id.timeperiod_checkbox);
		// Default period
		timePeriodDefaultCheckBox = (CheckBox) findViewById(R.id.timeperiod_default_checkbox);
		// Time period
		timePeriodStartEditText = (EditText) findViewById(R.id.pickTimePeriodStart);
		timePeriodEndEditText = (EditText) findViewById(R.id.pickTimePeriodEnd);
		// CheckBox times per weeks
		cbSeveralTimesPerWeek = (CheckBox) findViewById(R.id.cb_several_times_per_week);
		// Week cycle spinner
		titleSpinnerWeekAOrB = (TextView) findViewById(R.id.title_spinner_week_a_or_b);
		spinnerWeekAOrB = (Spinner) findViewById(R.id.spinner_week_a_or_b);
		spinnerEveryXWeeks = (Spinner) findViewById(R.id.spinner_every_x_weeks);
		titlePickStartDate = (TextView) findViewById(R.id.title_pickDate);
		titleDate = (TextView) findViewById(R.id.title_date);
		titleDayOfWeek = (TextView) findViewById(R.id.title_dayofweek);
		titleEdWeekCycle = (TextView) findViewById(R.id.title_ed_weekcycle);
		// The title's $NUMBER placeholder is shown as a literal "X", while the every-X-weeks
		// spinner entries get real numbers.
		titleEdWeekCycle.setText(titleEdWeekCycle.getText().toString().replace("$NUMBER", "X"));
		// Init all elements
		fieldSeveralDaysOfWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view argument is unused by showDaysOfWeekDialog, so null is passed.
                showDaysOfWeekDialog(null);
            }
        });
		spinnerWeekAOrB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// getChildAt(0) returns null when the spinner has no child view yet, so
				// recolouring the selected text is wrapped to keep a failure from stopping the
				// repeat-mode update below.
				try{
					((TextView)arg0.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
				}catch (Throwable t) {
					t.printStackTrace();
				}
				// The value 2 (WEEK_STRAIGHT_POSITION) is passed as a position of the repeat
				// spinner, where 2 is the week-cycle mode. getRepeatModeFromSpinnerPosition then
				// reads this spinner to choose week A, week B, straight or odd.
				subject.setRepeatMode(getRepeatModeFromSpinnerPosition(WEEK_STRAIGHT_POSITION));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spinnerDayOfWeek = (Spinner) findViewById(R.id.spinner_dayofweek);
		// Positions 0 to 6 of this adapter are used directly as day ids, matched against
		// subject.getDayId(), dayOfWeekOccurrences and the daysshort names.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.days,android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDayOfWeek.setAdapter(adapter);
		spinnerDayOfWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				((TextView)arg0.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		cbSeveralTimesPerWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Swaps the single-day spinner for the multi-day text field; updateRepeatMode
				// unchecks the box for any mode other than weekly.
				changeSeveralTimesPerWeekMode(isChecked);
			}
		});
				// Hashmaps for fast autocomplete!
				DbAdapter dataBase = new DbAdapter(this);
				// Every subject is read once here so the autocomplete and pick-list data stay in
				// memory for the life of the screen.
				dataBase.openReadable();
				LinkedList<SubjectObject> allSubjects = dataBase.getAllSubjets();
				dataBase.close();
				// Keyed by long name; when two stored subjects share a long name, the later one
				// returned by getAllSubjets replaces the earlier, and that is the one
				// copyFromSubject uses.
				subjectNameToSubjectObject = new HashMap<String, SubjectObject>(); 
				Set<String> locationsSet = new HashSet<String>();
				Set<String> namesSet = new HashSet<String>();
				Set<String> typesSet = new HashSet<String>();
				Set<String> teachersSet = new HashSet<String>();
				Set<String> namesShortSet = new HashSet<String>();
				for (SubjectObject subject : allSubjects) {
					// Add name and subject
					if(subject.getNameLong() != null && subject.getNameLong().length() > 0){
						// Null or empty values are skipped for every field, so blank entries never
						// appear as suggestions or in the arrow pick lists.
						subjectNameToSubjectObject.put(subject.getNameLong(), subject);
						namesSet.add(subject.getNameLong());
					}
					if(subject.getRoom() != null && subject.getRoom().length() > 0){
						locationsSet.add(subject.getRoom());
					}
					if(subject.getType() != null && subject.getType().length() > 0){
						typesSet.add(subject.getType());
					}
					if(subject.getTeacher() != null && subject.getTeacher().length() > 0){
						teachersSet.add(subject.getTeacher());
					}
					if(subject.getNameShort() != null && subject.getNameShort().length() > 0){
						namesShortSet.add(subject.getNameShort());
					}
				}
				// Converting the sets removes duplicates, but the array order follows HashSet
				// iteration order, not any sort.
				allSubjectNames = namesSet.toArray(new String[namesSet.size()]);
				allSubjectLocations = locationsSet.toArray(new String[locationsSet.size()]);
				allSubjectTypes = typesSet.toArray(new String[typesSet.size()]);
				allSubjectTeachers = teachersSet.toArray(new String[teachersSet.size()]);
				String[] allSubjectNamesShort = namesShortSet.toArray(new String[namesShortSet.size()]);
				eSubject = (AutoCompleteTextView) findViewById(R.id.ed_subject);
				eSubject.setAdapter(
					new ArrayAdapter<String>(this ,android.R.layout.simple_dropdown_item_1line, allSubjectNames)
				);
				// If a subject is picked from the dropdown, offer to copy its data
				eSubject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Picking a dropdown suggestion goes through onSubjectAutocomplete, which asks
					// whether to copy the rest of that subject's data.
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						onSubjectAutocomplete();
					}
				});
				eNameShort = (AutoCompleteTextView) findViewById(R.id.ed_subjectShort);
				eNameShort.setAdapter(new ArrayAdapter<String>(this ,android.R.layout.simple_dropdown_item_1line, allSubjectNamesShort));
				eRoom = (AutoCompleteTextView) findViewById(R.id.ed_room);
				eRoom.setAdapter(new ArrayAdapter<String>(this ,android.R.layout.simple_dropdown_item_1line, allSubjectLocations));
				eType = (AutoCompleteTextView) findViewById(R.id.ed_type);
				eType.setAdapter(new ArrayAdapter<String>(this ,android.R.layout.simple_dropdown_item_1line, allSubjectTypes));
				eTeacher = (AutoCompleteTextView) findViewById(R.id.ed_teacher);
				eTeacher.setAdapter(new ArrayAdapter<String>(this ,android.R.layout.simple_dropdown_item_1line, allSubjectTeachers));
				// Shown for the every-X-weeks and irregular modes; both this field and dateButton
				// edit the subject's cycle start date.
				cycleDateButton = (EditText) findViewById(R.id.pickDate);
				cycleDateButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						openCycleStartDatePickerDialog();
					}
				});
				// Tint icons
		findViewById(R.id.arrow1).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.arrow3).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.arrow4).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.arrow5).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		// mutate() is called before tinting so the colour filter changes only this view's drawable
		// and not others that share the same drawable state.
		findViewById(R.id.iv_info).getBackground().mutate();
		findViewById(R.id.iv_info).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.iv_location).getBackground().mutate();
		findViewById(R.id.iv_location).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.iv_person).getBackground().mutate();
		findViewById(R.id.iv_person).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		findViewById(R.id.iv_name).getBackground().mutate();
		findViewById(R.id.iv_name).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		((ImageView)findViewById(R.id.iv_arrow)).getDrawable().mutate();
		((ImageView)findViewById(R.id.iv_arrow)).getDrawable().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
		// get displays for the date and time
		dateButton = (EditText) findViewById(R.id.button_date);
		// Same picker as cycleDateButton, because the once mode stores its single date as the
		// cycle start date.
		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCycleStartDatePickerDialog();
			}
		});
		// Time period
		timePeriodStartEditText.setOnClickListener(new View.OnClickListener() {
			// The period start and end fields open date pickers instead of accepting typed text.
			public void onClick(View v) {
				openPeriodStartDatePickerDialog();
			}
		});
		timePeriodEndEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openPeriodEndDatePickerDialog();
			}
		});
		// get displays for the date and time
		mStartTimeDisplay = (EditText) findViewById(R.id.pickStartTime);
		// Times are set only through pickers; each picker's callback keeps start no later than
		// end.
		mStartTimeDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showStartTimeDialog();
			}
		});
		mEndTimeDisplay = (EditText) findViewById(R.id.pickEndTime);
		mEndTimeDisplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showEndTimeDialog();
			}
		});
		//Fill time intervals
		loadTimeIntervals();
		//Fill time periods
		loadTimePeriods();
		//Select Spinner for time periods
		Spinner pickTimePeriodSpinner = (Spinner) findViewById(R.id.pickSavedTimePeriod);
		// loadTimeIntervals and loadTimePeriods must run before these adapters are built, because
		// each adapter wraps the same list object. Later refreshes clear and refill those lists in
		// place and then notify the adapter.
		ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				stringTimePeriodList);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pickTimePeriodSpinner.setAdapter(periodAdapter);
		pickTimePeriodSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int periodPosition, long id) {
				try{
					((TextView)parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
				}catch (Throwable t) {
					t.printStackTrace();
				}
				// Position 0 is the prompt entry and also the initial selection, so nothing
				// changes for it; position 2, for example, applies startTimePeriodList.get(1) and
				// endTimePeriodList.get(1).
				if(periodPosition == 0) return;
				changeTimePeriod(periodPosition-1);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Every X weeks spinner
		String everyXWeeksString = getResources().getString(R.string.every_x_weeks);
		// Nine labels for every 1 to 9 weeks. Position p means a cycle rate of p + 1 in both save
		// and fillFieldsWithSubject.
		String[] stringsEveryXWeeks = new String[9];
		for(int i=0; i < 9; i++){
			stringsEveryXWeeks[i] = everyXWeeksString.replace("$NUMBER", "" + (i+1));
		}
		ArrayAdapter<String> everyXWeeksAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				stringsEveryXWeeks);
		everyXWeeksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEveryXWeeks.setAdapter(everyXWeeksAdapter);
		spinnerEveryXWeeks.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int periodPosition, long id) {
				try{
					((TextView)parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
				}catch (Throwable t) {
					t.printStackTrace();
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		//Select Spinner for time intervals
		Spinner pickTimeIntervalSpinner = (Spinner) findViewById(R.id.pickTimeInterval);
		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				stringIntervalList);
		intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		pickTimeIntervalSpinner.setAdapter(intervalAdapter);
		pickTimeIntervalSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int intervalPosition, long id) {
				try{
					((TextView)parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
				}catch (Throwable t) {
					t.printStackTrace();
				}
				// The same prompt offset as the period spinner; changeTimeInterval moves its
				// cursor to intervalPosition - 1, which matches the order loadTimeIntervals
				// listed.
				if(intervalPosition == 0) return;
				changeTimeInterval(intervalPosition-1);
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Opens TimeIntervals for editing; onActivityResult reloads the interval list when it
		// returns with TIME_INTERVAL_DIALOG_ID.
		Button changeTimeIntervalButton = (Button) findViewById(R.id.changeTimeInterval);
		View.OnClickListener buttonlistenerChangeTimeInterval = new View.OnClickListener() {
			public void onClick(View v) {
				startTimeIntervalsActivity();
			}
		};
		changeTimeIntervalButton.setOnClickListener(buttonlistenerChangeTimeInterval);
		changeTimeIntervalButton.setCompoundDrawablesWithIntrinsicBounds(
				GeneralUtils.getColoredIcon(this, R.drawable.ic_edit_black_24dp,settings_selectedDesign), null, null, null);
		//Create Color swatches
		colorCircleText = createColorSwatch(2, Color.BLUE, Color.GREEN,0);
		((LinearLayout) findViewById(R.id.container_color_text)).addView(colorCircleText);
		// Size 2 selects the small swatch dimensions, and key 1 is KEY_CHANGEBACKGROUNDCOLOR. The
		// circle colour shown is replaced when fillFieldsWithSubject calls
		// backgroundColorSelected.
		colorCircleBackground = createColorSwatch(2, Color.BLUE, Color.GREEN,1);
		((LinearLayout) findViewById(R.id.container_color_background)).addView(colorCircleBackground);
		// Repeat mode spinner
		spinnerRepeatMode = (Spinner) findViewById(R.id.spinner_repeatmode);
		String[] repeatModes = getResources().getStringArray(R.array.repeat_modes);
		// Entry 3 is the every-X-weeks mode, matching case 3 in getRepeatModeFromSpinnerPosition,
		// so its placeholder is shown as a lowercase x.
		repeatModes[3] = repeatModes[3].replace("$NUMBER", "x");
		ArrayAdapter<CharSequence> adapterRepeatModes = new ArrayAdapter<CharSequence>(this, 
				android.R.layout.simple_spinner_item, repeatModes);
		adapterRepeatModes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerRepeatMode.setAdapter(adapterRepeatModes);
		spinnerRepeatMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int pos, long id) {
				try{
					((TextView)parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
				}catch (Throwable t) {
					t.printStackTrace();
				}
				// The mode is stored before updateRepeatMode runs, because updateRepeatMode
				// chooses which rows to show from subject.getRepeatMode().
				subject.setRepeatMode(getRepeatModeFromSpinnerPosition(pos));
				updateRepeatMode();
			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Starting object; a new subject gets the intent values below, and the other two states
		// replace it entirely in loadSubject.
		subject = SubjectObject.getDefaultSubject();
		// Create default start and end date
		if (subjectCreationState == STATE_CREATE_NEW_SUBJECT) {
			// Each extra has a fallback: day 0, 10:00 to 11:00, cycle start at EXTRA_TIME or now,
			// and weekly repeat.
			subject.setDayId(getIntent().getIntExtra("EXTRA_DAY", 0));
			subject.setStartHour(getIntent().getIntExtra("EXTRA_STARTHOURS", 10));
			subject.setStartMinute(getIntent().getIntExtra("EXTRA_STARTMINUTES", 0));
			subject.setEndHour(getIntent().getIntExtra("EXTRA_ENDHOURS", 11));
			subject.setEndMinute(getIntent().getIntExtra("EXTRA_ENDMINUTES", 0));
			subject.setCycleStartDate(getIntent().getLongExtra(EXTRA_TIME, Calendar.getInstance().getTimeInMillis()));
			subject.setRepeatMode(Constants.SUBJECT_REPEAT_WEEKLY);
			// The default period comes from settings. Start 0 and end Long.MAX_VALUE mean
			// unlimited, and any bounded value pre-checks the period box and shows its container.
			subject.setStartDate(settings_default_timeperiod_start);
			subject.setEndDate(settings_default_timeperiod_end);
			// Check checkbox
			if(subject.getStartDate() != 0 || subject.getEndDate() != Long.MAX_VALUE){
				timePeriodCheckBox.setChecked(true);
				((LinearLayout) findViewById(R.id.container_time_period)).setVisibility(View.VISIBLE);
			}
		} else {
			loadSubject(getIntent().getExtras().getLong("id"), false);
		}
		// Unchecking resets the dates to the unlimited values 0 and Long.MAX_VALUE; checking only
		// shows the container and leaves the dates as they are.
		timePeriodCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked){
					subject.setStartDate(0);
					subject.setEndDate(Long.MAX_VALUE);
					updateTimeDisplay();
				}
				changeTimePeriodVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});
		// Runs for every state after `subject` is final for this pass. loadSubject refreshes the
		// views itself only when copy is true.
		fillFieldsWithSubject();
		updateTimeDisplay();
		// Days of week as boolean
		dayOfWeekOccurrences = new boolean[7];
		// Seeds the multi-day flags with the day the spinner shows now, so turning on several days
		// per week starts from the subject's own day.
		dayOfWeekOccurrences[spinnerDayOfWeek.getSelectedItemPosition()] = true;
		updateVisibleDaysField();
	}
	/**
	 * When shown, the scroll to the bottom is posted 200 ms later instead of running at once,
	 * after the container has changed from GONE to VISIBLE.
	 */
	private void changeTimePeriodVisibility(int visibility) {
		((LinearLayout) findViewById(R.id.container_time_period)).setVisibility(visibility);
		if(visibility == View.VISIBLE){
			((LinearLayout) findViewById(R.id.container_time_period)).postDelayed(new Runnable() {
				@Override
				public void run() {
					((ScrollView) findViewById(R.id.scrollview)).fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 200);
		}
	}
	/**
	 * An exact match against a known long name asks whether to copy that subject's data. Because
	 * the names come from a set, at most one dialog appears.
	 */
	private void onSubjectAutocomplete() {
		String selectedSubject = eSubject.getText().toString();
		for (String existingSubjectName : allSubjectNames){
			if(existingSubjectName.equals(selectedSubject)) {
				showCopyAllDialog(existingSubjectName);
			}
		}
	}
	private void changeSeveralTimesPerWeekMode(boolean activate) {
		if (activate) {
			spinnerDayOfWeek.setVisibility(View.GONE);
			fieldSeveralDaysOfWeek.setVisibility(View.VISIBLE);
		} else {
			spinnerDayOfWeek.setVisibility(View.VISIBLE);
			fieldSeveralDaysOfWeek.setVisibility(View.GONE);
		}
	}
	/**
	 * Pushes `subject` into the views. Each setSelection is guarded by getCount, so a day id,
	 * cycle rate or mode beyond the spinner's range leaves the current selection in place.
	 */
	private void fillFieldsWithSubject() {
		// Name, Short name, Type, Room, Teacher
		eSubject.setText(subject.getNameLong());
		eNameShort.setText(subject.getNameShort());
		eType.setText(subject.getType());
		eRoom.setText(subject.getRoom());
		eTeacher.setText(subject.getTeacher());
		// Spinners
		patternEditText.setText(subject.getCyclePattern());
		if(spinnerDayOfWeek.getCount() > subject.getDayId()){
			spinnerDayOfWeek.setSelection(subject.getDayId(),true);
		}
		// A cycle pattern whose rate is 3, for example, selects position 2 ("every 3 weeks").
		if(spinnerEveryXWeeks.getCount() > CalendarUtils.getCycleRateFromCyclePattern(subject.getCyclePattern())-1){
			spinnerEveryXWeeks.setSelection(CalendarUtils.getCycleRateFromCyclePattern(subject.getCyclePattern())-1);
		}
		if(spinnerRepeatMode.getCount() > getSpinnerPositionFromRepeatMode(subject.getRepeatMode())){
			spinnerRepeatMode.setSelection(getSpinnerPositionFromRepeatMode(subject.getRepeatMode()));
		}
		// Colors
		backgroundColorSelected(subject.getBackgroundColor());
		// Colours go through the same methods as user picks, so the preview and the swatch circles
		// are updated as well.
		textColorSelected(subject.getTextColor());
		// Week Cycle
		switch (subject.getRepeatMode()) {
			// Only the four week-cycle modes select an entry in the week A/B spinner; every other
			// mode leaves it as it is.
			case Constants.SUBJECT_REPEAT_WEEK_A:
				if(spinnerWeekAOrB.getCount() > WEEK_A_POSITION) {
					spinnerWeekAOrB.setSelection(WEEK_A_POSITION);
				}
				break;
			case Constants.SUBJECT_REPEAT_WEEK_B:
				if(spinnerWeekAOrB.getCount() > WEEK_B_POSITION) {
					spinnerWeekAOrB.setSelection(WEEK_B_POSITION);
				}
				break;
			case Constants.SUBJECT_REPEAT_WEEK_STRAIGHT:
				if(spinnerWeekAOrB.getCount() > WEEK_STRAIGHT_POSITION) {
					spinnerWeekAOrB.setSelection(WEEK_STRAIGHT_POSITION);
				}
				break;
			case Constants.SUBJECT_REPEAT_WEEK_ODD:
				if(spinnerWeekAOrB.getCount() > WEEK_ODD_POSITION) {
					spinnerWeekAOrB.setSelection(WEEK_ODD_POSITION);
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Maps repeat spinner positions to modes. Position 0 and any unlisted position give weekly.
	 * Position 2 looks at spinnerWeekAOrB: for example, week spinner position 1 gives
	 * SUBJECT_REPEAT_WEEK_B, and any position other than 0, 1 or 2 gives SUBJECT_REPEAT_WEEK_ODD.
	 */
	private int getRepeatModeFromSpinnerPosition(int pos) {
		int repeatMode = Constants.SUBJECT_REPEAT_WEEKLY;
		switch (pos) {
		case 1:
			repeatMode = Constants.SUBJECT_REPEAT_ONCE;
			break;
		case 2:
			repeatMode = (spinnerWeekAOrB.getSelectedItemPosition() == WEEK_A_POSITION) ? Constants.SUBJECT_REPEAT_WEEK_A
					: ( (spinnerWeekAOrB.getSelectedItemPosition() == WEEK_B_POSITION) ? Constants.SUBJECT_REPEAT_WEEK_B 
							: ( (spinnerWeekAOrB.getSelectedItemPosition() == WEEK_STRAIGHT_POSITION) ? Constants.SUBJECT_REPEAT_WEEK_STRAIGHT : Constants.SUBJECT_REPEAT_WEEK_ODD));
			break;
		case 3:
			repeatMode = Constants.SUBJECT_REPEAT_EVERY_X_WEEKS;
			break;
		case 4:
			repeatMode = Constants.SUBJECT_REPEAT_IRREGULARLY;
			break;
		default:
			break;
		}
		return repeatMode;
	}
	/**
	 * Inverse mapping: all four week-cycle modes collapse to position 2 and unmatched modes to 0.
	 * The switch reads subject.getRepeatMode(), which is the value both callers pass in.
	 */
	private int getSpinnerPositionFromRepeatMode(int repeatMode) {
		int repeatModeID = 0;
		switch (subject.getRepeatMode()) {
		case Constants.SUBJECT_REPEAT_ONCE:
			repeatModeID = 1;
			break;
		case Constants.SUBJECT_REPEAT_WEEK_A:
		case Constants.SUBJECT_REPEAT_WEEK_B:
		case Constants.SUBJECT_REPEAT_WEEK_STRAIGHT:
		case Constants.SUBJECT_REPEAT_WEEK_ODD:
			repeatModeID = 2;
			break;
		case Constants.SUBJECT_REPEAT_EVERY_X_WEEKS:
			repeatModeID = 3;
			break;
		case Constants.SUBJECT_REPEAT_IRREGULARLY:
			repeatModeID = 4;
			break;
		default:
			break;
		}
		return repeatModeID;
	}
	// Start date cycle
	private void openCycleStartDatePickerDialog() {
		// The chosen day is stored through WeekCalendar.getMiddleTimeOfDay, and the picker opens
		// on the current cycle start date.
		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				subject.setCycleStartDate(WeekCalendar.getMiddleTimeOfDay(calendar.getTimeInMillis()));
				updateTimeDisplay();
			}
		};
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(subject.getCycleStartDate());
		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
				this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		datePickerDialog.show(this);
	}
	// Start and End date
	private void openPeriodStartDatePickerDialog() {
		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				subject.setStartDate(WeekCalendar.getStartTimeOfDay(calendar.getTimeInMillis()));
				updateTimeDisplay();
			}
		};
		Calendar calendar = Calendar.getInstance();
		// A start of 0 means unlimited, so the picker opens on today instead of that stored value.
		if (subject.getStartDate() == 0) {
			calendar.setTimeInMillis(System.currentTimeMillis());
		} else {
			calendar.setTimeInMillis(subject.getStartDate());
		}
		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
				this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		datePickerDialog.show(this);
	}
	private void openPeriodEndDatePickerDialog() {
		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				subject.setEndDate(WeekCalendar.getEndTimeOfDay(calendar.getTimeInMillis()));
				updateTimeDisplay();
			}
		};
		Calendar calendar = Calendar.getInstance();
		// An end of Long.MAX_VALUE means unlimited, so the picker opens on today.
		if (subject.getEndDate() == Long.MAX_VALUE) {
			calendar.setTimeInMillis(System.currentTimeMillis());
		} else {
			calendar.setTimeInMillis(subject.getEndDate());
		}
		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
				this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		datePickerDialog.show(this);
	}
	private void startTimeIntervalsActivity() {
		Intent iTimeIntervals = new Intent(this, TimeIntervals.class);
		// The request code is matched in onActivityResult, where the interval list is reloaded.
		startActivityForResult(iTimeIntervals,TIME_INTERVAL_DIALOG_ID);
	}
	/**
	 * Moves to row intervalID of fetchAllTimeIntervals, the same query loadTimeIntervals lists,
	 * and copies its four time columns into `subject`. Only the times change; the day and dates
	 * stay as they are.
	 */
	private void changeTimeInterval(int intervalID) {
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.open();
		Cursor myCursor = dataBase.fetchAllTimeIntervals();
		if (myCursor != null) {
			myCursor.moveToPosition(intervalID);
			subject.setStartHour(myCursor.getInt(myCursor.getColumnIndex("tistarthours")));
			subject.setStartMinute(myCursor.getInt(myCursor.getColumnIndex("tistartminutes")));
			subject.setEndHour(myCursor.getInt(myCursor.getColumnIndex("tiendhours")));
			subject.setEndMinute(myCursor.getInt(myCursor.getColumnIndex("tiendminutes")));
			myCursor.close();
		}
		dataBase.close();
		updateTimeDisplay();
	}
	/**
	 * Any mode other than weekly unchecks the several-days box, and its listener switches back to
	 * the day spinner. Weekly shows day and multi-day; once shows only the date; week cycles show
	 * day and week A/B; every X weeks shows day, cycle start and rate; irregular shows day,
	 * pattern and cycle start.
	 */
	private void updateRepeatMode() {
		if(subject.getRepeatMode() != Constants.SUBJECT_REPEAT_WEEKLY) {
			cbSeveralTimesPerWeek.setChecked(false);
		}
		switch(subject.getRepeatMode()){
			case Constants.SUBJECT_REPEAT_WEEKLY:
				spinnerDayOfWeek.setVisibility(View.VISIBLE);
				titleDayOfWeek.setVisibility(View.VISIBLE);
				dateButton.setVisibility(View.GONE);
				titleDate.setVisibility(View.GONE);
				spinnerWeekAOrB.setVisibility(View.GONE);
				titleSpinnerWeekAOrB.setVisibility(View.GONE);
				patternContainer.setVisibility(View.GONE);
				titlePickStartDate.setVisibility(View.GONE);
				cycleDateButton.setVisibility(View.GONE);
				titleEdWeekCycle.setVisibility(View.GONE);
				spinnerEveryXWeeks.setVisibility(View.GONE);
				cbSeveralTimesPerWeek.setVisibility(View.VISIBLE);
				break;
			case Constants.SUBJECT_REPEAT_ONCE:
				spinnerDayOfWeek.setVisibility(View.GONE);
				titleDayOfWeek.setVisibility(View.GONE);
				dateButton.setVisibility(View.VISIBLE);
				titleDate.setVisibility(View.VISIBLE);
				spinnerWeekAOrB.setVisibility(View.GONE);
				titleSpinnerWeekAOrB.setVisibility(View.GONE);
				patternContainer.setVisibility(View.GONE);
				titlePickStartDate.setVisibility(View.GONE);
				cycleDateButton.setVisibility(View.GONE);
				titleEdWeekCycle.setVisibility(View.GONE);
				spinnerEveryXWeeks.setVisibility(View.GONE);
				cbSeveralTimesPerWeek.setVisibility(View.GONE);
				break;
			case Constants.SUBJECT_REPEAT_WEEK_A: case Constants.SUBJECT_REPEAT_WEEK_B: 
			case Constants.SUBJECT_REPEAT_WEEK_STRAIGHT: case Constants.SUBJECT_REPEAT_WEEK_ODD:
				spinnerDayOfWeek.setVisibility(View.VISIBLE);
				titleDayOfWeek.setVisibility(View.VISIBLE);
				dateButton.setVisibility(View.GONE);
				titleDate.setVisibility(View.GONE);
				spinnerWeekAOrB.setVisibility(View.VISIBLE);
				titleSpinnerWeekAOrB.setVisibility(View.VISIBLE);
				patternContainer.setVisibility(View.GONE);
				titlePickStartDate.setVisibility(View.GONE);
				cycleDateButton.setVisibility(View.GONE);
				titleEdWeekCycle.setVisibility(View.GONE);
				spinnerEveryXWeeks.setVisibility(View.GONE);
				cbSeveralTimesPerWeek.setVisibility(View.GONE);
				break;
			case Constants.SUBJECT_REPEAT_EVERY_X_WEEKS:
				spinnerDayOfWeek.setVisibility(View.VISIBLE);
				titleDayOfWeek.setVisibility(View.VISIBLE);
				dateButton.setVisibility(View.GONE);
				titleDate.setVisibility(View.GONE);
				spinnerWeekAOrB.setVisibility(View.GONE);
				titleSpinnerWeekAOrB.setVisibility(View.GONE);
				patternContainer.setVisibility(View.GONE);
				titlePickStartDate.setVisibility(View.VISIBLE);
				cycleDateButton.setVisibility(View.VISIBLE);
				titleEdWeekCycle.setVisibility(View.VISIBLE);
				spinnerEveryXWeeks.setVisibility(View.VISIBLE);
				cbSeveralTimesPerWeek.setVisibility(View.GONE);
				break;
			case Constants.SUBJECT_REPEAT_IRREGULARLY: 
				spinnerDayOfWeek.setVisibility(View.VISIBLE);
				titleDayOfWeek.setVisibility(View.VISIBLE);
				dateButton.setVisibility(View.GONE);
				titleDate.setVisibility(View.GONE);
				spinnerWeekAOrB.setVisibility(View.GONE);
				titleSpinnerWeekAOrB.setVisibility(View.GONE);
				patternContainer.setVisibility(View.VISIBLE);
				titlePickStartDate.setVisibility(View.VISIBLE);
				cycleDateButton.setVisibility(View.VISIBLE);
				titleEdWeekCycle.setVisibility(View.GONE);
				spinnerEveryXWeeks.setVisibility(View.GONE);
				cbSeveralTimesPerWeek.setVisibility(View.GONE);
			break;
		}
	}
	/**
	 * Reads row `id` into `subject`. When copy is true, the current times and spinner day are kept
	 * while everything else comes from the row. When copy is false in a partial edit mode, two
	 * more objects are built from the same row, ready to become the before and after pieces.
	 */
	private void loadSubject(long id, boolean copy) {
		// get appointment
		int appointmentSelection = getIntent().getIntExtra(EXTRA_APPOINTMENT_SELECTION, EDIT_MODE_ALL);
		// Build subject
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.open();
		Cursor myCursor = dataBase.fetchSubject(id);
		if (myCursor != null) {
			// Only a cursor already on its first row is read; otherwise `subject` keeps its
			// earlier value.
			if (myCursor.isFirst()) {
				int startHourBackup = 0, endHourBackup = 0, startMinuteBackup = 0, endMinuteBackup = 0, dayOfWeekBackup = 0;
				if (copy) {
					startHourBackup = subject.getStartHour();
					endHourBackup = subject.getEndHour();
					startMinuteBackup = subject.getStartMinute();
					endMinuteBackup = subject.getEndMinute();
					dayOfWeekBackup = spinnerDayOfWeek.getSelectedItemPosition();
				}
				subject = GeneralUtils.getSubjectFromCursor(myCursor);
				if(!copy && appointmentSelection != EDIT_MODE_ALL){
					subjectBefore = GeneralUtils.getSubjectFromCursor(myCursor);
					subjectAfter = GeneralUtils.getSubjectFromCursor(myCursor);
				}
				if (copy) {
					subject.setStartHour(startHourBackup);
					subject.setStartMinute(startMinuteBackup);
					subject.setEndHour(endHourBackup);
					subject.setEndMinute(endMinuteBackup);
					subject.setDayId(dayOfWeekBackup);
				}
				// Only the first load records the short name, so a later copy load does not
				// overwrite it. save compares against this value to decide whether referencing
				// items need the new short name.
				if(shortNameBeforeEditing == null){
					shortNameBeforeEditing = subject.getNameShort();
				}
			}
			myCursor.close();
		}
		dataBase.close();
		// process appointment mode
		if(!copy && appointmentSelection != EDIT_MODE_ALL){
			// get main date
			long time = getIntent().getLongExtra(EXTRA_TIME, System.currentTimeMillis());
			// create calendar with this one
			WeekCalendar displayedWeek = new WeekCalendar(time);
			// The four boundaries depend on settings_firstDayOfWeek. Before1 is the end of the day
			// before the displayed week (half a day back from its start), Before2 is the week
			// start, After1 is the week end, and After2 is the start of the following day. With
			// EDIT_MODE_THIS, an unlimited subject (0 to Long.MAX_VALUE) becomes three ranges: 0
			// to Before1, Before2 to After1, and After2 to Long.MAX_VALUE.
			long divisionDateBefore1 = WeekCalendar.getEndTimeOfDay(
					displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek) - (DateUtils.DAY_IN_MILLIS / 2));	// end of the day before the current week
			long divisionDateBefore2 = displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek);				// first day of current week
			long divisionDateAfter1 = displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek);				// last day of current week
			long divisionDateAfter2 = WeekCalendar.getStartTimeOfDay(
					displayedWeek.getWeekEndTimeInMillis(settings_firstDayOfWeek) + (DateUtils.DAY_IN_MILLIS / 2));		// start of the day after the current week
			switch(appointmentSelection){
				case EDIT_MODE_THIS:
					subjectBefore.setEndDate(divisionDateBefore1);
					subject.setStartDate(divisionDateBefore2);
					subjectAfter.setStartDate(divisionDateAfter2);
					subject.setEndDate(divisionDateAfter1);
					break;
				case EDIT_MODE_FOLLOWING:
					subjectAfter = null;
					subjectBefore.setEndDate(divisionDateBefore1);
					subject.setStartDate(divisionDateBefore2);
					break;
				case EDIT_MODE_PERCEDING:
					subjectBefore = null;
					subjectAfter.setStartDate(divisionDateAfter2);
					subject.setEndDate(divisionDateAfter1);
					break;
			}
			// check again if the start/end dates of the before/after subject are valid.
			if(subjectBefore != null && subjectBefore.getEndDate() < subjectBefore.getStartDate()){
				subjectBefore = null;
			}
			if(subjectAfter != null && subjectAfter.getEndDate() < subjectAfter.getStartDate()){
				subjectAfter = null;
			}
		}
		// Check checkbox
		if(subject.getStartDate() != 0 || subject.getEndDate() != Long.MAX_VALUE){
			// As in onCreate, any bounded date checks the period box; the box's listener is not
			// attached yet on the first load, so only the visibility is set here.
			timePeriodCheckBox.setChecked(true);
			((LinearLayout) findViewById(R.id.container_time_period)).setVisibility(View.VISIBLE);
		}
		// Update display
		if (copy) {
			// Only the copy path refreshes the views here, because onCreate fills them itself
			// after its own loadSubject call.
			fillFieldsWithSubject();
			updateTimeDisplay();
		}
	}
	// Start Color Pickers
	private void startColorSelector(final int key) {
		// The grid has 4 columns, or 5 in landscape. The dialog starts on the current text or
		// background colour chosen by key, and a short tap applies a colour while a long press
		// opens the free-form picker for that palette slot.
		currentColorPickerMode = key;
		int columns = 4;
		if(DisplayUtils.isInLandscapeOrientation(this)){
			columns = 5;
		}
		ColorPickerDialog colorPickerDialog = ColorPickerDialog.newInstance(
				R.string.colors, settings_colorPalette,
				(key == KEY_CHANGEBACKGROUNDCOLOR ? subject.getBackgroundColor() : subject.getTextColor()), columns,
				(!GeneralUtils.isHoneycombTablet(this) ? 2 : 1));
		colorPickerDialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color, boolean longClick, int fieldIndex) {
				if (!longClick) {
					switch (key) {
					case KEY_CHANGETEXTCOLOR:
						textColorSelected(color);
						break;
					case KEY_CHANGEBACKGROUNDCOLOR:
						backgroundColorSelected(color);
						break;
					}
				} else {
					showArbitraryColorPickerDialog(fieldIndex, color);
				}
			}
		});
		colorPickerDialog.show(getSupportFragmentManager(), "cal");
	}
	/**
	 * The preview background is mutated before MULTIPLY tinting, so the shared drawable is not
	 * recoloured elsewhere. The swatch circle in colorCircleBackground is updated as well.
	 */
	private void backgroundColorSelected(int color) {
		subject.setBackgroundColor(color);
		((LinearLayout) findViewById(R.id.color_preview_background)).getBackground().mutate().setColorFilter(subject.getBackgroundColor(),PorterDuff.Mode.MULTIPLY);
		ImageView mSwatchImage = (ImageView) colorCircleBackground.findViewById(R.id.color_picker_swatch);
		setCircleColor(mSwatchImage, color);
	}
	private void textColorSelected(int color) {
		subject.setTextColor(color);
		((TextView) findViewById(R.id.color_preview_text)).setTextColor(subject.getTextColor());
		ImageView mSwatchImage = (ImageView) colorCircleText.findViewById(R.id.color_picker_swatch);
		setCircleColor(mSwatchImage, color);
	}
	/**
	 * size 1 picks the large dimensions and any other value the small ones. Tapping the swatch
	 * ignores the reported colour and just opens the palette dialog for key, and -1 is passed as
	 * the field index.
	 */
	private ColorPickerSwatch createColorSwatch(int size, int color, int selectedColor, final int key) {
		ColorPickerSwatch.OnColorSelectedListener mOnColorSelectedListener = new ColorPickerSwatch.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color, boolean longClick, int fieldIndex) {
				startColorSelector(key);
			}
		};
		Resources res = getResources();
		int mSwatchLength, mMarginSize;
		if (size == 1) {
			mSwatchLength = res.getDimensionPixelSize(R.dimen.color_swatch_large);
			mMarginSize = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
		} else {
			mSwatchLength = res.getDimensionPixelSize(R.dimen.color_swatch_small);
			mMarginSize = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
		}
		ColorPickerSwatch view = new ColorPickerSwatch(this, color, (color == selectedColor), -1, mOnColorSelectedListener);
		TableRow.LayoutParams params = new TableRow.LayoutParams(mSwatchLength, mSwatchLength);
		params.setMargins(mMarginSize, mMarginSize, mMarginSize, mMarginSize);
		view.setLayoutParams(params);
		return view;
	}
	/**
	 * Reuses the image's GradientDrawable when it has one, otherwise makes an oval. The 1 dp
	 * stroke scales each channel by 230/256; for 0xffe57373 that gives rgb(205, 103, 103). Only
	 * opaque black maps to itself, so only black gets a grey stroke instead.
	 */
	private void setCircleColor(ImageView imageView, int color) {
		Resources res = imageView.getContext().getResources();
		Drawable currentDrawable = imageView.getDrawable();
		GradientDrawable colorChoiceDrawable;
		if ((currentDrawable != null) && (currentDrawable instanceof GradientDrawable)) {
			colorChoiceDrawable = (GradientDrawable) currentDrawable;
		} else {
			colorChoiceDrawable = new GradientDrawable();
			colorChoiceDrawable.setShape(GradientDrawable.OVAL);
		}
		int darkenedColor = Color.rgb(Color.red(color) * 230 / 256, Color.green(color) * 230 / 256, Color.blue(color) * 230 / 256);
		if (color == darkenedColor) {
			darkenedColor = Color.GRAY;
		}
		colorChoiceDrawable.setColor(color);
		colorChoiceDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()), darkenedColor);
		imageView.setImageDrawable(colorChoiceDrawable);
	}
	// Get result from TimeIntervals.class or CopySubject
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// database has changed
		if (resultCode == Constants.RESULT_DATA_CHANGED) {
			// Any result flagged as data changed starts a widget update, whichever request it
			// answers.
			new WidgetUpdateTask(getApplicationContext()).execute();
		}
		// TIME_INTERVAL_DIALOG_ID reloads settings and refills the interval list in place, then
		// notifies its adapter. Request 2 is the copy activity: a result code other than RESULT_OK
		// is passed to loadSubject as a row id, with copy set to true.
		switch (requestCode) {
			case TIME_INTERVAL_DIALOG_ID:
				loadSettings();
				loadTimeIntervals();
				((ArrayAdapter<?>) ((Spinner) findViewById(R.id.pickTimeInterval)).getAdapter()).notifyDataSetChanged();
				break;
			case 2:
				if (resultCode != Activity.RESULT_OK) {
					loadSubject(resultCode, true);
				}
				break;
		}
	}
	/**
	 * Open the Copy Subject activity to select a subject to copy from.
	 */
	private void startCopySubject() {
		Intent iCopySubject = new Intent(this, CopySubject.class);
		// Request code 2 must stay in step with the literal case in onActivityResult.
		startActivityForResult(iCopySubject, 2);
	}
	/**
	 * If the new start is later than the end, the end is pulled up to the start. For example,
	 * 10:00 to 11:00 with a new start of 11:30 compares 690 > 660 and becomes 11:30 to 11:30,
	 * which save then rejects as an empty time range.
	 */
	private void showStartTimeDialog() {
		TimePickerDialogAdapter.OnTimeSetListenerAdapter timeListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
			@Override
			public void onTimeSet(int hourOfDay, int minute) {
				subject.setStartHour(hourOfDay);
				subject.setStartMinute(minute);
				if(subject.getStartHour()*60 + subject.getStartMinute() > 
					subject.getEndHour()*60 + subject.getEndMinute()){
					subject.setEndHour(subject.getStartHour());
					subject.setEndMinute(subject.getStartMinute());
				}
				updateTimeDisplay();
			}
		};
		TimePickerDialogAdapter timePickerDialog = new TimePickerDialogAdapter(this,
				timeListener, subject.getStartHour(), subject.getStartMinute(),
				settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		timePickerDialog.show(this);
	}
	/**
	 * The reverse of the start picker: an end earlier than the start pulls the start down to the
	 * new end.
	 */
	private void showEndTimeDialog() {
		TimePickerDialogAdapter.OnTimeSetListenerAdapter timeListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
			@Override
			public void onTimeSet(int hourOfDay, int minute) {
				subject.setEndHour(hourOfDay);
				subject.setEndMinute(minute);
				if(subject.getStartHour()*60 + subject.getStartMinute() > 
					subject.getEndHour()*60 + subject.getEndMinute()){
					subject.setStartHour(subject.getEndHour());
					subject.setStartMinute(subject.getEndMinute());
				}
				updateTimeDisplay();
			}
		};
		TimePickerDialogAdapter timePickerDialog = new TimePickerDialogAdapter(this,
				timeListener, subject.getEndHour(), subject.getEndMinute(),
				settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		timePickerDialog.show(this);
	}
	/** Update the label for selected time. */
	private void updateTimeDisplay() {
		// Refreshes every time and date label from `subject` and is called after each change to
		// it.
		mStartTimeDisplay.setText(DateFormatUtils.getTimeString(subject.getStartHour(), subject.getStartMinute(),
				settings_24HoursFormat, true));
		mEndTimeDisplay.setText(DateFormatUtils.getTimeString(subject.getEndHour(), subject.getEndMinute(),
				settings_24HoursFormat, true));
		// Both date fields show the cycle start date, since the once mode stores its date there
		// too.
		dateButton.setText(DateFormatUtils.getDateString(subject.getCycleStartDate()));
		cycleDateButton.setText(DateFormatUtils.getDateString(subject.getCycleStartDate()));
		// Time period
		if(subject.getStartDate() != 0){
			timePeriodStartEditText.setText(DateFormatUtils.getDateString(subject.getStartDate()));
		}else{
			timePeriodStartEditText.setText(getResources().getString(R.string.unlimited));
		}
		if(subject.getEndDate() != Long.MAX_VALUE){
			timePeriodEndEditText.setText(DateFormatUtils.getDateString(subject.getEndDate()));
		}else{
			timePeriodEndEditText.setText(getResources().getString(R.string.unlimited));
		}
	}
	/**
	 * Validates the time, normalises the period, derives the day and cycle pattern from the repeat
	 * mode, fills in missing names, then writes rows. It updates in the edit state and creates new
	 * rows otherwise, saves the period as the default if asked, and closes the screen.
	 */
	@Override
	protected void save() {
		// Check if subject can be created
		String nameLong = eSubject.getText().toString();
		String nameShort = eNameShort.getText().toString();
		// The default pattern "o" is kept for the weekly, once and week-cycle modes.
		String cyclePattern = "o";
		// Check if time is valid
		if ((subject.getStartMinute() == subject.getEndMinute()) && 
				(subject.getStartHour() == subject.getEndHour())) {
			// Only equal start and end times are rejected here; the pickers already keep the start
			// from being later than the end.
			Toast.makeText(this, getString(R.string.time_invalid), Toast.LENGTH_SHORT).show();
			return;
		}
		dataHasChanged();
		// Check time period
		if(!timePeriodCheckBox.isChecked()){
			// An unchecked period box always saves unlimited bounds, whatever the date fields
			// show.
			subject.setStartDate(0);
			subject.setEndDate(Long.MAX_VALUE);
		}
		// The spinner's day is used for every mode except once, which takes the day from its cycle
		// start date.
		int day = spinnerDayOfWeek.getSelectedItemPosition();
		// The repeat mode is read again from the spinner, so the stored mode matches what is shown
		// when Save is pressed.
		subject.setRepeatMode(getRepeatModeFromSpinnerPosition(spinnerRepeatMode.getSelectedItemPosition()));
		// Get cycle pattern
		switch (subject.getRepeatMode()) {
			case Constants.SUBJECT_REPEAT_ONCE:
				// Determine Day of week
				Calendar cal = Calendar.getInstance(); 
				cal.setTimeInMillis(subject.getCycleStartDate());
				day = DateFormatUtils.getDayOfWeek(cal);
				break;
			case Constants.SUBJECT_REPEAT_IRREGULARLY:
				// Get Pattern
				cyclePattern = patternEditText.getText().toString();
				// An empty irregular pattern falls back to "o".
				if(cyclePattern.equals("")) cyclePattern = "o";
				break;
			case Constants.SUBJECT_REPEAT_EVERY_X_WEEKS:
				// Spinner position 2, for example, means every 3 weeks, and CalendarUtils turns
				// that rate into the stored pattern.
				int cycleRate = spinnerEveryXWeeks.getSelectedItemPosition() + 1;
				cyclePattern = CalendarUtils.getCyclePatternFromCycleRate(cycleRate);
				break;
			default:
				break;
		}
		// Set name and shortname
		if (nameLong.length() == 0) {
			// Each name fills in for the other when empty. A short name taken from a long name of
			// 8 or more characters is cut to its first 6: "Chemistry" becomes "Chemis", while
			// "Biology" (7) stays whole. If both are empty, both stay empty.
			nameLong = nameShort;
		}
		if (nameShort.length() == 0) {
			nameShort = nameLong;
			if (nameShort.length()>7) {
				nameShort = nameShort.substring(0, 6);
			}
		}
		// The group value stored with each row is the final short name.
		String group = nameShort;
		long rowID;
		// create or update a timetable
		DbAdapter database = new DbAdapter(this);
		database.open();
		// update subject
		if (subjectCreationState == STATE_EDIT_EXISTING_SUBJECT) {
			// The edited row keeps its id, iCalendar id and UID. After the helper call (and any
			// extra rows), database.updateSubject writes this same row again with the final day
			// and the same values.
			rowID = getIntent().getExtras().getLong("id");
			if(!cbSeveralTimesPerWeek.isChecked()){
				updateSubject(database, rowID, day, nameLong, nameShort, group, cyclePattern);
			}else{
				// move to the next selected day (at most one full week)
				int steps = 0;
				// Moves forward from the spinner day to the next flagged day, wrapping after index
				// 6; the seven-step cap ends the loop even if no flag is set. Day 5 with flags on
				// 1 and 3 steps 5→6→0→1, so the existing row gets day 1 and a new row is made for
				// day 3.
				while(!dayOfWeekOccurrences[day] && steps < 7){
					day = (day + 1) % 7;
					steps++;
				}
				// use day and all other days
				updateSubject(database, rowID, day, nameLong, nameShort, group, cyclePattern);
				// create multiple subjects
				for (int i=0; i<7; i++){
					// Every other flagged day becomes a separate new row with its own generated
					// UID.
					if(i != day && dayOfWeekOccurrences[i]){
						createSubject(database, i, nameLong, nameShort, group, cyclePattern);
					}
				}
			}
			// update subject
			database.updateSubject(rowID, nameLong, nameShort,
					eType.getText().toString(), eRoom.getText().toString(),
					eTeacher.getText().toString(), day, 
					subject.getStartHour(), subject.getStartMinute(),
					subject.getEndHour(), subject.getEndMinute(),
					subject.getTextColor(),	subject.getBackgroundColor(),
					group, cyclePattern, subject.getCycleStartDate(),
					subject.getStartDate(), subject.getEndDate(),
					subject.getRepeatMode(),
					subject.getICalendarID(),
					subject.getUID());
			// Update subject references
			if(shortNameBeforeEditing != null && !shortNameBeforeEditing.equals(nameShort)){
				// Runs only when the short name differs from the one first loaded.
				database.updateItemSubjectNames(rowID, nameShort);
			}
			// if updated subject has to be devided into two parts (Appointment Selection)
			if(subjectBefore != null){
				// Each piece is inserted as a new row, and updateItemSubjectReferences gets the
				// edited row id, the short name, the new id and that piece's date range.
				long newRowID = database.createSubject(subjectBefore);
				database.updateItemSubjectReferences(rowID, nameShort, newRowID, subjectBefore.getStartDate(), subjectBefore.getEndDate());
			}
			if(subjectAfter != null){
				long newRowID = database.createSubject(subjectAfter);
				database.updateItemSubjectReferences(rowID, nameShort, newRowID, subjectAfter.getStartDate(), subjectAfter.getEndDate());
			}
			Toast.makeText(this, R.string.subject_updated, Toast.LENGTH_SHORT).show();
		// create a new subject
		} else {
			// The create and copy states both end up here; with several days checked, one row is
			// created for each flagged day.
			if(!cbSeveralTimesPerWeek.isChecked()){
				createSubject(database, day, nameLong, nameShort, group, cyclePattern);
			}else{
				// use all days and create subject for each of this day
				for (int i=0; i<7; i++){
					if(dayOfWeekOccurrences[i]){
						createSubject(database, i, nameLong, nameShort, group, cyclePattern);
					}
				}
			}
			Toast.makeText(this, R.string.subject_created, Toast.LENGTH_SHORT).show();
		}
		// The database is closed before the default-period preferences are written and the screen
		// finishes.
		database.close();
		// Check if default
		if(timePeriodDefaultCheckBox.isChecked()){
			// With the default box checked, the period just saved becomes the default in "prefs":
			// unlimited (0 and Long.MAX_VALUE) when the period box is off, otherwise the subject's
			// dates.
			SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			if(!timePeriodCheckBox.isChecked()){
				editor.putLong("KEY_DEFAULT_TIMEPERIOD_START", 0);
				editor.putLong("KEY_DEFAULT_TIMEPERIOD_END", Long.MAX_VALUE);
			}else{
				editor.putLong("KEY_DEFAULT_TIMEPERIOD_START", subject.getStartDate());
				editor.putLong("KEY_DEFAULT_TIMEPERIOD_END", subject.getEndDate());
			}
			editor.commit();
		}
		// finally
		finish();
	}
	/**
	 * Builds a new row from `subject` and the current text fields, with Constants.NO_ICALENDAR and
	 * a freshly generated UID, so each call makes an independent row.
	 */
	private void createSubject(DbAdapter database, int dayOfWeek, String nameLong, String nameShort, String group, String cyclePattern) {
		database.createSubject(nameLong, nameShort,
				eType.getText().toString(),	eRoom.getText().toString(),
				eTeacher.getText().toString(), dayOfWeek,
				subject.getStartHour(),	subject.getStartMinute(),
				subject.getEndHour(), subject.getEndMinute(),
				subject.getTextColor(),	subject.getBackgroundColor(),
				group, cyclePattern, subject.getCycleStartDate(),
				subject.getStartDate(), subject.getEndDate(),
				subject.getRepeatMode(),
				Constants.NO_ICALENDAR,
				Utils.generateRandomStringUID());
	}
	/**
	 * Writes the same fields as createSubject into an existing row but keeps the subject's own
	 * iCalendar id and UID.
	 */
	private void updateSubject(DbAdapter database, long rowID, int dayOfWeek, String nameLong, String nameShort, String group, String cyclePattern) {
		database.updateSubject(rowID, nameLong, nameShort,
				eType.getText().toString(),	eRoom.getText().toString(),
				eTeacher.getText().toString(), dayOfWeek,
				subject.getStartHour(),	subject.getStartMinute(),
				subject.getEndHour(), subject.getEndMinute(),
				subject.getTextColor(),	subject.getBackgroundColor(),
				group, cyclePattern, subject.getCycleStartDate(),
				subject.getStartDate(), subject.getEndDate(),
				subject.getRepeatMode(),
				subject.getICalendarID(),
				subject.getUID());
	}
	@Override
	protected void startDeletion() {
		// Only an existing row is deleted. New and copied subjects have nothing stored, yet they
		// still show the deleted message, mark data as changed and close.
		if (subjectCreationState == STATE_EDIT_EXISTING_SUBJECT) {
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.open();
			long l = getIntent().getExtras().getLong("id");
			dataBase.deleteSubject(l);
			dataBase.close();
		}
		Toast.makeText(this, R.string.subject_deleted, Toast.LENGTH_SHORT).show();
		dataHasChanged();
		finish();
	}
	/** Loads the Time intervals */
	private void loadTimeIntervals() {
		// The list is cleared and refilled in place, because the interval spinner's adapter wraps
		// this same list object; entry 0 is the prompt.
		stringIntervalList.clear();
		stringIntervalList.add(getResources().getString(R.string.select_timeinterval));
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.open();
		Cursor myCursor = dataBase.fetchAllTimeIntervals();
		TimeIntervalItem intervalItem;
		if (myCursor != null) {
			if (myCursor.moveToFirst()) {
				do {
					if (myCursor == null) break;
					intervalItem = new TimeIntervalItem(myCursor.getInt(myCursor.getColumnIndex("tistarthours")),
							myCursor.getInt(myCursor.getColumnIndex("tistartminutes")),
							myCursor.getInt(myCursor.getColumnIndex("tiendhours")),
							myCursor.getInt(myCursor.getColumnIndex("tiendminutes")));
					// The label number is the list size before adding, minus 1, plus
					// settings_startInterval. With a start of 1, the first interval is labelled
					// "1." and the second "2.".
					stringIntervalList
							.add(String.valueOf(stringIntervalList.size() - 1 + settings_startInterval)
									+ ".   "
									+ DateFormatUtils.getTimeString(intervalItem.getStartHours(), intervalItem.getStartMinutes(),
											settings_24HoursFormat, true)
									+ "  -  "
									+ DateFormatUtils.getTimeString(intervalItem.getEndHours(), intervalItem.getEndMinutes(),
											settings_24HoursFormat, true));
				} while (myCursor.moveToNext());
			}
			myCursor.close();
		}
		dataBase.close();
	}
	/** Loads the last used time periods */
	private void loadTimePeriods() {
		// All three lists are cleared together to keep label index i+1 aligned with date index i.
		stringTimePeriodList.clear();
		startTimePeriodList.clear();
		endTimePeriodList.clear();
		// Prompt item
		stringTimePeriodList.add(getResources().getString(R.string.select_from_last_time_periods));
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.open();
		// At most five recent periods are requested, and filtering below can leave fewer.
		Cursor myCursor = dataBase.fetchLastTimePeriods(5); // MAX 5 items
		if (myCursor != null) {
			if (myCursor.moveToFirst()) {
				do {
					if (myCursor == null) break;
					long periodStart = myCursor.getLong(myCursor.getColumnIndex("startdate"));
					long periodEnd = myCursor.getLong(myCursor.getColumnIndex("enddate"));
					// create String
					String periodStartString;
					String string;
					// Get start and end parts
					if(periodStart == 0) periodStartString = getResources().getString(R.string.unlimited);
					else periodStartString = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(periodStart));
					if(periodEnd == Long.MAX_VALUE) string = getResources().getString(R.string.unlimited);
					else string = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(periodEnd));
					// merge them
					String completeString = periodStartString + "  -  " + string;
					// A period is skipped when its label is already listed, or when its start and
					// end labels match, for example unlimited on both sides or the same day. The
					// date lists only grow when a label is added.
					if(!stringTimePeriodList.contains(completeString)){
						if(!periodStartString.equals(string)){
							stringTimePeriodList.add(completeString);
							startTimePeriodList.add(periodStart);
							endTimePeriodList.add(periodEnd);
						}
					}
				} while (myCursor.moveToNext());
			}
			myCursor.close();
		}
		dataBase.close();
	}
	/**
	 * Called by deleteButton.
	 */
	public void deleteButtonClicked(View view) {
		// remove the last char of the pattern
		String pattern = patternEditText.getText().toString();
		// Deleting from an empty pattern does nothing.
		if(pattern.length() > 0){
			patternEditText.setText(pattern.substring(0, pattern.length()-1));
		}
	}
	/**
	 * Called by the no-occurrence button.
	 */
	public void noOccurButtonClicked(View view) {
		// get the pattern and add different char
		String pattern = patternEditText.getText().toString();
		// '-' marks a week without the subject; the pattern stops growing at 30 characters.
		if(pattern.length() < 30){
			patternEditText.setText(pattern + '-');
		}
	}
	public void occurButtonClicked(View view) {
		// get the pattern and add different char
		String pattern = patternEditText.getText().toString();
		if(pattern.length() < 30){
			// 'o' marks a week with the subject, under the same 30-character cap.
			patternEditText.setText(pattern + 'o');
		}
	}
	/** Called when arrow button for subject name clicked */
	public void onArrowClickName(View view) {
		eSubject.requestFocus();
		// With no stored names, a toast appears instead of an empty list. Picking a name goes
		// through showCopyAllDialog, just like an autocomplete pick.
		if(allSubjectNames.length == 0){
			Toast.makeText(this, R.string.no_data_available, Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(allSubjectNames,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showCopyAllDialog(allSubjectNames[which]);	
				}

			});
			AlertDialog dialog = builder.create();  
			dialog.show();
		}
	}
	/**
	 * The dialog cannot be dismissed without an answer. Yes copies names, type, room, teacher and
	 * colours; No copies only the two names.
	 */
	private void showCopyAllDialog(final String nameOfSubjectToCopyFrom) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.copy_all_data_question);
		alert.setCancelable(false);

		alert.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The map lookup succeeds for any name offered, because the names and the map keys
				// come from the same non-empty long names.
				copyFromSubject(subjectNameToSubjectObject.get(nameOfSubjectToCopyFrom), false);
			}
		});

		alert.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				copyFromSubject(subjectNameToSubjectObject.get(nameOfSubjectToCopyFrom), true);
			}
		});

		alert.show();
	}
	/**
	 * Times, day, repeat mode and dates are never touched. Colours go through the select methods
	 * so the previews and swatch circles follow.
	 */
	private void copyFromSubject(SubjectObject subjectToCopyFrom, boolean nameOnly) {
		// Copy all informations
		eSubject.setText(subjectToCopyFrom.getNameLong());
		eNameShort.setText(subjectToCopyFrom.getNameShort());
		// The copied name is selected and the suggestion dropdown closed, so the text that was
		// just set does not reopen suggestions.
		eSubject.selectAll();
		eSubject.dismissDropDown();
		if(!nameOnly){
			eType.setText(subjectToCopyFrom.getType());
			eRoom.setText(subjectToCopyFrom.getRoom());
			eTeacher.setText(subjectToCopyFrom.getTeacher());
			textColorSelected(subjectToCopyFrom.getTextColor());
			backgroundColorSelected(subjectToCopyFrom.getBackgroundColor());
		}
	}
	/** Called when arrow button for type clicked */
	public void onArrowClickType(View view) {
		// Same pattern as the name arrow, except that picking a type only fills the field and
		// offers no copy.
		eType.requestFocus();
		if(allSubjectTypes.length == 0){
			Toast.makeText(this, R.string.no_data_available, Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(allSubjectTypes,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					eType.setText(allSubjectTypes[which]);
					eType.selectAll();
					eType.dismissDropDown();
				}
			});
			AlertDialog dialog = builder.create();  
			dialog.show();
		}
	}
	/** Called when arrow button for location clicked */
	public void onArrowClickLocation(View view) {
		// Same pattern for rooms: an empty list shows a toast, otherwise the pick fills eRoom.
		eRoom.requestFocus();
		if(allSubjectLocations.length == 0){
			Toast.makeText(this, R.string.no_data_available, Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(allSubjectLocations,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					eRoom.setText(allSubjectLocations[which]);
					eRoom.selectAll();
					eRoom.dismissDropDown();
				}
			});
			AlertDialog dialog = builder.create();  
			dialog.show();
		}
	}
	/** Called when arrow button for Teacher clicked */
	public void onArrowClickTeacher(View view) {
		// Same pattern for teachers: an empty list shows a toast, otherwise the pick fills
		// eTeacher.
		eTeacher.requestFocus();
		if(allSubjectTeachers.length == 0){
			Toast.makeText(this, R.string.no_data_available, Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(allSubjectTeachers,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					eTeacher.setText(allSubjectTeachers[which]);
					eTeacher.selectAll();
					eTeacher.dismissDropDown();
				}
			});
			AlertDialog dialog = builder.create();  
			dialog.show();
		}
	}
	/**
	 * The unlimited values 0 and Long.MAX_VALUE pass through unchanged. Bounded values go through
	 * getStartTimeOfDay or getEndTimeOfDay, the same helpers the period date pickers use.
	 */
	private void changeTimePeriod(int periodID) {
		long startTime = startTimePeriodList.get(periodID);
		if(startTime != 0) startTime = WeekCalendar.getStartTimeOfDay(startTimePeriodList.get(periodID));
		long endTime = endTimePeriodList.get(periodID);
		if(endTime != Long.MAX_VALUE) endTime = WeekCalendar.getEndTimeOfDay(endTimePeriodList.get(periodID));
		subject.setStartDate(startTime);
		subject.setEndDate(endTime);
		updateTimeDisplay();
	}
	/** Cleanup the picture and listeners. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The drawable from AddActivity has its callback cleared, so it no longer points back at a
		// view of this activity.
		if (backgroundDrawable != null) {
			backgroundDrawable.setCallback(null);
			backgroundDrawable = null;
		}
	}
	public void buttonInsertCopy(View view) {
		// The copy activity's answer comes back in onActivityResult under request code 2.
		startCopySubject();
	}
	public void showDaysOfWeekDialog(View view) {
		AlertDialog.Builder visibleDaysDialog = new AlertDialog.Builder(this);
		visibleDaysDialog.setTitle(R.string.visible_days);
		// The dialog flips entries of dayOfWeekOccurrences itself, so this listener is left empty;
		// pressing OK only refreshes the text shown in the field.
		DialogInterface.OnMultiChoiceClickListener choiceListener = new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				// Do not update anything here!!
			}
		};
		visibleDaysDialog
				.setMultiChoiceItems(R.array.days, dayOfWeekOccurrences, choiceListener);
		visibleDaysDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Show the values from the boolean array
				updateVisibleDaysField();
			}
		});
		visibleDaysDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		visibleDaysDialog.show();
	}
	/**
	 * Joins the short names of the flagged days, so flags on 0 and 2 give the two names separated
	 * by a comma. With nothing flagged, day 0 is flagged and shown, so save always finds at least
	 * one day after this runs.
	 */
	private void updateVisibleDaysField() {
		// dayOfWeekOccurrences
		String visibleDayList = "";
		String[] dayNames = getResources().getStringArray(R.array.daysshort);
		for(int i=0;i<7;i++){
			if(dayOfWeekOccurrences[i]){
				if(visibleDayList.length() > 0){
					visibleDayList += ", ";
				}
				visibleDayList += dayNames[i]; 
			}
		}
		if(visibleDayList.length() == 0){
			visibleDayList = dayNames[0];
			dayOfWeekOccurrences[0] = true;
		}
		fieldSeveralDaysOfWeek.setText(visibleDayList);
	}
	private void showArbitraryColorPickerDialog(int fieldIndex, int initColor) {
		// The orientation is locked while the fragment is open. Its answers come back through
		// onColorSelected and onDialogDismissed, which rely on currentColorFieldIndex and
		// currentColorPickerMode.
		lockOrientation();
		currentColorFieldIndex = fieldIndex;
		ColorPickerDialogFragment f = ColorPickerDialogFragment
				.newInstance(
						0,
						null,null,
						initColor,
						false);
		f.show(getFragmentManager(), "d");
	}
	@Override
	public void onColorSelected(int i, int color) {
		// The free-form colour replaces the palette slot that was long-pressed; it is not applied
		// to the subject directly.
		saveNewColor(currentColorFieldIndex, color);
	}
	@Override
	public void onDialogDismissed(int i) {
		// When the free-form picker closes, the palette dialog opens again for the same target,
		// now showing the reloaded palette.
		startColorSelector(currentColorPickerMode);
	}
	/**
	 * The colour is stored under KEY_COLOR_FIELD_ followed by the slot index; commit writes it
	 * before loadColorPalette reads the preferences again.
	 */
	private void saveNewColor(int colorIndex, int newColor) {
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Save changes
		editor.putInt("KEY_COLOR_FIELD_"+colorIndex, newColor);
		editor.commit();		
		// Reload colors
		loadColorPalette();
	}
	private void loadColorPalette() {
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		// Only the first COLOR_PALETTE_SIZE slots are read; a slot with no stored colour gets its
		// DEFAULT_COLOR_PALETTE entry.
		for(int colorIndex = 0; colorIndex < COLOR_PALETTE_SIZE; colorIndex++){
			settings_colorPalette[colorIndex] = settings.getInt("KEY_COLOR_FIELD_"+colorIndex,DEFAULT_COLOR_PALETTE[colorIndex]);
		}
	}
}
