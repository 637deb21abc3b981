/*
 * Opens the database "fakecall" at version 1, which holds one favorites table. The inner
 * SQLiteFavorities builds that table in onCreate on first open and does all reads and writes. Each
 * of its methods gets a database from this helper, does one operation and closes it. onUpgrade
 * defines no steps.
 */
package ru.garrelio.fakecall.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLiteManager extends SQLiteOpenHelper
{
	private static final String DB_NAME = "fakecall";
	private static final int DB_VERSION = 1;
	
	/**
	 * The table helper gets this manager so it can obtain readable or writable databases on
	 * demand.
	 */
	private SQLiteFavorities favorities = new SQLiteFavorities(this);

	public SQLiteFavorities getFavorities()
	{
		return favorities;
	}

	public SQLiteManager(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		favorities.create(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}
	
	public class SQLiteFavorities
	{
		private static final String TBL_NAME = "favorities";
		private static final String COL_ID = "_id";
		private static final String COL_TITLE = "title";
		private static final String COL_TYPE = "type";
		private static final String COL_DATA = "data";
		private static final String COL_IN_RES = "in_res";
		
		private SQLiteManager sqlite;
		
		public SQLiteFavorities(SQLiteManager sqlite)
		{
			this.sqlite = sqlite;
		}

		public void create(SQLiteDatabase db)
		{
			// Rows are keyed by data. Inserting a row whose data matches an existing one deletes
			// the old row and inserts the new one with a fresh _id, so the title, type and in_res
			// values are updated.
			db.execSQL(
				String.format(
					"CREATE TABLE %s (" + 
						"%s INTEGER PRIMARY KEY AUTOINCREMENT, " + 
						"%s TEXT NOT NULL, " + 
						"%s TEXT, " + 
						"%s TEXT NOT NULL, " + 
						"%s INTEGER NOT NULL, " + 
						"UNIQUE (%s) ON CONFLICT REPLACE" + 
					")", 
					TBL_NAME, COL_ID, COL_TITLE, COL_TYPE, COL_DATA, COL_IN_RES, COL_DATA
				)
			);
		}
		
		/**
		 * inRes is stored as the integer 1 or 0, because the column is INTEGER NOT NULL. title and
		 * data must be non-null.
		 */
		public void insert(String title, String type, String data, boolean inRes)
		{
			SQLiteDatabase db = sqlite.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COL_TITLE, title);
			cv.put(COL_TYPE, type);
			cv.put(COL_DATA, data);
			cv.put(COL_IN_RES, (inRes ? 1 : 0));
			db.insert(TBL_NAME, null, cv);
			db.close();
		}
		
		/**
		 * Because data is unique, this removes at most one row.
		 */
		public void delete(String data)
		{
			SQLiteDatabase db = sqlite.getWritableDatabase();
			db.delete(TBL_NAME, String.format("%s=?", COL_DATA), new String[] { data });
			db.close();			
		}
		
		/**
		 * Returns every row as a map keyed by column name, with in_res read back as the string "1"
		 * or "0". An empty table gives an empty list. No ORDER BY is given, so row order is
		 * whatever SQLite returns.
		 */
		public List<Map<String, String>> get()
		{
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			SQLiteDatabase db = sqlite.getReadableDatabase();
			Cursor c = db.query(TBL_NAME, new String[] {COL_TITLE, COL_TYPE, COL_DATA, COL_IN_RES}, null, null, null, null, null);
			if (c.moveToFirst())
			{
				do
				{
					Map<String, String> map = new HashMap<String, String>();
					map.put(COL_TITLE, c.getString(0));
					map.put(COL_TYPE, c.getString(1));
					map.put(COL_DATA, c.getString(2));
					map.put(COL_IN_RES, c.getString(3));
					list.add(map);
				}
				while (c.moveToNext());
			}
			if (c != null && !c.isClosed()) c.close();
			db.close();
			return list;
		}
	}
}
