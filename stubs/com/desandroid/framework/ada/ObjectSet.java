/*
 * Stand-in for the ADA framework (com.desandroid.framework.ada), which no registry serves:
 * a list of entities backed by the SQLite table that their annotations describe (plus an ID
 * integer primary key). fill loads rows into the list, save writes the new, the modified
 * and the removed ones. Only the members MyWeight calls.
 */
package com.desandroid.framework.ada;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.desandroid.framework.ada.annotations.Table;
import com.desandroid.framework.ada.annotations.TableField;
import com.desandroid.framework.ada.exceptions.AdaFrameworkException;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectSet<T extends Entity> extends ArrayList<T> {

	private static final int DATATYPE_BOOLEAN = 1;
	private static final int DATATYPE_DOUBLE = 4;
	private static final int DATATYPE_DATE = 8;
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private final Class<T> type;
	private final ObjectContext context;
	private final String table;
	private final List<Field> fields = new ArrayList<Field>();
	private final List<T> removed = new ArrayList<T>();

	public ObjectSet(Class<T> type, ObjectContext context) {
		this.type = type;
		this.context = context;
		table = type.getAnnotation(Table.class).name();

		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
				+ " (ID INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : type.getFields()) {
			TableField column = field.getAnnotation(TableField.class);
			if (column != null) {
				fields.add(field);
				sql.append(", ").append(column.name());
				switch (column.datatype()) {
				case DATATYPE_BOOLEAN:
					sql.append(" INTEGER");
					break;
				case DATATYPE_DOUBLE:
					sql.append(" REAL");
					break;
				default:
					sql.append(" TEXT");
				}
				if (column.required())
					sql.append(" NOT NULL");
			}
		}
		SQLiteDatabase database = context.openDatabase();
		try {
			database.execSQL(sql.append(")").toString());
		} finally {
			database.close();
		}
	}

	public void fill() throws AdaFrameworkException {
		fill(null, null, null, 0);
	}

	public void fill(String orderBy) throws AdaFrameworkException {
		fill(null, null, orderBy, 0);
	}

	public void fill(String where, String[] args, String orderBy) throws AdaFrameworkException {
		fill(where, args, orderBy, 0);
	}

	public void fill(String where, String[] args, String orderBy, int limit) throws AdaFrameworkException {
		List<T> rows = query(where, args, orderBy, limit);
		clear();
		removed.clear();
		addAll(rows);
	}

	public T getElementByID(Long id) throws AdaFrameworkException {
		List<T> rows = query("ID = ?", new String[] { String.valueOf(id) }, null, 0);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public T remove(int index) {
		T entity = super.remove(index);
		removed.add(entity);
		return entity;
	}

	public void removeAll() {
		removed.addAll(this);
		clear();
	}

	public void save() throws AdaFrameworkException {
		SQLiteDatabase database = context.openDatabase();
		try {
			for (T entity : this)
				write(database, entity);
			for (T entity : removed)
				if (entity.ID != null)
					database.delete(table, "ID = ?", new String[] { String.valueOf(entity.ID) });
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		} finally {
			database.close();
		}
		removed.clear();
	}

	public void save(T entity) throws AdaFrameworkException {
		SQLiteDatabase database = context.openDatabase();
		try {
			write(database, entity);
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		} finally {
			database.close();
		}
	}

	private void write(SQLiteDatabase database, T entity) throws IllegalAccessException {
		if (entity.status == Entity.STATUS_NEW)
			entity.ID = database.insertOrThrow(table, null, values(entity));
		else if (entity.status == Entity.STATUS_MODIFIED)
			database.update(table, values(entity), "ID = ?", new String[] { String.valueOf(entity.ID) });
		entity.status = Entity.STATUS_SAVED;
	}

	private ContentValues values(T entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field field : fields) {
			String column = field.getAnnotation(TableField.class).name();
			Object value = field.get(entity);
			if (value instanceof Date)
				values.put(column, new SimpleDateFormat(DATE_FORMAT).format((Date) value));
			else if (value instanceof Double)
				values.put(column, (Double) value);
			else if (value instanceof Boolean)
				values.put(column, (Boolean) value ? 1 : 0);
			else
				values.put(column, (String) value);
		}
		return values;
	}

	private List<T> query(String where, String[] args, String orderBy, int limit) throws AdaFrameworkException {
		List<T> rows = new ArrayList<T>();
		SQLiteDatabase database = context.openDatabase();
		Cursor cursor = null;
		try {
			cursor = database.query(table, null, where, args, null, null,
					TextUtils.isEmpty(orderBy) ? null : orderBy, limit > 0 ? String.valueOf(limit) : null);
			while (cursor.moveToNext()) {
				T entity = type.newInstance();
				entity.ID = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
				entity.status = Entity.STATUS_SAVED;
				for (Field field : fields) {
					TableField column = field.getAnnotation(TableField.class);
					int index = cursor.getColumnIndexOrThrow(column.name());
					Object value = null;
					if (!cursor.isNull(index)) {
						switch (column.datatype()) {
						case DATATYPE_BOOLEAN:
							value = cursor.getInt(index) != 0;
							break;
						case DATATYPE_DOUBLE:
							value = cursor.getDouble(index);
							break;
						case DATATYPE_DATE:
							value = new SimpleDateFormat(DATE_FORMAT).parse(cursor.getString(index));
							break;
						default:
							value = cursor.getString(index);
						}
					}
					field.set(entity, value);
				}
				rows.add(entity);
			}
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			database.close();
		}
		return rows;
	}
}
