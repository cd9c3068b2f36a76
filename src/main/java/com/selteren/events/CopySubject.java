/*
 * Shows the subjects of the active timetable as a list and hands the picked subject's row ID back
 * as the activity result code. onCreate reads all subjects once, turns each into a label, and
 * keeps the list so that a tapped position leads back to its subject.
 */
package com.selteren.events;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.TimetableActivity;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.DateFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the subjects of the active timetable. The one picked is handed back to NewSubject as the
 * result code, which is its row ID.
 */
public class CopySubject extends TimetableActivity {

	/**
	 * Labels are added in the same order as this list, so list position i is always
	 * subjects.get(i).
	 */
	private List<SubjectObject> subjects;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildDesign(R.layout.copysubject, null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.insert_copy);
		// Leaving without a choice answers RESULT_OK, which NewSubject ignores.
		setResult(RESULT_OK);

		// The adapter can be closed right after reading, because the subjects come back as a
		// loaded list rather than a cursor.
		DbAdapter dataBase = new DbAdapter(this);
		dataBase.openReadable();
		subjects = dataBase.getAllSubjets();
		dataBase.close();

		// One line per appointment: name, weekday and time, e.g. "Maths  Monday 08:00 - 08:45"
		String[] days = getResources().getStringArray(R.array.days);
		List<String> labels = new ArrayList<String>();
		for (SubjectObject subject : subjects) {
			// getDayId must be a valid index into the days string array.
			labels.add(subject.getNameLong() + "  " + days[subject.getDayId()] + " "
					+ DateFormatUtils.getTimeString(subject.getStartHour(), subject.getStartMinute(), settings_24HoursFormat, true) + " - "
					+ DateFormatUtils.getTimeString(subject.getEndHour(), subject.getEndMinute(), settings_24HoursFormat, true));
		}

		ListView lv = (ListView) findViewById(R.id.list_subjects);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Uses the platform row layout and only recolours its text with the user's text
				// colour setting.
				TextView tv = (TextView) super.getView(position, convertView, parent);
				tv.setTextColor(settings_textColor);
				return tv;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A result code is an int, so the long row ID is cast down to fit it.
				setResult((int) subjects.get(position).getID());
				finish();
			}
		});
		// The empty hint is shown only when the timetable has no subjects.
		findViewById(R.id.empty_info).setVisibility(subjects.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
