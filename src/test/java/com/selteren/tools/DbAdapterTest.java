/*
 * Exercises DbAdapter against the database the Application sets up on its first start. One test
 * creates a timetable, writes a subject through an adapter opened for that timetable's id, then
 * checks the stored fields, the day query and that the active timetable lacks the subject. The
 * other renames a subject's items and reads its exams and notes back under the new name.
 */
package com.selteren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.selteren.TimeTablePlusPlus;
import com.selteren.model.NoteObject;
import com.selteren.model.SubjectObject;
import com.selteren.model.TimetableObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The data store as the app uses it, through its own Application.
 */
@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	private TimeTablePlusPlus app;

	@Before
	public void firstStart() {
		app = (TimeTablePlusPlus) RuntimeEnvironment.getApplication();
		// the first start creates the database with its timetables and activates the first one
		new DbAdapter(app).open().close();
	}

	/**
	 * From 8:00 to 8:45 on the given day, with a uid built from the short name.
	 */
	private static SubjectObject subject(String name, String shortName, int day) {
		return new SubjectObject(0, name, shortName, "Lesson", "R1", "Smith", day, 8, 0, 8, 45, 0xff000000, 0xffef5350, "", "o", 0, 0, 0, 0, 0, shortName + "-uid");
	}

	@Test
	public void timetableAndSubjectAreStoredAndReadBack() {
		DbAdapter main = new DbAdapter(app).open();
		long termID = main.createTimetableWithAllTables("Term 2");
		boolean listed = false;
		for (TimetableObject timetable : main.getListOfTimetables()) {
			// |= keeps the result true once any listed timetable has the new id and name.
			listed |= timetable.getID() == termID && "Term 2".equals(timetable.getName());
		}
		main.close();
		assertTrue(listed);

		// Opened on the new timetable's id instead of the active one.
		DbAdapter term = new DbAdapter(app, (int) termID).open();
		long subjectID = term.createSubject(subject("Mathematics", "Ma", 0));
		SubjectObject stored = term.getSubject(subjectID);
		// Day 0 of the new timetable holds only this subject, so the count is 1.
		Cursor monday = term.fetchAllSubjectsOfDay(0, false);
		int mondayCount = monday.getCount();
		monday.close();
		term.close();

		assertEquals("Mathematics", stored.getNameLong());
		assertEquals("Ma", stored.getNameShort());
		assertEquals("R1", stored.getRoom());
		assertEquals(8, stored.getStartHour());
		assertEquals(45, stored.getEndMinute());
		assertEquals(0xffef5350, stored.getBackgroundColor());
		assertEquals(1, mondayCount);
		// the subject went to the timetable it was written to, not to the active one
		DbAdapter active = new DbAdapter(app).open();
		assertEquals(null, active.getSubject(subjectID));
		active.close();
	}

	@Test
	public void renamingASubjectRenamesEachOfItsExamsAndNotes() {
		DbAdapter db = new DbAdapter(app).open();
		long subjectID = db.createSubject(subject("Physics", "Ph", 1));
		for (int i = 1; i <= 2; i++) {
			db.createExam(subjectID, "Ph", "Exam " + i, "", i * 86400000L, 1, 0, "e" + i, 0);
			db.createNote(subjectID, "Ph", "Note " + i, "", i * 86400000L, "n" + i, 0);
		}
		// Two exams and two notes were stored under the short name Ph, one and two days after the
		// epoch; the rename must reach both kinds.
		db.updateItemSubjectNames(subjectID, "Phy");

		Cursor exams = db.fetchExamsOfSubject("Phy");
		assertEquals(2, exams.getCount());
		exams.close();
		// 0 to Long.MAX_VALUE spans every date, so both notes are read.
		Cursor notes = db.fetchNotesOfSpecificSubjectInTimespan(subjectID, 0, Long.MAX_VALUE);
		for (notes.moveToFirst(); !notes.isAfterLast(); notes.moveToNext()) {
			assertEquals("Phy", new NoteObject(notes).getSubjectTitle());
		}
		assertEquals(2, notes.getCount());
		notes.close();
		db.close();
	}
}
