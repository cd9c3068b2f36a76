/*
 * Holds the table names, file suffixes and backup file name of earlier storage layouts as public
 * constants. Each table kind has an unnumbered base name plus three variants, and one array per
 * kind lists them in slot order 0 to 3, so one index selects the same slot across all kinds.
 */
package com.selteren.utils;

/**
 * Legacy stuff, deprecated by the current versions
 *
 *
 */
public class Legacy {
    
    /**
     * Suffixes of upload and backup files in the older format; the backup suffix also ends
     * DEPRECATED_BACKUP_NAME.
     */
    public static final String DEPRECATED_FILE_EXTENSION_UPLOAD = ".up";
    
    public static final String DEPRECATED_FILE_EXTENSION_BACKUP = ".backup";
    
    public static final String DEPRECATED_BACKUP_NAME_DESCRIPTION = "TimeTable++_";
    
    /**
     * Resolves to the description prefix, then "15", then ".backup", giving one fixed file name.
     */
    public static final String DEPRECATED_BACKUP_NAME = DEPRECATED_BACKUP_NAME_DESCRIPTION+"15"+DEPRECATED_FILE_EXTENSION_BACKUP;
    
    /**
     * Unnumbered base names; each is element 0 of its kind's array below.
     */
    public static final String DEPRECATED_SUB_DATABASE_TABLE_0 = "subjects";

    public static final String DEPRECATED_TI_DATABASE_TABLE_0 = "timeintervals";
    
    public static final String DEPRECATED_EX_DATABASE_TABLE_0 = "exercises";

    public static final String DEPRECATED_NOTES_DATABASE_TABLE_0 = "notes";
    
    public static final String DEPRECATED_EXAMS_DATABASE_TABLE_0 = "exams";
    
    public static final String DEPRECATED_HOLIDAYS_DATABASE_TABLE_0 = "holidays";

    public static final String DEPRECATED_CANCELLATIONS_DATABASE_TABLE_0 = "cancellations";

    /**
     * Subject variants append 1 to 3 to the base name; timeintervals, notes, holidays and
     * cancellations follow the same pattern, and exercises does too.
     */
    public static final String DEPRECATED_SUB_DATABASE_TABLE_1 = "subjects1";
	
	public static final String DEPRECATED_SUB_DATABASE_TABLE_2 = "subjects2";
	
	public static final String DEPRECATED_SUB_DATABASE_TABLE_3 = "subjects3";
	
	/**
	 * Slot order matches the numbered constants, so DEPRECATED_SUB_DATABASE_TABLES[2] is
	 * "subjects2"; the other arrays are built the same way.
	 */
	public static final String[] DEPRECATED_SUB_DATABASE_TABLES = {DEPRECATED_SUB_DATABASE_TABLE_0,DEPRECATED_SUB_DATABASE_TABLE_1,DEPRECATED_SUB_DATABASE_TABLE_2,DEPRECATED_SUB_DATABASE_TABLE_3};
	
	public static final String DEPRECATED_TI_DATABASE_TABLE_1 = "timeintervals1";
	
	public static final String DEPRECATED_TI_DATABASE_TABLE_2 = "timeintervals2";
	
	public static final String DEPRECATED_TI_DATABASE_TABLE_3 = "timeintervals3";
	
	public static final String[] DEPRECATED_TI_DATABASE_TABLES = {DEPRECATED_TI_DATABASE_TABLE_0,DEPRECATED_TI_DATABASE_TABLE_1,DEPRECATED_TI_DATABASE_TABLE_2,DEPRECATED_TI_DATABASE_TABLE_3};
	
	public static final String DEPRECATED_EX_DATABASE_TABLE_1 = "exercises1";
	
	public static final String DEPRECATED_EX_DATABASE_TABLE_2 = "exercises2";
	
	public static final String DEPRECATED_EX_DATABASE_TABLE_3 = "exercises3";
	
	public static final String[] DEPRECATED_EXERCISES_DATABASE_TABLES = {DEPRECATED_EX_DATABASE_TABLE_0,DEPRECATED_EX_DATABASE_TABLE_1,DEPRECATED_EX_DATABASE_TABLE_2,DEPRECATED_EX_DATABASE_TABLE_3};
	
	public static final String DEPRECATED_NOTES_DATABASE_TABLE_1 = "notes1";
	
	public static final String DEPRECATED_NOTES_DATABASE_TABLE_2 = "notes2";
	
	public static final String DEPRECATED_NOTES_DATABASE_TABLE_3 = "notes3";
	
	public static final String[] DEPRECATED_NOTES_DATABASE_TABLES = {DEPRECATED_NOTES_DATABASE_TABLE_0, DEPRECATED_NOTES_DATABASE_TABLE_1,DEPRECATED_NOTES_DATABASE_TABLE_2,DEPRECATED_NOTES_DATABASE_TABLE_3};
	
	/**
	 * Unlike the other kinds, the exam variants are numbered from 0, so slot 1 is "exams0" and
	 * slot 3 is "exams2"; here the name in a slot is not the base plus the slot number.
	 */
	public static final String DEPRECATED_EXAMS_DATABASE_TABLE_1 = "exams0";
	
	public static final String DEPRECATED_EXAMS_DATABASE_TABLE_2 = "exams1";
	
	public static final String DEPRECATED_EXAMS_DATABASE_TABLE_3 = "exams2";
	
	/**
	 * Resolves to "exams", "exams0", "exams1", "exams2", so code mapping a slot to an exam table
	 * has to read this array instead of appending the index.
	 */
	public static final String[] DEPRECATED_EXAMS_DATABASE_TABLES = {DEPRECATED_EXAMS_DATABASE_TABLE_0, DEPRECATED_EXAMS_DATABASE_TABLE_1,DEPRECATED_EXAMS_DATABASE_TABLE_2,DEPRECATED_EXAMS_DATABASE_TABLE_3};
	
	public static final String DEPRECATED_HOLIDAYS_DATABASE_TABLE_1 = "holidays1";
	
	public static final String DEPRECATED_HOLIDAYS_DATABASE_TABLE_2 = "holidays2";
	
	public static final String DEPRECATED_HOLIDAYS_DATABASE_TABLE_3 = "holidays3";
	
	public static final String[] DEPRECATED_HOLIDAYS_DATABASE_TABLES = {DEPRECATED_HOLIDAYS_DATABASE_TABLE_0, DEPRECATED_HOLIDAYS_DATABASE_TABLE_1,DEPRECATED_HOLIDAYS_DATABASE_TABLE_2,DEPRECATED_HOLIDAYS_DATABASE_TABLE_3};
	
	public static final String DEPRECATED_CANCELLATIONS_DATABASE_TABLE_1 = "cancellations1";
	
	public static final String DEPRECATED_CANCELLATIONS_DATABASE_TABLE_2 = "cancellations2";
	
	public static final String DEPRECATED_CANCELLATIONS_DATABASE_TABLE_3 = "cancellations3";
	
	/**
	 * Last of the seven per-kind arrays; each holds exactly four entries with the base name first.
	 */
	public static final String[] DEPRECATED_CANCELLATIONS_DATABASE_TABLES = {DEPRECATED_CANCELLATIONS_DATABASE_TABLE_0, DEPRECATED_CANCELLATIONS_DATABASE_TABLE_1,DEPRECATED_CANCELLATIONS_DATABASE_TABLE_2,DEPRECATED_CANCELLATIONS_DATABASE_TABLE_3};
    
}
