package com.selteren.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.TimeTablePlusPlus;
import com.selteren.billing.RemoveAds;
import com.selteren.events.TimeIntervals;
import com.selteren.events.TimetableSelection;
import com.selteren.main.Constants;
import com.selteren.main.TimetableActivity;
import com.selteren.service.MuteService;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.WidgetUpdateTask;

/**
 * The activity for managing app-wide settings.
 */
public class Settings extends TimetableActivity {
	
	
	/* Final Strings */
	private static final String TAG = "* Settings *";
	
	/**
	 * Request code for the ringtone picker. It must stay non-negative so that the result reaches
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_NOTIFICATION_ALARM_SELECTOR = 0;
	

	/* Collapsible Settings panels */
	private CheckBox cbTimeIntervalNumbers, cbTimeIntervalNumbersLeft, 
			cbTimeIntervals, cbLocation, cbType, cbDateBesideWeekday, cbWeekNumbers,
			cbRemoveAds, cbSkipHolidays, cbNotifications, cbMuting,
			cbMutingVibration, cb24HoursFormat, cbDisplayTimetableName,
			cbHideEmptyDays, cbPastSubjectsTransparent;
	private Spinner spinnerStartView, spinnerWeekAOrB, designSpinner, fontsizeSpinner,
			spinnerFirstDayOfWeek;
	private EditText edMuteBefore, edMuteAfter;
	private EditText fieldVisibleDays;

	/* Whether the current week is week A in the A/B scheme */
	private boolean currentWeekIsA;
	
	/* The database object for timetable-related operations */
	SQLiteDatabase myDB = null;

	/* Flags indicating whether the timetable design, respective the first day of week has changed. */
	private boolean designChanged = false;
	/**
	 * Either flag makes the activity result 5 and makes onDestroy restart the app.
	 */
	private boolean firstDayOfWeekChanged = false;
	
	private EditText fieldNotificationAlarmSound;
	private Spinner notificationAlarmModeSpinner;


