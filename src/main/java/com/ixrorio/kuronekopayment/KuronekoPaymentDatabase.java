/*
 * Stores two kinds of billing records in an SQLite file: error logs, each keyed by an id the
 * caller chooses and holding JSON text, and consume logs, each holding a sequence number, an item
 * id and a token. The constructor opens the writable database at once, so the helper's table
 * creation or upgrade runs there. Inserts and deletes are synchronized on the instance but queries
 * are not. The caller must close the cursors returned by queryAllLogs and queryAllTokens, and
 * close() releases the helper's connection.
 */
package com.ixrorio.kuronekopayment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

class KuronekoPaymentDatabase {
	private static final String TAG = "KuronekoPaymentDatabase";
	private static final String DATABASE_NAME = "ixrorio_kuroneko_payment.db";
	private static final int DATABASE_VERSION = 2;
	private static final String ERRORLOG_TABLE_NAME = "errorlog";
	private static final String ERRORLOG_ID_COL = "_id";
	public static final String ERRORLOG_JSONLOG_COL = "jsonLog";
	private static final String ERRORLOG_COLUMNS[] = { ERRORLOG_ID_COL,
			ERRORLOG_JSONLOG_COL };
	private static final String CONSUMELOG_TABLE_NAME = "consumelog";
	private static final String CONSUMELOG_ID_COL = "_id";
	public static final String CONSUMELOG_SEQNO_COL = "seqno";
	public static final String CONSUMELOG_ITEMID_COL = "itemid";
	public static final String CONSUMELOG_TOKEN_COL = "token";
	private static final String CONSUMELOG_COLUMNS[] = { CONSUMELOG_ID_COL,
			CONSUMELOG_SEQNO_COL, CONSUMELOG_ITEMID_COL, CONSUMELOG_TOKEN_COL };
	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public KuronekoPaymentDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/**
	 * The id becomes the INTEGER PRIMARY KEY, so reusing an existing id makes the insert fail and
	 * SQLiteDatabase.insert returns -1 instead of a row id.
	 */
	public synchronized long insertErrorLog(int id, String errJson) {
		ContentValues value = new ContentValues();
		value.put(ERRORLOG_ID_COL, id);
		value.put(ERRORLOG_JSONLOG_COL, errJson);
		return mDb.insert(ERRORLOG_TABLE_NAME, null, value);
	}

	/**
	 * _id is left out, so SQLite assigns the next rowid; seqno has no unique constraint and may
	 * repeat.
	 */
	public synchronized long insertConsumeLog(String seqno, String itemId,
			String token) {
		ContentValues value = new ContentValues();
		value.put(CONSUMELOG_SEQNO_COL, seqno);
		value.put(CONSUMELOG_ITEMID_COL, itemId);
		value.put(CONSUMELOG_TOKEN_COL, token);
		return mDb.insert(CONSUMELOG_TABLE_NAME, null, value);
	}

	public Cursor queryAllLogs() {
		return mDb.query(ERRORLOG_TABLE_NAME, ERRORLOG_COLUMNS, null, null,
				null, null, null);
	}

	public Cursor queryAllTokens() {
		return mDb.query(CONSUMELOG_TABLE_NAME, CONSUMELOG_COLUMNS, null, null,
				null, null, null);
	}

	/**
	 * Returns the token of the first row matching seqno, or null when no row matches; if seqnos
	 * repeat, the query does not fix which row comes first.
	 */
	public String queryToken(String seqno) {
		String selection = CONSUMELOG_SEQNO_COL + " = ?";
		String selectionArgs[] = { seqno };
		Cursor c = mDb.query(CONSUMELOG_TABLE_NAME, CONSUMELOG_COLUMNS,
				selection, selectionArgs, null, null, null);
		String token = null;

		if (c.moveToFirst()) {
			token = c.getString(c.getColumnIndex(CONSUMELOG_TOKEN_COL));
		}
		c.close();

		return token;
	}

	/**
	 * Probes the consumelog table, and if the query throws SQLiteException, runs the upgrade path,
	 * which drops and recreates both tables and so discards any stored error logs as well.
	 */
	public void checkUpgradeConsumeLogTbl() {
		try {
			Cursor c = queryAllTokens();
			if (c != null) {
				c.close();
				return;
			}
		} catch (SQLiteException e) {
			mDatabaseHelper.onUpgrade(mDb, 1, 2);
		}
	}

	public synchronized boolean deleteAllLog() {
		return mDb.delete(ERRORLOG_TABLE_NAME, null, null) > 0;
	}

	/**
	 * Returns true only when at least one row with that id was removed.
	 */
	public synchronized boolean deleteLog(int id) {
		String whereClause = ERRORLOG_ID_COL + " = ?";
		return mDb.delete(ERRORLOG_TABLE_NAME, whereClause,
				new String[] { String.valueOf(id) }) > 0;
	}

	public synchronized boolean delAllConsumeLog() {
		return mDb.delete(CONSUMELOG_TABLE_NAME, null, null) > 0;
	}

	public synchronized boolean delConsumeLog(String seqno) {
		String selection = CONSUMELOG_SEQNO_COL + " = ?";
		return mDb.delete(CONSUMELOG_TABLE_NAME, selection, new String[] { seqno }) > 0;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// A direct call with oldVersion 1, as in checkUpgradeConsumeLogTbl, passes this check;
			// a call with oldVersion 2 does nothing.
			if (oldVersion != DATABASE_VERSION) {
				KPayLog.w(TAG, "Database upgrade from old: " + oldVersion + " to: "
						+ newVersion);
				db.execSQL("DROP TABLE IF EXISTS " + ERRORLOG_TABLE_NAME);
				db.execSQL("DROP TABLE IF EXISTS " + CONSUMELOG_TABLE_NAME);
				createTables(db);
			}
		}

		/**
		 * Uses plain CREATE TABLE without IF NOT EXISTS, so it runs only on a fresh database or
		 * right after both tables are dropped.
		 */
		private void createTables(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + ERRORLOG_TABLE_NAME + "("
					+ ERRORLOG_ID_COL + " INTEGER PRIMARY KEY, "
					+ ERRORLOG_JSONLOG_COL + " TEXT)");
			db.execSQL("CREATE TABLE " + CONSUMELOG_TABLE_NAME + "("
					+ CONSUMELOG_ID_COL + " INTEGER PRIMARY KEY, "
					+ CONSUMELOG_SEQNO_COL + " TEXT, " + CONSUMELOG_ITEMID_COL
					+ " TEXT, " + CONSUMELOG_TOKEN_COL + " TEXT)");
		}
	}
}
