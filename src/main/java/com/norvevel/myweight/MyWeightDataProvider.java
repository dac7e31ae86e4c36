/*
 * Content provider that answers every query with an in-memory cursor built from the app's data
 * context; insert, delete and update return null or zero without touching any data.
 */
package com.norvevel.myweight;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

/**
 * Hands the entries not flagged for deletion, newest first, to the widget:
 * column 0 the ID, 1 the weight in kilograms, 2 the date in milliseconds.
 */
public class MyWeightDataProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.norvevel.myweight.provider/pesos");

	@Override
	public boolean onCreate() {
		// Nothing to set up here, because each query opens its own data context.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The column names are fixed, and the caller's projection, selection and sort order are
		// ignored.
		MatrixCursor cursor = new MatrixCursor(new String[] { "ID", "Peso", "Fecha" });
		try {
			MyWeightDataContext dataContext = new MyWeightDataContext(getContext());
			// The filter and the ordering are hard-coded here rather than taken from the query
			// arguments.
			dataContext.PesosSet.fill("Borrar=0", null, "Fecha DESC");
			for (PesoEntity p : dataContext.PesosSet)
				cursor.addRow(new Object[] { p.getID(), p.Peso, p.Fecha.getTime() });
		} catch (Exception e) {
			// On any failure the error is logged and the cursor is still returned with whatever
			// rows were added before it, possibly none.
			Log.e(getClass().getSimpleName(), "Error reading the weights", e);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
