/*
 * Serves a content authority from an in-memory SQLite database so that tests can stand it in place
 * of the media or contacts provider. register creates the provider, attaches it to the given
 * authority and makes one table per definition. query and insert then map the uri's first path
 * segment to a table. delete, update and getType do nothing.
 */
package ru.garrelio.fakecall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * A system content provider (contacts, media) for tests, over an in-memory database: a uri's first
 * path segment names the table and a numeric second segment the row's _id.
 */
public class SqlProvider extends ContentProvider {
	SQLiteDatabase db;

	/**
	 * Each entry of tables is a name followed by its column list, appended to "CREATE TABLE". For
	 * example, "internal (_id INTEGER PRIMARY KEY, _display_name TEXT, _data TEXT)" creates the
	 * table internal.
	 */
	static SqlProvider register(String authority, String... tables) {
		ProviderInfo info = new ProviderInfo();
		info.authority = authority;
		SqlProvider provider = Robolectric.buildContentProvider(SqlProvider.class).create(info).get();
		for (String table : tables) provider.db.execSQL("CREATE TABLE " + table);
		return provider;
	}

	@Override
	public boolean onCreate() {
		// create(null) opens a database that lives only in memory, so every provider starts empty
		// and its data vanishes with it.
		db = SQLiteDatabase.create(null);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.size() > 1 && TextUtils.isDigitsOnly(path.get(1))) {
			selection = "_id=?";
			selectionArgs = new String[] { path.get(1) };
		}
		return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id is appended to the uri, for example …/audio/media/1.
		// SQLiteDatabase.insert returns -1 on failure, which gives …/-1.
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Delete and update report 0 rows and leave the tables untouched.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
