/*
 * Configures a single multi-widget instance when the home screen host opens this activity with a
 * widget id. onCreate binds the views, fills spinners for widget type, design, font size and
 * timetable, and hooks listeners that recolour spinner text and recompute which containers and
 * default opacity apply. The selected positions of these spinners are shared state:
 * adjustVisibleViews, updateDefaultTransparencyByTheme and saveSettings all read them. When Done
 * is pressed, storage permissions are checked first. Then saveSettings writes a WidgetConfig to
 * the "prefs" SharedPreferences under the widget id, the widgets are refreshed now and again two
 * seconds later, and RESULT_OK is returned to the host.
 */
package com.selteren.widgets;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;

import java.util.List;

public class WidgetMultiConfig extends TimetableActivity {

    protected static final String TAG = "* WidgetMultiConfig *";

    public static final String WIDGET_DESIGN_PREFIX = "widget_design_";

    public static final String WIDGET_TRANSPARENCY_PREFIX = "widget_transparency_";

    public static final String WIDGET_WEEK_PREFIX = "widget_week_";

    public static final String WIDGET_FONTSIZE_PREFIX = "widget_fontsize_";

    public static final String WIDGET_SUBJECTS_PREFIX = "widget_subjects_";

    public static final String WIDGET_EXERCISES_PREFIX = "widget_exercises_";

    public static final String WIDGET_EXAMS_PREFIX = "widget_exams_";

    public static final String WIDGET_HEADLINE_PREFIX = "widget_headline_";

    public static final String WIDGET_TIMER_PREFIX = "widget_timer_";

    /**
     * Starts invalid and stays so when the launching intent carries no extras, which makes
     * onCreate finish the activity.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Spinner spinnerFontsize, spinnerDesign, spinnerSize, spinnerTimetable, spinnerContent, spinnerWidgetType;
    private SeekBar seekbarOpacity;
    private CheckBox cbTimer, cbHeadline, cbTimetableName;
    private EditText etWidth, etHeight;
    private LinearLayout containerGeneral, containerWidgetContent, containerWidgetSize, containerDimensions;
    private RelativeLayout containerHeadline, containerTimer;

    private TextView tvSeekbarProgress;
    private String seekbarProgressTextString;

    /**
     * Starts from the defaults, and only saveSettings copies the user's choices into it.
     */
    private WidgetConfig widgetConfig;

    /**
     * Kept in the same order as the timetable spinner's entries, so saveSettings can map a spinner
     * position straight to a list element and its database id.
     */
    private List<TimetableObject> listOfTimetables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildDesign(R.layout.widget_multi_config, new int[]{2, 3});
        // Set before anything else so that leaving by back, the home button or an early finish
        // reports cancellation to the host; only onDone replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() only schedules closing, so the setup below still runs even when no usable
        // widget id arrived.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        widgetConfig = WidgetConfig.getDefaultWidgetConfig();
        cbHeadline = (CheckBox) findViewById(R.id.cb_headline);
        cbTimer = (CheckBox) findViewById(R.id.cb_timer);
        cbTimetableName = (CheckBox) findViewById(R.id.cb_timetable_name);
        seekbarOpacity = (SeekBar) findViewById(R.id.transparencySeekBar);
        tvSeekbarProgress = (TextView) findViewById(R.id.seekBarProgressText);

        etWidth = (EditText) findViewById(R.id.et_width);
        etHeight = (EditText) findViewById(R.id.et_height);

        spinnerDesign = (Spinner) findViewById(R.id.spinnerDesigns);
        spinnerFontsize = (Spinner) findViewById(R.id.spinnerFontSize);
        spinnerWidgetType = (Spinner) findViewById(R.id.spinner_widget_type);
        spinnerTimetable = (Spinner) findViewById(R.id.spinner_timetables);
        spinnerContent = (Spinner) findViewById(R.id.spinner_content);
        spinnerSize = (Spinner) findViewById(R.id.spinner_size);

        containerGeneral = (LinearLayout) findViewById(R.id.container_general);
        containerWidgetContent = (LinearLayout) findViewById(R.id.container_widget_content);
        containerWidgetSize = (LinearLayout) findViewById(R.id.container_widget_size);
        containerDimensions = (LinearLayout) findViewById(R.id.container_dimensions);
        containerHeadline = (RelativeLayout) findViewById(R.id.container_headline);
        containerTimer = (RelativeLayout) findViewById(R.id.container_timer);

        // Create string from resources for progress bar TextView (for opacity)
        seekbarProgressTextString = (String) tvSeekbarProgress.getText();

