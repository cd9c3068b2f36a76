/*
 * Base activity for the three item list screens, with the subclass choosing exercises, exams or
 * notes through getActivityType. onCreate opens the shared dataBase, which stays open until
 * onDestroy, fills the notification and media caches, and builds the subject and time spinners.
 * Those spinners' listeners store subjectSpinnerSelection and timeSpinnerSelection and then call
 * the subclass's updateList. The time spinner also learns whether the user tends to switch to
 * "anytime", and stores that per screen in preferences. Context menu actions show an item's
 * pictures or recordings, after a storage permission check, or list the web links found in its
 * text.
 */
package com.selteren.events;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.TimetableActivity;
import com.selteren.model.MediaObject;
import com.selteren.model.NotificationObject;
import com.selteren.model.TimetableObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DesignConstants;
import com.selteren.utils.DesignUtils;
import com.selteren.utils.DialogUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.WidgetUpdateTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

public abstract class ItemsActivity extends TimetableActivity {
	
	protected static final String TAG = "* ItemsActivity *";
	
	/**
	 * Positions in the time spinner. Position 2 exists only when subjectTime is non-zero, because
	 * the spinner then gets three entries instead of two.
	 */
	protected static final int TIME_SPINNER_ANYTIME = 0;
	protected static final int TIME_SPINNER_TODAY = 1;
	protected static final int TIME_SPINNER_SLECTED_DAY = 2;
	
	/**
	 * Action codes. They also serve as permission request codes, so onRequestPermissionsResult
	 * gets the code back and can pass it straight to performAction.
	 */
	private final int ACTION_LIST_PICTURES = 0;
	private final int ACTION_LIST_RECORDINGS = 1;
	
	protected static final int CLASS_NEW_ITEM = 0;
	
	/**
	 * Context menu item ids starting at Menu.FIRST. onContextItemSelected handles the first four,
	 * and any other id goes to the superclass.
	 */
	protected static final int MENU_ITEM_PICTURES = Menu.FIRST;
	protected static final int MENU_ITEM_RECORDINGS = Menu.FIRST + 1;
	protected static final int MENU_ITEM_LINKS = Menu.FIRST + 2;
	protected static final int MENU_ITEM_EDIT = Menu.FIRST + 3;
	protected static final int MENU_ITEM_MARK_DONE = Menu.FIRST + 4;
	protected static final int MENU_ITEM_MARK_UNDONE = Menu.FIRST + 5;
	
	/**
	 * Preference key prefixes. The activity type is appended, so each screen keeps its own flag
	 * and counter; for exams (type 1) the flag key is "KEY_ALWAYS_ALL_ITEMS_1".
	 */
	public static final String KEY_ALWAYS_ALL_ITEMS_ = "KEY_ALWAYS_ALL_ITEMS_";
	public static final String KEY_TIME_SELECTION_HABIT_COUNTER_ = "KEY_TIME_SELECTION_HABIT_COUNTER_";
	/**
	 * The habit counter must reach +2 or -2 before the always-show-all flag is switched on or off,
	 * so one unusual choice does not flip it.
	 */
	private static final int HABIT_THRESHOLD = 2;
	
	protected ArrayList<String> listOfSubjectNames;
	protected Spinner subjectSpinner;
	protected Spinner timeSpinner;
	protected long subjectID;
	protected String subjectName;
	/**
	 * Null means "all subjects". Otherwise it holds the short subject name chosen in the spinner.
	 */
	protected String subjectSpinnerSelection;
	protected int timeSpinnerSelection;
	protected DbAdapter dataBase;
	/**
	 * Zero means no day was passed in the intent.
	 */
	protected long subjectTime = 0;
	protected Cursor cursor;
	protected SimpleCursorAdapter simpleCursorAdapter;
	/**
	 * Stays false until the first subject spinner callback, which only sets it; later callbacks
	 * reload the list.
	 */
	protected boolean initialized = false;
	protected boolean comingFromWidget = false;
	
