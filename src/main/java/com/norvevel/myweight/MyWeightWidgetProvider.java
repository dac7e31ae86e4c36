/*
 * For each widget instance being updated, binds the widget's list view to StackWidgetService so
 * its rows come from a remote views factory, then pushes the layout to the widget manager.
 */
package com.norvevel.myweight;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

public class MyWeightWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, StackWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// One factory per widget: the extras alone would not tell the intents apart
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			// A new RemoteViews is inflated for every widget on every update.
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_peso);
			views.setRemoteAdapter(R.id.peso_list, intent);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
