/*
 * Shows the timetable one week per page in a ViewPager of LOOPS_COUNT pages, where page
 * LOOPS_COUNT_START is the current week and each page step is one week. onSizeChanged stores the
 * container size and calls redrawViewPager, which builds the adapter and its WeekViewLoader cache
 * once the size is non-zero. A 60-second Timer posts Timer_Tick to the UI thread, which redraws
 * the pages and the date bar, so a day rollover rebuilds the pager. Taps reach performClickEvent
 * through a gesture detector and either open item popups or start NewSubject prefilled with a day
 * and a rounded start time. Lifecycle callbacks stop and restart the timer, run the premium check
 * and ads, and reload settings after child activities return.
 */
package com.selteren.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.selteren.R;
import com.selteren.TimeTablePlusPlus;
import com.selteren.billing.PremiumChecker;
import com.selteren.events.NewSubject;
import com.selteren.events.SubjectOnCanvas;
import com.selteren.events.TimeIntervalItem;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DatePickerDialogAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.WidgetUpdateTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WeekView extends TimetableViewsActivity implements ViewSizeListenerView.OnSizeChangedListener, PopupItems.PopupListener, PremiumChecker.PremiumCheckListener {
    protected static final String TAG = "* WeekView *";


    /** Redraws the pager and refreshes the date bar on the UI thread */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
            if (mAdapter != null) {
                redrawViewPager(false);
                updateDate(displayedWeek);
            }
        }
    };

    /**
     * Null until toggleAds finds the banner in portrait, and set back to null whenever the banner
     * is destroyed for premium or landscape.
     */
    private AdView adView;
    /**
     * Zero until the first onSizeChanged. redrawViewPager returns early while width times height
     * is 0, so nothing is built before layout.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Week cache shared with the adapter. initViewPager replaces it on every rebuild, so
     * getDisplayedWeekViewWeek needs at least one rebuild first.
     */
    private WeekViewLoader weekViewLoader;
    private ViewSizeListenerView viewPagerContainer;
    private ViewPager mPager;
    private ImageView iv;
    private PopupWindow nyan;
    private int dayViewDayToDisplay = 0;
    private Timer myTimer;
    /**
     * Long.MIN_VALUE means no redraw has happened yet. Otherwise it holds the midday time of the
     * day of the last redraw, and a different midday forces a rebuild.
     */
    private long timeOfLastUpdate = Long.MIN_VALUE;
    private WeekViewPagerAdapter mAdapter;

    /**
     * -1 until DayView has been opened once. After that it holds the time DayView returned, so
     * reopening DayView lands on the same day.
     */
    private long dayViewTimeBackup = -1;

    /**
     * Makes the last-page popup a one-time event for this activity instance.
     */
    private boolean nyanAlreadyActivated = false;
    /**
     * Set when the app starts offline and premium has never been checked. onResume runs the check
     * on the first resume while online and then clears this flag.
     */
    private boolean checkForPremiumWhenOnline = false;


    /**
     * Total page count. With the current week at 990, the pager reaches 990 weeks back and 1979
     * weeks forward (2970 - 990 - 1).
     */
    public static final int LOOPS_COUNT = 2970;
    public static final int LOOPS_COUNT_START = 990;


    static final int NUM_ITEMS = 3;


    @Override
    protected void addSubject() {
        //Add a Subject
        Intent iNewSubject = new Intent(this, NewSubject.class);
        startActivityForResult(iNewSubject, CLASS_NEW_SUBJECT);
    }

    /**
     * Adds whole weeks to today's midday, so the result is today's weekday inside the target week.
     * Example: position 992 gives today's midday plus 2 × 7 days, and 988 gives two weeks earlier.
     */
    public static final long getTimeFromPagerPosition(int position) {
        return WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis())+(position-LOOPS_COUNT_START)*Constants.MILLISEC_PER_DAY*7L;
    }

    /**
     * Inverse of getTimeFromPagerPosition, measured between week middles. The week difference is
     * divided by 6.048E08 ms (one week) and rounded, so a gap that is not an exact multiple of a
     * week still maps to the nearest page. Example: a target three weeks earlier gives 990 - 3 =
     * 987.
     */
    public static final int getPagerPositionFromTime(long targetWeekMiddleTime, int firstDayOfWeek) {
        WeekCalendar weekCalendar = new WeekCalendar();
        long currentWeekMiddleTime = weekCalendar.getWeekMiddleTimeInMillis(firstDayOfWeek);
        return (int) (LOOPS_COUNT_START+Math.round((double)(targetWeekMiddleTime-currentWeekMiddleTime)/6.048E08));
    }

    public WeekCalendar getDisplayedWeek() {
        return displayedWeek;
    }

    private void jumpToCurrentWeek() {
        // When the current week is already showing, the container flashes so the tap has a visible
        // effect. Otherwise the pager scrolls, and onPageSelected updates displayedWeek.
        if (mPager.getCurrentItem() == LOOPS_COUNT_START) {
            playFlashAnimation();
        }else{
            mPager.setCurrentItem(LOOPS_COUNT_START, true);
        }
    }

    private void jumpToDate(long time, boolean animations) {
        WeekCalendar targetWeek = new WeekCalendar(time);
        long targetMiddleTime = targetWeek.getWeekMiddleTimeInMillis(settings_firstDayOfWeek);
        int loopTarget = getPagerPositionFromTime(targetMiddleTime, settings_firstDayOfWeek);
        // Dates beyond the pager's range are clamped to its first or last page instead of giving
        // an invalid item index.
        if (loopTarget > LOOPS_COUNT-1) loopTarget = LOOPS_COUNT-1;
        if (loopTarget < 0) loopTarget = 0;
        // The flash plays only for taps that ask for animation and hit the week already shown.
        // Changing the page goes through onPageSelected, which updates the date bar.
        if (mPager.getCurrentItem() == loopTarget && animations) {
            playFlashAnimation();
        }
        if (mPager.getCurrentItem() != loopTarget) {
            mPager.setCurrentItem(loopTarget, true);
        }
    }

    private void onWeekSelected(int position) {
        //convert position in week
        displayedWeek.setTime(getTimeFromPagerPosition(position));
        updateDate(displayedWeek);
        weekViewLoader.cleanCacheIfTooLarge(displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek));

        // Reaching the last page shows the one-time popup from toggleNyan.
        if (position == LOOPS_COUNT-1) {
            toggleNyan(true);
        }
    }

    @Override
    protected void changeView() {
        Intent iDayView = new Intent(this, DayView.class);
        // The first switch uses the current time. Later switches reuse the time DayView returned
        // through onActivityResult.
        if (dayViewTimeBackup == -1) {
            dayViewTimeBackup = System.currentTimeMillis();
        }
        iDayView.putExtra("EXTRA_TIME", dayViewTimeBackup);
        startActivityForResult(iDayView, CLASS_DAYVIEW);

        // Turns off the activity transition animation for this switch.
        overridePendingTransition(0, 0);
    }

    /**
     * Fades the pager container as visual feedback when the requested week is already displayed.
     */
    private void playFlashAnimation() {
        viewPagerContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        viewPagerContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    }

    @Override
    public boolean performClickEvent(MotionEvent event, boolean longClick) {
        float currentX = event.getX();
        float currentY = event.getY();

        // Points at or above the vertical day position count as the day-header row. A day click
        // there opens popup type 3 for the middle of that day, but only when no popup or popup
        // background layer is already open.
        if (currentY <= getDisplayedWeekViewWeek().getVerticalDayPostion(this)) {
            if ((popupBackgroundLayer == null) && popupWindow == null) {
                //CLICK ON A DAY
                int clickedDay = getDisplayedWeekViewWeek().getTouchableAreas(this).getDayOfArea(currentX, currentY);

                if (clickedDay >= 0) {
                    this.clickedDay = clickedDay;
                    showItemsPopup(3, displayedWeek.getMiddleOfDay(clickedDay, settings_firstDayOfWeek), null);
                    return true;
                }
            }
            return false;
        } else {

            boolean noSubjectFound = true;

            // Searches every day's laid-out subjects for one whose rectangle contains the touch
            // point, with edges inclusive. A short click opens popup type 1 for that subject's
            // date in the displayed week.
            List<ArrayList<SubjectOnCanvas>> dayList = getDisplayedWeekViewWeek().getDayList(this);
            for (ArrayList<SubjectOnCanvas> l : dayList) {
                if (!l.isEmpty()) {
                    for (SubjectOnCanvas se : l) {
                        if ((se.getY1() <= currentY) && (se.getY2() >= currentY) && (se.getX1() <= currentX) && (se.getX2() >= currentX)) {
                            noSubjectFound = false;
                            if (longClick) {
                                // This break leaves only the inner loop. Because noSubjectFound is
                                // already false, the method then falls through to return false.
                                startAppointmentSelectionDialog(se.getSubject().getID(), false);
                                break;
                            } else {
                                showItemsPopup(1, DateFormatUtils.getTimeFromDay(displayedWeek.getWeekStartTimeInMillis(settings_firstDayOfWeek), se.getSubject().getDayId(), settings_firstDayOfWeek), se.getSubject());
                                return true;
                            }
                        }
                    }
                }
            }
            // A short click on empty grid space opens popup type 2. A long click there starts a
            // new subject at the touched time.
            if (noSubjectFound && !longClick) {
                showItemsPopup(2, -1, null);
                return true;
            } else if (noSubjectFound && longClick) {
                //ADDITION
                Intent intent = new Intent(this, NewSubject.class);
                int clickedHours = getDisplayedWeekViewWeek().getClickedHours(this, currentY);
                int clickedMinutes = getDisplayedWeekViewWeek().getClickedMinutes(this, currentY);

                //Round to the nearest 10 minutes
                int CONST_MULTIPLIER = (clickedHours * 60) + clickedMinutes;
                // Rounds the touched time to the nearest 10 minutes and caps it at 23:50, so the
                // hour never reaches 24. Example: 9:47 is 587 minutes, which rounds to 590, giving
                // 9:50. For 23:57, 1437 rounds to 1440 and is capped to 1430, giving 23:50.
                CONST_MULTIPLIER = Math.min((int) Math.round(CONST_MULTIPLIER / 10.0f) * 10, 24 * 60 - 10);
                clickedMinutes = CONST_MULTIPLIER % 60;
                clickedHours = CONST_MULTIPLIER / 60;

                // Encodes the time as hours × 100 + minutes, so 9:50 becomes 950. Because minutes
                // stay below 60, these numbers compare in the same order as the times themselves.
                int clickedTimeValue = clickedHours * 100 + clickedMinutes;
                // Picks the day column whose horizontal span strictly contains the touch x. If no
                // column matches, EXTRA_DAY and EXTRA_TIME are left out.
                for (int dayPosition = 0; dayPosition < 7; dayPosition++) {
                    int day = dayOfWeekFromDayIndex(dayPosition);
                    if ((getDisplayedWeekViewWeek().getTouchableAreas(this).getDayArea(dayPosition) != null) && ((currentX > getDisplayedWeekViewWeek().getTouchableAreas(this).getDayArea(dayPosition).left) && (currentX < getDisplayedWeekViewWeek().getTouchableAreas(this).getDayArea(dayPosition).right))) {
                        intent.putExtra("EXTRA_DAY", day);
                        intent.putExtra("EXTRA_TIME", displayedWeek.getMiddleOfDay(dayPosition, settings_firstDayOfWeek));
                        break;
                    }
                }
                intent.putExtra("EXTRA_STARTHOURS", clickedHours);
                intent.putExtra("EXTRA_STARTMINUTES", clickedMinutes);
                // The default length is one hour. For a start in hour 23, the end is pinned to
                // 23:59 so it stays on the same day.
                if (clickedHours == 23) {
                    intent.putExtra("EXTRA_ENDHOURS", 23);
                    intent.putExtra("EXTRA_ENDMINUTES", 59);
                } else {
                    intent.putExtra("EXTRA_ENDHOURS", clickedHours + 1);
                    intent.putExtra("EXTRA_ENDMINUTES", clickedMinutes);
                }

                // If the rounded time falls inside a stored time interval, with both ends
                // inclusive, that interval's bounds replace the default times. Only the first
                // matching row is used. Example: an interval from 8:00 to 8:45 spans 800 to 845,
                // so a click rounded to 8:30 (830) takes that slot.
                DbAdapter mDb = new DbAdapter(this);
                mDb.open();
                Cursor mCursor = mDb.fetchAllTimeIntervals();
                if ((mCursor != null) && (mCursor.moveToFirst())) {
                    while (mCursor != null) {
                        TimeIntervalItem ti = new TimeIntervalItem(mCursor.getInt(mCursor.getColumnIndex("tistarthours")), mCursor.getInt(mCursor.getColumnIndex("tistartminutes")), mCursor.getInt(mCursor.getColumnIndex("tiendhours")), mCursor.getInt(mCursor.getColumnIndex("tiendminutes")));
                        int startIntervalTimeValue = ti.getStartHours() * 100 + ti.getStartMinutes();
                        int endIntervalTimeValue = ti.getEndHours() * 100 + ti.getEndMinutes();
                        if ((clickedTimeValue >= startIntervalTimeValue) && (clickedTimeValue <= endIntervalTimeValue)) {
                            intent.putExtra("EXTRA_STARTHOURS", ti.getStartHours());
                            intent.putExtra("EXTRA_STARTMINUTES", ti.getStartMinutes());
                            intent.putExtra("EXTRA_ENDHOURS", ti.getEndHours());
                            intent.putExtra("EXTRA_ENDMINUTES", ti.getEndMinutes());
                            break;
                        }
                        // Ends the scan after the last row. The loop otherwise exits only through
                        // the break on a match.
                        if (!mCursor.moveToNext()) {
                            break;
                        }
                    }
                }
                mCursor.close();
                mDb.close();
                startActivityForResult(intent, CLASS_NEW_SUBJECT);
                return true;
            }
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Held until initViewPager, which runs only after the view size is known, so a
            // restored activity reopens on its saved week.
            savedPagerPosition = savedInstanceState.getInt(STATE_KEY_CURRENT_POSITION);
        }

        setContentView(R.layout.activity_weekview);

        // The holiday skipper is set up with the first day of the week, before any week is laid
        // out.
        if (settings_skipHolidayWeeks) ((TimeTablePlusPlus) getApplicationContext()).initHolidaySkipper(settings_firstDayOfWeek);

        initializeDrawer();

        //Pager
        mPager = (ViewPager)findViewById(R.id.pager);
        viewPagerContainer = (ViewSizeListenerView) findViewById(R.id.flippercontainer);
        viewPagerContainer.setOnSizeChangedListener(this);

        iv = (ImageView) findViewById(R.id.mainBackgroundPictureT);

        LinearLayout dateLeft = (LinearLayout) findViewById(R.id.drawviewdateleft);
        dateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps one week from the middle of the displayed week, so the target time falls
                // well inside the neighbouring week.
                jumpToDate(displayedWeek.getWeekMiddleTimeInMillis(settings_firstDayOfWeek) - Constants.MILLISEC_PER_WEEK, true);
            }
        });

        LinearLayout dateRight = (LinearLayout) findViewById(R.id.drawviewdateright);
        dateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToDate(displayedWeek.getWeekMiddleTimeInMillis(settings_firstDayOfWeek) + Constants.MILLISEC_PER_WEEK, true);
            }
        });

        LinearLayout dateContainer = (LinearLayout) findViewById(R.id.weekviewdatecontainer);
        dateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpToCurrentWeek();
            }
        });
        dateContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showDatePicker();
                return true;
            }
        });

        dayViewDayToDisplay = DateFormatUtils.getDayOfWeek(Calendar.getInstance());

        loadSettings();
        afterLoadSettings();
        updateTimetableLabel();

        startAdsIfNotPremium();

        updateBackground();

        startTimer();

        // The extra is removed before the switch, so a later check of this intent does not jump to
        // DayView again.
        if (settings_startWithDayview || getIntent().hasExtra("EXTRA_JUMP_TO_DAYVIEW")) {
            getIntent().removeExtra("EXTRA_JUMP_TO_DAYVIEW");
            changeView();
        }

        if (getIntent().hasExtra("EXTRA_TIMETABLE_ID")) {
            int timetableToActivate = getIntent().getIntExtra(("EXTRA_TIMETABLE_ID"), -1);
            // Removing the extra means the timetable is activated only once for this intent.
            getIntent().removeExtra("EXTRA_TIMETABLE_ID");
            onTimetableSelected(timetableToActivate);
        }

    }

    private void showDatePicker() {
        // The picked date is turned into the middle of its week, using the configured first day,
        // and passed to jumpToDate with the flash enabled.
        DatePickerDialogAdapter.OnDateSetListenerAdapter onDateSetListenerAdapter = new DatePickerDialogAdapter.OnDateSetListenerAdapter() {
            @Override
            public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, monthOfYear, dayOfMonth);
                WeekCalendar weekCalendar = new WeekCalendar(calendar.getTimeInMillis());
                jumpToDate(weekCalendar.getWeekMiddleTimeInMillis(settings_firstDayOfWeek), true);
            }
        };
        DatePickerDialogAdapter datePickerDialog = new DatePickerDialogAdapter(this, onDateSetListenerAdapter, settings_selectedDesign == DesignConstants.DESIGN_ID_DARK);
        datePickerDialog.show(this);
    }


    private void startAdsIfNotPremium() {
        //start ads
        if (!settings_premium) {
            startAds();
        }

        // When offline, the check is put off until onResume, and only if premium was never checked
        // before and is not already set.
        if (GeneralUtils.isOnline(this)) {
            new PremiumChecker(this, this);
        } else {
            if (!settings_checkedForPremium && !settings_premium)
                checkForPremiumWhenOnline = true;
        }
    }

    @Override
    public void onPremiumChecked(boolean premium) {
        // Records that a check completed, whatever its result. commit() writes the preference
        // synchronously.
        settings_checkedForPremium = true;
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor spe = settings.edit();
        spe.putBoolean("KEY_CHECKED_FOR_PREMIUM", true);
        spe.commit();

        // Only an upgrade to premium removes the banner. A change to non-premium is saved below
        // but does not start ads here.
        if (!settings_premium && premium) disableAds();

        if (settings_premium != premium) {
            savePremiumSetting(premium);
        }
    }

    private void disableAds() {
        if (adView != null) {
            adView.setEnabled(false);
            adView.setVisibility(View.GONE);
            adView.destroy();
            adView = null;
        }
    }

    /**
     * Keeps the in-memory flag and the "prefs" value KEY_PREMIUM in step.
     */
    void savePremiumSetting(boolean premium) {
        settings_premium = premium;
        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor spe = settings.edit();
        spe.putBoolean("KEY_PREMIUM", premium);
        spe.commit();
    }

    private void startAds() {
        if (settings_showAds && !settings_premium && settings_showAdsMagazin) {
            toggleAds();
        }
    }

    /**
     * The first run has no delay, so the date bar refreshes right away. Each later run comes 60000
     * ms after the previous one.
     */
    private void startTimer() {
        //set a new Timer
        myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override public void run() {
                TimerMethod();
            }}, 0, 60000); //triggers every 60 seconds
    }


    // called by the Timer and starts the requested Method
    private void TimerMethod() {
        // TimerTask runs on the Timer's own thread, so view work is handed to the UI thread here.
        runOnUiThread(Timer_Tick);
    }
    

    private void afterLoadSettings() {

    }

    /**
     * Styles the date bar and background using arrays indexed by settings_selectedDesign, so that
     * value must be a valid index into each DesignConstants array.
     */
    private void updateBackground() {
        TextView txtTime = (TextView) findViewById(R.id.weekviewdate);
        txtTime.setTextColor(settings_textColor);

        ((TextView)findViewById(R.id.week_label)).setTextColor(settings_textColor);
        ((TextView)findViewById(R.id.countdown_label)).setTextColor(settings_textColor);

        findViewById(R.id.divider_left).setBackgroundColor(DesignConstants.DESIGN_COLOR_DATE_DIVIDER[settings_selectedDesign]);
        findViewById(R.id.divider_right).setBackgroundColor(DesignConstants.DESIGN_COLOR_DATE_DIVIDER[settings_selectedDesign]);

        LinearLayout backgroundColor = (LinearLayout) findViewById(R.id.backgroundColor);
        // Pattern designs put the drawable on the layout background. Other designs show it in the
        // image view. With no drawable, only the design's wall color is shown.
        if (backgroundDrawable != null) {
            if (DesignConstants.DESIGN_PATTERN[settings_selectedDesign]) {
                //with pattern
                iv.setImageDrawable(null);
                backgroundColor.setBackgroundDrawable(backgroundDrawable);
            } else {
                //with one color background
                iv.setImageDrawable(backgroundDrawable);
                backgroundColor.setBackgroundDrawable(null);
            }
        } else {
            //without background
            iv.setImageDrawable(null);
            backgroundColor.setBackgroundDrawable(null);
            iv.setBackgroundColor(DesignConstants.DESIGN_WALL_BACKGROUND_COLOR[settings_selectedDesign]);
        }
        ImageView leftArrow = (ImageView) findViewById(R.id.weekview_arrow_left);
        leftArrow.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign], PorterDuff.Mode.MULTIPLY);

        ImageView rightArrow = (ImageView) findViewById(R.id.weekview_arrow_right);
        rightArrow.setColorFilter(DesignConstants.DESIGN_COLOR_DATE_ARROW[settings_selectedDesign], PorterDuff.Mode.MULTIPLY);

        RelativeLayout dateBarBackground = (RelativeLayout) findViewById(R.id.weekviewdatebar);
        // The date bar gets the design's DATEBAR drawable when the design's HEADING entry is not
        // -1. Otherwise the date bar has no background.
        if (DesignConstants.DESIGN_DRAWABLE_HEADING[settings_selectedDesign] != -1) {
            dateBarBackground.setBackgroundResource(DesignConstants.DESIGN_DRAWABLE_DATEBAR[settings_selectedDesign]);
        } else {
            dateBarBackground.setBackgroundDrawable(null);
        }


        //place the date bar above the ad banner
        if (settings_selectedDesign == DesignConstants.DESIGN_ID_DESK) {
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.setMargins(0, 0, 0, 0);
            relativeParams.addRule(RelativeLayout.ABOVE, R.id.weekviewadv);

            LinearLayout datebar = (LinearLayout) findViewById(R.id.weekviewdatebar_container);
            datebar.setLayoutParams(relativeParams);
        }

    }

    private WeekViewWeek getDisplayedWeekViewWeek() {
        // Looks up the displayed week through the loader at the current view size, so all
        // hit-testing uses the page layout for that size.
        return weekViewLoader.getWeekView(this, displayedWeek, viewWidth, viewHeight, settings_firstDayOfWeek);
    }

    @Override
    protected void updateAfterDeletionOrCancellation() {
        // The widget refresh is put off until onStop. The pager is redrawn in place, and mute and
        // notification state are recomputed.
        widgetUpdatePending = true;
        redrawViewPager(false);
        GeneralUtils.updateMute(this, settings_mute);
        GeneralUtils.updateNotifications(this);
    }

    private void updateDate(WeekCalendar weekToDisplay) {
        TextView txtTime = (TextView) findViewById(R.id.weekviewdate);
        txtTime.setTextColor(settings_textColor);

        long currentTime = System.currentTimeMillis();
        // The week start moves forward half a day and the week end moves back half a day, so both
        // times sit inside the displayed week before the day-by-day stepping below.
        WeekCalendar startCalendar = new WeekCalendar(weekToDisplay.getWeekStartCalendar(settings_firstDayOfWeek).getTimeInMillis());
        startCalendar.setTime(startCalendar.getTimeInMillis() + Constants.MILLISEC_PER_HALF_DAY);
        WeekCalendar endCalendar = new WeekCalendar(weekToDisplay.getWeekEndCalendar(settings_firstDayOfWeek).getTimeInMillis());
        endCalendar.setTime(endCalendar.getTimeInMillis() - Constants.MILLISEC_PER_HALF_DAY);

        boolean showingCurrentWeek = false;
        boolean showingLastWeek = false;
        boolean showingNextWeek = false;
        boolean showingFutureWeek = false;

        long weekStartTime = startCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek);
        long weekEndTime = startCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek);
        // Bold marks the current week and italic marks past weeks. Future weeks keep a normal
        // typeface and set showingFutureWeek for the label.
        if (currentTime >= weekStartTime && currentTime < weekEndTime ) {
            txtTime.setTypeface(null, Typeface.BOLD);
            showingCurrentWeek = true;
        } else {
            if (currentTime > weekEndTime) {
                txtTime.setTypeface(null, Typeface.ITALIC);
            } else {
                txtTime.setTypeface(null, Typeface.NORMAL);
                showingFutureWeek = true;
            }
            // Starting from the middle of the displayed week, it steps one week forward. If that
            // week contains now, the displayed week is last week. It then steps two weeks back,
            // and if that week contains now, the displayed week is next week.
            WeekCalendar checkWeekCalendar = new WeekCalendar((weekStartTime + weekEndTime) / 2);
            checkWeekCalendar.goWeekForward();
            if (currentTime >= checkWeekCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek) && currentTime < checkWeekCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek)) {
                showingLastWeek = true;
            }
            checkWeekCalendar.goWeekBackward();
            checkWeekCalendar.goWeekBackward();
            if (currentTime >= checkWeekCalendar.getWeekStartTimeInMillis(settings_firstDayOfWeek) && currentTime < checkWeekCalendar.getWeekEndTimeInMillis(settings_firstDayOfWeek)) {
                showingNextWeek = true;
            }
        }

        int i;
        // Moves the range start forward past hidden leading days, and the range end back past
        // hidden trailing days. The end loop stops before index 0, so it never moves more than six
        // days. Example: if only the last two column days are hidden, the end moves back two days.
        for (i = 0; i < 7; i++) {
            if (settings_daysVisible[dayOfWeekFromDayIndex(i)]) {
                break;
            }
            startCalendar.goDayForward();
        }
        for (i = 6; i > 0; i--) {
            if (settings_daysVisible[dayOfWeekFromDayIndex(i)]) {
                break;
            }
            endCalendar.goDayBackward();
        }

        txtTime.setText(Constants.DATEFORMAT_DD_MMM_YYYY.format(startCalendar.getCalendar().getTime()) + " - " + Constants.DATEFORMAT_DD_MMM_YYYY.format(endCalendar.getCalendar().getTime()));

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
            // Finds the week distance to today's week by dividing by one week and rounding.
            // Example: week middles 3 × 604,800,000 ms apart give 3, which replaces $NUMBER in the
            // string.
            int weekDifference = Math.round(Math.abs(currentMiddleTime-displayedMiddleTime)/ 6.048E08F);
            if (showingFutureWeek) {
                weekLabel = (getResources().getString(R.string.in_x_weeks));
            } else {
                weekLabel = (getResources().getString(R.string.x_weeks_ago));
            }
            weekLabel = weekLabel.replace("$NUMBER", ""+weekDifference);
        }
        if (settings_displayWeekNumber) {
            String weekNumber = (getResources().getString(R.string.week_number_short));
            // The week number comes from the Calendar's WEEK_OF_YEAR for the displayed week and is
            // placed before the relative label.
            weekNumber = weekNumber.replace("$NUMBER", ""+weekToDisplay.getCalendar().get(Calendar.WEEK_OF_YEAR));
            weekLabel = weekNumber+", "+weekLabel;
        }
        ((TextView)findViewById(R.id.week_label)).setText(weekLabel);

        TextView countdownView = ((TextView)findViewById(R.id.countdown_label));
        countdownView.setText(" ");

        // The countdown is shown only for the current week, and a value of 0 leaves it blank. The
        // value is split into hours and minutes. Example: 135 gives "-" plus pad(2) plus ":" plus
        // pad(15).
        if (showingCurrentWeek) {
            int timeToNextEvent = getDisplayedWeekViewWeek().getTimeToNextEvent(this);
            if (timeToNextEvent != 0) {
                String eventString = DateFormatUtils.pad(timeToNextEvent/60)+":"+DateFormatUtils.pad(timeToNextEvent%60);
                countdownView.setText("-"+eventString);
            }
        }
    }

    private int dayOfWeekFromDayIndex(int dayOfWeek) {
        // Turns a column index into a day-of-week index by offsetting from the first day, modulo
        // 7. Example: with first day 3, column 5 gives (3+5)%7 = 1.
        return (settings_firstDayOfWeek+dayOfWeek)%7;
    }

    private void toggleNyan(boolean enabled) {
        // Returns at once after the first call, so the overlay appears at most once per activity
        // instance.
        if (nyanAlreadyActivated) return;

        nyanAlreadyActivated = true;
        int width = findViewById(android.R.id.content).getRootView().getWidth();
        ImageView imgWheel = new ImageView(this);
        imgWheel.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        imgWheel.setBackgroundResource(R.drawable.xml_animation_nyan);
        imgWheel.setAdjustViewBounds(true);
        imgWheel.setScaleType(ImageView.ScaleType.FIT_START);
        AnimationDrawable frameAnimation = (AnimationDrawable) imgWheel.getBackground();
        frameAnimation.start();

        LinearLayout backgroundLayer = new LinearLayout(this);
        backgroundLayer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundLayer.setGravity(Gravity.CENTER);
        int padding = GeneralUtils.getViewPadding(this);
        // Adds right padding of twice the view padding to the centered layer when the padding is
        // positive.
        if (padding > 0) backgroundLayer.setPadding(0, 0, padding*2,0);//compensation for popup window
        backgroundLayer.addView(imgWheel);
        // A full-screen, non-focusable popup over the root view shows the frame animation.
        nyan = new PopupWindow(backgroundLayer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);

        nyan.setAnimationStyle(android.R.style.Animation_Toast);
        nyan.setOutsideTouchable(true);
        nyan.showAtLocation(findViewById(android.R.id.content).getRootView(), Gravity.CENTER, 0, 0);

        // The interval equals the total time, so onTick has nothing to do. onFinish dismisses the
        // overlay after 2500 ms.
        new CountDownTimer(2500, 2500) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (nyan != null) {
                    nyan.dismiss();
                    nyan = null;
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child that reports data changes schedules a widget refresh for the next onStop.
        if (resultCode == Constants.RESULT_DATA_CHANGED) {
            widgetUpdatePending = true;
        }

        int currentTimetablePosition = settings_currentDatabase;
        switch(requestCode){
            case(CLASS_NEW_SUBJECT)://NewSubject
                GeneralUtils.updateMute(this, settings_mute);
                GeneralUtils.updateNotifications(this);
                break;

            case(CLASS_DAYVIEW)://DayView
                // Keeps the day DayView was last showing, falling back to now when the extra is
                // missing.
                if (data != null) dayViewTimeBackup = data.getLongExtra("EXTRA_TIME", System.currentTimeMillis());
                loadSettings();
                updateTimetableLabel();
                GeneralUtils.updateMute(this, settings_mute);
                break;

            case(CLASS_TOOLS):
                widgetUpdatePending = true;
                loadSettings();
                updateTimetableLabel();
                GeneralUtils.updateMute(this, settings_mute);
                break;

            case(CLASS_SETTINGS):
                widgetUpdatePending = true;
                // Under a restart result, settings are not reloaded and the root body is hidden
                // instead.
                if (resultCode != Constants.RESULT_RESTART_APP) {
                    loadSettings();
                    updateTimetableLabel();
                } else {
                    findViewById(R.id.rootBody).setVisibility(View.GONE);
                }
                GeneralUtils.updateMute(this, settings_mute);
                break;

            case(CLASS_FREEDAYS):
                GeneralUtils.updateMute(this, settings_mute);
                break;

            case(CLASS_CANCELLATIONS):
                GeneralUtils.updateMute(this, settings_mute);
                break;

            case(CLASS_TIMETABLES):
                loadSettings();
                updateTimetableLabel();
                GeneralUtils.updateMute(this, settings_mute);
                break;

        }
        // Runs after every result, since any child activity may have changed holiday or first-day
        // settings.
        if (settings_skipHolidayWeeks) ((TimeTablePlusPlus) getApplicationContext()).initHolidaySkipper(settings_firstDayOfWeek);
    }


    @Override
    protected void onTimetableChanged() {
        widgetUpdatePending = true;
        loadSettings();
        if (settings_skipHolidayWeeks) ((TimeTablePlusPlus) getApplicationContext()).initHolidaySkipper(settings_firstDayOfWeek);
        updateTimetableLabel();

        // The timer is restarted only if it was running. Its first run has no delay, so the pager
        // and date bar refresh at once with the new timetable.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
            startTimer();
        }

        GeneralUtils.updateMute(this, settings_mute);
        GeneralUtils.updateNotifications(this);
    }


    @Override
    protected void onDestroy() {
        // The banner is released before the activity is torn down, and the timer is cancelled so
        // it stops posting ticks.
        if (adView != null) adView.destroy();
        super.onDestroy();

        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The timer does not run while the activity is hidden. onResume starts a new one.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }

        // Any number of changes since the last stop lead to a single widget update task.
        if (widgetUpdatePending) {
            new WidgetUpdateTask(getApplicationContext()).execute();
            widgetUpdatePending = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (adView != null) adView.resume();

        // Restarts the timer after onStop, and its first tick redraws right away.
        if (myTimer == null) startTimer();

        // Runs the premium check that startAdsIfNotPremium put off while offline, at most once.
        if ((checkForPremiumWhenOnline && GeneralUtils.isOnline(this))) {
            new PremiumChecker(this, this);
            checkForPremiumWhenOnline = false;
        }
    }

    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppRater.app_launched(this,
                getResources().getString(R.string.rate_app),
                getResources().getString(R.string.rate),
                getResources().getString(R.string.remind_me),
                getResources().getString(R.string.no_thanks));

    }

    private void toggleAds() {
        // Repeats the checks made in startAds, because onConfigurationChanged calls this method
        // directly.
        if (!((settings_showAds) && (settings_showAdsMagazin) && (!settings_premium))) {
            return;
        }

        switch (this.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // In portrait, ads load only when no crash time is recorded (-1) or the last one
                // is at least 604,800,000 ms (one week) old. Any Throwable during setup is
                // swallowed, so ad failures never reach the activity.
                if ((settings_crashTime == -1) || (System.currentTimeMillis()-settings_crashTime >= 604800000L)) {
                    try {
                        adView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);
                        if (adView != null) {
                            adView.setEnabled(true);

                            if (adView != null) {
                                adView.setEnabled(true);

                                // Create an ad request. Check logcat output for the hashed device ID to
                                // get test ads on a physical device. e.g.
                                // "Use AdRequest.Builder.addTestDevice("ABCDE0123") to get test ads on this device."
                                AdRequest adRequest = new AdRequest.Builder()
                                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                                        .addTestDevice("YOUR_TEST_DEVICE_ID")
                                        .build();

                                // Start loading the ad in the background.
                                if (adRequest != null) {

                                    // The banner becomes visible only once an ad has actually
                                    // loaded.
                                    adView.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdLoaded() {
                                            adView.setVisibility(View.VISIBLE);
                                        }
                                    });

                                    adView.loadAd(adRequest);
                                }
                            }


                        }
                    } catch (Throwable t) {
                        //nothing to do here
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // only for HC Tablets
                if (!(GeneralUtils.isHoneycombTablet(this))) {
                    if (adView != null) {
                        adView.setEnabled(false);
                        adView.setVisibility(View.GONE);
                        adView.destroy();
                        adView = null;
                    }
                }
                break;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The adapter and its fragments keep the size they were built with, so a new size always
        // needs a full rebuild.
        viewWidth = w;
        viewHeight = h;
        redrawViewPager(true);
    }

    private void redrawViewPager(boolean forceReinit) {


        // The day check runs before the size guard, so a day rollover is recorded even while the
        // size is still zero.
        if (timeOfLastUpdate == Long.MIN_VALUE) {
            timeOfLastUpdate = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
        } else {
            if (timeOfLastUpdate != WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis())) {
                timeOfLastUpdate = WeekCalendar.getMiddleTimeOfDay(System.currentTimeMillis());
                forceReinit = true;
            }
        }

        if (viewWidth*viewHeight == 0) {
            return;
        }

        // The first build opens on the current week. A one-time tick 250 ms later then redraws and
        // refreshes the date bar.
        if (mAdapter == null) {
            initViewPager(LOOPS_COUNT_START);

            if (myTimer != null) {
                myTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        TimerMethod();
                    }
                }, 250);
            }
        } else {
            // A rebuild keeps the page the user is on, although a saved instance position takes
            // priority inside initViewPager.
            if (forceReinit) {
                int currentItem = mPager.getCurrentItem();
                initViewPager(currentItem);

                if (myTimer != null) {
                    myTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            TimerMethod();
                        }
                    }, 250);
                }
            } else {
                // A light refresh clears the loader's cached weeks. getItemPosition returns
                // POSITION_NONE, so notifyDataSetChanged recreates every page. If that throws, the
                // method falls back to a full rebuild.
                weekViewLoader.invalidate();

                try {
                    mAdapter.notifyDataSetChanged();
                } catch (Throwable ignored) {
                    //retry
                    redrawViewPager(true);
                }
            }
        }
    }

    private static final String STATE_KEY_CURRENT_POSITION = "current_position";

    private int savedPagerPosition = -1;

    private void initViewPager(int startChild) {

        // A position restored from saved state replaces the requested start once and is then
        // cleared.
        if (savedPagerPosition != -1) {
            startChild = savedPagerPosition;
            savedPagerPosition = -1;
        }

        // A new loader means every week is rebuilt at the current size and first day of the week.
        weekViewLoader = new WeekViewLoader();

        mAdapter = new WeekViewPagerAdapter(this, getSupportFragmentManager(), weekViewLoader, viewWidth, viewHeight, settings_firstDayOfWeek);

        mAdapter.notifyDataSetChanged();
        // While the adapter is being attached, getItem returns empty fragments. Drawing is turned
        // back on before the first setCurrentItem.
        mAdapter.stopDrawing();

        mPager.removeAllViews();
        mPager = null;
        mPager = (ViewPager)findViewById(R.id.pager);

        // If attaching the adapter throws IllegalStateException, the whole app is restarted
        // instead of leaving the pager broken.
        try {
            mPager.setAdapter(mAdapter);
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            GeneralUtils.restartApp(getApplicationContext());
        }

        mAdapter.continueDrawing();

        mPager.setCurrentItem(startChild, false);

        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int newPosition)
            {
                onWeekSelected(newPosition);
            }
        });

        final GestureDetector tapGestureDetector = new GestureDetector(this, new TapGestureListener());

        // Touches are passed to the tap detector, and returning false leaves swiping to the pager.
        mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                tapGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // displayedWeek is taken from the pager's actual current item and used for the date bar.
        displayedWeek = new WeekCalendar(getTimeFromPagerPosition(mPager.getCurrentItem()));
        updateDate(displayedWeek);
    }


    /**
     * On changes in Viewport
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redraws before the base class handles the change, then updates the ads for the new
        // orientation.
        redrawViewPager(false);

        super.onConfigurationChanged(newConfig);

        toggleAds();
    }

    @Override
    public void performScrollEvent(boolean rtl) {
    }

    @Override
    public boolean performDoubleClickEvent() {
        // A double tap opens the same popup as a short tap on empty grid space.
        showItemsPopup(2, -1, null);
        return true;
    }

    @Override
    protected Class getClassType() {
        return WeekView.class;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves 0 when the pager was never found, and onCreate restores whatever was saved.
        int currentPosition = 0;
        if (mPager != null) {
            currentPosition = mPager.getCurrentItem();
        }
        outState.putInt(STATE_KEY_CURRENT_POSITION, currentPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds one fragment per week for the fixed LOOPS_COUNT pages. Size and first day of the week
     * are fixed when it is created, so a new adapter is needed when either changes. Because
     * POSITION_NONE is returned for every item, each notifyDataSetChanged discards all existing
     * fragments.
     */
    public static class WeekViewPagerAdapter extends FragmentStatePagerAdapter {

        Context context;
        boolean blockDrawing = false;
        WeekViewLoader weekViewLoader;
        int viewWidth;
        int viewHeigth;
        int firstDayOfWeek;

        public WeekViewPagerAdapter(Context context, FragmentManager fm, WeekViewLoader weekViewLoader, int viewWidth, int viewHeigth, int firstDayOfWeek) {
            super(fm);
            this.context = context;
            this.weekViewLoader = weekViewLoader;
            this.viewWidth = viewWidth;
            this.viewHeigth = viewHeigth;
            this.firstDayOfWeek = firstDayOfWeek;
        }

        @Override
        public int getItemPosition(Object object){
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return LOOPS_COUNT;
        }

        @Override
        public Fragment getItem(int position) {
            // While drawing is blocked, it returns a blank Fragment. Otherwise it returns the
            // loader's week view for the week this page stands for.
            return blockDrawing ? new Fragment() : weekViewLoader.getWeekView(context, new WeekCalendar(getTimeFromPagerPosition(position)), viewWidth, viewHeigth, firstDayOfWeek);
        }

        public void stopDrawing() {
            blockDrawing = true;
        }

        public void continueDrawing() {
            blockDrawing = false;
        }
    }

}
