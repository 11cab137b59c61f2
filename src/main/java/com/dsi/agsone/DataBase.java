/*
 * Keeps one saved login in a local SQLite file through SQLiteOpenHelper. SetAutoLogIn clears the
 * single table and inserts a row holding the user name, the flag, and the password only when
 * auto-login is on. GetAutoLogIn reads the row back, returns the flag and copies the user name and
 * password into the Username and Password fields. Those fields therefore hold values only after
 * GetAutoLogIn has found at least one row.
 */
package com.dsi.agsone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {

	public DataBase(Context context) {
		// Schema version 1, with a null factory so the default cursor is used.
		super(context, dbName, null, 1);
	}

	static final String dbName = "miAudit.db";

	static final String tMain = "tMain";
	static final String fAutoLogIn = "fAutoLogIn";
	static final String fUserName = "fUserName";
	static final String fPassword = "fPassword";
	
	String Username,Password;

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS makes a repeated create harmless. SQLite accepts STRING as a declared
		// column type.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + tMain + " (" + fAutoLogIn
				+ " INTEGER " + " ," + fUserName + " STRING " + " ,"
				+ fPassword + " STRING " + " )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public boolean GetAutoLogIn() {

		Cursor cur = getReadableDatabase().rawQuery(
				"SELECT * FROM " + tMain, null);

		// With an empty table, the method returns false and leaves Username and Password as they
		// were.
		if (cur.getCount() == 0) {
			cur.close();
			return false;
		}

		int AutoLogIn = 0;

		// The last stored row wins
		cur.moveToFirst();
		do {

			AutoLogIn = cur.getInt(cur.getColumnIndex(fAutoLogIn));
			Username = cur.getString(cur.getColumnIndex(fUserName));
			Password = cur.getString(cur.getColumnIndex(fPassword));

		} while (cur.moveToNext());

		cur.close();

		// Any nonzero stored value counts as auto-login enabled.
		if (AutoLogIn != 0)
			return true;

		return false;
	}

	public void SetAutoLogIn(String UserName, String Password, boolean bAutoLogIn) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();

		// Deleting every row first keeps the table at a single row, so GetAutoLogIn's loop sees
		// only this one.
		db.delete(tMain, null, null);

		cv.put(fUserName, UserName);
		// The password is kept only for auto-login, which sends it again.
		cv.put(fPassword, bAutoLogIn ? Password : "");
		// The boolean is stored by SQLite as 1 or 0, which GetAutoLogIn reads back with getInt.
		cv.put(fAutoLogIn, bAutoLogIn);

		try {
			db.insertOrThrow(tMain, null, cv);

		} catch (SQLException e) {
			// An insert failure is only printed, and the delete above has already removed the
			// previous row.
			e.printStackTrace();
		}

	}

}
