/*
 * Drives a form screen for creating, editing and deleting one exam entry, stored through DbAdapter
 * together with an optional reminder notification and attached media. onCreate reads the
 * EXTRA_STATE code from the intent, loads an existing exam when editing, fills the subject
 * spinner, and picks which date section to show. The exam's date comes from one of three modes
 * selected in a spinner: no date, a date on which the chosen subject is scheduled (found by
 * searchDate or picked in a dialog), or a one-off appointment that is saved as its own subject
 * row. Picker dialogs write into shared time fields, and updateTimeFields re-renders every date
 * and time field from them. save() turns the chosen mode into a subject ID and a time, writes the
 * exam and its notification, then either finishes or asks to turn notifications on.
 */
package com.selteren.events;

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
 * Creates a new exam or edits one
 */
public class NewExam extends AddItemActivity {

    /**
     * The three connection constants equal the positions in spinnerConnection, so they are
     * compared directly with its selected position in onCreate, the selection listener and save().
     */
    private static final int CONNECTION_NO_DATE = 0;
    private static final int CONNECTION_DATE = 1;
    private static final int CONNECTION_APPOINTMENT = 2;
    /**
     * intentTime keeps the time received from the intent or loaded from the database, so save()
     * can tell whether the user moved the date. timeForConnectedExam is 0 until a date exists, and
     * timeForUnconnectedExam holds the appointment date.
     */
    private long intentTime = -1, subjectID = -1, timeForConnectedExam = 0, timeForUnconnectedExam;

    /**
     * Start code from the intent: 0 and 1 create a new exam (1 also passes subject and time),
     * while 2 and 3 edit the exam with EXTRA_ID (3 also passes a subject ID).
     */
    private int state;

    // UI Elements
    private EditText dateButton,
            editTextTitle,
            editTextResult,
            editTextWeight,
            editTextDescription,
            dateFieldUnconnected, fromField, toField,
            notificationDateField, notificationTimeField;
    private Spinner spinnerConnection;
    private TextView dateInfoText;
    private CheckBox cbNotifications;
    private ArrayAdapter<String> adapter;
    protected static final String TAG = "* NewExam *";

    private ArrayList<String> listOfSubjectNames;
    private Spinner subjectSpinner;
    private String subjectTitle;

    /**
     * Default appointment range is 10:00 to 11:00; the two time dialogs keep the start no later
     * than the end.
     */
    private int appointmentStartHour = 10, appointmentStartMinute = 0,
            appointmentEndHour = 11, appointmentEndMinute = 0;

    // Notification
    int notificationMinute, notificationHourOfDay, notificationYear,
            notificationMonthOfYear, notificationDayOfMonth;

    /**
     * Swallows exactly one call to setCurrentDate, so a time passed in or loaded is not replaced
     * by an automatic search.
     */
    private boolean firstStart = true;
    /**
     * Both stay -1 unless loadExam finds a stored notification; -1 means nothing to show or
     * delete.
     */
    long loadedNotificationTime = -1, loadedNotificationID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflates the exam layout through the parent activity's design setup before any
        // findViewById call below.
        buildDesign(R.layout.newexam, new int[]{2, 4, 3});