        ((TextView) findViewById(R.id.tv_width)).setText(((TextView) findViewById(R.id.tv_width)).getText() + " (PX)");
        ((TextView) findViewById(R.id.tv_height)).setText(((TextView) findViewById(R.id.tv_height)).getText() + " (PX)");


        // No spinner has an adapter yet, so the widget type spinner reports position -1, which
        // becomes -2 after the minus one and falls into the default case that hides every
        // container.
        adjustVisibleViews();

        // Set initial values
        cbTimer.setChecked(widgetConfig.isDisplayTimer());
        cbHeadline.setChecked(widgetConfig.isDisplayHeadline());
        // settings_displayTimetableName is not declared in this class and is read from the
        // inherited activity state.
        cbTimetableName.setChecked(settings_displayTimetableName);

        // ---- Set widget type ----
        String[] widgetTypes = new String[] {
                getResources().getString(R.string.choose),
                getResources().getString(R.string.week),
                getResources().getString(R.string.subjects),
                getResources().getString(R.string.exercises),
                getResources().getString(R.string.exams),
                getResources().getString(R.string.exercises) + " & " + getResources().getString(R.string.exams)
        };


        // Position 0 is the "choose" placeholder, and positions 1 to 5 become widget type codes 0
        // to 4 wherever one is subtracted.
        ArrayAdapter<String> widgetTypesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, widgetTypes);
        widgetTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerWidgetType.setAdapter(widgetTypesAdapter);
        spinnerWidgetType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int periodPosition, long id) {
                // Child 0 is the view showing the current choice and may not exist before layout,
                // so any throwable is caught and only printed.
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(
                            GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
                    );
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // A type change can show or hide containers and also resets the slider to that
                // type's default, which replaces any opacity the user had set.
                adjustVisibleViews();
                updateDefaultTransparencyByTheme();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        // ---- Set design ----
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.designs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The text colour is taken from the inherited settings_selectedDesign, not from the
        // position chosen here.
        AdapterView.OnItemSelectedListener designListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(
                            GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
                    );
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                // The week type's default opacity depends on whether design 2 is chosen, so a
                // design change recomputes it.
                updateDefaultTransparencyByTheme();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        spinnerDesign.setAdapter(adapter);
        spinnerDesign.setOnItemSelectedListener(designListener);


        // ---- Set content ----
        spinnerContent.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(
                            GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
                    );
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Chooses the design from the inherited current design index, which must be a valid
        // position in the designs array.
        spinnerDesign.setSelection(settings_selectedDesign);


        // ---- Set widget size ----
        spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(
                            GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
                    );
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                adjustVisibleViews();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });


        // ---- Set font size ----
        AdapterView.OnItemSelectedListener fontListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    ((TextView) parent.getChildAt(0)).setTextColor(
                            GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
                    );
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        adapter = ArrayAdapter.createFromResource(this, R.array.fontsizes, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFontsize.setAdapter(adapter);
        spinnerFontsize.setOnItemSelectedListener(fontListener);
        // Preselects the second font size entry.
        spinnerFontsize.setSelection(1);


        // ---- Set up seekbar ----
        seekbarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for both user drags and programmatic setProgress calls, so the label always
                // matches the bar.
                updateTransparencySeekbarProgress(progress);
            }
        });

        // Only the label is initialised here (13 reads "65%"); the bar itself is set by the final
        // call in onCreate.
        updateTransparencySeekbarProgress(13);


        // ---- Set up timetable spinner ----
        DbAdapter readableDataBase = new DbAdapter(this);
        // The database is opened only long enough to read the timetables and is closed before the
        // spinner is built.
        readableDataBase.openReadable();

        listOfTimetables = readableDataBase.getListOfTimetables();
        readableDataBase.close();

        String[] listOfTimetableNames = new String[listOfTimetables.size()];
        // Stays 0 when no timetable id matches the inherited settings_currentDatabase, so the
        // first timetable is preselected.
        int activeTimetableIndex = 0;
        for (int i = 0; i < listOfTimetables.size(); i++) {
            listOfTimetableNames[i] = listOfTimetables.get(i).getName();
            if (listOfTimetables.get(i).getID() == settings_currentDatabase) {
                activeTimetableIndex = i;
            }
        }

        spinnerTimetable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Unlike the other listeners, this one checks for a child view before
                    // recolouring instead of relying only on the catch.
                    if (parent != null && parent.getChildCount() > 0) {
                        ((TextView) parent.getChildAt(0)).setTextColor(
                                GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign])
                        );
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        ArrayAdapter<CharSequence> timetableAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listOfTimetableNames);
        timetableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTimetable.setAdapter(timetableAdapter);
        spinnerTimetable.setSelection(activeTimetableIndex);

        // At this point the type spinner is on the placeholder, so the general default of 13
        // applies to both the bar and the label.
        updateDefaultTransparencyByTheme();
    }

    /**
     * Update the default transparency for some layouts
     */
    private void updateDefaultTransparencyByTheme() {
        // Converts the spinner position to a type code, so 0 means week and the placeholder gives
        // -1.
        int widgetType = spinnerWidgetType.getSelectedItemPosition() - 1;
        int theme = spinnerDesign.getSelectedItemPosition();

        int defaultTransparencyProgress;
        // Example: the week type with design 2 gives 11, shown as 55% and saved as round(11 ×
        // 12.75) = 140. Other designs give 20, which is 100% and saved as 255. Every other type
        // gives 13, which is 65% and saved as round(165.75) = 166.
        if (widgetType == 0) { // week widget type
            if (theme == 2) { defaultTransparencyProgress = 11; }
            else { defaultTransparencyProgress = 20; } // every other theme
        } else {
            defaultTransparencyProgress = 13;
        }

        // Setting the progress already calls the change listener; the explicit label update that
        // follows repeats it.
        seekbarOpacity.setProgress(defaultTransparencyProgress);
        updateTransparencySeekbarProgress(defaultTransparencyProgress);
    }

    /**
     * Adjust which views are visible according to the selected widget type
     */
    private void adjustVisibleViews() {
        // Uses the same minus one mapping, so the placeholder and an unset spinner both land in
        // the default case.
        int selectedWidgetType = spinnerWidgetType.getSelectedItemPosition() - 1;

        switch (selectedWidgetType) {
            case 0: // Week
                containerGeneral.setVisibility(View.VISIBLE);
                containerWidgetContent.setVisibility(View.GONE);
                containerWidgetSize.setVisibility(View.VISIBLE);
                containerDimensions.setVisibility(View.VISIBLE);
                containerHeadline.setVisibility(View.GONE);
                containerTimer.setVisibility(View.GONE);
                break;

            case 1: // Subjects
                containerGeneral.setVisibility(View.VISIBLE);
                containerWidgetContent.setVisibility(View.VISIBLE);
                containerWidgetSize.setVisibility(View.GONE);
                containerDimensions.setVisibility(View.GONE);
                containerHeadline.setVisibility(View.VISIBLE);
                containerTimer.setVisibility(View.VISIBLE);
                break;

            case 2: // Exercises
                containerGeneral.setVisibility(View.VISIBLE);
                containerWidgetContent.setVisibility(View.GONE);
                containerWidgetSize.setVisibility(View.GONE);
                containerDimensions.setVisibility(View.GONE);
                containerHeadline.setVisibility(View.VISIBLE);
                containerTimer.setVisibility(View.GONE);
                break;

            case 3: // Exams
                containerGeneral.setVisibility(View.VISIBLE);
                containerWidgetContent.setVisibility(View.GONE);
                containerWidgetSize.setVisibility(View.GONE);
                containerDimensions.setVisibility(View.GONE);
                containerHeadline.setVisibility(View.VISIBLE);
                containerTimer.setVisibility(View.GONE);
                break;

            case 4: // Exercises & Exams
                containerGeneral.setVisibility(View.VISIBLE);
                containerWidgetContent.setVisibility(View.GONE);
                containerWidgetSize.setVisibility(View.GONE);
                containerDimensions.setVisibility(View.GONE);
                containerHeadline.setVisibility(View.VISIBLE);
                containerTimer.setVisibility(View.GONE);
                break;

            default: // Choose
                containerGeneral.setVisibility(View.GONE);
                containerWidgetContent.setVisibility(View.GONE);
                containerWidgetSize.setVisibility(View.GONE);
                containerDimensions.setVisibility(View.GONE);
                containerHeadline.setVisibility(View.GONE);
                containerTimer.setVisibility(View.GONE);
                break;
        }

        // Extra check if widget type and deploy method match
        if (selectedWidgetType == 0 && spinnerSize.getSelectedItemPosition() == 1) {
            containerDimensions.setVisibility(View.VISIBLE);
        } else {
            containerDimensions.setVisibility(View.GONE);
        }
    }

    private void updateTransparencySeekbarProgress(int progress) {
        // Each progress step is 5 percent, for example 13 × 5 gives the label text followed by
        // "65%".
        tvSeekbarProgress.setText(seekbarProgressTextString + progress * 5 + "%");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_submit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                this.finish();
                break;

            case R.id.action_done:
                // With the placeholder still selected, Done closes without saving, and the result
                // stays RESULT_CANCELED.
                if (spinnerWidgetType.getSelectedItemPosition() == 0) {
                    finish();
                } else {
                    // The request code is passed through unchanged and is not examined when the
                    // result arrives.
                    checkReadWritePermission(0);
                }
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Check if permissions are granted to access external storage
     */
    private void checkReadWritePermission(int actionCode) {
        // Check for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both storage permissions are requested whenever either one is missing.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, actionCode);
            } else {
                onDone();
            }
        } else {
            // Before Android M, permissions are granted at install, so saving proceeds directly.
            onDone();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Receive the permissions result
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onDone();
        } else {
            Log.e("Permission", "Denied");
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
            // Declining closes the activity without saving, so the host still receives
            // RESULT_CANCELED.
            finish();
        }
    }

    private void onDone() {
        // The settings are written before any widget update is triggered.
        saveSettings();
        WidgetMultiProvider.updateAllMultiWidgets(this, "com.selteren.UPDATE_MULTI_WIDGETS");

        // Update the widgets again after a short delay
        Intent widgetUpdateIntent = new Intent("com.selteren.UPDATE_MULTI_WIDGETS");
        // Request code 0 and no flags; an identical pending broadcast from this app is reused
        // rather than duplicated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, widgetUpdateIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC does not wake the device, so if the device is asleep the second update is delivered
        // when it next wakes.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 2 * 1000, pendingIntent);

        // Return RESULT_OK with the widget id to the AppWidget host
        Intent resultValue = new Intent();
        // The host needs the same widget id back in the result to accept the configuration.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    private void saveSettings() {
        // Stores the type code (spinner position minus one), so the five real choices are saved as
        // 0 to 4.
        widgetConfig.setWidgetType(spinnerWidgetType.getSelectedItemPosition() - 1);
        // The content spinner position is stored unchanged.
        widgetConfig.setContentType(spinnerContent.getSelectedItemPosition());

        // Font size and design are saved as their spinner positions, not as values from the
        // arrays.
        widgetConfig.setFontSize(spinnerFontsize.getSelectedItemPosition());
        widgetConfig.setDesignID(spinnerDesign.getSelectedItemPosition());

        // Maximum of 255, progress from 0-20, thus 12.75
        // Round result to ensure no 0.5-scores (.5 is rounded up in Java)
        widgetConfig.setTransparency((int) Math.round(seekbarOpacity.getProgress() * 12.75));

        // The timetable is saved by its database id, looked up through the spinner position.
        // With no timetables the spinner reports -1 and the default timetable id stays.
        if (spinnerTimetable.getSelectedItemPosition() >= 0) {
            widgetConfig.setTimetableID(listOfTimetables.get(spinnerTimetable.getSelectedItemPosition()).getID());
        }

        // The checkbox states are copied as they are, including those for containers that are
        // hidden for the chosen type.
        widgetConfig.setDisplayTimer(cbTimer.isChecked());
        widgetConfig.setDisplayTimetableName(cbTimetableName.isChecked());
        widgetConfig.setDisplayHeadline(cbHeadline.isChecked());

        // Both dimensions start at -1 and are replaced only when a custom size is chosen and the
        // entered value is accepted.
        widgetConfig.setHeightInPixels(-1);
        widgetConfig.setWidthInPixels(-1);

        // Size position 1 is custom dimensions; any other position keeps both values at -1.
        if (spinnerSize.getSelectedItemPosition() == 1) {
            int widthPx = -1, heightPx = -1;

            // Empty, non-numeric or overflowing text fails to parse and leaves -1. Only 50 to 5000
            // inclusive is accepted, so "40" keeps -1 while "300" is stored.
            try { widthPx = Integer.parseInt(etWidth.getText().toString()); } catch (Throwable ignore) {}
            if (widthPx != -1 && widthPx >= 50 && widthPx <= 5000) {
                widgetConfig.setWidthInPixels(widthPx);
            }

            // Height follows the same rule as width and is validated on its own, so one dimension
            // can be stored while the other stays -1.
            try { heightPx = Integer.parseInt(etHeight.getText().toString()); } catch (Throwable ignore) {}
            if (heightPx != -1 && heightPx >= 50 && heightPx <= 5000) {
                widgetConfig.setHeightInPixels(heightPx);
            }
        }


        SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
        // The configuration is stored in the private "prefs" file under this widget's id, so each
        // widget keeps its own settings.
        widgetConfig.saveToPreferences(settings, mAppWidgetId);
    }
}
