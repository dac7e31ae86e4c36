/*
 * Gives each widget list a StackRemoteViewsFactory built from the application context and the
 * binding intent.
 */
package com.norvevel.myweight;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class StackWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new StackRemoteViewsFactory(getApplicationContext(), intent);
	}
}
