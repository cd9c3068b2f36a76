/*
 * Builds the view of a popup about one subject, all subjects or one day, and fills it with counts
 * of exercises, exams and notes read from the database. The constructor inflates the
 * subjectinformation layout into a wrapping LinearLayout and tints it for the selected design. It
 * then fills texts according to popupMode, hides the context buttons that mode does not use, and
 * finally starts CountElements. That task reads popupMode and time from the enclosing instance on
 * a worker thread, and its onPostExecute hands the three counts to onCountElementsFinished on the
 * UI thread, while callers take the view from get().
 */
package com.selteren.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;

public class PopupItems {
	private static final String TAG = "* PopupItems *";

	private Context context;
	private LinearLayout itemsPopup;
	/**
	 * Subject shown in the popup; the constructor dereferences it only in POPUP_MODE_SUBJECT and
	 * POPUP_MODE_SUBJECT_DETAILS, so the all-subjects and day modes do not read it there.
	 */
	private SubjectObject se;
	/**
	 * Epoch milliseconds of the date the popup refers to; a negative value leaves tv_date unset,
	 * and day mode derives the weekday title and the counting range from it.
	 */
	private long time;
	/**
	 * One of the POPUP_MODE_* constants; CountElements reads it again later on its worker thread
	 * to choose which counts to query.
	 */
	private int popupMode;

	/**
	 * These values select which texts are filled, which buttons stay visible and which database
	 * ranges are counted.
	 */
	public static final int POPUP_MODE_SUBJECT = 0;
	public static final int POPUP_MODE_SUBJECT_DETAILS = 1;
	public static final int POPUP_MODE_SUBJECT_ALL = 2;
	public static final int POPUP_MODE_DAY = 3;

