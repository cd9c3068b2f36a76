package com.selteren.main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

/**
 * This class creates and initializes the ListView and the SimpleCursorAdapter that displays the subjects in the
 * DayView.
 */
public class DayViewElement {

    private Context context;

    private static final String TAG = "* DayViewElement *";

    private SimpleCursorAdapter adapter;
    private int dayID;
    private int childID;

    private boolean use24HoursFormat;

    private ListView dayView;

    private DbAdapter database;

    private AdapterView.OnItemLongClickListener longclicklistener;
    private AdapterView.OnItemClickListener shortclicklistener;
    private View.OnTouchListener touchlistener;

    private Cursor c;

    private int settings_selectedDesign;


    /**
     * Constructor
     *
     * @param context
     * @param longclicklistener
     * @param shortclicklistener
     * @param touchlistener
     * @param dayView
     * @param dayID
     * @param database
     * @param childID
     * @param use24HoursFormat
     */
    public DayViewElement(Context context, AdapterView.OnItemLongClickListener longclicklistener,
                          AdapterView.OnItemClickListener shortclicklistener, View.OnTouchListener touchlistener,
                          ListView dayView, int dayID, DbAdapter database, int childID, boolean use24HoursFormat) {

        this.dayView = dayView;
        this.dayID = dayID;
        this.context = context;

        this.longclicklistener = longclicklistener;
        this.touchlistener = touchlistener;
        this.shortclicklistener = shortclicklistener;
        this.database = database;
        this.childID = childID;
        this.use24HoursFormat = use24HoursFormat;

        // Settings must load before initialize(), because initialize() reads
        // settings_selectedDesign to pick the row layout and to colour the icons.
        loadSettings();

        initialize();
    }


