/*
 * Activity screen for creating or editing an exercise linked to a school subject, with a due date,
 * an optional reminder notification, and attached pictures and recordings. onCreate reads the
 * requested state from the intent and, in edit states, loads the stored row. It fills the subject
 * spinner from the database and then settles on a date. The arrows, the date picker and the
 * spinner all change the shared `time` and `subjectID` fields, and updateDate redraws the date
 * views after each change. The notification date and time live in separate int fields until save
 * builds a timestamp from them. save writes the exercise, deletes any loaded notification before
 * creating the new one, stores media and reschedules notifications.
 */
package com.selteren.events;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.Utils;
import com.selteren.main.WeekCalendar;
import com.selteren.model.NotificationObject;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.TimePickerDialogAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Relies on itemID, itemUID, listOfPictures, listOfRecordings and the settings_ values, which this
 * class does not declare and so inherits from AddItemActivity.
 */
public class NewExercise extends AddItemActivity {

	/**
	 * Values of the EXTRA_STATE intent extra. The two new states generate a fresh UID, while the
	 * two edit states load an existing row by EXTRA_ID.
	 */
	public static final int STATE_NEW_EXERCISE_ALL = 0;
	public static final int STATE_NEW_EXERCISE_SUBJECT = 1;
	public static final int STATE_EDIT_EXERCISE = 2;
	public static final int STATE_EDIT_EXERCISE_SUBJECT = 3;

	@SuppressWarnings("unused")
	private static final String TAG = "* NewExercise *";
	private TextView dateInfoText;
	private ArrayAdapter<String> adapter;
	private Spinner subjectSpinner;
	private EditText editTextTitle, editTextDescription, dateButton, notificationDateField, notificationTimeField;
	private ArrayList<String> listOfSubjectNames;
	private int state;
	/**
	 * subjectID of -1 means no subject row is known yet, and time of 0 means no date is chosen
	 * yet. intentTime keeps the date passed in by STATE_NEW_EXERCISE_SUBJECT so save can tell
	 * whether the user moved it; in every other state it stays -1, so save always looks the
	 * subject up again.
	 */
	private long subjectID = -1, time = 0, intentTime = -1;
	/**
	 * Makes setCurrentDate ignore its first call, so loading the screen does not overwrite a date
	 * that was passed in or loaded.
	 */
	private boolean firstStart = true;
	private String selectedSubject, loadedSubjectTitle;
	private CheckBox cbNotifications;
	/**
	 * Both stay -1 unless loadExercise finds a stored notification for this exercise.
	 */
	long loadedNotificationTime = -1, loadedNotificationID = -1;

	// vars for saving notification date
	int year, monthOfYear, dayOfMonth, hourOfDay, minute;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildDesign(R.layout.newexercise, new int[] { 2, 4, 3 });

		// load intent extras
		this.state = getIntent().getExtras().getInt("EXTRA_STATE");
		this.cbNotifications = (CheckBox) findViewById(R.id.cb_notifications);
		this.editTextTitle = (EditText) findViewById(R.id.title);
		this.editTextDescription = (EditText) findViewById(R.id.description);

		// The title and description fields must already be found above, because the edit states
		// fill them through loadExercise.
		switch (state) {
		case STATE_NEW_EXERCISE_ALL:
			getSupportActionBar().setTitle(R.string.new_exercise);
			this.itemUID = Utils.generateRandomStringUID();
			break;
		case STATE_NEW_EXERCISE_SUBJECT:
			getSupportActionBar().setTitle(R.string.new_exercise);
			this.subjectID = getIntent().getExtras().getLong("EXTRA_SUBJECT_ID");
			// A caller without a subject ID can pass a name instead; the subject loop below then
			// resolves it to an ID.
			if (subjectID == -1 && getIntent().hasExtra("EXTRA_SUBJECT_NAME")) {
				this.selectedSubject = getIntent().getExtras().getString("EXTRA_SUBJECT_NAME");
			}
			this.time = getIntent().getExtras().getLong("EXTRA_TIME");
			this.intentTime = time;
			this.itemUID = Utils.generateRandomStringUID();
			break;
		case STATE_EDIT_EXERCISE:
			getSupportActionBar().setTitle(R.string.edit_exercise);
			this.itemID = getIntent().getExtras().getLong("EXTRA_ID");
			loadExercise(itemID);
			break;
		case STATE_EDIT_EXERCISE_SUBJECT:
			getSupportActionBar().setTitle(R.string.edit_exercise);
			this.itemID = getIntent().getExtras().getLong("EXTRA_ID");
			loadExercise(itemID);
			// In this state the subject ID from the intent replaces the one read from the stored
			// exercise.
			this.subjectID = getIntent().getExtras().getLong("EXTRA_SUBJECT_ID");
			break;
		}

