package com.selteren.main;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.settings.Settings;
import com.selteren.utils.DateFormatUtils;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.SettingsConstants;

import java.util.Locale;

/**
 * Activity class that generates observed timetable design (background picture & color AND theme
 * which are currently selected). It is used for all activities that present the main app design.
 * <p>
 * Therefore all subclasses of this class, share the same design.
 */
public abstract class TimetableActivity extends ActionBarActivity
{
	private static final String TAG = "* TimetableActivity *";
	
	/** Whether activity shall have a background image or only a background color. */
	private boolean withBackgroundImage = true;
	
	/** Background picture, note: picture might be a custom one. */
	protected Drawable backgroundDrawable;
	/** Background picture thumbnail. */
	protected Drawable backgroundDrawableThumb;
	/** Preferences_settings: alpha value of strips containing subjects' descriptions. */
	protected int settings_subjectTransparency;
	/** Preferences_settings: alpha value of background picture. */
	protected int settings_backgroundTransparency;
	/**
	 * Preferences_settings: bit colors of background. Note that the color has to get
	 * background transparency applied.
	 */
	protected int settings_backgroundColor;
	/**
	 * Preferences_settings: alpha and color value of background. Represents background color
	 * including background picture transparency.
	 */
	protected int settings_backgroundColorWithAlpha;
	/** Preferences_settings: color which shall be used for a time interval points' caption. */
	protected int settings_timeColor;
	/** Preferences_settings: color which shall be used for non-special text elements. */
	protected int settings_textColor;
	/**
	 * Preferences_settings: background color of dialogs and popup windows.
	 */
	protected int settings_popupBackgroundColor;
	
