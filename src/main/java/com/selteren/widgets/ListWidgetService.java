package com.selteren.widgets;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the list of a multi widget its rows; WidgetMultiProvider sets it as the remote adapter.
 */
public class ListWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(getApplicationContext(), intent);
	}

}
