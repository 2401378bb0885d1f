package com.dalvorio.components;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * The service behind the home-screen list widget: WidgetProvider binds each widget's list to it,
 * and it hands out a WidgetFactory for that widget's id (carried in the intent).
 */
public class WidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// A new factory is made for each widget request; the intent it gets carries that widget's
		// id.
		return new WidgetFactory(getApplicationContext(), intent);
	}

}