	/** Preferences_settings: status of notification ringtone mute setting. */
	protected int settings_mute;
	/** Preferences_settings: min times before class start for muting a ringing phone. */
	protected int settings_mute_before_minutes;
	/** Preferences_settings: min times after class end for turning mute off and ring again. */
	protected int settings_mute_after_minutes;
	/** Preferences_settings: currently set ringtone for class notifications. */
	protected String settings_notificationsRingtone;
	/**
	 * Preferences_settings: whether notifications shall only be displayed on the status bar or
	 * play ringtone too.
	 */
	protected int settings_notificationsAlarmMode;
	/**
	 * Preferences_settings: countervalue for selected mode in one menu resulting in multiple
	 * actions. Depending on selected mode the design (background picture, text color) does
	 * change.
	 */
	protected int settings_selectedDesign;
	/** Preferences_settings: unique ID of the application. */
	protected String settings_appID;
	/**
	 * Preferences_settings: whether empty days shall be hidden or always displayed.
	 */
	protected boolean settings_hideEmptyDays;
	/**
	 * Preferences_settings: whether dayview or weekview should be the standard view. Either
	 * dayview or weekview will start automatically.
	 */
	protected boolean settings_startWithDayview;
	/**
	 * Preferences_settings: whether past subjects (i.e. time interval / slot, today or earlier
	 * days) shall be displayed semi-transparent or opaque.
	 */
	protected boolean settings_pastSubjectsTransparent;
	/** Preferences_settings: calender day of the week which shall be used as start day. */
	protected int settings_firstDayOfWeek;
	/** Preferences_settings: will the notifications about up-coming classes be displayed. */
	protected boolean settings_notifications_enabled;
	/**
	 * Preferences_settings: countervalue for which day of the week should be used in first
	 * view.
	 */
	protected int settings_startInterval;
	/** Preferences_settings: which days of the week (monday to sunday) are visible. */
	protected boolean[] settings_daysVisible = new boolean[7];
	/**
	 * Preferences_settings: string name for the first custom timetable. Those are used in the
	 * drop-down menu for selecting a database.
	 */
	protected String settings_timetable_label_1;
	/**
	 * Preferences_settings: string name for the second custom timetable. Those are used in the
	 * drop-down menu for selecting a database.
	 */
	protected String settings_timetable_label_2;
	/**
	 * Preferences_settings: string name for the third custom timetable. Those are used in the
	 * drop-down menu for selecting a database.
	 */
	protected String settings_timetable_label_3;
	/**
	 * Preferences_settings: string name for the fourth custom timetable. Those are used in the
	 * drop-down menu for selecting a database.
	 */
	protected String settings_timetable_label_4;
	/**
	 * Preferences_settings: whether in timeInterval-Layout the time interval points shall be
	 * displayed or hidden.
	 */
	protected boolean settings_timeIntervalsVisible;
	/**
	 * Preferences_settings: whether in timeInterval-Layout the time interval point's captions
	 * shall be displayed or hidden to reduce height of cells.
	 */
	protected boolean settings_timeIntervalNumbersVisible;
	/**
	 * Preferences_settings: whether in timeInterval-Layout the time interval point's captions
	 * shall be displayed on the left hand side or right side.
	 */
	protected boolean settings_timeIntervalNumbersLeft;
	/**
	 * Preferences_settings: static toggle which currently is stored and can be toggled by user
	 * in settings menu.
	 */
	protected boolean settings_currentWeekIsInversed;
	/** Preferences_settings: show application advertisement. */
	protected boolean settings_showAds;
	/** Preferences_settings: show application advertisement in magazin. */
	protected boolean settings_showAdsMagazin;
	/** Preferences_settings: is app version the Premium app. */
	protected boolean settings_premium;
	/** Preferences_settings: time when app crashed the last time, either -1 or timeValue. */
	protected long settings_crashTime;
	/** Preferences_settings: whether application developer mode is active. */
	protected boolean settings_devmode;
	/** Preferences_settings: whether to display timetable name in timetableView or not. */
	protected boolean settings_displayTimetableName;
	/** Preferences_settings: whether to display task location behind task name. */
	protected boolean settings_displayLocation;
	/** Preferences_settings: whether to display task type behind task name. */
	protected boolean settings_displayType;
	/** Preferences_settings: whether to display times in 24 hours format. */
	protected boolean settings_24HoursFormat;
	/** Preferences_settings: whether to display date besides weekday or not. */
	protected boolean settings_dateBesideWeekday;
	/**
	 * Preferences_settings: whether to display start and end dates of a week or just the week
	 * number.
	 */
	protected boolean settings_displayWeekNumber;
	/**
	 * Preferences_settings: whether application has already been asked for using premium user
	 * functions. This is necessary because the user must only be asked once.
	 */
	protected boolean settings_checkedForPremium;
	/**
	 * Preferences_settings: whether holiday weeks which are set to this specific
	 * timetable shall be skipped while being in an activity that counts up weeks.
	 */
	protected boolean settings_skipHolidayWeeks;
	/** Preferences_settings: Database that is currently in use. */
	protected int settings_currentDatabase;
	/**
	 * Preferences_settings: the time weekview by default shows at start and never goes targetBeyond this
	 * timeInterval without showing a message to the user.
	 */
	protected long settings_default_timeperiod_start,
					settings_default_timeperiod_end;
	/** Preferences_settings: font size of weekview. */
	protected int settings_fontsizeWeekview;
	/** Preferences_settings: path of a custom background picture, or null. */
	protected String settings_backgroundImagePath;
	
