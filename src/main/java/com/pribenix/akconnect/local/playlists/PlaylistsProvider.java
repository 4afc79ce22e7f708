/*
 * Serves a SQLite database of playlists and their member tracks under a single content authority,
 * with the paths "playlists" and "members" mapped to tables of the same names. onCreate opens the
 * database through the nested helper, which creates both tables or migrates an older schema. Each
 * CRUD method first resolves the URI with getTableName and does nothing when that returns null.
 * Successful writes notify observers of the URI, and query cursors register on that URI so they
 * learn of later changes. Operations always act on a whole table, filtered by the caller's
 * selection, because no row-id URIs are matched.
 */
package com.pribenix.akconnect.local.playlists;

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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PlaylistsProvider extends ContentProvider {

    /**
     * Stays null if opening fails in onCreate. getTableName then returns null, so every operation
     * returns null or 0.
     */
    private SQLiteDatabase database = null;

    /**
     * Match code 1 selects the playlists table and 2 the members table in getTableName. Any other
     * URI gives NO_MATCH.
     */
    private static final UriMatcher URI_MATCHER;
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.pribenix.akconnect.playlists.provider", PlaylistsTable.getTableName(), 1);
        URI_MATCHER.addURI("com.pribenix.akconnect.playlists.provider", MembersTable.getTableName(), 2);
    }

    /**
     * The table name doubles as the URI path registered in URI_MATCHER, so a change here needs the
     * matching change in getContentUri.
     */
    static final class PlaylistsTable {
        static String getTableName() {
            return "playlists";
        }
        static Uri getContentUri() {
            return Uri.parse("content://com.pribenix.akconnect.playlists.provider/playlists");
        }
    }

    static final class MembersTable {
        static String getTableName() {
            return "members";
        }
        static Uri getContentUri() {
            return Uri.parse("content://com.pribenix.akconnect.playlists.provider/members");
        }
    }

    /**
     * Schema version 4. When an existing file has a lower version, onUpgrade brings it up to date.
     */
    public static class PlaylistsDatabaseHelper extends SQLiteOpenHelper {
        public PlaylistsDatabaseHelper(Context context) {
            super(context, "Playlist.db", null, 4);
        }

        private final String playlistsTableSql = "CREATE TABLE " + PlaylistsTable.getTableName() + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "name TEXT NOT NULL, date_added TEXT, date_modified TEXT );";
        /**
         * A members row refers to its playlist through playlist_id, with no foreign key declared.
         * The item and album art URIs are stored both whole and split into scheme, port, path and
         * fragment, and kind and play_order are required.
         */
        private final String membersTableSql = "CREATE TABLE " + MembersTable.getTableName() + " ( _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "playlist_id INTEGER NOT NULL, object_id TEXT NOT NULL, parent_id TEXT, title TEXT, _class TEXT, " +
                "device_id TEXT, device_type TEXT, item_uri TEXT, item_uri_scheme TEXT, item_uri_port INTEGER, item_uri_path TEXT, item_uri_fragment TEXT, " +
                "file_size INTEGER, protocol_info TEXT, mime_type TEXT, description TEXT, file_path TEXT, " +
                "genre TEXT, artist TEXT, album TEXT, albumart_uri TEXT, albumart_uri_scheme TEXT, albumart_uri_port INTEGER, albumart_uri_path TEXT, albumart_uri_fragment TEXT, " +
                "albumart_path TEXT, composer TEXT, track INTEGER, _date TEXT, duration INTEGER, " +
                "bitdepth INTEGER, samplerate INTEGER, kind INTEGER NOT NULL, play_order INTEGER NOT NULL );";

        /**
         * Runs only for a new file and builds the version-4 layout directly, so onUpgrade never
         * runs for it.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(playlistsTableSql);
            db.execSQL(membersTableSql);
        }

        /**
         * The blocks add to each other rather than excluding each other. A version-1 database runs
         * all three in order, while a version-3 one gets only device_type. Added columns are
         * nullable, so existing rows stay valid. A future version needs both a new block here and
         * the column in membersTableSql.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Add item_uri_* columns
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN item_uri_scheme TEXT");
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN item_uri_port INTEGER");
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN item_uri_path TEXT");
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN item_uri_fragment TEXT");
            }

            // Add albumart_uri_* columns
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN albumart_uri_scheme TEXT");
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN albumart_uri_port INTEGER");
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN albumart_uri_path TEXT");
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN albumart_uri_fragment TEXT");
            }

            // Add device_type column
            if (oldVersion < 4) {
                db.execSQL("ALTER TABLE " + MembersTable.getTableName() + " ADD COLUMN device_type TEXT");
            }
        }
    }

    /**
     * A SQLiteException is only logged. Returning false then reports that the provider could not
     * start.
     */
    @Override
    public boolean onCreate() {
        PlaylistsDatabaseHelper helper = new PlaylistsDatabaseHelper(getContext());
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return database != null;
    }

    /**
     * Returns no MIME type for any URI.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Returns null when the database is not open or the URI does not match, and callers treat that
     * as "do nothing".
     */
    private String getTableName(@NonNull Uri uri) {
        String tableName = null;
        if (database != null) {
            switch (URI_MATCHER.match(uri)) {
                case 1:
                    tableName = PlaylistsTable.getTableName();
                    break;
                case 2:
                    tableName = MembersTable.getTableName();
                    break;
            }
        }
        return tableName;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        Uri result = null;
        String tableName = getTableName(uri);
        if (tableName != null) {
            long rowId = database.insert(tableName, null, values);
            if (rowId != -1) {
                result = uri;
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }
        return result;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] valuesList) {
        int inserted = 0;
        String tableName = getTableName(uri);
        if (tableName != null) {
            database.beginTransaction();
            try {
                for (ContentValues values : valuesList) {
                    long rowId = database.insertOrThrow(tableName, null, values);
                    if (rowId != -1) {
                        inserted++;
                    }
                }
                database.setTransactionSuccessful();
                if (inserted > 0 && getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                inserted = 0;
            } finally {
                database.endTransaction();
            }
        }
        return inserted;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        String tableName = getTableName(uri);
        if (tableName != null) {
            SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
            queryBuilder.setTables(tableName);
            cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
            if (cursor != null && getContext() != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updated = 0;
        String tableName = getTableName(uri);
        if (tableName != null) {
            updated = database.update(tableName, values, selection, selectionArgs);
            // Notifies only when at least one row changed, so an update that matches no rows stays
            // silent.
            if (updated > 0 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return updated;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int deleted = 0;
        String tableName = getTableName(uri);
        if (tableName != null) {
            // Per SQLiteDatabase.delete, a null selection removes every row in the table.
            deleted = database.delete(tableName, selection, selectionArgs);
            if (deleted > 0 && getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
        return deleted;
    }

}
