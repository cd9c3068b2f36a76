/*
 * Renders each SubjectObject as a list row showing colour, repeat label and time, long name,
 * teacher, type, room, marker icons and a cancellation overlay. The base ArrayAdapter inflates or
 * recycles the row, and the override then sets the fields from the subject at that position.
 * Marker visibility comes from looking up the subject's ID in the lists and map handed to the
 * constructor, which the adapter stores by reference.
 */
package com.selteren.main;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.model.SubjectObject;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.GeneralUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SubjectArrayAdapter extends ArrayAdapter<SubjectObject> {

	private Context context;
	private List<SubjectObject> listOfSubjects;
	/**
	 * Maps a subject ID to the text shown on that row's cancellation overlay; rows whose ID is a
	 * key get the overlay unless dayIsFree is true.
	 */
	private HashMap<Long, String> subjectsCancelled;
	/**
	 * IDs of subjects that get the matching marker icon; each row runs a linear contains on every
	 * one of these lists.
	 */
	private LinkedList<Long> subjectWithExercises;
	private LinkedList<Long> subjectsWithExams;
	private LinkedList<Long> subjectsWithNotes;
	private LinkedList<Long> subjectsWithNotifications;
	private boolean use24HoursFormat;
	/**
	 * When true getView neither shows nor hides the cancellation overlay, so the row keeps
	 * whatever overlay visibility it already has.
	 */
	private boolean dayIsFree;
	private int selectedDesign;

	public SubjectArrayAdapter(Context context, int textViewResourceId, List<SubjectObject> listOfSubjects,
							   LinkedList<Long> subjectsWithExercises, LinkedList<Long> subjectsWithExams, LinkedList<Long> subjectsWithNotes,
							   HashMap<Long, String> subjectsCancelled, LinkedList<Long> subjectsWithNotifications, boolean use24HoursFormat, boolean dayIsFree, int selectedDesign) {
		// Passing R.id.title makes the base adapter put each item's toString into that TextView,
		// which getView then overwrites with the long name; the same list is indexed by position
		// in getView.
		super(context, textViewResourceId, R.id.title, listOfSubjects);
		this.context = context;
		this.listOfSubjects = listOfSubjects;
		this.subjectsCancelled = subjectsCancelled;
		this.subjectWithExercises = subjectsWithExercises;
		this.subjectsWithExams = subjectsWithExams;
		this.subjectsWithNotes = subjectsWithNotes;
		this.subjectsWithNotifications = subjectsWithNotifications;
		this.use24HoursFormat = use24HoursFormat;
		this.dayIsFree = dayIsFree;
		this.selectedDesign = selectedDesign;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base call inflates a new row or reuses convertView; because a recycled row still
		// holds the previous subject's state, every marker and text below is set in both branches.
		View view = super.getView(position, convertView, parent);

		SubjectObject subject = listOfSubjects.get(position);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.outercontainer);

		// BACKGROUND COLOR
		int bColor = subject.getBackgroundColor();

		int repeatMode = subject.getRepeatMode();
		long cycleStartTime = subject.getCycleStartDate();
		// Unlike the details popup, the time string here is always built from the repeat label,
		// e.g. a label L gives "L,  start - end" and an empty label just "start - end".
		String week = CalendarUtils.getRepeatLabel(context, repeatMode, cycleStartTime);

		// WEEK AND TIME INFORMATION
		String timeString = week +
			(week.equals("") ? "" : ",  ") +
			DateFormatUtils.getTimeString(subject.getStartHour(), subject.getStartMinute(), use24HoursFormat, true) + " - " +
			DateFormatUtils.getTimeString(subject.getEndHour(), subject.getEndMinute(), use24HoursFormat, true);

		// SYMBOLS FOR EXERCISES, EXAMS, NOTES AND NOTIFICATIONS
		if (subjectWithExercises.contains(subject.getID())) {
			((ImageView) view.findViewById(R.id.exercises_symbol)).setVisibility(View.VISIBLE);
		} else {
			((ImageView) view.findViewById(R.id.exercises_symbol)).setVisibility(View.GONE);
		}
		if (subjectsWithExams.contains(subject.getID())) {
			((ImageView) view.findViewById(R.id.exams_symbol)).setVisibility(View.VISIBLE);
		} else {
			((ImageView) view.findViewById(R.id.exams_symbol)).setVisibility(View.GONE);
		}
		if (subjectsWithNotes.contains(subject.getID())) {
			((ImageView) view.findViewById(R.id.notes_symbol)).setVisibility(View.VISIBLE);
		} else {
			((ImageView) view.findViewById(R.id.notes_symbol)).setVisibility(View.GONE);
		}
		if (subjectsWithNotifications.contains(subject.getID())) {
			((ImageView) view.findViewById(R.id.notifications_symbol)).setVisibility(View.VISIBLE);
		} else {
			((ImageView) view.findViewById(R.id.notifications_symbol)).setVisibility(View.GONE);
		}

		// CANCELLATION OVERLAY
		if (!subjectsCancelled.containsKey(subject.getID()) && !dayIsFree) {
			((LinearLayout) view.findViewById(R.id.cancellation_overlay)).setVisibility(View.GONE);
		} else if (!dayIsFree) {
			((LinearLayout) view.findViewById(R.id.cancellation_overlay)).setVisibility(View.VISIBLE);
			((TextView) view.findViewById(R.id.tv_cancellation)).setText(subjectsCancelled.get(subject.getID()));
		}

		// LeftPanel Category_Color
		view.findViewById(R.id.color).setBackgroundColor(bColor);

		// Time
		((TextView) view.findViewById(R.id.time)).setText(timeString);
		((TextView) view.findViewById(R.id.time)).setCompoundDrawablesWithIntrinsicBounds(
				GeneralUtils.getColoredIcon(context, R.drawable.icon_clock, selectedDesign), null, null, null);
		// Title
		((TextView) view.findViewById(R.id.title)).setText(subject.getNameLong());

		// Teacher (Icon insert)
		TextView tv = (TextView) view.findViewById(R.id.teacher);

		// getTeacher, getType and getRoom must not return null, since equals is called on each of
		// them.
		if (!subject.getTeacher().equals("")) {
			 tv.setCompoundDrawablesWithIntrinsicBounds(
					 GeneralUtils.getColoredIcon(context, R.drawable.icon_user, selectedDesign), null, null, null);
			 tv.setText(subject.getTeacher());
		} else {
			// Delete previous element
			tv.setCompoundDrawables(null, null, null, null);
			tv.setText("");
		}


		// Type
		tv = (TextView) view.findViewById(R.id.type);

		if (!subject.getType().equals("")) {
			// Show
			tv.setCompoundDrawablesWithIntrinsicBounds(
					GeneralUtils.getColoredIcon(context, R.drawable.icon_info, selectedDesign), null, null, null);
			tv.setText(subject.getType());
		} else {
			// Delete previous element
			tv.setCompoundDrawables(null, null, null, null);
			tv.setText("");
		}


		// Room
		tv = (TextView) view.findViewById(R.id.location);
		
		if (!subject.getRoom().equals("")) {
			// Show
			tv.setCompoundDrawablesWithIntrinsicBounds(
					GeneralUtils.getColoredIcon(context, R.drawable.icon_house, selectedDesign),
					null, null, null);
			tv.setText(subject.getRoom());
		} else {
			// Delete previous element
			tv.setCompoundDrawables(null, null, null, null);
			tv.setText("");
		}

		return view;
	}
}