	protected HashMap<Long, Integer> colorCache = new HashMap<Long, Integer>();
	/**
	 * Maps event id to notification time. It is rebuilt by fillNotificationsCache and stays empty
	 * for notes.
	 */
	protected HashMap<Long, Long> notificationsCache = new HashMap<Long, Long>();
	/**
	 * Keyed by event uid. Each list holds that event's media of type 0 in the order the database
	 * returned them.
	 */
	protected HashMap<String, List<MediaObject>> picturesCache = new HashMap<String, List<MediaObject>>();
	protected HashMap<String, List<MediaObject>> recordingsCache = new HashMap<String, List<MediaObject>>();
	/**
	 * Maps list row id to event uid. The picture and recording dialogs read it, and a row with no
	 * entry counts as having no media.
	 */
	protected HashMap<Long, String> rowIDToUidMap = new HashMap<Long, String>();
	
	protected HashMap<Integer, Boolean> listPositionsWithPics = new HashMap<Integer, Boolean>();
	protected HashMap<Integer, Boolean> listPositionsWithRecs = new HashMap<Integer, Boolean>();
	protected HashMap<Integer, Boolean> listPositionsWithLinks = new HashMap<Integer, Boolean>();
	
	/**
	 * Thumbnails made for the picture popup. They are recycled after the popup closes and in
	 * onDestroy.
	 */
	protected List<Bitmap> displayedBitmaps = new ArrayList<Bitmap>();
	
	/**
	 * The two flags together limit habit learning in updateListTime to the first time spinner
	 * change that follows its initial selection.
	 */
	private boolean activityJustStarted = true;
	private boolean timeListInitialized = false;
	
	protected abstract void updateList();
	protected abstract void startNewItemActivity();
	protected abstract void editItem(long id);
	protected abstract int getEventType();
	protected abstract int getActivityType();
	protected abstract String getAllItemText(long eventID);
	
	protected static final int ACTIVITY_TYPE_EXERCISES = 0;
	protected static final int ACTIVITY_TYPE_EXAMS = 1;
	protected static final int ACTIVITY_TYPE_NOTES = 2;
	
