/*
 * Shows the stored free days as a list and lets the user add, edit and delete them through
 * dialogs. On create it first merges neighbouring entries in the database. It then binds a managed
 * cursor over all holidays to a ListView, whose binder formats each row as a date or date range
 * plus an optional description. A tap or long press opens a context menu that loads the row into
 * selectedFreeDayObject, which the edit dialog, date pickers, save and delete paths all share.
 * Each change goes through the DbAdapter, after which the cursor is requeried and the empty-list
 * hint refreshed.
 */
package com.selteren.events;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.TimetableActivity;
import com.selteren.main.Utils;
import com.selteren.main.WeekCalendar;
import com.selteren.model.FreeDayObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FreeDays extends TimetableActivity {

	private static final String TAG = "* FreeDays *";

	/**
	 * Item IDs for the row context menu; onContextItemSelected switches on these two values.
	 */
	private static final int MENU_ITEM_EDIT = Menu.FIRST;
	private static final int MENU_ITEM_DELETE = Menu.FIRST + 1;

	/**
	 * Date fields of the currently open edit dialog; reassigned each time editFreeDaysDialog
	 * inflates its layout and written by the two update methods.
	 */
	private EditText freeDayStartDateEditText;
	private EditText freeDayEndDateEditText;

	/**
	 * Opened in connectHolidays, used for every read and write of this screen, closed in
	 * onDestroy.
	 */
	private DbAdapter dataBase;
	private ListView lv;
	/**
	 * Managed cursor over all holidays that feeds the list; requeried after each save or delete so
	 * the list shows the change.
	 */
	private Cursor c;
	private SimpleCursorAdapter adapter;

	private TextView emptyListTextView;

	/**
	 * Entry being added, edited or deleted; null when the add action starts means a new entry, and
	 * the edit dialog changes this object in place until it is saved.
	 */
	private FreeDayObject selectedFreeDayObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Zusammengehörende freie Tage in der Datenbank verbinden
		connectHolidays();

		// Only the _id column is mapped to R.id.text, so this binder runs once per row and builds
		// the whole text itself from the start, end and description columns; returning true keeps
		// the adapter from writing the raw _id.
		SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View view, Cursor myCursor, int column) {

				TextView tv = (TextView) view.findViewById(R.id.text);
				tv.setTextColor(settings_textColor);
				long holidayStartTime = myCursor.getLong(myCursor.getColumnIndex("KEY_HOLIDAY_TIME"));
				long holidayEndTime = myCursor.getLong(myCursor.getColumnIndex("KEY_HOLIDAY_END_TIME"));
				String description = myCursor.getString(myCursor.getColumnIndex("KEY_HOLIDAY_DESCRIPTION"));

				String elementString;
				// Equal start and end times mean a single day, shown as one date instead of a
				// range.
				if (holidayStartTime != holidayEndTime) {
					elementString = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(holidayStartTime)) + "   -   " + Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(holidayEndTime));
				} else {
					elementString = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(holidayStartTime));
				}
				if (description != null && !description.equals("")) {
					elementString += "\n" + description;
				}

				tv.setText(elementString);

				return true;
			}
		};
		buildDesign(R.layout.freedays, new int[] { 0, 1 });
		LinearLayout list = (LinearLayout) this.findViewById(R.id.freedays_list);

		emptyListTextView = (TextView) this.findViewById(R.id.empty_info);

		lv = new ListView(this);
		// Enables the long-press menu; the click listener below opens the same menu on a plain
		// tap.
		registerForContextMenu(lv);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				parent.showContextMenuForChild(view);
			}
		});

		lv.setDivider(null);
		int paddingInPx = GeneralUtils.getViewPadding(this);
		if (paddingInPx > 0) {
			lv.setPadding(paddingInPx, 0, paddingInPx, 0);
		}
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setCacheColorHint(0);

		// dataBase was opened inside connectHolidays, so that call has to stay before this fetch.
		c = dataBase.fetchAllHolidays();
		startManagingCursor(c);

		adapter = new SimpleCursorAdapter(this, R.layout.freedays_item, c, new String[] { "_id" }, new int[] { R.id.text });
		adapter.setViewBinder(viewbinder);
		lv.setAdapter(adapter);

		list.addView(lv);

		// Runs after the adapter is set because it reads the list's item count.
		updateEmptyListTextView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_add, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Liste mit Freien Tagen in der Datenbank aktualisieren (Einträge verbinden, andere löschen)
	 */
	private void connectHolidays() {

		List<FreeDayObject> holidayDatabaseList = new ArrayList<FreeDayObject>();

		dataBase = new DbAdapter(this);
		dataBase.open();
		Cursor holidayCursor = dataBase.fetchAllHolidays();

		// Liste mit allen Freien Tagen
		if (holidayCursor != null) {
			// Rows are collected only when the returned cursor is already positioned on its first
			// row.
			if (holidayCursor.isFirst()) {
				do {
					holidayDatabaseList.add(new FreeDayObject(holidayCursor.getLong(holidayCursor.getColumnIndex("KEY_HOLIDAY_TIME")), holidayCursor.getLong(holidayCursor
							.getColumnIndex("KEY_HOLIDAY_END_TIME")), 0L, holidayCursor.getString(holidayCursor.getColumnIndex("KEY_HOLIDAY_DESCRIPTION")), holidayCursor
							.getLong(holidayCursor.getColumnIndex("KEY_HOLIDAY_ICALENDAR")), holidayCursor.getString(holidayCursor.getColumnIndex("KEY_HOLIDAY_UID"))));
				} while (holidayCursor.moveToNext());
			}
			holidayCursor.close();
		}

		// Verbinden von zusammengehörenden freien Tagen
		boolean connected;
		// Full passes repeat until one merges nothing, because after a merge the index moves on
		// and the grown entry is not compared with its new neighbour in the same pass.
		do {
			connected = false;
			for (int index = 0; index + 1 < holidayDatabaseList.size(); index++) {
				FreeDayObject h1 = holidayDatabaseList.get(index);
				FreeDayObject h2 = holidayDatabaseList.get(index + 1);

				// Neighbours merge when description and calendar ID match and the second ends
				// later than 36 hours before the first starts. Example: first starts 10 March
				// 12:00, second ends 9 March 12:00, 24 h earlier, so they merge; a second ending 8
				// March 12:00, 48 h earlier, stays separate.
				if (h1.description.equals(h2.description) && h2.endTime > h1.startTime - 36 * 60 * 60 * 1000L && h1.iCalendarID == h2.iCalendarID) {
					// The merged entry takes the second entry's start and the later of both ends,
					// keeping its own description, calendar ID and UID.
					h1.startTime = h2.startTime;
					h1.endTime = Math.max(h1.endTime, h2.endTime);
					holidayDatabaseList.remove(h2);
					connected = true;
				}
			}// for (int index = 0; index + 1 < holidayDatabaseList.size(); index++)
		} while (connected);

		// Rewrites the table: every stored holiday is deleted and each merged entry is inserted
		// again through createHoliday with its UID carried over.
		dataBase.deleteAllHolidays();
		for (FreeDayObject h : holidayDatabaseList) {
			dataBase.createHoliday(h.startTime, h.endTime, h.description, h.iCalendarID, h.uID);
		}
	}

	/**
	 * Shows the empty-list hint only when the list has no rows.
	 */
	private void updateEmptyListTextView() {
		if (lv.getCount() > 0) {
			emptyListTextView.setVisibility(View.GONE);
		} else {
			emptyListTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_add:
			selectedFreeDayObject = null; // New (none selected)
			editFreeDaysDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * A row ID of -1 is inserted as new, with no iCalendar link and a freshly generated random
	 * UID; any other ID updates that row from the object. The cursor is requeried afterwards so
	 * the list reflects the write.
	 */
	private void saveSelectedFreeDays() {
		if (selectedFreeDayObject.getRowID() == -1L) { // Neu
			dataBase.createHoliday(selectedFreeDayObject.getStartTime(), selectedFreeDayObject.getEndTime(), selectedFreeDayObject.getDescription(), Constants.NO_ICALENDAR, Utils.generateRandomStringUID());
		} else { // Update
			dataBase.updateFreeDay(selectedFreeDayObject.getRowID(), selectedFreeDayObject);
		}
		c.requery();
		updateEmptyListTextView();
		dataHasChanged();
	}

	/**
	 * Ferientag aus der Datenbank löschen
	 * 
	 * @param rowID Zeilen-ID des Ferientags
	 */
	private void deleteFreeDay(long rowID) {
		dataBase.deleteHolidayWithID(rowID);
		// Same refresh sequence as after a save: requery the list, update the empty hint, notify
		// the base class.
		c.requery();
		updateEmptyListTextView();
		dataHasChanged();
	}

	/**
	 * Dialog zum löschen von freien Tagen starten
	 */
	private void startDeleteDialog() {
		// Uses the description as title and falls back to the start–end date range when it is null
		// or empty.
		String title = selectedFreeDayObject.getDescription();
		if (title == null || title.isEmpty()) {
			title = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(selectedFreeDayObject.getStartTime())) + " - " + Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(selectedFreeDayObject.getEndTime()));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_message_warning)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Deletes the row held in selectedFreeDayObject when Yes is pressed, so the field
				// must still point at the entry picked in the context menu.
				FreeDays.this.deleteFreeDay(selectedFreeDayObject.getRowID());
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in connectHolidays.
		dataBase.close();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.edit);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row's _id from the cursor, not its list position, so it can load the
		// entry from the database.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long selectedItemID = info.id;
		selectedFreeDayObject = dataBase.getFreeDaysEntry(selectedItemID);
		if (selectedFreeDayObject != null) {
			switch (item.getItemId()) {
			case MENU_ITEM_EDIT:
				editFreeDaysDialog();
				return true;
			case MENU_ITEM_DELETE:
				startDeleteDialog();
				return true;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			// When no entry exists for the ID the click is consumed without opening a dialog.
			return true;
		}
	}

	/**
	 * A null selectedFreeDayObject means add mode; a new object is then created before the dialog
	 * is built, otherwise the loaded entry is edited.
	 */
	private void editFreeDaysDialog() {

		boolean editMode = true;
		if (selectedFreeDayObject == null) {// existiert nicht
			editMode = false;
		}

		if (!editMode) {
			// Create new object
			selectedFreeDayObject = new FreeDayObject();
			// A new entry starts and ends today; both times go through getMiddleTimeOfDay, the
			// same step the date pickers apply.
			selectedFreeDayObject.setStartTime(WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()));
			selectedFreeDayObject.setEndTime(WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(editMode ? R.string.edit : R.string.add_free_days);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final ScrollView view = (ScrollView) inflater.inflate(R.layout.dialog_freedays_datepicker, null);
		DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);

		final EditText description = (EditText) view.findViewById(R.id.description);
		final CheckBox cbDescription = (CheckBox) view.findViewById(R.id.cb_description);
		String descriptionText = selectedFreeDayObject.getDescription();
		// The description field is shown and the checkbox ticked only for a non-empty description;
		// otherwise both keep their layout defaults.
		if (descriptionText != null && !descriptionText.isEmpty()) {
			description.setText(descriptionText);
			description.setVisibility(View.VISIBLE);
			cbDescription.setChecked(true);
		}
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

		// The date fields are assigned before the update calls below, since those write their text
		// into them.
		freeDayStartDateEditText = (EditText) view.findViewById(R.id.pickStartDate);
		freeDayStartDateEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FreeDays.this.showFreeDaysStartDateDialog();
			}
		});

		freeDayEndDateEditText = (EditText) view.findViewById(R.id.pickEndDate);
		freeDayEndDateEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FreeDays.this.showFreeDaysEndDateDialog();
			}
		});

		updateFreeDaysStartDate(selectedFreeDayObject.getStartTime());
		updateFreeDaysEndDate(selectedFreeDayObject.getEndTime());

		builder.setView(view);
		// Not cancelable, so only OK or Cancel close it; picked dates already changed
		// selectedFreeDayObject, but only OK writes them to the database.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An unticked checkbox stores an empty description even if text was typed.
				String selectedDescription = "";
				if (cbDescription.isChecked()) {
					selectedDescription = description.getText().toString();
				}
				selectedFreeDayObject.setDescription(selectedDescription);

				saveSelectedFreeDays();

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

	/**
	 * Baut den Dialog um freie Tage auszuwählen
	 */
	private void showFreeDaysStartDateDialog() {
		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				// Calendar.set keeps the current time of day from getInstance, and
				// getMiddleTimeOfDay then normalizes the chosen day; the month is used as the
				// zero-based Calendar.MONTH value the picker was opened with.
				calendar.set(year, monthOfYear, dayOfMonth);

				FreeDays.this.updateFreeDaysStartDate(WeekCalendar.getMiddleTimeOfDay(calendar.getTimeInMillis()));
			}
		};

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(selectedFreeDayObject.getStartTime());
		// Opens on the current start date; the last argument is true only when the dark design is
		// active.
		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				(settings_selectedDesign == DesignConstants.DESIGN_ID_DARK));
		datePickerDialog.show(this);
	}

	/**
	 * Baut den Dialog um freie Tage auszuwählen
	 */
	private void showFreeDaysEndDateDialog() {
		DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(year, monthOfYear, dayOfMonth);

				FreeDays.this.updateFreeDaysEndDate(WeekCalendar.getMiddleTimeOfDay(calendar.getTimeInMillis()));
			}
		};

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(selectedFreeDayObject.getEndTime());
		// Opens on the current end date, with the same dark-design flag as the start picker.
		DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(this, dateListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				(settings_selectedDesign == DesignConstants.DESIGN_ID_DARK));
		datePickerDialog.show(this);
	}

	/**
	 * Fügt die Freien Tage in das Textfeld auf der Oberfläche ein
	 */
	private void updateFreeDaysStartDate(long startTime) {
		// If the new start lies after the end, the end is moved to the start. The mutual call
		// stops after one step: end 5 March, start set to 10 March, so the end becomes 10 March
		// and updateFreeDaysEndDate finds 10 not before 10.
		selectedFreeDayObject.setStartTime(startTime);
		freeDayStartDateEditText.setText(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(selectedFreeDayObject.getStartTime())));
		if (selectedFreeDayObject.getEndTime() < selectedFreeDayObject.getStartTime()) {
			updateFreeDaysEndDate(selectedFreeDayObject.getStartTime());
		}
	}

	/**
	 * Fügt die Freien Tage in das Textfeld auf der Oberfläche ein
	 */
	private void updateFreeDaysEndDate(long endTime) {
		// Mirror of the start update: an end before the start pulls the start back to it, so the
		// end is never before the start after either call.
		selectedFreeDayObject.setEndTime(endTime);
		freeDayEndDateEditText.setText(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(selectedFreeDayObject.getEndTime())));
		if (selectedFreeDayObject.getEndTime() < selectedFreeDayObject.getStartTime()) {
			updateFreeDaysStartDate(selectedFreeDayObject.getEndTime());
		}
	}
}
