/*
 * Keeps a SQLite cache of browsed content entries and devices and exposes it through a
 * ContentProvider, with the contents and devices URIs mapped to tables of the same names. onCreate
 * opens a writable database through the inner helper. When that fails, the data methods return 0
 * or null without touching storage. Each successful change calls notifyChange for its URI, and
 * query registers its cursor on that URI, so observers of a query hear of later changes. The
 * helper creates both tables and, on any version change, drops and recreates them, so every cached
 * row is discarded.
 */
package com.pribenix.upnp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class BrowseCache extends ContentProvider {

	/**
	 * Stays null if opening failed in onCreate; every data method checks it before any SQL.
	 */
	private SQLiteDatabase database = null;
	public static final Uri contentsUri = Uri.parse("content://com.pribenix.akconnectservice.browse.provider/contents");
	public static final Uri devicesUri = Uri.parse("content://com.pribenix.akconnectservice.browse.provider/devices");
	private static final UriMatcher uriMatcher;
	private static final int CONTENTS = 1;
	private static final int DEVICES = 2;
	
	static {
		// Only these two exact paths match; any other URI gives NO_MATCH, leaving the table null
		// so the call does nothing.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.pribenix.akconnectservice.browse.provider", "contents", CONTENTS);
		uriMatcher.addURI("com.pribenix.akconnectservice.browse.provider", "devices", DEVICES);
	}
	
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int insertCount = 0;

		if (database == null) { 
			return insertCount;
		}
		
		// Only the contents URI supports bulk insert; the devices URI and unmatched URIs return 0
		// without touching the database.
		switch (uriMatcher.match(uri)) {
		case CONTENTS:
			database.beginTransaction();
			try {
				// insertOrThrow turns a failed row into an exception that skips
				// setTransactionSuccessful, so the batch is committed whole or not at all.
				for (ContentValues value : values) {
					long id = database.insertOrThrow("contents", null, value);
					if (id >= 0) {
						insertCount++;
					}
				}
				database.setTransactionSuccessful();

				getContext().getContentResolver().notifyChange(uri, null);
			} catch (SQLException e) {
				e.printStackTrace();
				// the transaction is rolled back, so nothing was inserted
				insertCount = 0;
			} finally {
				// endTransaction commits only when setTransactionSuccessful was reached; otherwise
				// it rolls back every row of the batch.
				database.endTransaction();
			}
			break;

		case DEVICES:
			break;
		}
		
		return insertCount;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int deleteCount = 0;
		if (database == null) {
			return deleteCount;
		}
		
		String table = null;
		switch (uriMatcher.match(uri)) {
		case CONTENTS:
			table = "contents";
			break;
		case DEVICES:
			table = "devices";
			break;
		}
		
		if (table != null) {
			// A null selection deletes every row of the table; observers are notified only when at
			// least one row went away.
			deleteCount = database.delete(table, selection, selectionArgs);
			
			if (deleteCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		return deleteCount;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (database == null) {
			return null;
		}
		
		String table = null;
		switch (uriMatcher.match(uri)) {
		case CONTENTS:
			table = "contents";
			break;
		case DEVICES:
			table = "devices";
			break;
		}
		
		if (table != null) { 
			// insert reports failure by returning -1 rather than throwing, so a failed row simply
			// sends no notification.
			long id = database.insert(table, null, values);
			if (id >= 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		
		// Returns the caller's URI unchanged whatever the insert result; no row id is appended.
		return uri;
	}

	@Override
	public boolean onCreate() {
		BrowseDatabaseHelper helper = new BrowseDatabaseHelper(getContext());
		try {
			database = helper.getWritableDatabase();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		// Returning false tells the platform the provider could not start.
		return (database != null) ? true : false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		if (database == null) {
			return null;
		}
		
		Cursor cursor = null;
		String table = null;
		
		switch (uriMatcher.match(uri)) {
		case CONTENTS:
			table = "contents";
			break;
		case DEVICES:
			table = "devices";
			break;
		}
		
		if (table != null) {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(table);
			
			// No grouping or having clause, so rows come back as filtered and sorted by the
			// caller.
			cursor = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
			if (cursor != null) {
				// Ties the cursor to this URI, so the notifyChange from insert, update or delete
				// on the same URI reaches its observers.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int updateCount = 0;
		if (database == null) {
			return updateCount;
		}
		
		String table = null;
		switch (uriMatcher.match(uri)) {
		case CONTENTS:
			table = "contents";
			break;
		case DEVICES:
			table = "devices";
			break;
		}
		
		if (table != null) {
			// The count is the number of rows changed; 0 sends no notification.
			updateCount = database.update(table, values, selection, selectionArgs);
			if (updateCount > 0) {
				getContext().getContentResolver().notifyChange(uri, null);
			}
		}
		
		return updateCount;
	}

	public class BrowseDatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Each trailing number is the column's position in the table, e.g. _id at 0 and title at
		 * 4.
		 */
		private final String createContentsSql = 
				"CREATE TABLE contents ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
				"udn TEXT NOT NULL, " + // 1
				"object_id TEXT NOT NULL, " + // 2
				"parent_id TEXT NOT NULL, " + // 3
				"title TEXT, " + // 4
				"creator TEXT, " + // 5
				"album TEXT, " + // 6
				"artist TEXT, " + // 7
				"genre TEXT, " + // 8
				"child_count INTEGER, " + // 9
				"item_uri TEXT, " + // 10
				"alumbumart_uri TEXT, " + // 11
				"track INTEGER, " + // 12
				"duration INTEGER, " + // 13
				"file_size INTEGER, " + // 14
				"bitdepth INTEGER, " + // 15
				"samplerate INTEGER, " + // 16
				"protocol_info TEXT, " + // 17
				"_date TEXT, " + // 18
				"description TEXT, " + // 19
				"object_type INTEGER NOT NULL, " + // 20
				"object_index INTEGER NOT NULL, " + // 21
				"_class TEXT);";
		
		/**
		 * device_system_update_id falls back to 0 when an insert leaves it out.
		 */
		private final String createDevicesSql = 
				"CREATE TABLE devices ( device_id INTEGER PRIMARY KEY AUTOINCREMENT, " + // 0
				"device_udn TEXT NOT NULL, " + // 1
				"device_host TEXT, " + // 2
				"device_system_update_id INTEGER DEFAULT 0, " + // 3
				"device_last_update TEXT);";

		private final String dropContentsSql = "DROP TABLE contents";
		private final String dropDevicesSql = "DROP TABLE devices";
		
		public BrowseDatabaseHelper(Context context) {
			// Schema version 3; opening a file stored under a lower version runs onUpgrade before
			// the database is returned.
			super(context, "browse.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createContentsSql);
			db.execSQL(createDevicesSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Ignores oldVersion and rebuilds both tables from the create statements, so the
			// schema always matches this class after an upgrade.
			db.execSQL(dropContentsSql);
			db.execSQL(dropDevicesSql);
			db.execSQL(createContentsSql);
			db.execSQL(createDevicesSql);
		}
		
	}
}