    /**
     * Initializes the DayView
     */
    private void initialize() {

        // a new Cursor Adapter view binder for binding the subjects from the database to the ListView
        SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {

            // Only the "_id" column is mapped, so this runs once per row and fills the whole row
            // from the cursor. Returning true stops the adapter from also binding "_id" as text.
            @Override
            public boolean setViewValue(View view, Cursor myCursor, int column) {

                // get background color and repeat mode
                int bColor = myCursor.getInt(myCursor.getColumnIndex("backgroundcolor"));
                int repeatMode = myCursor.getInt(myCursor.getColumnIndex("repeatmode"));

                long cycleStartTime = myCursor.getLong(myCursor.getColumnIndex("cyclestartdate"));

                // Label of week pattern
                String week = CalendarUtils.getRepeatLabel(context, repeatMode, cycleStartTime);

                // An empty week label adds no separator, so the string then starts directly with
                // the start time. Otherwise the label is followed by a comma and two spaces, then
                // "start - end".
                String timeString = week + (week.equals("") ? "" : ",  ")
                        + DateFormatUtils.getTimeString(
                                myCursor.getInt(myCursor.getColumnIndex("starthours")),
                                myCursor.getInt(myCursor.getColumnIndex("startminutes")),
                                use24HoursFormat, true)
                        + " - " + DateFormatUtils.getTimeString(
                        myCursor.getInt(myCursor.getColumnIndex("endhours")),
                        myCursor.getInt(myCursor.getColumnIndex("endminutes")), use24HoursFormat,
                        true);

                // set Text and background color
                view.findViewById(R.id.color).setBackgroundColor(bColor);
                ((TextView) view.findViewById(R.id.time)).setText(timeString);
                ((TextView) view.findViewById(R.id.time)).setCompoundDrawablesWithIntrinsicBounds(GeneralUtils
                		.getColoredIcon(context, R.drawable.icon_clock, settings_selectedDesign), null, null, null);

                ((TextView) view.findViewById(R.id.title)).setText(myCursor.getString(myCursor
                        .getColumnIndex("subject")));

                // get TextView objects
                TextView tv;

                // ----- teacher -----
                tv = ((TextView) view.findViewById(R.id.teacher));

                // fill TextView only, if there is a teacher saved
                if (!myCursor.getString(myCursor.getColumnIndex("teacher")).equals("")) {
                    // An empty string counts as "no teacher". The else branch must clear both icon
                    // and text, because list rows are recycled and could still show the previous
                    // row's values.
                    tv.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context,
                            R.drawable.icon_user, settings_selectedDesign), null, null, null);
                    tv.setText(myCursor.getString(myCursor.getColumnIndex("teacher")));
                } else {
                    // Clears the icon and text left over from a recycled row, as for teacher
                    // above.
                    tv.setCompoundDrawables(null, null, null, null);
                    tv.setText("");
                }

                // ----- type -----
                tv = ((TextView) view.findViewById(R.id.type));

                // fill TextView only, if there is an type saved
                if (!myCursor.getString(myCursor.getColumnIndex("type")).equals("")) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context,
                            R.drawable.icon_info, settings_selectedDesign), null, null, null);
                    tv.setText(myCursor.getString(myCursor.getColumnIndex("type")));
                } else {
                    // Clears the icon and text left over from a recycled row, as for teacher
                    // above.
                    tv.setCompoundDrawables(null, null, null, null);
                    tv.setText("");
                }

                // ----- room -----
                tv = ((TextView) view.findViewById(R.id.location));

                // fill TextView only, if there is a room saved
                if (!myCursor.getString(myCursor.getColumnIndex("room")).equals("")) {
                    tv.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(context,
                            R.drawable.icon_house, settings_selectedDesign), null, null, null);
                    tv.setText(myCursor.getString(myCursor.getColumnIndex("room")));
                } else {
                    // Clears the icon and text left over from a recycled row, as for teacher
                    // above.
                    tv.setCompoundDrawables(null, null, null, null);
                    tv.setText("");
                }

                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.outercontainer);

                return true;
            }
        };

        // The subjects are queried again on every call. startManagingCursor ties the cursor to the
        // activity's lifecycle, so context must be an Activity or the cast throws
        // ClassCastException.
        Cursor oldCursor = c;
        c = database.fetchAllSubjectsOfDay(dayID, true);
        ((Activity) context).startManagingCursor(c);


        // load element layout
        int elementLayout = R.layout.subject;
        // Design 2 uses the dark row layout. Every other design uses the default one.
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK)
            elementLayout = R.layout.subject_dark;

        // The row layout chosen here must contain the ids the view binder looks up, or
        // findViewById returns null there.
        adapter = new SimpleCursorAdapter(context, elementLayout, c, new String[] { "_id" },
                new int[] { R.id.backgroundgrad });

        // set SimpleCursorAdapter to ListView
        adapter.setViewBinder(viewbinder);
        dayView.setAdapter(adapter);

        // release the cursor of the previous adapter
        if (oldCursor != null) {
            ((Activity) context).stopManagingCursor(oldCursor);
            oldCursor.close();
        }


        // register listener for handling shortclick and longclick
        dayView.setOnItemLongClickListener(this.longclicklistener);
        dayView.setOnTouchListener(this.touchlistener);
        dayView.setOnItemClickListener(this.shortclicklistener);

    }

    /**
     * Loads all saved settings.
     */
    private void loadSettings() {

        /* shared preferences */
        SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The default is design 1 when no design was ever saved.
        this.settings_selectedDesign = settings.getInt("design", 1);

        // fix if selected design is not available anymore, then change value to default
        if (settings_selectedDesign >= DesignConstants.DESIGN_NAMES.length)
            this.settings_selectedDesign = DesignConstants.DESIGN_ID_SIMPLE;
    }
    

    /**
     * Updates the View. Calls simply the initialize() method.
     */
    public void update() {
        // Runs the query again, replaces the adapter and registers the listeners again, so the
        // list reflects current database contents.
        initialize();
    }


    /**
     * Returns the ListView that is displayed in the DayView.
     * 
     * @return the ListView in the DayView
     */
    public ListView getView() {
        return dayView;
    }


    /**
     * Returns id of day (the day which is displayed).
     * 
     * @return id of day which is displayed
     */
    public int getDayID() {
        return dayID;
    }


    /**
     * Returns child id.
     * 
     * @return child id
     */
    public int getChildID() {
        return childID;
    }
}