		// set date info textview
		this.dateInfoText = (TextView) findViewById(R.id.tv_date_info);

		// set date picker arrows events and color
		LinearLayout dateArrowLeftContainer = (LinearLayout) findViewById(R.id.container_date_arrow_left);
		dateArrowLeftContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDate(false);
			}
		});
		((ImageView) findViewById(R.id.date_arrow_left)).setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);

		LinearLayout dateArrowRightContainer = (LinearLayout) findViewById(R.id.container_date_arrow_right);
		dateArrowRightContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDate(true);
			}
		});
		((ImageView) findViewById(R.id.date_arrow_right)).setColorFilter(settings_timeColor, PorterDuff.Mode.MULTIPLY);

		// set dialog when clicking date button
		this.dateButton = (EditText) findViewById(R.id.button_date);
		dateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDateDialog();
			}
		});

		// set drawable icons for buttons
		((Button) findViewById(R.id.button_take_picture)).setCompoundDrawablesWithIntrinsicBounds(
				GeneralUtils.getColoredIcon(this, R.drawable.ic_camera_alt_black_24dp, settings_selectedDesign), null, null, null);
		((Button) findViewById(R.id.button_record)).setCompoundDrawablesWithIntrinsicBounds(
				GeneralUtils.getColoredIcon(this, R.drawable.ic_mic_black_24dp, settings_selectedDesign), null, null, null);

		// set notification date field input
		notificationDateField = (EditText) findViewById(R.id.notification_date_txt);
		notificationTimeField = (EditText) findViewById(R.id.notification_time_txt);
		// Must run after `time` is set and both fields are found. A loaded notification time
		// checks the box and shows its container directly, before the checkbox listener below is
		// registered.
		updateNotificationValues(loadedNotificationTime);

		// set notification checkbox changed listener
		cbNotifications.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				changeNotificationsVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		// set time field listener
		notificationTimeField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationTime(null);
			}
		});

		// set date field listener
		notificationDateField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNotificationDate(null);
			}
		});

		// open database and load subjects
		this.subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);
		// Each row adds its short name once, then tries one of three matches. A known ID yields
		// the selected name. A known name yields the ID. Otherwise, the title saved with an edited
		// exercise is used as the selection.
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();
		Cursor cur = dataBase.fetchAllSubjectNames();
		this.listOfSubjectNames = new ArrayList<String>();
		if (cur != null) {
			while (cur.moveToNext()) {
				String subShort = cur.getString(cur.getColumnIndex("subjectshort"));
				if (!this.listOfSubjectNames.contains(subShort)) {
					this.listOfSubjectNames.add(subShort);
				}

				// check if subject ID cursor equals exercise subID or selected subject name
				if (subjectID != -1 && cur.getLong(cur.getColumnIndex("_id")) == subjectID) {
					this.selectedSubject = subShort;
				} else if (subjectID == -1 && selectedSubject != null && subShort.equals(selectedSubject)) {
					this.subjectID = cur.getLong(cur.getColumnIndex("_id"));
				} else if (subjectID == -1 && this.loadedSubjectTitle != null && this.loadedSubjectTitle.equals(subShort)) {
					this.selectedSubject = this.loadedSubjectTitle;
				}
			}
			cur.close();
		}
		// set spinner adapter and its listener
		ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.listOfSubjectNames);
		subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectSpinner.setAdapter(subjectAdapter);
		subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				try {
					((TextView) parent.getChildAt(0)).setTextColor(
							GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
					);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				setCurrentDate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Preselects the resolved subject; otherwise the spinner keeps its default first entry.
		if (selectedSubject != null && subjectSpinner.getCount() > this.listOfSubjectNames.indexOf(selectedSubject)) {
			subjectSpinner.setSelection(listOfSubjectNames.indexOf(selectedSubject));
		}

		// With no date yet, this call only clears firstStart, so the spinner's first selection
		// callback performs the real search. With a given date, the flag stays set, so that
		// callback is the one skipped and the date survives.
		if (time == 0) {
			setCurrentDate();
		} else {
			updateDate();
		}

		// load pictures and recordings
		loadMedia(state, dataBase);

		// close database
		dataBase.close();
	}

	/** Updates date button, date info text and notification values */
	private void updateDate() {
		// Passing -1 recomputes the default reminder from the new date, but only while the
		// notification box is unchecked, so a reminder the user has enabled is not moved.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		String dateString = Constants.DATEFORMAT_DD_MMM_YYYY.format(c.getTime());
		dateButton.setText(dateString);
		dateButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		dateInfoText.setText(CalendarUtils.getWeekInfoFromTime(this, time, settings_firstDayOfWeek));
		updateNotificationValues(-1);
	}

	/** Updates date and time variables and updates notification view text */
	private void updateNotification() {
		// Rewrites both text fields from the stored notification fields.
		onNotificationDateSet(year, monthOfYear, dayOfMonth);
		onNotificationTimeSet(hourOfDay, minute);
	}

	/** Set date for next lesson matching selected subject */
	private void setCurrentDate() {
		// After the first call, each subject change restarts the search from the middle of today
		// and moves forward to that subject's next lesson.
		if (this.firstStart) {
			// skip this method calling while loading activity
			this.firstStart = false;
		} else {
			selectedSubject = (String) subjectSpinner.getSelectedItem();
			time = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
			searchDate(true);
		}
	}

	/**
	 * Searches the next or previous day with a lesson of the selected subject
	 * 
	 * @param searchNext
	 *            - <b>true</b> - search forward, <b>false</b> - search backward
	 */
	private void searchDate(boolean searchNext) {
		// Steps one day at a time for at most 100 days. The weekday is kept as 0 to 6; backwards
		// uses +6 so it never goes negative, e.g. 0 becomes (0 + 6) % 7 = 6 and forward 6 becomes
		// 7 % 7 = 0. A weekday match from the database is confirmed by
		// CalendarUtils.isSubjectThatDay before the loop stops. If nothing is confirmed, `time`
		// falls back to its starting value. An empty subject list skips the search and the redraw
		// entirely.
		long timeBackup = time;
		if (listOfSubjectNames.size() != 0) {
			int dayOfWeek = WeekCalendar.getDayOfWeekFromTime(time);
			boolean dateFound = false;
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.openReadable();

			int cycleCount = 0;
			while ((!dateFound) && cycleCount < 100) {
				cycleCount++;
				// search method
				if (searchNext) {
					time += Constants.MILLISEC_PER_DAY;
					// add one day
					dayOfWeek = ((dayOfWeek + 1) % 7);
				} else {
					time -= Constants.MILLISEC_PER_DAY;
					// subtract one day
					dayOfWeek = (dayOfWeek + 6) % 7;
				}
				// get selected subject of that day from database
				Cursor myCursor = dataBase.fetchSubjectOfDay(dayOfWeek, selectedSubject);
				SubjectObject foundSubject = null;
				if (myCursor != null) {
					if (myCursor.moveToFirst()) {
						foundSubject = GeneralUtils.getSubjectFromCursor(myCursor);
						subjectID = foundSubject.getID();
						dateFound = true;
					}
					myCursor.close();
				}

				// end search only when the subject takes place on that day
				if (dateFound) {
					dateFound = CalendarUtils.isSubjectThatDay(time, foundSubject, settings_currentWeekIsInversed, dataBase, settings_firstDayOfWeek);
				}
			}
			dataBase.close();
			if (!dateFound) {
				time = timeBackup;
			}
			updateDate();
		}
	}

	/** Loads notification and exercise data */
	private void loadExercise(long id) {
		DbAdapter database = new DbAdapter(this);
		database.openReadable();

		Cursor myCursor = database.fetchExercise(id);
		if (myCursor != null && myCursor.isFirst()) {
			editTextTitle.setText(myCursor.getString(myCursor.getColumnIndex("KEY_EX_TITLE")));
			editTextDescription.setText(myCursor.getString(myCursor.getColumnIndex("KEY_EX_DESCRIPTION")));
			this.subjectID = myCursor.getLong(myCursor.getColumnIndex("FOREIGN_KEY_EX_SUB"));
			this.time = myCursor.getLong(myCursor.getColumnIndex("KEY_EX_TIME"));
			this.itemUID = myCursor.getString(myCursor.getColumnIndex("KEY_EXERCISE_UID"));
			this.loadedSubjectTitle = myCursor.getString(myCursor.getColumnIndex("KEY_EX_SUB_TITLE"));
		}
		if (myCursor != null) {
			myCursor.close();
		}
		List<NotificationObject> notifications = database.getListOfNotifications(2, id);
		if (notifications.size() > 0) {
			this.loadedNotificationTime = notifications.get(0).getNotificationTime();
			this.loadedNotificationID = notifications.get(0).getRowID();
		}
		database.close();
	}

	/** Saves or updates exercise and notification to database */
	@Override
	protected void save() {
		// An entirely empty form closes the screen without writing anything. Otherwise a changed
		// date re-resolves the subject ID for the new weekday. Then the exercise is updated or
		// created; a newly created row's ID becomes itemID so the notification can refer to it.
		String title = editTextTitle.getText().toString();
		String description = editTextDescription.getText().toString();

		if (title.equals("") && description.equals("") && listOfPictures.isEmpty() && listOfRecordings.isEmpty()) {
			finish();
		} else {
			this.dataHasChanged();
			// check for different date selected
			if (time != intentTime) {
				// update subjectID by date
				this.subjectID = getSubjectIdFromTime();
			}
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.open();
			String subject = (String) subjectSpinner.getSelectedItem();

			if (state == STATE_EDIT_EXERCISE || state == STATE_EDIT_EXERCISE_SUBJECT) {
				dataBase.updateExercise(itemID, time, subjectID, subject, title, description, 0, -1, System.currentTimeMillis());
				Toast.makeText(this, R.string.exercise_updated, Toast.LENGTH_SHORT).show();
			} else {
				itemID = dataBase.createExercise(time, subjectID, subject, title, description, 0, -1, this.itemUID, System.currentTimeMillis());
				Toast.makeText(this, R.string.exercise_created, Toast.LENGTH_SHORT).show();
			}
			// delete old notification
			boolean notificationDeleted = false;
			// The old notification is always removed before a new one is created, so editing never
			// leaves two. The delete result only chooses between the "created" and "updated"
			// toast.
			if (this.loadedNotificationID != -1) {
				notificationDeleted = dataBase.deleteNotification(loadedNotificationID);
			}
			// save or update new notification
			if (this.cbNotifications.isChecked()) {
				Calendar c = Calendar.getInstance();
				// Builds the reminder from the stored fields with seconds set to 0. Milliseconds
				// keep the value from Calendar.getInstance().
				c.set(this.year, this.monthOfYear, this.dayOfMonth, this.hourOfDay, this.minute, 0);
				long notificationTime = c.getTimeInMillis();

				dataBase.createNotification(new NotificationObject(2, 0, -1,
						-1, notificationTime, itemID, ""));

				if (!notificationDeleted) {
					Toast.makeText(this, R.string.notification_created, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, R.string.notification_updated, Toast.LENGTH_SHORT).show();
				}
			}
			// save media files to database
			saveMedia(dataBase);

			dataBase.close();

			// update notifications
			GeneralUtils.updateNotifications(getApplicationContext());

			// When reminders are off in the settings but this exercise asked for one, the user is
			// asked before the screen closes.
			if (!settings_notifications_enabled && cbNotifications.isChecked()) {
				showNotificationsDisabledDialog();
			} else {
				finish();
			}
		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps. OK turns notifications on and closes
	 * the screen, and Cancel closes it with the setting unchanged; both paths finish the activity.
	 */
	private void showNotificationsDisabledDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.notifications_disabled_message);
		alert.setCancelable(false);
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				enableNotifications();
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finishActivity();
				dialog.cancel();
			}
		});
		alert.show();
	}

	private void finishActivity() {
		finish();
	}

	/** Enables notifications and finishes the activity */
	private void enableNotifications() {
		// write enabled notification to preferences
		SharedPreferences.Editor spe = getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
		spe.putBoolean("KEY_NOTIFICATIONS", true);
		spe.commit();
		settings_notifications_enabled = true;
		finish();
	}

	/** Deletes exercise from database in edit mode and deletes all pictures */
	@Override
	protected void startDeletion() {
		// Only edit states have a stored row, identified by EXTRA_ID from the intent. In the new
		// states only the collected pictures are removed before the screen closes.
		if (state == STATE_EDIT_EXERCISE || state == STATE_EDIT_EXERCISE_SUBJECT) {
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.open();
			long exerciseId = getIntent().getExtras().getLong("EXTRA_ID");
			dataBase.deleteExercise(exerciseId);

			dataBase.close();
		}
		deleteAllPictures();
		Toast.makeText(this, R.string.exercise_deleted, Toast.LENGTH_SHORT).show();
		this.dataHasChanged();
		finish();
	}

	/** Show date picker dialog for date button click */
	private void startDateDialog() {
		// The picker opens on the current date when time is 0 or less. In onDateSet, Calendar.set
		// keeps the current clock time, so the chosen day is stored at the present hour and
		// minute.
		Calendar calendar = Calendar.getInstance();
		if (this.time > 0) {
			calendar.setTimeInMillis(time);
		}

		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);
				time = calendar.getTimeInMillis();
				updateDate();
			}
		};

		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		datePickerDialog.show(this);
	}

	/** Gets a SubID by the user selected date */
	private long getSubjectIdFromTime() {
		// update subjectID by date
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Calendar numbers Sunday as 1 through Saturday as 7, and (value + 5) % 7 maps this to
		// Monday 0 through Sunday 6. For example, Monday gives (2 + 5) % 7 = 0 and Sunday gives (1
		// + 5) % 7 = 6.
		int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;

		DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();

		// get selected subject name
		String subjectShortTitle = dataBase.getNameOfSubject(subjectID, null);
		Cursor cursor = dataBase.fetchAllSubjectsOfDay(dayOfWeek, false);
		long subID = -1;
		if (cursor != null) {
			// get subID by subject for that day
			if (cursor.moveToFirst()) {
				do {
					if (subjectShortTitle.equals(cursor.getString(cursor.getColumnIndex("subjectshort")))) {
						subID = cursor.getLong(cursor.getColumnIndex("_id"));
						break;
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		dataBase.close();
		return subID;
	}

	/**
	 * Opens the time picker preset to the stored hour and minute. The View parameter is not read,
	 * and the click listener in onCreate passes null.
	 */
	public void setNotificationTime(View view) {
		TimePickerDialogAdapter.OnTimeSetListenerAdapter timeListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
			@Override
			public void onTimeSet(final int hourOfDay, final int minute) {
				onNotificationTimeSet(hourOfDay, minute);
			}
		};
		TimePickerDialogAdapter timePickerDialog = new TimePickerDialogAdapter(this, timeListener, this.hourOfDay, this.minute,
				settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		timePickerDialog.show(this);
	}

	/**
	 * Opens the date picker preset to the stored notification date; like the time picker, it
	 * ignores its View argument.
	 */
	public void setNotificationDate(View view) {
		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				onNotificationDateSet(year, monthOfYear, dayOfMonth);
			}
		};
		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(this, dateListener, this.year, this.monthOfYear, this.dayOfMonth,
				settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		datePickerDialog.show(this);
	}

	/** Set notification views visibility */
	private void changeNotificationsVisibility(int visibility) {
		((LinearLayout) findViewById(R.id.container_notification)).setVisibility(visibility);
		// scroll down scrollview when notification views are shown
		if (visibility == View.VISIBLE) {
			updateNotification();
			((LinearLayout) findViewById(R.id.container_notification)).postDelayed(new Runnable() {
				public void run() {
					((ScrollView) findViewById(R.id.scrollview)).fullScroll(ScrollView.FOCUS_DOWN);
				}
			}, 200);
		}
	}

	/** Updates notification value by optional notification time */
	private void updateNotificationValues(long optionalFetchedTime) {
		// Does nothing while the box is checked. With -1, the default is noon on the day before
		// the exercise; for example, an exercise at noon on the 10th gives a reminder at 12:00 on
		// the 9th. When time is 0 the result is negative, so noon today is used instead. A loaded
		// time is used as it is and also checks the box.
		if (!cbNotifications.isChecked()) {
			// only update notification values when notification checkbox is not checked
			Calendar c = Calendar.getInstance();
			if (optionalFetchedTime == -1) {
				// no notification time selected by user yet - set one to day before
				long timeOfNotification = time - Constants.MILLISEC_PER_DAY;
				// check if timeOfNotification is not negative (when creating a new event)
				if (timeOfNotification < 0) {
					timeOfNotification = System.currentTimeMillis();
				}
				c.setTimeInMillis(timeOfNotification);
				c.set(Calendar.HOUR_OF_DAY, 12);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
			} else {
				// notification time loaded - set one to loaded time
				c.setTimeInMillis(optionalFetchedTime);
				((LinearLayout) findViewById(R.id.container_notification)).setVisibility(View.VISIBLE);
				cbNotifications.setChecked(true);
			}
			this.hourOfDay = c.get(Calendar.HOUR_OF_DAY);
			this.minute = c.get(Calendar.MINUTE);
			this.year = c.get(Calendar.YEAR);
			this.monthOfYear = c.get(Calendar.MONTH);
			this.dayOfMonth = c.get(Calendar.DAY_OF_MONTH);

			updateNotification();
		}
	}

	/**
	 * Updates notification time fields and updates member variables hours and minutes
	 */
	private void onNotificationTimeSet(final int hour, final int minute) {
		// Stores the chosen time for save and formats it with the user's 12/24-hour setting.
		this.hourOfDay = hour;
		this.minute = minute;
		Calendar newCalender = Calendar.getInstance();
		newCalender.set(1, 1, 1, hour, minute, 1);
		notificationTimeField.setText(DateFormatUtils.getTimeString(hour, minute, settings_24HoursFormat, true));
	}

	/**
	 * Updates notification date fields and updates member variables year, month and day
	 */
	private void onNotificationDateSet(final int year, final int monthOfYear, final int dayOfMonth) {
		// Stores the chosen date for save and formats it from midnight of that day.
		this.year = year;
		this.monthOfYear = monthOfYear;
		this.dayOfMonth = dayOfMonth;
		Calendar newCalender = Calendar.getInstance();
		newCalender.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
		notificationDateField.setText(DateFormatUtils.getDateString(newCalender.getTimeInMillis()));
	}

	@Override
	protected int getEventType() {
		return 0;
	}
}
