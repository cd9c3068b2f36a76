/*
 * Runs the settings screen for a list widget. It takes the widget id from the launching intent and
 * calls finish when no id is present. onCreate wires radio buttons, checkboxes, a transparency
 * seek bar and two spinners so the choices affect each other: the week view hides the headline
 * box, the subjects view shows the timer box, and ticking the timer selects subjects. On the done
 * action, saveSettings writes the choices to the "prefs" SharedPreferences, an alarm broadcasts
 * "WIDGET_LIST_UPDATE" two seconds later, and the activity returns RESULT_OK with the widget id.
 */
package com.selteren.widgets;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

import java.util.Calendar;

public class WidgetListConfig extends TimetableActivity {
    /**
     * Each prefix is followed by the widget id, as in widget_design_42. These lowercase keys are
     * separate from the uppercase keys that WidgetConfig reads.
     */
    public final static String WIDGET_SUBJECTS_PREFIX = "widget_subjects_";
    public final static String WIDGET_EXERCISES_PREFIX = "widget_exercises_";
    public final static String WIDGET_EXAMS_PREFIX = "widget_exams_";
    public final static String WIDGET_TIMER_PREFIX = "widget_timer_";
    public final static String WIDGET_WEEK_PREFIX = "widget_week_";
    public final static String WIDGET_HEADLINE_PREFIX = "widget_headline_";
    public final static String WIDGET_TRANSPARENCY_PREFIX = "widget_transparency_";
    public final static String WIDGET_DESIGN_PREFIX = "widget_design_";
    public final static String WIDGET_FONTSIZE_PREFIX = "widget_fontsize_";

    /**
     * Holds the label text loaded from the layout, so each update can append a fresh percentage
     * instead of extending the previous one.
     */
    private String seekbarProgressTextString;
    private TextView seekbarProgressText;
    private SeekBar transparencySeekBar;
    private Spinner designSpinner;
    private Spinner fontsizeSpinner;
    private CheckBox cbHeadline;
    private CheckBox cbTimer;
    private RadioButton rbSubjects;
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        buildDesign(R.layout.widgetlistconfig, new int[]{2, 3});

