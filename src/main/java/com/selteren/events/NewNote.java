/*
 * Lets the user create or edit a note that can be bound to a day on which a chosen subject is
 * scheduled. onCreate reads EXTRA_STATE: states 0 and 1 start a new note, and states 2 and 3 load
 * an existing one by EXTRA_ID. It then wires the date arrows, the date dialog and two spinners.
 * The fields time, subjectID and subjectTitle are shared state: the arrows, the subject spinner
 * and the dialog move time, and searchDate steps day by day to a day carrying the selected
 * subject. save reads these fields back and writes the note through DbAdapter, together with media
 * lists and the UID inherited from AddItemActivity.
 */
package com.selteren.events;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.Utils;
import com.selteren.main.WeekCalendar;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class NewNote extends AddItemActivity {

	protected static final String TAG = "* NewNote *";

	private String subjectTitle;
	/**
	 * time holds the note's date in milliseconds, with 0 meaning no date. intentTime keeps the
	 * time the screen opened with, so save can tell whether the user moved the date. subjectID is
	 * -1 while no subject row is linked.
	 */
	private long time = 0, intentTime = -1, subjectID = -1;
	private ArrayList<String> listOfSubjectNames;

	private Spinner spinnerConnection;
	private EditText dateButton;

	private EditText editTextTitle;
	private EditText editTextDescription;

	/**
	 * Holds the EXTRA_STATE mode chosen in onCreate; save and startDeletion treat 2 and 3 as
	 * editing an existing note.
	 */
	private int state;

	private Spinner subjectSpinner;
	private ArrayAdapter<String> adapter;

	/**
	 * Lets the first call to setCurrentDate only clear this flag, so the date set up during
	 * onCreate is not immediately replaced.
	 */
	private boolean firstStart = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildDesign(R.layout.newnote, new int[] { 2, 4 });

		// interpret editTexts
		editTextTitle = (EditText) findViewById(R.id.title);
		editTextDescription = (EditText) findViewById(R.id.description);

		// interpret button
		dateButton = (EditText) findViewById(R.id.button_date);

		// interpret spinner
		spinnerConnection = (Spinner) findViewById(R.id.spinner_connection);

		// set values depending on the state
		state = getIntent().getExtras().getInt("EXTRA_STATE");

		// The EditTexts and dateButton are looked up before this switch because loadNote writes
		// into them and calls updateDate. State 1 takes subject and time from the extras. State 3
		// loads the note, then overrides the loaded subjectID with EXTRA_SUBJECT_ID.
		switch (state) {
		case 0:
			getSupportActionBar().setTitle(R.string.new_note);
			itemUID = Utils.generateRandomStringUID();
			break;
		case 1:
			getSupportActionBar().setTitle(R.string.new_note);
			subjectID = getIntent().getExtras().getLong("EXTRA_SUBJECT_ID");
			subjectTitle = getIntent().getExtras().getString("EXTRA_SUBJECT_NAME");
			time = getIntent().getExtras().getLong("EXTRA_TIME");
			intentTime = time;
			itemUID = Utils.generateRandomStringUID();
			break;
		case 2:
			getSupportActionBar().setTitle(R.string.edit_note);
			itemID = getIntent().getExtras().getLong("EXTRA_ID");
			loadNote(itemID);
			break;
		case 3:
			getSupportActionBar().setTitle(R.string.edit_note);
			itemID = getIntent().getExtras().getLong("EXTRA_ID");
			loadNote(itemID);
			subjectID = getIntent().getExtras().getLong("EXTRA_SUBJECT_ID");
			break;
		}

		// interpret arrow buttons for output
		LinearLayout dateArrowLeftContainer = (LinearLayout) findViewById(R.id.container_date_arrow_left);
		dateArrowLeftContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchDate(false);
			}
		});
		((ImageView) findViewById(R.id.date_arrow_left)).setColorFilter(
				settings_timeColor, PorterDuff.Mode.MULTIPLY);

		LinearLayout dateArrowRightContainer = (LinearLayout) findViewById(R.id.container_date_arrow_right);
		dateArrowRightContainer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				searchDate(true);
			}
		});
		((ImageView) findViewById(R.id.date_arrow_right)).setColorFilter(
				settings_timeColor, PorterDuff.Mode.MULTIPLY);

		dateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startDateDialog();
			}
		});
		
		((Button) findViewById(R.id.button_take_picture))
				.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils
						.getColoredIcon(this, R.drawable.ic_camera_alt_black_24dp,
								settings_selectedDesign), null, null, null);

		((Button) findViewById(R.id.button_record))
				.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils
						.getColoredIcon(this, R.drawable.ic_mic_black_24dp,
								settings_selectedDesign), null, null, null);

		// a note with a time is bound to a specific date
		if (time > 0) {
			// Spinner position 0 means no date and any other position means a specific date; the
			// count checks keep setSelection inside the entries the spinner actually has.
			if (spinnerConnection.getCount() > 1) {
				spinnerConnection.setSelection(1);
			}
			changeDateVisibility(View.VISIBLE);
		} else {
			if (spinnerConnection.getCount() > 0) {
				spinnerConnection.setSelection(0);
			}
			changeDateVisibility(View.GONE);
		}

		// start listener
		spinnerConnection
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							((TextView) parent.getChildAt(0))
									.setTextColor(GeneralUtils
											.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
						} catch (Throwable t) {
							t.printStackTrace();
						}

						// Keeps the date row in step with the spinner, hiding it for position 0
						// and showing it otherwise.
						changeDateVisibility(position == 0 ? View.GONE
								: View.VISIBLE);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// set adapter of spinner
		subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);
		// One readable connection serves both the subject list and loadMedia, so it is closed only
		// after loadMedia returns.
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();
		Cursor cur = dataBase.fetchAllSubjectNames();

		listOfSubjectNames = new ArrayList<String>();
		if (cur != null) {
			while (cur.moveToNext()) {
				String subShort = cur.getString(cur
						.getColumnIndex("subjectshort"));
				// Several subject rows can share a short name, so each name is added once and the
				// dropdown shows no duplicates.
				if (!listOfSubjectNames.contains(subShort))
					listOfSubjectNames.add(subShort);
			}
			cur.close();
		}

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, listOfSubjectNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectSpinner.setAdapter(adapter);

		subjectSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							((TextView) parent.getChildAt(0))
									.setTextColor(GeneralUtils
											.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
						} catch (Throwable t) {
							t.printStackTrace();
						}
						// Choosing another subject moves the date to that subject's next scheduled
						// day, after the first call has been consumed.
						setCurrentDate();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// if given, select the subject of the note from dropdown
		if (subjectTitle != null
				&& subjectSpinner.getCount() > listOfSubjectNames
						.indexOf(subjectTitle))
			subjectSpinner
					.setSelection(listOfSubjectNames.indexOf(subjectTitle));

		// A time from the intent or the stored note is shown as is. Otherwise setCurrentDate runs,
		// and on the first call it only consumes firstStart.
		if (time != 0)
			updateDate();
		else
			setCurrentDate();
		loadMedia(state, dataBase);
		dataBase.close();
	}

	private void changeDateVisibility(int visibility) {
		findViewById(R.id.container_date).setVisibility(visibility);
	}

	/**
	 * Does nothing for time 0, so a note without a date leaves the date text untouched. Otherwise
	 * it formats the day, fades it in and fills in the week info line.
	 */
	private void updateDate() {
		if (time > 0) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(time);
			String dateString = Constants.DATEFORMAT_DD_MMM_YYYY
					.format(calendar.getTime());
			dateButton.setText(dateString);
			dateButton.startAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));

			((TextView) findViewById(R.id.tv_date_info))
					.setText(CalendarUtils.getWeekInfoFromTime(this, time,
							settings_firstDayOfWeek));
		}
	}

	private void setCurrentDate() {
		if (firstStart) {
			firstStart = false;
		} else {
			// Starts from the middle of today, so searchDate's first step lands on tomorrow.
			subjectTitle = (String) subjectSpinner.getSelectedItem();
			time = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
			searchDate(true);
		}
	}

	/**
	 * Tries at most 100 days in the chosen direction and keeps dayOfWeek in 0..6 alongside time.
	 * For example, stepping back from 0 gives (0 + 6) % 7 = 6. A day is accepted only if
	 * fetchSubjectOfDay returns a row for subjectTitle and isSubjectThatDay confirms it. If no day
	 * is accepted, time returns to its old value. With no subject names at all, neither time nor
	 * the display changes.
	 */
	private void searchDate(boolean searchNext) {
		long timeBackup = time;
		if (listOfSubjectNames.size() != 0) {
			int dayOfWeek = WeekCalendar.getDayOfWeekFromTime(time);
			boolean dateFound = false;

			DbAdapter dataBase = new DbAdapter(this);
			dataBase.openReadable();

			int cycleCount = 0;
			while (!dateFound && cycleCount < 100) {

				cycleCount++;
				if (searchNext) {
					time += Constants.MILLISEC_PER_DAY;
					dayOfWeek = (dayOfWeek + 1) % 7;
				} else {
					time -= Constants.MILLISEC_PER_DAY;
					dayOfWeek = (dayOfWeek + 6) % 7;
				}

				Cursor myCursor = dataBase.fetchSubjectOfDay(dayOfWeek,
						subjectTitle);
				SubjectObject foundSubject = null;

				if (myCursor != null) {
					if (myCursor.moveToFirst()) {
						foundSubject = GeneralUtils
								.getSubjectFromCursor(myCursor);
						// subjectID takes the id of each matching row, even one that
						// isSubjectThatDay later rejects.
						subjectID = foundSubject.getID();
						dateFound = true;
					}
					myCursor.close();
				}

				if (dateFound) {
					dateFound = CalendarUtils.isSubjectThatDay(time,
							foundSubject, settings_currentWeekIsInversed,
							dataBase, settings_firstDayOfWeek);
				}
			}
			dataBase.close();

			if (!dateFound) {
				time = timeBackup;
			}
			updateDate();
		}
	}

	/**
	 * The dialog opens on the note's date when one is set, otherwise on today.
	 */
	private void startDateDialog() {
		Calendar calendar = Calendar.getInstance();

		if (time > 0) {
			calendar.setTimeInMillis(time);
		}

		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {

			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				// Only year, month and day are replaced, so the result keeps the current time of
				// day from getInstance.
				calendar.set(year, monthOfYear, dayOfMonth);
				time = calendar.getTimeInMillis();
				updateDate();
			}
		};

		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(
				this, dateListener, calendar, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
		datePickerDialog.show(this);
	}

	/**
	 * Fills the title, description, time, subject and UID from the stored note. intentTime is set
	 * to the loaded time so an unchanged date keeps its subjectID when saved. A missing row leaves
	 * the fields at their defaults.
	 */
	private void loadNote(long id) {
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.open();
		Cursor myCursor = dataBase.fetchNote(id);

		if (myCursor != null && myCursor.isFirst()) {
			editTextTitle.setText(myCursor.getString(myCursor
					.getColumnIndex("KEY_NOTES_TITLE")));
			time = myCursor.getLong(myCursor.getColumnIndex("KEY_NOTES_TIME"));
			intentTime = time;
			subjectTitle = myCursor.getString(myCursor
					.getColumnIndex("KEY_NOTES_SUB_TITLE"));
			subjectID = myCursor.getLong(myCursor
					.getColumnIndex("FOREIGN_KEY_NOTES_SUB"));
			itemUID = myCursor.getString(myCursor
					.getColumnIndex("KEY_NOTES_UID"));
			updateDate();
			editTextDescription.setText(myCursor.getString(myCursor
					.getColumnIndex("KEY_NOTES_TEXT")));
		}
		if (myCursor != null)
			myCursor.close();
		dataBase.close();
	}

	@Override
	protected void save() {
		String title = editTextTitle.getText().toString();
		String description = editTextDescription.getText().toString();
		boolean specificDate;

		if (spinnerConnection.getSelectedItemPosition() == 0)
			specificDate = false;
		else
			specificDate = true;

		// A note with no title, no text, no pictures and no recordings is not stored, and the
		// screen just closes.
		if (title.length() == 0 && description.length() == 0
				&& listOfPictures.isEmpty() && listOfRecordings.isEmpty())
			finish();
		else {
			dataHasChanged();
			subjectTitle = (String) subjectSpinner.getSelectedItem();
			if (!specificDate) {
				subjectID = -1;
				time = 0;
			} else {
				// The subject is looked up again only when the date differs from the one the
				// screen opened with.
				if (time != intentTime)
					subjectID = getSubjectIdFromTime();
			}
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.open();

			// Edit states update the row given by EXTRA_ID, and every other state inserts a new
			// row with itemUID.
			if (state == 2 || state == 3) {
				dataBase.updateNote(
						getIntent().getExtras().getLong("EXTRA_ID"),
						subjectID, subjectTitle, title, description, time, System.currentTimeMillis());
				Toast.makeText(this, R.string.note_updated, Toast.LENGTH_SHORT)
						.show();
			} else {
				dataBase.createNote(subjectID, subjectTitle, title, description, time, itemUID, System.currentTimeMillis());
				Toast.makeText(this, R.string.note_created, Toast.LENGTH_SHORT)
						.show();
			}

			// Media are saved on the same open connection before it is closed.
			saveMedia(dataBase);
			dataBase.close();
			finish();
		}
	}

	/**
	 * Returns the _id of the first subject on the note's weekday whose short name equals
	 * subjectTitle, or -1 if there is none. The weekday maps Calendar's Sunday=1 to Saturday=7
	 * onto 0..6 starting at Monday: Monday gives (2 + 5) % 7 = 0 and Sunday gives (1 + 5) % 7 = 6.
	 */
	private long getSubjectIdFromTime() {

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int dayOfWeek = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;

		DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();
		Cursor cursor = dataBase.fetchAllSubjectsOfDay(dayOfWeek, false);

		long subID = -1;
		if (cursor != null) {

			if (cursor.moveToFirst()) {
				do {
					if (subjectTitle.equals(cursor.getString(cursor
							.getColumnIndex("subjectshort")))) {
						subID = cursor.getLong(cursor
								.getColumnIndex("_id"));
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
		// Only edit states have a database row to remove; for a new note only its pictures are
		// deleted.
		if (state == 2 || state == 3) {
			// delete note from database
			DbAdapter dataBase = new DbAdapter(this);
			dataBase.open();
			long noteId = getIntent().getExtras().getLong("EXTRA_ID");
			dataBase.deleteNote(noteId);
			dataBase.close();
		}
		deleteAllPictures();
		Toast.makeText(this, R.string.note_deleted, Toast.LENGTH_SHORT).show();
		dataHasChanged();
		finish();
	}

	@Override
	protected int getEventType() {
		return 2;
	}
}