	/**
	 * Settings are read once per creation. The fields keep these values until loadSettings is
	 * called again, and onStart and buildDesign rely on them already being set.
	 */
	@Override public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		loadSettings();
	}
	
	@Override
	protected void onStart()
	{
		// settings_selectedDesign indexes the DesignConstants arrays below. loadSettings has
		// already capped it below DESIGN_NAMES.length.
		super.onStart();
		
		// use selected design and apply to action bar
		getSupportActionBar().setBackgroundDrawable( new ColorDrawable( DesignConstants.DESIGN_COLOR_APPLICATION_PRIMARY [settings_selectedDesign] ) );
		// set the status bar color on Lollipop+ devices; there is no support library for it,
		// therefore an if clause is needed
		if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP )
		{
			// Only designs 2 and 0 get a black status bar. Every other design keeps the status bar
			// color from its window theme.
			if( settings_selectedDesign == DesignConstants.DESIGN_ID_DARK )
			{
				Window	window = TimetableActivity.this.getWindow();
				// let the window draw the system bar backgrounds:
				window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
				// set statusBar color to black:
				window.setStatusBarColor(0xFF000000);
			}
			else if( settings_selectedDesign == DesignConstants.DESIGN_ID_DESK )
			{
				Window	window = TimetableActivity.this.getWindow();
				// let the window draw the system bar backgrounds:
				window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
				// set statusBar color to black:
				window.setStatusBarColor(0xFF000000);
			}
		}
	}
	
	/**
	 * This method builds the general view design used in all the app activities. It sets the
	 * loaded background picture and its color to a new this view.
	 * 
	 * @param layout resource ID of the new design
	 * @param ignoredElementIDs resource ID's of elements in this view; currently not used
	 */
	protected void buildDesign( int layout, int[] ignoredElementIDs )
	{
		// build design, i.e. set main layout
		this.setContentView( layout );
		
		// find background elements
		final ImageView				backgroundImage = (ImageView) findViewById( R.id.backgroundPicture );
		// The layout passed in must contain backgroundPicture, backgroundColor and rootBody views.
		// Otherwise the casts or the calls on them fail with a NullPointerException.
		final LinearLayout			backgroundColor = (LinearLayout) findViewById( R.id.backgroundColor );
		// set background color which is then overlaid
		backgroundColor.setBackgroundColor( settings_backgroundColorWithAlpha );
		
		// add background picture
		if( backgroundDrawable != null )
		{
			// setBackgroundDrawable replaces the alpha color set just above on this layout, so
			// pattern designs show the drawable there instead of the color.
			if( DesignConstants.DESIGN_PATTERN [settings_selectedDesign] )
			{
				backgroundColor.setBackgroundDrawable( backgroundDrawable );
			}
			else
				backgroundImage.setImageDrawable( backgroundDrawable );
		}
		// no picture: use wall color of activated theme
		else
		{
			// This branch is also reached when a picture failed to load. For designs whose wall
			// color is -1, that value as an ARGB int is opaque white.
			backgroundImage.setBackgroundColor( DesignConstants.DESIGN_WALL_BACKGROUND_COLOR [settings_selectedDesign] );
		}
		
		// apply the design's text box color to the views below the root
		DesignUtils.modifyDesign( (ViewGroup) findViewById( R.id.rootBody ), DesignConstants.DESIGN_COLOR_TEXT_BOXES [settings_selectedDesign], settings_selectedDesign );
	}

	
	/** Builds the design of a layout that has no ignored elements. */
	protected void buildDesign( int layout )
	{
		buildDesign( layout, null );
	}
	
	/** Load all settings which have been done on the Settings page of the application. */
	protected void loadSettings()
	{
		// Every key is read with a default, so a fresh install works without any prior write. Key
		// names must match those used when the settings are stored.
		final SharedPreferences		settings = getSharedPreferences( "prefs", MODE_PRIVATE );
		
		// Index 0 is monday and 6 is sunday, the same numbering as WeekCalendar.getDayIdOfWeek.
		settings_daysVisible [0] = settings.getBoolean( "monday", true );
		settings_daysVisible [1] = settings.getBoolean( "tuesday", true );
		settings_daysVisible [2] = settings.getBoolean( "wednesday", true );
		settings_daysVisible [3] = settings.getBoolean( "thursday", true );
		settings_daysVisible [4] = settings.getBoolean( "friday", true );
		settings_daysVisible [5] = settings.getBoolean( "saturday", false );
		settings_daysVisible [6] = settings.getBoolean( "sunday", false );
		// Java evaluates the default argument eagerly, so generateAppID runs on every load even
		// when KEY_APP_ID is stored. Its result is only used when the key is absent.
		settings_appID = settings.getString( "KEY_APP_ID", generateAppID() );
		// getDefaultUri can return null. In that case the ringtone default is the empty string.
		settings_notificationsRingtone = settings.getString( "KEY_NOTIFICATION_RINGTONE", ( RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ) != null ) ? RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION ).toString()
								: "" );
		settings_firstDayOfWeek = settings.getInt( "KEY_FIRST_DAY_OF_WEEK", 0 );
		settings_fontsizeWeekview = settings.getInt( "KEY_FONTSIZE_WEEKVIEW", 1 );
		settings_notificationsAlarmMode = settings.getInt( "KEY_NOTIFICATIONS_ALARM_MODE", 0 );
		settings_mute = settings.getInt( "KEY_MUTE", 0 );
		settings_mute_before_minutes = settings.getInt( "KEY_MUTE_BEFORE_MINUTES", 0 );
		settings_mute_after_minutes = settings.getInt( "KEY_MUTE_AFTER_MINUTES", 0 );
		settings_hideEmptyDays = settings.getBoolean( "KEY_HIDE_EMPTY_DAYS", false );
		settings_startWithDayview = settings.getBoolean( "KEY_START_WITH_DAYVIEW", false );
		settings_pastSubjectsTransparent = settings.getBoolean( "KEY_PAST_SUBJECTS_TRANSPARENT", true );
		settings_notifications_enabled = settings.getBoolean( "KEY_NOTIFICATIONS", true );
		settings_timeIntervalsVisible = settings.getBoolean( "KEY_TIMEINTERVALS_VISIBLE", true );
		settings_timeIntervalNumbersVisible = settings.getBoolean( "KEY_TIMEINTERVAL_NUMBERS_VISIBLE", true );
		settings_timeIntervalNumbersLeft = settings.getBoolean( "KEY_TIMEINTERVAL_NUMBERS_LEFT", false );
		settings_currentWeekIsInversed = settings.getBoolean( "currentweekisinversed", false );
		settings_showAds = settings.getBoolean( "KEY_SHOWADS", true );
		settings_showAdsMagazin = settings.getBoolean( "KEY_SHOWADS_MAGAZIN", true );
		settings_premium = settings.getBoolean( "KEY_PREMIUM", false );
		settings_devmode = settings.getBoolean( "KEY_DEVMODE", false );
		settings_displayTimetableName = settings.getBoolean( "KEY_DISPLAY_TIMETABLE_NAME", false );
		settings_startInterval = settings.getInt( "KEY_STARTINTERVAL", 1 );
		settings_displayLocation = settings.getBoolean( "KEY_DISPLAY_LOCATION", false );
		settings_displayType = settings.getBoolean( "KEY_DISPLAY_TYPE", false );
		// Until the user stores a choice, the format follows the system 24 hour setting.
		settings_24HoursFormat = settings.getBoolean( "KEY_24_HOURS_FORMAT", DateFormatUtils.is24HourFormat( this ) );
		settings_dateBesideWeekday = settings.getBoolean( "KEY_DATE_BESIDE_WEEKDAY", false );
		settings_displayWeekNumber = settings.getBoolean( "KEY_DISPLAY_WEEK_NUMBERS", false );
		settings_checkedForPremium = settings.getBoolean( "KEY_CHECKED_FOR_PREMIUM", false );
		settings_skipHolidayWeeks = settings.getBoolean( "KEY_SKIP_HOLIDAY_WEEKS", false );
		settings_currentDatabase = settings.getInt( "KEY_ACTIVE_DATABASE", 0 );
		settings_default_timeperiod_start = settings.getLong( "KEY_DEFAULT_TIMEPERIOD_START", ((long) 0) );
		// Defaults of 0 and Long.MAX_VALUE make the default period unbounded on both sides.
		settings_default_timeperiod_end = settings.getLong( "KEY_DEFAULT_TIMEPERIOD_END", Long.MAX_VALUE );
		settings_crashTime = settings.getLong( "KEY_CRASH_TIME", -1 );
		
		// Null means no custom picture, and the design's own picture is used further down.
		settings_backgroundImagePath = settings.getString( "imagepath", null );
		
		settings_timetable_label_1 = settings.getString( "KEY_TIMETABLE_LABEL_1", GeneralUtils.getDefaultTimetableLabel( this, 1 ) );
		settings_timetable_label_2 = settings.getString( "KEY_TIMETABLE_LABEL_2", GeneralUtils.getDefaultTimetableLabel( this, 2 ) );
		settings_timetable_label_3 = settings.getString( "KEY_TIMETABLE_LABEL_3", GeneralUtils.getDefaultTimetableLabel( this, 3 ) );
		settings_timetable_label_4 = settings.getString( "KEY_TIMETABLE_LABEL_4", GeneralUtils.getDefaultTimetableLabel( this, 4 ) );
		
		// check if selected design still exists, if not show default design
		settings_selectedDesign = settings.getInt( "design", 1 );
		// Every DesignConstants array below is indexed by this value, so a stored index at or
		// beyond DESIGN_NAMES.length falls back to design 1.
		if( settings_selectedDesign >= DesignConstants.DESIGN_NAMES.length )
			settings_selectedDesign = DesignConstants.DESIGN_ID_SIMPLE;
		
		// give theme settings standard management
		if( DesignConstants.DESIGN_CUSTOMIZABLE [settings_selectedDesign] )
		{
			// Only customizable designs read user values. For fixed designs the stored user values
			// are left untouched but ignored while that design is active.
			settings_subjectTransparency = settings.getInt( "subjecttransparency", SettingsConstants.DEFAULT_SUBJECTTRANSPARENCY );
			// This becomes the alpha of settings_backgroundColorWithAlpha at the end of this
			// method. For example, 128 with color 0xFF336699 gives 0x80336699.
			settings_backgroundTransparency = settings.getInt( "backgroundtransparency", SettingsConstants.DEFAULT_BACKGROUNDTRANSPARENCY );
			settings_textColor = settings.getInt( "textcolor", SettingsConstants.DEFAULT_TEXTCOLOR );
			settings_backgroundColor = settings.getInt( "backgroundcolor", SettingsConstants.DEFAULT_BACKGROUNDCOLOR );
			settings_timeColor = settings.getInt( "timecolor", SettingsConstants.DEFAULT_TIMECOLOR );
		}
		// override theme settings, since they cant be changed
		else
		{
			settings_subjectTransparency = DesignConstants.DESIGN_SUBJECT_TRANSPARENCY [settings_selectedDesign];
			settings_backgroundTransparency = DesignConstants.DESIGN_BACKGROUND_TRANSPARENCY [settings_selectedDesign];
			settings_textColor = DesignConstants.DESIGN_COLOR_TEXT_WEEKVIEW [settings_selectedDesign];
			settings_backgroundColor = DesignConstants.DESIGN_BACKGROUND_COLOR [settings_selectedDesign];
			settings_timeColor = DesignConstants.DESIGN_COLOR_TIME [settings_selectedDesign];
		}
		
		// background color for dialogs or popups whereas textColor refers only to weekview
		settings_popupBackgroundColor = DesignConstants.DESIGN_POPUP_BACKGROUND_COLOR [settings_selectedDesign];
		
		// background picture which is either selected by the user or given by the design
		backgroundDrawable = null;
		
		// NULL signals that no background picture could be retrieved;
		// a picture is only loaded if the design has no wall color (-1)
		if( ( DesignConstants.DESIGN_WALL_BACKGROUND_COLOR [settings_selectedDesign] == -1 ) && ( withBackgroundImage == true ) )
		{
			// Catching Error covers OutOfMemoryError from decoding. On failure backgroundDrawable
			// stays null, unless the full picture was already decoded and only the thumbnail
			// failed.
			try
			{
				
				// if background picture of a specific path has been chosen
				if( settings_backgroundImagePath != null )
				{
					final Bitmap		bitmapImage = BitmapFactory.decodeFile( settings_backgroundImagePath );
					backgroundDrawable = ( bitmapImage != null ) ? new BitmapDrawable( bitmapImage ) : null;
					
					// for activity_settings store thumbnail too
					if( this instanceof Settings )
					{
						final BitmapFactory.Options opts = new BitmapFactory.Options();
						// Decodes at 1/16 of width and height, i.e. 1/256 of the pixels. For
						// example, 1600x1200 becomes 100x75.
						opts.inSampleSize = 16;
						final Bitmap thumbnailImage = BitmapFactory.decodeFile( settings_backgroundImagePath, opts );
						backgroundDrawableThumb = new BitmapDrawable( thumbnailImage );
					}
				}
				// design's default background picture
				else if( DesignConstants.DESIGN_BACKGROUND_IMAGE [settings_selectedDesign] != -1 )
				{
					backgroundDrawable = getResources().getDrawable( DesignConstants.DESIGN_BACKGROUND_IMAGE [settings_selectedDesign] );
					// for activity_settings store thumbnail too (only for customizable designs)
					if( ( this instanceof Settings ) && ( DesignConstants.DESIGN_CUSTOMIZABLE [settings_selectedDesign] ) )
					{
						// backgroundDrawableThumb is not reset at the start of loadSettings. When
						// no branch assigns it, it keeps its earlier value.
						backgroundDrawableThumb = getResources().getDrawable( DesignConstants.DESIGN_BACKGROUND_IMAGE_THUMB [settings_selectedDesign] );
					}
				}
				
			} catch( final Error e )
			{
				// buildDesign then falls back to the design's wall color because
				// backgroundDrawable is null.
				Log.e( TAG, "Load background picture failed. Not enough memory left!", e );
			}
		}
		
		// compute color with alpha set
		settings_backgroundColorWithAlpha = Color.argb( settings_backgroundTransparency, Color.red( settings_backgroundColor ), Color.green( settings_backgroundColor ), Color.blue( settings_backgroundColor ) );
	}
	
	/**
	 * Generate unique application identifier.
	 * The ID is built from the device's android ID followed by a hash of build information,
	 * locale information and the current time.
	 * 
	 * @return	the new unique application ID
	 */
	protected String generateAppID()
	{
		// retrieve device-related information
		final String		osBuild = android.os.Build.BOARD + android.os.Build.BRAND + android.os.Build.CPU_ABI + android.os.Build.DEVICE + android.os.Build.DISPLAY + android.os.Build.HOST + android.os.Build.ID + android.os.Build.PRODUCT;
		
		// retrieve language information
		final String		locale = Locale.getDefault().getDisplayLanguage() + Locale.getDefault().getDisplayCountry() + Locale.getDefault().getDisplayName() + Locale.getDefault().getDisplayVariant();
		
		// retrieve current time
		final long			time = System.currentTimeMillis();
		
		// generate ID
		final String		ID = android.provider.Settings.Secure.getString( getContentResolver(), android.provider.Settings.Secure.ANDROID_ID ) + String.valueOf( osBuild.hashCode() + locale.hashCode() + time );
		
		// osBuild.hashCode() + locale.hashCode() is int addition that may wrap before time is
		// added as a long. String concatenation turns a null ANDROID_ID into the text null.
		return ID;
	}
	
	/**
	 * Starts the intent's viewer. With no app to handle it, the error is caught and shown as a
	 * toast instead of crashing.
	 */
	protected void startActivityOrShowError(Intent intent)
	{
		try{
			startActivity(intent);
		}catch (Throwable t){
			t.printStackTrace();
			Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Result code 6 reaches the calling activity when this one finishes. Calling this repeatedly
	 * sets the same code.
	 */
	protected void dataHasChanged()
	{
		// set result code: data has changed, only needed when data has been changed
		setResult( Constants.RESULT_DATA_CHANGED );
	}
	

	
	/** Lock the screen orientation to the current one. */
	@SuppressLint("NewApi")
	protected void lockOrientation()
	{
		// getRotation is relative to the device's natural orientation, so the aspect ratio is
		// needed to pick an absolute orientation. For example, a natural-landscape tablet at
		// ROTATION_90 with height > width locks to reverse portrait.
		final Display display = getWindowManager().getDefaultDisplay();
		final int rotation = display.getRotation();
		final int displayWidth;
		final int displayHeight;
		// getSize only exists from HONEYCOMB_MR2 on. This guard is why the NewApi lint warning is
		// suppressed.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 )
		{
			displayHeight = display.getHeight(); // deprecated
			displayWidth = display.getWidth(); // deprecated
		}
		else
		{
			final Point size = new Point();
			display.getSize( size );
			displayHeight = size.y;
			displayWidth = size.x;
		}
		switch( rotation )
		{
			case Surface.ROTATION_0:
				// A square display, where height equals width, falls into the else branch of each
				// case.
				if( displayHeight > displayWidth )
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
				else
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				}
				break;
			case Surface.ROTATION_90:
				if( displayWidth > displayHeight )
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				}
				else
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
				}
				break;
			case Surface.ROTATION_180:
				if( displayHeight > displayWidth )
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
				}
				else
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
				}
				break;
			case Surface.ROTATION_270:
				if( displayWidth > displayHeight )
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
				}
				else
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
				break;
			// Unreachable for the four Surface values; it mirrors ROTATION_0.
			default:
				if( displayHeight > displayWidth )
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
				else
				{
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				}
				break;
		}
	}
}
