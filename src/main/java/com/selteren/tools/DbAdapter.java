package com.selteren.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.selteren.main.Constants;
import com.selteren.main.Utils;
import com.selteren.model.CancellationObject;
import com.selteren.model.ExamObject;
import com.selteren.model.ExerciseObject;
import com.selteren.model.FreeDayObject;
import com.selteren.model.MediaObject;
import com.selteren.model.NoteObject;
import com.selteren.model.NotificationObject;
import com.selteren.model.SubjectObject;
import com.selteren.model.TimetableObject;
import com.selteren.utils.CalendarUtils;
import com.selteren.utils.FileUtils;
import com.selteren.utils.GeneralUtils;
import com.selteren.utils.Legacy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DbAdapter {

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private static final String BRACKET_CLOSE_FINISH = " ); ";
	private static final String BRACKET_OPEN = " ( ";
	private static final String COMMA = ", ";
	private static final String CREATE_IF_NOT_EXISTS = "CREATE TABLE IF NOT EXISTS ";
	/**
	 * Every table gets this _id column. Row IDs of TABLE_TIMETABLES double as table-name suffixes,
	 * so they must not be reused.
	 */
	private static final String ID_AUTOINCREMENT = " _id integer primary key autoincrement ";

	private static final String DROP_TABLE_IF_EXISTS = " DROP TABLE IF EXISTS ";
	private static final String ALTER_TABLE = " ALTER TABLE ";
	private static final String ADD_COLUMN = " ADD COLUMN ";
	private static final String UPDATE = " UPDATE ";
	private static final String SET = " SET ";

	private static final String TEXT = " TEXT ";
	private static final String INTEGER = " INTEGER ";

	private static final String AND = " AND ";
	private static final String OR = " OR ";
	private static final String EQUALS = " = ";

	private static final String ASCENDING = " ASC ";
	private static final String DESCENDING = " DESC ";

	private static final String BETWEEN = " BETWEEN ";

	private final Context mCtx;

	/**
	 * DATABASE_NAME_MAIN is the only database whose creation writes the active timetable into the
	 * preferences.
	 */
	public static final String DATABASE_NAME_TEMP = "db_temp_";
	public static final String DATABASE_NAME_MAIN = "StundenplanPro";
	public static final String DATABASE_NAME_GENERIC = "database";

	protected static final String TAG = "* DbAdapter *";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each upgrade
	 * block there is keyed on oldVersion, so new steps need a new block.
	 */
	public static final int DATABASE_VERSION = 15;

	public static final String KEY_ROWID = "_id";
	/**
	 * Still created with every subjects table. Upgrades from version 11 or older read it to derive
	 * the repeat mode.
	 */
	public static final String DEPRECATED_KEY_SUBJECT_WEEK = "week";
	public static final String KEY_SUBJECT_NAME = "subject";
	public static final String KEY_SUBJECT_NAME_SHORT = "subjectshort";
	public static final String KEY_SUBJECT_TYPE = "type";
	public static final String KEY_SUBJECT_ROOM = "room";
	public static final String KEY_SUBJECT_TEA = "teacher";
	public static final String KEY_SUBJECT_DAY = "day";
	public static final String KEY_SUBJECT_SHOU = "starthours";
	public static final String KEY_SUBJECT_SMIN = "startminutes";
	public static final String KEY_SUBJECT_EHOU = "endhours";
	public static final String KEY_SUBJECT_EMIN = "endminutes";
	public static final String KEY_SUBJECT_TCOL = "textcolor";
	public static final String KEY_SUBJECT_BCOL = "backgroundcolor";
	public static final String KEY_SUBJECT_GROUP = "subjectgroup";
	public static final String KEY_SUBJECT_CYCLE = "cycle";
	public static final String KEY_SUBJECT_CYCLE_START_DATE = "cyclestartdate";
	public static final String KEY_SUBJECT_START_DATE = "startdate";
	public static final String KEY_SUBJECT_END_DATE = "enddate";
	public static final String KEY_SUBJECT_REPEAT_MODE = "repeatmode";
	/**
	 * Holds the KEY_ICALENDAR_UID of the calendar, not its row ID.
	 * deleteIcalendarWithIDAndConnectedSubjects matches subjects and free days on the UID.
	 */
	public static final String KEY_SUBJECT_ICALENDAR = "KEY_SUBJECT_ICALENDAR";
	public static final String KEY_SUBJECT_UID = "KEY_SUBJECT_UID";
	private static final String TABLE_SUBJECTS_ = "TABLE_SUBJECTS_";

	public static final String KEY_TI_SHOU = "tistarthours";
	public static final String KEY_TI_SMIN = "tistartminutes";
	public static final String KEY_TI_EHOU = "tiendhours";
	public static final String KEY_TI_EMIN = "tiendminutes";
	private static final String TABLE_TIMEINTERVALS_ = "TABLE_TIMEINTERVALS_";

	public static final String KEY_NOTES_SUB_ID = "FOREIGN_KEY_NOTES_SUB";
	public static final String KEY_NOTES_SUB_TITLE = "KEY_NOTES_SUB_TITLE";
	public static final String KEY_NOTES_TITLE = "KEY_NOTES_TITLE";
	public static final String KEY_NOTES_DESCRIPTION = "KEY_NOTES_TEXT";
	public static final String KEY_NOTES_TIME = "KEY_NOTES_TIME";
	public static final String KEY_NOTES_UID = "KEY_NOTES_UID";
	public static final String KEY_NOTES_TIMESTAMP = "KEY_NOTES_TIMESTAMP";
	private static final String TABLE_NOTES_ = "TABLE_NOTES_";

	public static final String KEY_CANCELLATION_SUBJECT_ID = "KEY_CANCELLATION_SUBJECT_ID";
	public static final String KEY_CANCELLATION_TIME = "KEY_CANCELLATION_TIME";
	public static final String KEY_CANCELLATION_TYPE = "KEY_CANCELLATION_TYPE";
	public static final String KEY_CANCELLATION_DESCRIPTION = "KEY_CANCELLATION_DESCRIPTION";
	private static final String TABLE_CANCELLATIONS_ = "TABLE_CANCELLATIONS_";

	public static final String KEY_EXAMS_SUB_ID = "KEY_EXAMS_SUB_ID";
	public static final String KEY_EXAMS_SUB_TITLE = "KEY_EXAMS_SUB_TITLE";
	public static final String KEY_EXAMS_TITLE = "KEY_EXAMS_TITLE";
	public static final String KEY_EXAMS_DESCRIPTION = "KEY_EXAMS_DESCRIPTION";
	public static final String KEY_EXAMS_TIME = "KEY_EXAMS_TIME";
	public static final String KEY_EXAMS_WEIGHT = "KEY_EXAMS_WEIGHT";
	public static final String KEY_EXAMS_RESULT = "KEY_EXAMS_RESULT";
	public static final String KEY_EXAMS_UID = "KEY_EXAMS_UID";
	public static final String KEY_EXAMS_TIMESTAMP = "KEY_EXAMS_TIMESTAMP";
	private static final String TABLE_EXAMS_ = "TABLE_EXAMS_";

	public static final String KEY_EXERCISE_TIME = "KEY_EX_TIME";
	public static final String KEY_EXERCISE_SUB_ID = "FOREIGN_KEY_EX_SUB";
	public static final String KEY_EXERCISE_TITLE = "KEY_EX_TITLE";
	public static final String KEY_EXERCISE_DESCRIPTION = "KEY_EX_DESCRIPTION";
	public static final String KEY_EXERCISE_STATE = "KEY_EX_STATE";
	public static final String KEY_EXERCISE_SUB_TITLE = "KEY_EX_SUB_TITLE";
	public static final String KEY_EXERCISE_STATE_TEMP = "KEY_EXERCISE_STATE_TEMP";
	public static final String KEY_EXERCISE_UID = "KEY_EXERCISE_UID";
	public static final String KEY_EXERCISE_TIMESTAMP = "KEY_EXERCISE_TIMESTAMP";
	private static final String TABLE_EXERCISES_ = "TABLE_EXERCISES_";

	public static final String KEY_HOLIDAY_START_TIME = "KEY_HOLIDAY_TIME";
	public static final String KEY_HOLIDAY_END_TIME = "KEY_HOLIDAY_END_TIME";
	public static final String KEY_HOLIDAY_DESCRIPTION = "KEY_HOLIDAY_DESCRIPTION";
	public static final String KEY_HOLIDAY_ICALENDAR = "KEY_HOLIDAY_ICALENDAR";
	public static final String KEY_HOLIDAY_UID = "KEY_HOLIDAY_UID";
	private static final String TABLE_HOLIDAYS_ = "TABLE_HOLIDAYS_";

	public static final String KEY_NOTIFICATIONS_EVENT_TYPE = "KEY_NOTIFICATIONS_EVENT_TYPE";
	public static final String KEY_NOTIFICATIONS_EVENT_ID = "KEY_NOTIFICATIONS_EVENT_ID";
	public static final String KEY_NOTIFICATIONS_EVENT_TIME = "KEY_NOTIFICATIONS_EVENT_TIME";
	public static final String KEY_NOTIFICATIONS_TIME = "KEY_NOTIFICATIONS_TIME";
	public static final String KEY_NOTIFICATIONS_MODE = "KEY_NOTIFICATIONS_MODE";
	public static final String KEY_NOTIFICATIONS_MESSAGE = "KEY_NOTIFICATIONS_MESSAGE";
	private static final String TABLE_NOTIFICATIONS_ = "TABLE_NOTIFICATIONS_";

	public static final String KEY_MEDIA_UID = "KEY_MEDIA_UID";
	public static final String KEY_MEDIA_MEDIA_TYPE = "KEY_MEDIA_MEDIA_TYPE";
	public static final String KEY_MEDIA_EVENT_TYPE = "KEY_MEDIA_EVENT_TYPE";
	public static final String KEY_MEDIA_EVENT_UID = "KEY_MEDIA_EVENT_UID";
	public static final String KEY_MEDIA_PATH = "KEY_MEDIA_PATH";
	public static final String KEY_MEDIA_TITLE = "KEY_MEDIA_TITLE";
	public static final String KEY_MEDIA_DESCRIPTION = "KEY_MEDIA_DESCRIPTION";
	public static final String KEY_MEDIA_TIMESTAMP = "KEY_MEDIA_TIMESTAMP";
	private static final String TABLE_MEDIA_ = "TABLE_MEDIA_";

	public static final String KEY_ICALENDAR_NAME = "KEY_ICALENDAR_NAME";
	public static final String KEY_ICALENDAR_UID = "KEY_ICALENDAR_UID";
	private static final String TABLE_ICALENDAR_ = "TABLE_ICALENDAR_";

	public static final String KEY_TIMETABLES_NAME = "KEY_TIMETABLES_NAME";
	private static final String TABLE_TIMETABLES = "TABLE_TIMETABLES";

	/**
	 * Column definitions of the tables, to be appended to the table creation statement and table name
	 */
	private static final String CREATE_TABLE_TIMETABLES =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_TIMETABLES_NAME + TEXT
			+ BRACKET_CLOSE_FINISH;

	/**
	 * Columns of a subjects table. Copies between timetables use SELECT *, so tables built from
	 * this list must keep the same column order.
	 */
	private static final String CREATE_TABLE_SUBJECTS =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_SUBJECT_NAME + TEXT + COMMA
			+ KEY_SUBJECT_NAME_SHORT + TEXT + COMMA
			+ KEY_SUBJECT_TYPE + TEXT + COMMA
			+ KEY_SUBJECT_ROOM + TEXT + COMMA
			+ KEY_SUBJECT_TEA + TEXT + COMMA
			+ KEY_SUBJECT_DAY + INTEGER + COMMA
			+ KEY_SUBJECT_SHOU + INTEGER + COMMA
			+ KEY_SUBJECT_SMIN + INTEGER + COMMA
			+ KEY_SUBJECT_EHOU + INTEGER + COMMA
			+ KEY_SUBJECT_EMIN + INTEGER + COMMA
			+ KEY_SUBJECT_TCOL + INTEGER + COMMA
			+ KEY_SUBJECT_BCOL + INTEGER + COMMA
			+ DEPRECATED_KEY_SUBJECT_WEEK + INTEGER + COMMA
			+ KEY_SUBJECT_GROUP + TEXT + COMMA
			+ KEY_SUBJECT_CYCLE + TEXT + COMMA
			+ KEY_SUBJECT_CYCLE_START_DATE + INTEGER + COMMA
			+ KEY_SUBJECT_START_DATE + INTEGER + COMMA
			+ KEY_SUBJECT_END_DATE + INTEGER + COMMA
			+ KEY_SUBJECT_REPEAT_MODE + INTEGER + COMMA
			+ KEY_SUBJECT_ICALENDAR + INTEGER + COMMA
			+ KEY_SUBJECT_UID + TEXT
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_TIMEINTERVALS =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_TI_SHOU + INTEGER + COMMA
			+ KEY_TI_SMIN + INTEGER + COMMA
			+ KEY_TI_EHOU + INTEGER + COMMA
			+ KEY_TI_EMIN + INTEGER
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_NOTES =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_NOTES_SUB_ID + INTEGER + COMMA
			+ KEY_NOTES_SUB_TITLE + TEXT + COMMA
			+ KEY_NOTES_TITLE + TEXT + COMMA
			+ KEY_NOTES_DESCRIPTION + TEXT + COMMA
			+ KEY_NOTES_TIME + INTEGER + COMMA
			+ KEY_NOTES_UID + TEXT + COMMA
			+ KEY_NOTES_TIMESTAMP + INTEGER
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_CANCELLATIONS =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_CANCELLATION_SUBJECT_ID + INTEGER + COMMA
			+ KEY_CANCELLATION_TIME + INTEGER + COMMA
			+ KEY_CANCELLATION_TYPE + INTEGER + COMMA
			+ KEY_CANCELLATION_DESCRIPTION + TEXT
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_EXAMS =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_EXAMS_SUB_ID + INTEGER + COMMA
			+ KEY_EXAMS_SUB_TITLE + TEXT + COMMA
			+ KEY_EXAMS_TITLE + TEXT + COMMA
			+ KEY_EXAMS_DESCRIPTION + TEXT + COMMA
			+ KEY_EXAMS_TIME + INTEGER + COMMA
			+ KEY_EXAMS_WEIGHT + INTEGER + COMMA
			+ KEY_EXAMS_RESULT + INTEGER + COMMA
			+ KEY_EXAMS_UID + TEXT + COMMA
			+ KEY_EXAMS_TIMESTAMP + INTEGER
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_EXERCISES =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_EXERCISE_TIME + INTEGER + COMMA
			+ KEY_EXERCISE_SUB_ID + INTEGER + COMMA
			+ KEY_EXERCISE_TITLE + TEXT + COMMA
			+ KEY_EXERCISE_DESCRIPTION + TEXT + COMMA
			+ KEY_EXERCISE_STATE + INTEGER + COMMA
			+ KEY_EXERCISE_SUB_TITLE + TEXT + COMMA
			+ KEY_EXERCISE_STATE_TEMP + INTEGER + COMMA
			+ KEY_EXERCISE_UID + TEXT + COMMA
			+ KEY_EXERCISE_TIMESTAMP + INTEGER
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_FREE_DAYS =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_HOLIDAY_START_TIME + INTEGER + COMMA
			+ KEY_HOLIDAY_END_TIME + INTEGER + COMMA
			+ KEY_HOLIDAY_DESCRIPTION + TEXT + COMMA
			+ KEY_HOLIDAY_ICALENDAR + INTEGER + COMMA
			+ KEY_HOLIDAY_UID + TEXT
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_NOTIFICATIONS =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_NOTIFICATIONS_EVENT_TYPE + INTEGER + COMMA
			+ KEY_NOTIFICATIONS_EVENT_ID + INTEGER + COMMA
			+ KEY_NOTIFICATIONS_EVENT_TIME + INTEGER + COMMA
			+ KEY_NOTIFICATIONS_TIME + INTEGER + COMMA
			+ KEY_NOTIFICATIONS_MODE + INTEGER + COMMA
			+ KEY_NOTIFICATIONS_MESSAGE + TEXT
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_MEDIA =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_MEDIA_UID + TEXT + COMMA
			+ KEY_MEDIA_MEDIA_TYPE + INTEGER + COMMA
			+ KEY_MEDIA_EVENT_TYPE + INTEGER + COMMA
			+ KEY_MEDIA_EVENT_UID + TEXT + COMMA
			+ KEY_MEDIA_PATH + TEXT + COMMA
			+ KEY_MEDIA_TITLE + TEXT + COMMA
			+ KEY_MEDIA_DESCRIPTION + TEXT + COMMA
			+ KEY_MEDIA_TIMESTAMP + INTEGER
			+ BRACKET_CLOSE_FINISH;

	private static final String CREATE_TABLE_ICALENDAR =
			BRACKET_OPEN +
			ID_AUTOINCREMENT + COMMA
			+ KEY_ICALENDAR_NAME + TEXT + COMMA
			+ KEY_ICALENDAR_UID + INTEGER
			+ BRACKET_CLOSE_FINISH;

	/**
	 * Suffix of every per-timetable table this adapter reads or writes. It comes from
	 * KEY_ACTIVE_DATABASE unless a timetable was forced in the constructor.
	 */
	private int activeTimetableID;
	/**
	 * Schema alias set by attachDb. clearTables and the import methods use it as the "name."
	 * prefix.
	 */
	private String databaseNameExternal;

	/**
	 * Opens one database file by name and keeps its schema at DATABASE_VERSION.
	 * updatingInternalDatabase decides whether upgrades may read and write the app preferences.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		Context context;
		String dataBase;
		boolean isDowngraded = false;
		boolean updatingInternalDatabase = true;

		DatabaseHelper(Context context, String dataBase_, boolean updatingExternalDatabase) {
			super(context, dataBase_, null, DATABASE_VERSION);
			updatingInternalDatabase = !updatingExternalDatabase;
			this.context = context;
			this.dataBase = dataBase_;
		}

		/**
		 * Creates the timetables table and, if it is empty, seeds four timetables named from
		 * preferences KEY_TIMETABLE_LABEL_1..4 or the default labels. It then makes sure every
		 * timetable has its ten tables. All statements use IF NOT EXISTS, so onUpgrade can run
		 * this again on a filled database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_TIMETABLES + CREATE_TABLE_TIMETABLES);
			Cursor timetablesCursor;
			timetablesCursor = db.query(TABLE_TIMETABLES, null, null, null, null, null, null);
			int numberOfTimatabalesAvailable = timetablesCursor.getCount();
			timetablesCursor.close();

			if (numberOfTimatabalesAvailable == 0){

				SharedPreferences settings = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				String settings_timetable_label_1 = settings.getString("KEY_TIMETABLE_LABEL_1", GeneralUtils.getDefaultTimetableLabel(context, 1));

				ContentValues initialValues_1 = new ContentValues();
				initialValues_1.put(KEY_TIMETABLES_NAME, settings_timetable_label_1);
				db.insert(TABLE_TIMETABLES, null, initialValues_1);
				String settings_timetable_label_2 = settings.getString("KEY_TIMETABLE_LABEL_2", GeneralUtils.getDefaultTimetableLabel(context, 2));

				ContentValues initialValues_2 = new ContentValues();
				initialValues_2.put(KEY_TIMETABLES_NAME, settings_timetable_label_2);
				db.insert(TABLE_TIMETABLES, null, initialValues_2);
				String settings_timetable_label_3 = settings.getString("KEY_TIMETABLE_LABEL_3", GeneralUtils.getDefaultTimetableLabel(context, 3));

				ContentValues initialValues_3 = new ContentValues();
				initialValues_3.put(KEY_TIMETABLES_NAME, settings_timetable_label_3);
				db.insert(TABLE_TIMETABLES, null, initialValues_3);
				String settings_timetable_label_4 = settings.getString("KEY_TIMETABLE_LABEL_4", GeneralUtils.getDefaultTimetableLabel(context, 4));

				ContentValues initialValues_4 = new ContentValues();
				initialValues_4.put(KEY_TIMETABLES_NAME, settings_timetable_label_4);
				db.insert(TABLE_TIMETABLES, null, initialValues_4);

				// only write setting if saving to the main database
				if (dataBase.equals(DATABASE_NAME_MAIN) ){
					// The first returned timetable row becomes active, but only in the main
					// database. External files leave the app preferences untouched.
					timetablesCursor = db.query(TABLE_TIMETABLES, null, null, null, null, null, null);
					timetablesCursor.moveToFirst();
					int firstTimetableID = timetablesCursor.getInt(timetablesCursor.getColumnIndex(KEY_ROWID));
					timetablesCursor.close();
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt("KEY_ACTIVE_DATABASE", firstTimetableID);
					editor.commit();
				}
			}

			List<Integer> listOfTimetables = new LinkedList();
			timetablesCursor = db.query(TABLE_TIMETABLES, null, null, null, null, null, null);
			if (timetablesCursor != null) {
				if (timetablesCursor.moveToFirst()) {
					do {
						listOfTimetables.add(timetablesCursor.getInt(timetablesCursor.getColumnIndex(KEY_ROWID)));
					} while (timetablesCursor.moveToNext());
				}
				timetablesCursor.close();
			}
			timetablesCursor.close();

			// Table names are the prefix plus the timetable row ID. For example, timetable 5 owns
			// TABLE_SUBJECTS_5, TABLE_EXAMS_5 and so on.
			for (int timetableID : listOfTimetables){
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_SUBJECTS_ + timetableID + CREATE_TABLE_SUBJECTS);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_CANCELLATIONS_ + timetableID + CREATE_TABLE_CANCELLATIONS);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_NOTIFICATIONS_ + timetableID + CREATE_TABLE_NOTIFICATIONS);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_MEDIA_ + timetableID + CREATE_TABLE_MEDIA);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_EXAMS_ + timetableID + CREATE_TABLE_EXAMS);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_EXERCISES_ + timetableID + CREATE_TABLE_EXERCISES);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_HOLIDAYS_ + timetableID + CREATE_TABLE_FREE_DAYS);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_NOTES_ + timetableID + CREATE_TABLE_NOTES);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_TIMEINTERVALS_ + timetableID + CREATE_TABLE_TIMEINTERVALS);
				db.execSQL(CREATE_IF_NOT_EXISTS + TABLE_ICALENDAR_ + timetableID + CREATE_TABLE_ICALENDAR);
			}
		}

		/**
		 * The schema is left unchanged and only the flag is set. Overriding this also stops
		 * SQLiteOpenHelper's default downgrade behaviour of throwing. Callers check
		 * isDowngraded().
		 */
		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			isDowngraded = true;	
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TimeTable++ DB", "Upgrading database from version " + oldVersion + " to "
					+ newVersion + "!");
			// Databases at version 8 or below skip every migration step. Only the timetables table
			// and the per-timetable tables are created, and tables with the older names are left
			// as they are.
			if (oldVersion <= 8){
				onCreate(db);
			} else {
				if (oldVersion <= 9){
					db.execSQL(ALTER_TABLE + "exercises" + ADD_COLUMN + KEY_EXERCISE_SUB_TITLE + TEXT );
					db.execSQL(ALTER_TABLE + "exercises1" + ADD_COLUMN + KEY_EXERCISE_SUB_TITLE + TEXT );
					db.execSQL(ALTER_TABLE + "exercises2" + ADD_COLUMN + KEY_EXERCISE_SUB_TITLE + TEXT );
					db.execSQL(ALTER_TABLE + "exercises3" + ADD_COLUMN + KEY_EXERCISE_SUB_TITLE + TEXT );
				}
				if (oldVersion <= 10){
					db.execSQL(ALTER_TABLE + "holidays" + ADD_COLUMN + KEY_HOLIDAY_END_TIME + INTEGER );
					db.execSQL(ALTER_TABLE + "holidays1" + ADD_COLUMN + KEY_HOLIDAY_END_TIME + INTEGER );
					db.execSQL(ALTER_TABLE + "holidays2" + ADD_COLUMN + KEY_HOLIDAY_END_TIME + INTEGER );
					db.execSQL(ALTER_TABLE + "holidays3" + ADD_COLUMN + KEY_HOLIDAY_END_TIME + INTEGER );
					db.execSQL(UPDATE + "holidays" + SET + KEY_HOLIDAY_END_TIME + EQUALS + KEY_HOLIDAY_START_TIME );
					db.execSQL(UPDATE + "holidays1" + SET + KEY_HOLIDAY_END_TIME + EQUALS + KEY_HOLIDAY_START_TIME );
					db.execSQL(UPDATE + "holidays2" + SET + KEY_HOLIDAY_END_TIME + EQUALS + KEY_HOLIDAY_START_TIME );
					db.execSQL(UPDATE + "holidays3" + SET + KEY_HOLIDAY_END_TIME + EQUALS + KEY_HOLIDAY_START_TIME );
				}		
				// The new subject columns are added to every legacy subjects table first. The loop
				// below reads them, so the order matters.
				if (oldVersion <= 11){
					for (String subjectDatabaseTable : Legacy.DEPRECATED_SUB_DATABASE_TABLES){
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_GROUP + INTEGER );
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_CYCLE + TEXT );
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_CYCLE_START_DATE + INTEGER );
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_START_DATE + INTEGER );
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_END_DATE + INTEGER );
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_REPEAT_MODE + INTEGER );
					}
					// Convert the old week field into the repeat mode based system
					for (String subjectDatabaseTable : Legacy.DEPRECATED_SUB_DATABASE_TABLES){
						Cursor subjectCursor = db.query(subjectDatabaseTable, null, null, null, null, null, null);
						if (subjectCursor != null) {
							if (subjectCursor.moveToFirst()) {
								do {
									long oldWeekField = subjectCursor.getLong(subjectCursor.getColumnIndex(DEPRECATED_KEY_SUBJECT_WEEK));

									// The new group column is filled from the short name of the
									// same row rather than left empty.
									String group = subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_NAME_SHORT));
									long startDate = 0L;
									long endDate = Long.MAX_VALUE;
									long cycleStartDate = System.currentTimeMillis();
									String weekCycle;
									int repeatMode;
									// Week 0 becomes repeat mode 0, week 1 becomes mode 2 and week
									// 2 becomes mode 3, all with cycle "o". For these modes the
									// cycle start stays at the upgrade time set above, and the
									// date range stays unbounded (0 to Long.MAX_VALUE).
									if (oldWeekField == 0){
										repeatMode = 0;
										weekCycle = "o";
									} else if (oldWeekField == 1) {
										repeatMode = 2;
										weekCycle = "o";
									} else if (oldWeekField == 2) {
										repeatMode = 3;
										weekCycle = "o";
									} else {
										if (oldWeekField >= 3 && oldWeekField <= 99){
											// last digit is the cycle rate, the remaining digits the offset
											int cycleRate = (int) (oldWeekField % 10);
											int nbsWeeks = (int) ((oldWeekField - cycleRate) / 10);

											repeatMode = 4;
											weekCycle = CalendarUtils.getCyclePatternFromCycleRate(cycleRate);
											// Weeks 3 to 99 hold two numbers: the last digit is
											// the cycle rate and the remaining digits are the week
											// offset. The cycle start becomes (rate + offset)
											// weeks counted in milliseconds from 0. For example 43
											// gives rate 3 and offset 4, so the cycle starts at 7
											// * 7 * 86400000 = 4233600000 ms.
											cycleStartDate = (cycleRate + nbsWeeks) * 7 * 86400000L;
										} else {
											// the week field holds the date of a single event
											repeatMode = 1;
											weekCycle = "o";

											// Every other week value (above 99, or negative) is
											// read as the time of a single event. The event gets a
											// window of 6 hours (21600000 ms) on each side, and
											// its cycle starts at that time.
											startDate = oldWeekField - 21600000L;
											endDate = oldWeekField + 21600000L;
											cycleStartDate = oldWeekField;
										}
									}

									ContentValues newSubjectContent = new ContentValues();
									newSubjectContent.put(KEY_SUBJECT_NAME, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_NAME)));
									newSubjectContent.put(KEY_SUBJECT_NAME_SHORT, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_NAME_SHORT)));
									newSubjectContent.put(KEY_SUBJECT_TYPE, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_TYPE)));
									newSubjectContent.put(KEY_SUBJECT_ROOM, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_ROOM)));
									newSubjectContent.put(KEY_SUBJECT_TEA, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_TEA)));
									newSubjectContent.put(KEY_SUBJECT_DAY, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_DAY)));
								 	newSubjectContent.put(KEY_SUBJECT_SMIN, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_SMIN)));
									newSubjectContent.put(KEY_SUBJECT_SHOU, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_SHOU)));
									newSubjectContent.put(KEY_SUBJECT_EMIN, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_EMIN)));
									newSubjectContent.put(KEY_SUBJECT_EHOU, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_EHOU)));
									newSubjectContent.put(KEY_SUBJECT_TCOL, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_TCOL)));
									newSubjectContent.put(KEY_SUBJECT_BCOL, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_BCOL)));

									newSubjectContent.put(KEY_SUBJECT_GROUP, group);
									newSubjectContent.put(KEY_SUBJECT_CYCLE, weekCycle);
									newSubjectContent.put(KEY_SUBJECT_CYCLE_START_DATE, cycleStartDate);
									newSubjectContent.put(KEY_SUBJECT_START_DATE, startDate);
									newSubjectContent.put(KEY_SUBJECT_END_DATE, endDate);
									newSubjectContent.put(KEY_SUBJECT_REPEAT_MODE, repeatMode);

									// Every row is updated by its _id while the cursor is still
									// open on the same table.
									db.update(subjectDatabaseTable, newSubjectContent, KEY_ROWID + " = " + subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_ROWID)), null);
								} while (subjectCursor.moveToNext());
							}
							subjectCursor.close();
						}
					}

				}

				// The cancellations tables are created with the current full column list, which is
				// why the description column is later added only for version 12.
				if (oldVersion <= 11){
					db.execSQL(CREATE_IF_NOT_EXISTS + "cancellations" + CREATE_TABLE_CANCELLATIONS);
					db.execSQL(CREATE_IF_NOT_EXISTS + "cancellations1" + CREATE_TABLE_CANCELLATIONS);
					db.execSQL(CREATE_IF_NOT_EXISTS + "cancellations2" + CREATE_TABLE_CANCELLATIONS);
					db.execSQL(CREATE_IF_NOT_EXISTS + "cancellations3" + CREATE_TABLE_CANCELLATIONS);
				}
				if (oldVersion <= 12){
					db.execSQL(ALTER_TABLE + "holidays" + ADD_COLUMN + KEY_HOLIDAY_DESCRIPTION + TEXT );
					db.execSQL(ALTER_TABLE + "holidays1" + ADD_COLUMN + KEY_HOLIDAY_DESCRIPTION + TEXT );
					db.execSQL(ALTER_TABLE + "holidays2" + ADD_COLUMN + KEY_HOLIDAY_DESCRIPTION + TEXT );
					db.execSQL(ALTER_TABLE + "holidays3" + ADD_COLUMN + KEY_HOLIDAY_DESCRIPTION + TEXT );
				}
				// This runs only for databases at version 12. Older databases got their
				// cancellations tables from the full column list just above, which already
				// contains the description column. Adding that column a second time would fail as
				// a duplicate column.
				if (oldVersion > 11 && oldVersion <= 12){
					db.execSQL(ALTER_TABLE + "cancellations" + ADD_COLUMN + KEY_CANCELLATION_DESCRIPTION + TEXT );
					db.execSQL(ALTER_TABLE + "cancellations1" + ADD_COLUMN + KEY_CANCELLATION_DESCRIPTION + TEXT );
					db.execSQL(ALTER_TABLE + "cancellations2" + ADD_COLUMN + KEY_CANCELLATION_DESCRIPTION + TEXT );
					db.execSQL(ALTER_TABLE + "cancellations3" + ADD_COLUMN + KEY_CANCELLATION_DESCRIPTION + TEXT );
				}
				if (oldVersion <= 13){
					db.execSQL(ALTER_TABLE + "notes" + ADD_COLUMN + KEY_NOTES_TIME + INTEGER );
					db.execSQL(UPDATE + "notes" + SET + KEY_NOTES_TIME + " = 0" );
					db.execSQL(ALTER_TABLE + "notes1" + ADD_COLUMN + KEY_NOTES_TIME + INTEGER );
					db.execSQL(UPDATE + "notes1" + SET + KEY_NOTES_TIME + " = 0" );
					db.execSQL(ALTER_TABLE + "notes2" + ADD_COLUMN + KEY_NOTES_TIME + INTEGER );
					db.execSQL(UPDATE + "notes2" + SET + KEY_NOTES_TIME + " = 0" );
					db.execSQL(ALTER_TABLE + "notes3" + ADD_COLUMN + KEY_NOTES_TIME + INTEGER );
					db.execSQL(UPDATE + "notes3" + SET + KEY_NOTES_TIME + " = 0" );
				}
				if (oldVersion <= 13){
					db.execSQL(ALTER_TABLE + "exercises" + ADD_COLUMN + KEY_EXERCISE_STATE_TEMP + INTEGER );
					// -1 marks an exercise with no temporary state. writeTempExerciseStates skips
					// rows with this value.
					db.execSQL(UPDATE + "exercises" + SET + KEY_EXERCISE_STATE_TEMP + " = -1" );
					db.execSQL(ALTER_TABLE + "exercises1" + ADD_COLUMN + KEY_EXERCISE_STATE_TEMP + INTEGER );
					db.execSQL(UPDATE + "exercises1" + SET + KEY_EXERCISE_STATE_TEMP + " = -1" );
					db.execSQL(ALTER_TABLE + "exercises2" + ADD_COLUMN + KEY_EXERCISE_STATE_TEMP + INTEGER );
					db.execSQL(UPDATE + "exercises2" + SET + KEY_EXERCISE_STATE_TEMP + " = -1" );
					db.execSQL(ALTER_TABLE + "exercises3" + ADD_COLUMN + KEY_EXERCISE_STATE_TEMP + INTEGER );
					db.execSQL(UPDATE + "exercises3" + SET + KEY_EXERCISE_STATE_TEMP + " = -1" );
				}
				if (oldVersion <= 13){
					db.execSQL(ALTER_TABLE + "holidays" + ADD_COLUMN + KEY_HOLIDAY_ICALENDAR + INTEGER );
					db.execSQL(UPDATE + "holidays" + SET + KEY_HOLIDAY_ICALENDAR + " = " + Constants.NO_ICALENDAR );
					db.execSQL(ALTER_TABLE + "holidays1" + ADD_COLUMN + KEY_HOLIDAY_ICALENDAR + INTEGER );
					db.execSQL(UPDATE + "holidays1" + SET + KEY_HOLIDAY_ICALENDAR + " = " + Constants.NO_ICALENDAR );
					db.execSQL(ALTER_TABLE + "holidays2" + ADD_COLUMN + KEY_HOLIDAY_ICALENDAR + INTEGER );
					db.execSQL(UPDATE + "holidays2" + SET + KEY_HOLIDAY_ICALENDAR + " = " + Constants.NO_ICALENDAR );
					db.execSQL(ALTER_TABLE + "holidays3" + ADD_COLUMN + KEY_HOLIDAY_ICALENDAR + INTEGER );
					db.execSQL(UPDATE + "holidays3" + SET + KEY_HOLIDAY_ICALENDAR + " = " + Constants.NO_ICALENDAR );

					db.execSQL(ALTER_TABLE + "holidays" + ADD_COLUMN + KEY_HOLIDAY_UID + TEXT );
					db.execSQL(ALTER_TABLE + "holidays1" + ADD_COLUMN + KEY_HOLIDAY_UID + TEXT );
					db.execSQL(ALTER_TABLE + "holidays2" + ADD_COLUMN + KEY_HOLIDAY_UID + TEXT );
					db.execSQL(ALTER_TABLE + "holidays3" + ADD_COLUMN + KEY_HOLIDAY_UID + TEXT );
					// Each holiday row gets a new random UID and is marked as not coming from an
					// iCalendar. The other columns are written back unchanged.
					for (String freeDaysDatabaseTable : Legacy.DEPRECATED_HOLIDAYS_DATABASE_TABLES){
						Cursor freeDaysCursor = db.query(freeDaysDatabaseTable, null, null, null, null, null, null);
						if (freeDaysCursor != null) {
							if (freeDaysCursor.moveToFirst()) {
								do {
									ContentValues newDatesContent = new ContentValues();
									newDatesContent.put(KEY_HOLIDAY_START_TIME, freeDaysCursor.getLong(freeDaysCursor.getColumnIndex(KEY_HOLIDAY_START_TIME)));
									newDatesContent.put(KEY_HOLIDAY_END_TIME, freeDaysCursor.getLong(freeDaysCursor.getColumnIndex(KEY_HOLIDAY_END_TIME)));
									newDatesContent.put(KEY_HOLIDAY_DESCRIPTION, freeDaysCursor.getString(freeDaysCursor.getColumnIndex(KEY_HOLIDAY_DESCRIPTION)));
									newDatesContent.put(KEY_HOLIDAY_ICALENDAR, Constants.NO_ICALENDAR);
									newDatesContent.put(KEY_HOLIDAY_UID, Utils.generateRandomStringUID());

									db.update(freeDaysDatabaseTable, newDatesContent, KEY_ROWID + " = " + freeDaysCursor.getInt(freeDaysCursor.getColumnIndex(KEY_ROWID)), null);
								} while (freeDaysCursor.moveToNext());
							}
							freeDaysCursor.close();
						}
					}
				}
				// Same treatment for subjects. Every row keeps its values and receives
				// NO_ICALENDAR and a new random UID.
				if (oldVersion <= 13){
					for (String subjectDatabaseTable : Legacy.DEPRECATED_SUB_DATABASE_TABLES){
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_ICALENDAR + INTEGER );
						db.execSQL(UPDATE + subjectDatabaseTable + SET + KEY_SUBJECT_ICALENDAR + " = " + Constants.NO_ICALENDAR );
						db.execSQL(ALTER_TABLE + subjectDatabaseTable + ADD_COLUMN + KEY_SUBJECT_UID + TEXT );
					}
					for (String subjectDatabaseTable : Legacy.DEPRECATED_SUB_DATABASE_TABLES){

						Cursor subjectCursor = db.query(subjectDatabaseTable, null, null, null, null, null, null);
						if (subjectCursor != null) {
							if (subjectCursor.moveToFirst()) {
								do {
									ContentValues newSubjectContent = new ContentValues();
									newSubjectContent.put(KEY_SUBJECT_NAME, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_NAME)));
									newSubjectContent.put(KEY_SUBJECT_NAME_SHORT, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_NAME_SHORT)));
									newSubjectContent.put(KEY_SUBJECT_TYPE, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_TYPE)));
									newSubjectContent.put(KEY_SUBJECT_ROOM, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_ROOM)));
									newSubjectContent.put(KEY_SUBJECT_TEA, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_TEA)));
									newSubjectContent.put(KEY_SUBJECT_DAY, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_DAY)));
								 	newSubjectContent.put(KEY_SUBJECT_SMIN, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_SMIN)));
									newSubjectContent.put(KEY_SUBJECT_SHOU, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_SHOU)));
									newSubjectContent.put(KEY_SUBJECT_EMIN, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_EMIN)));
									newSubjectContent.put(KEY_SUBJECT_EHOU, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_EHOU)));
									newSubjectContent.put(KEY_SUBJECT_TCOL, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_TCOL)));
									newSubjectContent.put(KEY_SUBJECT_BCOL, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_BCOL)));

									newSubjectContent.put(KEY_SUBJECT_GROUP, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_GROUP)));
									newSubjectContent.put(KEY_SUBJECT_CYCLE, subjectCursor.getString(subjectCursor.getColumnIndex(KEY_SUBJECT_CYCLE)));
									newSubjectContent.put(KEY_SUBJECT_CYCLE_START_DATE, subjectCursor.getLong(subjectCursor.getColumnIndex(KEY_SUBJECT_CYCLE_START_DATE)));
									newSubjectContent.put(KEY_SUBJECT_START_DATE, subjectCursor.getLong(subjectCursor.getColumnIndex(KEY_SUBJECT_START_DATE)));
									newSubjectContent.put(KEY_SUBJECT_END_DATE, subjectCursor.getLong(subjectCursor.getColumnIndex(KEY_SUBJECT_END_DATE)));
									newSubjectContent.put(KEY_SUBJECT_REPEAT_MODE, subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_SUBJECT_REPEAT_MODE)));

									newSubjectContent.put(KEY_SUBJECT_ICALENDAR, Constants.NO_ICALENDAR);
									newSubjectContent.put(KEY_SUBJECT_UID, Utils.generateRandomStringUID());

									db.update(subjectDatabaseTable, newSubjectContent, KEY_ROWID + " = " + subjectCursor.getInt(subjectCursor.getColumnIndex(KEY_ROWID)), null);
								} while (subjectCursor.moveToNext());
							}
							subjectCursor.close();
						}
					}
				}
				// From here on, per-timetable tables are named by timetable row ID instead of the
				// four fixed legacy names. KEY_ACTIVE_DATABASE is turned from a position (0..3)
				// into a row ID.
				if (oldVersion <= 13){
					// Remember which was the active database before the update
                    int activeTimetableIndexBackup = -1;
                    SharedPreferences settings = null;
                    // Only the internal database keeps its active timetable in the preferences.
                    // For an external file, settings stays null and the mapping below is skipped
                    // as well.
                    if (updatingInternalDatabase) {
                        settings = context.getSharedPreferences("prefs", 0);
						// This has to be read before onCreate runs. On the main database with an
						// empty timetables table, onCreate overwrites KEY_ACTIVE_DATABASE with the
						// first timetable ID.
						activeTimetableIndexBackup = settings.getInt("KEY_ACTIVE_DATABASE", 0);
					}

					// create the timetables table and the new tables of all timetables
					onCreate(db);

					Cursor timetablesCursor = db.query(TABLE_TIMETABLES, null, null, null, null, null, null);
					List<Integer> listOfTimetables = new LinkedList();
					if (timetablesCursor != null) {
						if (timetablesCursor.moveToFirst()) {
							do {
								listOfTimetables.add(timetablesCursor.getInt(timetablesCursor.getColumnIndex(KEY_ROWID)));
							} while (timetablesCursor.moveToNext());
						}
						if (updatingInternalDatabase){
							// The stored value is still a cursor position here. For example, a
							// stored 1 selects the second timetable row, and that row's _id is
							// written back as the new active timetable.
							timetablesCursor.moveToPosition(activeTimetableIndexBackup);
							int mappedAactiveTimetableID = timetablesCursor.getInt(timetablesCursor.getColumnIndex(KEY_ROWID));
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("KEY_ACTIVE_DATABASE", mappedAactiveTimetableID);
							editor.commit();
						}
						timetablesCursor.close();
					}

					// replace the new empty tables by the renamed old tables
					for (int i=0; i<4; i++){
						// Legacy table set i goes to the i-th timetable row. Timetables beyond the
						// fourth and legacy sets without a timetable row are left out.
						if (i < listOfTimetables.size()) {
							int timetableID = listOfTimetables.get(i);
							// The empty tables just made by onCreate are dropped first, because
							// RENAME TO fails when the target name already exists. Notifications,
							// media and iCalendar tables are not replaced and keep the fresh ones.
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_SUBJECTS_ + timetableID );
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_CANCELLATIONS_ + timetableID );
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_EXAMS_ + timetableID );
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_EXERCISES_ + timetableID );
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_HOLIDAYS_ + timetableID );
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_NOTES_ + timetableID );
							db.execSQL(DROP_TABLE_IF_EXISTS + TABLE_TIMEINTERVALS_ + timetableID );

							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_SUB_DATABASE_TABLES[i] + " RENAME TO " + TABLE_SUBJECTS_ + timetableID);
							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_CANCELLATIONS_DATABASE_TABLES[i] + " RENAME TO " + TABLE_CANCELLATIONS_ + timetableID);
							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_EXAMS_DATABASE_TABLES[i] + " RENAME TO " + TABLE_EXAMS_ + timetableID);
							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_EXERCISES_DATABASE_TABLES[i] + " RENAME TO " + TABLE_EXERCISES_ + timetableID);
							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_HOLIDAYS_DATABASE_TABLES[i] + " RENAME TO " + TABLE_HOLIDAYS_ + timetableID);
							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_NOTES_DATABASE_TABLES[i] + " RENAME TO " + TABLE_NOTES_ + timetableID);
							db.execSQL(ALTER_TABLE + Legacy.DEPRECATED_TI_DATABASE_TABLES[i] + " RENAME TO " + TABLE_TIMEINTERVALS_ + timetableID);
						}
					}
				}
				// This runs for every upgrade from version 9 on. All CREATE statements use IF NOT
				// EXISTS, so only missing timetables and tables are added. The version 14 steps
				// below need the per-timetable tables to exist.
				onCreate(db);

				// The UID and timestamp columns must exist before the next block fills them. Doing
				// both in one pass would fail on the update of missing columns.
				if (oldVersion <= 14){
					Cursor timetablesCursor = db.query(TABLE_TIMETABLES, null, null, null, null, null, null);
					List<Integer> listOfTimetables = new LinkedList();
					if (timetablesCursor != null) {
						if (timetablesCursor.moveToFirst()) {
							do {
								listOfTimetables.add(timetablesCursor.getInt(timetablesCursor.getColumnIndex(KEY_ROWID)));
							} while (timetablesCursor.moveToNext());
						}
						timetablesCursor.close();
					}

					for (int timetableID : listOfTimetables){
						db.execSQL(ALTER_TABLE + TABLE_EXERCISES_ + timetableID + ADD_COLUMN + KEY_EXERCISE_UID + TEXT );
						db.execSQL(ALTER_TABLE + TABLE_EXERCISES_ + timetableID + ADD_COLUMN + KEY_EXERCISE_TIMESTAMP + INTEGER );

						db.execSQL(ALTER_TABLE + TABLE_EXAMS_ + timetableID + ADD_COLUMN + KEY_EXAMS_UID + TEXT );
						db.execSQL(ALTER_TABLE + TABLE_EXAMS_ + timetableID + ADD_COLUMN + KEY_EXAMS_TIMESTAMP + INTEGER );
						
						db.execSQL(ALTER_TABLE + TABLE_NOTES_ + timetableID + ADD_COLUMN + KEY_NOTES_UID + TEXT );
						db.execSQL(ALTER_TABLE + TABLE_NOTES_ + timetableID + ADD_COLUMN + KEY_NOTES_TIMESTAMP + INTEGER );
					}
				}
				if (oldVersion <= 14){
					Cursor timetablesCursor = db.query(TABLE_TIMETABLES, null, null, null, null, null, null);
					List<Integer> listOfTimetables = new LinkedList();
					if (timetablesCursor != null) {
						if (timetablesCursor.moveToFirst()) {
							do {
								listOfTimetables.add(timetablesCursor.getInt(timetablesCursor.getColumnIndex(KEY_ROWID)));
							} while (timetablesCursor.moveToNext());
						}
						timetablesCursor.close();
					}

					for (int timetableID : listOfTimetables){
						// Each existing row is rewritten with its current values plus a fresh
						// random UID and the upgrade time as timestamp. Only the UID and timestamp
						// actually change.
						Cursor examsCursor = db.query(false, TABLE_EXAMS_ + timetableID, null, null, null, null, null, null, null);
						if (examsCursor != null) {
							if (examsCursor.moveToFirst()) {
								do {
									ContentValues newExamContent = new ContentValues();
									newExamContent.put(KEY_EXAMS_SUB_ID, examsCursor.getLong(examsCursor.getColumnIndex(KEY_EXAMS_SUB_ID)));
									newExamContent.put(KEY_EXAMS_SUB_TITLE, examsCursor.getString(examsCursor.getColumnIndex(KEY_EXAMS_SUB_TITLE)));
									newExamContent.put(KEY_EXAMS_TITLE, examsCursor.getString(examsCursor.getColumnIndex(KEY_EXAMS_TITLE)));
									newExamContent.put(KEY_EXAMS_DESCRIPTION, examsCursor.getString(examsCursor.getColumnIndex(KEY_EXAMS_DESCRIPTION)));
									newExamContent.put(KEY_EXAMS_TIME, examsCursor.getLong(examsCursor.getColumnIndex(KEY_EXAMS_TIME)));
									newExamContent.put(KEY_EXAMS_WEIGHT, examsCursor.getFloat(examsCursor.getColumnIndex(KEY_EXAMS_WEIGHT)));
									newExamContent.put(KEY_EXAMS_RESULT, examsCursor.getFloat(examsCursor.getColumnIndex(KEY_EXAMS_RESULT)));

									newExamContent.put(KEY_EXAMS_UID, Utils.generateRandomStringUID());
									newExamContent.put(KEY_EXAMS_TIMESTAMP, System.currentTimeMillis());

									db.update(TABLE_EXAMS_ + timetableID, newExamContent, KEY_ROWID + " = " + examsCursor.getLong(examsCursor.getColumnIndex(KEY_ROWID)), null);
								} while (examsCursor.moveToNext());
							}
							examsCursor.close();
						}

						Cursor exercisesCursor = db.query(false, TABLE_EXERCISES_ + timetableID, null, null, null, null, null, null, null);
						if (exercisesCursor != null) {
							if (exercisesCursor.moveToFirst()) {
								do {
									ContentValues newExerciseContent = new ContentValues();
									newExerciseContent.put(KEY_EXERCISE_SUB_ID, exercisesCursor.getLong(exercisesCursor.getColumnIndex(KEY_EXERCISE_SUB_ID)));
									newExerciseContent.put(KEY_EXERCISE_SUB_TITLE, exercisesCursor.getString(exercisesCursor.getColumnIndex(KEY_EXERCISE_SUB_TITLE)));
									newExerciseContent.put(KEY_EXERCISE_TITLE, exercisesCursor.getString(exercisesCursor.getColumnIndex(KEY_EXERCISE_TITLE)));
									newExerciseContent.put(KEY_EXERCISE_DESCRIPTION, exercisesCursor.getString(exercisesCursor.getColumnIndex(KEY_EXERCISE_DESCRIPTION)));
									newExerciseContent.put(KEY_EXERCISE_TIME, exercisesCursor.getLong(exercisesCursor.getColumnIndex(KEY_EXERCISE_TIME)));
									newExerciseContent.put(KEY_EXERCISE_STATE, exercisesCursor.getInt(exercisesCursor.getColumnIndex(KEY_EXERCISE_STATE)));
									newExerciseContent.put(KEY_EXERCISE_STATE_TEMP, exercisesCursor.getInt(exercisesCursor.getColumnIndex(KEY_EXERCISE_STATE_TEMP)));

									newExerciseContent.put(KEY_EXERCISE_UID, Utils.generateRandomStringUID());
									newExerciseContent.put(KEY_EXERCISE_TIMESTAMP, System.currentTimeMillis());

									db.update(TABLE_EXERCISES_ + timetableID, newExerciseContent, KEY_ROWID + " = " + exercisesCursor.getLong(exercisesCursor.getColumnIndex(KEY_ROWID)), null);
								} while (exercisesCursor.moveToNext());
							}
							exercisesCursor.close();
						}

						Cursor notesCursor = db.query(false, TABLE_NOTES_ + timetableID, null, null, null, null, null, null, null);
						if (notesCursor != null) {
							if (notesCursor.moveToFirst()) {
								do {
									ContentValues newNoteContent = new ContentValues();
									newNoteContent.put(KEY_NOTES_SUB_ID, notesCursor.getLong(notesCursor.getColumnIndex(KEY_NOTES_SUB_ID)));
									newNoteContent.put(KEY_NOTES_SUB_TITLE, notesCursor.getString(notesCursor.getColumnIndex(KEY_NOTES_SUB_TITLE)));
									newNoteContent.put(KEY_NOTES_TITLE, notesCursor.getString(notesCursor.getColumnIndex(KEY_NOTES_TITLE)));
									newNoteContent.put(KEY_NOTES_DESCRIPTION, notesCursor.getString(notesCursor.getColumnIndex(KEY_NOTES_DESCRIPTION)));
									newNoteContent.put(KEY_NOTES_TIME, notesCursor.getLong(notesCursor.getColumnIndex(KEY_NOTES_TIME)));

									newNoteContent.put(KEY_NOTES_UID, Utils.generateRandomStringUID());
									newNoteContent.put(KEY_NOTES_TIMESTAMP, System.currentTimeMillis());

									db.update(TABLE_NOTES_ + timetableID, newNoteContent, KEY_ROWID + " = " + notesCursor.getLong(notesCursor.getColumnIndex(KEY_ROWID)), null);
								} while (notesCursor.moveToNext());
							}
							notesCursor.close();
						}
					}
				}
			}
		}
	}

    /**
     * Constructor - takes the context to allow the database to be opened/created
     * 
     * @param ctx the Context within which to work
     */
    public DbAdapter(Context ctx) {
        this.mCtx = ctx;
        loadSettings(-1);
    }
    
    public Context getContext(){
    	return mCtx;
    }
    
    public DbAdapter(Context ctx, int forcedTimetableID) {
        this.mCtx = ctx;
        loadSettings(forcedTimetableID);
    }
    
    public void loadSettings(int forcedTimetableID) {    	    	
    	if (mCtx != null) {    		
            // -1 means "use the stored preference", so timetable -1 cannot be forced. Without a
            // context, activeTimetableID stays 0.
            if (forcedTimetableID != -1){
                activeTimetableID = forcedTimetableID;
            } else {
                SharedPreferences settings = mCtx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                activeTimetableID = settings.getInt("KEY_ACTIVE_DATABASE", 0);
            }
		}
    }

    /**
     * Open the the internal database. If unable to open database, and exception will be thrown.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter open() throws SQLException {
        // Opening happens only once per instance. A later open or openExternalDatabase call
        // returns without switching to another database.
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx, DATABASE_NAME_MAIN, false);
            mDb = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Opens or creates an external database. If unable to do so, and exception will be thrown.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter openExternalDatabase(String desiredDatabaseName) throws SQLException {
        // Passing true keeps upgrades of this file away from the app preferences.
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx, desiredDatabaseName, true);
            mDb = mDbHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Open a readable version of the internal database. If unable to open database, and exception will be thrown.
     *
     * @return this (self reference, allowing this to be chained in an initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public DbAdapter openReadable() throws SQLException {
        if (mDbHelper == null) {
            mDbHelper = new DatabaseHelper(mCtx, DATABASE_NAME_MAIN, false);
            mDb = mDbHelper.getReadableDatabase();
        }
        return this;
    }

    /**
     * Whether the database has already been downgraded.
     * 
     * @return true, if database has been downgraded; false otherwise
     */
    public boolean isDowngraded() {
    	// Only valid after one of the open methods has run, because mDbHelper is null before.
    	return mDbHelper.isDowngraded;
    }

    /**
     * mDbHelper stays set after closing, so open() on this instance will not reopen. Use a new
     * DbAdapter instead.
     */
    public void close() {
        mDbHelper.close();
    }
    
    
    /**
     * Create a new subject using the parameters provided. Otherwise, if the subject already exists,
     * it will be updated.
     *
     * @param subject the subject to be created or updated
     */
    public void createOrUpdateSubject(SubjectObject subject){
    	// Subjects are matched by UID within the active timetable. A match is updated in place and
    	// keeps its row ID.
    	long existingSubjectID = getIDOfSubject(subject.getUID());

        if (existingSubjectID == -1){
            this.createSubject(subject);
        } else {
            subject.setID(existingSubjectID);
            this.updateSubject(subject);
        }
    }

    /**
     * Returns the _id of the first subject with this UID, or -1 if none.
     */
    private long getIDOfSubject(String uID) {
        uID = Utils.removeSpecialCharactersForDbSearch(uID);

        long subjectID = -1;
        Cursor timetablesCursor = mDb.query(TABLE_SUBJECTS_+activeTimetableID, null, KEY_SUBJECT_UID + " = '" + uID + "'", null, null, null, null);
        if (timetablesCursor != null) {
            if (timetablesCursor.moveToFirst()) {
                subjectID = timetablesCursor.getLong(timetablesCursor.getColumnIndex(KEY_ROWID));
            }

            timetablesCursor.close();
        }

        return subjectID;
    }

    /**
     * Create a new subject using the parameters provided. If the subject is successfully created return the new
     * rowId for that subject, otherwise return a -1 to indicate failure.
     *
     * @param subject SubjectObject including all fields for the new subject to be created
     * @return rowId or -1 if failed
     */
    public long createSubject(SubjectObject subject) {
        // Writes into the active timetable. The subject's own ID is not used; the new row gets its
        // own.
        return createSubject(subject.getNameLong(), subject.getNameShort(), subject.getType(), subject.getRoom(), 
        		             subject.getTeacher(), subject.getDayId(), subject.getStartHour(), subject.getStartMinute(), 
        		             subject.getEndHour(), subject.getEndMinute(), subject.getTextColor(), subject.getBackgroundColor(),
        		             subject.getGroup(), subject.getCyclePattern(), subject.getCycleStartDate(), 
        		             subject.getStartDate(), subject.getEndDate(), subject.getRepeatMode(),
        		             subject.getICalendarID(), subject.getUID());
    }
    
    /**
     * Create a new subject using the parameters provided. If the subject is successfully created return the new
     * rowId for that subject, otherwise return a -1 to indicate failure.
     *
     * @param subject long name of the subject to be created
     * @return rowId or -1 if failed
     */
    public long createSubject(String subject, String subjectshort, String type, String room, 
    		                  String teacher, int day, int startHour, int startMinute, int endHour, int endMinute, 
    		                  int tColor, int bColor, String group, String weekCycle, long cycleStartDate, 
    		                  long startDate, long endDate, int repeatMode, long iCalendarID, String uID) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_SUBJECT_NAME, subject);
        initialValues.put(KEY_SUBJECT_NAME_SHORT, subjectshort);
        initialValues.put(KEY_SUBJECT_TYPE, type);
        initialValues.put(KEY_SUBJECT_ROOM, room);
        initialValues.put(KEY_SUBJECT_TEA, teacher);
        initialValues.put(KEY_SUBJECT_DAY, day);
        initialValues.put(KEY_SUBJECT_SMIN, startMinute);
        initialValues.put(KEY_SUBJECT_SHOU, startHour);
        initialValues.put(KEY_SUBJECT_EMIN, endMinute);
        initialValues.put(KEY_SUBJECT_EHOU, endHour);
        initialValues.put(KEY_SUBJECT_TCOL, tColor);
        initialValues.put(KEY_SUBJECT_BCOL, bColor);
        
        initialValues.put(KEY_SUBJECT_GROUP, group);
        initialValues.put(KEY_SUBJECT_CYCLE, weekCycle);
        initialValues.put(KEY_SUBJECT_CYCLE_START_DATE, cycleStartDate);
        initialValues.put(KEY_SUBJECT_START_DATE, startDate);
        initialValues.put(KEY_SUBJECT_END_DATE, endDate);
        initialValues.put(KEY_SUBJECT_REPEAT_MODE, repeatMode);

        initialValues.put(KEY_SUBJECT_ICALENDAR, iCalendarID);
        initialValues.put(KEY_SUBJECT_UID, uID);

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        return mDb.insert(TABLE_SUBJECTS_ + activeTimetableID, null, initialValues);
    }

    /**
     * Delete the subject with the given rowId
     *
     * @param rowId id of subject to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteSubject(long rowId) {

        return mDb.delete(TABLE_SUBJECTS_ + activeTimetableID, KEY_ROWID + "=" + rowId, null) > 0;
    }

    private boolean deleteSubjectsOfIcalendar(long iCalendarID) {
        return mDb.delete(TABLE_SUBJECTS_+activeTimetableID, KEY_SUBJECT_ICALENDAR + " = " + iCalendarID, null) > 0;
    }
    
    /**
     * Return a Cursor over the list of all subjects taking place in the given week
     *
     * @return Cursor over all subjects of the week
     */
    public Cursor fetchAllSubjectsOfWeek(int currentWeek, long weekStartTime, long weekEndTime) {
    	// currentWeek 2 selects repeat mode 3. Any other value selects mode 2.
    	int weekAOrB = 2;
    	if (currentWeek == 2) { weekAOrB = 3; }
    	
    	// if week is even: 6
    	// if week is uneven: 7
    	int weekStraightOrOdd = 7;
    	// The parity is taken at the middle of the week span, so a time right on a week boundary
    	// cannot pick the neighbouring week.
    	if (CalendarUtils.isWeekStraight((weekStartTime + weekEndTime)/2L)){
    		weekStraightOrOdd = 6;
    	}

    	// Repeat modes 0, 4 and 5 always match. Mode 1 matches only if its single date lies in the
    	// week. Of modes 2 and 3, only the one for the current week matches, and of modes 6 and 7,
    	// only the one for the week's parity. For example, week 2 in an odd week selects 0, 1 (if
    	// in range), 3, 4, 5 and 7.
    	String arrayMatcherAsString = "repeatmode = 0"
    			                + OR + " ( " + "repeatmode = 1" + AND + KEY_SUBJECT_CYCLE_START_DATE + BETWEEN + weekStartTime + AND + weekEndTime + " ) "
    	                        + " OR repeatmode = 4 OR repeatmode = 5 OR repeatmode = " + weekAOrB
    	                        + " OR repeatmode = " + weekStraightOrOdd;

        return mDb.query(TABLE_SUBJECTS_+activeTimetableID, null, arrayMatcherAsString, null, null, null, null);
    }
    
    
    /**
     * Return a Cursor over the list of all subjects of a weekday in the database
     *
     * @return Cursor over all subjects in day
     */
    public Cursor fetchAllSubjectsOfDay(int day, boolean returnCurrentExamsRegardlessOfDateAsWell) {
    	String ignoreString = "";
        // Sorted by start hour, then start minute.
        return mDb.query(TABLE_SUBJECTS_+activeTimetableID, null, "day==" + day + ignoreString, null, null, null, "starthours, startminutes");
    }
    
    
    /**
     * Return a Cursor over the list of a subject of a weekday in the database
     *
     * @return Cursor over all subjects in day
     */
    public Cursor fetchSubjectOfDay(int day, String subjectShortName) {
    	subjectShortName = Utils.removeSpecialCharactersForDbSearch(subjectShortName);
        // LIKE matches ASCII letters case-insensitively in SQLite, and "%" and "_" in the name act
        // as wildcards.
        return mDb.query(TABLE_SUBJECTS_+activeTimetableID, null, "day==" + day + AND + KEY_SUBJECT_NAME_SHORT + " LIKE '" + subjectShortName + "'", null, null, null, "starthours, startminutes");
    }
    

    /**
     * Return a Cursor positioned at the subject that matches the given rowId
     *
     * @param rowId id of subject to retrieve
     * @return Cursor positioned to matching subject, if found
     * @throws SQLException if subject could not be found/retrieved
     */
    public Cursor fetchSubject(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, null, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        // The cursor is positioned on the first row, or is empty if no subject matches. The caller
        // must close it.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    /**
     * Returns a SubjectObject corresponding to the subject that matches the given rowId
     *
     * @param rowId id of subject to retrieve
     * @return SubjectObject of matching subject, null if not found
     * @throws SQLException if subject could not be found/retrieved
     */
    public SubjectObject getSubject(long rowId) throws SQLException {
    	SubjectObject subject = null;

        Cursor mCursor =

            mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, null, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
        		subject = GeneralUtils.getSubjectFromCursor(mCursor);
            }
        	mCursor.close();
        }
        return subject;
    }

    
    /**
     * Return a list of ids and subjectshort of all subjects in the database.
     *
     * @return Cursor over all subjects
     * @throws SQLException if the names could not be found/retrieved
     */
    public Cursor fetchAllSubjectNames() throws SQLException {
        String[] s = {  KEY_ROWID,
        				KEY_SUBJECT_NAME_SHORT }; 
        
        Cursor mCursor =
            mDb.query(false, TABLE_SUBJECTS_+activeTimetableID, s, null,
                    null, null, null, KEY_SUBJECT_NAME_SHORT + ASCENDING, null);
        return mCursor;
    }
    
    public ArrayList<Long> getAllSubjectIDsOfName(String subShortName) throws SQLException {
    	subShortName = Utils.removeSpecialCharactersForDbSearch(subShortName);
    	ArrayList<Long> idList = new ArrayList<Long>();
    	final String[] s = {	KEY_ROWID,
    							KEY_SUBJECT_NAME_SHORT }; 
    	
        // LIKE comparison, so one short name can yield the IDs of several subjects that differ
        // only in letter case.
        Cursor cur = mDb.query(	false, TABLE_SUBJECTS_+activeTimetableID, s, KEY_SUBJECT_NAME_SHORT + " LIKE '" + subShortName + "'",
        		null, null, null, null, null);
        if (cur != null) {
        	while (cur.moveToNext()) {
        		idList.add(cur.getLong(cur.getColumnIndex(KEY_ROWID)));
        	}    
            cur.close();
        }
        
        return idList;
    }

    /**
     * Update the subject using the details provided. The subject to be updated is specified using the rowId,
     * and it is altered to use the short and long name values passed in
     *
     * @param subject SubjectObject to create and insert into database with rowId matching that of the SubjectObject
     * @return true if the subject was successfully updated, false otherwise
     */
    public boolean updateSubject(SubjectObject subject) {
        return updateSubject(subject.getID(), subject.getNameLong(), subject.getNameShort(), subject.getType(),
                             subject.getRoom(), subject.getTeacher(), subject.getDayId(), subject.getStartHour(),
                             subject.getStartMinute(), subject.getEndHour(), subject.getEndMinute(), 
                             subject.getTextColor(), subject.getBackgroundColor(), subject.getGroup(), 
                             subject.getCyclePattern(), subject.getCycleStartDate(), subject.getStartDate(), 
                             subject.getEndDate(), subject.getRepeatMode(), subject.getICalendarID(), subject.getUID());
    }
    
    /**
     * Update the subject using the details provided. The subject to be updated is specified using the rowId,
     * and it is altered to use the values passed in
     *
     * @param rowID id of subject to update
     * @return true if the subject was successfully updated, false otherwise
     */
    public boolean updateSubject(long rowID, String subject, String subjectshort, String type, String room, String teacher, 
    		                     int day, int startHour, int startMinute, int endHour, int endMinute, 
    		                     int tColor, int bColor, String group, String weekCycle, long cycleStartDate, long startDate, 
    		                     long endDate, int repeatMode, long iCalendarID, String uID) {
        ContentValues args = new ContentValues();
        args.put(KEY_SUBJECT_NAME, subject);
        args.put(KEY_SUBJECT_NAME_SHORT, subjectshort);
        args.put(KEY_SUBJECT_TYPE, type);
        args.put(KEY_SUBJECT_ROOM, room);
        args.put(KEY_SUBJECT_TEA, teacher);
        args.put(KEY_SUBJECT_DAY, day);
        args.put(KEY_SUBJECT_SMIN, startMinute);
        args.put(KEY_SUBJECT_SHOU, startHour);
        args.put(KEY_SUBJECT_EMIN, endMinute);
        args.put(KEY_SUBJECT_EHOU, endHour);
        args.put(KEY_SUBJECT_TCOL, tColor);
        args.put(KEY_SUBJECT_BCOL, bColor);

        args.put(KEY_SUBJECT_GROUP, group);
        args.put(KEY_SUBJECT_CYCLE, weekCycle);
        args.put(KEY_SUBJECT_CYCLE_START_DATE, cycleStartDate);
        args.put(KEY_SUBJECT_START_DATE, startDate);
        args.put(KEY_SUBJECT_END_DATE, endDate);
        args.put(KEY_SUBJECT_REPEAT_MODE, repeatMode);

        args.put(KEY_SUBJECT_ICALENDAR, iCalendarID);
        args.put(KEY_SUBJECT_UID, uID);

        // True only if a row with this ID exists in the active timetable's subjects table.
        return mDb.update(TABLE_SUBJECTS_+activeTimetableID, args, KEY_ROWID + "=" + rowID, null) > 0;
    }
    
    /**
     * Delete all the subjects of the active timetable
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteAllSubjects() {

        return mDb.delete(TABLE_SUBJECTS_+activeTimetableID, null, null) > 0;
    }

    /**
     * Return an ArrayList of the values of a given element for each subject in the database
     *
     * @param subject element to return
     * @return List<String> over all subjects
     */
    public ArrayList<String> getSubjectElements(String subject) {
        ArrayList<String> list = new ArrayList<String>();

        String[] s = {subject};
        // DISTINCT query, so each value is listed once, as a string, whatever the column type.
        Cursor mCursor =
            mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, s, null,
                    null, null, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                list.add(mCursor.getString(mCursor.getColumnIndex(subject)));
    		}
            mCursor.close();
        }
        return list;
    }
    
    /**
     * Return a list of all subjects in the database
     *
     * @return list of all subjects
     */
    public LinkedList<SubjectObject> getAllSubjets() {
    	LinkedList<SubjectObject> list = new LinkedList<SubjectObject>();

        Cursor mCursor =

            mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, null, null, null,
                    null, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
            	list.add(GeneralUtils.getSubjectFromCursor(mCursor));
        	}
            mCursor.close();
        }
        return list;
    }

    /**
     * Return a string corresponding to the short name of the subject matching the
     * Id provided, or the given name if no Id is given
     *
     * @param id ignored if -1, otherwise search id
     * @param name name of the desired subject
     * @return String matching the short name
     */
    public String getNameOfSubject(long id, String name) {
    	name = Utils.removeSpecialCharactersForDbSearch(name);
        // The lookup is by row ID whenever an ID is given, or when the name is null. In that
        // second case the query is for _id = -1, which yields "n/a". Otherwise the cleaned name is
        // returned without a query.
        if (id != -1 || name == null){
            String[] column = { KEY_SUBJECT_NAME_SHORT };
            String shortname = "n/a";

            Cursor mCursor =
            	mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, column, KEY_ROWID + "=" + id, null,
            			null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    shortname = mCursor.getString(mCursor.getColumnIndex(column[0]));
                }
                mCursor.close();
            }
            return shortname;
        } else {
            return name;
        }
    }
    
    /**
     * Return the color of the background of the subject with the set rowId or name
     *
     * @param rowID id of subject to find color for
     * @param name search for color by name instead of rowId (use rowId = -1 for this)
     * @return the int of the color of the background matching the rowId/name
     */
    public int getColorOfSubject(long rowID, String name) {
    	// A null name becomes "" so it matches only subjects with an empty short name.
    	if (name == null){ name = ""; }
    	name = Utils.removeSpecialCharactersForDbSearch(name);
		String[] column = { KEY_SUBJECT_BCOL, KEY_SUBJECT_NAME_SHORT };
		// This is the resource ID android.R.color.transparent, returned when no subject matches.
		int color = android.R.color.transparent;
		
        if (rowID != -1){
        	Cursor mCursor = mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, column, KEY_ROWID + " = " + rowID, null, null, null, null, null);
        	if (mCursor != null) {
	            if (mCursor.moveToFirst()) {
	            	color = mCursor.getInt(mCursor.getColumnIndex(column[0]));
	            }
	            mCursor.close();
        	}
        } else {
        	// The name is compared with "=" here, not LIKE as in the other name lookups, so the
        	// match is exact.
        	Cursor mCursor =
            	mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, column, KEY_SUBJECT_NAME_SHORT + "='" + name + "'", null,
            			null, null, null, null);
            if (mCursor != null) {
                if (mCursor.moveToFirst()) {
                    color = mCursor.getInt(mCursor.getColumnIndex(column[0]));
                }
                mCursor.close();
            }
        }
        
        return color;
    }
    
    /**
     * Return a Cursor over the list of the last time period of subjects in the database
     *
     * @return Cursor over the least time period of all subject
     */
    public Cursor fetchLastTimePeriods(int maxNumber) {
        String[] columns = { KEY_ROWID,
        					 KEY_SUBJECT_START_DATE,
        					 KEY_SUBJECT_END_DATE };
        // Only subjects with a bounded range are returned: start not 0 or end not Long.MAX_VALUE,
        // the unbounded defaults. Ranges where start equals end are excluded. The newest rows come
        // first, up to maxNumber.
        String whereCondition = " ( " + KEY_SUBJECT_START_DATE + " != 0"
        		                + " OR "
        					      + KEY_SUBJECT_END_DATE + " != " + Long.MAX_VALUE + " )"
        					  + AND
        					  + KEY_SUBJECT_START_DATE + " != " + KEY_SUBJECT_END_DATE;
        Cursor mCursor =
            mDb.query(true, TABLE_SUBJECTS_+activeTimetableID, columns, whereCondition, null,
                    null, null, KEY_ROWID + DESCENDING, "" + maxNumber);
        return mCursor;
    }


    /**
     * Create a new time interval using the parameters provided. If the time interval is successfully created return the new
     * rowId for it, otherwise return a -1 to indicate failure.
     *
     * @return rowId or -1 if failed
     */
    public long createTimeInterval(int shou, int smin, int ehou, int emin) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TI_SMIN, smin);
        initialValues.put(KEY_TI_SHOU, shou);
        initialValues.put(KEY_TI_EMIN, emin);
        initialValues.put(KEY_TI_EHOU, ehou);

        return mDb.insert(TABLE_TIMEINTERVALS_ + activeTimetableID, null, initialValues);
    }

    /**
     * Delete all time intervals of the active timetable
     *
     * @return true if deleted, false otherwise
     */
    public boolean deleteTimeIntervals() {

        return mDb.delete(TABLE_TIMEINTERVALS_+activeTimetableID, null, null) > 0;
    }
    
    /**
     * Return a Cursor over the list of all timeintervals in the database
     *
     * @return Cursor over all timeintervals
     */
    public Cursor fetchAllTimeIntervals() {
        // Sorted by start time, then end time.
        String sortOrder = KEY_TI_SHOU + COMMA + KEY_TI_SMIN + COMMA + KEY_TI_EHOU + COMMA + KEY_TI_EMIN;
        return mDb.query(TABLE_TIMEINTERVALS_+activeTimetableID, null, null, null, null, null, sortOrder);
    }


    /**
     * Create a new exercise using the information provided. If the exercise is
     * successfully created return the new rowId for that exercise, otherwise return
     * a -1 to indicate failure.
     *
     * @param time the time the exercise is to be submitted
     * @param subjectID the ID of the subject the exercise belongs to
     * @param subjectshortname the short name of the subject the exercise belongs to
     * @param title the title of the exercises
     * @param description the description of the exercise
     * @param state the state of the exercise
     * @return rowId or -1 if failed
     */
    public long createExercise(long time, long subjectID, String subjectshortname, String title, String description, int state, int stateTemp, String uID, long timestamp) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_EXERCISE_TIME, time);
        initialValues.put(KEY_EXERCISE_SUB_ID, subjectID);
        initialValues.put(KEY_EXERCISE_SUB_TITLE, subjectshortname);
        initialValues.put(KEY_EXERCISE_TITLE, title);
        initialValues.put(KEY_EXERCISE_DESCRIPTION, description);
        initialValues.put(KEY_EXERCISE_STATE, state);
        initialValues.put(KEY_EXERCISE_STATE_TEMP, stateTemp);
        initialValues.put(KEY_EXERCISE_UID, uID);
        initialValues.put(KEY_EXERCISE_TIMESTAMP, timestamp);

        return mDb.insert(TABLE_EXERCISES_ + activeTimetableID, null, initialValues);
    }
    
    /**
     * Update the exercise using the details provided. The exercise to be updated is specified using the rowId,
     * and it is altered to use the parameters passed in
     *
     * @return true if the exercise was successfully updated, false otherwise
     */
    public boolean updateExercise(ExerciseObject exercise) {
        // The UID is not passed on, so updating an exercise never changes its UID.
        return updateExercise(exercise.getRowID(), exercise.getTime(), exercise.getSubjectID(), 
        		              exercise.getSubjectNameShort(), exercise.getTitle(),
        		              exercise.getDescription(), exercise.getState(), exercise.getStateTemp(), exercise.getTimestamp());
    }

    /**
     * Update the exercise using the details provided. The exercise to be updated is specified using the rowId,
     * and it is altered to use the parameters passed in
     *
     * @param rowId id of exercise to update
     * @param time the time the exercise is to be submitted
     * @param subjectID the ID of the subject the exercise belongs to
     * @param subjectshortname the short name of the subject the exercise belongs to
     * @param title the title of the exercises
     * @param description the description of the exercise
     * @param state the state of the exercise
     * @return true if the exercise was successfully updated, false otherwise
     */
    public boolean updateExercise(long rowId, long time, long subjectID, 
    		                      String subjectshortname, String title, String description,
    		                      int state, int stateTemp, long timestamp) {
        ContentValues args = new ContentValues();
        args.put(KEY_EXERCISE_TIME, time);
        args.put(KEY_EXERCISE_SUB_ID, subjectID);
        args.put(KEY_EXERCISE_SUB_TITLE, subjectshortname);
        args.put(KEY_EXERCISE_TITLE, title);
        args.put(KEY_EXERCISE_DESCRIPTION, description);
        args.put(KEY_EXERCISE_STATE, state);
        args.put(KEY_EXERCISE_STATE_TEMP, stateTemp);

        // The timestamp is taken as given by the caller and is not set to the current time here.
        args.put(KEY_EXERCISE_TIMESTAMP, timestamp);
        return mDb.update(TABLE_EXERCISES_+activeTimetableID, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete the exercise with the given rowId
     *
     * @param rowId id of exercise to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteExercise(long rowId) {

        return mDb.delete(TABLE_EXERCISES_+activeTimetableID, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all exercises of a subject in the database
     *
     * @param subshortname name of subject to find exercises for
     * @return Cursor over all exercises of subject
     */
    public Cursor fetchExercisesOfSubject(String subshortname, long currentlyVisibleStart) throws SQLException {
    	subshortname = Utils.removeSpecialCharactersForDbSearch(subshortname);
    	// Exercises are found both by subject ID and by stored short name, so items whose subject
    	// row was replaced still show up.
    	ArrayList<Long> idList = getAllSubjectIDsOfName(subshortname);
        String subFilterString = "";
		subFilterString += "(";							         
		for (long id : idList){
			subFilterString += KEY_EXERCISE_SUB_ID + " = " + id
							   + OR;
		}
		// The last " OR " is cut off again, leaving a list of the subject IDs plus a match on the
		// stored short name. For IDs 3 and 7 and name Ma this gives (FOREIGN_KEY_EX_SUB = 3 OR
		// FOREIGN_KEY_EX_SUB = 7 OR 'Ma'=KEY_EX_SUB_TITLE) AND ...
		if (idList.isEmpty()) {
			subFilterString += "'" + subshortname + "'=" + KEY_EXERCISE_SUB_TITLE + ") AND";
		} else {
			subFilterString = subFilterString.substring(0, subFilterString.length()-OR.length());
			subFilterString += OR + "'" + subshortname + "'=" + KEY_EXERCISE_SUB_TITLE + ") AND";
		}

		// Only show open exercises or those after the start time
        Cursor mCursor =
            mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null, subFilterString + " ( " + KEY_EXERCISE_STATE + " = 0"
                                                                     + OR
                                                                     + KEY_EXERCISE_TIME + " > " + currentlyVisibleStart + ")",
            		null, null, null,
            		KEY_EXERCISE_STATE + COMMA + KEY_EXERCISE_TIME, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Despite the name, this accepts any time range; updateItemSubjectNames passes
     * 0..Long.MAX_VALUE. BETWEEN includes both ends, and the cursor is returned unpositioned.
     */
    public Cursor fetchExercisesOfSubjectOfDay(long subjectID, long startCurrentDay, long endCurrentDay) throws SQLException {
        
    	Cursor mCursor =
            mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null, KEY_EXERCISE_SUB_ID + " = " + subjectID 
            		                                                  + " AND "
            		                                                  + KEY_EXERCISE_TIME + BETWEEN + startCurrentDay
            		                                                  + AND
            		                                                  + endCurrentDay,
            		null, null, null,
            		KEY_EXERCISE_STATE + COMMA + KEY_EXERCISE_TIME, null);
        return mCursor;
    }
    

    /**
     * Return a Cursor over the list of all exercises in the database within a time span
     *
     * @param shortName name of subject to find exercises for, or null for all subjects
     * @param startTime start of the time span
     * @param endTime end of the time span
     * @return Cursor over all exercises
     */
    public Cursor fetchExercises(String shortName, long startTime, long endTime) {
    	shortName = Utils.removeSpecialCharactersForDbSearch(shortName);
    	String subjectFilterString = "";
        if (shortName != null){
        	subjectFilterString = " AND " + KEY_EXERCISE_SUB_TITLE + "='" + shortName + "'";
        }
    	
        Cursor mCursor =
            mDb.query(TABLE_EXERCISES_+activeTimetableID, null, KEY_EXERCISE_TIME + " BETWEEN " + startTime 
            		                                              + AND
            		                                              + endTime
            		                                              + subjectFilterString,
            		null, null, null,
            		KEY_EXERCISE_STATE + COMMA + KEY_EXERCISE_TIME);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a Cursor over the list of all open exercises in the database
     *
     * @param startVisibleTimeframe time in ms from which to fetch exercises
     * @param endVisibleTimeframe time in ms to which to fetch exercises
     * @return Cursor over all exercises for the time frame
     */
    public Cursor fetchExercisesOfWeek(long startVisibleTimeframe, long endVisibleTimeframe) throws SQLException {
        // Only open exercises (state 0) in the range are returned, and the projection has neither
        // _id nor state.
        String[] s = { KEY_EXERCISE_SUB_ID,
        			   KEY_EXERCISE_SUB_TITLE,
        			   KEY_EXERCISE_TIME,
        			   KEY_EXERCISE_TITLE,
        			   KEY_EXERCISE_DESCRIPTION };
        
        Cursor mCursor = mDb.query(true, TABLE_EXERCISES_+activeTimetableID, s, KEY_EXERCISE_STATE + " = 0" 
        		                                                                   + AND
						                                                           + KEY_EXERCISE_TIME + BETWEEN + startVisibleTimeframe
						                                                           + AND
						                                                           + endVisibleTimeframe,
                    null, null, null,
            		null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    

    /**
     * Return a Cursor positioned at the exercise that matches the given rowId
     *
     * @param rowId id of exercise to retrieve
     * @return Cursor positioned to matching exercise, if found
     * @throws SQLException if exercise could not be found/retrieved
     */
    public Cursor fetchExercise(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public boolean deleteAllExercises() {

        return mDb.delete(TABLE_EXERCISES_+activeTimetableID, null, null) > 0;
    }

    /**
     * Return a Cursor over the list of all open exercises and those after the given start time
     *
     * @return Cursor over all exercises
     */
    public Cursor fetchAllExercises(long currentlyVisibleStart) {
        
        Cursor mCursor =
                mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null, " ( " + KEY_EXERCISE_STATE + " = 0"
                                                                         + OR
                                                                         + KEY_EXERCISE_TIME + " > " + currentlyVisibleStart + ")", 
                          null, null, null, KEY_EXERCISE_STATE + COMMA + KEY_EXERCISE_TIME, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public LinkedList<ExerciseObject> getAllExercises() {
    	LinkedList<ExerciseObject> list = new LinkedList<ExerciseObject>();
        
        Cursor mCursor;
        mCursor = mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null, null, null,
        					null, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
            	list.add(new ExerciseObject(mCursor));
        	}
            mCursor.close();
        }
        return list;
    }
    
    /**
     * Fetches all open exercises of a set of subjects between a start and an end time.
     * Returns the number of results.
     *
     * @param subjectIDs IDs of subjects to get exercises for, or null for all subjects
     * @param startVisibleTimeframe time in ms from which to fetch exercises
     * @param endVisibleTimeframe time in ms to which to fetch exercises
     * 
     * @return int containing the number of exercises
     * 
     * @throws SQLException if database could not be accessed
     */
    public int getExerciseCount(ArrayList<Long> subjectIDs, long startVisibleTimeframe, long endVisibleTimeframe) throws SQLException {
    	boolean getAll = false;
    	if (subjectIDs == null){
    		getAll = true;
    	}
    	
    	Cursor mCursor;
    	// A null list means all subjects. An empty list returns 0 without querying.
    	if (!getAll && subjectIDs.size() < 1){
    		return 0;
    	} else {    		
    		String subjectSelectionSubstring = KEY_EXERCISE_STATE + " = 0"
    				                           + AND
    										   + KEY_EXERCISE_TIME + BETWEEN + startVisibleTimeframe
				                               + AND
				                               + endVisibleTimeframe;
    		
        	if (!getAll){
	    		subjectSelectionSubstring += AND;
	    		subjectSelectionSubstring += "(";
	    		
	    		for (long id : subjectIDs){
	    			subjectSelectionSubstring += KEY_EXERCISE_SUB_ID + " = " + id
	    							             + OR;
	    		}
	    		// The trailing " OR " is cut off before the bracket is closed. IDs [4, 9] give
	    		// "... AND (KEY_EX_STATE... FOREIGN_KEY_EX_SUB = 4 OR FOREIGN_KEY_EX_SUB = 9)".
	    		subjectSelectionSubstring = subjectSelectionSubstring.substring(0, subjectSelectionSubstring.length()-OR.length());
	    		subjectSelectionSubstring += ")";
    		}
    		
            mCursor =
                mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null,
                		  subjectSelectionSubstring,
                		  null, null, null, null, null);
            
            int count = 0;
            if (mCursor != null) {
                count = mCursor.getCount();
                mCursor.close();
            }
            return count;
		}
    }    
    
    /**
     * Writes any previously temporarily set exercise states back permanently.
     */
    public void writeTempExerciseStates(){
    	Cursor mCursor;
    	// Only rows with a temporary state are touched. Each one gets its temporary state as its
    	// real state, and the temporary state goes back to -1, so running this twice changes
    	// nothing the second time.
    	mCursor = mDb.query(true, TABLE_EXERCISES_+activeTimetableID, null, KEY_EXERCISE_STATE_TEMP + "<>-1",
				        	null, null, null, null, null);
    	
    	if (mCursor != null) {
    		while (mCursor.moveToNext()) {
    			ExerciseObject updatedExercise = new ExerciseObject(mCursor);
    			updatedExercise.setState(updatedExercise.getStateTemp());
    			// -1: no temporary state set
    			updatedExercise.setStateTemp(-1);
    			
    			updateExercise(updatedExercise.getRowID(), updatedExercise.getTime(), updatedExercise.getSubjectID(),
		                       updatedExercise.getSubjectNameShort(), updatedExercise.getTitle(),
		                       updatedExercise.getDescription(), updatedExercise.getState(), updatedExercise.getStateTemp(), updatedExercise.getTimestamp());    			
            }    		
    		
    		mCursor.close();
    	}
	}
        

    /**
     * Create a new note using the information provided. If the note is
     * successfully created return the new rowId for that note, otherwise return
     * a -1 to indicate failure.
     *
     * @param subjectID the ID of the subject the note belongs to
     * @param subjectTitle the short name of the subject the note belongs to
     * @param title the title of the note
     * @param description the description of the note
     * @param time the time of the note
     * @return rowId or -1 if failed
     */
    public long createNote(long subjectID, String subjectTitle, String title, String description, long time, String uID, long timestamp) {
        ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_NOTES_SUB_ID, subjectID);
    	initialValues.put(KEY_NOTES_SUB_TITLE, subjectTitle);
        initialValues.put(KEY_NOTES_TITLE, title);
        initialValues.put(KEY_NOTES_DESCRIPTION, description);
        initialValues.put(KEY_NOTES_TIME, time);
        initialValues.put(KEY_NOTES_UID, uID);
        initialValues.put(KEY_NOTES_TIMESTAMP, timestamp);

        return mDb.insert(TABLE_NOTES_+activeTimetableID, null, initialValues);
    }
    
    /**
     * Update the note using the details provided. The note to be updated is specified using the rowId
     * of the note object.
     *
     * @param note the note holding the new values
     * 
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(NoteObject note) {
    	// The UID is not written, so a note keeps the UID it was created with.
    	return updateNote(note.getRowID(), note.getSubjectID(), note.getSubjectTitle(), note.getTitle(), note.getDescription(), note.getTime(), note.getTimestamp());
    }

    /**
     * Update the note using the details provided. The note to be updated is specified using the rowId,
     * and it is altered to use the title and description values passed in
     *
     * @param rowId id of note to update
     * @param subjectID the ID of the subject the note belongs to
     * @param subjectTitle the sub title of the note
     * @param title the title of the note
     * @param description the text of the note to be updated
     * @param time the time of the note
     * 
     * @return true if the note was successfully updated, false otherwise
     */
    public boolean updateNote(long rowId, long subjectID, String subjectTitle, String title, String description, long time, long timestamp) {
        ContentValues args = new ContentValues();
        args.put(KEY_NOTES_SUB_ID, subjectID);
        args.put(KEY_NOTES_SUB_TITLE, subjectTitle);
        args.put(KEY_NOTES_TITLE, title);
        args.put(KEY_NOTES_DESCRIPTION, description);
        args.put(KEY_NOTES_TIME, time);

        args.put(KEY_NOTES_TIMESTAMP, timestamp);
        return mDb.update(TABLE_NOTES_+activeTimetableID, args, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Delete the note with the given rowId
     *
     * @param rowId id of note to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteNote(long rowId) {

        return mDb.delete(TABLE_NOTES_+activeTimetableID, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all notes of a subject in the database
     *
     * @return Cursor over all notes of the subject
     */
    public Cursor fetchNotesOfSubject(String shortName) throws SQLException {
    	shortName = Utils.removeSpecialCharactersForDbSearch(shortName);
        Cursor mCursor =

            mDb.query(true, TABLE_NOTES_+activeTimetableID, null, KEY_NOTES_SUB_TITLE + "='" + shortName + "'", null,
                    null, null, KEY_ROWID + DESCENDING, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return a Cursor over the list of all notes in the database
     *
     * @return Cursor over all notes
     */
    public Cursor fetchAllNotes() throws SQLException {

        Cursor mCursor =

            mDb.query(true, TABLE_NOTES_+activeTimetableID, null, null, null,
                    null, null, KEY_ROWID + DESCENDING, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a Cursor positioned at the note that matches the given rowId
     *
     * @param rowId id of note to retrieve
     * @return Cursor positioned to matching note, if found
     * @throws SQLException if note could not be found/retrieved
     */
    public Cursor fetchNote(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, TABLE_NOTES_+activeTimetableID, null, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public boolean deleteAllNotes() {

        return mDb.delete(TABLE_NOTES_+activeTimetableID, null, null) > 0;
    }
    
    /**
     * Fetches all notes of a subject between a start and an end time.
     * Returns the number of results.
     *
     * @param subjectName name of the subject to get notes for, or null for all subjects
     * @param startVisibleTimeframe time in ms from which to fetch notes
     * @param endVisibleTimeframe time in ms to which to fetch notes
     * 
     * @return int containing the number of notes
     * 
     * @throws SQLException if database could not be accessed
     */
    public int getNotesCount(String subjectName, long startVisibleTimeframe, long endVisibleTimeframe) throws SQLException {
    	subjectName = Utils.removeSpecialCharactersForDbSearch(subjectName);
    	int count = 0;
    	
        String whereString = KEY_NOTES_TIME + " BETWEEN " + startVisibleTimeframe
		                     + AND
		                     + endVisibleTimeframe;
    	// LIKE comparison for the subject name, while fetchNotesOfSubjectInTimespan uses "=".
    	if (subjectName != null){
    		whereString += 
    						AND + KEY_NOTES_SUB_TITLE + " LIKE '" + subjectName + "'";
    	}
    	Cursor mCursor =
                mDb.query(false, TABLE_NOTES_+activeTimetableID, null, 
                		  whereString,
                		  null, null, null, 
                		  null, null);
    	if (mCursor != null) {
            count = mCursor.getCount();
            mCursor.close();
        }
    	
        return count;
    }
    
    public Cursor fetchNotesOfSpecificSubjectInTimespan(long subjectID, long startTime, long endTime) throws SQLException {
        Cursor mCursor =
                mDb.query(true, TABLE_NOTES_+activeTimetableID, null, 
                		  KEY_NOTES_SUB_ID + " = " + subjectID + AND +
                		  KEY_NOTES_TIME + BETWEEN + startTime + AND + endTime, null,
                          null, null, KEY_NOTES_TIME + DESCENDING, null);
        return mCursor;
    }
    
    public Cursor fetchAllNotesInTimespan(long startTime, long endTime) throws SQLException {
    	String[] s = { KEY_NOTES_SUB_ID,
    				   KEY_NOTES_SUB_TITLE,
    				   KEY_NOTES_TIME, 
    				   KEY_NOTES_TITLE, 
    				   KEY_NOTES_DESCRIPTION };

        Cursor mCursor =

            mDb.query(true, TABLE_NOTES_+activeTimetableID, s, 
            		  KEY_NOTES_TIME + BETWEEN + startTime + AND + endTime, null,
                    null, null, null , null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchNotesOfSubjectInTimespan(String shortName, long startTime, long endTime) {
    	shortName = Utils.removeSpecialCharactersForDbSearch(shortName);
		String subjectFilterString = "";
        if (shortName != null){
        	subjectFilterString = " AND " + KEY_NOTES_SUB_TITLE + "='" + shortName + "'";
        }
    	
        Cursor mCursor =
            mDb.query(TABLE_NOTES_+activeTimetableID, null, 
            		  KEY_NOTES_TIME + " BETWEEN " + startTime + " AND " + endTime
            		  + subjectFilterString,
            		null, null, null,
            		KEY_NOTES_TIME + DESCENDING);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    /**
     * Create a new exam using the information provided. If the exam is
     * successfully created return the new rowId for that exam, otherwise return
     * a -1 to indicate failure.
     * 
     * @param subID, the sub id of the exam to create
     * @param subTitle, the sub title of the exam to create
     * @param examTitle, the title of the exam to create
     * @param examDescription, the description of the exam to create
     * @param time, the time the exam is on
     * @param weight, the weight (in percent) of the exam to create
     * @param result, the result (in percent) of the exam to create
     
     * @return rowId or -1 if failed
     */
    public long createExam(long subID, String subTitle, String examTitle, String examDescription, 
    		               long time, float weight, float result, String uID, long timestamp) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_EXAMS_SUB_ID, subID);
    	initialValues.put(KEY_EXAMS_SUB_TITLE, subTitle);
        initialValues.put(KEY_EXAMS_TITLE, examTitle);
        initialValues.put(KEY_EXAMS_DESCRIPTION, examDescription);
        initialValues.put(KEY_EXAMS_TIME, time);
        initialValues.put(KEY_EXAMS_WEIGHT, weight);
        initialValues.put(KEY_EXAMS_RESULT, result);
        initialValues.put(KEY_EXAMS_UID, uID);
        initialValues.put(KEY_EXAMS_TIMESTAMP, timestamp);

        return mDb.insert(TABLE_EXAMS_ + activeTimetableID, null, initialValues);
    }
    
    /**
     * Update the exam using the details provided. The exam to be updated is specified using the rowId
     * of the exam object.
     *
     * @param exam the exam holding the new values
     
     * @return true if the exam was successfully updated, false otherwise
     */
    public boolean updateExam(ExamObject exam) {
        // The UID is not written, so an exam keeps the UID it was created with.
        return updateExam(exam.getRowID(), exam.getSubID(), exam.getSubTitle(), exam.getExamTitle(), 
        				  exam.getExamDescription(), exam.getTime(), exam.getWeight(), exam.getResult(), exam.getTimestamp());
    }

    /**
     * Update the exam using the details provided. The exam to be updated is specified using the rowId,
     * and it is altered to use the values passed in
     *
     * @param rowID id of exam to update
     * @param subID, the sub id of the exam
     * @param subTitle, the sub title of the exam
     * @param examTitle, the title of the exam
     * @param examDescription, the description of the exam
     * @param time, the time the exam is on
     * @param weight, the weight (in percent) of the exam
     * @param result, the result (in percent) of the exam
     
     * @return true if the exam was successfully updated, false otherwise
     */
    public boolean updateExam(long rowID, long subID, String subTitle, String examTitle, String examDescription,
                              long time, float weight, float result, long timestamp) {
        ContentValues args = new ContentValues();
    	args.put(KEY_EXAMS_SUB_ID, subID);
    	args.put(KEY_EXAMS_SUB_TITLE, subTitle);
        args.put(KEY_EXAMS_TITLE, examTitle);
        args.put(KEY_EXAMS_DESCRIPTION, examDescription);
        args.put(KEY_EXAMS_TIME, time);
        args.put(KEY_EXAMS_WEIGHT, weight);
        args.put(KEY_EXAMS_RESULT, result);

        args.put(KEY_EXAMS_TIMESTAMP, timestamp);
        return mDb.update(TABLE_EXAMS_+activeTimetableID, args, KEY_ROWID + "=" + rowID, null) > 0;
    }

    /**
     * Delete the exam with the given rowId
     *
     * @param rowId id of exam to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteExam(long rowId) {

        return mDb.delete(TABLE_EXAMS_+activeTimetableID, KEY_ROWID + "=" + rowId, null) > 0;
    }

    /**
     * Return a Cursor over the list of all exams of a subject in the database
     *
     * @return Cursor over all exams of the subject
     */
    public Cursor fetchExamsOfSubject(String shortName) throws SQLException {
    	shortName = Utils.removeSpecialCharactersForDbSearch(shortName);
        Cursor mCursor =

            mDb.query(true, TABLE_EXAMS_+activeTimetableID, null, KEY_EXAMS_SUB_TITLE + "='" + shortName + "'", null,
                    null, null, KEY_EXAMS_TIME + DESCENDING, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchExamsOfSubjectOfDay(long subjectID, long startCurrentDay, long endCurrentDay) throws SQLException {
        Cursor mCursor =
                mDb.query(true, TABLE_EXAMS_+activeTimetableID, null, KEY_EXAMS_SUB_ID + " = " + subjectID 
                		  													   + AND
                		                                                   + KEY_EXAMS_TIME + BETWEEN + startCurrentDay
                		                                                   + AND
                		                                                   + endCurrentDay,
                          null, null, null, KEY_EXAMS_TIME + DESCENDING, null);
        return mCursor;
    }
    
    /**
     * Return a Cursor positioned at the exam that matches the given rowId
     *
     * @param rowId id of exam to retrieve
     * @return Cursor positioned to matching exam, if found
     * @throws SQLException if exam could not be found/retrieved
     */
    public Cursor fetchExam(long rowId) throws SQLException {

        Cursor mCursor =

            mDb.query(true, TABLE_EXAMS_+activeTimetableID, null, KEY_ROWID + "=" + rowId, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchExamsOfWeek(long startVisibleTimeframe, long endVisibleTimeframe) throws SQLException {
    	String[] s = { KEY_EXAMS_SUB_ID,
    				   KEY_EXAMS_SUB_TITLE,
    				   KEY_EXAMS_TIME, 
    				   KEY_EXAMS_TITLE, 
    				   KEY_EXAMS_DESCRIPTION };

        Cursor mCursor =

            mDb.query(true, TABLE_EXAMS_+activeTimetableID, s, 
            		  KEY_EXAMS_TIME + BETWEEN + startVisibleTimeframe + AND + endVisibleTimeframe,
            		  null, null, null, null , null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchExams(String shortName, long startVisibleTimeframe, long endVisibleTimeframe){
    	shortName = Utils.removeSpecialCharactersForDbSearch(shortName);
    	String subjectFilterString = "";
        if (shortName != null){
        	subjectFilterString = " AND " + KEY_EXAMS_SUB_TITLE + "='" + shortName + "'";
        }
    	
        Cursor mCursor =
            mDb.query(TABLE_EXAMS_+activeTimetableID, null, KEY_EXAMS_TIME + BETWEEN + startVisibleTimeframe
            		                                              + AND
            		                                              + endVisibleTimeframe
            		                                              + subjectFilterString,
            		null, null, null,
            		KEY_EXAMS_TIME + DESCENDING);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public Cursor fetchAllExams(){
    	
        Cursor mCursor =
            mDb.query(TABLE_EXAMS_+activeTimetableID, null, null,
            		null, null, null,
            		KEY_EXAMS_TIME + DESCENDING);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    public LinkedList<ExamObject> getAllExams() {
    	LinkedList<ExamObject> list = new LinkedList<ExamObject>();
        
        Cursor mCursor;
        mCursor = mDb.query(true, TABLE_EXAMS_+activeTimetableID, null, null, null,
        					null, null, null, null);
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
            	list.add(new ExamObject(mCursor));
        	}
            mCursor.close();
        }
        return list;
    }
    
    public boolean deleteAllExams() {

        return mDb.delete(TABLE_EXAMS_+activeTimetableID, null, null) > 0;
    }
    
    /**
     * Fetches all exams of a subject between a start and an end time.
     * Returns the number of results.
     *
     * @param subjectName name of the subject to get exams for, or null for all subjects
     * @param startVisibleTimeframe time in ms from which to fetch exams
     * @param endVisibleTimeframe time in ms to which to fetch exams
     * 
     * @return int containing the number of exams
     * 
     * @throws SQLException if database could not be accessed
     */
    public int getExamsCount(String subjectName, long startVisibleTimeframe, long endVisibleTimeframe) throws SQLException {
    	subjectName = Utils.removeSpecialCharactersForDbSearch(subjectName);
    	int count = 0;
    	
        String whereString = KEY_EXAMS_TIME + " BETWEEN " + startVisibleTimeframe
		                     + AND
		                     + endVisibleTimeframe;
    	if (subjectName != null){
    		whereString += 
    						AND + KEY_EXAMS_SUB_TITLE + " LIKE '" + subjectName + "'";
    	}
    	Cursor mCursor =
                mDb.query(false, TABLE_EXAMS_+activeTimetableID, null, 
                		  whereString,
                		  null, null, null, 
                		  null, null);
    	if (mCursor != null) {
            count = mCursor.getCount();
            mCursor.close();
        }
    	
        return count;
    }
    
    
    /**
     * Returns a FreeDayObject of the holiday entry with the given rowID
     *
     * @param rowID the rowID to be returned
     * @return FreeDayObject corresponding to the given rowID, otherwise null
     */
    public FreeDayObject getFreeDaysEntry(long rowID) {
    	// Returns null if no holiday with this row ID exists in the active timetable.
    	FreeDayObject freeDays = null;
    	
        Cursor mCursor = mDb.query(true, TABLE_HOLIDAYS_+activeTimetableID, null, KEY_ROWID + "=" + rowID, null, null, null, null, null);
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
        		freeDays = new FreeDayObject(mCursor);
        	}
        	mCursor.close();
        }
        return freeDays;
    }
    
    /**
     * Deletes the holiday or splits the corresponding holiday entry into two (or one)
     *
     * @param timeOfDayToBeDeleted long value of date of day holiday entry to be split
     * @return true, if a holiday entry has been removed; false otherwise
     */
    public boolean deleteHoliday(long timeOfDayToBeDeleted){
    	boolean deleted = false;
    	
    	List<FreeDayObject> holidaysAddList = new ArrayList<FreeDayObject>();
    	List<FreeDayObject> holidaysRemoveList = new ArrayList<FreeDayObject>();
    	FreeDayObject newHolidayFound;
    	// entries are matched with a tolerance of half a day (43200000 ms)
    	Cursor myCursor = mDb.query(	TABLE_HOLIDAYS_+activeTimetableID,
                							null,
                							timeOfDayToBeDeleted + BETWEEN +
                							KEY_HOLIDAY_START_TIME + "-43200000"
                							+ AND 
                							+ KEY_HOLIDAY_END_TIME + "+43200000",
                							null,
                							null,
                							null,
                							null);
    	// Every entry whose range, widened by half a day on each side, contains the given time is
    	// handled. Overlapping entries are each split or shortened on their own.
    	if (myCursor != null) {
    		if (myCursor.moveToFirst()){
				do {
					newHolidayFound = new FreeDayObject(myCursor.getLong(myCursor.getColumnIndex(KEY_HOLIDAY_START_TIME)),
							                                   myCursor.getLong(myCursor.getColumnIndex(KEY_HOLIDAY_END_TIME)),
							                                   myCursor.getLong(myCursor.getColumnIndex(KEY_ROWID)),
							                                   myCursor.getString(myCursor.getColumnIndex(KEY_HOLIDAY_DESCRIPTION)),
							                                   myCursor.getLong(myCursor.getColumnIndex(KEY_HOLIDAY_ICALENDAR)),
							                                   myCursor.getString(myCursor.getColumnIndex(KEY_HOLIDAY_UID)));
					holidaysRemoveList.add(newHolidayFound);
					
					// An entry is kept in some form unless the deleted day is within half a day of
					// both its start and its end, which means it was a single-day entry. In that
					// case the entry is only deleted.
					if (newHolidayFound.startTime + Constants.MILLISEC_PER_HALF_DAY <= timeOfDayToBeDeleted
						|| newHolidayFound.endTime - Constants.MILLISEC_PER_HALF_DAY >= timeOfDayToBeDeleted){
						// Examples with D0 at the start of a day: for an entry D0..D0+4d and day
						// D0, the entry becomes D0+1d..D0+4d. For day D0+4d it becomes D0..D0+3d.
						// For day D0+2d it splits into D0..D0+1d and D0+3d..D0+4d.
						if (newHolidayFound.startTime + Constants.MILLISEC_PER_HALF_DAY > timeOfDayToBeDeleted){
							// if this is the first day, change the start time of this entry
							newHolidayFound.startTime = timeOfDayToBeDeleted + Constants.MILLISEC_PER_DAY;
							holidaysAddList.add(newHolidayFound);
						} else if (newHolidayFound.endTime - Constants.MILLISEC_PER_HALF_DAY < timeOfDayToBeDeleted){
							// if this is the last day, change the end time of this entry
							newHolidayFound.endTime = timeOfDayToBeDeleted - Constants.MILLISEC_PER_DAY;
							holidaysAddList.add(newHolidayFound);
						} else {
							// split the time of the holiday in two
							FreeDayObject newHolidayBeforeSplit = new FreeDayObject();;
							newHolidayBeforeSplit.startTime = newHolidayFound.startTime;
							newHolidayBeforeSplit.endTime = timeOfDayToBeDeleted - Constants.MILLISEC_PER_DAY;
							newHolidayBeforeSplit.description = newHolidayFound.description;
							newHolidayBeforeSplit.iCalendarID = newHolidayFound.iCalendarID;
							newHolidayBeforeSplit.uID = newHolidayFound.uID;
							holidaysAddList.add(newHolidayBeforeSplit);

							FreeDayObject newHolidayAfterSplit = new FreeDayObject();
							newHolidayAfterSplit.endTime = newHolidayFound.endTime;
							newHolidayAfterSplit.startTime = timeOfDayToBeDeleted + Constants.MILLISEC_PER_DAY;
							newHolidayAfterSplit.description = newHolidayFound.description;
							newHolidayAfterSplit.iCalendarID = newHolidayFound.iCalendarID;
							newHolidayAfterSplit.uID = newHolidayFound.uID;
							holidaysAddList.add(newHolidayAfterSplit);
						}
					}
				} while (myCursor.moveToNext());
    		}
    		myCursor.close();
        }

    	// All matching rows are removed before the replacements are inserted, so the replacements
    	// get new row IDs.
    	for (FreeDayObject h : holidaysRemoveList){
    		deleted = true;
    		deleteHolidayWithID(h.rowID);
    	}
    	
    	for (FreeDayObject h : holidaysAddList){
    		// A remaining part shorter than half a day is stored as a single day with start equal
    		// to end.
    		if (Math.abs(h.startTime - h.endTime) < Constants.MILLISEC_PER_HALF_DAY){
    			createHoliday(h.startTime, h.startTime, h.description, h.iCalendarID, h.uID);
    		} else {    			
    			createHoliday(h.startTime, h.endTime, h.description, h.iCalendarID, h.uID);
    		}
    	}

    	return deleted;
    }

    public boolean deleteAllHolidays() {

        return mDb.delete(TABLE_HOLIDAYS_+activeTimetableID, null, null) > 0;
    }

    public boolean deleteHolidayWithID(long rowID) {
    	return mDb.delete(TABLE_HOLIDAYS_+activeTimetableID, KEY_ROWID + "=" + rowID, null) > 0;
    }
    
    private boolean deleteFreeDaysOfIcalendar(long iCalendarID) {
        return mDb.delete(TABLE_HOLIDAYS_+activeTimetableID, KEY_HOLIDAY_ICALENDAR + " = " + iCalendarID, null) > 0;
    }


    /**
     * Return whether the day (or a special time of the day) is a holiday or not
     * The middle of the day can be provided, as the method goes back and forth up to 12 hours
     *
     * @param timeOfDayToCheck long value of date or time of day
     * @return true, if holiday; false otherwise
     */
    public boolean isHoliday(long timeOfDayToCheck){

    	boolean isHoliday = false;
        // The check widens each entry by half a day on both sides. For example, an entry from D to
        // D catches any time from D-12h to D+12h.
        Cursor c = mDb.query(true, TABLE_HOLIDAYS_+activeTimetableID, null,
        					 timeOfDayToCheck + BETWEEN +
        					 KEY_HOLIDAY_START_TIME + "-43200000"
        					 + AND 
        					 + KEY_HOLIDAY_END_TIME + "+43200000",
							 null, null, null, null, null);

        if (c != null) {
            if (c.getCount() > 0) {
            	isHoliday = true;
            } else {
            	isHoliday = false;
            }
            c.close();
        }

        return isHoliday;
    }

    /**
     * Create a new holiday using the information provided. If the holiday is
     * successfully created return the new rowId for that holiday, otherwise return
     * a -1 to indicate failure.
     *
     * Calls the more specific version of createHoliday
     * 
     * @param freeDayObject the holiday to create
     * @return rowId or -1 if failed
     */
    public long createHoliday(FreeDayObject freeDayObject) {
        return createHoliday(freeDayObject.getStartTime(), freeDayObject.getEndTime(),
                             freeDayObject.getDescription(), freeDayObject.getICalendarID(), freeDayObject.getUID());
    }

    /**
     * Create a new holiday using the parameters provided. Otherwise, if a holiday with the same UID
     * already exists, it will be updated.
     *
     * @param freeDayObject freeDayObject to write to database
     */
    public void createOrUpdateHoliday(FreeDayObject freeDayObject) {
        // Holidays are matched by UID within the active timetable. A match is overwritten with all
        // fields of the given object.
        long existingFreeDayID = getIDOfFreeDay(freeDayObject.getUID());

        if (existingFreeDayID == -1){
            this.createHoliday(freeDayObject);
        } else {
            freeDayObject.setRowID(existingFreeDayID);
            this.updateFreeDay(existingFreeDayID, freeDayObject);
        }
    }

    private long getIDOfFreeDay(String uID) {
        uID = Utils.removeSpecialCharactersForDbSearch(uID);

        long freeDayID = -1;
        Cursor cursor = mDb.query(TABLE_HOLIDAYS_+activeTimetableID, null, KEY_HOLIDAY_UID + " = '" + uID + "'", null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                freeDayID = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
            }

            cursor.close();
        }

        return freeDayID;
    }

    /**
     * Update the free day using the details provided. The free day object to be updated is specified using the rowId,
     * and it is altered to use the values of the given free day object
     *
     * @param rowId id of free day to update
     * @return true if the free day was successfully updated, false otherwise
     */
    public boolean updateFreeDay(long rowId, FreeDayObject updatedFreeDayObject) {
        ContentValues args = new ContentValues();
        args.put(KEY_HOLIDAY_DESCRIPTION, updatedFreeDayObject.getDescription());
        args.put(KEY_HOLIDAY_END_TIME, updatedFreeDayObject.getEndTime());
        args.put(KEY_HOLIDAY_START_TIME, updatedFreeDayObject.getStartTime());

        args.put(KEY_HOLIDAY_ICALENDAR, updatedFreeDayObject.getICalendarID());
        args.put(KEY_HOLIDAY_UID, updatedFreeDayObject.getUID());

        return mDb.update(TABLE_HOLIDAYS_+activeTimetableID, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Create a new holiday using the parameters provided. If the holiday is
     * successfully created return the new rowId for that holiday, otherwise return
     * a -1 to indicate failure.
     *
     * @param startTime long value of date of the first day of the holiday
     * @param endTime long value of date of the last day of the holiday
     * @param description short name of holiday
     * @return rowId or -1 if failed
     */
    public long createHoliday(long startTime, long endTime, String description, long iCalendarID, String uID) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_HOLIDAY_START_TIME, startTime);
        initialValues.put(KEY_HOLIDAY_END_TIME, endTime);
        initialValues.put(KEY_HOLIDAY_DESCRIPTION, description);

        initialValues.put(KEY_HOLIDAY_ICALENDAR, iCalendarID);
        initialValues.put(KEY_HOLIDAY_UID, uID);

        return mDb.insert(TABLE_HOLIDAYS_+activeTimetableID, null, initialValues);
    }
    
    /**
     * Return a Cursor over the list of all holidays overlapping the time span
     *
     * @return Cursor over all holidays in the time span
     */
    public Cursor fetchHolidaysInTimespan(long spanStart, long spanEnd) throws SQLException {

        // Only real overlap counts: entries that merely touch a boundary are excluded. A
        // single-day entry with start equal to end equal to spanStart is not returned.
        Cursor mCursor =
            mDb.query(true, TABLE_HOLIDAYS_+activeTimetableID, null, KEY_HOLIDAY_START_TIME + " < " + spanEnd
            		                                                 + AND
                     												 + KEY_HOLIDAY_END_TIME + " > " + spanStart,
                    null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return a Cursor over the list of all holidays in the database
     *
     * @return Cursor over all holidays
     */
    public Cursor fetchAllHolidays() throws SQLException {

        Cursor mCursor =
            mDb.query(true, TABLE_HOLIDAYS_+activeTimetableID, null, null,
                    null, null, null, KEY_HOLIDAY_START_TIME + DESCENDING
                    				  + COMMA
                    				  + KEY_HOLIDAY_END_TIME + DESCENDING, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return whether there is a cancellation of the subject at the specified time.
     * The middle of the day can be provided, as the method goes back and forth up to 12 hours.
     *
     * @return true, if cancellation present; false otherwise
     */
    public boolean isCancelled(long subjectID, long day) {
    	boolean isCancelled = false;
    	// A cancellation matches when its stored time is within half a day of the given time.
    	Cursor c = mDb.query(true, TABLE_CANCELLATIONS_+activeTimetableID, null,
    						 KEY_CANCELLATION_SUBJECT_ID + " = " + subjectID + AND +
    						 day + BETWEEN +
    						 KEY_CANCELLATION_TIME + "-43200000"
    						 + AND 
    						 + KEY_CANCELLATION_TIME + "+43200000",
    						 null,
    						 null,
    						 null,
    						 null,
    						 null);
    	if (c != null) {
            if (c.getCount() > 0) {
            	isCancelled = true;
            } else {
            	isCancelled = false;
            }
            c.close();
        }
    	
    	return isCancelled;
    }
    
    public long createCancellation(long subjectID, long day, int cancellationType, String description) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_CANCELLATION_SUBJECT_ID, subjectID);
        initialValues.put(KEY_CANCELLATION_TIME, day);
        initialValues.put(KEY_CANCELLATION_TYPE, cancellationType);
        initialValues.put(KEY_CANCELLATION_DESCRIPTION, description);

        return mDb.insert(TABLE_CANCELLATIONS_+activeTimetableID, null, initialValues);
    }
    
    public boolean deleteAllCancellations() {

        return mDb.delete(TABLE_CANCELLATIONS_+activeTimetableID, null, null) > 0;
    }
    
    public boolean deleteCancellationWithID(long rowID) {
    	return mDb.delete(TABLE_CANCELLATIONS_+activeTimetableID, KEY_ROWID + "=" + rowID, null) > 0;
    }

    public boolean deleteCancellationOfSubject(long subjectID, long day) {

        // Deletes every cancellation of the subject within half a day of the given time, using the
        // same window as isCancelled.
        return mDb.delete(TABLE_CANCELLATIONS_+activeTimetableID, 
        				  KEY_CANCELLATION_SUBJECT_ID + " = " + subjectID + AND +
        				  day + BETWEEN +
        				  KEY_CANCELLATION_TIME + "-43200000"
        				  + AND 
        				  + KEY_CANCELLATION_TIME + "+43200000",
        		          null) > 0;
    }
    
    
    /**
     * Return a CancellationObject corresponding to a SubjectObject within a week.
     * If none exists, return NULL.
     *
     * @param subjectID ID of the subject to query cancellation
     * @param startWeek time in ms from which to fetch cancellations
     * @param endWeek time in ms to which to fetch cancellations
     * 
     * @return the cancellation found, or null
     */
    public CancellationObject getCancellationOfSubject(long subjectID, long startWeek, long endWeek) {
    	CancellationObject cancellation = null;
        // If several cancellations fall in the range, only the first returned row is used.
        Cursor mCursor = mDb.query(	true,
        							TABLE_CANCELLATIONS_+activeTimetableID,
        							null,
        							KEY_CANCELLATION_SUBJECT_ID + " = " + subjectID
        							+ AND
        							+ KEY_CANCELLATION_TIME + BETWEEN + startWeek
        							+ AND
        							+ endWeek,
        							null,
        							null,
        							null,
        							null,
        							null);
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
        		cancellation = new CancellationObject(mCursor);
        	}
        	mCursor.close();
        }
        return cancellation;
    }
    
    /**
     * Return a Cursor over the list of all cancellations in the database
     *
     * @param startVisibleTimeframe time in ms from which to fetch cancellations
     * @param endVisibleTimeframe time in ms to which to fetch cancellations
     * @return Cursor over all cancellations for the time frame
     * @throws SQLException in case database access fails
     */
    public Cursor fetchCancellationsOfWeek(long startVisibleTimeframe, long endVisibleTimeframe) throws SQLException {
        Cursor mCursor = mDb.query(	true,
        							TABLE_CANCELLATIONS_+activeTimetableID,
        							null,
        							KEY_CANCELLATION_TIME + BETWEEN + startVisibleTimeframe
        							+ AND
        							+ endVisibleTimeframe,
        							null,
        							null,
        							null,
        							null,
        							null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return a Cursor over all cancellations in the database
     *
     * @return Cursor over all cancellations
     * @throws SQLException in case database access fails
     */
    public Cursor fetchAllCancellations() throws SQLException {

        Cursor mCursor =
                mDb.query(	true,
        					TABLE_CANCELLATIONS_+activeTimetableID,
        					null,
                    		null,
                    		null,
                    		null,
                    		null,
                    		KEY_CANCELLATION_TIME + DESCENDING,
                    		null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    
    

    /**
     * Create a new calendar using the information provided. If the calendar is
     * successfully created return the new rowId for that calendar, otherwise return
     * a -1 to indicate failure.
     * 
     * @param name calendar name to create
     * @param uID  calendar UID to set
     * 
     * @return rowId or -1 if failed
     */
    public long createICalendar(String name, long uID) {
        List<String> listOfICalendarNames = new LinkedList<String>();
        for (String existingICalendarName : getListOfICalendarNames()){
            listOfICalendarNames.add(existingICalendarName);
        }
        // The name is made unique among the iCalendars of the active timetable before inserting.
        name = GeneralUtils.findUnusedName(name, listOfICalendarNames);

        ContentValues initialValues = new ContentValues();
    	initialValues.put(KEY_ICALENDAR_NAME, name);
    	initialValues.put(KEY_ICALENDAR_UID, uID);

        return mDb.insert(TABLE_ICALENDAR_+activeTimetableID, null, initialValues);
    }

    /**
     * Return a Cursor over all iCalendars in the database
     *
     * @return Cursor over all iCalendars
     */
    public Cursor fetchAllICalendars() {

        Cursor mCursor =

            mDb.query(true, TABLE_ICALENDAR_+activeTimetableID, null, null,
                    null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    /**
     * Return a List over all iCalendar names in the database
     *
     * @return List over all iCalendar names in the database
     */
    public List<String> getListOfICalendarNames() {
        List<String> listOfICalendarNames = new LinkedList<String>();

        Cursor iCalendarNamesCursor = mDb.query(	TABLE_ICALENDAR_+activeTimetableID,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null);
        if (iCalendarNamesCursor != null) {
            if (iCalendarNamesCursor.moveToFirst()) {
                do {
                    String iCalendarName = iCalendarNamesCursor.getString(iCalendarNamesCursor.getColumnIndex(KEY_ICALENDAR_NAME));
                    listOfICalendarNames.add(iCalendarName);
                } while (iCalendarNamesCursor.moveToNext());
            }

            iCalendarNamesCursor.close();
        }

        return listOfICalendarNames;
    }
    
    /**
     * Deletes the iCalendar with the specified row id together with its subjects and free days.
     *
     * @param rowID of the iCalendar to remove
     * @return true, if the deletion was successful; false otherwise
     */
    public boolean deleteIcalendarWithIDAndConnectedSubjects(long rowID){
        // The UID has to be read before the calendar row is deleted. If no row matches, the UID is
        // Long.MAX_VALUE and only items carrying that value are deleted.
        long iCalendarUID = getICalendarUidFromRowID(rowID);
        deleteSubjectsOfIcalendar(iCalendarUID);
        deleteFreeDaysOfIcalendar(iCalendarUID);
        return mDb.delete(TABLE_ICALENDAR_+activeTimetableID, KEY_ROWID + "=" + rowID, null) > 0;
    }

    private long getICalendarUidFromRowID(long rowID) {
        // Long.MAX_VALUE is the result when the row ID is not found.
        long iCalendarUID = Long.MAX_VALUE;

        Cursor timetablesCursor = mDb.query(TABLE_ICALENDAR_+activeTimetableID, null, KEY_ROWID + " = " + rowID, null, null, null, null);
        if (timetablesCursor != null) {
            if (timetablesCursor.moveToFirst()) {
                iCalendarUID = timetablesCursor.getLong(timetablesCursor.getColumnIndex(KEY_ICALENDAR_UID));
            }

            timetablesCursor.close();
        }

        return iCalendarUID;
    }

    /**
     * Delete the notification with the given rowId
     *
     * @param rowId id of notification to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteNotification(long rowId) {

        return mDb.delete(TABLE_NOTIFICATIONS_+activeTimetableID, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Deletes all notifications before a certain point in time
     * 
     * @return true If successful; false otherwise
     */
    public boolean deleteOldNotifications(long maximumDateToDelete){    	
    	// event type 0: subject, 1: exam, 2: exercise; mode 0: point in time
    	String subjectsQueryString = 	  KEY_NOTIFICATIONS_EVENT_TYPE + EQUALS + 0 
    								+ AND + KEY_NOTIFICATIONS_MODE + EQUALS + 0
    								+ AND + KEY_NOTIFICATIONS_EVENT_TIME + " < " + maximumDateToDelete;
    	// Exercise and exam notifications go by the notification time in any mode. Subject
    	// notifications go only in mode 0 and by event time, so other subject modes stay.
    	String exercisesQueryString = KEY_NOTIFICATIONS_EVENT_TYPE + EQUALS + 2
    			                    + AND + KEY_NOTIFICATIONS_TIME + " < " + maximumDateToDelete;
		String examsQueryString =     KEY_NOTIFICATIONS_EVENT_TYPE + EQUALS + 1
				                    + AND + KEY_NOTIFICATIONS_TIME + " < " + maximumDateToDelete;
    	
        return mDb.delete(TABLE_NOTIFICATIONS_+activeTimetableID, 
       				      subjectsQueryString
       				      + OR
       				      + exercisesQueryString
       				      + OR
       				      + examsQueryString,
       				      null) > 0;
    }
    
    /**
     * Creates a notification
     *
     * @return rowId if created, -1 otherwise
     */
	public long createNotification(NotificationObject newNotification) {
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NOTIFICATIONS_EVENT_ID, newNotification.getEventID());
        initialValues.put(KEY_NOTIFICATIONS_EVENT_TIME, newNotification.getEventTime());
        initialValues.put(KEY_NOTIFICATIONS_EVENT_TYPE, newNotification.getEventType());
        initialValues.put(KEY_NOTIFICATIONS_MESSAGE, newNotification.getMessage());;
        initialValues.put(KEY_NOTIFICATIONS_MODE, newNotification.getNotificationMode());
        initialValues.put(KEY_NOTIFICATIONS_TIME, newNotification.getNotificationTime());

        return mDb.insert(TABLE_NOTIFICATIONS_+activeTimetableID, null, initialValues);	
    }
	
	/**
	 * Return a Cursor over the list of all subject notifications in the database.
	 * Matches all notifications of a subject that are happening in the timeframe
	 * specified.
	 *
	 * @return Cursor over all notification points in time for the timespan and subjectID
	 */
	public Cursor fetchNotificationsOfSubjectInTimespan(long subjectID, long startTime, long endTime) throws SQLException {
		// Event type 0 is subjects (see deleteOldNotifications). Matching is by subject ID and
		// event time, inclusive of both ends.
		String whereQueryString =   KEY_NOTIFICATIONS_EVENT_TYPE + EQUALS + 0
								    + AND
								    + KEY_NOTIFICATIONS_EVENT_ID + EQUALS + subjectID
								    + AND
								    + KEY_NOTIFICATIONS_EVENT_TIME + BETWEEN + startTime
								    + AND
								    + endTime;
		Cursor mCursor =
	        mDb.query(true,
	        		  TABLE_NOTIFICATIONS_+activeTimetableID,
	        		  null,
	        		  whereQueryString,
	        		  null,
	        		  null,
	        		  null,
	        		  null,
	        		  null);
	    return mCursor;
	}
	
	
	public List<NotificationObject> getListOfNotifications(int type, long forEvent) {
        List<NotificationObject> foundNotifications = new LinkedList<NotificationObject>();

        Cursor notificationsCursor = mDb.query(TABLE_NOTIFICATIONS_+activeTimetableID, 
        		                               null,
        		                               KEY_NOTIFICATIONS_EVENT_TYPE + " = " + type
        		                               + AND +
        		                               KEY_NOTIFICATIONS_EVENT_ID + " = " + forEvent,
                                               null,
                                               null,
                                               null,
                                               null);
        if (notificationsCursor != null) {
            if (notificationsCursor.moveToFirst()) {
                do {
                    NotificationObject notificationFound = new NotificationObject(notificationsCursor.getInt(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_TYPE)),
																				  notificationsCursor.getInt(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_MODE)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_ROWID)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_TIME)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_TIME)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_ID)),
																				  notificationsCursor.getString(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_MESSAGE)));
                	foundNotifications.add(notificationFound);
                } while (notificationsCursor.moveToNext());
            }

            notificationsCursor.close();
        }

        return foundNotifications;	    
    }
	
	public List<NotificationObject> getListOfNotifications(int type) {
        List<NotificationObject> foundNotifications = new LinkedList<NotificationObject>();

        Cursor notificationsCursor = mDb.query(TABLE_NOTIFICATIONS_+activeTimetableID, 
        		                               null,
        		                               KEY_NOTIFICATIONS_EVENT_TYPE + " = " + type,
                                               null,
                                               null,
                                               null,
                                               null);
        if (notificationsCursor != null) {
            if (notificationsCursor.moveToFirst()) {
                do {
                    NotificationObject notificationFound = new NotificationObject(notificationsCursor.getInt(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_TYPE)),
																				  notificationsCursor.getInt(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_MODE)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_ROWID)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_TIME)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_TIME)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_ID)),
																				  notificationsCursor.getString(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_MESSAGE)));
                	foundNotifications.add(notificationFound);
                } while (notificationsCursor.moveToNext());
            }

            notificationsCursor.close();
        }

        return foundNotifications;	    
    }
	
	public List<NotificationObject> getListOfNotifications() {
        List<NotificationObject> foundNotifications = new LinkedList<NotificationObject>();

        Cursor notificationsCursor = mDb.query(TABLE_NOTIFICATIONS_+activeTimetableID, 
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null);
        if (notificationsCursor != null) {
            if (notificationsCursor.moveToFirst()) {
                do {
                    NotificationObject notificationFound = new NotificationObject(notificationsCursor.getInt(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_TYPE)),
																				  notificationsCursor.getInt(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_MODE)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_ROWID)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_TIME)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_TIME)),
																				  notificationsCursor.getLong(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_EVENT_ID)),
																				  notificationsCursor.getString(notificationsCursor.getColumnIndex(KEY_NOTIFICATIONS_MESSAGE)));
                	foundNotifications.add(notificationFound);
                } while (notificationsCursor.moveToNext());
            }

            notificationsCursor.close();
        }

        return foundNotifications;	    
    }
	
	/**
	 * Return a Cursor over all notifications of a type in the database, either within the time span
	 * or permanent ones (mode 1).
	 *
	 * @return Cursor over all notifications between startTime and endTime
	 */
	public Cursor fetchAllNotificationsInTimespan(int type, long startTime, long endTime) {

	    // Notifications in mode 1 are returned regardless of their event time.
	    Cursor mCursor =
	        mDb.query(true, TABLE_NOTIFICATIONS_+activeTimetableID, null, KEY_NOTIFICATIONS_EVENT_TYPE + " = " + type
	        		                                                      + AND
	        		                                                      + " ( " + KEY_NOTIFICATIONS_EVENT_TIME + BETWEEN + startTime 
	                     		                                                                                        + AND
	                     		                                                                                        + endTime
	        		                                                            + OR
	        		                                                            + KEY_NOTIFICATIONS_MODE + " = " + 1 + " ) ",
	                 null, null, null, null, null);
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}

    /**
     * Return the name of the timetable with given rowID
     *
     * @return name of the timetable, or null if not found
     * @throws SQLException in case database access fails
     */
	public String getTimetableName(long timetableID) throws SQLException {
		String timetableName = null;
        Cursor mCursor = mDb.query(true, TABLE_TIMETABLES, null, KEY_ROWID + "=" + timetableID, null, null, null, null, null);
        if (mCursor != null) {
        	if (mCursor.moveToFirst()) {
        		timetableName = mCursor.getString(mCursor.getColumnIndex(KEY_TIMETABLES_NAME));
            }
        	mCursor.close();
        }
        return timetableName;
	}
    
    /**
     * Return a Cursor over all timetables in the database
     *
     * @return Cursor over all timetables
     * @throws SQLException in case database access fails
     */
    public Cursor fetchAllTimetables() throws SQLException {

        Cursor mCursor =
            mDb.query(true, TABLE_TIMETABLES, null, null, null,
                    null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }
    
    /**
     * Return a List over all timetables in the database
     *
     * @return List over all timetables
     */
    public List<TimetableObject> getListOfTimetables() {
        return getListOfTimetables(null);
    }

    public List<TimetableObject> getListOfTimetables(String databaseName) {
        databaseName = Utils.removeSpecialCharactersForDbSearch(databaseName);
        List<TimetableObject> listOfTimetables = new LinkedList<TimetableObject>();
        String databaseNamePrefixConcatenated = "";
        // A database name makes the query read "name.TABLE_TIMETABLES" of an attached database.
        // Null reads the main database.
        if (databaseName != null){
            databaseNamePrefixConcatenated = databaseName + ".";
        }

        Cursor timetablesCursor = mDb.query(databaseNamePrefixConcatenated + TABLE_TIMETABLES, null, null, null, null, null, null);
        if (timetablesCursor != null) {
            if (timetablesCursor.moveToFirst()) {
                do {
                    TimetableObject timetabeleFound = new TimetableObject(timetablesCursor.getLong(timetablesCursor.getColumnIndex(KEY_ROWID)),
                                                                            timetablesCursor.getString(timetablesCursor.getColumnIndex(KEY_TIMETABLES_NAME)));
                    listOfTimetables.add(timetabeleFound);
                } while (timetablesCursor.moveToNext());
            }

            timetablesCursor.close();
        }

        return listOfTimetables;
    }
    
    public List<Long> getListOfTimetableIDs() {
        return getListOfTimetableIDs(null);
    }
    
    public List<Long> getListOfTimetableIDs(String databaseName) {
        databaseName = Utils.removeSpecialCharactersForDbSearch(databaseName);
        List<Long> listOfTimetables = new LinkedList<Long>();

        String databaseNamePrefixConcatenated = "";
        if (databaseName != null){
            databaseNamePrefixConcatenated = databaseName + ".";
        }
        Cursor timetablesCursor = mDb.query(	databaseNamePrefixConcatenated + TABLE_TIMETABLES,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null);
        if (timetablesCursor != null) {
            if (timetablesCursor.moveToFirst()) {
                do {

                	long timetableID = timetablesCursor.getLong(timetablesCursor.getColumnIndex(KEY_ROWID));
                	listOfTimetables.add(timetableID);
                } while (timetablesCursor.moveToNext());
            }

            timetablesCursor.close();
        }

        return listOfTimetables;
    }
    
    /**
     * Create a new timetable using the parameters provided. If the timetable is successfully created
     * return the new rowId for that timetable, otherwise return a -1 to indicate failure.
     * Also creates all other tables belonging to the timetable
     *
     *
     * @param name name of the timetable to be created
     * @return rowId or -1 if failed
     */
    public long createTimetableWithAllTables(String name) {
        // The name is made unique against the timetables in the main database only.
        List<String> listOfOccupiedTimetableNames = new LinkedList<String>();
        for (TimetableObject t : getListOfTimetables()) {
            listOfOccupiedTimetableNames.add(t.getName());
        }

        name = GeneralUtils.findUnusedName(name, listOfOccupiedTimetableNames);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_TIMETABLES_NAME, name);

        // The table suffix is this row ID. AUTOINCREMENT keeps IDs of deleted timetables from
        // being handed out again, so IF NOT EXISTS cannot pick up tables of an earlier timetable.
        long newID = mDb.insert(TABLE_TIMETABLES, null, initialValues);

        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_SUBJECTS_ + newID + CREATE_TABLE_SUBJECTS);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_CANCELLATIONS_ + newID + CREATE_TABLE_CANCELLATIONS);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_NOTIFICATIONS_ + newID + CREATE_TABLE_NOTIFICATIONS);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_MEDIA_ + newID + CREATE_TABLE_MEDIA);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_EXAMS_ + newID + CREATE_TABLE_EXAMS);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_EXERCISES_ + newID + CREATE_TABLE_EXERCISES);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_HOLIDAYS_ + newID + CREATE_TABLE_FREE_DAYS);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_NOTES_ + newID + CREATE_TABLE_NOTES);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_TIMEINTERVALS_ + newID + CREATE_TABLE_TIMEINTERVALS);
        mDb.execSQL(CREATE_IF_NOT_EXISTS + TABLE_ICALENDAR_ + newID + CREATE_TABLE_ICALENDAR);

        return newID;
    }
    
    /**
     * Delete the timetable with the given rowId and all other tables belonging to the timetable
     *
     * @param rowID id of timetable to delete
     */
    public void deleteTimetableWithID(long rowID) {
    	
        // Removes the timetable row and drops its ten tables. If it was the last timetable, a
        // default one is created, so the table never stays empty. The active-timetable preference
        // is not changed here; activeTimetableCheck does that.
        mDb.delete(TABLE_TIMETABLES, KEY_ROWID + "=" + rowID, null);
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_SUBJECTS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_CANCELLATIONS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_EXAMS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_EXERCISES_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_HOLIDAYS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_NOTES_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_TIMEINTERVALS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_NOTIFICATIONS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_MEDIA_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + TABLE_ICALENDAR_ + rowID );

    	checkIfNoTimetablesAvailable();
    }
    
    /**
     * Same as deleteTimetableWithID for a database attached under databaseName. No default
     * timetable is created there.
     */
    public void deleteTimetableWithIDFromAttachedDB(long rowID, String databaseName) {
        databaseName = Utils.removeSpecialCharactersForDbSearch(databaseName);
    	
        mDb.delete(databaseName + "." + TABLE_TIMETABLES, KEY_ROWID + "=" + rowID, null);
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_SUBJECTS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_CANCELLATIONS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_EXAMS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_EXERCISES_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_HOLIDAYS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_NOTES_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_TIMEINTERVALS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_NOTIFICATIONS_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_MEDIA_ + rowID );
        mDb.execSQL(DROP_TABLE_IF_EXISTS + databaseName + "." + TABLE_ICALENDAR_ + rowID );
    }

    /**
     * Keeps at least one timetable in the main database by creating one with the first default
     * label.
     */
    private void checkIfNoTimetablesAvailable() {
    	if (getListOfTimetables().size() == 0){
    		createTimetableWithAllTables(GeneralUtils.getDefaultTimetableLabel(mCtx, 1));
    	}
	}

    /**
     * Update the timetable using the details provided. The timetable to be updated is specified using the rowId,
     * and it is altered to use the value passed in
     *
     * @param rowId id of timetable to update
     * @param newName value to set 
     * @return true if the timetable was successfully updated, false otherwise
     */
    public boolean updateTimetable(long rowId, String newName) {
        ContentValues args = new ContentValues();
        args.put(KEY_TIMETABLES_NAME, newName);

        return mDb.update(TABLE_TIMETABLES, args, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Return a List over of media referring to the specific UID and mediaType
     *
     * @return List over all media of the specific UID and mediaType
     * @throws SQLException in case database access fails
     */
    public List<MediaObject> getMediaOfUID(String eventUid, int mediaType) throws SQLException {
    	List<MediaObject> listOfPictures = new LinkedList<MediaObject>();

        // The event UID is bound as a query argument. The media type is put into the SQL text.
        Cursor c = mDb.query(true, TABLE_MEDIA_+activeTimetableID, null, KEY_MEDIA_EVENT_UID + " = ?"
        					                                               + AND
        					                                               + KEY_MEDIA_MEDIA_TYPE + " = " + mediaType,
        					 new String[] { String.valueOf(eventUid) },
        					 null, null, null, null);
        if (c != null) {
        	if (c.moveToFirst()){
	            do {
	            	listOfPictures.add(new MediaObject(c));
	        	} while (c.moveToNext());
        	}
        	c.close();
        }

        return listOfPictures;
    }
    
    /**
     * Return a List over of media referring to the specific eventType
     *
     * @return List over of media referring to the specific eventType
     * @throws SQLException in case database access fails
     */
    public List<MediaObject> getMediaOfEventType(int eventType) throws SQLException {
    	List<MediaObject> listOfPictures = new LinkedList<MediaObject>();

        Cursor c = mDb.query(true, TABLE_MEDIA_+activeTimetableID, null, KEY_MEDIA_EVENT_TYPE + " = " + eventType,
        					 null, null, null, null, null);
        
        if (c != null) {
        	if (c.moveToFirst()){
	            do {
	            	listOfPictures.add(new MediaObject(c));
	        	} while (c.moveToNext());
        	}
        	c.close();
        }

        return listOfPictures;
    }
    
    /**
     * Return a List over over all media referring to the desired timetable
     *
     * @return List over all media referring to the desired timetable
     * @throws SQLException in case database access fails
     */
    public List<MediaObject> getAllMedia(long timetableID) throws SQLException {
    	List<MediaObject> listOfMedia = new LinkedList<MediaObject>();

        // Reads the given timetable, not the active one, so media of several timetables can be
        // collected.
        Cursor c = mDb.query(true, TABLE_MEDIA_+timetableID, null, null, null, null, null, null, null);
        if (c != null) {
        	if (c.moveToFirst()){
	            do {
	            	listOfMedia.add(new MediaObject(c));
	        	} while (c.moveToNext());
        	}
        	c.close();
        }

        return listOfMedia;
    }
    
    /**
     * Delete the media with the given rowId
     *
     * @param rowId id of media to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteMedia(long rowId) {

        return mDb.delete(TABLE_MEDIA_+activeTimetableID, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Create a new media entry
     *
     * @return rowID if successful, -1 otherwise
     */
	public long createMedia(MediaObject newMedia) {
		ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MEDIA_DESCRIPTION, newMedia.getDescription());
        initialValues.put(KEY_MEDIA_EVENT_TYPE, newMedia.getEventType());
        initialValues.put(KEY_MEDIA_EVENT_UID, newMedia.getEventUID());
        initialValues.put(KEY_MEDIA_MEDIA_TYPE, newMedia.getMediaType());
        initialValues.put(KEY_MEDIA_PATH, newMedia.getPath());
        initialValues.put(KEY_MEDIA_TIMESTAMP, newMedia.getTimestamp());
        initialValues.put(KEY_MEDIA_TITLE, newMedia.getTitle());
        initialValues.put(KEY_MEDIA_UID, newMedia.getuID());

        return mDb.insert(TABLE_MEDIA_+activeTimetableID, null, initialValues);	
    }
	
	/**
	 * Updates the subject short name stored in the items (exam, exercise, note) of a subject, 
	 * regardless of any time periods involved.
	 * 
	 * @param rowIdOfSubject row ID of the subject
	 * @param value new short name of the subject
	 */
	public void updateItemSubjectNames(long rowIdOfSubject, String value) {
		// Covers all times (0 to Long.MAX_VALUE). Notifications are left out because they carry no
		// subject name.
		List<ExamObject> updatedExams = new LinkedList<ExamObject>();
    	// All matching rows are read into objects and the cursor is closed before any update is
    	// written.
    	Cursor examCursor = fetchExamsOfSubjectOfDay(rowIdOfSubject, 
    												 	   0, 
    												 	   Long.MAX_VALUE);
    	if (examCursor != null) {
			while (examCursor.moveToNext()) {
				updatedExams.add(new ExamObject(examCursor));
			}
    		
    		examCursor.close();
    	}
    	
    	for (ExamObject examToUpdate : updatedExams){
    		examToUpdate.setSubTitle(value);
    		updateExam(examToUpdate);
    	}

		
		List<ExerciseObject> updatedExercises = new LinkedList<ExerciseObject>();
    	Cursor exerciseCursor = fetchExercisesOfSubjectOfDay(rowIdOfSubject, 
														 	   0, 
														 	   Long.MAX_VALUE);
    	if (exerciseCursor != null) {
			while (exerciseCursor.moveToNext()) {
				updatedExercises.add(new ExerciseObject(exerciseCursor));
			}
    		
    		exerciseCursor.close();
    	}
    	
    	for (ExerciseObject exerciseToUpdate : updatedExercises){
    		exerciseToUpdate.setSubjectNameShort(value);
    		updateExercise(exerciseToUpdate);
    	}


		List<NoteObject> updatedNotes = new LinkedList<NoteObject>();
    	Cursor noteCursor = fetchNotesOfSpecificSubjectInTimespan(rowIdOfSubject, 
														 	   0, 
														 	   Long.MAX_VALUE);
    	if (noteCursor != null) {
			while (noteCursor.moveToNext()) {
				updatedNotes.add(new NoteObject(noteCursor));
			}
    		
    		noteCursor.close();
    	}
    	
    	for (NoteObject noteToUpdate : updatedNotes){
    		noteToUpdate.setSubjectTitle(value);
    		updateNote(noteToUpdate);
    	}
    	
	}
    
	/**
	 * Updates the references of items (exam, exercise, note, notification) to a subject
	 * within the given time span. Use oldStartTime = 0 and oldEndTime = Long.MAX_VALUE
	 * for a general update.
	 * 
	 * @param oldRowIdOfSubject ID of old subject (before update took place)
	 * @param value new short name of the subject for exams, exercises and notes
	 * @param newRowIdOfSubject ID of the new subject ID to be set
	 * @param oldStartTime start time of events to be updated
	 * @param oldEndTime end time of events to be updated
	 */
	public void updateItemSubjectReferences(long oldRowIdOfSubject, String value, long newRowIdOfSubject, long oldStartTime, long oldEndTime) {
		List<ExamObject> updatedExams = new LinkedList<ExamObject>();
    	Cursor examCursor = fetchExamsOfSubjectOfDay(oldRowIdOfSubject, 
    												 	   oldStartTime, 
    												 	   oldEndTime);
    	if (examCursor != null) {
			while (examCursor.moveToNext()) {
				updatedExams.add(new ExamObject(examCursor));
			}
    		
    		examCursor.close();
    	}
    	
    	for (ExamObject examToUpdate : updatedExams){
    		examToUpdate.setSubTitle(value);
    		examToUpdate.setSubID(newRowIdOfSubject);
    		updateExam(examToUpdate);
    	}
		
		
		// Only notifications whose event time lies in the old time span are moved to the new
		// subject.
		List<NotificationObject> updatedNotifications = new LinkedList<NotificationObject>();
    	Cursor notificationCursor = fetchNotificationsOfSubjectInTimespan(oldRowIdOfSubject, 
    																		  oldStartTime, 
    																		  oldEndTime);
    	if (notificationCursor != null) {
			while (notificationCursor.moveToNext()) {
				updatedNotifications.add(new NotificationObject(notificationCursor));
			}
    		
    		notificationCursor.close();
    	}
    	
    	// Notifications are re-pointed by delete and re-insert, so each one ends up with a new row
    	// ID.
    	for (NotificationObject notificationToUpdate : updatedNotifications){
    		notificationToUpdate.setEventID(newRowIdOfSubject);
    		deleteNotification(notificationToUpdate.getRowID());
    		createNotification(notificationToUpdate);
    	}
    	
    	
		List<ExerciseObject> updatedExercises = new LinkedList<ExerciseObject>();
    	Cursor exerciseCursor = fetchExercisesOfSubjectOfDay(oldRowIdOfSubject, 
														 	   oldStartTime, 
														 	   oldEndTime);
    	if (exerciseCursor != null) {
			while (exerciseCursor.moveToNext()) {
				updatedExercises.add(new ExerciseObject(exerciseCursor));
			}
    		
    		exerciseCursor.close();
    	}

    	for (ExerciseObject exerciseToUpdate : updatedExercises){
    		exerciseToUpdate.setSubjectNameShort(value);
    		exerciseToUpdate.setSubjectID(newRowIdOfSubject);
    		updateExercise(exerciseToUpdate);
    	}
    	
    	
		List<NoteObject> updatedNotes = new LinkedList<NoteObject>();
    	Cursor noteCursor = fetchNotesOfSpecificSubjectInTimespan(oldRowIdOfSubject, 
														 	   oldStartTime, 
														 	   oldEndTime);
    	if (noteCursor != null) {
			while (noteCursor.moveToNext()) {
				updatedNotes.add(new NoteObject(noteCursor));
			}
    		
    		noteCursor.close();
    	}
    	
    	
    	for (NoteObject noteToUpdate : updatedNotes){
    		noteToUpdate.setSubjectTitle(value);
    		noteToUpdate.setSubjectID(newRowIdOfSubject);
    		updateNote(noteToUpdate);
    	}
	}

    public void copyTables(long fromTimetableID, long toTimetableID, 
    					   int startWeekOffset, 
    					   boolean copySubjects, boolean copyExams, boolean copyExercises, 
    					   boolean copyNotes, boolean copyTimeintervals, boolean copyFreedays,
    					   boolean copyCancellations) {
    	
    	if (copySubjects) {
    		// The target table is emptied first, so the copy replaces its rows rather than merging
    		// them. Reusing the same _id values would otherwise collide.
    		mDb.delete(TABLE_SUBJECTS_+toTimetableID, null, null);
    		// INSERT ... SELECT * matches columns by position, so source and target must have the
    		// same column order. The _id values are copied as well, which keeps item-to-subject
    		// references valid inside the target timetable.
    		mDb.execSQL("INSERT INTO " + TABLE_SUBJECTS_+toTimetableID + " SELECT * FROM " + TABLE_SUBJECTS_+fromTimetableID);
    	}
    	
    	if (copyExams) {
    		mDb.delete(TABLE_EXAMS_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_EXAMS_+toTimetableID + " SELECT * FROM " + TABLE_EXAMS_+fromTimetableID);
    	}
    	
    	if (copyExercises) {
    		mDb.delete(TABLE_EXERCISES_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_EXERCISES_+toTimetableID + " SELECT * FROM " + TABLE_EXERCISES_+fromTimetableID);
    	}
    	
    	if (copyNotes) {
    		mDb.delete(TABLE_NOTES_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_NOTES_+toTimetableID + " SELECT * FROM " + TABLE_NOTES_+fromTimetableID);
    	}

    	if (copyTimeintervals) {
    		mDb.delete(TABLE_TIMEINTERVALS_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_TIMEINTERVALS_+toTimetableID + " SELECT * FROM " + TABLE_TIMEINTERVALS_+fromTimetableID);
    	}

    	if (copyFreedays) {
    		mDb.delete(TABLE_HOLIDAYS_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_HOLIDAYS_+toTimetableID + " SELECT * FROM " + TABLE_HOLIDAYS_+fromTimetableID);
    	}
    	
    	if (copyCancellations) {
    		mDb.delete(TABLE_CANCELLATIONS_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_CANCELLATIONS_+toTimetableID + " SELECT * FROM " + TABLE_CANCELLATIONS_+fromTimetableID);
    	}

    	// media belong to exams, exercises and notes
    	if (copyExams || copyExercises || copyNotes) {
    		mDb.delete(TABLE_MEDIA_+toTimetableID, null, null);
    		mDb.execSQL("INSERT INTO " + TABLE_MEDIA_+toTimetableID + " SELECT * FROM " + TABLE_MEDIA_+fromTimetableID);
    	}
	}

    /**
     * Returns true only if at least one row was deleted in any selected table. Media are never
     * cleared here.
     */
    public boolean clearTables(long timetableID,
    		boolean useAttachedDatabase,
    		boolean deleteSubjects, boolean deleteExams, boolean deleteExercises, 
    		boolean deleteNotes, boolean deleteTimeintervals, boolean deleteFreedays,
    		boolean deleteCancellations, boolean deleteNotifications) {

    	// With useAttachedDatabase, the tables of the last database attached by attachDb are
    	// cleared instead of the main ones.
    	String databasePrefix = "";
    	if (useAttachedDatabase){
    		databasePrefix = databaseNameExternal+".";
    	}

    	// Keep track of deletions and inform if one occurred
    	int countCleared = 0;
    	if (deleteSubjects) {
    		countCleared += mDb.delete(databasePrefix+TABLE_SUBJECTS_+timetableID, null, null);
    	}
    	
    	if (deleteExams) {
    		countCleared += mDb.delete(databasePrefix+TABLE_EXAMS_+timetableID, null, null);
    	}
    	
    	if (deleteExercises) {
    		countCleared += mDb.delete(databasePrefix+TABLE_EXERCISES_+timetableID, null, null);
    	}
    	
    	if (deleteNotes) {
    		countCleared += mDb.delete(databasePrefix+TABLE_NOTES_+timetableID, null, null);
    	}

    	if (deleteTimeintervals) {
    		countCleared += mDb.delete(databasePrefix+TABLE_TIMEINTERVALS_+timetableID, null, null);
    	}

    	if (deleteFreedays) {
    		countCleared += mDb.delete(databasePrefix+TABLE_HOLIDAYS_+timetableID, null, null);
    	}

    	if (deleteCancellations) {
    		countCleared += mDb.delete(databasePrefix+TABLE_CANCELLATIONS_+timetableID, null, null);
    	}

    	if (deleteNotifications) {
    		countCleared += mDb.delete(databasePrefix+TABLE_NOTIFICATIONS_+timetableID, null, null);
    	}

    	return countCleared > 0;
	}

    /**
     * Returns true if any selected table of the timetable has at least one row.
     */
    public boolean isDataPresent(long timetableID,
    		boolean checkSubjects, boolean checkExercises, boolean checkExams, 
    		boolean checkNotes, boolean checkTimeintervals, boolean checkHolidays,
    		boolean checkCancellations) {
    	boolean dataFound = false;
    	Cursor mCursor = null;
    	
    	if (checkSubjects) {
        	mCursor = mDb.query(	true, TABLE_SUBJECTS_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}
    	
    	if (checkExercises) {
    		if (mCursor != null) { mCursor.close(); }
        	mCursor = mDb.query(	true, TABLE_EXERCISES_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}
    	
    	if (checkExams) {
    		if (mCursor != null) { mCursor.close(); }
        	mCursor = mDb.query(	true, TABLE_EXAMS_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}
    	
    	if (checkNotes) {
    		if (mCursor != null) { mCursor.close(); }
        	mCursor = mDb.query(	true, TABLE_NOTES_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}

    	if (checkTimeintervals) {
    		if (mCursor != null) { mCursor.close(); }
        	mCursor = mDb.query(	true, TABLE_TIMEINTERVALS_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}

    	if (checkHolidays) {
    		if (mCursor != null) { mCursor.close(); }
        	mCursor = mDb.query(	true, TABLE_HOLIDAYS_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}
    	
    	if (checkCancellations) {
    		if (mCursor != null) { mCursor.close(); }
        	mCursor = mDb.query(	true, TABLE_CANCELLATIONS_+timetableID, null, null,
        						  	null, null, null, null, null);
			if (mCursor != null) {
		        if (mCursor.getCount() > 0) dataFound = true;
		    }
    	}
    	
		if (mCursor != null) {
			mCursor.close();
		}
		
    	return dataFound;
    }

    public void attachDb(String dbPath, String databaseNamePrefix){
        dbPath = Utils.removeSpecialCharactersForDbSearch(dbPath);

        // The alias is kept so that clearTables and the imports address the attached tables.
        // Attaching again replaces it.
        databaseNameExternal = databaseNamePrefix;
    	mDb.execSQL("ATTACH DATABASE '" + dbPath + "' AS " + databaseNamePrefix);
    }
    
    public void attachDb(String databaseFileName) {
    	
    	databaseNameExternal = databaseFileName;
        // The file is looked up in the app's database folder, and its file name doubles as the
        // schema alias.
        mDb.execSQL("ATTACH DATABASE '" + mCtx.getDatabasePath(databaseFileName) + "' AS " + databaseFileName);
    }

    /**
     * Needs an attached database (attachDb). Returns the ID of the last imported timetable
     * together with the name of the first one in the attached file.
     */
    public TimetableObject importTimetablesFromAttachedDB(){
		String firstTimetableName = "n/a";
		List<TimetableObject> timetablesToCopy = getListOfTimetables(databaseNameExternal);
		if (timetablesToCopy.size() > 0){
			firstTimetableName = timetablesToCopy.get(0).getName();
		}
		// The last ID of the import becomes the timetable that is returned.
		List<Long> newTimetableIDs = importTimetablesFromAttachedDB(timetablesToCopy);		
		long lastTimetableID = newTimetableIDs.get(newTimetableIDs.size()-1);
		
		return new TimetableObject(lastTimetableID, firstTimetableName);
    }
    
    public List<Long> importTimetablesFromAttachedDB(List<TimetableObject> timetablesToCopy){
    	List<Long> newTimetableIDs = new ArrayList<Long>();

        for (TimetableObject attachedTimetable : timetablesToCopy){
            long attachedTimetableID = attachedTimetable.getID();
            String attachedTimetableName = attachedTimetable.getName();
            attachedTimetableName = Utils.removeSpecialCharactersForDbSearch(attachedTimetableName);
        	// Every imported timetable becomes a new timetable with a free name. IDs in the
        	// attached file are never reused, and the returned IDs follow the order of the input
        	// list.
        	long idOfCopiedTimetable = createTimetableWithAllTables(attachedTimetableName);
        	newTimetableIDs.add(idOfCopiedTimetable);
        	
			// The rows keep their _id values from the attached file, because the new timetable's
			// tables were just created empty. Subject IDs stored in exams, exercises and notes
			// therefore still match.
			mDb.execSQL("INSERT INTO " + TABLE_SUBJECTS_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_SUBJECTS_+attachedTimetableID);
			mDb.execSQL("INSERT INTO " + TABLE_EXAMS_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_EXAMS_+attachedTimetableID);
			mDb.execSQL("INSERT INTO " + TABLE_EXERCISES_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_EXERCISES_+attachedTimetableID);
			mDb.execSQL("INSERT INTO " + TABLE_NOTES_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_NOTES_+attachedTimetableID);
			mDb.execSQL("INSERT INTO " + TABLE_TIMEINTERVALS_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_TIMEINTERVALS_+attachedTimetableID);
			mDb.execSQL("INSERT INTO " + TABLE_HOLIDAYS_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_HOLIDAYS_+attachedTimetableID);
			mDb.execSQL("INSERT INTO " + TABLE_CANCELLATIONS_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_CANCELLATIONS_+attachedTimetableID);
			
			// Notifications and iCalendars are not copied, so the new timetable starts without
			// them.
			mDb.execSQL("INSERT INTO " + TABLE_MEDIA_+idOfCopiedTimetable + " SELECT * FROM " + databaseNameExternal + "." + TABLE_MEDIA_+attachedTimetableID);
        }
        
        return newTimetableIDs;
    }
    
    /**
     * Overwrites a file of the same name in the database folder. Returns true or throws; it never
     * returns false.
     */
    public boolean copyDatabaseToDatabaseFolder(String path, String databaseNameExternal) throws IOException {

		File pathOfDbToCopy = new File(path);
		File targetDbPath = mCtx.getDatabasePath(databaseNameExternal);
		
        FileUtils.copyFile(new FileInputStream(pathOfDbToCopy), 
        				   new FileOutputStream(targetDbPath));
        
        return true;
    }
    
    public static boolean checkZipCompatibilityWithVersionFile(File versionFile) throws IOException{
    	boolean compatible = false;
    	
    	// open version file
		BufferedReader br = new BufferedReader(new FileReader(versionFile));
		
		String line;
		String[] lineParts;
		int backupDbVersion = -1;
		
		try {
		while ((line = br.readLine()) != null) {
			lineParts = line.split("=");
			// Only a line with exactly one "=" and the key DB_VERSION counts. A value that is not
			// an integer throws NumberFormatException.
			if (lineParts.length==2 && lineParts[0].equals("DB_VERSION")) {
				backupDbVersion = Integer.valueOf(lineParts[1]);
				break;
			}
		}
		} finally {
			br.close();
		}
		
		// Backups from this version or older pass, as in DB_VERSION=15, while DB_VERSION=16 does
		// not. A file without a DB_VERSION line leaves -1 and also passes.
		if (backupDbVersion <= DATABASE_VERSION) {
			compatible = true;
		}
				
    	return compatible;
    }
    
    /**
     * Check if a backup is compatible with this app
     * (containing database file with correct name and extension).
     *
     * @return true, if the backup can be used; false otherwise
     */
    public static boolean checkBackupCompatibilityAndValidity(String nameOfFileToAnalyse, String fileToAnalysePath) {
    	// zip backups are valid if they contain the database file
    	if (fileToAnalysePath != null 
    		&& nameOfFileToAnalyse.length() > ".zip".length()
    		&& nameOfFileToAnalyse.contains(".zip")){
	    	// The zip branch needs a path. With a null path, a ".zip" name is judged by the name
	    	// rules below instead.
	    	ZipFile zipFile;
	    	try {
	    		zipFile = new ZipFile(fileToAnalysePath);
	    	} catch (IOException e) {
	    		Log.w("TT++", e.getMessage());
	    		return false;
	    	} 
	    	
	    	
	    	Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
	    	String zipEntryName;
	    	try {
	    	while(zipEntries.hasMoreElements()) {
	    		zipEntryName = zipEntries.nextElement().getName();
	    		// A zip counts as valid as soon as any entry name contains "database.tt++". A zip
	    		// without such an entry falls through to false, not to the other name checks.
	    		if (zipEntryName != null && zipEntryName.contains("database.tt++")){
	    			return true;
	    		}
	    	}
	    	} finally {
	    		try {
	    			zipFile.close();
	    		} catch (IOException e) {
	    			Log.w("TT++", e);
	    		}
	    	}
    	} else if (nameOfFileToAnalyse.length() > ".tt++".length()
    			   && nameOfFileToAnalyse.contains(".tt++")){
			// Any name longer than the extension that contains ".tt++" counts as valid, with no
			// look at the content.
			return true;
		} else if (nameOfFileToAnalyse.length() >= "TimeTable++_".length()
				   && nameOfFileToAnalyse.substring(0, "TimeTable++_".length()).equals("TimeTable++_")
				   && (nameOfFileToAnalyse.length() == (("TimeTable++_" + ".backup").length()
                                                           +2)
                       || nameOfFileToAnalyse.length() == (("TimeTable++_" + ".backup").length()
                                                           +1))) {
    		// Only the "TimeTable++_" prefix and the total length are checked, so the name must
    		// have 20 or 21 characters, as in "TimeTable++_1.backup" or "TimeTable++_12.backup".
    		// The ".backup" ending itself is not compared.
    		return true;
    	}
		return false;
    }

    
    /**
     * Copies the main database file to the given path under the given name.
     *
     * @return true, if successful; false otherwise
     */
    private boolean copyMainDatabaseToSelectedPath(String path, String nameToBeGiven) {
    	// Copies the raw main database file. Returns false when external storage is not writable,
    	// when the main file does not exist, or when any exception occurs, which is swallowed.
    	try {
    		File sd = Environment.getExternalStorageDirectory();
    		if (sd.canWrite()) {
    			File currentDB = mCtx.getDatabasePath(DATABASE_NAME_MAIN);
    			File backupDB = new File(path + "/" + nameToBeGiven);


    			if (currentDB.exists()) {
    				FileInputStream inputStream = new FileInputStream(currentDB);
    				FileOutputStream outputStream = null;
    				try {
    				FileChannel src = inputStream.getChannel();
    				outputStream = new FileOutputStream(backupDB);
    				FileChannel dst = outputStream.getChannel();
    				// The whole file is copied in one transfer, starting at offset 0 for the full
    				// source size.
    				dst.transferFrom(src, 0, src.size());
    				src.close();
                    inputStream.close();
                    
                    dst.close();
                    outputStream.close();
    				return true;
    				} finally {
    					inputStream.close();
    					if (outputStream != null) { outputStream.close(); }
    				}
    			}
    		} 
    	} catch (Exception e) {
    		Log.w(TAG, e);

    	}
    	
    	return false;
    }
    
    /**
     * Export the database under a given path with a given backupName and only selected
     * timetables
     * 
     * @return true, if successful; false otherwise
     */
    public boolean exportDatabaseWithSelectedTimetables(String nameNonExistingInFilesystem, String backupDBName, 
    		                                            List<Long> listOfTimetablesToBackup, String tempName){

    	// Everything not in the given list is removed from the copy afterwards. The main database
    	// is not changed.
    	List<Long> listOfExcludedTimetables = getListOfTimetableIDs();
    	listOfExcludedTimetables.removeAll(listOfTimetablesToBackup);
    	boolean exported = false;
    	
    	// The main file is copied first and the copy is then attached under tempName. The
    	// deletions act only on that attached copy.
    	if (copyMainDatabaseToSelectedPath(nameNonExistingInFilesystem, backupDBName)){    		    		
    		attachDb(nameNonExistingInFilesystem + "/" + backupDBName, tempName);

    		for (long t : listOfExcludedTimetables){
    			deleteTimetableWithIDFromAttachedDB(t, tempName);
    		}
    		
    		exported = true;
    	}
    	
    	
		return exported;
    }
    
    public Set<String> collectMediaPathsOfTimetables(List<Long> listOfTimetables){
    	// A set, so a path shared by several media entries or timetables appears once.
    	Set<String> mediaPaths = new HashSet<String>();
    	for (long timetable : listOfTimetables){
    		for (MediaObject m : getAllMedia(timetable)){
    			mediaPaths.add(m.getPath());
    		}
    	}
    	return mediaPaths;
    }
    
    /**
     * If the stored active timetable no longer exists, the first timetable becomes active in the
     * preferences. The activeTimetableID of this instance keeps its old value until
     * loadSettings(-1) is called.
     */
    public void activeTimetableCheck(){
    	boolean activeTimetableExists = false;
    	
        Cursor mCursor =
                mDb.query(true, TABLE_TIMETABLES, null, KEY_ROWID + "=" + activeTimetableID, null,
                        null, null, null, null);
        if (mCursor != null) {
            if (mCursor.getCount() > 0){
            	activeTimetableExists = true;
            } else {
            	activeTimetableExists = false;
            }
            mCursor.close();
        }
        
        if (!activeTimetableExists){
        	// choose first available timetable to be active
        	long firstTimetableID = getListOfTimetableIDs().get(0);
        	SharedPreferences settings = mCtx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("KEY_ACTIVE_DATABASE", (int)firstTimetableID);
            editor.commit();
        }
    }
}
