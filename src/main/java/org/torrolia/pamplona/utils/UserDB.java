/*
 * Keeps the user profile as a single row with ID 1 in an SQLite table named User. onCreate builds
 * the table, and onUpgrade drops and rebuilds it, so any schema version change discards the stored
 * profile. insertUser adds that row, updateUser rewrites it and getUser reads it back; each opens
 * the database and closes it before returning.
 */
package org.torrolia.pamplona.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.torrolia.pamplona.domain.User;

public class UserDB extends SQLiteOpenHelper {

	/**
	 * Column order matters: getUser reads by index under SELECT *, from 1 for NAME through 8 for
	 * BIRTH.
	 */
	String sqlCreate = "CREATE TABLE User ( ID INTEGER , NAME TEXT, SURNAME TEXT, PICTURE TEXT, CITY TEXT, REGION TEXT, COUNTRY TEXT, GENDER TEXT, BIRTH TEXT)";

	public UserDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior,
			int versionNueva) {

		db.execSQL("DROP TABLE IF EXISTS User");
		db.execSQL(sqlCreate);

	}

	public User getUser() {

		SQLiteDatabase db = this.getWritableDatabase();

		// The row must have been inserted first; on an empty table the cursor has no row and the
		// reads below fail.
		Cursor c = db.rawQuery(" SELECT * FROM User WHERE ID=1 ", null);

		c.moveToFirst();

		User nUser = new User(1, c.getString(1), c.getString(2),
				c.getString(3), c.getString(4), c.getString(5), c.getString(6),
				c.getString(7), c.getString(8));

		c.close();
		db.close();
		return nUser;

	}

	/**
	 * Writes the row with the literal ID 1 that getUser and updateUser target; the ID column has
	 * no unique constraint, so a repeat call adds another row with that ID.
	 */
	public void insertUser(int id, String name, String surname, String imgPath,
			String city, String region, String country, String gender,
			String birthday) {

		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			// values are bound as parameters; a null is stored as NULL
			db.execSQL("INSERT INTO User (ID, NAME, SURNAME, PICTURE, CITY, REGION, COUNTRY, GENDER, BIRTH) VALUES "
					+ "(1, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { name, surname, imgPath, city, region, country,
							gender, birthday });

			db.close();
		}
	}

	/**
	 * Changes nothing when no row with ID 1 exists yet.
	 */
	public void updateUser(String name, String surname, String imgPath,
			String city, String region, String country, String gender,
			String birthday) {

		SQLiteDatabase db = this.getWritableDatabase();

		if (db != null) {

			// values are bound as parameters; a null is stored as NULL
			db.execSQL("UPDATE User SET NAME=?, SURNAME=?, PICTURE=?, CITY=?"
					+ ", REGION=?,COUNTRY= ?,GENDER=?,BIRTH=?"
					+ " WHERE ID=" + 1 + " ",
					new Object[] { name, surname, imgPath, city, region, country,
							gender, birthday });
			db.close();

		}
	}

}
