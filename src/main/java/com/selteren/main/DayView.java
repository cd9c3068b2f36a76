/*
 * Shows the timetable one day per page, using a ViewPager whose position LOOPS_COUNT_START is
 * today and each step is one calendar day. Swiping, the arrow buttons, a tap on the date and the
 * long-press date picker all end in a pager position. jumpToDate clamps that position to the
 * pager's range. The resulting onPageSelected moves displayedWeek and redraws the date bar through
 * updateDate. Timetable or settings changes rebuild the pager with a fresh adapter, and a widget
 * refresh is deferred to onStop through widgetUpdatePending.
 */
package com.selteren.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.TimeTablePlusPlus;
import com.selteren.events.NewSubject;
import com.selteren.model.SubjectObject;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.WidgetUpdateTask;

import java.util.Calendar;

public class DayView extends TimetableViewsActivity implements DayViewFragment.DayViewPageListener {

    protected static final String TAG = "* DayView *";

    private DayViewPagerAdapter mAdapter;
    private ViewPager mPager;

    static final int NUM_ITEMS = 3;
    /**
     * 20790 is 3 × 6930, so starting at 6930 leaves 6930 days before today (positions 0..6929) and
     * 13859 days after it (6931..20789).
     */
    public static final int LOOPS_COUNT = 20790;
    public static final int LOOPS_COUNT_START = 6930;

    private ViewSizeListenerView viewPagerContainer;
    private ImageView iv;

    /**
     * Passes the displayed day's weekday as EXTRA_DAY; the CLASS_NEW_SUBJECT result comes back
     * through onActivityResult, which calls onTimetableChanged.
     */
    @Override
    protected void addSubject() {
        Intent iNewSubject = new Intent(this, NewSubject.class);
        iNewSubject.putExtra("EXTRA_DAY", WeekCalendar.getDayOfWeekFromTime(displayedWeek.getTimeInMillis()));
        startActivityForResult(iNewSubject, CLASS_NEW_SUBJECT);
    }

