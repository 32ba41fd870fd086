/*
 * Opens the SQLite file "yzyappwall.db" at schema version 1 and wraps a few calls on it. open must
 * be called before query, queryAll, execSql or delete, because they all use the database that open
 * stores.
 */
package com.normeria.sd.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database; table "noreportpv" keeps the page views that could not be reported, its
 * columns 1 and 2 being statTime and total.
 */
public class DbHelper extends SQLiteOpenHelper {
	private SQLiteDatabase db;

	public DbHelper(Context context) {
		super(context, "yzyappwall.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE noreportpv (_id INTEGER PRIMARY KEY AUTOINCREMENT, statTime TEXT, total INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table, so any page views still stored are lost.
		db.execSQL("DROP TABLE IF EXISTS noreportpv");
		onCreate(db);
	}

	public void open() {
		db = getWritableDatabase();
	}

	public Cursor query(String table, String where) {
		// Returns every column of the matching rows; where is used without arguments, and a null
		// where matches all rows.
		return db.query(table, null, where, null, null, null, null);
	}

	public Cursor queryAll(String table) {
		return query(table, null);
	}

	public void execSql(String sql) {
		db.execSQL(sql);
	}

	public int delete(String table, String where) {
		return db.delete(table, where, null);
	}
}
