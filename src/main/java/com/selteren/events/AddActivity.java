package com.selteren.events;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;

import com.selteren.R;
import com.selteren.main.TimetableActivity;

/**
 * Base of the editors for subjects, exams, exercises and notes. Its action bar offers save and
 * delete; the subclasses only say what saving and deleting mean. Both of them finish the editor.
 */
public abstract class AddActivity extends TimetableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The menu is shared with the list screens. Their add item is hidden here, and the save and
	 * delete items, hidden there, are shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_add, menu);
		menu.findItem(R.id.action_add).setVisible(false);
		menu.findItem(R.id.action_save).setVisible(true);
		menu.findItem(R.id.action_delete).setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up leaves the editor without saving, as in the other screens.
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_save:
			save();
			return true;
		case R.id.action_delete:
			startDeleteDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** The subclasses delete at once, so the user is asked here first. */
	private void startDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_message_warning)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startDeletion();
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/** Stores the edited item and finishes the editor. */
	protected abstract void save();

	/** Deletes the edited item and finishes the editor. */
	protected abstract void startDeletion();
}
