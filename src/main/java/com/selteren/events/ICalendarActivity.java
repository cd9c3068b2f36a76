/*
 * Lists the stored iCalendar entries by name and deletes one after a confirmation. onCreate opens
 * the DbAdapter, binds a managed cursor over all iCalendars to a ListView, and wires both tap and
 * long press to the delete dialog with the row's _id and shown name. A confirmed delete calls the
 * DbAdapter for that ID, requeries the cursor and refreshes the empty-list hint; the adapter stays
 * open until onDestroy.
 */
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
import com.selteren.main.TimetableActivity;
import com.selteren.tools.DbAdapter;
import com.selteren.utils.GeneralUtils;

public class ICalendarActivity extends TimetableActivity {

	private static final String TAG = "* ICalendar *";

	private DbAdapter dataBase;
	private ListView lv;
	private Cursor c;
	private SimpleCursorAdapter adapter;

	private TextView emptyListTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only _id is mapped, so the binder writes the name column into R.id.text itself and
		// returns true to keep the raw ID from showing.
		SimpleCursorAdapter.ViewBinder viewbinder = new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View view, Cursor myCursor, int column) {

				TextView tv = (TextView) view.findViewById(R.id.text);
				tv.setTextColor(settings_textColor);
				String iCalendarName = myCursor.getString(myCursor.getColumnIndex(DbAdapter.KEY_ICALENDAR_NAME));
				tv.setText(iCalendarName);

				return true;
			}
		};
		buildDesign(R.layout.activity_icalendar, new int[] { 1 });
		emptyListTextView = (TextView) this.findViewById(R.id.empty_info);
		LinearLayout list = (LinearLayout) this.findViewById(R.id.icalendar_list);

		lv = new ListView(this);

		int paddingInPx = GeneralUtils.getViewPadding(this);
		if (paddingInPx > 0) {
			lv.setPadding(paddingInPx, 0, paddingInPx, 0);
		}
		lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		lv.setCacheColorHint(0);

		// Has to be opened before the fetch below; closed again in onDestroy.
		dataBase = new DbAdapter(this);
		dataBase.open();
		c = dataBase.fetchAllICalendars();
		startManagingCursor(c);

		adapter = new SimpleCursorAdapter(this, R.layout.freedays_item, c, new String[] { "_id" }, new int[] { R.id.text });
		adapter.setViewBinder(viewbinder);
		lv.setAdapter(adapter);

		// Tap and long press both open the same delete dialog, titled with the name the binder put
		// into the row.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				startDeleteDialog(id, (String) ((TextView) view.findViewById(R.id.text)).getText()); // "id" nicht position
				return true;
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startDeleteDialog(id, (String) ((TextView) view.findViewById(R.id.text)).getText()); // "id" nicht position
			}
		});
		list.addView(lv);

		updateEmptyListTextView();
	}

	private void updateEmptyListTextView() {
		if (lv.getCount() > 0) {
			emptyListTextView.setVisibility(View.GONE);
		} else {
			emptyListTextView.setVisibility(View.VISIBLE);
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
	 * Deletes through the DbAdapter for this row ID, then requeries so the row disappears and the
	 * empty hint updates.
	 */
	private void delete(long rowID) {
		dataBase.deleteIcalendarWithIDAndConnectedSubjects(rowID);
		c.requery();
		updateEmptyListTextView();
	}

	/**
	 * rowID is final because the Yes listener runs later and still needs it.
	 */
	private void startDeleteDialog(final long rowID, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_message_warning)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ICalendarActivity.this.delete(rowID);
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
		dataBase.close();
	}
}
