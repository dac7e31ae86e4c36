/*
 * Stand-in for the ADA framework (com.desandroid.framework.ada), which no registry serves:
 * the object context opens the app's SQLite database for each operation of its sets.
 * Only the members MyWeight calls.
 */
package com.desandroid.framework.ada;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ObjectContext {

	private final Context context;

	public ObjectContext(Context context) {
		this.context = context;
	}

	SQLiteDatabase openDatabase() {
		return context.openOrCreateDatabase("myweight.db", Context.MODE_PRIVATE, null);
	}
}
