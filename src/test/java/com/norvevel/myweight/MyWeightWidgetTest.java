package com.norvevel.myweight;

import static com.norvevel.myweight.Pesos.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MyWeightWidgetTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void widgetRowsShowTheLatestWeightsFromTheProvider() throws Exception {
		guardar(80.0, "2026-01-10 08:00");
		guardar(81.0, "2026-01-12 08:00");
		pref("pref_key_height", "180");
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int id = shadowOf(manager).createWidget(MyWeightWidgetProvider.class, R.layout.widget_peso);
		// The host does not bind remote adapters here: read the one the widget's views were given
		Map<Integer, Object> widgets = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
		RemoteViews views = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
		Intent intent = null;
		for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions"))
			if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent"))
				intent = ReflectionHelpers.getField(action, "mIntent");
		assertEquals(StackWidgetService.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		RemoteViewsService service = Robolectric.buildService(StackWidgetService.class, intent).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
		factory.onCreate();
		factory.onDataSetChanged();
		assertEquals(2, factory.getCount());
		View row = factory.getViewAt(0).apply(context, null);
		assertEquals("81.0 kg", texto(row, R.id.textPeso));
		assertEquals("+1.0 kg", texto(row, R.id.textDif));
		assertEquals("January 12", texto(row, R.id.textFecha));
		assertEquals("25.00", texto(row, R.id.textIMC));
		assertEquals("", texto(factory.getViewAt(1).apply(context, null), R.id.textDif));
		pref("pref_key_height", "");
		factory.onCreate();
		assertEquals("", texto(factory.getViewAt(0).apply(context, null), R.id.textIMC));
		factory.onDestroy();
	}

	@Test
	public void providerGivesEntriesNotFlaggedNewestFirstInKilogramsAndMilliseconds() throws Exception {
		guardar(80.0, "2026-01-10 08:00");
		marcarBorrado(guardar(79.0, "2026-01-20 08:00"));
		long fecha = guardar(81.0, "2026-01-12 08:00").Fecha.getTime();
		Cursor cursor = context.getContentResolver().query(MyWeightDataProvider.CONTENT_URI, null, null, null, null);
		assertEquals(2, cursor.getCount());
		cursor.moveToFirst();
		assertEquals(81.0, cursor.getDouble(1), 0);
		assertEquals(fecha, cursor.getLong(2));
		cursor.moveToNext();
		assertEquals(80.0, cursor.getDouble(1), 0);
		cursor.close();
	}
}