	// ########################### CONSTRUCTOR ###########################
	public PopupItems(Context context, SubjectObject se, int popupMode, long time, boolean use24HoursFormat, int selectedDesign) {
		// The fields are stored first because CountElements, started at the end of the
		// constructor, reads popupMode and time from this instance.
		this.popupMode = popupMode;
		this.time = time;
		this.context = context;
		this.se = se;

		// ------------- SUBJECT information popup -------------
		LinearLayout.LayoutParams paramsLinearWrapWrap = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// Width wraps the content and height matches the parent.
		itemsPopup = new LinearLayout(context);
		itemsPopup.setLayoutParams(paramsLinearWrapWrap);

		// Create Layout
		LayoutInflater itemsInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added to itemsPopup, so every later findViewById on
		// itemsPopup searches this template.
		View itemsTemplate = itemsInflater.inflate(R.layout.subjectinformation, null);
		// Design 2 is the dark design
		if (selectedDesign == DesignConstants.DESIGN_ID_DARK)
			DesignUtils.modifyDesign((ViewGroup) itemsTemplate, Color.WHITE, 0);
		else
			DesignUtils.modifyDesign((ViewGroup) itemsTemplate, Color.BLACK, 0);
		itemsPopup.addView(itemsTemplate);

		// Set an offset of padding for the popup to be visible
		int paddingInPx = GeneralUtils.getViewPadding(context);
		// A zero or negative padding from getViewPadding leaves the popup unpadded; otherwise it
		// is applied left and right, with a fixed 5 px at the bottom.
		if (paddingInPx > 0)
			itemsPopup.setPadding(paddingInPx, 0, paddingInPx, 5);

		// Add a shadow at the bottom of the popup
		LinearLayout shadow = (LinearLayout) itemsPopup.findViewById(R.id.shadow);
			// Outside the dark design the drawable is mutated, so setting its alpha to 125 of 255
			// changes only this instance and not other users of the same resource; in the dark
			// design, or when loading returned null, the resource is set unchanged.
			Drawable shadowDrawable = context.getResources().getDrawable(R.drawable.items_paper_shadow);
			if (shadowDrawable != null && selectedDesign != DesignConstants.DESIGN_ID_DARK) {
				shadowDrawable = shadowDrawable.mutate();
				shadowDrawable.setAlpha(125);
				shadow.setBackgroundDrawable(shadowDrawable);
			} else {
				shadow.setBackgroundResource(R.drawable.items_paper_shadow);
			}

		// Set design
		itemsPopup.findViewById(R.id.popup_icon_delete).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_delete).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_edit).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_edit).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_cancel).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_cancel).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_copy).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_copy).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_plane).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_plane).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_notification).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_notification).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);

		itemsPopup.findViewById(R.id.popup_icon_folder_exerc).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_folder_exerc).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_add_exerc).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_add_exerc).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_folder_exams).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_folder_exams).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_add_exams).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_add_exams).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_folder_notes).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_folder_notes).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.popup_icon_add_notes).getBackground().mutate();
		itemsPopup.findViewById(R.id.popup_icon_add_notes).getBackground().setColorFilter(DesignConstants.DESIGN_ICON_COLOR[selectedDesign], PorterDuff.Mode.SRC_ATOP);

		// The three marker symbols get one fixed colour in every design, mutated first for the
		// same reason as the icons above.
		itemsPopup.findViewById(R.id.exercises_symbol).getBackground().mutate();
		itemsPopup.findViewById(R.id.exercises_symbol).getBackground().setColorFilter(0xFFCC0000, PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.exams_symbol).getBackground().mutate();
		itemsPopup.findViewById(R.id.exams_symbol).getBackground().setColorFilter(0xFFCC0000, PorterDuff.Mode.SRC_ATOP);
		itemsPopup.findViewById(R.id.notes_symbol).getBackground().mutate();
		itemsPopup.findViewById(R.id.notes_symbol).getBackground().setColorFilter(0xFFCC0000, PorterDuff.Mode.SRC_ATOP);

		// Only the dark design replaces container backgrounds here; the light design keeps the
		// colours defined in the layout.
		if (selectedDesign == DesignConstants.DESIGN_ID_DARK) {
			itemsPopup.findViewById(R.id.subject_container).setBackgroundColor(context.getResources().getColor(R.color.popup_subject_dark));
			itemsPopup.findViewById(R.id.popup_container_title).setBackgroundColor(context.getResources().getColor(R.color.popup_title_dark));
			itemsPopup.findViewById(R.id.popup_container_body).setBackgroundColor(context.getResources().getColor(R.color.popup_body_dark));
			itemsPopup.findViewById(R.id.bottom_margin).setBackgroundColor(context.getResources().getColor(R.color.popup_body_dark));
			itemsPopup.findViewById(R.id.container_context_buttons_bottom).setBackgroundColor(context.getResources().getColor(R.color.popup_body_dark));
			itemsPopup.findViewById(R.id.container_context_buttons_right).setBackgroundColor(context.getResources().getColor(R.color.popup_body_dark));
			itemsPopup.findViewById(R.id.background).setBackgroundResource(R.drawable.xml_popup_border);
		}

		// --------------- Prepare popup information ---------------
		if (popupMode == POPUP_MODE_SUBJECT_DETAILS) {
			String timeString;

			// A prepared complete time string wins; otherwise one is built from the repeat label
			// and the start and end times, e.g. an empty label gives "start - end" and a label L
			// gives "L,  start - end" with a comma and two spaces.
			if (se.getCompleteTimeString() != null) {
				timeString = se.getCompleteTimeString();
			} else {
				int repeatMode = se.getRepeatMode();
				long cycleStartTime = se.getCycleStartDate();
				String week = CalendarUtils.getRepeatLabel(context, repeatMode, cycleStartTime);
				timeString = week +
						(week.equals("") ? "" : ",  ") +
						DateFormatUtils.getTimeString(se.getStartHour(), se.getStartMinute(), use24HoursFormat, true) + " - " +
						DateFormatUtils.getTimeString(se.getEndHour(), se.getEndMinute(), use24HoursFormat, true);
			}

			// Activate layout
			((LinearLayout) itemsPopup.findViewById(R.id.subject_container)).setVisibility(View.VISIBLE);

			// Fill information where available
			itemsPopup.findViewById(R.id.color).setBackgroundColor(se.getBackgroundColor());

			((TextView) itemsPopup.findViewById(R.id.time)).setText(timeString);
			((TextView) itemsPopup.findViewById(R.id.time)).setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context, R.drawable.icon_clock, selectedDesign), null, null, null);

			((TextView) itemsPopup.findViewById(R.id.title)).setText(se.getNameLong());

			// getTeacher, getType and getRoom must not return null, since equals is called on
			// them; for an empty value only the icon is removed and the text keeps what the layout
			// holds.
			if (!se.getTeacher().equals(""))
			{
				((TextView) itemsPopup.findViewById(R.id.teacher)).setText(se.getTeacher());
				((TextView) itemsPopup.findViewById(R.id.teacher)).setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context, R.drawable.icon_user, selectedDesign), null, null, null);
			}
			else
				((TextView) itemsPopup.findViewById(R.id.teacher)).setCompoundDrawables(null, null, null, null);

			if (!se.getType().equals(""))
			{
				((TextView) itemsPopup.findViewById(R.id.type)).setText(se.getType());
				((TextView) itemsPopup.findViewById(R.id.type)).setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context, R.drawable.icon_info, selectedDesign), null, null, null);
			}
			else
				((TextView) itemsPopup.findViewById(R.id.type)).setCompoundDrawables(null, null, null, null);

			if (!se.getRoom().equals(""))
			{
				((TextView) itemsPopup.findViewById(R.id.location)).setText(se.getRoom());
				((TextView) itemsPopup.findViewById(R.id.location)).setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context, R.drawable.icon_house, selectedDesign), null, null, null);
			}
			else
				((TextView) itemsPopup.findViewById(R.id.location)).setCompoundDrawables(null, null, null, null);
		}

		// In day mode both remaining counters show the R.string.number text instead of their
		// layout default.
		if (popupMode == POPUP_MODE_DAY) {
			((TextView) itemsPopup.findViewById(R.id.tv_remaining_exams)).setText(context.getResources().getString(R.string.number));
			((TextView) itemsPopup.findViewById(R.id.tv_remaining_exercises)).setText(context.getResources().getString(R.string.number));
		}

		// Set title (short name of subject or day of week)
		TextView textName = (TextView) itemsPopup.findViewById(R.id.tv_subject_name);
		// POPUP_MODE_SUBJECT_ALL leaves the title as the layout defines it; day mode indexes
		// R.array.days with the weekday derived from time, so that array needs an entry for every
		// value getDayOfWeekFromTime returns.
		if (popupMode == POPUP_MODE_SUBJECT || popupMode == POPUP_MODE_SUBJECT_DETAILS)
			textName.setText(se.getNameShort());
		else if (popupMode == POPUP_MODE_DAY)
			textName.setText(context.getResources().getStringArray(R.array.days)[WeekCalendar.getDayOfWeekFromTime(time)]);

		// Set date of folders ("add to date" button)
		if (time >= 0) {
			TextView textDate = (TextView) itemsPopup.findViewById(R.id.tv_date);
			textDate.setText(Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(time)));
		}

		// Parse context buttons
		LinearLayout buttonPlane = (LinearLayout) itemsPopup.findViewById(R.id.popup_button_plane);
		LinearLayout buttonCancel = (LinearLayout) itemsPopup.findViewById(R.id.popup_button_cancel);
		LinearLayout buttonCopy = (LinearLayout) itemsPopup.findViewById(R.id.popup_button_copy);
		LinearLayout buttonDelete = (LinearLayout) itemsPopup.findViewById(R.id.popup_button_delete);
		LinearLayout buttonEdit = (LinearLayout) itemsPopup.findViewById(R.id.popup_button_edit);
		LinearLayout buttonNotification = (LinearLayout) itemsPopup.findViewById(R.id.popup_button_notification);

		// Subject modes hide only the plane button, all-subjects hides both button containers, and
		// day mode hides every one of the six context buttons except plane; a mode outside the
		// constants hides nothing.
		switch (popupMode) {
			// Single Subject
			case POPUP_MODE_SUBJECT:
			case POPUP_MODE_SUBJECT_DETAILS: {
				// Set visibility of controls
				buttonPlane.setVisibility(View.GONE);
				break;
			}
			// All Subjects
			case POPUP_MODE_SUBJECT_ALL: {
				// Set visibility of controls
				((LinearLayout) itemsPopup.findViewById(R.id.container_context_buttons_bottom)).setVisibility(View.GONE);
				((LinearLayout) itemsPopup.findViewById(R.id.container_context_buttons_right)).setVisibility(View.GONE);
				break;
			}
			// Overview for a Day
			case POPUP_MODE_DAY: {
				// Set visibility of controls
				buttonCancel.setVisibility(View.GONE);
				buttonCopy.setVisibility(View.GONE);
				buttonDelete.setVisibility(View.GONE);
				buttonEdit.setVisibility(View.GONE);
				buttonNotification.setVisibility(View.GONE);
				break;
			}

		}//switch

		// Count exercises, exams and notes in the background
		try {
			// 0 is POPUP_MODE_SUBJECT. Subject modes pass the short name, which doInBackground
			// uses for the ID, exam and note lookups; other modes pass an empty string that
			// doInBackground never reads. AsyncTask requires execute on the UI thread, so the
			// constructor must run there; if the task class cannot be loaded the error is
			// swallowed and the counters keep their layout values.
			if (popupMode == 0 || popupMode == PopupItems.POPUP_MODE_SUBJECT_DETAILS) {
				new CountElements(context).execute(new String[] { se.getNameShort()});
			} else {
				new CountElements(context).execute(new String[] { "" });
			}
		} catch (java.lang.NoClassDefFoundError e) {
		}
	}

	// ########################### GETTER ###########################
	public LinearLayout get() {
		// Returns the same view on every call; the count texts are filled in only later, once the
		// background task has finished.
		return itemsPopup;
	}

	// ####################### COUNT ELEMENTS #######################
	/**
	 * Called when counting the elements has finished;
	 * sets number inside the counter-elements
	 * 
	 * @param exercisesCount
	 * @param notesCount
	 * @param examsCount
	 */
	private void onCountElementsFinished(int exercisesCount, int notesCount,
			int examsCount) {

		// Runs on the UI thread from onPostExecute; the counts are written only if the popup is
		// attached and visible at that moment, otherwise they are dropped and not retried. Each
		// number gets a leading space, e.g. 3 becomes " 3".
		if (itemsPopup != null && itemsPopup.isShown()) {
			TextView textExerciseCount = (TextView) itemsPopup
					.findViewById(R.id.subinfo_exerc_count);
			textExerciseCount.setText(" " + exercisesCount);

			TextView textNotesCount = (TextView) itemsPopup
					.findViewById(R.id.subinfo_notes_count);
			textNotesCount.setText(" " + notesCount);

			TextView textExamsCount = (TextView) itemsPopup
					.findViewById(R.id.subinfo_exams_count);
			textExamsCount.setText(" " + examsCount);
		}
	}

	/**
	 * Inner, non-static class so it can read popupMode and time of the enclosing PopupItems. The
	 * three count fields are written in doInBackground and read in onPostExecute, which AsyncTask
	 * runs afterwards on the UI thread.
	 */
	class CountElements extends AsyncTask<String, Void, Boolean> {

		int exercisesCount;
		int examsCount;
		int notesCount;

		Context context;

		public CountElements(Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... subjectNameShort) {

			// The database is opened for reading for the three queries below and closed before the
			// method returns.
			DbAdapter dataBase = new DbAdapter(context);
			dataBase.openReadable();
			ArrayList<Long> idList = null;

			// idList is filled only in the subject modes; in all-subjects mode it stays null, the
			// same value day mode passes for its exercise query.
			if (popupMode == PopupItems.POPUP_MODE_SUBJECT || popupMode == PopupItems.POPUP_MODE_SUBJECT_DETAILS) {
				idList = dataBase.getAllSubjectIDsOfName(subjectNameShort[0]);
			}

			// EXERCISE
			if (popupMode == PopupItems.POPUP_MODE_DAY) {
				exercisesCount = dataBase.getExerciseCount(null, WeekCalendar.getStartTimeOfDay(time), WeekCalendar.getEndTimeOfDay(time));
			} else
				exercisesCount = dataBase.getExerciseCount(
						idList, System.currentTimeMillis(), Long.MAX_VALUE);

			// EXAM
			examsCount = 0;

			// Exams are matched by the short name rather than by idList, while the all-subjects
			// and day modes pass null for the name; a popupMode outside the four constants leaves
			// both exams and notes at 0.
			if (popupMode == PopupItems.POPUP_MODE_SUBJECT || popupMode == PopupItems.POPUP_MODE_SUBJECT_DETAILS) {
				examsCount = dataBase.getExamsCount(subjectNameShort[0], System.currentTimeMillis(), Long.MAX_VALUE);
			} else if (popupMode == PopupItems.POPUP_MODE_SUBJECT_ALL) {
				examsCount = dataBase.getExamsCount(null, System.currentTimeMillis(), Long.MAX_VALUE);
			} else if (popupMode == PopupItems.POPUP_MODE_DAY) {
				examsCount = dataBase.getExamsCount(null, WeekCalendar.getStartTimeOfDay(time), WeekCalendar.getEndTimeOfDay(time));
			}

			// NOTE
			notesCount = 0;

			// Outside day mode notes span Long.MIN_VALUE to Long.MAX_VALUE, so their dates never
			// restrict the count, unlike exercises and exams, which start at the current time.
			if (popupMode == PopupItems.POPUP_MODE_SUBJECT || popupMode == PopupItems.POPUP_MODE_SUBJECT_DETAILS) {
				notesCount = dataBase.getNotesCount(subjectNameShort[0], Long.MIN_VALUE, Long.MAX_VALUE);
			} else if (popupMode == PopupItems.POPUP_MODE_SUBJECT_ALL) {
				notesCount = dataBase.getNotesCount(null, Long.MIN_VALUE, Long.MAX_VALUE);
			} else if (popupMode == PopupItems.POPUP_MODE_DAY) {
				notesCount = dataBase.getNotesCount(null, WeekCalendar.getStartTimeOfDay(time), WeekCalendar.getEndTimeOfDay(time));
			}

			dataBase.close();

			// The result is always true and onPostExecute does not use it.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Arguments go in the order exercises, notes, exams, matching the parameter order of
			// onCountElementsFinished.
			onCountElementsFinished(exercisesCount, notesCount, examsCount);
		}
	}

	// ######################### LISTENER #########################
	public interface PopupListener {
		public void onMenuItemSelectedEvent(int menuId, SubjectObject se);
	}
}