	/**
	 * The switch leaves layoutResID at 0 for an activity type it does not know.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		int layoutResID = 0;
		switch (getActivityType()){
			case ACTIVITY_TYPE_EXERCISES:
				layoutResID = R.layout.exercises;
				break;
			case ACTIVITY_TYPE_EXAMS:
				layoutResID = R.layout.exams;
				break;
			case ACTIVITY_TYPE_NOTES:
				layoutResID = R.layout.notes;
				break;
		}
		buildDesign(layoutResID, new int[] {0, 1});
		
		LinearLayout headingContainer = (LinearLayout) findViewById(R.id.heading_container);
		headingContainer.setBackgroundResource(DesignConstants.DESIGN_DRAWABLE_HEADING_TOP[settings_selectedDesign]);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		
		Spinner navigationSpinner = (Spinner) findViewById(R.id.spinner_nav);
		
		ArrayAdapter<CharSequence> adapterNav = ArrayAdapter.createFromResource(this, R.array.items_spinner, R.layout.spinner_text_white);
		adapterNav.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		navigationSpinner.setAdapter(adapterNav);
		
		int selectedPosition = 0;
		// The navigation spinner's positions match the activity type constants, 0 to 2. Setting
		// the selection fires the listener for the current screen, and onNavigationItemSelected
		// ignores that.
		switch (getActivityType()){
			case ACTIVITY_TYPE_EXERCISES:
				selectedPosition = 0;
				break;
			case ACTIVITY_TYPE_EXAMS:
				selectedPosition = 1;
				break;
			case ACTIVITY_TYPE_NOTES:
				selectedPosition = 2;
				break;
		}
		navigationSpinner.setSelection(selectedPosition);
		
		navigationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				ItemsActivity.this.onNavigationItemSelected(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// Only a launch that carries this extra counts as coming from the widget; Home then
		// restarts the app instead of just finishing. The extra is removed so later reads of the
		// intent in this activity do not switch the timetable again.
		if (getIntent().hasExtra("EXTRA_TIMETABLE_ID")){
			comingFromWidget = true;
			int timetableToActivate = getIntent().getIntExtra("EXTRA_TIMETABLE_ID", -1);
			getIntent().removeExtra("EXTRA_TIMETABLE_ID");
			changeActiveTimetable(timetableToActivate);
		}
		
		dataBase = new DbAdapter(this);
		dataBase.open();
		
		if (getIntent().hasExtra("EXTRA_ID")){
			subjectID = getIntent().getExtras().getLong("EXTRA_ID");
			subjectName = getIntent().getExtras().getString("EXTRA_SUBJECT_NAME");
		}
		
		if (getIntent().hasExtra("EXTRA_TIME")){
			subjectTime = getIntent().getExtras().getLong("EXTRA_TIME");
		}
		
		// Must run after dataBase is opened, because updateMediaCache reads from it.
		// buildTimeSpinner must run after subjectTime is read, because it picks the entries and
		// the selection from that value.
		updateMediaCache();
		buildSubjectsSpinner();
		buildTimeSpinner();
		
		Drawable icon = GeneralUtils.getColoredIcon(this, R.drawable.ic_description_black_24dp, settings_selectedDesign);
		((Button) findViewById(R.id.button_search_all)).setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
	
	/**
	 * Switches the active timetable to the given id. Nothing happens when the id is already
	 * active, is -1 (the default when the extra is absent), or matches no stored timetable. A
	 * match is saved synchronously with commit, mirrored into settings_currentDatabase, and
	 * announced with the timetable name in place of $TIMETABLE.
	 */
	protected void changeActiveTimetable(int key){
		if (key == settings_currentDatabase || key == -1) return;
		
		DbAdapter readableDataBase = new DbAdapter(this);
		readableDataBase.openReadable();
		List<TimetableObject> listOfTimetables = readableDataBase.getListOfTimetables();
		readableDataBase.close();
		
		String nameOfNewTimetable = null;
		for (TimetableObject timetable: listOfTimetables){
			if (timetable.getID() == key){
				nameOfNewTimetable = timetable.getName();
				break;
			}
		}
		
		if (nameOfNewTimetable != null){
			SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
			SharedPreferences.Editor spe = settings.edit();
			spe.putInt("KEY_ACTIVE_DATABASE", key);
			spe.commit();
			settings_currentDatabase = key;
			
			String timetableChangedMessage = getResources().getString(R.string.timetable_activated);
			timetableChangedMessage = timetableChangedMessage.replace("$TIMETABLE", nameOfNewTimetable);
			Toast.makeText(ItemsActivity.this, timetableChangedMessage, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Exams read notification type 1 and exercises type 2. Notes return early, leaving a fresh
	 * empty map. If two notifications share an event id, the later one in the list overwrites the
	 * earlier.
	 */
	protected void fillNotificationsCache(){
		notificationsCache = new HashMap<Long, Long>();
		int notificationsType = 0;
		switch (getActivityType()){
			case ACTIVITY_TYPE_EXAMS:
				notificationsType = 1;
				break;
			case ACTIVITY_TYPE_EXERCISES:
				notificationsType = 2;
				break;
			case ACTIVITY_TYPE_NOTES:
				return;
		}
		DbAdapter database = new DbAdapter(this);
		database.openReadable();
		List<NotificationObject> listOfNotifications = database.getListOfNotifications(notificationsType);
		for (NotificationObject notification : listOfNotifications){
			notificationsCache.put(notification.getEventID(), notification.getNotificationTime());
		}
		database.close();
	}
	
	/**
	 * Position 0 is always the "all subjects" entry, and each later short name appears once,
	 * because of the contains check. The initial selection comes first from EXTRA_SPINNER_POSITION
	 * when it is within range, then from subjectName when it is in the list, and otherwise
	 * position 0.
	 */
	protected void buildSubjectsSpinner(){
		subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);
    	// The listener is set before the adapter, so the initial selection also goes through
    	// updateListSubject, where the initialized flag absorbs it.
    	subjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Recolors the shown text of the selected item. A missing or non-TextView child
				// throws, and the error is only logged.
				try {
					((TextView) parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(settings_textColor));
				} catch (Throwable t) {
					t.printStackTrace();
				}
				// pos indexes listOfSubjectNames, which is the adapter's own backing list. pos 0
				// means show all subjects.
				updateListSubject(listOfSubjectNames.get(pos), (pos == 0));
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	
    	DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();
		Cursor cur = dataBase.fetchAllSubjectNames();
		
		listOfSubjectNames = new ArrayList<String>();
		listOfSubjectNames.add(getResources().getString(R.string.all_subjects));
		if (cur != null){
			while (cur.moveToNext()){
				String subShort = cur.getString(cur.getColumnIndex("subjectshort"));
				if (!listOfSubjectNames.contains(subShort)){
					listOfSubjectNames.add(subShort);
				}
			}
			cur.close();
		}
		dataBase.close();
		
		ArrayAdapter<String> subjectsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listOfSubjectNames);
		subjectsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		subjectSpinner.setAdapter(subjectsAdapter);
		
		if (getIntent().hasExtra("EXTRA_SPINNER_POSITION")){
			if (subjectSpinner.getCount() > getIntent().getIntExtra("EXTRA_SPINNER_POSITION", 0)){
				subjectSpinner.setSelection(getIntent().getIntExtra("EXTRA_SPINNER_POSITION", 0));
			}
		}else{
			if ((subjectName != null) && (listOfSubjectNames.contains(subjectName))){
				if (subjectSpinner.getCount() > listOfSubjectNames.indexOf(subjectName)){
					subjectSpinner.setSelection(listOfSubjectNames.indexOf(subjectName));
				}
			}else if (subjectSpinner.getCount() > 0){
				subjectSpinner.setSelection(0);
			}
		}
	}
	
    /**
     * Builds the time spinner with "anytime" and "today", plus the formatted date of subjectTime
     * when one was given.
     */
    protected void buildTimeSpinner(){
    	timeSpinner = (Spinner) findViewById(R.id.time_spinner);
    	timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				try {
					((TextView) parent.getChildAt(0)).setTextColor(GeneralUtils.getViewElementFontColor(settings_textColor));
				} catch (Throwable t) {
					t.printStackTrace();
				}
				updateListTime(pos);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
    	
    	String anytime = getResources().getString(R.string.anytime);
		String today = getResources().getString(R.string.today);
		// This is formatted even when subjectTime is 0, but the date entry is used only when it is
		// non-zero.
		String selectedDay = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(subjectTime));
		String[] listOfTimeNamesWithDate = {anytime, today, selectedDay};
		String[] anytimeAndToday = {anytime, today};
		
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, (subjectTime != 0) ? listOfTimeNamesWithDate : anytimeAndToday);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinner.setAdapter(timeAdapter);
		
