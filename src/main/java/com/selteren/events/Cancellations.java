package com.selteren.events;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.main.Constants;
import com.selteren.main.TimetableActivity;
import com.selteren.model.CancellationObject;
import com.selteren.model.SubjectObject;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.GeneralUtils;

import java.util.Date;

/**
 * Lists the cancellations of the active timetable, newest first, and deletes one or all of them.
 */
public class Cancellations extends TimetableActivity {

	private DbAdapter dataBase;
	private ListView lv;
	private Cursor c;
	private SimpleCursorAdapter adapter;

	private TextView emptyListTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {

			// Only "_id" is mapped, so this runs once per row and builds the whole text: date and
			// subject, and the description on a second line if there is one.
			public boolean setViewValue(View view, Cursor myCursor, int column) {

				TextView tv = (TextView) view.findViewById(R.id.text);
				tv.setTextColor(settings_textColor);
				CancellationObject cancellation = new CancellationObject(myCursor);

				// A cancellation of a subject that no longer exists shows "n/a".
				SubjectObject subject = dataBase.getSubject(cancellation.getSubjectID());
				String elementString = Constants.DATEFORMAT_DD_MMM_YYYY.format(new Date(cancellation.getTime())) + "   " + (subject != null ? subject.getNameShort() : "n/a");
				String description = cancellation.getDescription();
				if (description != null && !description.equals("")) {
					elementString += "\n" + description;
				}
				tv.setText(elementString);

				return true;
			}
		};
		buildDesign(R.layout.cancellations, new int[] { 1 });
		emptyListTextView = (TextView) this.findViewById(R.id.empty_info);
		LinearLayout list = (LinearLayout) this.findViewById(R.id.cancellations_list);

		lv = new ListView(this);

		int paddingInPx = GeneralUtils.getViewPadding(this);
		if (paddingInPx > 0) {
			lv.setPadding(paddingInPx, 0, paddingInPx, 0);
		}
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setCacheColorHint(0);

		dataBase = new DbAdapter(this);
		dataBase.open();
		c = dataBase.fetchAllCancellations();
		startManagingCursor(c);

		adapter = new SimpleCursorAdapter(this, R.layout.freedays_item, c, new String[] { "_id" }, new int[] { R.id.text });
		adapter.setViewBinder(viewbinder);
		lv.setAdapter(adapter);

		// A tap opens the delete dialog for the cursor row ID, with the row's text as title.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startDeleteDialog(id, ((TextView) view.findViewById(R.id.text)).getText().toString());
			}
		});
		list.addView(lv);

		updateEmptyListTextView();
	}

	private void updateEmptyListTextView() {
		if (lv.getCount() > 0) {
			emptyListTextView.setVisibility(View.GONE);
			findViewById(R.id.button_delete_all).setVisibility(View.VISIBLE);
		} else {
			emptyListTextView.setVisibility(View.VISIBLE);
			findViewById(R.id.button_delete_all).setVisibility(View.GONE);
		}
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

	/**
	 * Deletes the cancellation with the given row ID, or all of them if rowID is -1. The lessons
	 * are shown again as planned, so the caller is told when data has changed.
	 */
	private void delete(long rowID) {
		boolean deleted;
		if (rowID == -1) {
			deleted = dataBase.deleteAllCancellations();
		} else {
			deleted = dataBase.deleteCancellationWithID(rowID);
		}
		c.requery();
		updateEmptyListTextView();
		if (deleted) {
			dataHasChanged();
		}
	}

	public void onButtonClickDeleteAll(View v) {
		startDeleteDialog(-1, getString(R.string.delete_all));
	}

	private void startDeleteDialog(final long rowID, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_message_warning)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Cancellations.this.delete(rowID);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setTitle(title);
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the adapter opened in onCreate.
		dataBase.close();
	}
}