	/**
	 * Initializes actionbar and UI components
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		buildDesign(R.layout.settings);
		
		/*** Build + assign help dialog for the "time intervals" panel. ***/
		final AlertDialog.Builder timeintervalsHelp = new AlertDialog.Builder(this);
		timeintervalsHelp.setTitle(R.string.timeintervals);
		timeintervalsHelp.setMessage(R.string.timeinterval_info);
		timeintervalsHelp.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						/* Nothing to do here except dismissing the dialog */
						dialog.dismiss();
					}
				});
		
		ImageView timeintervalsHelpView = ((ImageView) findViewById(R.id.timeintervaltitle_help));
		timeintervalsHelpView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				timeintervalsHelp.show();
			}
			
		});
		// settings_selectedDesign indexes the design colour tables, so it must be a valid design
		// position.
		timeintervalsHelpView.setColorFilter(DesignConstants.DESIGN_ICON_COLOR_BACKROUND[settings_selectedDesign], PorterDuff.Mode.MULTIPLY);

		/*** Build + assign muting help dialog ***/
		final AlertDialog.Builder muteHelp = new AlertDialog.Builder(this);
		muteHelp.setTitle(R.string.muting);
		muteHelp.setMessage(R.string.mute_info);
		muteHelp.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						/* Nothing to do here except dismissing the dialog */
						dialog.dismiss();
					}
				});
		
		ImageView muteHelpView = (ImageView)findViewById(R.id.settings_muttitle_help);
		muteHelpView.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				muteHelp.show();
			}
		});
		muteHelpView.setColorFilter(DesignConstants.DESIGN_ICON_COLOR_BACKROUND[settings_selectedDesign], PorterDuff.Mode.MULTIPLY);

		/*** "Time intervals" panel ***/
		cbTimeIntervals = (CheckBox)findViewById(R.id.cbTimeIntervals);
		cbTimeIntervals.setChecked(settings_timeIntervalsVisible);
		changeTimeIntervalsVisibilty(settings_timeIntervalsVisible ? View.VISIBLE : View.GONE);
				
		cbTimeIntervalNumbers = (CheckBox) findViewById(R.id.cbTimeIntervalsHide);
		cbTimeIntervalNumbers.setChecked(settings_timeIntervalNumbersVisible);
		
		cbTimeIntervalNumbersLeft = (CheckBox)findViewById(R.id.cbTimeIntervalsLeft);
		cbTimeIntervalNumbersLeft.setChecked(settings_timeIntervalNumbersLeft);

		/*** Remove ads option ***/
		cbRemoveAds = (CheckBox) findViewById(R.id.cbRemoveAds);
		// The option can only be ticked when ads are shown, the magazine flag is set and the app
		// is not premium. Otherwise it is shown ticked and disabled, with no listener.
		if (settings_showAds && settings_showAdsMagazin && !settings_premium) {
			cbRemoveAds
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Unticking re-enters this listener with false, which does nothing, so
							// there is no loop. The box only stays ticked through the purchase
							// flow.
							if (isChecked) {
								/*
								 * "uncheck" option to avoid having it checked
								 * in the case the "upgrade" popup is cancelled
								 */
								cbRemoveAds.setChecked(false);
								showRemoveAdsPopup();
							}
						}

					});
		} else {
			cbRemoveAds.setChecked(true);
			cbRemoveAds.setEnabled(false);
		}
		
		
		/*** Edit time intervals button ***/
		Button changeTimeIntervalButton = (Button) findViewById(R.id.editTimeIntervals);
		OnClickListener buttonlistenerChangeTimeInterval = new OnClickListener() {
			public void onClick(View v) {
				startTimeIntervalsActivity();
			}
		};
		changeTimeIntervalButton.setOnClickListener(buttonlistenerChangeTimeInterval);
		changeTimeIntervalButton.setCompoundDrawablesWithIntrinsicBounds(
				GeneralUtils.getColoredIcon(this, R.drawable.ic_edit_black_24dp, settings_selectedDesign), null, null, null);
		
		
		/*** Manage timetables button ***/
		Button manageTimetablesButton = (Button) findViewById(R.id.button_manage_timetables);
		OnClickListener buttonlistenerManageTimetables = new OnClickListener() {
			public void onClick(View v) {
				startManageTimetablesActivity();
			}
		};
		manageTimetablesButton.setOnClickListener(buttonlistenerManageTimetables);
		manageTimetablesButton.setCompoundDrawablesWithIntrinsicBounds(
				GeneralUtils.getColoredIcon(this, R.drawable.ic_settings_black_24dp, settings_selectedDesign), null, null, null);
		

		/*** Preference checkboxes ***/		
		cbLocation = (CheckBox) findViewById(R.id.cbLocation);
		cbLocation.setChecked(settings_displayLocation);
		
		cbType = (CheckBox) findViewById(R.id.cbType);
		cbType.setChecked(settings_displayType);
		
		cbPastSubjectsTransparent = (CheckBox) findViewById(R.id.cbPastSubjectsTransparent);
		cbPastSubjectsTransparent.setChecked(settings_pastSubjectsTransparent);
		
		cb24HoursFormat = (CheckBox) findViewById(R.id.cb24HourFormat);
		cb24HoursFormat.setChecked(settings_24HoursFormat);
		
		cbDateBesideWeekday = (CheckBox) findViewById(R.id.cbDateBesideWeekday);
		cbDateBesideWeekday.setChecked(settings_dateBesideWeekday);
		
		/*** Week numbers ***/
		cbWeekNumbers = (CheckBox) findViewById(R.id.cbWeekNumbers);
		cbWeekNumbers.setChecked(settings_displayWeekNumber);
		
		
		/*** Visible days ***/
		fieldVisibleDays = (EditText) findViewById(R.id.field_visible_days);
		fieldVisibleDays.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showVisibleDaysDialog(null);
			}
		});
		
		cbHideEmptyDays = (CheckBox) findViewById(R.id.cbHideEmptyDays);
		cbHideEmptyDays.setChecked(settings_hideEmptyDays);

		/*** Timetable name ***/
		cbDisplayTimetableName = (CheckBox) findViewById(R.id.cb_timetable_name);
		cbDisplayTimetableName.setChecked(settings_displayTimetableName);


		/*** Holiday skipping ***/
		/*
		 * determine current week in a/b-scheme (in order to determine whether
		 * "week A or B" spinner's position needs to be changed upon changing
		 * the "skip holiday weeks" preference)
		 */
		int calendarWeek = CalendarUtils.get2WeeksCycle(this,
				System.currentTimeMillis(),
				settings_currentWeekIsInversed,
				settings_firstDayOfWeek);
		
		// Only a cycle value of 1 counts as week A; every other return value is treated as week B.
		if (calendarWeek == 1) {
			currentWeekIsA = true;
		} else {
			currentWeekIsA = false;
		}

		cbSkipHolidays = (CheckBox) findViewById(R.id.cbSkipHolidays);
		// The state is set before the listener is attached, so loading it does not initialise the
		// holiday skipper.
		cbSkipHolidays.setChecked(settings_skipHolidayWeeks);
		cbSkipHolidays
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The holiday skipper must be set up or invalidated before
						// updateWeekAOrBSpinner runs, because that call recomputes the A/B week
						// from the new skipping state.
						if (isChecked) {
							/*
							 * initialize holiday skipper at this point so that
							 * the current week A/B value is determined correctly
							 * immediately after activating the setting
							 */
							((TimeTablePlusPlus) getApplicationContext()).initHolidaySkipper(settings_firstDayOfWeek);
							
						} else {
							/*
							 * invalidate holiday skipper since the holiday
							 * skipping setting has just been disabled
							 */
							((TimeTablePlusPlus) getApplicationContext()).invalidateHolidaySkipper();
						}
						/*
						 * update week A/B spinner setting based on
						 * "skip holidays" preference
						 */
						updateWeekAOrBSpinner();
					}
					
				});


		/*** Notification settings ***/
		cbNotifications = (CheckBox) findViewById(R.id.cbNotifications);
		cbNotifications.setChecked(settings_notifications_enabled);


		/*** Muting settings ***/
		cbMutingVibration = (CheckBox)findViewById(R.id.cb_muting_vibrations);
		

		cbMuting = (CheckBox)findViewById(R.id.cbMuting);
		edMuteBefore = (EditText)findViewById(R.id.mute_before);
		edMuteAfter = (EditText)findViewById(R.id.mute_after);
		
		// KEY_MUTE encoding: 0 is off, 1 is muting and 2 is muting with vibration. saveMute and
		// toggleMute use the same mapping. Any other value leaves both checkboxes and the muting
		// container as the layout defines them.
		switch (settings_mute) {
		case 0:
			cbMutingVibration.setChecked(false);
			cbMuting.setChecked(false);
			((LinearLayout)findViewById(R.id.container_muting)).setVisibility(View.GONE);
			break;
		case 1:
			cbMutingVibration.setChecked(false);
			cbMuting.setChecked(true);
			((LinearLayout)findViewById(R.id.container_muting)).setVisibility(View.VISIBLE);
			break;
		case 2:
			cbMutingVibration.setChecked(true);
			cbMuting.setChecked(true);
			((LinearLayout)findViewById(R.id.container_muting)).setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
		// These listeners are attached only after the initial setChecked calls above. Loading the
		// stored state therefore does not save prefs, start MuteService or show a toast.
		cbMuting
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						toggleMuteActivated(isChecked);
					}
				});
		
		cbMutingVibration
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						toggleMuteVibration(isChecked);
					}
				});
		
		// The initial visibility is set explicitly at startup because this listener is attached
		// after setChecked, so setChecked does not fire it.
		cbTimeIntervals
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						changeTimeIntervalsVisibilty(isChecked ? View.VISIBLE : View.GONE);
					}
				});
		edMuteBefore.setText(settings_mute_before_minutes + "");
		edMuteAfter.setText(settings_mute_after_minutes + "");
		
		
		/*** Start view selection ***/
		/*
		 * Assign listeners to change text color dynamically based on the
		 * selected design.
		 */
		spinnerStartView = (Spinner) findViewById(R.id.spinner_start_view);
		spinnerStartView
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							// Colouring the shown label, which is child 0, is best effort; any
							// failure is only printed.
							if (parent != null && parent.getChildCount() > 0) {
								((TextView) parent.getChildAt(0))
										.setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
		
		// Position 1 means day view and 0 means the other start view; saveSettings stores position
		// == 1 as KEY_START_WITH_DAYVIEW.
		spinnerStartView.setSelection((settings_startWithDayview ? 1 : 0));
		
		
		/*** Start week selection **/
		/*
		 * Assign listeners to change text color dynamically based on the
		 * selected design.
		 */
		spinnerWeekAOrB = (Spinner) findViewById(R.id.spinner_week_a_or_b);
		spinnerWeekAOrB
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						try {
							if (parent != null && parent.getChildCount() > 0) {
								((TextView) parent.getChildAt(0))
										.setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
							}
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
		
		// Position 0 means week A and 1 means week B. saveSettings compares this position with
		// currentWeekIsA and, when they differ, stores the inverse of
		// settings_currentWeekIsInversed. For example, if the current week is A, the stored flag
		// is false and the user picks position 1, then true is written.
		spinnerWeekAOrB.setSelection((currentWeekIsA ? 0 : 1));

		/*
		 * Get design spinner object and apply listener in order to check whether
		 * the timetable design has been changed (and, thus, app restart on close
		 * of settings activity is necessary.
		 */
		designSpinner = (Spinner) findViewById(R.id.spinnerDesigns);
		final ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.designs,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Spinner delivers onItemSelected for its initial selection too. For that call position
		// equals settings_selectedDesign, so designChanged starts out false.
		final OnItemSelectedListener designListener = new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				/*
				 * Change label colors dynamically based on selected
				 * design
				 */
				try {
					// The label is coloured with the design in effect, not with the newly picked
					// position. A new design only applies after the restart.
					if (parent != null && parent.getChildCount() > 0) {
						((TextView) parent.getChildAt(0))
								.setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				/*
				 * Set flag to determine whether timetable design has been changed
				 * This info is relevant to determine whether closing the
				 * settings activity triggers an app restart.
				 */
				designChanged = (settings_selectedDesign != position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			
		};
		designSpinner.setAdapter(adapter);
		designSpinner.setSelection(settings_selectedDesign);
		designSpinner.setOnItemSelectedListener(designListener);
		
		/*
		 * Listener to be assigned to the font size spinner to change text color
		 * dynamically based on chose design.
		 */
		OnItemSelectedListener fontListener = new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (parent != null && parent.getChildCount() > 0) {
						((TextView) parent.getChildAt(0))
								.setTextColor(GeneralUtils.getViewElementFontColor(DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
			
		};
		
		final ArrayAdapter<CharSequence> fontAdapter = ArrayAdapter
				.createFromResource(this, R.array.fontsizes,
						android.R.layout.simple_spinner_item);
		fontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		fontsizeSpinner = (Spinner) findViewById(R.id.spinnerFontSize);
		fontsizeSpinner.setAdapter(fontAdapter);
		fontsizeSpinner.setOnItemSelectedListener(fontListener);
		// The position is stored directly as KEY_FONTSIZE_WEEKVIEW.
		fontsizeSpinner.setSelection(settings_fontsizeWeekview);

		/*
		 * Attach listener to views which need to be hidden dynamically based on
		 * dynamic element state changes.
		 */
		cbNotifications.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateNotificationViews();
			}
		});

		OnItemSelectedListener alarmModeListener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					if (parent != null && parent.getChildCount() > 0) {
						((TextView) parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(
								DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				updateNotificationViews();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		};

		notificationAlarmModeSpinner = (Spinner) findViewById(R.id.spinner_notification_alarm_mode);
		notificationAlarmModeSpinner.setOnItemSelectedListener(alarmModeListener);
		// The spinner position is stored directly as KEY_NOTIFICATIONS_ALARM_MODE, so the array
		// order defines the stored values.
		notificationAlarmModeSpinner.setSelection(settings_notificationsAlarmMode);
		
		/* Alarm sound selection */
		fieldNotificationAlarmSound = (EditText)findViewById(R.id.field_notification_alarm_sound);
		updateRingtoneDisplay();
		fieldNotificationAlarmSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectNotificationAlarm(null);
		    }
		});
		
		/* Spinner for choosing the first day of the week */
		spinnerFirstDayOfWeek = (Spinner) findViewById(R.id.spinner_dayofweek);
		final ArrayAdapter<CharSequence> daysAdapter = ArrayAdapter
				.createFromResource(this, R.array.days,
						android.R.layout.simple_spinner_item);
		daysAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerFirstDayOfWeek.setAdapter(daysAdapter);
		// The position is the first-day value itself and is stored as KEY_FIRST_DAY_OF_WEEK.
		spinnerFirstDayOfWeek.setSelection(settings_firstDayOfWeek);
		spinnerFirstDayOfWeek.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				try {
					if (parent != null && parent.getChildCount() > 0) {
						((TextView) parent.getChildAt(0))
								.setTextColor(GeneralUtils.getViewElementFontColor(
										DesignConstants.DESIGN_COLOR_TEXT_BOXES[settings_selectedDesign]));
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				
				// This works like designChanged: choosing the original first day again clears the
				// flag, and only a net change triggers the restart.
				firstDayOfWeekChanged = settings_firstDayOfWeek != position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		updateVisibleDaysField();
		// This sets the initial visibility explicitly, because the notifications listener was
		// attached after setChecked.
		updateNotificationViews();
		
		/* 
		 * If muting is currently off, store the "normal mode" ringer
		 * setting value from AudioManager in shared prefs.
		 */ 
		if (settings_mute == 0) {
			final SharedPreferences settings = getSharedPreferences("prefs",
					MODE_PRIVATE);
			final SharedPreferences.Editor editor = settings.edit();

			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			final int settings_normalRingerMode = am.getRingerMode();
			editor.putInt("KEY_NORMAL_MUTE_MODE", settings_normalRingerMode);
			editor.commit();
		}

	}

	/**
	 * Recomputes whether the current week is week A and flips the week A/B spinner's selection if that value changed.
	 */
	private void updateWeekAOrBSpinner() {
		boolean currentWeekIsABefore = currentWeekIsA;
		int calendarWeek = CalendarUtils.get2WeeksCycle(this,
				System.currentTimeMillis(),
				settings_currentWeekIsInversed,
				settings_firstDayOfWeek);
		
		if (calendarWeek == 1) {
			currentWeekIsA = true;
		} else {
			currentWeekIsA = false;
		}
		
		if (currentWeekIsABefore != currentWeekIsA) {
			// (position + 1) % 2 turns 0 into 1 and 1 into 0. If the recomputed week flips, the
			// selection flips too. A choice the user already made therefore keeps the same
			// relation to currentWeekIsA, and saveSettings does not mistake the recomputation for
			// a manual change of the A/B scheme.
			spinnerWeekAOrB.setSelection((spinnerWeekAOrB.getSelectedItemPosition() + 1) % 2);
		}
	}
	
	/**
	 * Determines visibility of time intervals container based on parent checkbox 
	 */
	private void changeTimeIntervalsVisibilty(int visibilityFlag) {
		((LinearLayout)findViewById(R.id.container_timeintervals)).setVisibility(visibilityFlag);
	}

	/** 
	 * Updates the visibility of notification-related UI components to reflect the current enabled/disabled status
	 */
	private void updateNotificationViews() {
		((LinearLayout)findViewById(R.id.container_notifications)).setVisibility(cbNotifications.isChecked() ? View.VISIBLE : View.GONE);
		((LinearLayout)findViewById(R.id.container_alarmsound)).setVisibility(
				(notificationAlarmModeSpinner.getSelectedItemPosition() == 3 )
				? View.VISIBLE
				: View.GONE);
	}
	
	/**
	 * Displays a confirmation dialog for redirection to the premium purchase panel. If the user confirms
	 * to upgrade the app, the purchase panel is opened, otherwise nothing
	 * happens.
	 */
	private void showRemoveAdsPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.upgrade_info))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startRemoveAdsActivity();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Starts the respective activity. If no internet connection is available, a
	 * message that the feature only functions with an active internet
	 * connection is displayed.
	 */
	private void startRemoveAdsActivity() {
		// Without a connection only a toast appears and RemoveAds is not started.
		if (!GeneralUtils.isOnline(this)) {
			Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
		} else {
			Intent intent = new Intent(this, RemoveAds.class);
			startActivity(intent);
		}
	}

	/**
	 * Provides handling of back button and settings item clicked events.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		/* Back button pressed in ActionBar */
		case android.R.id.home:
			// updateResult runs before finish so the restart result is already set.
			updateResult();
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Provides handling of back button press events (hardware button)
	 */
	@Override
	public void onBackPressed() {
		// This is set before super.onBackPressed, which finishes the activity.
		updateResult();
		super.onBackPressed();
	}
	
	/**
	 * Sets the activity result in order to trigger the restart of the app in the
	 * case the timetable design has been changed or the first day of the week has been changed.
	 */
	private void updateResult() {
		// Result 5 asks for a restart; otherwise the result is RESULT_OK. It must be set before
		// finish so that it travels with the finished activity.
		if (!designChanged && !firstDayOfWeekChanged) {
			setResult(RESULT_OK);
		} else {
			setResult(Constants.RESULT_RESTART_APP);
		}
	}
	
	
	private void saveSettings() {
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		// settings_daysVisible indices 0 to 6 map to the keys monday to sunday. The days and
		// daysshort arrays must list the days in that same order.
		SharedPreferences.Editor editor = settings.edit();
				
		/* Store days visible */
		editor.putBoolean("monday", settings_daysVisible[0]);
		editor.putBoolean("tuesday", settings_daysVisible[1]);
		editor.putBoolean("wednesday", settings_daysVisible[2]);
		editor.putBoolean("thursday", settings_daysVisible[3]);
		editor.putBoolean("friday", settings_daysVisible[4]);
		editor.putBoolean("saturday", settings_daysVisible[5]);
		editor.putBoolean("sunday", settings_daysVisible[6]);
		
		/* Store "time intervals visible" preference */
		editor.putBoolean("KEY_TIMEINTERVALS_VISIBLE", cbTimeIntervals.isChecked());
		
		/* Store "show time intervals numbers" */
		editor.putBoolean("KEY_TIMEINTERVAL_NUMBERS_VISIBLE", cbTimeIntervalNumbers.isChecked());
		
		/* Store "times on left/ right side" configuration */
		editor.putBoolean("KEY_TIMEINTERVAL_NUMBERS_LEFT", cbTimeIntervalNumbersLeft.isChecked());
		
		/* Store "past subjects transparent" preference */
		editor.putBoolean("KEY_PAST_SUBJECTS_TRANSPARENT", cbPastSubjectsTransparent.isChecked());
		
		/* Store "hide empty days" preference */
		editor.putBoolean("KEY_HIDE_EMPTY_DAYS", cbHideEmptyDays.isChecked());
		
		/* Store "skip holiday weeks" preference */
		editor.putBoolean("KEY_SKIP_HOLIDAY_WEEKS", cbSkipHolidays.isChecked());
		
		/* Store "display notifications" preference */
		editor.putBoolean("KEY_NOTIFICATIONS", cbNotifications.isChecked());
		
		/* Store "Start view" preference */
		editor.putBoolean("KEY_START_WITH_DAYVIEW", spinnerStartView.getSelectedItemPosition() == 1);
		
		/* Store "display timetable name" preference */
		editor.putBoolean("KEY_DISPLAY_TIMETABLE_NAME", cbDisplayTimetableName.isChecked());
		
		/* Store "display location" preference */
		editor.putBoolean("KEY_DISPLAY_LOCATION", cbLocation.isChecked());
		
		/* Store "display type" preference */
		editor.putBoolean("KEY_DISPLAY_TYPE", cbType.isChecked());
		
		/* Store "24 hours format" preference */
		editor.putBoolean("KEY_24_HOURS_FORMAT", cb24HoursFormat.isChecked());
		
		/* Store "display date beside weekday" preference */
		editor.putBoolean("KEY_DATE_BESIDE_WEEKDAY", cbDateBesideWeekday.isChecked());
		
		/* Store "display week numbers" preference */
		editor.putBoolean("KEY_DISPLAY_WEEK_NUMBERS", cbWeekNumbers.isChecked());
		
		/* Store selected font size setting */
		editor.putInt("KEY_FONTSIZE_WEEKVIEW",
				fontsizeSpinner.getSelectedItemPosition());

		/* Store "notification mode" setting */
		editor.putInt("KEY_NOTIFICATIONS_ALARM_MODE", notificationAlarmModeSpinner.getSelectedItemPosition());
		
		/* Store selected week (--> A/B scheme) setting */
		if (((spinnerWeekAOrB.getSelectedItemPosition() == 0) != currentWeekIsA)) {
			/* The week a/b-scheme alternation seems to have been changed ==> invert week A/B stored in preferences! */
			editor.putBoolean("currentweekisinversed",
					!settings_currentWeekIsInversed);
		} else {
			/* Scheme alternation hasn't changed. Keep stored week alternation value. */
			editor.putBoolean("currentweekisinversed",
					settings_currentWeekIsInversed);
		}

		/* Store "first day of week" setting */
		editor.putInt("KEY_FIRST_DAY_OF_WEEK", spinnerFirstDayOfWeek.getSelectedItemPosition());
		
		
		// Store colors
		editor.putInt("textcolor", settings_textColor);
		editor.putInt("backgroundcolor", settings_backgroundColor);
		editor.putInt("timecolor", settings_timeColor);

		// The fields are reset before parsing so that an empty field stores 0. Text that is not an
		// int, such as a number beyond int range, stores 0 as well.
		settings_mute_before_minutes = 0;
		settings_mute_after_minutes = 0;
		try {
			if (!edMuteBefore.getText().toString().equals("")) {
				settings_mute_before_minutes = Integer.valueOf(edMuteBefore.getText().toString());
			}
		} catch (NumberFormatException e) { }
		try {
			if (!edMuteAfter.getText().toString().equals("")) {
				settings_mute_after_minutes = Integer.valueOf(edMuteAfter.getText().toString());
			}
		} catch (NumberFormatException e) { }

		/* Store "mute before minutes" setting */
		editor.putInt("KEY_MUTE_BEFORE_MINUTES", settings_mute_before_minutes);
		
		/* Store "mute after minutes" setting */
		editor.putInt("KEY_MUTE_AFTER_MINUTES", settings_mute_after_minutes);
		
		// Store image path
		editor.putString("imagepath", settings_backgroundImagePath);

		// Store selected design:
		editor.putInt("design", designSpinner.getSelectedItemPosition());
		
		/*
		 * Set to RESULT_OK in order to denote that everything is still fine.
		 * 
		 * Additionally set result flag if design or "first day of week" has been
		 * changed in order to restart the app on termination of the Settings activity.
		 */
		if (designChanged || firstDayOfWeekChanged) {
			// This is the same rule as updateResult, applied again on every save from onPause.
			setResult(Constants.RESULT_RESTART_APP);
		} else {
			setResult(RESULT_OK);
		}
		
		// commit writes synchronously, so every key above is persisted before toggleMute starts
		// MuteService.
		editor.commit();

		toggleMute();
	}
	
	/**
	 * Starts the {@link TimeIntervals} activity for managing the time intervals used in the application
	 */
	private void startTimeIntervalsActivity() {
		Intent iTimeIntervals = new Intent(this, TimeIntervals.class);
		startActivityForResult(iTimeIntervals, REQUEST_CODE_NOTIFICATION_ALARM_SELECTOR + 1);
	}
	
	/**
	 * Starts the activity for managing existing timetables.
	 */
	private void startManageTimetablesActivity() {
		Intent intent = new Intent(this, TimetableSelection.class);
		startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_ALARM_SELECTOR + 1);
	}
	
	/**
	 * Saves settings to shared preferences if activity is to be paused
	 */
	@Override
	protected void onPause() {
		// Every departure from the screen saves, including switching to the time-interval,
		// timetable or ringtone activities.
		saveSettings();
		super.onPause();
	}

	/** 
	 * Restarts the app upon activity destruction in the case the design or the first day of the week has been changed
	 */
	@Override
	protected void onDestroy() {
		// The restart is triggered here only when the design or the first day of the week differs
		// from the value loaded at startup.
		if (designChanged || firstDayOfWeekChanged) {
			restartApp();
		}
		super.onDestroy();
	}
	
	/** Restarts the app. */
	private void restartApp() {
		GeneralUtils.restartApp(this);
	}
	
	/**
	 * Activate or deactivate device vibration if "mute" is enabled
	 */
	private void toggleMuteVibration(boolean isChecked) {
		// isChecked is not used here; the new state is read back from both checkboxes. saveMute
		// runs first because commit is synchronous, so KEY_MUTE is written before the service is
		// started.
		saveMute();
        toggleMute();
	}

	private void toggleMuteActivated(boolean isChecked) {
		saveMute();
        toggleMute();

        ((LinearLayout)findViewById(R.id.container_muting)).setVisibility(isChecked ? View.VISIBLE : View.GONE);

		Toast.makeText(Settings.this,
				isChecked ? R.string.muting_enabled : R.string.muting_disabled,
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * This method needs to be called every time the "mute" setting is
	 * changed in order to enable/ disable muting. It (re)starts the
	 * muting service, telling it to stop if muting is disabled.
	 */
	private void toggleMute() {
		Intent intent = new Intent(this, MuteService.class);
        // This uses the same encoding as saveMute. Muting off always wins, so a checked vibration
        // box with muting unchecked still gives state 0.
        int newMuteState = !cbMuting.isChecked() ? 0 : !cbMutingVibration.isChecked() ? 1 : 2;

        // Only state 0 adds EXTRA_STOP. States 1 and 2 start the service without any extra.
        if (newMuteState == 0) {
			intent.putExtra("EXTRA_STOP", "yes");
		}
		startService(intent);
	}

	/**
	 * Saves the selected mute setting in shared preferences
	 */
	private void saveMute() {
		SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// Store selected muting type
		if (!cbMuting.isChecked()) {
			editor.putInt("KEY_MUTE", 0);
		} else if (!cbMutingVibration.isChecked()) {
			editor.putInt("KEY_MUTE", 1);
		} else {
			editor.putInt("KEY_MUTE", 2);
		}

		editor.commit();
	}

	public void showVisibleDaysDialog(View v) {

		AlertDialog.Builder visibleDaysDialog = new AlertDialog.Builder(this);
		visibleDaysDialog.setTitle(R.string.visible_days);

		/* Nothing needs to be done here. Changes are 
		 * written directly into a copy of the settings_daysVisible array
		 * (touched via reference) */
		final boolean[] checkedDays = settings_daysVisible.clone();
		DialogInterface.OnMultiChoiceClickListener choiceListener
				= new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) { }
		};
		
		// The dialog writes each toggle into the copy, so OK copies it back and refreshes the
		// field text.
		visibleDaysDialog.setMultiChoiceItems(R.array.days, checkedDays, choiceListener);
		visibleDaysDialog.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* Take over the changes held in the copy and refresh the field */
						System.arraycopy(checkedDays, 0, settings_daysVisible, 0, checkedDays.length);
						updateVisibleDaysField();
					}
				});
		visibleDaysDialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* dismiss dialog */
						dialog.dismiss();
					}
				}); 

		visibleDaysDialog.show();
	}
	
	private void updateVisibleDaysField() {
		String visibleDayList = "";
		String[] dayNames = getResources().
				getStringArray(R.array.daysshort);
		// The loop assumes exactly seven entries in both settings_daysVisible and daysshort.
		for (int i = 0; i < 7; i++) {
			if (settings_daysVisible[i]) {
				if (visibleDayList.length() > 0) {
					visibleDayList += ", ";
				}
				visibleDayList += dayNames[i];
			}
		}
		
		// At least one day always stays visible. If all seven flags are false, index 0 is switched
		// back on and shown, for example when every day is unticked in the dialog.
		if (visibleDayList.length() == 0) {
			visibleDayList = dayNames[0];
			settings_daysVisible[0] = true;
		}
		fieldVisibleDays.setText(visibleDayList);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Result code 6 from a launched activity triggers a widget refresh. It is checked before
		// the request code, so it takes precedence over the ringtone branch.
		if (resultCode == Constants.RESULT_DATA_CHANGED) {
			WidgetUpdateTask widgetTask = new WidgetUpdateTask(getApplicationContext());
			widgetTask.execute();
		} 
		else if (requestCode == REQUEST_CODE_NOTIFICATION_ALARM_SELECTOR && resultCode == RESULT_OK) {
			/* Ringtone selector result */
			Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					
				// A null URI is ignored, leaving the stored ringtone and the field unchanged. With
				// the silent entry hidden, the picker offers no silent choice.
				if (pickedUri != null) {

					// Save the URI in SharedPreferences
					SharedPreferences settings = getSharedPreferences("prefs",
							MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The in-memory setting is updated as well as the prefs so that
					// updateRingtoneDisplay shows the new title immediately.
					settings_notificationsRingtone = pickedUri.toString();
					editor.putString("KEY_NOTIFICATION_RINGTONE", settings_notificationsRingtone);

					editor.commit();
					updateRingtoneDisplay();
				}
		}
	}
	
	/**
	 * Assigns notification ringtone (alarm notifications) to ringtone
	 * selection field.
	 */
	private void updateRingtoneDisplay() {
		Uri ringtoneUri = null;
		
		// settings_notificationsRingtone must not be null. An empty string is passed to
		// getRingtone as a null URI.
		if (!settings_notificationsRingtone.equals("")) {
			ringtoneUri = Uri.parse(settings_notificationsRingtone);
		}
		Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
		// When no Ringtone is returned, the field keeps whatever text it already had.
		if (ringtone != null) {
			fieldNotificationAlarmSound.setText(ringtone.getTitle(this));
		}
	}
	
	/**
	 * Opens ringtone picker activity for notification ringtone selection.
	 * 
	 * @param v the clicked view (unused)
	 */
	public void selectNotificationAlarm(View v) {
		// The same type is used for the picker and for its default URI, so the default entry
		// matches the list shown.
		final int selectedRingtoneCode = RingtoneManager.TYPE_NOTIFICATION;

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, selectedRingtoneCode);
		
		// The picker offers a default entry pointing at the system default notification sound and
		// hides the silent option.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		Uri ringtoneUri = RingtoneManager.getDefaultUri(selectedRingtoneCode);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, ringtoneUri);

		// This request code is the only one onActivityResult matches for the ringtone result.
		startActivityForResult(intent, REQUEST_CODE_NOTIFICATION_ALARM_SELECTOR);
	}

}
