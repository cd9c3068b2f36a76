package com.selteren.events;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
import android.view.MenuItem;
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
import com.selteren.model.ExerciseObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.WidgetUpdateTask;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This class takes care of the exercises list.
 */
public class Exercises extends ItemsActivity{

    private static final String TAG = "* Exercises *";
    /*Flag to indicate if data has changed and if widgets should get an update broadcast.*/
    private boolean dataHasChanged = false;

    /*
     * Maps the position in the list to the state of the exercise (true = done, false = not done)*/
    protected HashMap<Integer,Boolean> listPositionsOfExerciseStates = new HashMap<Integer,Boolean>();

    @Override
    protected int getEventType() {
        return 0;
    }

    @Override
    protected void updateList(){

        /*
         * The cursor adapter maps values from the columns of the cursor to the views defined in the layout.
         * The view binder fills in each row itself.
         * */
        SimpleCursorAdapter.ViewBinder viewBinder = new SimpleCursorAdapter.ViewBinder(){

            @Override
            public boolean setViewValue(View view, Cursor myCursor, int column) { /*Unused argument. */

                // set title
                TextView titleText = (TextView)view.findViewById(R.id.exerciseelement_title);
                titleText.setText(myCursor.getString(myCursor.getColumnIndex("KEY_EX_TITLE")));

                // description
                TextView descriptionText = ((TextView)view.findViewById(R.id.exerciseelement_description));
                String description = myCursor.getString(myCursor.getColumnIndex("KEY_EX_DESCRIPTION"));
                descriptionText.setText(description);

                long exerciseTime = myCursor.getLong(myCursor.getColumnIndex("KEY_EX_TIME"));

                ((TextView)view.findViewById(R.id.exerciseelement_time)).setText(" " + Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(exerciseTime)));
                ((TextView)view.findViewById(R.id.exerciseelement_time)).setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(view.getContext(), R.drawable.icon_clock, settings_selectedDesign), null, null, null);

                String subjectTitle = myCursor.getString(myCursor.getColumnIndex("KEY_EX_SUB_TITLE"));

                // The subject title column is null when the exercise refers to a stored subject by
                // id, so the short name is looked up from the subject table.
                if (subjectTitle == null){
                    long subjectId = myCursor.getLong(myCursor.getColumnIndex("FOREIGN_KEY_EX_SUB"));
                    subjectTitle = getNameOfSubject(view.getContext(), subjectId);
                }

                if (subjectTitle != null)
                    ((TextView)view.findViewById(R.id.subject_name)).setText(subjectTitle);
                else
                    ((TextView)view.findViewById(R.id.subject_name)).setText("n/a");


                /*
                 * Check if there are links in the description or subject name.  */
                if ((subjectTitle != null && !extractLinks(subjectTitle).isEmpty()) || !extractLinks(description).isEmpty())
                    listPositionsWithLinks.put(myCursor.getPosition(),true);
                else
                    listPositionsWithLinks.put(myCursor.getPosition(),false);


                /*
                 * Set icon depending on the state (done or not done) of exercise*/
                ImageView checkboxIcon = ((ImageView)view.findViewById(R.id.exerciseelement_icon));

                /*
                 * The temporary state takes precedence; -1 means it was never set, then the stored state is used.
                 * Temporary states are written to the database in onPause. */
                int state = myCursor.getInt(myCursor.getColumnIndex("KEY_EXERCISE_STATE_TEMP"));
                if (state == -1)
                    state = myCursor.getInt(myCursor.getColumnIndex("KEY_EX_STATE"));

                // A stored or temporary state of 0 is the only value treated as not done.
                if (state == 0){ // state is not done, which is marked with a "0" in the database
                    // remember position and state //true = done
                    listPositionsOfExerciseStates.put(myCursor.getPosition(), false);

                    if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) // holo dark
                        checkboxIcon.setBackgroundResource(R.drawable.btn_check_off_holo_dark);
                    else
                        checkboxIcon.setBackgroundResource(R.drawable.btn_check_off_holo_light);
                    // Recycled row views can still carry the strike-through flag from a done
                    // exercise, so the flags are reset to 0 first and then anti-aliasing is added
                    // back.
                    titleText.setPaintFlags(0);
                    titleText.setPaintFlags(titleText.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
                    descriptionText.setPaintFlags(0);
                    // The description takes the title's flags, which at this point are only
                    // anti-aliasing, because the title was just reset.
                    descriptionText.setPaintFlags(titleText.getPaintFlags() | Paint.ANTI_ALIAS_FLAG);
                    // set red background
                    if (WeekCalendar.getStartTimeOfDay(Calendar.getInstance().getTimeInMillis()) + 1000 * 60 * 60 * 24 >= exerciseTime){ // i.e. if the exercise is due by the end of today
                        // Designs 1 and 2 mark urgency with an exclamation mark instead of a
                        // coloured paper background. The text is cleared in the other branches
                        // because row views are reused.
                        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK || settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE){
                            ((TextView)view.findViewById(R.id.exclamation_mark)).setText("!");
                        }
                        else{
                            ((LinearLayout)view.findViewById(R.id.exerciseelement_background)).setBackgroundResource(R.drawable.xml_pattern_paper_lined_red);
                        }
                    }
                    else{ // set yellow background because this exercise is not due today
                        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK || settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE){
                            ((TextView)view.findViewById(R.id.exclamation_mark)).setText("");
                        }
                        else{
                            ((LinearLayout)view.findViewById(R.id.exerciseelement_background)).setBackgroundResource(R.drawable.xml_pattern_paper_lined_yellow);
                        }
                    }
                }
                else {
                    listPositionsOfExerciseStates.put(myCursor.getPosition(),true);
                    // This branch only adds flags and does not reset them first. Any state other
                    // than 0 counts as done here.
                    titleText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    descriptionText.setPaintFlags(titleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) // holo dark
                        checkboxIcon.setBackgroundResource(R.drawable.btn_check_on_holo_dark);
                    else
                        checkboxIcon.setBackgroundResource(R.drawable.btn_check_on_holo_light);

                    // set green background
                    if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK || settings_selectedDesign == DesignConstants.DESIGN_ID_SIMPLE){
                        ((TextView)view.findViewById(R.id.exclamation_mark)).setText("");
                    }
                    else{
                        ((LinearLayout)view.findViewById(R.id.exerciseelement_background)).setBackgroundResource(R.drawable.xml_pattern_paper_lined_green);
                    }
                }


                /*
                 * Set coloured background for different subjects */

                // uses an own method, which caches colors in order to reduce database access
                view.findViewById(R.id.color).setBackgroundColor(getColorOfSubject(view.getContext(), myCursor.getLong(myCursor.getColumnIndex("FOREIGN_KEY_EX_SUB")), subjectTitle));

                // notifications
                long eventRowID = myCursor.getLong(myCursor.getColumnIndex("_id"));
                // -1 marks that no notification is cached for this row, and the notification text
                // is then hidden.
                long notificationTime = -1;
                if (notificationsCache.containsKey(eventRowID))
                    notificationTime = notificationsCache.get(eventRowID);

                TextView tvNotif = (TextView)(view.findViewById(R.id.exerciseelement_notification));
                if (notificationTime != -1){
                    tvNotif.setVisibility(View.VISIBLE);
                    tvNotif.setText(" " + DateFormatUtils.getDateString(notificationTime));
                    tvNotif.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils.getColoredIcon(view.getContext(), R.drawable.icon_notification, settings_selectedDesign), null, null, null);
                }
                else
                    tvNotif.setVisibility(View.GONE);

                /*
                 * Check if there are pictures/recordings for the exercise.
                 * The pictures are associated via the UID */
                String eventUID = myCursor.getString(myCursor.getColumnIndex("KEY_EXERCISE_UID"));
                // This map is filled only while rows are bound, so it holds only exercises that
                // have been displayed at least once.
                rowIDToUidMap.put(eventRowID, eventUID);

                // Pictures and recordings are cached by the exercise UID, while notifications are
                // cached by row id.
                if (picturesCache.containsKey(eventUID)){
                    listPositionsWithPics.put(myCursor.getPosition(),true);
                    ((ImageView)view.findViewById(R.id.pictures_symbol)).setColorFilter(settings_timeColor,PorterDuff.Mode.SRC_ATOP);
                    ((ImageView)view.findViewById(R.id.pictures_symbol)).setVisibility(View.VISIBLE);
                }
                else{
                    listPositionsWithPics.put(myCursor.getPosition(),false);
                    ((ImageView)view.findViewById(R.id.pictures_symbol)).setVisibility(View.GONE);
                }

                if (recordingsCache.containsKey(eventUID)){
                    listPositionsWithRecs.put(myCursor.getPosition(),true);
                    ((ImageView)view.findViewById(R.id.recordigns_symbol)).setColorFilter(settings_timeColor, PorterDuff.Mode.SRC_ATOP);
                    ((ImageView)view.findViewById(R.id.recordigns_symbol)).setVisibility(View.VISIBLE);
                }
                else{
                    listPositionsWithRecs.put(myCursor.getPosition(),false);
                    ((ImageView)view.findViewById(R.id.recordigns_symbol)).setVisibility(View.GONE);
                }

                if (notificationsCache.containsKey(eventRowID)){
                    ((ImageView)view.findViewById(R.id.notifications_symbol)).setColorFilter(settings_timeColor, PorterDuff.Mode.SRC_ATOP);
                    ((ImageView)view.findViewById(R.id.notifications_symbol)).setVisibility(View.VISIBLE);
                }
                else
                    ((ImageView)view.findViewById(R.id.notifications_symbol)).setVisibility(View.GONE);


                // Returning true tells SimpleCursorAdapter the binder has filled the row itself.
                // Because only "_id" is bound, this runs once per row, with the container view as
                // the root for all lookups.
                return true;

            }

            /**
             * Based on a subject ID and title of the subject returns the color of this subject.
             * @param subjectTitle used to look up the color if the subject was entered manually
             */
            private int getColorOfSubject(Context context, long subjectId, String subjectTitle){

                int color;
                // A subject id of -1 means the subject was entered by hand and only the title
                // identifies it. Such colours are never cached, so every bind of these rows reads
                // the database.
                if (subjectId != -1 && colorCache.containsKey(subjectId)){
                    color = colorCache.get(subjectId);
                }
                else{
                    DbAdapter myDB = new DbAdapter(context);
                    myDB.openReadable();
                    color = myDB.getColorOfSubject(subjectId, subjectTitle);
                    myDB.close();
                    if (subjectId != -1)
                        colorCache.put(subjectId, color);
                }
                return color;
            }

            /**
             * Based on a subject ID returns the short name of this subject, or null if it is not found.
             */
            private String getNameOfSubject(Context context, long subjectId){
                String subjectTitle = null;

                DbAdapter myDB = new DbAdapter(context);
                myDB.openReadable();
                Cursor cursor = myDB.fetchSubject(subjectId);
                // When no subject row matches, null is returned and the row shows "n/a".
                if (cursor.moveToFirst()){
                    subjectTitle = cursor.getString(cursor.getColumnIndex("subjectshort"));
                }
                cursor.close();
                myDB.close();

                return subjectTitle;
            }

        };


        int paddingLeftRight=0;

        LinearLayout list = (LinearLayout) findViewById(R.id.list_container);
        // Each update rebuilds the list from scratch, replacing any ListView added by an earlier
        // call.
        list.removeAllViews(); // TODO first time it is the default list view, which is empty, but is that true in any case?
        ListView lv = new ListView(this);

        // Registration is required so the item click listener's showContextMenuForChild can open
        // the menu built in onCreateContextMenu.
        registerForContextMenu(lv);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {

                /*
                 * Open a context menu when the user click on some data element offering the following options: edit, mark as done/undone, ... */

                parent.showContextMenuForChild(clickedView);

            }
        });


        // request the padding in pixels
        paddingLeftRight = GeneralUtils.getViewPadding(this);
        // The list always gets at least 5 px of side padding and 5 px at the bottom.
        if (paddingLeftRight > 5)
            lv.setPadding(paddingLeftRight, 0, paddingLeftRight, 5);
        else
            lv.setPadding(5, 0, 5, 5);

        /*
         * Holo dark gets a thin dark divider, the other designs get no selector and no divider.*/
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK){
            // Opaque dark grey divider, 1 px high.
            ColorDrawable dividerDark = new ColorDrawable(0xff303030);
            lv.setDivider(dividerDark);
            lv.setDividerHeight(1);
        }
        else{
            // A fully transparent selector hides the press highlight, so the paper backgrounds are
            // not covered.
            ColorDrawable invisible = new ColorDrawable(0x00000000);
            lv.setSelector(invisible);
            lv.setDivider(null);
        }


        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent cache colour hint keeps the list from drawing a solid colour behind rows
        // while scrolling.
        lv.setCacheColorHint(Color.TRANSPARENT);

        // The previous cursor is released before a new one replaces it. Without stopManagingCursor
        // the activity would still try to requery or close a cursor that is already closed.
        if (cursor != null){
            stopManagingCursor(cursor);
            cursor.close();
        }

        // The time range defaults to 0..0 for any selection not handled below.
        long startTime = 0, endTime = 0;
        switch(timeSpinnerSelection){
        case 0: // all
            // Long.MAX_VALUE as the end means no upper limit on the exercise time.
            startTime = 0; endTime = Long.MAX_VALUE;
            break;
        case 1: // today
            startTime = WeekCalendar.getStartTimeOfDay(System.currentTimeMillis());
            endTime = WeekCalendar.getEndTimeOfDay(System.currentTimeMillis());
            break;
        case 2: // around the subject time
            // 1000 * 60 * 60 * 12 = 43,200,000 ms, which still fits in int arithmetic. The window
            // is 24 hours centred on subjectTime.
            startTime = subjectTime - 1000 * 60 * 60 * 12; // 12 hours before
            endTime = subjectTime + 1000 * 60 * 60 * 12; // 12 hours after
            break;
        }

        cursor = dataBase.fetchExercises(subjectSpinnerSelection, startTime, endTime);
        startManagingCursor(cursor);

        // Only "_id" is mapped, to the row container, so the view binder is called once per row
        // and fills every child view itself.
        simpleCursorAdapter = new SimpleCursorAdapter(
                this,            // context
                DesignConstants.DESIGN_LAYOUT_EXERCISE[settings_selectedDesign], // layout to map the columns to the views of
                cursor,     // Pass in the cursor to bind to.
                new String[] { "_id"}, // Array of cursor columns to bind to.
                new int[] { R.id.exerciseelement_container });

        // need to define a view binder because we are querying subject names
        simpleCursorAdapter.setViewBinder(viewBinder);

        lv.setAdapter(simpleCursorAdapter);
        list.addView(lv);


        // If no data is there yet show a text which suggests the user to use the search in other subjects
        if (cursor.getCount() == 0){
            // An empty result shows the button that offers searching in other subjects. A
            // non-empty one hides it again after an earlier empty result.
            changeSearchAllButtonVisibility(true);
        }
        else{
            changeSearchAllButtonVisibility(false);
        }

    }


    /**
     * Toggles the temporary done state of an exercise in the database.
     * @param rowID of the exercise
     */
    private void checkExercise(long rowID){
        // the widget and potentially other activies should be updated when this one is finished
        dataHasChanged();
        // This flag makes onDestroy send a widget update.
        dataHasChanged = true;

        DbAdapter myDB  = new DbAdapter(this);
        myDB.open();

        Cursor myCursor = myDB.fetchExercise(rowID);

        if (myCursor != null && myCursor.moveToFirst()){
            String title = myCursor.getString(myCursor.getColumnIndex("KEY_EX_TITLE"));
            String description = myCursor.getString(myCursor.getColumnIndex("KEY_EX_DESCRIPTION"));
            String subTitle = myCursor.getString(myCursor.getColumnIndex("KEY_EX_SUB_TITLE"));
            int oldState = myCursor.getInt(myCursor.getColumnIndex("KEY_EX_STATE"));
            // there are two columns in the exercises table: the original state and the temporary one
            int newTempState = myCursor.getInt(myCursor.getColumnIndex("KEY_EXERCISE_STATE_TEMP"));
            // if the temp state was never set it will be -1, in this case we have to take the original state
            if (newTempState == -1) newTempState = myCursor.getInt(myCursor.getColumnIndex("KEY_EX_STATE"));
            long time = myCursor.getLong(myCursor.getColumnIndex("KEY_EX_TIME"));
            long timestamp = myCursor.getLong(myCursor.getColumnIndex("KEY_EXERCISE_TIMESTAMP"));
            long subId = myCursor.getLong(myCursor.getColumnIndex("FOREIGN_KEY_EX_SUB"));

            myCursor.close();

            // (newTempState + 1) % 2 flips the temporary state between 0 and 1, so 0 becomes 1 and
            // 1 becomes 0. The stored state is passed back unchanged, so only the temporary column
            // changes until onPause writes it.
            myDB.updateExercise(rowID, time, subId, subTitle, title, description, oldState, (newTempState + 1) % 2, timestamp);
            // Requery so the rows are bound again and the checkbox, strike-through and background
            // show the new temporary state at once.
            cursor.requery();

        }

        myDB.close();
    }



    @Override
    protected void onPause() {
        // Temporary done states are made permanent here, before the superclass pause runs. Toggles
        // made in this activity are not kept in the stored state until then.
        dataBase.writeTempExerciseStates();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The widget is only updated when an exercise state was toggled in this activity.
        if (dataHasChanged){
            // after the activity is finished the widget should be updated in case something was changed
            WidgetUpdateTask bgTask = new WidgetUpdateTask(getApplicationContext());
            bgTask.execute();
        }

        super.onDestroy();
    }

    @Override
    protected void startNewItemActivity() {
        Intent i = new Intent(this, NewExercise.class);
        // A subject preset is given only when the activity was opened for a subject and a subject
        // is selected in the spinner.
        if (this.subjectName != null && subjectSpinnerSelection != null){
            // the spinner selection differs from the subject this activity was opened for
            if (!subjectSpinnerSelection.equals(subjectName)){
                // If another subject is selected in the spinner, no id is passed (-1) and the new
                // exercise is matched by name.
                i.putExtra("EXTRA_STATE", 1);
                i.putExtra("EXTRA_SUBJECT_ID", -1l);
                i.putExtra("EXTRA_SUBJECT_NAME", subjectSpinnerSelection);
            }
            else{
                i.putExtra("EXTRA_STATE", 1);
                i.putExtra("EXTRA_SUBJECT_ID", subjectID);
                i.putExtra("EXTRA_SUBJECT_NAME", subjectName);
            }
            // preset the time of the new exercise
            i.putExtra("EXTRA_TIME", this.getIntent().getExtras().getLong("EXTRA_TIME"));
        }
        else
            i.putExtra("EXTRA_STATE", 0);
        startActivityForResult(i, 0);
    }

    @Override
    protected void editItem(long itemRowID) {
        Intent i = new Intent(this, NewExercise.class);
        i.putExtra("EXTRA_ID", itemRowID);
        // State 3 edits within a subject context, state 2 without one.
        if (this.subjectName != null){
            i.putExtra("EXTRA_STATE", 3);
            i.putExtra("EXTRA_SUBJECT_ID", subjectID);
        }
        else
            i.putExtra("EXTRA_STATE", 2);
        startActivityForResult(i, 0);
    }

    /**
     * Call the database to get title and description if you want to search in all events
     * @param rowID of the item or any kind of unique identifier
     */
    @Override
    protected String getAllItemText(long rowID){
        Cursor myCursor = dataBase.fetchExercise(rowID);
        ExerciseObject exerciseObject = new ExerciseObject(myCursor);
        myCursor.close();

        return exerciseObject.getTitle() + " " + exerciseObject.getDescription();
    }

    @Override
    protected int getActivityType() {
        return 0;
    }

    /**
     * Called when context menu is created. Creates dynamically the menu depending on the item, which was clicked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // A position missing from the map (row not bound yet) gets neither the done nor the undone
        // item.
        if (listPositionsOfExerciseStates.get(position) != null && !listPositionsOfExerciseStates.get(position)){
            menu.add(0, 5, 0, R.string.mark_as_done);
        }

        if (listPositionsOfExerciseStates.get(position) != null && listPositionsOfExerciseStates.get(position)){
            menu.add(0, 6, 0, R.string.mark_as_undone);
        }


        if (listPositionsWithPics.get(position) != null && listPositionsWithPics.get(position)){
            menu.add(0, 1, 0, R.string.display_camera_pictures);
        }

        if (listPositionsWithRecs.get(position) != null && listPositionsWithRecs.get(position)){
            menu.add(0, 2, 0, R.string.play_audio_recordings);
        }

        if (listPositionsWithLinks.get(position) != null && listPositionsWithLinks.get(position)){
            menu.add(0, 3, 0, R.string.open_links);
        }
        // Edit is offered for every row, whatever its state or attachments.
        menu.add(0, 4, 0, R.string.edit_exercise);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // info.id is the adapter row id, which is the "_id" column of the exercise.
        long selectedEventID = info.id; // this is the "original" selected exercise ID


        boolean result;
        switch (item.getItemId()) {
        // Both menu ids toggle the temporary state, since only the matching one is offered for a
        // row.
        case 5: // mark as done
        case 6: // mark as undone
            checkExercise(selectedEventID);
            result = true;
            break;
        // Ids 1 to 4 (pictures, recordings, links, edit) are handled by the superclass.
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
    }

}
