package com.selteren.events;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextMenu;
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
import com.selteren.model.NoteObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

import java.util.Calendar;

/**
 * Shows a list with entry for each note, if there are notes saved.
 *
 */
public class Notes extends ItemsActivity {

    protected static final String TAG = "* Notes *";

    /**
     * Rebuilds the list from scratch on every call: a new ListView replaces the old one, and a new
     * cursor replaces the previous one, which is closed first.
     */
    @Override
    protected void updateList() {
        SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {

            // bind mapped objects to views
            @Override
            public boolean setViewValue(View view, Cursor myCursor, int icolumn) {

                // set subject name
                String subjectTitle = myCursor.getString(myCursor
                        .getColumnIndex("KEY_NOTES_SUB_TITLE"));
                // A null title clears the view's text, so a recycled row does not keep the
                // subject of the note it showed before.
                if (subjectTitle != null) {
                    ((TextView) view.findViewById(R.id.subject_name))
                            .setText(subjectTitle);
                } else {
                    ((TextView) view.findViewById(R.id.subject_name))
                            .setText("");
                }

                // set note title
                String title = myCursor.getString(myCursor
                        .getColumnIndex("KEY_NOTES_TITLE"));
                // Replaced with an empty string so it can be shown and scanned for links; the
                // description is passed on as read.
                if (title == null) {
                    title = "";
                }
                ((TextView) view.findViewById(R.id.noteelement_title))
                        .setText(title);

                // set description
                String description = myCursor.getString(myCursor
                        .getColumnIndex("KEY_NOTES_TEXT"));
                ((TextView) view.findViewById(R.id.noteelement_description))
                        .setText(description);

                // check if note contains links
                if (extractLinks(title).isEmpty()
                        && extractLinks(description).isEmpty()) {
                    // Keyed by list position and read by onCreateContextMenu; only rows that have
                    // been bound get an entry.
                    listPositionsWithLinks.put(myCursor.getPosition(), false);
                } else {
                    listPositionsWithLinks.put(myCursor.getPosition(), true);
                }

                // set time only if a time is set
                long time = myCursor.getLong(myCursor
                        .getColumnIndex("KEY_NOTES_TIME"));
                TextView tvDate = (TextView) view
                        .findViewById(R.id.noteelement_time);
                // Zero or a negative value means the note has no time; the date row is then
                // removed from the layout rather than left blank.
                if (time > 0) {
                    tvDate.setVisibility(View.VISIBLE);

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);
                    // The leading space keeps the date text apart from the clock icon set as its
                    // left drawable below.
                    tvDate.setText(" "
                            + Constants.DATEFORMAT_DD_MMM_YYYY.format(calendar
                            .getTime()));

                    tvDate.setCompoundDrawablesWithIntrinsicBounds(GeneralUtils
                                    .getColoredIcon(view.getContext(),
                                            R.drawable.icon_clock, settings_selectedDesign),
                            null, null, null);

                } else {
                    tvDate.setVisibility(View.GONE);
                }

                // set subject color
                view.findViewById(R.id.color).setBackgroundColor(
                        getColorOfSubject(
                                view.getContext(),
                                myCursor.getLong(myCursor
                                        .getColumnIndex("FOREIGN_KEY_NOTES_SUB")),
                                subjectTitle));

                // get the note's uid
                String eventUID = myCursor.getString(myCursor
                        .getColumnIndex("KEY_NOTES_UID"));
                // put in cache for activity
                long eventRowID = myCursor.getLong(myCursor
                        .getColumnIndex("_id"));
                // Filled as rows are bound, so it only holds rows that have been displayed.
                rowIDToUidMap.put(eventRowID, eventUID);

                // set pictures:
                // only the presence of the key in the cache is checked
                if (picturesCache.containsKey(eventUID)) {
                    listPositionsWithPics.put(myCursor.getPosition(), true);
                    // set camera icon
                    ((ImageView) view.findViewById(R.id.pictures_symbol))
                            .setColorFilter(settings_timeColor,
                                    PorterDuff.Mode.SRC_ATOP);
                    ((ImageView) view.findViewById(R.id.pictures_symbol))
                            .setVisibility(View.VISIBLE);
                } else {
                    // put picture-state in cache
                    listPositionsWithPics.put(myCursor.getPosition(), false);
                    ((ImageView) view.findViewById(R.id.pictures_symbol))
                            .setVisibility(View.GONE);
                }

                // set recordings:
                // only the presence of the key in the cache is checked
                if (recordingsCache.containsKey(eventUID)) {
                    listPositionsWithRecs.put(myCursor.getPosition(), true);
                    // set microphone icon
                    ((ImageView) view.findViewById(R.id.recordigns_symbol))
                            .setColorFilter(settings_timeColor,
                                    PorterDuff.Mode.SRC_ATOP);
                    ((ImageView) view.findViewById(R.id.recordigns_symbol))
                            .setVisibility(View.VISIBLE);
                } else {
                    // put recording-state in cache
                    listPositionsWithRecs.put(myCursor.getPosition(), false);
                    ((ImageView) view.findViewById(R.id.recordigns_symbol))
                            .setVisibility(View.GONE);
                }

                // set notification icon
                if (notificationsCache.containsKey(eventRowID)) {
                    ((ImageView) view.findViewById(R.id.notifications_symbol))
                            .setColorFilter(settings_timeColor,
                                    PorterDuff.Mode.SRC_ATOP);
                    ((ImageView) view.findViewById(R.id.notifications_symbol))
                            .setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) view.findViewById(R.id.notifications_symbol))
                            .setVisibility(View.GONE);
                }

