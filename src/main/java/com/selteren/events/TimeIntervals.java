/*
 * Lets the user edit a day's list of time intervals, each a start and end time, and the number the
 * first interval is labelled with. onCreate loads the stored intervals into intervalList and draws
 * one row per entry with populateList. Tapping a time opens a picker whose listener edits the
 * entry at currentIntervalID; when the picker closes, that entry is moved to its sorted place and
 * all rows are redrawn. Adding appends an interval guessed from the most common interval and break
 * lengths, and deleting first asks for confirmation. onPause stores the start number in shared
 * preferences and replaces all stored intervals with the list.
 */
package com.selteren.events;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.main.Utils;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.TimePickerDialogAdapter;

import java.util.ArrayList;

public class TimeIntervals extends TimetableActivity {

    private static final String TAG = "* TimeIntervals *";

    /**
     * Ordered model of the intervals. A position in this list is the ID used by row listeners, by
     * currentIntervalID and by the delete dialog, so the list and the drawn rows have to be
     * rebuilt together.
     */
    private ArrayList<TimeIntervalItem> intervalList = new ArrayList<>();
    private LinearLayout list;
    /**
     * Selector values that createDialog switches on to pick the start or end picker.
     */
    private static final int START_TIME_DIALOG_ID = 0, END_TIME_DIALOG_ID = 1;
    /**
     * Index of the interval being edited. changeStartTime and changeEndTime set it before a picker
     * opens, and both time listeners and sortList read it after the picker is closed.
     */
    private int currentIntervalID;
    private EditText startNumberEditText;
    /**
     * Receives the picked time and writes it into the entry at currentIntervalID.
     */
    private TimePickerDialogAdapter.OnTimeSetListenerAdapter mStartTimeSetListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
        public void onTimeSet(int hourOfDay, int minute) {
            // Minute 0 first, so that the new hour with the old minutes cannot pass the end and
            // push it along.
            intervalList.get(currentIntervalID).setStartMinutes(0);
            intervalList.get(currentIntervalID).setStartHours(hourOfDay);
            intervalList.get(currentIntervalID).setStartMinutes(minute);
        }
    };
    private TimePickerDialogAdapter.OnTimeSetListenerAdapter mEndTimeSetListener = new TimePickerDialogAdapter.OnTimeSetListenerAdapter() {
        public void onTimeSet(int hourOfDay, int minute) {
            // Likewise minute 59 first, so that the start is only pulled back by the new end.
            intervalList.get(currentIntervalID).setEndMinutes(59);
            intervalList.get(currentIntervalID).setEndHours(hourOfDay);
            intervalList.get(currentIntervalID).setEndMinutes(minute);
        }
    };
    /**
     * Runs after either picker closes. It moves the edited entry to its sorted place and redraws,
     * so the positions captured by the row listeners match the list again.
     */
    private TimePickerDialogAdapter.OnDismissListenerAdapter dismissListener = new TimePickerDialogAdapter.OnDismissListenerAdapter() {
        public void onDismiss() {
            sortList();
            populateList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.buildDesign(R.layout.timeintervals, new int[]{2, 0, 3});

        dataHasChanged();

        list = (LinearLayout) findViewById(R.id.timeintervalslist);

        // The text is set before the watcher is attached, so this initial value does not trigger
        // updateNumbers.
        startNumberEditText = (EditText) findViewById(R.id.startnumber);
        startNumberEditText.setText(String.valueOf(settings_startInterval));
        TextWatcher numberWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNumbers();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //empty
            }
        };
        startNumberEditText.addTextChangedListener(numberWatcher);

        // Loading comes before drawing because populateList builds its rows from intervalList, and
        // list must already be found.
        loadTimeIntervals();
        populateList();
    }

    /**
     * Renumbers the shown rows in place without rebuilding them. Each row's child 0 must be the
     * number label, as populateList builds it. Empty text is ignored. Text that is not an int
     * is ignored as well.
     */
    private void updateNumbers() {
        if (startNumberEditText.getText().toString().length() != 0) {
            try {
                // The parsed value is kept in settings_startInterval, which saveSettings stores
                // when the activity pauses.
                settings_startInterval = Integer.valueOf(startNumberEditText.getText().toString());
            } catch (NumberFormatException e) {
                return;
            }
            // Row i gets start + i, the same label populateList would draw. For example, a start
            // of 3 labels the rows 3, 4, 5.
            for (int child = 0; child < list.getChildCount(); child++) {
                LinearLayout subList = (LinearLayout) list.getChildAt(child);
                TextView number = (TextView) subList.getChildAt(0);
                number.setText(String.valueOf(settings_startInterval + child));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through Home still passes through onPause, so nothing is lost.
                finish();
                return true;
            case R.id.action_add:
                addTimeInterval();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Both saves run on every pause, so edits are stored without any explicit save action.
        saveSettings();
        saveTimeIntervals();
        super.onPause();
    }

    private void saveSettings() {
        // Persisted under KEY_STARTINTERVAL in the "prefs" file. commit writes synchronously.
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("KEY_STARTINTERVAL", settings_startInterval);
        editor.commit();
    }

    private void addTimeInterval() {
        // The first interval starts out as 0:00 - 0:00.
        if (intervalList.isEmpty()) {
            intervalList.add(0, new TimeIntervalItem(0, 0, 0, 0));
        } else {
            TimeIntervalItem item = intervalList.get(intervalList.size() - 1);
            // The new interval starts at the previous last end. Example: with 8:00-8:45 and
            // 8:50-9:35, the last end is 575 minutes; the break of 5 gives a start of 580 (9:40),
            // and the length of 45 gives an end of 625 (10:25).
            int startInMins = Utils.getTotalMinutesFromHoursAndMinutes(item.getEndHours(), item.getEndMinutes());
            // A break is added only when at least two intervals exist, because a single interval
            // has no gap to measure.
            if (intervalList.size() > 1)
                startInMins += getMainBreakLengthMins();
            // Clamps the start to one day, 0 to 1439 minutes (23:59).
            if (startInMins > 1439)
                startInMins = 1439;
            else if (startInMins < 0)
                startInMins = 0;
            // The end is the start plus the most common interval length, clamped the same way. A
            // start of 1439 therefore yields 23:59 - 23:59.
            int endInMins = startInMins + getMainIntervalLengthMins();
            if (endInMins > 1439)
                endInMins = 1439;
            else if (endInMins < 0)
                endInMins = 0;
            // The entry is appended rather than sorted in, because its start comes from the last
            // entry's end.
            intervalList.add(intervalList.size(), new TimeIntervalItem(Utils.getHoursFromTotalMinutes(startInMins), Utils.getMinutesFromTotalMinutes(startInMins), Utils.getHoursFromTotalMinutes(endInMins), Utils.getMinutesFromTotalMinutes(endInMins)));
        }
        populateList();
    }

    /**
     * Returns the most frequent gap between neighbouring entries in list order, measured as next
     * start minus previous end; overlapping entries give a negative gap. With fewer than two
     * entries it returns 0. SparseIntArray.get returns 0 for an absent key, which lets the
     * counting line work. Keys are iterated in ascending order and only a strictly higher count
     * replaces the best, so a tie picks the shortest gap. For example, gaps 10, 5, 10, 5 give 5.
     */
    private int getMainBreakLengthMins() {
        SparseIntArray lengthOccurrences = new SparseIntArray();
        for (int intervalIndex = 0; intervalIndex < intervalList.size() - 1; intervalIndex++) {
            TimeIntervalItem firstInterval = intervalList.get(intervalIndex);
            TimeIntervalItem followingInterval = intervalList.get(intervalIndex + 1);
            int length = Utils.getTotalMinutesFromHoursAndMinutes(followingInterval.getStartHours(), followingInterval.getStartMinutes())
                    - Utils.getTotalMinutesFromHoursAndMinutes(firstInterval.getEndHours(), firstInterval.getEndMinutes());
            lengthOccurrences.put(length, lengthOccurrences.get(length) + 1);
        }
        int mainBreakLengthMins = 0;
        int maxOccurrences = 0;
        for (int i = 0; i < lengthOccurrences.size(); i++) {
            int length = lengthOccurrences.keyAt(i);
            int occurrences = lengthOccurrences.get(length);
            if (occurrences > maxOccurrences) {
                maxOccurrences = occurrences;
                mainBreakLengthMins = length;
            }
        }
        return mainBreakLengthMins;
    }

    /**
     * Counts end minus start over every entry, using the same selection as getMainBreakLengthMins.
     * Ties go to the shortest length, and an empty list gives 0.
     */
    private int getMainIntervalLengthMins() {
        SparseIntArray lengthOccurrences = new SparseIntArray();
        for (TimeIntervalItem interval : intervalList) {
            int length = Utils.getTotalMinutesFromHoursAndMinutes(interval.getEndHours(), interval.getEndMinutes())
                    - Utils.getTotalMinutesFromHoursAndMinutes(interval.getStartHours(), interval.getStartMinutes());
            lengthOccurrences.put(length, lengthOccurrences.get(length) + 1);
        }
        int mainIntervalLengthMins = 0;
        int maxOccurrences = 0;
        for (int i = 0; i < lengthOccurrences.size(); i++) {
            int length = lengthOccurrences.keyAt(i);
            int occurrences = lengthOccurrences.get(length);
            if (occurrences > maxOccurrences) {
                maxOccurrences = occurrences;
                mainIntervalLengthMins = length;
            }
        }
        return mainIntervalLengthMins;
    }

    private void loadTimeIntervals() {
        TimeIntervalItem intervalItem;
        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();

        // Each cursor row becomes one entry, appended in the order the database returns the rows.
        Cursor myCursor = dataBase.fetchAllTimeIntervals();
        if (myCursor != null && myCursor.moveToFirst()) {
            do {
                if (myCursor == null) break;
                intervalItem = new TimeIntervalItem(myCursor.getInt(myCursor.getColumnIndex("tistarthours")),
                        myCursor.getInt(myCursor.getColumnIndex("tistartminutes")),
                        myCursor.getInt(myCursor.getColumnIndex("tiendhours")),
                        myCursor.getInt(myCursor.getColumnIndex("tiendminutes")));
                intervalList.add(intervalItem);
            } while (myCursor.moveToNext());
        }

        myCursor.close();
        dataBase.close();
    }

    /**
     * Opens the start-time picker for the interval at this position.
     */
    private void changeStartTime(int intervalID) {
        currentIntervalID = intervalID;
        createDialog(START_TIME_DIALOG_ID);
    }

    /**
     * Opens the end-time picker for the interval at this position.
     */
    private void changeEndTime(int intervalID) {
        currentIntervalID = intervalID;
        createDialog(END_TIME_DIALOG_ID);
    }

    /**
     * Opens a picker prefilled with the chosen boundary of the interval at currentIntervalID. It
     * uses the 12- or 24-hour format from the settings and the dark style only for the dark
     * design.
     */
    private void createDialog(int id) {
        TimePickerDialogAdapter timePicker;
        switch (id) {
            case START_TIME_DIALOG_ID:
                if (intervalList.size() != 0) {
                    timePicker = new TimePickerDialogAdapter(this, mStartTimeSetListener, intervalList.get(currentIntervalID).getStartHours(), intervalList.get(currentIntervalID).getStartMinutes(), settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
                    timePicker.setOnDismissListener(dismissListener);
                    timePicker.show(this);
                }
                break;
            case END_TIME_DIALOG_ID:
                timePicker = new TimePickerDialogAdapter(this, mEndTimeSetListener, intervalList.get(currentIntervalID).getEndHours(), intervalList.get(currentIntervalID).getEndMinutes(), settings_24HoursFormat, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
                timePicker.setOnDismissListener(dismissListener);
                timePicker.show(this);
                break;
        }
    }

    /**
     * Replaces all stored intervals: it deletes them, then inserts one record per entry in list
     * order, so the stored order matches the list.
     */
    private void saveTimeIntervals() {
        DbAdapter dataBase = new DbAdapter(this);
        dataBase.open();
        dataBase.deleteTimeIntervals();
        for (TimeIntervalItem ti : intervalList) {
            dataBase.createTimeInterval(ti.getStartHours(), ti.getStartMinutes(), ti.getEndHours(), ti.getEndMinutes());
        }
        dataBase.close();
    }

    /**
     * The title shows the interval's start and end times. intervalID is captured when the dialog
     * opens and is used when Yes is pressed.
     */
    private void startDeleteDialog(final int intervalID) {
        TimeIntervalItem intervalItem = intervalList.get(intervalID);
        String title = DateFormatUtils.getTimeString(intervalItem.getStartHours(), intervalItem.getStartMinutes(), settings_24HoursFormat, true) + " - " + DateFormatUtils.getTimeString(intervalItem.getEndHours(), intervalItem.getEndMinutes(), settings_24HoursFormat, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_message_warning))
                .setTitle(title)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteTimeInterval(intervalID);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void deleteTimeInterval(int intervalID) {
        // An out-of-range index leaves the list unchanged, but the rows are still redrawn.
        if (intervalID < intervalList.size())
            intervalList.remove(intervalID);
        populateList();
    }

    private void sortList() {
        // Takes the edited entry out, then reinserts it before the first remaining entry whose key
        // is greater.
        TimeIntervalItem modifiedItem = intervalList.get(currentIntervalID);
        // deleteTimeInterval also redraws the rows, and dismissListener redraws again after the
        // move.
        deleteTimeInterval(currentIntervalID);
        int i;
        for (i = 0; i <= intervalList.size(); i++) {
            if (i == intervalList.size())
                break;
            // The key packs start hour, start minute, end hour and end minute into decimal digit
            // pairs, so comparing keys orders by start, then by end. For example, 8:05-8:50 gives
            // 8050850 and 8:00-9:00 gives 8000900, so the latter sorts first.
            int x = modifiedItem.getStartHours() * 1000000 + modifiedItem.getStartMinutes() * 10000
                    + modifiedItem.getEndHours() * 100 + modifiedItem.getEndMinutes();
            int y = intervalList.get(i).getStartHours() * 1000000 + intervalList.get(i).getStartMinutes() * 10000
                    + intervalList.get(i).getEndHours() * 100 + intervalList.get(i).getEndMinutes();
            // The strict comparison places the entry after any equal keys. When no greater key
            // exists, i reaches the size and the entry is appended.
            if (x < y) {
                break;
            }
        }
        intervalList.add(i, modifiedItem);
    }

    private void populateList() {
        int number = 0;
        // All rows are rebuilt from scratch on every call.
        list.removeAllViews();
        for (TimeIntervalItem intervalItem : intervalList) {
            // Each row's listeners capture this position, so after any reordering the positions
            // are stale until the rows are redrawn.
            final int intervalID = number;
            LinearLayout subList = new LinearLayout(this);
            subList.setOrientation(LinearLayout.HORIZONTAL);
            subList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            int paddingInPx = GeneralUtils.getViewPadding(this);
            if (paddingInPx > 0)
                subList.setPadding(paddingInPx, 0, paddingInPx, 0);

            // The number label must be the row's child 0, because updateNumbers relies on that
            // position.
            TextView numberTV = new TextView(this);
            numberTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f));
            numberTV.setGravity(Gravity.CENTER);
            numberTV.setText(Integer.toString(settings_startInterval + intervalID));
            numberTV.setTextColor(settings_textColor);
            subList.addView(numberTV);

            EditText startButton = new EditText(this);
            // The desk and dark designs get the dark button background and the setting's text
            // color.
            if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK || settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
                startButton.setBackgroundResource(R.drawable.button_dark_inactive);
                startButton.setTextColor(settings_textColor);
            }
            // Not focusable, so a tap reaches the click listener and opens the picker instead of
            // allowing text entry.
            startButton.setFocusable(false);
            startButton.setFocusableInTouchMode(false);
            startButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
            startButton.setGravity(Gravity.CENTER);
            startButton.setText(DateFormatUtils.getTimeString(intervalItem.getStartHours(), intervalItem.getStartMinutes(), settings_24HoursFormat, true));
            View.OnClickListener startButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    changeStartTime(intervalID);
                }
            };
            startButton.setOnClickListener(startButtonListener);
            subList.addView(startButton);

            TextView hyphenTV = new TextView(this);
            hyphenTV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.1f));
            hyphenTV.setGravity(Gravity.CENTER);
            hyphenTV.setText(" - ");
            hyphenTV.setTextColor(settings_textColor);
            subList.addView(hyphenTV);

            EditText endButton = new EditText(this);
            if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK || settings_selectedDesign == DesignConstants.DESIGN_ID_DARK) {
                endButton.setBackgroundResource(R.drawable.button_dark_inactive);
                endButton.setTextColor(settings_textColor);
            }
            endButton.setFocusable(false);
            endButton.setFocusableInTouchMode(false);
            endButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f));
            endButton.setGravity(Gravity.CENTER);
            endButton.setText(DateFormatUtils.getTimeString(intervalItem.getEndHours(), intervalItem.getEndMinutes(), settings_24HoursFormat, true));
            View.OnClickListener endButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    changeEndTime(intervalID);
                }
            };
            endButton.setOnClickListener(endButtonListener);
            subList.addView(endButton);

            ImageView delButton = new ImageView(this);
            delButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.2f));
            delButton.setImageResource(R.drawable.ic_remove_circle_black_24dp);
            delButton.setScaleType(ImageView.ScaleType.CENTER);
            // The icon tint is looked up by the selected design.
            delButton.setColorFilter(DesignConstants.DESIGN_ICON_COLOR[settings_selectedDesign], PorterDuff.Mode.SRC_ATOP);
            View.OnClickListener delButtonListener = new View.OnClickListener() {
                public void onClick(View v) {
                    startDeleteDialog(intervalID);
                }
            };
            delButton.setOnClickListener(delButtonListener);
            subList.addView(delButton);

            list.addView(subList);
            number++;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the callback stops the drawable from keeping a reference to a view of this
        // activity.
        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
            backgroundDrawable = null;
        }
    }
}
