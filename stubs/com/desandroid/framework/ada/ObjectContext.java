/*
 * Stand-in for the ADA framework (com.desandroid.framework.ada), which no registry serves:
 * the object context opens the app's SQLite database. Only the members MyWeight calls.
 */
package com.desandroid.framework.ada;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class ObjectContext {

	private final SQLiteDatabase database;

	public ObjectContext(Context context) {
		database = context.openOrCreateDatabase("myweight.db", Context.MODE_PRIVATE, null);
	}

	SQLiteDatabase getDatabase() {
		return database;
	}
}
