/*
 * Supplies one row per stored weight to a collection app widget, using the same row layout as the
 * weight list. onCreate reads the unit and height preferences once; onDataSetChanged reopens the
 * cursor over MyWeightDataProvider.CONTENT_URI; getViewAt builds each row with the weight in the
 * chosen unit, date, time, body mass index and change from the next row. The single cursor is
 * shared by all calls and closed in onDataSetChanged and onDestroy.
 */
package com.norvevel.myweight;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.norvevel.myweight.model.entities.PesoEntity;

import java.text.DecimalFormat;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class StackRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private Context mContext;
	private SharedPreferences pref;

	private Double mAltura;
	private int mUnidadAltura;
	private int mUnidadPeso;
	private String[] mUnidadesPeso;
	private Cursor mCursor = null;
	private int mAppWidgetId;
	private DecimalFormat dfPeso;
	private DecimalFormat dfDif;
	
	public StackRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;

		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);

		mUnidadesPeso = mContext.getResources().getStringArray(R.array.unidades_peso_abr);
		mUnidadPeso = Integer.valueOf(pref.getString("pref_key_unidad_peso", "1"));
		// An empty stored height becomes 0.0, which makes dameIMC return an empty string.
		String altura = pref.getString("pref_key_height", "0.0");
		mAltura = altura.isEmpty() ? 0.0 : Double.valueOf(altura);
		mUnidadAltura = Integer.valueOf(pref.getString("pref_key_unidad_altura", "0"));
		
		dfPeso = new DecimalFormat("#0.0");
		dfDif = new DecimalFormat("'+'#0.0;-#0.0");
	}

	@Override
	public void onDestroy() {
		if (mCursor != null) {
			mCursor.close();
		}
	}

	@Override
	public int getCount() {
		// Counts the rows of the cursor opened in onDataSetChanged.
		return mCursor.getCount();
	}
	
	/**
	 * Body mass index is the weight in kilograms over the height in metres squared, shown with two
	 * decimals; e.g. 70 kg at 175 cm gives 70 / 1.75² = "22.86".
	 */
	private String dameIMC(Double peso) {
		DecimalFormat decf = new DecimalFormat("#.00");
		String s = "";
		
		if (mAltura > 0.0) {
			Double altura = 0D;
		
			switch (mUnidadAltura) {
			case 0: //centímetros
				altura = mAltura / 100;
				break;
			case 1: //pulgadas
				altura = (mAltura * 2.54) / 100;
				break;
			case 2: //pies
				altura = (mAltura * 30.48) / 100;
				break;
			}
		
			Double imc = peso / Math.pow(altura, 2);
			s = decf.format(imc);
		}
		
		return s;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		Double peso = null;
		Long fecha = null;
		
		if (mCursor.moveToPosition(position)) {
			// Column 1 holds the weight in kilograms and column 2 the date in milliseconds, the
			// form DateUtils expects.
			peso = mCursor.getDouble(1);
			fecha = mCursor.getLong(2);
		}
		
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.fragment_peso_list_row);

		rv.setTextViewText(R.id.textPeso, dfPeso.format(PesoEntity.convertirDeKilogramos(peso, mUnidadPeso)) + " " + mUnidadesPeso[mUnidadPeso]);
		rv.setTextViewText(R.id.textFecha, DateUtils.formatDateTime(mContext, fecha, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
		rv.setTextViewText(R.id.textHora, DateUtils.formatDateTime(mContext, fecha, DateUtils.FORMAT_SHOW_TIME));
		rv.setTextViewText(R.id.textIMC, dameIMC(peso));
		
		// Moving to the next row gives the change from that row's weight, e.g. 71.0 and 70.5 show
		// "+0.5" through dfDif; the last row shows no change. The next call repositions with
		// moveToPosition, so this move does not affect other rows.
		if (mCursor.moveToNext()) {
			Double difPeso = peso - mCursor.getDouble(1);
			difPeso = PesoEntity.convertirDeKilogramos(difPeso, mUnidadPeso);
			rv.setTextViewText(R.id.textDif, dfDif.format(difPeso) + " " + mUnidadesPeso[mUnidadPeso]);
		} else {
			rv.setTextViewText(R.id.textDif, "");
		}

		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the widget host show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, and hasStableIds reports them as stable.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onDataSetChanged() {
		if (mCursor != null) {
			mCursor.close();
		}
		
	    // Closing the old cursor first keeps only one open; no projection is given, so the indexes
	    // 1 and 2 used in getViewAt depend on the provider's column order.
	    mCursor = mContext.getContentResolver().query(MyWeightDataProvider.CONTENT_URI, null, null, null, null);
	}
	
}
