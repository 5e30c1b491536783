/*
 * Opens a version-1 database and, when it is first created, makes two tables. The first holds list
 * payloads per mode, with an autoincrement id. The second holds package names with a time; it has
 * no key, so the same package may appear more than once. Other classes open it, query it and close
 * it themselves.
 */
package jp.co.galvetia.appc.sdk.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * appC's cache of CPI lists (appc_regist_xml) and of CPI registrations (appc_regist_cpi).
 * nowtime is in milliseconds.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "appc.db";
	private static final int DB_VERSION = 1;

	public MySQLiteOpenHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table appc_regist_xml (id integer primary key autoincrement, mode text, nowtime integer, data text)");
		// The package table has no primary key, so deletes by package remove every row with that
		// name.
		db.execSQL("create table appc_regist_cpi (package text, nowtime integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