        // Appointment date defaults to today, normalized through WeekCalendar.getMiddleTimeOfDay,
        // the same call the appointment date picker uses.
        timeForUnconnectedExam = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());

        editTextTitle = ((EditText) findViewById(R.id.et_title));
        editTextResult = ((EditText) findViewById(R.id.et_result));
        editTextWeight = ((EditText) findViewById(R.id.et_weight));
        editTextDescription = ((EditText) findViewById(R.id.et_topic));
        dateButton = ((EditText) findViewById(R.id.button_date));
        fromField = ((EditText) findViewById(R.id.et_from));
        toField = ((EditText) findViewById(R.id.et_to));
        dateFieldUnconnected = ((EditText) findViewById(R.id.et_date_unconnected));
        notificationDateField = (EditText) findViewById(R.id.notification_date_txt);
        notificationTimeField = (EditText) findViewById(R.id.notification_time_txt);
        cbNotifications = ((CheckBox) findViewById(R.id.cb_notifications));
        dateInfoText = ((TextView) findViewById(R.id.tv_date_info));
        spinnerConnection = (Spinner) findViewById(R.id.spinner_connection);

        dateFieldUnconnected.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showUnconnectedDateDialog(null);
            }
        });
        fromField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAppointmentFromDialog(null);
            }
        });
        toField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAppointmentToDialog(null);
            }
        });

        notificationTimeField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setNotificationTime(null);
            }
        });

        notificationDateField.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setNotificationDate(null);
            }
        });

        // Assumes the intent carries extras; if EXTRA_STATE is missing, getInt returns 0, which
        // means a plain new exam.
        Bundle data = getIntent().getExtras();
        state = data.getInt("EXTRA_STATE");

        switch (state) {
            case 0:
                getSupportActionBar().setTitle(
                        R.string.new_exam);
                itemUID = Utils.generateRandomStringUID();
                break;
            case 1:
                getSupportActionBar().setTitle(
                        R.string.new_exam);
                subjectID = data.getLong("EXTRA_SUBJECT_ID");
                subjectTitle = data.getString("EXTRA_SUBJECT_NAME");
                // Copying the passed time into intentTime makes save() keep the passed subject ID
                // unless the user picks another date.
                timeForConnectedExam = data.getLong("EXTRA_TIME");
                intentTime = timeForConnectedExam;
                itemUID = Utils.generateRandomStringUID();
                break;
            case 2:
                getSupportActionBar().setTitle(
                        R.string.edit_exam);
                itemID = data.getLong("EXTRA_ID");
                // loadExam runs before the spinners are filled, so the subject title and time it
                // sets are used later in onCreate to preselect the subject and choose the date
                // mode.
                loadExam(itemID);
                break;
            case 3:
                getSupportActionBar().setTitle(
                        R.string.edit_exam);
                itemID = data.getLong("EXTRA_ID");
                loadExam(itemID);
                // Replaces the subject ID that loadExam read with the one from the intent.
                subjectID = data.getLong("EXTRA_SUBJECT_ID");
                break;
        }

        // Runs before the checkbox listener is attached, so when a stored notification exists,
        // checking the box here does not trigger changeNotificationsVisibility;
        // updateNotificationValues makes the container visible itself.
        updateNotificationValues(loadedNotificationTime);

        cbNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                changeNotificationsVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // The two arrow containers step the connected date to the previous or next day on which
        // the selected subject is scheduled.
        LinearLayout dateArrowLeftContainer = (LinearLayout) findViewById(R.id.container_date_arrow_left),
                dateArrowRightContainer = (LinearLayout) findViewById(R.id.container_date_arrow_right);
        dateArrowLeftContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                searchDate(false);
            }
        });
        ((ImageView) findViewById(R.id.date_arrow_left)).setColorFilter(
                settings_timeColor, android.graphics.PorterDuff.Mode.MULTIPLY);
        dateArrowRightContainer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                searchDate(true);
            }
        });
        ((ImageView) findViewById(R.id.date_arrow_right)).setColorFilter(
                settings_timeColor, android.graphics.PorterDuff.Mode.MULTIPLY);

        // on click listener
        dateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startDateDialog();
            }
        });

        // Pictures and recordings

        ((Button) findViewById(R.id.button_take_picture)).setCompoundDrawablesWithIntrinsicBounds(
                GeneralUtils.getColoredIcon(this,
                        R.drawable.ic_camera_alt_black_24dp,
                        settings_selectedDesign), null, null, null);
        ((Button) findViewById(R.id.button_record)).setCompoundDrawablesWithIntrinsicBounds(
                GeneralUtils.getColoredIcon(this,
                        R.drawable.ic_mic_black_24dp,
                        settings_selectedDesign), null, null, null);

        // A new exam (state 0 or 1) always starts in date mode even without a time. An edited exam
        // with no stored time (0 or less) starts in no-date mode. The count checks avoid selecting
        // a position the spinner does not have.
        if (timeForConnectedExam <= 0 && state != 1
                && state != 0) {
            changeConnectionMode(CONNECTION_NO_DATE);
            if(spinnerConnection.getCount() > 0)
                spinnerConnection.setSelection(CONNECTION_NO_DATE);
        } else {
            changeConnectionMode(CONNECTION_DATE);
            if(spinnerConnection.getCount() > 1)
                spinnerConnection.setSelection(CONNECTION_DATE);
        }

        spinnerConnection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                // Recolors the shown spinner text for the current design; a missing child view
                // only logs the exception instead of stopping the mode switch.
                try {
                    ((TextView) arg0.getChildAt(0)).setTextColor(GeneralUtils
                            .getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[NewExam.this.settings_selectedDesign]));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // The selected position maps directly to a connection constant.
                changeConnectionMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Subject field
        // load all required informations

        subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);

        // This readable connection stays open until loadMedia below has used it.
        DbAdapter dataBase = new DbAdapter(this);
        dataBase.openReadable();
        Cursor cur = dataBase.fetchAllSubjectNames();
        listOfSubjectNames = new ArrayList<>();
        if (cur != null) {
            while (cur.moveToNext()) {
                String subShort = cur.getString(cur
                        .getColumnIndex("subjectshort"));
                // Several subject rows can share a short name, for example the same subject on
                // different days, so each short name appears in the spinner once.
                if (!listOfSubjectNames.contains(subShort)) {
                    listOfSubjectNames.add(subShort);
                }
            }
            cur.close();
        }

        adapter = new ArrayAdapter<>(NewExam.this,
                android.R.layout.simple_spinner_item, listOfSubjectNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectSpinner.setAdapter(adapter);
        subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long arg3) {
                try {
                    // The child check covers the case where the spinner has not laid out its
                    // selected view yet.
                    if (arg0 != null && arg0.getChildCount() > 0) {
                        ((TextView) arg0.getChildAt(0))
                                .setTextColor(GeneralUtils
                                        .getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[NewExam.this.settings_selectedDesign]));
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Choosing a subject moves the connected date to that subject's next lesson from
                // today, except for the one call that firstStart absorbs.
                setCurrentDate();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Preselects the subject passed in or loaded; a title that is not in the list (indexOf
        // returns -1) leaves the default selection.
        if(subjectTitle != null) {
            if (listOfSubjectNames.indexOf(subjectTitle) >= 0
                    && subjectSpinner.getCount() > listOfSubjectNames.indexOf(subjectTitle))
                subjectSpinner.setSelection(listOfSubjectNames.indexOf(subjectTitle));
        }
        // With no time yet, this call uses up the firstStart flag, so the spinner's next selection
        // callback runs a real search. With a time, the flag stays set and the first callback is
        // ignored, keeping the time.
        if (timeForConnectedExam == 0) {
            setCurrentDate();
        } else {
            updateTimeFields();
        }

        loadMedia(state, dataBase);

        dataBase.close();
    }

    /**
     * Shows the container that fits the mode: none for no date, the connected date row for date
     * mode, and the date plus time range for an appointment. Other values leave visibility
     * unchanged.
     */
    private void changeConnectionMode(int connectionMode) {


        switch (connectionMode) {
            case CONNECTION_NO_DATE:
                findViewById(R.id.container_date).setVisibility(View.GONE);
                findViewById(R.id.container_date_unconnected).setVisibility(
                        View.GONE);
                findViewById(R.id.container_appointment).setVisibility(View.GONE);
                break;
            case CONNECTION_DATE:
                findViewById(R.id.container_date).setVisibility(View.VISIBLE);
                findViewById(R.id.container_date_unconnected).setVisibility(
                        View.GONE);
                findViewById(R.id.container_appointment).setVisibility(View.GONE);
                break;
            case CONNECTION_APPOINTMENT:
                findViewById(R.id.container_date).setVisibility(View.GONE);
                findViewById(R.id.container_date_unconnected).setVisibility(
                        View.VISIBLE);
                findViewById(R.id.container_appointment).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void updateConnectedDateField() {
        // A time of 0 or less leaves the date button text as it was and only blanks the week info
        // line.
        if (timeForConnectedExam > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timeForConnectedExam);
            String dateString = Constants.DATEFORMAT_DD_MMM_YYYY
                    .format(c.getTime());
            dateButton.setText(dateString);
            dateInfoText.setText(CalendarUtils.getWeekInfoFromTime(this,
                    timeForConnectedExam, settings_firstDayOfWeek));
        } else {
            dateInfoText.setText(" ");
        }
        dateButton.startAnimation(AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in));
    }

    /**
     * Renders every date and time field from the shared fields. It is called after each change so
     * the form never shows stale values. It also recomputes the default notification, which only
     * changes anything while the notification checkbox is unchecked.
     */
    private void updateTimeFields() {
        dateFieldUnconnected.setText(DateFormatUtils.getDateString(
                timeForUnconnectedExam));
        fromField.setText(DateFormatUtils.getTimeString(appointmentStartHour,
                appointmentStartMinute, settings_24HoursFormat, true));
        toField.setText(DateFormatUtils.getTimeString(appointmentEndHour,
                appointmentEndMinute, settings_24HoursFormat, true));
        updateNotificationValues(-1);
        updateConnectedDateField();
    }

    private void setCurrentDate() {
        // The first call only clears the flag. Later calls reset the date to today and search
        // forward, so the search starts tomorrow.
        if (firstStart) {
            firstStart = false;
        } else {
            subjectTitle = (String)subjectSpinner.getSelectedItem();
            timeForConnectedExam = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
            searchDate(true);
        }
    }

    /**
     * Steps one day at a time, for up to 100 days, until the subject has a lesson on that weekday
     * and CalendarUtils confirms the lesson really takes place that date, taking the inversed-week
     * setting into account. If nothing is found, the previous time is restored. Nothing happens
     * when no subjects exist.
     */
    private void searchDate(boolean searchNext) {
        long timeBackup = timeForConnectedExam;
        if (listOfSubjectNames.size() != 0) {
            int dayOfWeek = WeekCalendar.getDayOfWeekFromTime(timeForConnectedExam);
            boolean dateFound = false;
            DbAdapter dataBase = new DbAdapter(this);
            dataBase.openReadable();
            int cycleCount = 0;
            while (!dateFound && cycleCount < 100) {
                cycleCount++;
                if (searchNext) {
                    timeForConnectedExam += Constants.MILLISEC_PER_DAY;
                    // Tracks the weekday alongside the time so the database is not queried for it
                    // on each step.
                    dayOfWeek = (dayOfWeek + 1) % 7;
                } else {
                    timeForConnectedExam -= Constants.MILLISEC_PER_DAY;
                    // Adding 6 modulo 7 steps back one day without going negative, for example
                    // from 0 to 6.
                    dayOfWeek = (dayOfWeek + 6) % 7;
                }
                SubjectObject foundSubject = null;
                Cursor myCursor = dataBase.fetchSubjectOfDay(dayOfWeek, subjectTitle);
                if(myCursor != null) {
                    if(myCursor.moveToFirst()) {
                        foundSubject = GeneralUtils.getSubjectFromCursor(myCursor);
                        // subjectID is updated as soon as the weekday matches, before the date
                        // check below.
                        subjectID = foundSubject.getID();
                        dateFound = true;
                    }
                    myCursor.close();
                }
                if (dateFound) {
                    dateFound = CalendarUtils.isSubjectThatDay(timeForConnectedExam, foundSubject,
                            settings_currentWeekIsInversed, dataBase, settings_firstDayOfWeek);
                }
            }
            dataBase.close();
            if (!dateFound) {
                timeForConnectedExam = timeBackup;
            }
            updateTimeFields();
        }
    }

    /**
     * Opens on the current connected date, or on today when none is set yet.
     */
    private void startDateDialog() {

        Calendar calendar = Calendar.getInstance();
        if (timeForConnectedExam > 0) {
            calendar.setTimeInMillis(timeForConnectedExam);
        }

        DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                // Only the date is replaced; the time of day comes from Calendar.getInstance(), so
                // this time is not normalized to the middle of the day.
                calendar.set(year, monthOfYear, dayOfMonth);
                timeForConnectedExam = calendar.getTimeInMillis();
                updateTimeFields();
            }
        };
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
                NewExam.this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        datePickerDialog.show(NewExam.this);
    }

    private void loadExam(long id) {
        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();
        Cursor myCursor = dataBase.fetchExam(id);
        // Reads fields only when the cursor already sits on its first row.
        if (myCursor != null && myCursor.isFirst()) {
            editTextTitle.setText(myCursor.getString(myCursor
                    .getColumnIndex("KEY_EXAMS_TITLE")));
            float res = myCursor.getFloat(myCursor
                    .getColumnIndex("KEY_EXAMS_RESULT"));
            // A negative result marks an exam without a grade, which save() stores as -1 when the
            // result field does not parse, so the result field stays empty.
            if (res >= 0) {
                editTextResult.setText(Float.toString(res));
            }
            timeForConnectedExam = myCursor.getLong(myCursor
                    .getColumnIndex("KEY_EXAMS_TIME"));
            // Recording the loaded time lets save() keep the stored subject ID while the date is
            // unchanged.
            intentTime = timeForConnectedExam;
            subjectTitle = myCursor
                    .getString(myCursor
                            .getColumnIndex("KEY_EXAMS_SUB_TITLE"));
            subjectID = myCursor.getLong(myCursor.getColumnIndex("KEY_EXAMS_SUB_ID"));
            itemUID = myCursor.getString(myCursor.getColumnIndex("KEY_EXAMS_UID"));

            // Runs while the notification checkbox is still unchecked, so a default reminder is
            // filled in first; onCreate then overrides it with any stored notification.
            updateTimeFields();
            editTextWeight
                    .setText(Float.toString(myCursor.getFloat(myCursor
                            .getColumnIndex("KEY_EXAMS_WEIGHT"))));
            editTextDescription.setText(myCursor.getString(myCursor
                    .getColumnIndex("KEY_EXAMS_DESCRIPTION")));
        }
        if (myCursor != null) {
            myCursor.close();
        }
        // Load notification
        List<NotificationObject> notifications = dataBase
                .getListOfNotifications(1, id);
        if (notifications.size() > 0) {
            loadedNotificationTime = notifications.get(0).getNotificationTime();
            loadedNotificationID = notifications.get(0).getRowID();
        }

        dataBase.close();
    }

    @Override
    protected void save() {

        DbAdapter database = new DbAdapter(this);
        database.open();

        String title = editTextTitle.getText().toString();
        String description = editTextDescription.getText().toString();

        // only save if one of these fields is filled out
        if (title.length() != 0 || description.length() != 0 || !listOfPictures.isEmpty()
                || !listOfRecordings.isEmpty()) {
            dataHasChanged();
            subjectTitle = (String)subjectSpinner.getSelectedItem();
            long timeOfExam = 0L;

            // Handle connection
            switch (spinnerConnection.getSelectedItemPosition()) {
                case CONNECTION_NO_DATE:

                    subjectID = -1;
                    timeOfExam = 0;
                    break;
                case CONNECTION_DATE:

                    // Only a date changed since the intent or load looks up a new subject ID from
                    // the weekday; getSubjectIdFromTime returns -1 when no lesson with that short
                    // name falls on that weekday.
                    if(timeForConnectedExam != intentTime) {
                        subjectID = getSubjectIdFromTime();
                    }
                    timeOfExam = timeForConnectedExam;

                    break;
                case CONNECTION_APPOINTMENT:

                    // Fetch or create subject object
                    SubjectObject appointment = database.getSubject(subjectID);
                    if (appointment == null) {
                        appointment = SubjectObject.getDefaultSubject();
                        appointment.setNameLong(getResources().getString(R.string.exam));
                        appointment.setNameShort(getResources().getString(R.string.exam));
                        subjectTitle = getResources().getString(R.string.exam);
                    }
                    appointment.setType(getResources().getString(R.string.exam));
                    appointment.setStartHour(appointmentStartHour);
                    appointment.setStartMinute(appointmentStartMinute);
                    appointment.setEndHour(appointmentEndHour);
                    appointment.setEndMinute(appointmentEndMinute);
                    appointment.setDayId(WeekCalendar
                            .getDayOfWeekFromTime(timeForUnconnectedExam));
                    appointment.setCycleStartDate(timeForUnconnectedExam);
                    timeOfExam = timeForUnconnectedExam;
                    // Saved as a single occurrence on the appointment date, using the weekday
                    // computed from timeForUnconnectedExam.
                    appointment.setRepeatMode(Constants.SUBJECT_REPEAT_ONCE);
                    appointment.setCyclePattern("o");
                    appointment.setStartDate(0);
                    appointment.setEndDate(Long.MAX_VALUE);

                    // createSubject always inserts a new row, and the exam is then linked to its
                    // returned ID.
                    subjectID = database.createSubject(appointment);
                    break;
            }

            // Fetch exam grade
            float result = -1;
            try {
                // An empty or unparseable result becomes -1, the no-grade marker that loadExam
                // checks for.
                result = Float.valueOf(editTextResult.getText().toString());
            } catch (Exception e) {
                result = -1;
            }

            // Fetch exam weight
            float weight;
            try {
                // An empty or unparseable weight defaults to 1.
                weight = Float.valueOf(editTextWeight.getText().toString());
            } catch (Exception e) {
                weight = 1;
            }

            // Create an exam or update already existing exam
            if (state == 2
                    || state == 3) {
                // Editing updates the row named by EXTRA_ID; creating stores the new row ID in
                // itemID, which the notification below links to.
                database.updateExam(
                        this.getIntent().getExtras().getLong("EXTRA_ID"),
                        subjectID, subjectTitle, title, description,
                        timeOfExam, weight, result, System.currentTimeMillis());
                Toast.makeText(this, R.string.exam_updated, Toast.LENGTH_SHORT).show();
            } else {
                itemID = database.createExam(subjectID, subjectTitle, title,
                        description, timeOfExam, weight, result, itemUID,
                        System.currentTimeMillis());
                Toast.makeText(this, R.string.exam_created, Toast.LENGTH_SHORT).show();
            }

            boolean notificationDeleted = false;
            // Delete old notifications
            if (loadedNotificationID != -1) {
                // The old notification is always removed before the exam's notification is written
                // again; whether that deletion succeeded decides between the created and updated
                // toasts.
                notificationDeleted = database
                        .deleteNotification(loadedNotificationID);
            }
            // Save new notification, if enabled
            if (cbNotifications.isChecked()) {
                Calendar c = Calendar.getInstance();
                // The reminder is built from the five notification fields that the pickers and
                // updateNotificationValues keep current.
                c.set(notificationYear, notificationMonthOfYear,
                        notificationDayOfMonth, notificationHourOfDay,
                        notificationMinute, 0);
                long notificationTime = c.getTimeInMillis();

                database.createNotification(new NotificationObject(
                        1,
                        0, -1, -1,
                        notificationTime,
                        itemID,
                        ""));
                if(!notificationDeleted) {
                    Toast.makeText(this, R.string.notification_created, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.notification_updated, Toast.LENGTH_SHORT).show();
                }
            }

            saveMedia(database);

        } else {
            // If all fields are empty, there was no intention to create an entry
            finish();
        }
        database.close();
        // Called after the database is closed, whether or not anything was saved.
        GeneralUtils.updateNotifications(getApplicationContext());

        // When this exam wants a notification but notifications are off app-wide, the dialog
        // decides how to finish instead of closing right away.
        if(!settings_notifications_enabled && cbNotifications.isChecked()) {
            showNotificationsDisabledDialog();
        } else {
            finish();
        }
    }

    private void showNotificationsDisabledDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(NewExam.this);
        alert.setMessage(R.string.notifications_disabled_message);
        // Not cancelable, so the activity finishes only through one of the two buttons.
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        enableNotifications();
                    }
                });
        alert.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        finishActivity();
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    private void finishActivity() {
        finish();
    }

    /**
     * Turns notifications on in the shared preferences with a synchronous commit, updates the
     * in-memory setting, then closes the screen.
     */
    private void enableNotifications() {
        SharedPreferences.Editor spe = getSharedPreferences("prefs",
                MODE_PRIVATE).edit();
        spe.putBoolean("KEY_NOTIFICATIONS", true);
        spe.commit();
        settings_notifications_enabled = true;

        finish();
    }

    /**
     * Returns the ID of the first subject on the connected date's weekday whose short name equals
     * the selected title, or -1 when none matches.
     */
    private long getSubjectIdFromTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeForConnectedExam);
        // Maps Calendar's Sunday-first numbering to a Monday-first index: Monday is 2, and (2 + 5)
        // % 7 = 0; Sunday is 1, and (1 + 5) % 7 = 6.
        int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;

        DbAdapter dataBase = new DbAdapter(this);
        dataBase.openReadable();
        Cursor cursor = dataBase.fetchAllSubjectsOfDay(dayOfWeek, false);

        long subID = -1;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (subjectTitle.equals(cursor.getString(cursor.getColumnIndex("subjectshort")))) {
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

    @Override
    protected void startDeletion() {

        // Only states 2 and 3 have a stored row to delete; pictures are deleted in every state.
        if (state == 2
                || state == 3) {
            DbAdapter dataBase = new DbAdapter(this);
            dataBase.open();
            long examId = this.getIntent().getExtras().getLong("EXTRA_ID");
            dataBase.deleteExam(examId);
            dataBase.close();
            Toast.makeText(this, R.string.exam_deleted, Toast.LENGTH_SHORT).show();
        }
        deleteAllPictures();
        dataHasChanged();
        finish();
    }

    public void showAppointmentFromDialog(View v) {
        TimePickerDialogAdapter.OnTimeSetListenerAdapter timeListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
            public void onTimeSet(int hourOfDay, int minute) {
                appointmentStartHour = hourOfDay;
                appointmentStartMinute = minute;
                // Compares times as minutes since midnight. For example, a start of 14:30 (870)
                // against an end of 11:00 (660) moves the end to 14:30, so the range never runs
                // backwards.
                if ((appointmentStartHour * 60) + appointmentStartMinute >
                        (appointmentEndHour * 60) + appointmentEndMinute) {
                    appointmentEndHour = appointmentStartHour;
                    appointmentEndMinute = appointmentStartMinute;
                }
                updateTimeFields();
            }
        };
        TimePickerDialogAdapter timePickerDialog = new TimePickerDialogAdapter(
                NewExam.this, timeListener, appointmentStartHour,
                appointmentStartMinute, settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        timePickerDialog.show(NewExam.this);
    }

    public void showAppointmentToDialog(View v) {
        TimePickerDialogAdapter.OnTimeSetListenerAdapter timeListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
            public void onTimeSet(int hourOfDay, int minute) {
                appointmentEndHour = hourOfDay;
                appointmentEndMinute = minute;
                // Mirror of the start dialog: an end before the start pulls the start back to the
                // end.
                if ((appointmentStartHour * 60) + appointmentStartMinute >
                        (appointmentEndHour * 60) + appointmentEndMinute) {
                    appointmentStartHour = appointmentEndHour;
                    appointmentStartMinute = appointmentEndMinute;
                }
                updateTimeFields();
            }
        };
        TimePickerDialogAdapter timePickerDialog = new TimePickerDialogAdapter(
                NewExam.this, timeListener, appointmentEndHour,
                appointmentEndMinute, settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        timePickerDialog.show(NewExam.this);
    }

    public void showUnconnectedDateDialog(View v) {
        DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                // Normalized the same way as the default set in onCreate.
                timeForUnconnectedExam = WeekCalendar.getMiddleTimeOfDay(calendar.getTimeInMillis());
                updateTimeFields();
            }
        };
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeForUnconnectedExam);
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
                NewExam.this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        datePickerDialog.show(NewExam.this);
    }

    /**
     * Opens the picker on the notification time currently held in the fields, which holds the
     * default reminder when none was set.
     */
    public void setNotificationTime(View v) {

        TimePickerDialogAdapter.OnTimeSetListenerAdapter timeListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
            public void onTimeSet(int hourOfDay, int minute) {
                onNotificationTimeSet(hourOfDay, minute);
            };
        };

        TimePickerDialogAdapter timePickerDialog = new TimePickerDialogAdapter(
                NewExam.this, timeListener, notificationHourOfDay,
                notificationMinute, settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        timePickerDialog.show(NewExam.this);

    }

    public void setNotificationDate(View v) {
        DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                onNotificationDateSet(year, monthOfYear, dayOfMonth);
            }
        };
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
                NewExam.this, dateListener, notificationYear,
                notificationMonthOfYear, notificationDayOfMonth, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        datePickerDialog.show(NewExam.this);
    }

    /**
     * Showing the section refreshes its text from the fields and scrolls to the bottom after 200
     * ms, so the scroll happens once the container is visible.
     */
    private void changeNotificationsVisibility(int visibility) {
        ((LinearLayout) findViewById(R.id.container_notification))
                .setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            updateNotification();
            ((LinearLayout) findViewById(R.id.container_notification))
                    .postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            ((ScrollView) findViewById(R.id.scrollview))
                                    .fullScroll(ScrollView.FOCUS_DOWN);

                        }
                    }, 200);
        }
    }

    // Default notification: one day before the exam at noon
    private void updateNotificationValues(long optionalFetchedTime) {
        // Only runs while the checkbox is unchecked, so later date changes never overwrite a
        // reminder the user enabled or that was loaded.
        if (!cbNotifications.isChecked()) {
            Calendar c = Calendar.getInstance();
            if (optionalFetchedTime == -1) {
                // The default is noon one day before the connected date. Without a date, 0 minus
                // one day is negative, so noon today is used instead.
                long timeOfNotification = timeForConnectedExam
                        - Constants.MILLISEC_PER_DAY;
                if (timeOfNotification < 0) {
                    timeOfNotification = System.currentTimeMillis();
                }
                c.setTimeInMillis(timeOfNotification);
                c.set(Calendar.HOUR_OF_DAY, 12);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
            } else {
                // A stored time is shown as is, and the notification section is opened and
                // checked.
                c.setTimeInMillis(optionalFetchedTime);
                ((LinearLayout) findViewById(R.id.container_notification))
                        .setVisibility(View.VISIBLE);
                cbNotifications.setChecked(true);
            }
            notificationHourOfDay = c.get(Calendar.HOUR_OF_DAY);
            notificationMinute = c.get(Calendar.MINUTE);
            notificationYear = c.get(Calendar.YEAR);
            notificationMonthOfYear = c.get(Calendar.MONTH);
            notificationDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            updateNotification();
        }
    }

    /**
     * Rewrites both notification text fields from the stored fields without changing their values.
     */
    private void updateNotification() {
        onNotificationDateSet(notificationYear, notificationMonthOfYear,
                notificationDayOfMonth);
        onNotificationTimeSet(notificationHourOfDay, notificationMinute);
    }

    private void onNotificationTimeSet(final int hour,
                                       final int minute) {
        notificationHourOfDay = hour;
        notificationMinute = minute;
        Calendar newCalender = Calendar.getInstance();
        newCalender.set(1, 1, 1, hour, minute, 1);
        notificationTimeField.setText(DateFormatUtils.getTimeString(hour, minute,
                settings_24HoursFormat, true));
    }

    private void onNotificationDateSet(final int year,
                                       final int monthOfYear, final int dayOfMonth) {
        notificationYear = year;
        notificationMonthOfYear = monthOfYear;
        notificationDayOfMonth = dayOfMonth;
        Calendar newCalender = Calendar.getInstance();
        newCalender.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
        // The date text is formatted from midnight of the chosen day.
        notificationDateField.setText(DateFormatUtils.getDateString(
                newCalender.getTimeInMillis()));
    }

    /**
     * Returns 1, the same event type value used when loading and creating this exam's
     * notifications.
     */
    @Override
    protected int getEventType() {
        return 1;
    }
}
