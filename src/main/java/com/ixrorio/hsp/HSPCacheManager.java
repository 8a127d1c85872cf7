/*
 * Empties every table in the SDK's private "hsp_cache.db" database but keeps the tables
 * themselves. The database is opened, or created, for this call and closed in all cases.
 */
package com.ixrorio.hsp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixrorio.hsp.ui.ResourceUtil;
import com.ixrorio.hsp.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's cache database, emptied when the member changes.
 */
public final class HSPCacheManager {
	private static final String TAG = "HSPCacheManager";
	private static final String DB_NAME = "hsp_cache.db";

	public static void truncateAllTables() {
		SQLiteDatabase db = ResourceUtil.getContext().openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		try {
			List<String> tables = new ArrayList<String>();
			// Names starting with sqlite_ are SQLite's own tables and android_metadata is the one
			// Android adds, so neither is touched.
			Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
			// The names are all read and the cursor closed before any delete runs.
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
			cursor.close();
			for (String table : tables) {
				// Names are quoted so a table named with a keyword or a space still works; a null
				// where clause deletes every row.
				db.delete("\"" + table + "\"", null, null);
			}
			Log.d(TAG, "truncateAllTables: " + tables);
		} finally {
			db.close();
		}
	}
}
