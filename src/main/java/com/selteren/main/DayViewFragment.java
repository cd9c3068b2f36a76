package com.selteren.main;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

import edu.emory.mathcs.backport.java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Shows the subjects, cancellations, holiday and note/exam/exercise markers of one day. The host
 * activity should implement DayViewPageListener to receive clicks.
 */
public class DayViewFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    protected static final String TAG = "* DayViewFragment *";

    boolean initialized = false;

    // DayViewPageListener for listening on interaction with views
    private DayViewPageListener dayViewPageListener;

    // list of subjects that take place on the specific day of week
    private ArrayList<SubjectObject> listOfSubjects = new ArrayList<SubjectObject>();

    // correctly initialized context
    private Context context;

    // time
    private long time;
    /**
     * Passed to CalendarUtils.get2WeeksCycle to choose which week of the two-week cycle is shown.
     */
    private boolean isWeekInversed;

    // which day of week is the first one
    private int firstDayOfWeek;

    // whether times are displayed in 24 hours format
    private boolean use24HoursFormat;


    // Settings
    private int settings_selectedDesign;



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the interface, the failure is only logged and
        // dayViewPageListener stays null.
        try {
            dayViewPageListener = (DayViewPageListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callbacks to the host activity for clicks on a subject or on the day heading.
     */
    public interface DayViewPageListener {
        public void onSubjectShortClick(SubjectObject se);
        public void onSubjectLongClick(long subjectID);
        public void onDayClick();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.context = inflater.getContext();

        // set values
        this.use24HoursFormat = getArguments().getBoolean("EXTRA_24_HOURS_VIEW");
        this.isWeekInversed = getArguments().getBoolean("EXTRA_WEEK_INVERSED");
        this.settings_selectedDesign = getArguments().getInt("EXTRA_SELECTED_DESIGN");
        this.time = getArguments().getLong("EXTRA_TIME");
        // EXTRA_DAY holds the first day of the week, not the displayed day. The displayed day is
        // derived from EXTRA_TIME.
        this.firstDayOfWeek = getArguments().getInt("EXTRA_DAY");


        return createView();
    }


    /**
     * Returns a new instance of DayViewFragment to display subjects of a day given by time
     *
     * @param time time that specifies which week and which day of week to be shown
     * @param firstDayOfWeek first day of the week
     * @param weekInversed true if week is inversed
     * @return new instance of DayViewFragment
     */
    public final static DayViewFragment newInstance(long time, int firstDayOfWeek, boolean is24HoursView,
            boolean weekInversed, int selectedDesign) {
        DayViewFragment f = new DayViewFragment();
        // The 2 is only an initial capacity; the bundle grows to hold all five values. The keys
        // must match those read in onCreateView.
        Bundle bdl = new Bundle(2);
        bdl.putLong("EXTRA_TIME", time);
        bdl.putInt("EXTRA_DAY", firstDayOfWeek);
        bdl.putInt("EXTRA_SELECTED_DESIGN", selectedDesign);
        bdl.putBoolean("EXTRA_24_HOURS_VIEW", is24HoursView);
        bdl.putBoolean("EXTRA_WEEK_INVERSED", weekInversed);
        f.setArguments(bdl);

        return f;
    }


    /**
     * Creates and returns the view.
     *
     * @return view of DayViewFragment
     */
    private View createView() {
        // initialize the database, needed for building the layout
        DbAdapter database = new DbAdapter(context);
        // open database
        database.open();

        // create calendar instance set on day to show
        WeekCalendar weekCalendar = new WeekCalendar(time);

        // start date of week
        long weekStartTime = weekCalendar.getWeekStartTimeInMillis(firstDayOfWeek);

        // start date of day
        long dayStartTime = WeekCalendar.getStartTimeOfDay(time);
        // Every query below is limited to this one day, from dayStartTime to dayEndTime.
        long dayEndTime = WeekCalendar.getEndTimeOfDay(time);

        // list of subjects with exercises
        LinkedList<Long> subjectWithExercises = new LinkedList<Long>();

        // list of subjects with exams
        LinkedList<Long> subjectsWithExams = new LinkedList<Long>();

        // list of subjects with notes
        LinkedList<Long> subjectsWithNotes = new LinkedList<Long>();

        // list of subjects with notifications
        LinkedList<Long> subjectsWithNotifications = new LinkedList<Long>();

        // list of IDs of the subjects of this day
        LinkedList<Long> subjectIDsOfDay = new LinkedList<Long>();

        // list of cancelled Subject IDs and their description
        HashMap<Long, String> subjectsCancelled = new HashMap<Long, String>();

        // symbol display variables
        boolean examsAreUnconnected = false;
        boolean notesAreUnconnected = false;
        boolean exercisesAreUnconnected = false;

        // week of cycle displayed
        int displayedWeekCycle = CalendarUtils.get2WeeksCycle(context, weekCalendar.getCalendar(), isWeekInversed, firstDayOfWeek);

        // day of week displayed
        int displayedDayID = WeekCalendar.getDayOfWeekFromTime(time);

        // cursor for the database queries
        Cursor cursor;


        // fill cancelledSubjects with values
        cursor = database.fetchCancellationsOfWeek(dayStartTime, dayEndTime);
        // The loop runs only if the cursor is already on its first row. A cursor still before its
        // first row is treated like an empty one.
        if (cursor != null) {
            if (cursor.isFirst()) {
                do {
                    // A type-2 cancellation is stored under the negated subject ID, and that ID is
                    // not added to subjectIDsOfDay. Example: a type-2 row for subject 7 becomes
                    // key -7, which later hides subject 7. Other types are stored under the
                    // positive ID, and the ID counts as a subject of this day.
                    if (cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_TYPE")) == 2L) {
                        subjectsCancelled.put(-cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_SUBJECT_ID")),
                                cursor.getString(cursor.getColumnIndex("KEY_CANCELLATION_DESCRIPTION")));
                    } else {
                        subjectsCancelled.put(cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_SUBJECT_ID")),
                                cursor.getString(cursor.getColumnIndex("KEY_CANCELLATION_DESCRIPTION")));
                        // store subject id
                        subjectIDsOfDay.add(cursor.getLong(cursor.getColumnIndex("KEY_CANCELLATION_SUBJECT_ID")));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // holiday information
        boolean dayIsFree = false;
        String freeDayString = "";

        // Any holiday row in the day's span marks the day as free, and only the first row's
        // description is shown.
        cursor = database.fetchHolidaysInTimespan(dayStartTime, dayEndTime);
        if (cursor != null) {
            if (cursor.isFirst()) {
                // day is a free day
                freeDayString = cursor.getString(cursor.getColumnIndex("KEY_HOLIDAY_DESCRIPTION"));
                dayIsFree = true;
            }
            cursor.close();
        }


        // Load all subjects of this week
        listOfSubjects.clear();
        Cursor myCursor = database.fetchAllSubjectsOfWeek(displayedWeekCycle, dayStartTime, dayEndTime);

        if (myCursor != null) {
            if (myCursor.moveToFirst()) {
                // put subjects on the right place for this week
                do {
                    // Subjects are filtered to the displayed weekday, then by repeat pattern
                    // checked at noon of that day, counted from the first day of the week by
                    // DateFormatUtils.getTimeFromDay. The continue statements still reach
                    // moveToNext() in the while condition.
                    if (myCursor != null) {

                        // get subject from cursor
                        SubjectObject se = GeneralUtils.getSubjectFromCursor(myCursor);

                        // skip subject if it is not the displayed day of week
                        if (se.getDayId() != displayedDayID)
                            continue;

                        // noon of the subject's day
                        long dayToCheck = DateFormatUtils.getTimeFromDay(weekStartTime, se.getDayId(), firstDayOfWeek);


                        // check if the subject takes place on this day
                        if (!CalendarUtils.isSubjectThatDayByPattern(dayToCheck, se, firstDayOfWeek))
                            continue;


                        // if subject is not cancelled -> display
                        if (!subjectsCancelled.containsKey(-se.getID())) {
                            // Only subjects without a type-2 cancellation (key -ID) are listed.
                            // Their IDs count as "of this day" for the note, exercise, exam and
                            // notification checks.
                            listOfSubjects.add(se);

                            // store subject id
                            subjectIDsOfDay.add(se.getID());
                        }
                    }
                } while (myCursor.moveToNext());
            }
            myCursor.close();
        }

        // sort subject adapter
        Collections.sort(listOfSubjects);


        // fill subjectsWithNotes with values
        cursor = database.fetchAllNotesInTimespan(dayStartTime, dayEndTime);
        if (cursor != null) {
            if (cursor.isFirst()) {
                do {
                    // -1 means the entry belongs to no subject. Such entries, and those of
                    // subjects not shown today, set the flag that shows the matching symbol in the
                    // heading.
                    long subjectID = cursor.getLong(cursor.getColumnIndex("FOREIGN_KEY_NOTES_SUB"));
                    // add subjectID if it belongs to a subject of this day, otherwise mark as unconnected
                    if (subjectID != -1L && subjectIDsOfDay.contains(subjectID))
                        subjectsWithNotes.add(subjectID);
                    else
                        notesAreUnconnected = true;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // fill subjectWithExercises with values
        cursor = database.fetchExercisesOfWeek(dayStartTime, dayEndTime);
        if (cursor != null) {
            if (cursor.isFirst()) {
                do {
                    long subjectID = cursor.getLong(cursor.getColumnIndex("FOREIGN_KEY_EX_SUB"));
                    // add subjectID if it belongs to a subject of this day, otherwise mark as unconnected
                    if (subjectID != -1L && subjectIDsOfDay.contains(subjectID))
                        subjectWithExercises.add(subjectID);
                    else
                        exercisesAreUnconnected = true;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // fill subjectWithExams with values
        cursor = database.fetchExamsOfWeek(dayStartTime, dayEndTime);
        if (cursor != null) {
            if (cursor.isFirst()) {
                do {
                    long subjectID = cursor.getLong(cursor.getColumnIndex("KEY_EXAMS_SUB_ID"));
                    // add subjectID if it belongs to a subject of this day, otherwise mark as unconnected
                    if (subjectID != -1L && subjectIDsOfDay.contains(subjectID))
                        subjectsWithExams.add(subjectID);
                    else
                        examsAreUnconnected = true;
                } while (cursor.moveToNext());
            }
            cursor.close();
        }



        // fill subjectsWithNotifications with values
        cursor = database.fetchAllNotificationsInTimespan(0, dayStartTime, dayEndTime);
        if (cursor != null) {
            if (cursor.isFirst()) {
                do {
                    // Unlike notes, exercises and exams, unmatched notifications set no flag and
                    // show no symbol.
                    long subjectID = cursor.getLong(cursor.getColumnIndex("KEY_NOTIFICATIONS_EVENT_ID"));
                    // add subjectID if it belongs to a subject of this day
                    if (subjectID != -1L && subjectIDsOfDay.contains(subjectID))
                        subjectsWithNotifications.add(subjectID);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }


        // close database
        database.close();



        // create a layout inflater and inflate the view from the dayview_page.xml template
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params of the root element are not applied from
        // a container.
        View pageView = inflator.inflate(R.layout.dayview_page, null);

        // get heading container
        RelativeLayout headingContainer = (RelativeLayout) pageView.findViewById(R.id.heading_container);
        // set correct background design
        headingContainer.setBackgroundResource(DesignConstants.DESIGN_DRAWABLE_HEADING_TOP[settings_selectedDesign]);

        // A click on the heading reports the day itself, not a subject.
        headingContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dayViewPageListener.onDayClick();
            }
        });


        // show drawable, if there is at least one note/exam/exercise
        // unconnected to a subject of this day
        if (exercisesAreUnconnected)
            ((ImageView) pageView.findViewById(R.id.exercises_symbol)).setVisibility(View.VISIBLE);
        if (examsAreUnconnected)
            ((ImageView) pageView.findViewById(R.id.exams_symbol)).setVisibility(View.VISIBLE);
        if (notesAreUnconnected)
            ((ImageView) pageView.findViewById(R.id.notes_symbol)).setVisibility(View.VISIBLE);

        // set heading text view
        ((TextView) pageView.findViewById(R.id.tv_day_of_week)).setText(" "
                + context.getResources().getStringArray(R.array.days)[WeekCalendar.getDayOfWeekFromTime(time)]
                        .toUpperCase() + " ");
        ((TextView) pageView.findViewById(R.id.tv_day_of_week))
                .setTextColor(DesignConstants.DESIGN_COLOR_TEXT_WEEKVIEW[settings_selectedDesign]);


        // get arrows, and show them depending on the day
        ImageView arrowLeft = (ImageView) pageView.findViewById(R.id.arrow_left);
        ImageView arrowRight = (ImageView) pageView.findViewById(R.id.arrow_right);
        ImageView arrowCenter = (ImageView) pageView.findViewById(R.id.arrow_center);

        // Past days show the right arrow and italic text, future days the left arrow and normal
        // text. Only today shows the center arrow and bold text.
        if (System.currentTimeMillis() > dayEndTime) {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.VISIBLE);
            arrowRight.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign],
                    PorterDuff.Mode.MULTIPLY);
            arrowCenter.setVisibility(View.GONE);
            // set italics
            ((TextView) pageView.findViewById(R.id.tv_day_of_week)).setTypeface(null, Typeface.ITALIC);
        } else if (System.currentTimeMillis() < dayStartTime) {
            arrowLeft.setVisibility(View.VISIBLE);
            arrowLeft.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign],
                    PorterDuff.Mode.MULTIPLY);
            arrowRight.setVisibility(View.GONE);
            arrowCenter.setVisibility(View.GONE);
            // set NOT bold
            ((TextView) pageView.findViewById(R.id.tv_day_of_week)).setTypeface(null, Typeface.NORMAL);
        } else {
            arrowLeft.setVisibility(View.GONE);
            arrowRight.setVisibility(View.GONE);
            arrowCenter.setVisibility(View.VISIBLE);
            arrowCenter.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign],
                    PorterDuff.Mode.MULTIPLY);
            // set bold
            ((TextView) pageView.findViewById(R.id.tv_day_of_week)).setTypeface(null, Typeface.BOLD);
        }


        if (dayIsFree) {
            // Layout and TextView for free day
            LinearLayout overlayLayout = (LinearLayout) pageView.findViewById(R.id.free_day_overlay);
            overlayLayout.setVisibility(View.VISIBLE);

            ((TextView) pageView.findViewById(R.id.tv_free_day)).setText(freeDayString);

            // Design 2 needs the dark holiday background and light text for contrast.
            if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
                ((LinearLayout) pageView.findViewById(R.id.free_day_overlay))
                        .setBackgroundResource(R.drawable.holiday_background_dark);
                ((TextView) pageView.findViewById(R.id.tv_free_day)).setTextColor(getResources().getColor(
                        R.color.white_on_black));
            }

        }


        // get the portrait listview and call the adapter
        ListView lv = (ListView) pageView.findViewById(R.id.list);

        // hide divider
        lv.setDivider(null);

        // A fully transparent selector, so pressed rows get no highlight from the list itself.
        lv.setSelector(new ColorDrawable(0));

        // Set Padding of ListView
        int paddingInPx = GeneralUtils.getViewPadding(context);

        // The horizontal padding is at least 5 px. For example, a computed padding of 3 gives 5,
        // and 12 stays 12.
        if (paddingInPx > 5)
            lv.setPadding(paddingInPx, 0, paddingInPx, 5);
        else
            lv.setPadding(5, 0, 5, 5);

        // transparent cache color hint
        lv.setCacheColorHint(0);

        // load element layout
        int elementLayout = R.layout.subject;
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK)
            elementLayout = R.layout.subject_dark;

        // The adapter gets the same sorted listOfSubjects that the click handlers index by
        // position, so row positions and list entries line up.
        SubjectArrayAdapter subjectsAdapter = new SubjectArrayAdapter(context, elementLayout, listOfSubjects,
                subjectWithExercises, subjectsWithExams, subjectsWithNotes, subjectsCancelled, subjectsWithNotifications, use24HoursFormat,
                dayIsFree, settings_selectedDesign);

        // set adapter to ListView
        lv.setAdapter(subjectsAdapter);

        // register listener for handling short click and long click
        lv.setOnItemLongClickListener(this);
        lv.setOnItemClickListener(this);


        return pageView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The listener is null when the host activity does not implement DayViewPageListener; the
        // click is then ignored.
        if (dayViewPageListener != null)
            dayViewPageListener.onSubjectShortClick(listOfSubjects.get(position));
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long click, so no short click is also delivered for it.
        if (dayViewPageListener != null)
            dayViewPageListener.onSubjectLongClick(listOfSubjects.get(position).getID());

        // the long click is consumed
        return true;

    }

}
