/*
 * Keeps user playlists and their member items in a local SQLite store, reached mostly through the
 * content resolver's playlist and member tables and once through a directly opened writable
 * database. A playlist row has an _id, a name that create and rename refuse to duplicate, and
 * epoch-second timestamps, while each member row points at its playlist through playlist_id and
 * carries a play_order that sets its place in the sequence. Adding items appends them after the
 * highest stored play_order, and reading them back rebuilds PlaylistItem objects, rewrites their
 * stored URIs against the current address of a matching server from AkConnectManager, and marks
 * which ones are playable. The data methods are static synchronized and so run one at a time on
 * the class lock, while the two Async methods hand addItems or updatePlayOrder to a CallableTask.
 * A SQLException is printed and turned into null, false or an empty result rather than thrown.
 */
package com.pribenix.akconnect.local.playlists;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.task.CallableTask;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

public class PlaylistManager {

    private static final String TAG = LogUtil.getTag(PlaylistManager.class);

    /**
     * Created lazily by getDatabase from the first Context passed in, then reused for every later
     * call.
     */
    private static PlaylistsProvider.PlaylistsDatabaseHelper dbHelper = null;

    /**
     * Builds the helper on first use and returns its writable database; createPlaylist is the only
     * caller, and it uses the database to run a compiled INSERT directly instead of going through
     * the content resolver.
     */
    private static SQLiteDatabase getDatabase(Context context) {
        if (dbHelper == null) {
            dbHelper = new PlaylistsProvider.PlaylistsDatabaseHelper(context);
        }

        return dbHelper.getWritableDatabase();
    }

    /**
     * Looks up a playlist by exact name through the content resolver, binding the name as a
     * selection argument so quotes in it need no escaping here. It returns null for a null or
     * empty name, a null cursor, no matching row or a SQLException. createPlaylist and
     * renamePlaylist call it to reject duplicate names, and createPlaylist calls it again to read
     * back the row it has just inserted.
     */
    @Nullable
    private synchronized static LocalPlaylist findPlaylistByName(@NonNull Context context, String playlistName) {
        if (playlistName == null || playlistName.length() <= 0) {
            return null;
        }

        LocalPlaylist findPlaylist = null;

        Uri playlistContentUri = PlaylistsProvider.PlaylistsTable.getContentUri();

        String selection = String.format(Locale.US, "%s=?", "name");
        String[] selectionArgs = new String[1];
        selectionArgs[0] = playlistName;

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    playlistContentUri,
                    null,
                    selection,
                    selectionArgs,
                    null
            );

            if (cursor != null) {
                // No sort order is given, so when several rows share the name, the first row the
                // provider returns is the one used.
                if (cursor.moveToFirst()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String dateAdded = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
                    String dateModified = cursor.getString(cursor.getColumnIndexOrThrow("date_modified"));

                    findPlaylist = new LocalPlaylist(id, playlistName, dateAdded, dateModified);
                }
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return findPlaylist;
    }

