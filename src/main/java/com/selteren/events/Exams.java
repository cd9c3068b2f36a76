/*
 * Shows the exam list for the current subject and time filters, and a weighted average of the
 * grades above it. updateList rebuilds the whole ListView on each call: it closes the previous
 * cursor, picks a time window from timeSpinnerSelection, fetches exams and binds each row with a
 * custom ViewBinder. While binding, each row records per-position flags for links, pictures and
 * recordings, and onCreateContextMenu later reads those flags to choose its entries. New-exam and
 * edit screens are started with request code 0, and onActivityResult uses that code to refresh the
 * list and the average.
 */
package com.selteren.events;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.WeekCalendar;
import com.selteren.model.ExamObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * Represents the main activity of exams.
 * 
 */
public class Exams extends ItemsActivity {

	protected static final String TAG = "* Exams *";

	/** The text view holding the result average */
	private TextView averageText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Looked up after super.onCreate; updateAverage writes to it on every list rebuild, so it
		// must be set before the first updateList call reaches updateAverage.
		averageText = (TextView) findViewById(R.id.text);

	}

	@Override
	protected int getEventType() {
		return 1;
	}

	@Override
	protected void updateList() {
		// custom view binder is needed to manage optional fields
		SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {

			// The adapter maps only "_id" to the row container, so this runs once per row with v
			// as the container and fills every child view itself; returning true tells
			// SimpleCursorAdapter that binding is done.
			@Override
			public boolean setViewValue(View v, Cursor examCursor, int columnIndex) {
				// obtain values that may be null
				String subName = examCursor.getString(examCursor
						.getColumnIndex("KEY_EXAMS_SUB_TITLE"));
				// Rows are recycled by the ListView, so a null subject still has to clear the text
				// rather than leave the previous row's name.
				if (subName != null) {
					TextView subjectName = (TextView) v
							.findViewById(R.id.subject_name);
					subjectName.setText(subName);
				} else {
					((TextView) v.findViewById(R.id.subject_name)).setText("");
				}
				String title = examCursor.getString(examCursor
						.getColumnIndex("KEY_EXAMS_TITLE"));
				((TextView) v.findViewById(R.id.examelement_title))
						.setText(examCursor.getString(examCursor
								.getColumnIndex("KEY_EXAMS_TITLE")));

				String exDescription = examCursor.getString(examCursor
						.getColumnIndex("KEY_EXAMS_DESCRIPTION"));
				TextView exDescriptionView = (TextView) v
						.findViewById(R.id.examelement_description);
				exDescriptionView.setText(exDescription);

				// check if title or description contains any links
				if (ItemsActivity.extractLinks(title).isEmpty()
						&& ItemsActivity.extractLinks(exDescription).isEmpty()) {
					listPositionsWithLinks.put(examCursor.getPosition(), false);
				} else {
					listPositionsWithLinks.put(examCursor.getPosition(), true);
				}

				float result = examCursor.getFloat(examCursor
						.getColumnIndex("KEY_EXAMS_RESULT"));
				TextView resultTextView = (TextView) v
						.findViewById(R.id.examelement_result);
				// A negative result means no grade is set; calculateAverage skips the same rows.
				// For example, -1 hides the field, while 2.5 shows " 2.5" with the grade icon.
				if (result >= 0) {
					resultTextView.setText(" " + Float.toString(result));
					resultTextView.setVisibility(View.VISIBLE);
					resultTextView.setCompoundDrawablesWithIntrinsicBounds(
							GeneralUtils.getColoredIcon(v.getContext(),
									R.drawable.icon_grade,
									settings_selectedDesign), null, null, null);
				} else {
					resultTextView.setVisibility(View.GONE);
				}

				long dateTime = examCursor.getLong(examCursor
						.getColumnIndex("KEY_EXAMS_TIME"));
				TextView date = (TextView) v
						.findViewById(R.id.examelement_time);
				// A time of 0 or less counts as unset and hides the date line.
				if (dateTime > 0) {
					date.setVisibility(View.VISIBLE);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(dateTime);
					date.setText(" "
							+ Constants.DATEFORMAT_DD_MMM_YYYY.format(cal
									.getTime()));
					date.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils
							.getColoredIcon(v.getContext(),
									R.drawable.icon_clock, settings_selectedDesign),
									null, null, null);
				} else {
					date.setVisibility(View.GONE);
				}

				v.findViewById(R.id.color).setBackgroundColor(
						getColorOfSubject(v.getContext(), examCursor.getLong(examCursor
								.getColumnIndex("KEY_EXAMS_SUB_ID")),
								subName));

				// get reminder
				long eventRowID = examCursor.getLong(examCursor
						.getColumnIndex("_id"));
				// -1 marks "no reminder" because notificationsCache is keyed by row id and may
				// have no entry.
				long reminder = -1;
				if (notificationsCache.containsKey(eventRowID)) {
					reminder = notificationsCache.get(eventRowID);
				}

				TextView reminderTextView = (TextView) v
						.findViewById(R.id.examelement_notification);
				if (reminder != -1) {
					reminderTextView.setVisibility(View.VISIBLE);
					reminderTextView.setText(" "
							+ DateFormatUtils.getDateString(reminder));

					reminderTextView.setCompoundDrawablesWithIntrinsicBounds(
							GeneralUtils.getColoredIcon(v.getContext(),
									R.drawable.icon_notification,
									settings_selectedDesign), null, null, null);
				} else {
					reminderTextView.setVisibility(View.GONE);
				}

				// get data from UID to show extra data field icons
				String uid = examCursor.getString(examCursor
						.getColumnIndex("KEY_EXAMS_UID"));
				// Filled during binding, so the map holds only rows that have been displayed so
				// far.
				rowIDToUidMap.put(eventRowID, uid);
				if (picturesCache.containsKey(uid)) {
					listPositionsWithPics.put(examCursor.getPosition(), true);
					((ImageView) v.findViewById(R.id.pictures_symbol))
							.setColorFilter(settings_timeColor,
									PorterDuff.Mode.SRC_ATOP);
					((ImageView) v.findViewById(R.id.pictures_symbol))
							.setVisibility(View.VISIBLE);
				} else {
					listPositionsWithPics.put(examCursor.getPosition(), false);
					((ImageView) v.findViewById(R.id.pictures_symbol))
							.setVisibility(View.GONE);
				}
				if (recordingsCache.containsKey(uid)) {
					listPositionsWithRecs.put(examCursor.getPosition(), true);
					((ImageView) v.findViewById(R.id.recordigns_symbol))
							.setColorFilter(settings_timeColor,
									PorterDuff.Mode.SRC_ATOP);
					((ImageView) v.findViewById(R.id.recordigns_symbol))
							.setVisibility(View.VISIBLE);
				} else {
					listPositionsWithRecs.put(examCursor.getPosition(), false);
					((ImageView) v.findViewById(R.id.recordigns_symbol))
							.setVisibility(View.GONE);
				}
				if (notificationsCache.containsKey(eventRowID)) {
					((ImageView) v.findViewById(R.id.notifications_symbol))
							.setColorFilter(settings_timeColor,
									PorterDuff.Mode.SRC_ATOP);
					((ImageView) v.findViewById(R.id.notifications_symbol))
							.setVisibility(View.VISIBLE);
				} else {
					((ImageView) v.findViewById(R.id.notifications_symbol))
							.setVisibility(View.GONE);
				}

				return true;
			}

			/**
			 * Gets the color of a subject, cached by subject id.
			 * 
			 * @param context
			 *            The current context to open the database
			 * @param subjectID
			 *            The id of the subject, -1 if it is not cached
			 * @param subjectTitle
			 *            The title of the subject
			 * @return The color of the subject
			 */
			private int getColorOfSubject(Context context, long subjectID,
					String subjectTitle) {
				// Subjects with id -1 are never cached, so each of their rows opens the database
				// and looks the color up by title again.
				int result;
				if (subjectID != -1 && colorCache.containsKey(subjectID)) {
					result = colorCache.get(subjectID);
				} else {
					DbAdapter dataBase = new DbAdapter(context);
					dataBase.openReadable();
					result = dataBase.getColorOfSubject(subjectID, subjectTitle);
					dataBase.close();
					if (subjectID != -1) {
						colorCache.put(subjectID, result);
					}
				}
				return result;
			}
		};

		// delete old content
		LinearLayout list = (LinearLayout) findViewById(R.id.list_container);
		// Each update throws away the old ListView and adds a fresh one as the only child of
		// list_container.
		list.removeAllViews();
		ListView listViewItems = new ListView(Exams.this);

		registerForContextMenu(listViewItems);
		// the context menu is opened on short click
		listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A short click opens the same context menu as a long press, so every action goes
				// through onCreateContextMenu.
				parent.showContextMenuForChild(view);
			}

		});

		// calculate padding and set it as padding to list
		int paddingInPx = GeneralUtils.getViewPadding(this);
		// Horizontal padding never drops below 5 px: a computed 3 becomes 5, while 12 stays 12.
		if (paddingInPx > 5) {
			listViewItems.setPadding(paddingInPx, 0, paddingInPx, 5);
		} else {
			listViewItems.setPadding(5, 0, 5, 5);
		}

		// The dark design gets a 1 px colored divider; the other designs get no divider and a
		// transparent selector.
		if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
			ColorDrawable dividerDrawable = new ColorDrawable(
					-13619152);
			listViewItems.setDivider(dividerDrawable);
			listViewItems.setDividerHeight(1);
		} else {
			// remove selector
			listViewItems.setSelector(new ColorDrawable(0));
			listViewItems.setDivider(null);
		}
		listViewItems.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		listViewItems.setCacheColorHint(0);

		// get data
		if (cursor != null) {
			stopManagingCursor(cursor);
			cursor.close();
		}

		// timespan
		long lowerBound = 0;
		long upperBound = 0;
		// 0 covers all times, 1 covers today's start to end, and 2 covers subjectTime plus or
		// minus half a day. Any other value leaves both bounds at 0.
		switch (timeSpinnerSelection) {
		case 0:
			// show all
			lowerBound = 0;
			upperBound = Long.MAX_VALUE;
			break;
		case 1:
			// show for today
			lowerBound = WeekCalendar.getStartTimeOfDay(System
					.currentTimeMillis());
			upperBound = WeekCalendar.getEndTimeOfDay(System
					.currentTimeMillis());
			break;
		case 2:
			// for a subject, half a day around its time
			lowerBound = subjectTime - Constants.MILLISEC_PER_HALF_DAY;
			upperBound = subjectTime + Constants.MILLISEC_PER_HALF_DAY;
			break;
		default:
			break;
		}

		cursor = dataBase.fetchExams(subjectSpinnerSelection, lowerBound,
				upperBound);
		startManagingCursor(cursor);

		// create the adapter and set it to display the fetched data
		simpleCursorAdapter = new SimpleCursorAdapter(this,
				DesignConstants.DESIGN_LAYOUT_EXAM[settings_selectedDesign],
				cursor, new String[] { "_id" },
				new int[] { R.id.examelement_container });

		simpleCursorAdapter.setViewBinder(viewbinder);

		listViewItems.setAdapter(simpleCursorAdapter);

		list.addView(listViewItems);

		// This must follow setAdapter, because calculateAverage reads its cursor from
		// simpleCursorAdapter.
		updateAverage();

		// change the visibility of the search button
		changeSearchAllButtonVisibility(cursor.getCount() == 0);
	}

	/**
	 * Updates the average of the exams.
	 */
	private void updateAverage() {
		String averageString = calculateAverage();
		// Covers both a null return (no graded exams) and an empty string, hiding the average
		// line.
		if (StringUtils.isEmpty(averageString)) {
			averageString = "";
			averageText.setVisibility(View.GONE);
		} else {
			averageText.setVisibility(View.VISIBLE);
			averageString = '\u00F8' + averageString; // prefix with the average sign
		}
		averageText.setText(averageString);
		averageText.setTextColor(Color.WHITE);
	}

	@Override
	protected void startNewItemActivity() {
		Intent i = new Intent(this, NewExam.class);
		// A chosen subject that differs from subjectName is passed by name with id -1; otherwise
		// the known subjectID is passed. With either value null, only state 0 is sent, with no
		// subject or time.
		if (subjectName != null && subjectSpinnerSelection != null) {
			if (!subjectSpinnerSelection.equals(subjectName)) {
				i.putExtra("EXTRA_STATE", 1);
				i.putExtra("EXTRA_SUBJECT_ID", (long) -1);
				i.putExtra("EXTRA_SUBJECT_NAME",
						subjectSpinnerSelection);
			} else {
				i.putExtra("EXTRA_STATE", 1);
				i.putExtra("EXTRA_SUBJECT_ID", subjectID);
				i.putExtra("EXTRA_SUBJECT_NAME", subjectName);
			}

			i.putExtra("EXTRA_TIME", subjectTime);
		} else {
			i.putExtra("EXTRA_STATE", 0);
		}
		// Request code 0 is the case handled in onActivityResult, which refreshes the list and the
		// average.
		startActivityForResult(
				i,
				0);
	}

	@Override
	protected void editItem(long itemID) {
		Intent i = new Intent(this, NewExam.class);
		i.putExtra("EXTRA_ID", itemID);
		// State 3 carries the subject context along with the exam id; state 2 sends only the exam
		// id.
		if (subjectName != null) {
			i.putExtra("EXTRA_STATE", 3);
			i.putExtra("EXTRA_SUBJECT_ID", subjectID);
			i.putExtra("EXTRA_SUBJECT_NAME", subjectName);
		} else {
			i.putExtra("EXTRA_STATE", 2);
		}
		startActivityForResult(
				i,
				0);
	}

	@Override
	protected String getAllItemText(long itemID) {
		// get information about the selected item
		Cursor currentSelectedCursor = dataBase.fetchExam(itemID);
		// The cursor is closed right after the ExamObject has read it; the returned text is the
		// title and description joined by one space.
		ExamObject currentSelected = new ExamObject(currentSelectedCursor);
		currentSelectedCursor.close();

		String eventText = currentSelected.getExamTitle() + " "
				+ currentSelected.getExamDescription();

		return eventText;
	}

	@Override
	protected int getActivityType() {
		return 1;
	}

	/**
	 * Calculates the weighted average of the current exams
	 * 
	 * @return The rounded to three decimal places weighted average of the
	 *         current grades, in case of no grades null is returned.
	 */
	private String calculateAverage() {
		// Weighted mean of all graded rows: results 2.0 (weight 1) and 4.0 (weight 3) give (2 +
		// 12) / 4 = 3.5. Rounding to three decimals turns 2.33333 into 2333.33, then 2333, then
		// 2.333.
		Cursor c = simpleCursorAdapter.getCursor();
		LinearLayout llo = (LinearLayout) findViewById(R.id.list_container);
		ListView mainView = (ListView) llo.getChildAt(0);
		if (c == null) {
			return null;
		}
		float sumOfWeights = 0, sumOfProducts = 0;
		// Requery refreshes the cursor so that grades saved on the exam screen are counted.
		c.requery();
		if (c != null) {
			c.moveToFirst();
			// On an empty cursor moveToFirst fails and isFirst is false, so the loop is skipped
			// and both sums stay 0.
			if (c.isFirst()) {
				do {
					float result = c.getFloat(c
							.getColumnIndex("KEY_EXAMS_RESULT"));
					if (result >= 0) {
						// calculate the grades only when one is set
						float weight = c.getFloat(c
								.getColumnIndex("KEY_EXAMS_WEIGHT"));
						sumOfProducts += weight * result;
						sumOfWeights += weight;
					}
				} while (c.moveToNext());
			}
		}
		sumOfProducts /= sumOfWeights;
		sumOfProducts = Math.round(sumOfProducts * 1000);
		sumOfProducts /= 1000;
		// With no weight summed, the division above gives a non-number, and this check returns
		// null before that value is used.
		if (sumOfWeights == 0) {
			return null;
		}
		return Float.toString(sumOfProducts);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			// Null until updateList has run once, so a result can arrive before any list exists.
			if (simpleCursorAdapter != null) {
				simpleCursorAdapter.notifyDataSetChanged();
				updateAverage();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// Null checks are needed because a position that was never bound has no entry in these
		// maps.
		if (listPositionsWithPics.get(position) != null
				&& listPositionsWithPics.get(position)) {
			menu.add(Menu.NONE, 1, 0,
					R.string.display_camera_pictures);
		}
		if (listPositionsWithRecs.get(position) != null
				&& listPositionsWithRecs.get(position)) {
			menu.add(Menu.NONE, 2, 0,
					R.string.play_audio_recordings);
		}
		if (listPositionsWithLinks.get(position) != null
				&& listPositionsWithLinks.get(position)) {
			menu.add(Menu.NONE, 3, 0,
					R.string.open_links);
		}
		// Edit (item id 4) is always offered; items 1 to 3 appear only for rows flagged while
		// binding.
		menu.add(Menu.NONE, 4, 0, R.string.edit_exam);
	}

}
