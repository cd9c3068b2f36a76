package com.selteren.main;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.selteren.R;
import com.selteren.utils.GeneralUtils;

/**
 * About screen, reached from the drawer: the app's name and version and the contact address.
 */
public class Info extends TimetableActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buildDesign(R.layout.activity_info, null);
		getSupportActionBar().setTitle(R.string.info);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// e.g. "Version 1.0 (1)": the version name, then the version code of the installed package
		((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.version_label) + " "
				+ getString(R.string.version) + " (" + GeneralUtils.getAppVersionCode(this) + ")");
		((TextView) findViewById(R.id.tv_contact)).setText(Constants.EMAIL);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