    /**
     * Returns the new playlist as read back from the table, or null when the name is empty, a
     * playlist of that name already exists, executeInsert reports -1, or SQL fails. The duplicate
     * check and the insert both run under the class lock, so two callers holding the lock in turn
     * cannot both pass the check for the same name.
     */
    @Nullable
    public synchronized static MediaContainer createPlaylist(@NonNull Context context, @NonNull String playlistName) {
        if (playlistName.length() <= 0) {
            return null;
        }

        LocalPlaylist createdPlaylist = null;

        // Whole seconds since the epoch, with the milliseconds truncated; for example 5,250 ms
        // gives 5. The same value is bound to both date_added and date_modified.
        Long nowDate = System.currentTimeMillis() / 1000;

        LocalPlaylist findPlaylist = PlaylistManager.findPlaylistByName(context, playlistName);
        if (findPlaylist != null) {
            return null;
        }

        try {
            SQLiteDatabase database = PlaylistManager.getDatabase(context);

            // The name goes into the SQL text as a quoted literal, so each single quote is doubled
            // first: the name Bob's Mix is written as 'Bob''s Mix'. The two dates are bound to the
            // ? placeholders below.
            SQLiteStatement statement = database.compileStatement(
                    String.format(Locale.US,
                            "INSERT INTO %s (%s, %s, %s) VALUES ('%s', ?, ?)",
                            PlaylistsProvider.PlaylistsTable.getTableName(),
                            "name",
                            "date_added",
                            "date_modified",
                            playlistName.replace("'", "''")
                    )
            );

            statement.bindString(1, nowDate.toString());
            statement.bindString(2, nowDate.toString());

            long playlistId = statement.executeInsert();
            // executeInsert returns the new rowid, or -1 if no row was written. On success the row
            // is read back by name so that the returned LocalPlaylist carries its _id and dates
            // exactly as stored.
            if (playlistId != -1) {
                createdPlaylist = PlaylistManager.findPlaylistByName(context, playlistName);
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        return createdPlaylist;
    }

    /**
     * Returns false without writing when the playlist or the new name is missing, or when any
     * playlist already has newName. That includes the selected one itself, so renaming a playlist
     * to its current name also returns false. Otherwise it updates name and date_modified and
     * returns true only when the update reports at least one changed row.
     */
    public synchronized static boolean renamePlaylist(@NonNull Context context, ContentObject selectedPlaylist, String newName) {
        if (selectedPlaylist == null
                || newName == null
                || newName.isEmpty()
                || PlaylistManager.findPlaylistByName(context, newName) != null) {
            return false;
        }

        boolean renamed = false;

        Uri uri = PlaylistsProvider.PlaylistsTable.getContentUri();
        // getObjectId must hold the numeric playlist row id, because it is placed unquoted into
        // the selection: an object id of 12 gives _id=12.
        String selection = String.format(Locale.US, "%s=%s", "_id", selectedPlaylist.getObjectId());
        ContentValues values = new ContentValues();
        values.put("name", newName);
        // The new date_modified uses the same whole-second format as createPlaylist.
        values.put("date_modified", Long.valueOf(System.currentTimeMillis() / 1000).toString());

        try {
            if (context.getContentResolver().update(uri, values, selection, null) > 0) {
                renamed = true;
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        return renamed;
    }

    /**
     * Deletes the given playlists and their member rows by building two IN lists from the same
     * object ids, skipping null or empty ids. For ids 3 and 7 the selections are _id IN (3,7) and
     * playlist_id IN (3,7). It returns true for any non-empty list, whatever the deletes actually
     * did.
     */
    public synchronized static boolean deletePlaylists(@NonNull Context context, @NonNull List<ContentObject> selectedPlaylists) {
        if (selectedPlaylists.isEmpty()) {
            return false;
        }

        Uri playlistUri = PlaylistsProvider.PlaylistsTable.getContentUri();
        Uri membersUri = PlaylistsProvider.MembersTable.getContentUri();

        StringBuilder playlistBuilder = new StringBuilder();
        playlistBuilder.append("_id");
        playlistBuilder.append(" IN (");

        StringBuilder memberBuilder = new StringBuilder();
        memberBuilder.append("playlist_id");
        memberBuilder.append(" IN (");

        ContentObject nextPlaylist;
        String playlistId;

        for (int i = 0; i < selectedPlaylists.size(); i++) {
            nextPlaylist = selectedPlaylists.get(i);
            playlistId = nextPlaylist.getObjectId();

            if (playlistId != null && !playlistId.isEmpty()) {
                if (i > 0) {
                    playlistBuilder.append(",");
                    memberBuilder.append(",");
                }

                playlistBuilder.append(playlistId);
                memberBuilder.append(playlistId);
            }
        }

        playlistBuilder.append(")");
        memberBuilder.append(")");

        // Playlist rows are deleted first and member rows second, in two separate resolver calls
        // with no shared transaction. Each call has its own catch, so a failure in the first still
        // lets the second run.
        try {
            context.getContentResolver().delete(playlistUri, playlistBuilder.toString(), null);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        try {
            context.getContentResolver().delete(membersUri, memberBuilder.toString(), null);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        return true;
    }

    /**
     * Add/append media items to playlist by id
     */
    public synchronized static boolean addItems(@NonNull Context context, String databasePlaylistId, @NonNull List<MediaItem> mediaItems) {
        // An empty list returns false without touching the database. Otherwise the result tells
        // whether bulkInsert wrote the rows.
        if (mediaItems.isEmpty()) {
            return false;
        }

        // Stays 0 only when the MAX query gives no row or throws; otherwise the first new item
        // gets one more than the highest stored play_order.
        long nextPlayOrderId = 0L;

        Uri memberUri = PlaylistsProvider.MembersTable.getContentUri();

        String[] maxPlayOrderIdProjection = new String[1];
        maxPlayOrderIdProjection[0] = String.format(Locale.US, "MAX(%s)", "play_order");

        // The playlist id is placed unquoted into the selection, for example playlist_id=5, so it
        // must be the numeric playlist row id.
        String maxPlayOrderIdSelection = String.format(Locale.US, "%s=%s", "playlist_id", databasePlaylistId);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    memberUri,
                    maxPlayOrderIdProjection,
                    maxPlayOrderIdSelection,
                    null,
                    null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // MAX without GROUP BY yields a single row. For example, if the stored
                    // play_order values are 2, 3 and 4, the maximum is 4, so three new items
                    // receive 5, 6 and 7 in list order.
                    nextPlayOrderId = (long) 1 + cursor.getLong(0);
                }
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        List<ContentValues> repository = new ArrayList<>();

        // Each MediaItem becomes one ContentValues row, and the list order decides the play_order
        // each row receives.
        for (MediaItem nextMediaItem : mediaItems) {
            ContentValues itemValues = new ContentValues();
            itemValues.put("playlist_id", databasePlaylistId);
            itemValues.put("object_id", nextMediaItem.getObjectId());
            itemValues.put("parent_id", nextMediaItem.getParentId());
            itemValues.put("title", nextMediaItem.getTitle());
            itemValues.put("_class", nextMediaItem.getCreator());
            // The item's getUri value is stored in device_id; getPlaylistItems later compares it
            // with server names to find the item's source.
            itemValues.put("device_id", nextMediaItem.getUri());
            itemValues.put("item_uri", nextMediaItem.getResourceUri());
            itemValues.put("file_size", nextMediaItem.getSize());
            itemValues.put("protocol_info", nextMediaItem.getProtocolInfo());
            itemValues.put("mime_type", nextMediaItem.getMimeType());
            itemValues.put("description", nextMediaItem.getDescription());
            itemValues.put("play_order", nextPlayOrderId++);
            // The device type is the item's resource when set, otherwise the type findType derives
            // from its uri, and otherwise REMOTE_SERVER. It is stored by enum name, and
            // getPlaylistItems reads it back with parseType using the same fallbacks.
            DeviceType deviceType = ((nextMediaItem.getResource() != null) ? nextMediaItem.getResource() : DeviceType.findType(nextMediaItem.getUri()));
            deviceType = ((deviceType != null) ? deviceType : DeviceType.REMOTE_SERVER);
            itemValues.put("device_type", deviceType.name());

            String itemUri = nextMediaItem.getResourceUri();
            if (itemUri != null && !itemUri.isEmpty()) {
                Uri uri = Uri.parse(itemUri);
                itemValues.put("item_uri_scheme", uri.getScheme());
                itemValues.put("item_uri_port", uri.getPort());
                itemValues.put("item_uri_path", uri.getEncodedPath());
                itemValues.put("item_uri_fragment", uri.getEncodedFragment());
            }

            // Only tracks get kind 1. getPlaylistItems skips every other row, so non-track
            // items are stored (kind 0) but never read back.
            itemValues.put("kind", 0);
            // Only MusicTrack2 items get the track columns and have kind raised to 1; every other
            // item keeps the kind 0 set above.
            if (nextMediaItem instanceof MusicTrack2) {
                MusicTrack2 trackItem = (MusicTrack2) nextMediaItem;

                itemValues.put("file_path", trackItem.getFilePath());
                itemValues.put("genre", trackItem.getGenre());
                itemValues.put("artist", trackItem.getArtist());
                itemValues.put("album", trackItem.getAlbum());
                itemValues.put("albumart_uri", trackItem.getAlbumArtUri());
                itemValues.put("albumart_path", trackItem.getAlbumArtPath());
                itemValues.put("composer", trackItem.getComposer());
                itemValues.put("track", trackItem.getTrackNumber());
                itemValues.put("_date", trackItem.getDate());
                itemValues.put("duration", trackItem.getDuration());
                itemValues.put("bitdepth", trackItem.getBitDepth());
                itemValues.put("samplerate", trackItem.getSampleRate());
                itemValues.put("kind", 1);

                // Album art URIs are split into the same four parts as the item URI, for the same
                // rebuild on read.
                String albumArtUri = trackItem.getAlbumArtUri();
                if (albumArtUri != null && !albumArtUri.isEmpty()) {
                    Uri uri = Uri.parse(albumArtUri);
                    itemValues.put("albumart_uri_scheme", uri.getScheme());
                    itemValues.put("albumart_uri_port", uri.getPort());
                    itemValues.put("albumart_uri_path", uri.getEncodedPath());
                    itemValues.put("albumart_uri_fragment", uri.getEncodedFragment());
                }
            }

            repository.add(itemValues);
        }

        // Stays 0 if bulkInsert throws a SQLException, which makes the method return false;
        // otherwise the result is whatever row count the provider reports.
        int inserted = 0;
        try {
            ContentValues[] valuesArray = repository.toArray(new ContentValues[repository.size()]);
            inserted = context.getContentResolver().bulkInsert(memberUri, valuesArray);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        return inserted > 0;
    }

    /**
     * Wraps addItems in a CallableTask whose callable returns its Boolean result. The listener is
     * set before execute, and the started task is returned to the caller.
     */
    public static CallableTask addItemsAsync(@NonNull final Context context,
                                             final String databasePlaylistId,
                                             @NonNull final List<MediaItem> mediaItems,
                                             TaskListener<Boolean> listener) {
        CallableTask<Boolean> task= new CallableTask<>();
        task.setListener(listener);

        task.setCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return addItems(context, databasePlaylistId, mediaItems);
            }
        });

        task.execute();

        return task;
    }

    /**
     * Deletes member rows by their member _id, taken only from entries that are PlaylistItem
     * instances; other MediaItem types add no id. Member ids 4 and 9 give _id IN (4,9). It returns
     * true for any non-empty list, whatever the delete did.
     */
    public synchronized static boolean removeItems(@NonNull Context context, @NonNull List<MediaItem> mediaItems) {
        if (mediaItems.isEmpty()) {
            return false;
        }

        Uri memberUri = PlaylistsProvider.MembersTable.getContentUri();

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("_id");
        selectionBuilder.append(" IN (");

        // Counts the member ids appended so far; the comma check at the top of the loop reads it.
        int i = 0;
        PlaylistItem nextPlaylistItem;
        for (MediaItem nextItem : mediaItems) {
            if (i > 0) {
                selectionBuilder.append(",");
            }

            if (nextItem instanceof PlaylistItem) {
                nextPlaylistItem = (PlaylistItem) nextItem;
                selectionBuilder.append(nextPlaylistItem.getMemberId());
                i++;
            }
        }

        selectionBuilder.append(")");

        try {
            context.getContentResolver().delete(memberUri, selectionBuilder.toString(), null);
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        }

        return true;
    }

    /**
     * Returns one page of a playlist's members in ascending play_order, turned into PlaylistItem
     * objects. The result is never null and is empty when there are no rows or SQL fails. LIMIT
     * and OFFSET count every member row, but rows that are not tracks are dropped afterwards, so a
     * page can hold fewer than takeCount items.
     */
    @NonNull
    public synchronized static List<MediaItem> getPlaylistItems(@NonNull Context context, String databasePlaylistId, int skipCount, int takeCount) {
        List<MediaItem> data = new ArrayList<>();

        // The server list is read once per call, before the query, and every row is matched
        // against this same list.
        List<Server2> dlnaSources = AkConnectManager.getInstance().getLists();

        Uri memberUri = PlaylistsProvider.MembersTable.getContentUri();

        String selection = String.format(Locale.US, "%s=%s",
                "playlist_id",
                databasePlaylistId
        );

        // This query overload has no limit argument, so paging rides on the sort order. With
        // skipCount 20 and takeCount 10 it becomes play_order ASC LIMIT 10 OFFSET 20, which
        // returns the 21st to 30th members.
        String sortOrder = String.format(Locale.US, "%s ASC LIMIT %d OFFSET %d",
                "play_order",
                takeCount,
                skipCount
        );

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    memberUri,
                    null,
                    selection,
                    null,
                    sortOrder
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    PlaylistItem playlistItem;

                    do {
                        int kind = cursor.getInt(cursor.getColumnIndexOrThrow("kind"));

                        // Only track members (kind 1) are restored
                        if (kind != 1) {
                            // In a do-while loop, continue jumps to the moveToNext condition, so a
                            // skipped row still moves the cursor forward.
                            continue;
                        }

                        playlistItem = new PlaylistItem();

                        // This member _id is the key that removeItems and updatePlayOrder use to
                        // address the row.
                        playlistItem.setMemberId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                        playlistItem.setObjectId(cursor.getString(cursor.getColumnIndexOrThrow("object_id")));

                        // Nullable columns are applied only when not NULL, so the PlaylistItem
                        // keeps its own defaults for missing values.
                        int columnIndex = cursor.getColumnIndexOrThrow("parent_id");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setParentId(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("title");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setTitle(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("_class");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setCreator(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("device_id");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setUri(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("device_type");
                        DeviceType deviceType = null;
                        if (!cursor.isNull(columnIndex)) {
                            deviceType = DeviceType.parseType(cursor.getString(columnIndex));
                        }
                        // The fallback order matches addItems: the stored enum name first, then
                        // findType on the uri, then REMOTE_SERVER.
                        deviceType = (deviceType != null) ? deviceType : DeviceType.findType(playlistItem.getUri());
                        deviceType = (deviceType != null) ? deviceType : DeviceType.REMOTE_SERVER;
                        playlistItem.setResource(deviceType);

                        columnIndex = cursor.getColumnIndexOrThrow("file_size");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setSize(cursor.getLong(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("protocol_info");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setProtocolInfo(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("mime_type");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setMimeType(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("description");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setDescription(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("file_path");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setFilePath(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("genre");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setGenre(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("artist");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setArtist(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("album");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setAlbum(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("albumart_path");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setAlbumArtPath(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("composer");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setComposer(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("track");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setTrackNumber(cursor.getInt(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("_date");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setDate(cursor.getString(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("duration");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setDuration(cursor.getLong(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("bitdepth");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setBitDepth(cursor.getLong(columnIndex));
                        }

                        columnIndex = cursor.getColumnIndexOrThrow("samplerate");
                        if (!cursor.isNull(columnIndex)) {
                            playlistItem.setSampleRate(cursor.getLong(columnIndex));
                        }

                        // The stored play_order is read back so that a caller can change it and
                        // pass the item to updatePlayOrderAsync.
                        playlistItem.setPlayOrder(cursor.getInt(cursor.getColumnIndexOrThrow("play_order")));

                        Server2 remoteServer = null;
                        // The first server whose name equals the stored device_id wins. With no
                        // match, remoteServer stays null, both URIs are used exactly as stored,
                        // and the item is not enabled.
                        for (Server2 dlnaSource : dlnaSources) {
                            if (dlnaSource.getName().equals(playlistItem.getUri())) {
                                remoteServer = dlnaSource;
                                break;
                            }
                        }

                        String itemUri = cursor.getString(cursor.getColumnIndexOrThrow("item_uri"));

                        // Rebuild the stored URI against the server's current address
                        if (remoteServer != null && remoteServer.getAddress() != null) {
                            // The split parts stored by addItems are preferred; when the scheme
                            // column is empty, all parts are parsed from the stored full URI
                            // instead. Either way the host is replaced by the server's current
                            // address, and the query is always taken from the stored full URI.
                            String scheme = null;
                            columnIndex = cursor.getColumnIndexOrThrow("item_uri_scheme");
                            if (!cursor.isNull(columnIndex)) {
                                scheme = cursor.getString(columnIndex);
                            }

                            int port = -1;
                            String path = null;
                            String fragment = null;

                            if (scheme == null || scheme.isEmpty()) {
                                if (itemUri != null && !itemUri.isEmpty()) {
                                    Uri uri = Uri.parse(itemUri);
                                    scheme = uri.getScheme();
                                    port = uri.getPort();
                                    path = uri.getEncodedPath();
                                    fragment = uri.getEncodedFragment();
                                }
                            } else {
                                columnIndex = cursor.getColumnIndexOrThrow("item_uri_port");
                                if (!cursor.isNull(columnIndex)) {
                                    port = cursor.getInt(columnIndex);
                                }

                                columnIndex = cursor.getColumnIndexOrThrow("item_uri_path");
                                if (!cursor.isNull(columnIndex)) {
                                    path = cursor.getString(columnIndex);
                                }

                                columnIndex = cursor.getColumnIndexOrThrow("item_uri_fragment");
                                if (!cursor.isNull(columnIndex)) {
                                    fragment = cursor.getString(columnIndex);
                                }
                            }

                            if (scheme != null && !scheme.isEmpty()) {
                                String query = (itemUri != null && !itemUri.isEmpty()) ? Uri.parse(itemUri).getEncodedQuery() : null;
                                itemUri = scheme + "://" + remoteServer.getAddress();
                                itemUri += (port >= 0) ? ":" + port : "";
                                itemUri += (path != null && !path.isEmpty()) ? path + ((query != null && !query.isEmpty()) ? "?" + query : "") + ((fragment != null && !fragment.isEmpty()) ? "#" + fragment : "") : "";
                            }
                        }
                        playlistItem.setResourceUri(itemUri);


                        // The same rebuild is applied to the album art URI, reusing itemUri and
                        // its own set of split columns.
                        itemUri = cursor.getString(cursor.getColumnIndexOrThrow("albumart_uri"));

                        if (remoteServer != null && remoteServer.getAddress() != null) {
                            String scheme = null;
                            columnIndex = cursor.getColumnIndexOrThrow("albumart_uri_scheme");
                            if (!cursor.isNull(columnIndex)) {
                                scheme = cursor.getString(columnIndex);
                            }

                            int port = -1;
                            String path = null;
                            String fragment = null;

                            if (scheme == null || scheme.isEmpty()) {
                                if (itemUri != null && !itemUri.isEmpty()) {
                                    Uri uri = Uri.parse(itemUri);
                                    scheme = uri.getScheme();
                                    port = uri.getPort();
                                    path = uri.getEncodedPath();
                                    fragment = uri.getEncodedFragment();
                                }
                            } else {
                                columnIndex = cursor.getColumnIndexOrThrow("albumart_uri_port");
                                if (!cursor.isNull(columnIndex)) {
                                    port = cursor.getInt(columnIndex);
                                }

                                columnIndex = cursor.getColumnIndexOrThrow("albumart_uri_path");
                                if (!cursor.isNull(columnIndex)) {
                                    path = cursor.getString(columnIndex);
                                }

                                columnIndex = cursor.getColumnIndexOrThrow("albumart_uri_fragment");
                                if (!cursor.isNull(columnIndex)) {
                                    fragment = cursor.getString(columnIndex);
                                }
                            }

                            if (scheme != null && !scheme.isEmpty()) {
                                String query = (itemUri != null && !itemUri.isEmpty()) ? Uri.parse(itemUri).getEncodedQuery() : null;
                                itemUri = scheme + "://" + remoteServer.getAddress();
                                itemUri += (port >= 0) ? ":" + port : "";
                                itemUri += (path != null && !path.isEmpty()) ? path + ((query != null && !query.isEmpty()) ? "?" + query : "") + ((fragment != null && !fragment.isEmpty()) ? "#" + fragment : "") : "";
                            }
                        }
                        playlistItem.setAlbumArtUri(itemUri);

                        // An item is enabled only when its source is currently in the
                        // AkConnectManager list. The phone's library must also still hold the
                        // track (LocalServer.isTrackAvailable).
                        boolean shouldEnable = remoteServer != null
                                && (!(remoteServer instanceof LocalServer) || ((LocalServer) remoteServer).isTrackAvailable(playlistItem));
                        playlistItem.setSearchable(shouldEnable);

                        // Disabled items are still added to the result; only the searchable flag
                        // tells them apart.
                        data.add(playlistItem);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Returns one page of playlists ordered by date_added descending; with skipCount 0 and
     * takeCount 20 it gives the first 20 rows in that order. Each row becomes a LocalPlaylist with
     * its _id, name and both stored date strings. The result is empty when there are no rows or
     * SQL fails.
     */
    @NonNull
    public synchronized static List<MediaContainer> getPlaylistNames(@NonNull Context context, int skipCount, int takeCount) {
        List<MediaContainer> data = new ArrayList<>();

        Uri playlistsUri = PlaylistsProvider.PlaylistsTable.getContentUri();

        String sortOrder = String.format(Locale.US, "%s DESC LIMIT %d OFFSET %d",
                "date_added", takeCount, skipCount);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    playlistsUri,
                    null,
                    null,
                    null,
                    sortOrder
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));

                        String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        String dateAdded = cursor.getString(cursor.getColumnIndexOrThrow("date_added"));
                        String dateModified = cursor.getString(cursor.getColumnIndexOrThrow("date_modified"));

                        data.add(new LocalPlaylist(id, name, dateAdded, dateModified));
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Collects every playlist name with no paging. The result is a HashSet, so the name DESC sort
     * does not carry over into its iteration order, and any duplicate names collapse into one
     * entry.
     */
    @NonNull
    public synchronized static Set<String> getPlaylistNames(@NonNull Context context) {
        Set<String> data = new HashSet<>();

        Uri playlistsUri = PlaylistsProvider.PlaylistsTable.getContentUri();

        String sortOrder = "name DESC";

        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(
                    playlistsUri,
                    null,
                    null,
                    null,
                    sortOrder
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String playlistName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                        data.add(playlistName);
                    } while (cursor.moveToNext());
                }
            }
        } catch (SQLException sqlEx) {
            sqlEx.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return data;
    }

    /**
     * Writes each item's play_order to its member row by member _id, one update per item with no
     * transaction. A SQLException on one item is printed and the loop goes on to the next. The
     * caller must already have set the new values; nothing here renumbers the remaining members.
     */
    private synchronized static void updatePlayOrder(@NonNull Context context, @NonNull List<PlaylistItem> changedPlaylistItems) {
        if (changedPlaylistItems.isEmpty()) {
            return;
        }

        Uri memberUri = PlaylistsProvider.MembersTable.getContentUri();
        String selection = String.format(Locale.US, "%s=?", "_id");
        // The single-element array is reused for every item, and its only slot is overwritten
        // before each update.
        String[] selectionArgs = new String[1];

        ContentValues values;
        for (PlaylistItem playlistItem : changedPlaylistItems) {
            values = new ContentValues();
            values.put("play_order", playlistItem.getPlayOrder());
            selectionArgs[0] = String.valueOf(playlistItem.getMemberId());

            try {
                if (context.getContentResolver().update(memberUri, values, selection, selectionArgs) > 0) {
                    if (LogUtil.isEnabled()) {
                        LogUtil.info(TAG, String.format(Locale.US, "Play order was updated - %s(%d)", playlistItem.getTitle(), playlistItem.getPlayOrder()));
                    }
                }
            } catch (SQLException sqlEx) {
                sqlEx.printStackTrace();
            }
        }
    }

    /**
     * Runs updatePlayOrder in a CallableTask whose callable returns null. Unlike addItemsAsync,
     * this method does not return the task, so the caller keeps no handle to it; the listener is
     * set before execute starts the task.
     */
    public static void updatePlayOrderAsync(@NonNull final Context context, @NonNull final List<PlaylistItem> changedPlaylistItems, TaskListener<Void> listener) {
        CallableTask<Void> task= new CallableTask<>();
        task.setListener(listener);

        task.setCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                updatePlayOrder(context, changedPlaylistItems);
                return null;
            }
        });

        task.execute();
    }

}