                // Returning true tells SimpleCursorAdapter the view is bound, so it does not also
                // write the "_id" value into it.
                return true;
            }

            /**
             * get color value for specific subject; uses the cached value if
             * there is one, otherwise fetches it from the database
             *
             * @param context
             *            context of the calling activity
             * @param subjectID
             *            ID of the subject whose color is requested; if -1,
             *            the subject title is used instead and nothing is cached
             * @param subjectTitle
             *            title of subject, used if its id is -1
             * @return the color value of the subject
             */
            private int getColorOfSubject(Context context, long subjectID,
                                          String subjectTitle) {
                int color;

                // check if value in cached list exists and can be used
                if (subjectID != -1 && colorCache.containsKey(subjectID)) {
                    color = colorCache.get(subjectID);
                } else {
                    // value not there yet -> open db and fetch it
                    DbAdapter database = new DbAdapter(context);
                    // A database connection is opened and closed for every cache miss while rows
                    // are bound.
                    database.openReadable();
                    color = database.getColorOfSubject(subjectID, subjectTitle);
                    database.close();

                    // put just received value in cache
                    if (subjectID != -1) {
                        colorCache.put(subjectID, color);
                    }
                }

                return color;
            }
        };

        LinearLayout list = (LinearLayout) findViewById(R.id.list_container);
        // remove former list items
        list.removeAllViews();

        ListView lv = new ListView(this);
        registerForContextMenu(lv);

        // enable open of context menu on clicks
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // A plain tap opens the same context menu as a long press.
                arg0.showContextMenuForChild(arg1);
            }
        });

        int paddingInPx = GeneralUtils.getViewPadding(this);
        // The side padding is at least 5 px: a padding of 3 gives 5, a padding of 8 stays 8.
        if (paddingInPx > 5) {
            lv.setPadding(paddingInPx, 0, paddingInPx, 5);
        } else {
            lv.setPadding(5, 0, 5, 5);
        }

        // Only design 2 draws a 1 px divider; all other designs have no divider and a transparent
        // selector.
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
            ColorDrawable dividerDrawable = new ColorDrawable(0xFF303030);
            lv.setDivider(dividerDrawable);
            lv.setDividerHeight(1);
        } else {
            lv.setSelector(new ColorDrawable(0));
            lv.setDivider(null);
        }
        lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // A transparent cache color hint keeps the list from drawing a solid background while
        // scrolling.
        lv.setCacheColorHint(0);

        // close cursor to not leak resources
        if (cursor != null) {
            // Stop managing before closing, so the activity does not later try to requery or close
            // the old cursor.
            stopManagingCursor(cursor);
            cursor.close();
        }

        // fetch notes from db
        long startTime = 0, endTime = 0;
        // Any other selection keeps both bounds at 0.
        switch (timeSpinnerSelection) {
            case 0:
                // all
                startTime = Long.MIN_VALUE;
                endTime = Long.MAX_VALUE;
                break;
            case 1:
                // today
                startTime = WeekCalendar.getStartTimeOfDay(System
                        .currentTimeMillis());
                endTime = WeekCalendar.getEndTimeOfDay(System
                        .currentTimeMillis());
                break;
            case 2:
                // within 12 hours of the subject time
                startTime = subjectTime - 12 * 60 * 60 * 1000L;
                endTime = subjectTime + 12 * 60 * 60 * 1000L;
                break;
        }
        cursor = dataBase.fetchNotesOfSubjectInTimespan(
                subjectSpinnerSelection, startTime, endTime);

        startManagingCursor(cursor);
        // Only "_id" is mapped, to the row container, so the binder runs once per row and fills
        // all of that row's child views itself.
        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(this,
                DesignConstants.DESIGN_LAYOUT_NOTE[settings_selectedDesign], cursor,
                new String[]{"_id"},
                new int[]{R.id.noteelement_container});
        simpleCursorAdapter.setViewBinder(viewbinder);
        lv.setAdapter(simpleCursorAdapter);

        // add list to container
        list.addView(lv);

        // show search-all button only if list is empty
        changeSearchAllButtonVisibility(cursor.getCount() == 0);
    }

    @Override
    protected void startNewItemActivity() {
        Intent i = new Intent(this, NewNote.class);

        // State 0 carries no subject; state 1 passes a subject name, an id and the time.
        if (subjectName == null || subjectSpinnerSelection == null) {
            // no subject name given
            i.putExtra("EXTRA_STATE", 0);
        } else {
            // started from subject

            if (!subjectSpinnerSelection.equals(subjectName)) {
                // selected subject is different from the given subject

                // forward user selection; no id available
                i.putExtra("EXTRA_STATE", 1);
                // The selected subject differs from subjectName, so subjectID does not belong to
                // it and -1 is sent instead.
                i.putExtra("EXTRA_SUBJECT_ID", -1L);
                i.putExtra("EXTRA_SUBJECT_NAME",
                        subjectSpinnerSelection);

            } else {
                // same subject; subject name and id available

                i.putExtra("EXTRA_STATE", 1);
                i.putExtra("EXTRA_SUBJECT_ID", subjectID);
                i.putExtra("EXTRA_SUBJECT_NAME", subjectName);
            }

            // put in time as extra
            i.putExtra("EXTRA_TIME", subjectTime);
        }

        startActivityForResult(i, 0);
    }

    @Override
    protected void editItem(long itemID) {
        Intent i = new Intent(this, NewNote.class);
        i.putExtra("EXTRA_ID", itemID);
        if (subjectName != null) {
            // State 3 passes this screen's subject along with the note id; state 2 passes only the
            // note id.
            i.putExtra("EXTRA_STATE", 3);
            i.putExtra("EXTRA_SUBJECT_ID", subjectID);
            i.putExtra("EXTRA_SUBJECT_NAME", subjectName);
        } else {
            i.putExtra("EXTRA_STATE", 2);
        }
        startActivityForResult(i, 0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;

        // check if pictures are available
        if (listPositionsWithPics.get(position) != null
                && listPositionsWithPics.get(position)) {
            // Item ids 1 to 4 tell the selection handler which action was chosen; the edit item is
            // always added.
            menu.add(0, 1, 0, R.string.display_camera_pictures);
        }

        // check if recordings are available
        if (listPositionsWithRecs.get(position) != null
                && listPositionsWithRecs.get(position)) {
            menu.add(0, 2, 0, R.string.play_audio_recordings);
        }

        // check if links exist
        if (listPositionsWithLinks.get(position) != null
                && listPositionsWithLinks.get(position)) {
            menu.add(0, 3, 0, R.string.open_links);
        }

        menu.add(0, 4, 0, R.string.edit_note);
    }

    @Override
    protected String getAllItemText(long itemID) {
        // get element and its description
        Cursor noteCursor = dataBase.fetchNote(itemID);

        NoteObject selectedNote = new NoteObject(noteCursor);

        // The cursor is closed here once the note has been built from it.
        noteCursor.close();

        // only consider title and description
        return selectedNote.getTitle() + " " + selectedNote.getDescription();
    }

    @Override
    protected int getActivityType() {
        return 2;
    }

    @Override
    protected int getEventType() {
        return 2;
    }

}