		if (subjectTime != 0){
			if (timeSpinner.getCount() > TIME_SPINNER_SLECTED_DAY){
				
				SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
				
				// With a day given, the learned per-screen flag decides between "anytime" and that
				// day. Without a day, position 0 ("anytime") is selected.
				boolean doAlwaysShowAll = settings.getBoolean(KEY_ALWAYS_ALL_ITEMS_ + getActivityType(), false);
				
				if (doAlwaysShowAll){
					timeSpinner.setSelection(TIME_SPINNER_ANYTIME);
				}else{
					timeSpinner.setSelection(TIME_SPINNER_SLECTED_DAY);
				}
			}
		}else{
			if (timeSpinner.getCount() > 0){
				timeSpinner.setSelection(0);
			}
		}
    }
    
    /**
     * The first call, normally from the initial selection, only sets timeListInitialized. The next
     * call, the user's first change, updates the habit counter while activityJustStarted is still
     * true, then clears it. Example: counter 1, the user picks anytime, the counter becomes 2 ≥ 2,
     * the flag is set true and the counter resets to 0. Picking the day counts down toward -2 and
     * clears the flag there. Picking "today" matches no case and stores the counter unchanged.
     */
    private void updateListTime(int timeSpinnerSelectionNew){
    	timeSpinnerSelection = timeSpinnerSelectionNew;
    	
		// Learn whether the user habitually switches from the preselected day to "anytime" right after start
		if (activityJustStarted && timeListInitialized){
	    	
			SharedPreferences settings = getSharedPreferences("prefs", MODE_PRIVATE);
			
			int anytimeHabitCounter = settings.getInt(KEY_TIME_SELECTION_HABIT_COUNTER_ + getActivityType(), 0);
					
			SharedPreferences.Editor settingsEditor = settings.edit();
			
			switch (timeSpinnerSelectionNew){
				case TIME_SPINNER_ANYTIME:
			    	anytimeHabitCounter++;
			    	
			    	if (anytimeHabitCounter >= HABIT_THRESHOLD){
			    		settingsEditor.putBoolean(KEY_ALWAYS_ALL_ITEMS_ + getActivityType(), true);
			    		anytimeHabitCounter = 0;
			    	}
			    	break;
				case TIME_SPINNER_SLECTED_DAY:
			    	anytimeHabitCounter--;
			    	
			    	if (anytimeHabitCounter <= - HABIT_THRESHOLD){
			    		settingsEditor.putBoolean(KEY_ALWAYS_ALL_ITEMS_ + getActivityType(), false);
			    		anytimeHabitCounter = 0;
			    	}
			    	break;
			}
			
	    	settingsEditor.putInt(KEY_TIME_SELECTION_HABIT_COUNTER_ + getActivityType(), anytimeHabitCounter);
	    	
	    	settingsEditor.apply();
		}
		
		if (timeListInitialized){
			activityJustStarted = false;
		}
		timeListInitialized = true;
		
		updateList();
    }
    
    /**
     * The first call is swallowed through initialized, so the subject spinner's initial callback
     * causes no reload; the time spinner's own callback loads the list. A later subject change
     * also ends the habit learning window.
     */
    private void updateListSubject(String subjectSpinnerSelection_, boolean showAll){
    	if (showAll == true){
    		subjectSpinnerSelection = null;
    	}else{
    		subjectSpinnerSelection = subjectSpinnerSelection_;
    	}
    	
    	if (initialized){
    		updateList();
    		activityJustStarted = false;
    	}
    	initialized = true;
    }
    
    /**
     * Passes the current subject position and name, with EXTRA_ID -1L, so the target screen keeps
     * the same subject filter. Its buildSubjectsSpinner prefers the position over the name.
     */
    protected void startExamsActivity(){
    	Intent i = new Intent(this, Exams.class);
    	Spinner subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);
		i.putExtra("EXTRA_SPINNER_POSITION", subjectSpinner.getSelectedItemPosition());
		i.putExtra("EXTRA_ID", -1L);
		i.putExtra("EXTRA_SUBJECT_NAME", subjectSpinnerSelection);
		startActivity(i);
		// Disables the transition animation, so switching screens from the navigation spinner
		// looks like one screen.
		overridePendingTransition(0, 0);
    }
    
    protected void startExercisesActivity(){
		Intent i = new Intent(this, Exercises.class);
		Spinner subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);
		i.putExtra("EXTRA_SPINNER_POSITION", subjectSpinner.getSelectedItemPosition());
		i.putExtra("EXTRA_ID", -1L);
		i.putExtra("EXTRA_SUBJECT_NAME", subjectSpinnerSelection);
		startActivity(i);
		overridePendingTransition(0, 0);
    }
	
    protected void startNotesActivity(){
		Intent i = new Intent(this, Notes.class);
		Spinner subjectSpinner = (Spinner) findViewById(R.id.subjects_spinner);
		i.putExtra("EXTRA_SPINNER_POSITION", subjectSpinner.getSelectedItemPosition());
		i.putExtra("EXTRA_ID", -1L);
		i.putExtra("EXTRA_SUBJECT_NAME", subjectSpinnerSelection);
		startActivity(i);
		overridePendingTransition(0, 0);
    }
    
    /**
     * Rebuilds the notification cache, then groups this event type's media by event uid. Type 0
     * goes to pictures, type 1 goes to recordings, and any other type is skipped. Each list keeps
     * database order, which the recordings dialog numbers from 1.
     */
    protected void updateMediaCache(){
		fillNotificationsCache();
		
		List<MediaObject> mediaList = dataBase.getMediaOfEventType(getEventType());
		picturesCache.clear();
		recordingsCache.clear();
		for (MediaObject mediaObject : mediaList){
			switch (mediaObject.getMediaType()) {
				case 0: {
					List<MediaObject> pictureList = picturesCache.get(mediaObject.getEventUID());
					if (pictureList == null){
						pictureList = new LinkedList<MediaObject>();
					}
					pictureList.add(mediaObject);
					picturesCache.put(mediaObject.getEventUID(), pictureList);
					break;
				}
				case 1: {
					List<MediaObject> recordingsList = recordingsCache.get(mediaObject.getEventUID());
					if (recordingsList == null){
						recordingsList = new LinkedList<MediaObject>();
					}
					recordingsList.add(mediaObject);
					recordingsCache.put(mediaObject.getEventUID(), recordingsList);
					break;
				}
			}
		}
    }
    
    private void showImage(MediaObject picture){
    	if (picture != null){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Media type 0 selects the picture URI form, matching the cache grouping above.
			intent.setDataAndType(MediaObject.getMediaURI(0, picture.getPath()), "image/*");
			startActivityOrShowError(intent);
		}
    }
    
    /**
     * With no results, the "display all" button is hidden when both spinners are already at
     * position 0, because pressing it would change nothing.
     */
    protected void changeSearchAllButtonVisibility(boolean showNoItemsInfo){
		if (showNoItemsInfo){
			((LinearLayout) findViewById(R.id.container_no_results)).setVisibility(LinearLayout.VISIBLE);
			
			if ((subjectSpinner.getSelectedItemPosition() == 0) && (timeSpinner.getSelectedItemPosition() == 0)){
				((Button) findViewById(R.id.button_search_all)).setVisibility(LinearLayout.GONE);
			}else{
				((Button) findViewById(R.id.button_search_all)).setVisibility(LinearLayout.VISIBLE);
			}
		}else{
			((LinearLayout) findViewById(R.id.container_no_results)).setVisibility(LinearLayout.GONE);
		}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_add, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// After a widget launch, finishing might leave no screen behind, so the app is
				// restarted instead.
				if (comingFromWidget){
					GeneralUtils.restartApp(this);
				}else{
					finish();
				}
				break;
			case R.id.action_add:
				startNewItemActivity();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dataBase.close();
		// Runs after the database is closed. Recycling is posted with a delay, so it happens after
		// this call returns.
		recycleBitmaps();
	}
	
	/**
	 * Reacts to any request code, but only to RESULT_DATA_CHANGED. It refreshes the widgets,
	 * reloads the notification and media caches from the database, and hides the no-results
	 * container.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		if (resultCode == Constants.RESULT_DATA_CHANGED){
			new WidgetUpdateTask(getApplicationContext()).execute();
			
			updateMediaCache();
			
			changeSearchAllButtonVisibility(false);
		}
	}
	
	/**
	 * Set by onContextItemSelected. The permission callback carries only the action code, so the
	 * event id waits here until the action runs.
	 */
	private long selectedEventID;
	
	/**
	 * With no pictures it shows a message titled with "(0)". Otherwise it shows a popup and draws
	 * the thumbnails 100 ms later, after the dialog has been shown. If the container still has no
	 * width then, drawPicturesToPopup falls back to 200 px.
	 */
	private void displayPictures(final long selectedEventID){
		int picCount = 0;
		if (rowIDToUidMap.containsKey(selectedEventID) && picturesCache.containsKey(rowIDToUidMap.get(selectedEventID))){
			picCount = picturesCache.get(rowIDToUidMap.get(selectedEventID)).size();
		}
		
		if (picCount > 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_pictures, null);
			DesignUtils.modifyDesignOfPopup(view, settings_selectedDesign);
			final LinearLayout picturesContainer = (LinearLayout) view.findViewById(R.id.container);
			alert.setTitle(getResources().getString(R.string.pictures));
			new Handler().postDelayed(new Runnable() {
				public void run() {
					drawPicturesToPopup(selectedEventID, picturesContainer, view);
				}
			}, 100);
			
			alert.setView(view);
			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Both OK and cancel recycle the thumbnails, so each way of closing the popup
					// frees them.
					dialog.cancel();
					recycleBitmaps();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					recycleBitmaps();
				}
		    });
			alert.show();
		}else{
    		DialogUtils.showSimpleMessageDialog(this, getResources().getString(R.string.pictures) + " (" + picCount + ")", getResources().getString(R.string.no_pictures_available));
		}
	}
	
	/**
	 * Posted 200 ms later instead of run at once, so recycling happens after the dialog's
	 * dismissal has been handled.
	 */
	private void recycleBitmaps(){
		Runnable runner = new Runnable() {
		    public void run() {
		    	performRecycleBitmaps();
		    }
		};
		new Handler().postDelayed(runner, 200);
	}
	
	private void performRecycleBitmaps(){
		if (displayedBitmaps != null){
			for (Bitmap bitmap : displayedBitmaps){
				if ((bitmap != null) && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
		}
	}
	
	/**
	 * Thumbnail width is the container width, and height is a fifth of it. A 1000 px container
	 * gives 1000×200, and a 0 width falls back to 200×40. Each picture is decoded to the target
	 * height, cropped to the thumbnail size, and its decoded bitmap recycled. The thumbnail is
	 * kept in displayedBitmaps for later recycling.
	 */
	private void drawPicturesToPopup(final long selectedEventID, final LinearLayout picturesContainer, final View view){
		if ((view != null) && (picturesContainer != null) && (rowIDToUidMap.containsKey(selectedEventID)) && (picturesCache.containsKey(rowIDToUidMap.get(selectedEventID)))){
			int thumbnailWidth = picturesContainer.getWidth();
			if (thumbnailWidth == 0){
				thumbnailWidth = 200;
			}
			int thumbnailHeigth = thumbnailWidth / 5;
			for (final MediaObject mediaObject : picturesCache.get(rowIDToUidMap.get(selectedEventID))){
				if (mediaObject.getMediaType() == 0){
					Bitmap thumbImage;
					// A picture that fails to load is skipped and the loop goes on with the next.
					try {
						Bitmap originalBitmap = GeneralUtils.getScaledBitmap(mediaObject.getFullPath(), thumbnailHeigth);
						thumbImage = ThumbnailUtils.extractThumbnail(originalBitmap, thumbnailWidth, thumbnailHeigth);
						originalBitmap.recycle();
						displayedBitmaps.add(thumbImage);
					}catch (Throwable t){
						t.printStackTrace();
						continue;
					}
					if (thumbImage != null){
						ImageView iv = new ImageView(view.getContext());
						iv.setImageBitmap(thumbImage);
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								showImage(mediaObject);
							}
						});
						picturesContainer.addView(iv);
					}
				}
			}
			// Removes the "please wait" text only after every picture has been tried.
			view.findViewById(R.id.tv_pleaseWait).setVisibility(View.GONE);
		}
	}

	/**
	 * Entries are labelled "recording 1" to "n" in cache order, so the clicked index picks the
	 * same element of recordingsOfItem. With none, a message titled "(0)" is shown.
	 */
	private void showRecordings(final long selectedEventID){
		int recCount = 0;
		if (rowIDToUidMap.containsKey(selectedEventID) && recordingsCache.containsKey(rowIDToUidMap.get(selectedEventID))){
			recCount = recordingsCache.get(rowIDToUidMap.get(selectedEventID)).size();
		}
		
		if (recCount > 0){
			
			final List<MediaObject> recordingsOfItem = recordingsCache.get(rowIDToUidMap.get(selectedEventID));
			
			String[] array = new String[recCount];
			for (int i = 0; i < recCount; i++) {
				String recordingString = getResources().getString(R.string.audio_recording) + " " + (i+1);
				array[i] = recordingString;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(true)
				   .setItems(array, new DialogInterface.OnClickListener() {
					      public void onClick(DialogInterface dialog, int item) {
					    	  playRecording(recordingsOfItem.get(item));
					      }
				  })
				  .setTitle(getResources().getString(R.string.audio_recordings))
				  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}else{
    		DialogUtils.showSimpleMessageDialog(this, getResources().getString(R.string.audio_recordings) + " (" + recCount + ")", getResources().getString(R.string.no_recordings_available));
		}
	}
	
	private void playRecording(MediaObject recording){
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		// Media type 1 selects the recording URI form.
		intent.setDataAndType(MediaObject.getMediaURI(1, recording.getPath()), "audio/*");
		startActivityOrShowError(intent);
	}
	
	/**
	 * Resets both filters to position 0; their listeners then reload the list. getChildCount
	 * checks the displayed child views, not the adapter's entries.
	 */
	public void onButtonClickDisplayAll(View v){
		if (subjectSpinner.getChildCount() > 0){
			subjectSpinner.setSelection(0);
		}
		if (timeSpinner.getChildCount() > 0){
			timeSpinner.setSelection(0);
			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id of the long-pressed list entry. It is stored before any permission
		// request, because the dialogs read it later. Any context action also ends the habit
		// learning window.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		activityJustStarted = false;
		selectedEventID = info.id;
		switch (item.getItemId()) {
			case MENU_ITEM_PICTURES:
				checkReadWritePermission(ACTION_LIST_PICTURES);
				return true;
			case MENU_ITEM_RECORDINGS:
				checkReadWritePermission(ACTION_LIST_RECORDINGS);
				return true;
			case MENU_ITEM_LINKS:
				listLinks(info.id);
				return true;
			case MENU_ITEM_EDIT:
				editItem(info.id);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	private void displayPicturesOfSelectedEvent(){
		displayPictures(selectedEventID);
	}
	
	private void showRecordingsOfSelectedEvent(){
		showRecordings(selectedEventID);
	}
	
	/**
	 * On API 23 and later, both storage permissions are requested unless both are already granted,
	 * with the action as request code. Older versions grant them at install, so the action runs at
	 * once.
	 */
	private void checkReadWritePermission(int action){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, action);
			} else {
				performAction(action);
			}
		} else {
			performAction(action);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, as when the request is interrupted, is treated like a denial.
		if (grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED)) {
			performAction(requestCode);
		} else {
			Log.e("Permission", "Denied");
			Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Only the two listing actions are known; any other code does nothing.
	 */
	private void performAction(int action){
		switch(action){
			case ACTION_LIST_PICTURES:
				displayPicturesOfSelectedEvent();
				break;
			case ACTION_LIST_RECORDINGS:
				showRecordingsOfSelectedEvent();
				break;
		}
	}
	
	/**
	 * Gets the item's full text from the subclass. It shows a toast when no link is found, and a
	 * picker otherwise.
	 */
	private void listLinks(long selectedEventID){
		String titleAndDescription = getAllItemText(selectedEventID);
		
		List<String> links = extractLinks(titleAndDescription);
		
		if (links.isEmpty()){
			Toast.makeText(this, R.string.no_links_available, Toast.LENGTH_SHORT).show();
		}else{
			linkSelector(links);
		}
	}
	
	protected static List<String> extractLinks(String text){
		List<String> links = new ArrayList<String>();
		String[] words = text.split(" ");
        for (String word : words){
        	String[] subStrings = word.split("\\r?\\n");
            for (String stringWithPossibleLink : subStrings){
            	if (stringWithPossibleLink.endsWith(",") || stringWithPossibleLink.endsWith(".")){
            		stringWithPossibleLink = stringWithPossibleLink.substring(0, stringWithPossibleLink.length() - 1);
            	}
            	if (android.util.Patterns.WEB_URL.matcher(stringWithPossibleLink).matches()){
            		if (!(stringWithPossibleLink.startsWith("http://") || stringWithPossibleLink.startsWith("https://"))){
            			stringWithPossibleLink = "http://" + stringWithPossibleLink;
            		}
            		links.add(stringWithPossibleLink);
            	}
            }
        }
        return links;
	}
	
    private void openLink(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivityOrShowError(intent);
    }
	
    /**
     * The dialog has no buttons: tapping an entry opens that link, and back or an outside tap
     * cancels it.
     */
    private void linkSelector(List<String> links){
		final String[] array = links.toArray(new String[links.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true)
			   .setItems(array, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int item) {
				    	  openLink(array[item]);
				      }
			  });
		AlertDialog alert = builder.create();
		alert.show();
    }
    
	/**
	 * Choosing the current screen's own entry does nothing, which also absorbs the callback from
	 * the initial setSelection. Any other choice opens that screen and finishes this one.
	 */
	private boolean onNavigationItemSelected(int itemPosition){
		switch (itemPosition){
			case 0:
				if (getActivityType() != ACTIVITY_TYPE_EXERCISES){
					startExercisesActivity();
					finish();
				}
				break;
			case 1:
				if (getActivityType() != ACTIVITY_TYPE_EXAMS){
					startExamsActivity();
					finish();
				}
				break;
			case 2:
				if (getActivityType() != ACTIVITY_TYPE_NOTES){
					startNotesActivity();
					finish();
				}
				break;
		}
		return true;
	}
}