    /**
     * Maps a position to the midday of a day relative to today's midday: 6930 gives today and 6932
     * gives the day after tomorrow. The base is read from the clock on every call, so the same
     * position names a different day once the date changes.
     */
    public static final long getTimeFromPagerPosition(int position) {
        return WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis()) + (position - LOOPS_COUNT_START) * Constants.MILLISEC_PER_DAY;
    }

    /**
     * Inverse of getTimeFromPagerPosition. It divides the millisecond gap by 86,400,000 and
     * rounds, so a 23- or 25-hour daylight-saving day still counts as one step. A target two
     * middays ahead yields 6932; the result is not clamped here.
     */
    public static final int getPagerPositionFromTime(long targetDayMiddleTime) {
        long currentDayMiddleTime = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
        return (int) (LOOPS_COUNT_START + Math.round((1.0d * targetDayMiddleTime - currentDayMiddleTime)
                / 8.64E07));
    }

    public WeekCalendar getDisplayedWeek() {
        return displayedWeek;
    }

    /**
     * Already on today's page, a scroll would fire no page change, so the flash is the only
     * visible feedback.
     */
    private void jumpToCurrentDay() {
        if (mPager.getCurrentItem() == LOOPS_COUNT_START) {
            playFlashAnimation();
        } else {
            mPager.setCurrentItem(LOOPS_COUNT_START, true);
        }
    }

    /**
     * The input is normalised to midday first, so any time within a day lands on that day's page.
     * Out-of-range dates snap to the first or last page.
     */
    private void jumpToDate(long time, boolean animations) {
        long targetMiddleTime = WeekCalendar.getMiddleTimeOfDay(time);
        int loopTarget = getPagerPositionFromTime(targetMiddleTime);
        if (loopTarget > LOOPS_COUNT - 1) {
            loopTarget = LOOPS_COUNT - 1;
        }
        if (loopTarget < 0) {
            loopTarget = 0;
        }
        // With animations off (the initial call from onCreate), landing on the current page does
        // nothing visible.
        if (mPager.getCurrentItem() == loopTarget && animations) {
            playFlashAnimation();
        }

        // A real page change fires onPageSelected, which updates displayedWeek and the header. An
        // unchanged page leaves them as initViewPager set them.
        if (mPager.getCurrentItem() != loopTarget) {
            mPager.setCurrentItem(loopTarget, true);
        }
    }

    /**
     * displayedWeek always holds a midday time, because getTimeFromPagerPosition returns middays.
     */
    private void onDaySelected(int position) {

        displayedWeek.setTime(getTimeFromPagerPosition(position));
        updateDate(displayedWeek);
    }

    /**
     * Hands the displayed time back to the launching view in EXTRA_TIME with result code 0. The
     * zero transition suppresses the close animation.
     */
    @Override
    protected void changeView() {
        Intent resultValues = new Intent();
        resultValues.putExtra("EXTRA_TIME", displayedWeek.getTimeInMillis());
        setResult(0, resultValues);
        finish();
        overridePendingTransition(0, 0);
    }

    private void playFlashAnimation() {
        viewPagerContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        viewPagerContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    }

    /**
     * Clicks are reported as unhandled; day and subject taps arrive instead through the
     * DayViewPageListener callbacks.
     */
    @Override
    public boolean performClickEvent(MotionEvent event, boolean longClick) {

        return false;
    }

    /**
     * loadSettings must run before updateBackground and redrawViewPager, since both read the
     * settings_ fields. Because mAdapter is still null here, redrawViewPager builds the pager at
     * today. jumpToDate then moves to EXTRA_TIME, or stays on today when the extra is absent.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dayview);

        initializeDrawer();

        findViewById(R.id.container_drawer_dayview).setVisibility(View.GONE);
        findViewById(R.id.container_drawer_weekview).setVisibility(View.VISIBLE);

        mPager = (ViewPager) findViewById(R.id.pager);

        viewPagerContainer = (ViewSizeListenerView) findViewById(R.id.flippercontainer);

        iv = (ImageView) findViewById(R.id.mainBackgroundPictureT);

        LinearLayout leftArrow = (LinearLayout) findViewById(R.id.drawviewdateleft);
        leftArrow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Steps from the displayed day's midday, so the result is a midday one day
                // earlier; jumpToDate clamps it at page 0.
                jumpToDate(WeekCalendar.getMiddleTimeOfDay(displayedWeek.getTimeInMillis())
                        - Constants.MILLISEC_PER_DAY, true);
            }

        });

        LinearLayout rightArrow = (LinearLayout) findViewById(R.id.drawviewdateright);
        rightArrow.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                jumpToDate(WeekCalendar.getMiddleTimeOfDay(displayedWeek.getTimeInMillis())
                        + Constants.MILLISEC_PER_DAY, true);
            }

        });

        LinearLayout dateButton = (LinearLayout) findViewById(R.id.weekviewdatecontainer);
        dateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                jumpToCurrentDay();
            }

        });
        dateButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDatePicker();
                return true;
            }
        });
        loadSettings();
        updateBackground();
        redrawViewPager(false);

        jumpToDate(getIntent().getLongExtra("EXTRA_TIME", System.currentTimeMillis()), false);
    }

    /**
     * Calendar.set leaves the current clock fields in place, so the picked date is normalised to
     * midday before jumping. The dialog gets the dark flag only for the dark design.
     */
    private void showDatePicker() {
        DatePickerDialogAdapter.OnDateSetListenerAdapter dateListener = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {

            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                c.set(year, monthOfYear, dayOfMonth);
                jumpToDate(WeekCalendar.getMiddleTimeOfDay(c.getTimeInMillis()), true);
            }
        };
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(this, dateListener,
                settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);

        datePickerDialog.show(this);
    }

    /**
     * Applies the selected design's colours to the date bar, the arrows and the background. All
     * design lookups index arrays by settings_selectedDesign.
     */
    private void updateBackground() {
        ((TextView) findViewById(R.id.weekviewdate)).setTextColor(settings_textColor);
        ((TextView) findViewById(R.id.week_label)).setTextColor(settings_textColor);
        ((TextView) findViewById(R.id.countdown_label)).setTextColor(settings_textColor);

        findViewById(R.id.divider_left).setBackgroundColor(
                DesignConstants.DESIGN_COLOR_DATE_DIVIDER[settings_selectedDesign]);
        findViewById(R.id.divider_right).setBackgroundColor(
                DesignConstants.DESIGN_COLOR_DATE_DIVIDER[settings_selectedDesign]);

        LinearLayout backgroundColor = (LinearLayout) findViewById(R.id.backgroundColor);
        if (backgroundDrawable != null) {

            // Pattern designs put the drawable on the layout behind the content; other designs
            // show it in the image view. Either way the other holder is cleared, so both never
            // draw at once.
            if (DesignConstants.DESIGN_PATTERN[settings_selectedDesign]) {
                iv.setImageDrawable(null);
                backgroundColor.setBackgroundDrawable(backgroundDrawable);
            } else {
                iv.setImageDrawable(backgroundDrawable);
                backgroundColor.setBackgroundDrawable(null);
            }
        } else {

            // Without a background drawable, the image view shows the design's plain wall colour
            // instead.
            iv.setImageDrawable(null);

            backgroundColor.setBackgroundDrawable(null);
            iv.setBackgroundColor(DesignConstants.DESIGN_WALL_BACKGROUND_COLOR[settings_selectedDesign]);
        }

        ImageView leftArrow = (ImageView) findViewById(R.id.weekview_arrow_left);
        leftArrow.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign], PorterDuff.Mode.MULTIPLY);
        ImageView rightArrow = (ImageView) findViewById(R.id.weekview_arrow_right);
        rightArrow.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign], PorterDuff.Mode.MULTIPLY);

        RelativeLayout dateBar = (RelativeLayout) findViewById(R.id.weekviewdatebar);
        if (DesignConstants.DESIGN_DRAWABLE_HEADING[settings_selectedDesign] != -1) {
            dateBar.setBackgroundResource(DesignConstants.DESIGN_DRAWABLE_DATEBAR[settings_selectedDesign]);
        } else {
            dateBar.setBackgroundDrawable(null);
        }

        // Only the desk design moves the date bar container to the bottom of its parent, with zero
        // margins.
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            ((LinearLayout) findViewById(R.id.weekviewdatebar_container)).setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void updateAfterDeletionOrCancellation() {
        onTimetableChanged();
    }

    /**
     * Sets the date text, its typeface and the week label relative to the current week. The
     * label's week counting honours settings_firstDayOfWeek.
     */
    private void updateDate(WeekCalendar weekToDisplay) {
        TextView dateView = (TextView) findViewById(R.id.weekviewdate);
        dateView.setTextColor(settings_textColor);

        long currentTime = System.currentTimeMillis();

        // some normalizing
        WeekCalendar startCalendar = new WeekCalendar(weekToDisplay.getWeekStartCalendar(settings_firstDayOfWeek)
                .getTimeInMillis());
        // Moving half a day inside the week from each edge keeps the later week lookups from
        // falling into the neighbouring week at a boundary.
        startCalendar.setTime(startCalendar.getTimeInMillis() + Constants.MILLISEC_PER_HALF_DAY);
        WeekCalendar endCalendar = new WeekCalendar(weekToDisplay.getWeekEndCalendar(settings_firstDayOfWeek)
                .getTimeInMillis());
        endCalendar.setTime(endCalendar.getTimeInMillis() - Constants.MILLISEC_PER_HALF_DAY);

        boolean showingCurrentWeek = false;
        boolean showingLastWeek = false;
        boolean showingNextWeek = false;
        boolean showingFutureWeek = false;

        long weekStartTime = startCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek);
        long weekEndTime = startCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek);

        if (currentTime >= weekStartTime && currentTime < weekEndTime) {
            showingCurrentWeek = true;
        } else {
            // Reached only when now lies outside the displayed week; now <= weekEndTime then means
            // now is before the week, so the displayed week is in the future.
            if (currentTime <= weekEndTime) {
                showingFutureWeek = true;
            }

            // Starts from the middle of the displayed week, so one week forward or backward always
            // lands inside the adjacent week.
            WeekCalendar checkWeekCalendar = new WeekCalendar((weekStartTime + weekEndTime) / 2);

            // check last week
            checkWeekCalendar.goWeekForward();
            // Now falling in the week after the displayed one makes the displayed week "last
            // week".
            if (currentTime >= checkWeekCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek)
                    && currentTime < checkWeekCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek)) {
                showingLastWeek = true;
            }

            // check next week
            checkWeekCalendar.goWeekBackward();
            checkWeekCalendar.goWeekBackward();
            // After going back twice, this is the week before the displayed one; now falling there
            // makes the displayed week "next week".
            if (currentTime >= checkWeekCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek)
                    && currentTime < checkWeekCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek)) {
                showingNextWeek = true;
            }
        }

        // Future days are drawn normal, past days italic, and today bold.
        if (currentTime < WeekCalendar.getStartTimeOfDay(displayedWeek.getTimeInMillis())) {
            dateView.setTypeface(null, Typeface.NORMAL);
        } else if (currentTime > WeekCalendar.getEndTimeOfDay(displayedWeek.getTimeInMillis())) {
            dateView.setTypeface(null, Typeface.ITALIC);
        } else {
            dateView.setTypeface(null, Typeface.BOLD);
        }

        // The short day name is chosen by getDayIdOfWeek, an index into the daysshort array.
        dateView.setText(getResources().getStringArray(R.array.daysshort)[displayedWeek.getDayIdOfWeek()] + ", "
                + Constants.DATEFORMAT_DD_MMM_YYYY.format(displayedWeek.getTimeInMillis()));

        String weekLabel;
        if (showingCurrentWeek) {
            weekLabel = getString(R.string.current_week);
        } else if (showingLastWeek) {
            weekLabel = getString(R.string.last_week);
        } else if (showingNextWeek) {
            weekLabel = getString(R.string.next_week);
        } else {
            WeekCalendar currentCalendar = new WeekCalendar();
            long currentMiddleTime = currentCalendar.getWeekMiddleTimeInMillis(settings_firstDayOfWeek);
            long displayedMiddleTime = startCalendar.getWeekMiddleTimeInMillis(settings_firstDayOfWeek);

            // The divisor is 604,800,000 ms, one week. Week middles 21 days apart give 3, and
            // rounding absorbs a daylight-saving hour.
            int weekDifference = Math.round(Math.abs(currentMiddleTime - displayedMiddleTime)
                    / 6.048E08F);

            if (showingFutureWeek) {
                weekLabel = getResources().getString(R.string.in_x_weeks);
            } else {
                weekLabel = getResources().getString(R.string.x_weeks_ago);
            }
            // Both strings hold a $NUMBER placeholder that receives the unsigned week count.
            weekLabel = weekLabel.replace("$NUMBER", "" + weekDifference);
        }

        ((TextView) findViewById(R.id.week_label)).setText(weekLabel);
    }

    /**
     * Every request except settings triggers a refresh. Settings refresh only when no app restart
     * was asked for; otherwise the body is hidden. Either way a widget update is queued.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Constants.RESULT_DATA_CHANGED) {
            widgetUpdatePending = true;
        }

        if (requestCode != CLASS_SETTINGS) {
            onTimetableChanged();

        }

        switch (requestCode) {

            case CLASS_SETTINGS:
                widgetUpdatePending = true;
                if (resultCode != Constants.RESULT_RESTART_APP) {
                    onTimetableChanged();
                } else {
                    findViewById(R.id.rootBody).setVisibility(View.GONE);
                }
                GeneralUtils.updateMute(this, settings_mute);
                break;

        }
        // The holiday skipper is rebuilt with the possibly changed first day of week.
        if (settings_skipHolidayWeeks) {
            ((TimeTablePlusPlus) getApplicationContext()).initHolidaySkipper(settings_firstDayOfWeek);
        }

    }

    /**
     * Settings are reloaded first, because the skipper, the label and the new adapter all read
     * them. redrawViewPager(true) rebuilds the pager on the page currently shown.
     */
    @Override
    protected void onTimetableChanged() {
        widgetUpdatePending = true;
        loadSettings();

        if (settings_skipHolidayWeeks) {
            ((TimeTablePlusPlus) getApplicationContext()).initHolidaySkipper(settings_firstDayOfWeek);
        }

        updateTimetableLabel();
        redrawViewPager(true);

        GeneralUtils.updateMute(this, settings_mute);
        GeneralUtils.updateNotifications(this);
    }

    /**
     * Runs the widget refresh once per batch of changes. The flag is cleared, so the next stop
     * does nothing unless something sets it again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (widgetUpdatePending) {
            new WidgetUpdateTask(getApplicationContext()).execute();
            widgetUpdatePending = false;
        }
    }

    /**
     * No adapter yet means the first build, which starts at today. reinit keeps the current page
     * but recreates the adapter so new display settings take effect.
     */
    private void redrawViewPager(boolean reinit) {
        if (mAdapter == null) {
            initViewPager(LOOPS_COUNT_START);
        } else {
            if (reinit) {
                initViewPager(mPager.getCurrentItem());
            } else {
                try {
                    mAdapter.notifyDataSetChanged();
                } catch (Throwable e) {
                    // Any failure while refreshing falls back to a full rebuild. It recurses only
                    // once, since mAdapter is non-null and reinit is true on the second call.
                    redrawViewPager(true);
                }
            }
        }
    }

    /**
     * While blocked, any page the adapter is asked for is a plain empty Fragment. The block covers
     * setAdapter and the view teardown, and drawing resumes before setCurrentItem asks for the
     * real day fragments.
     */
    private void initViewPager(int startChild) {
        mAdapter = new DayViewPagerAdapter(this, getSupportFragmentManager(), settings_firstDayOfWeek, settings_24HoursFormat,
                settings_currentWeekIsInversed, settings_selectedDesign);
        mAdapter.notifyDataSetChanged();
        mAdapter.stopDrawing();

        mPager.removeAllViews();
        mPager = null;

        mPager = (ViewPager) findViewById(R.id.pager);
        try {
            // If attaching the adapter throws IllegalStateException, the app is restarted.
            mPager.setAdapter(mAdapter);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            GeneralUtils.restartApp(getApplicationContext());
        }

        mAdapter.continueDrawing();

        mPager.setCurrentItem(startChild, false);
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onDaySelected(position);
            }
        });
        final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());
        // The listener returns false, so the pager still handles swipes; the detector only
        // observes the same events for taps.
        mPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // The header is set directly from the start page, so it is correct even when no
        // page-change event follows setCurrentItem.
        displayedWeek = new WeekCalendar(getTimeFromPagerPosition(mPager.getCurrentItem()));
        updateDate(displayedWeek);
    }

    /**
     * Scroll and double-click events are ignored in the day view.
     */
    @Override
    public void performScrollEvent(boolean left) {
    }

    @Override
    public boolean performDoubleClickEvent() {
        return false;
    }

    @Override
    protected Class getClassType() {
        return DayView.class;
    }

    @Override
    public void onSubjectLongClick(long subjectID) {
        startAppointmentSelectionDialog(subjectID, false);
    }

    @Override
    public void onSubjectShortClick(SubjectObject subject) {
        showItemsPopup(1, WeekCalendar.getMiddleTimeOfDay(displayedWeek.getTimeInMillis()), subject);
    }

    /**
     * Adding 7 keeps the left side non-negative: weekday 1 with first day 2 gives (1 - 2 + 7) % 7
     * = 6.
     */
    @Override
    public void onDayClick() {
        // clickedDay must be set before the popup opens. It counts from the first day of the week,
        // as in the week view.
        clickedDay = (WeekCalendar.getDayOfWeekFromTime(displayedWeek.getTimeInMillis()) - settings_firstDayOfWeek + 7) % 7;
        showItemsPopup(3, WeekCalendar.getMiddleTimeOfDay(displayedWeek.getTimeInMillis()),
                null);
    }

    /**
     * Builds one DayViewFragment per page for the midday of that page's day. The display settings
     * are captured at construction, so changing them requires a new adapter, as initViewPager
     * creates.
     */
    public static class DayViewPagerAdapter extends FragmentStatePagerAdapter {

        Context context;
        int firstDayOfWeek;
        boolean is24HoursView;
        boolean weekInversed;
        int selectedDesign;

        /**
         * Set by stopDrawing and cleared by continueDrawing; while true, getItem returns empty
         * fragments.
         */
        boolean blockDrawing = false;

        public DayViewPagerAdapter(Context context, FragmentManager fm, int firstDayOfWeek, boolean is24HoursView,
                boolean weekInversed, int selectedDesign) {
            super(fm);
            this.context = context;
            this.firstDayOfWeek = firstDayOfWeek;
            this.is24HoursView = is24HoursView;
            this.weekInversed = weekInversed;
            this.selectedDesign = selectedDesign;
        }

        @Override
        public int getCount() {
            return LOOPS_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            return blockDrawing ? new Fragment() : DayViewFragment.newInstance(
                    WeekCalendar.getMiddleTimeOfDay(getTimeFromPagerPosition(position)), firstDayOfWeek, is24HoursView,
                    weekInversed, selectedDesign);
        }

        public void stopDrawing() {
            blockDrawing = true;
        }

        public void continueDrawing() {
            blockDrawing = false;
        }
    }
}
