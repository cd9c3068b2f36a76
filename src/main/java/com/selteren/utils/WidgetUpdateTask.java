/*
 * Runs WidgetUtils.updateAllWidgets on an AsyncTask background thread and returns true in every
 * case.
 */
package com.selteren.utils;

import android.content.Context;
import android.os.AsyncTask;

public class WidgetUpdateTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	
	public WidgetUpdateTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Boolean doInBackground(Void... ignore) {
		WidgetUtils.updateAllWidgets(context);
		return true;
	}

}