        // The result is set to cancelled first, so any exit other than the done action reports a
        // cancel to the widget host.
        setResult(Activity.RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish only schedules the closing, so onCreate still runs to the end and the views below
        // are looked up either way.
        if(mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID){
            finish();
        }

        cbHeadline = (CheckBox) findViewById(R.id.cbHeadline);
        cbTimer = (CheckBox) findViewById(R.id.cbTimer);
        rbSubjects = (RadioButton) findViewById(R.id.rbSubjects);
        transparencySeekBar = (SeekBar) findViewById(R.id.transparencySeekBar);
        seekbarProgressText = (TextView) findViewById(R.id.seekBarProgressText);
        // The cast needs the label's text to be a String; that text becomes the prefix of every
        // percentage shown.
        seekbarProgressTextString = (String) seekbarProgressText.getText();
        designSpinner = (Spinner) findViewById(R.id.spinnerDesigns);
        fontsizeSpinner = (Spinner) findViewById(R.id.spinnerFontSize);

        RadioButton rb = (RadioButton) findViewById(R.id.rbExercisesAndExams);
        // The label of the combined option is built at runtime from two string resources joined by
        // " & ".
        rb.setText(getResources().getString(R.string.exercises) + " & " + getResources().getString(R.string.exams));

        // spinner designs
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.designs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final AdapterView.OnItemSelectedListener designListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The colouring of the shown item is wrapped in a catch-all, so a failure there,
                // such as a non-TextView at child 0, still lets the transparency preset below run.
                try{
                    if(parent != null && parent.getChildCount() > 0)
                        ((TextView)parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
                }catch (Throwable t){
                    t.printStackTrace();
                }
                // Design position 2 presets progress 10, which is shown as 50% and saved as
                // round(127.5) = 128. Every other design presets 20, which is shown as 100% and
                // saved as 255.
                if(position == 2) {
                    transparencySeekBar.setProgress(10); // 50% transparent
                } else {
                    transparencySeekBar.setProgress(20); // 100% opaque
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        designSpinner.setAdapter(adapter);
        // The inherited settings_selectedDesign must be a valid index into R.array.designs.
        designSpinner.setSelection(settings_selectedDesign);
        designSpinner.setOnItemSelectedListener(designListener);

        // spinner font size
        final AdapterView.OnItemSelectedListener fontListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try{
                    if(parent != null && parent.getChildCount() > 0)
                        ((TextView)parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
                }catch (Throwable t){
                    t.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        final ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter.createFromResource(this, R.array.fontsizes, android.R.layout.simple_spinner_item);
        fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontsizeSpinner.setAdapter(fontAdapter);
        fontsizeSpinner.setOnItemSelectedListener(fontListener);
        // Font size starts at position 1; saveSettings stores the spinner position, not the label
        // text.
        fontsizeSpinner.setSelection(1);

        // seek bars
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, including the design presets; for example,
                // progress 7 shows the prefix followed by "35%".
                updateTransparencySeekbarProgress(progress);
            }
        });
        // Only the label is set to 100% here; the bar's own progress is not changed by this call.
        updateTransparencySeekbarProgress(20);
        // The timer works only together with subjects, so ticking it checks the subjects radio,
        // whose listener keeps this box visible. Unticking it changes nothing else.
        cbTimer.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    activateSubjectsRadioButton();
                }
            }
        });

        ((RadioButton)findViewById(R.id.rbWeek)).setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onWeekCheckedChanged(isChecked);
            }
        });

        rbSubjects.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSubjectsCheckedChanged(isChecked);
            }
        });
    }

    /**
     * Each progress step stands for 5%, so progress 20 shows 100% and progress 10 shows 50%.
     */
    private void updateTransparencySeekbarProgress(int progress){
        seekbarProgressText.setText(seekbarProgressTextString + progress * 5 + "%");
    }

    /**
     * GONE also frees the checkbox's space. A hidden box keeps its checked state, and saveSettings
     * still stores that state.
     */
    private void onWeekCheckedChanged(boolean isChecked){
        if(isChecked){
            // disable headline checkbox
            cbHeadline.setVisibility(View.GONE);
        } else {
            // enable headline checkbox
            cbHeadline.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A ticked timer box hidden here is still saved as false, because saveSettings stores the
     * timer only while subjects is selected.
     */
    private void onSubjectsCheckedChanged(boolean isChecked){
        if(isChecked){
            // enable timer checkbox
            cbTimer.setVisibility(View.VISIBLE);
        } else {
            // disable timer checkbox
            cbTimer.setVisibility(View.GONE);
        }
    }

    /**
     * Checking the radio here fires onSubjectsCheckedChanged(true) through the listener attached
     * in onCreate.
     */
    private void activateSubjectsRadioButton(){
        ((RadioButton) findViewById(R.id.rbSubjects)).setChecked(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch(item.getItemId()){
            case R.id.action_done:
                saveSettings();

                // invoke updating widget after alarm
                Intent widgetUpdateIntent = new Intent("WIDGET_LIST_UPDATE");
                // Request code 0 and flags 0 give the same PendingIntent on every done action, and
                // AlarmManager.set replaces an earlier alarm that uses an equal PendingIntent.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(WidgetListConfig.this, 0, widgetUpdateIntent, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The alarm fires at wall-clock time now plus 2 seconds. RTC does not wake the
                // device, so while the device sleeps the broadcast waits until it wakes.
                calendar.add(Calendar.SECOND, 2);
                alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);

                retValue = true;
                // The widget host expects the widget id in the OK result before it keeps the
                // widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            // Leaving through home saves nothing and keeps the cancelled result set in onCreate.
            case android.R.id.home:
                retValue = true;
                finish();
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Turns the current state of the views into values stored under the lowercase prefixes plus
     * mAppWidgetId.
     */
    private void saveSettings(){
    	/*
    	 * get timetable settings and save them
    	 */
        final SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        // Subjects is saved true only while the timer is off, and the timer only while subjects is
        // selected, so at most one of the two is true. The combined option sets both exercises and
        // exams. Transparency is progress times 12.75, rounded, so 20 gives 255 and 10 gives 128.
        // Design and font size are stored as spinner positions.
        final SharedPreferences.Editor editor = settings.edit();

        // settings show subjects - true or false?
        editor.putBoolean(WIDGET_SUBJECTS_PREFIX + mAppWidgetId, ((RadioButton)findViewById(R.id.rbSubjects)).isChecked() && !cbTimer.isChecked());
        // settings show exercises - true or false?
        editor.putBoolean(WIDGET_EXERCISES_PREFIX + mAppWidgetId, ((RadioButton)findViewById(R.id.rbExercises)).isChecked() || ((RadioButton)findViewById(R.id.rbExercisesAndExams)).isChecked());
        // settings show exams - true or false?
        editor.putBoolean(WIDGET_EXAMS_PREFIX + mAppWidgetId, ((RadioButton)findViewById(R.id.rbExams)).isChecked() || ((RadioButton)findViewById(R.id.rbExercisesAndExams)).isChecked());
        // settings show timer - true or false?
        editor.putBoolean(WIDGET_TIMER_PREFIX + mAppWidgetId, cbTimer.isChecked() && ((RadioButton)findViewById(R.id.rbSubjects)).isChecked());
        // settings show current week number - true or false?
        editor.putBoolean(WIDGET_WEEK_PREFIX + mAppWidgetId, ((RadioButton)findViewById(R.id.rbWeek)).isChecked());
        // settings show headline above widget - true or false?
        editor.putBoolean(WIDGET_HEADLINE_PREFIX + mAppWidgetId, cbHeadline.isChecked());
        // settings of transparency of widget
        editor.putInt(WIDGET_TRANSPARENCY_PREFIX + mAppWidgetId, (int) Math.round(transparencySeekBar.getProgress() * 12.75));
        // settings for design
        editor.putInt(WIDGET_DESIGN_PREFIX + mAppWidgetId, designSpinner.getSelectedItemPosition());
        // settings for font size
        editor.putInt(WIDGET_FONTSIZE_PREFIX + mAppWidgetId, fontsizeSpinner.getSelectedItemPosition());

        // commit writes synchronously, so the values are stored before the update alarm is
        // scheduled.
        editor.commit();
    }
}
