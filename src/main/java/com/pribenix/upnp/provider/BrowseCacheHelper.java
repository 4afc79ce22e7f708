/*
 * Caches media-server browse results and per-device state through the app's content provider,
 * using BrowseCache.contentsUri for browsed objects and BrowseCache.devicesUri for devices. Album
 * and track objects are flattened into rows keyed by udn and parent_id, with object_type 0 for
 * containers and 1 for items, and are rebuilt from those rows in object_index order. To append a
 * page of results, a caller can pass the value from getMaxObjectIndex to insertObjects so the new
 * rows continue the existing numbering. Device rows hold a host, a system update id and a
 * last-update timestamp; updateDevice refreshes the timestamp, and deleteStaleDevices compares it
 * against a cutoff to purge old devices together with their objects. Every method is static
 * synchronized, and SQLExceptions are caught and printed rather than passed to the caller.
 */
package com.pribenix.upnp.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.pribenix.upnp.model.container.MusicAlbum2;
import com.pribenix.upnp.item.MusicTrackItem;
import com.pribenix.upnp.log.EncodingChecks;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.container.StorageFolder;

/**
 * Methods for manipulating the browse cache database.
 */
public class BrowseCacheHelper {

    /**
     * Cached state of a device: host, system update id and last update time.
     */
    public static class DeviceRecord {
        /**
         * May be null; matches() treats a null host as equal only to another null host.
         */
        private String host = null;
        private long systemUpdateId = 0;
        private String lastUpdate = null;

        /**
         * Built by getDevice from one row of the devices table, so lastUpdate holds the same
         * timestamp string that insertDevice and updateDevice write.
         */
        public DeviceRecord(String host, long systemUpdateId, String lastUpdate) {
            this.host = host;
            this.systemUpdateId = systemUpdateId;
            this.lastUpdate = lastUpdate;
        }

        public long getSystemUpdateId() {
            return systemUpdateId;
        }

        /**
         * The outer check requires equal update ids and either both hosts null or both non-null.
         * Both null gives true; otherwise the hosts are compared ignoring case. For example, a
         * record with ("Server", 12) matches ("server", 12), but not ("server", 13) or (null, 12).
         */
        public boolean matches(String host, long updateId) {
            boolean result = false;

            if (systemUpdateId == updateId && (this.host == null && host == null || this.host != null && host != null)) {
                result = this.host != null? this.host.equalsIgnoreCase(host) : true;
            }
            return result;
        }
    }

    /**
     * Inserts album and track objects under a parent.
     * Every object in the list advances the index, inserted or not.
     * @return count of inserted records
     */
    public static synchronized int insertObjects(Context context, String udn, String parentId, long lastIndex, List<DIDLObject> objects) {
        // Stays 0 when an argument is invalid, nothing is convertible, or bulkInsert throws.
        int insertedCount = 0;

        if (context != null && udn != null && !udn.isEmpty() && parentId != null && !parentId.isEmpty() && objects != null) {
                // Each object is numbered lastIndex + 1 + its position in the list. With lastIndex
                // 5 and the list [album, other object, track], the album gets 6, the other object
                // is skipped, and the track gets 8, so the skipped object leaves a gap.
                long index = lastIndex;
                List<ContentValues> valuesList = new ArrayList<ContentValues>();
                ContentValues values;
                for (DIDLObject didlObject : objects) {
                    // Only MusicAlbum2 and MusicTrackItem are converted; any other DIDLObject adds
                    // no row but still consumes an index.
                    if (didlObject instanceof MusicAlbum2) {
                        MusicAlbum2 album = (MusicAlbum2) didlObject;

                        values = new ContentValues();
                        values.put("udn", udn);
                        values.put("object_id", album.getId());
                        values.put("parent_id", parentId);
                        values.put("title", album.getTitle());
                        values.put("creator", album.getCreator());
                        values.put("genre", album.getGenre());
                        // Stored as given; getObjects maps a NULL child_count back to a null
                        // Integer.
                        values.put("child_count", album.getChildCount());
                        // 0: container
                        values.put("object_type", 0);
                        // object_index determines the order that getObjects reads rows in, and the
                        // paging window LIMIT/OFFSET selects from.
                        values.put("object_index", index + 1);

                        PersonWithRole artist = album.getArtist();
                        // Optional album fields are put only when present, so the corresponding
                        // columns stay NULL otherwise.
                        if (artist != null) {
                            values.put("artist", artist.getName());
                        }

                        URI uri = album.getAlbumArtUri();
                        if (uri != null) {
                            values.put("alumbumart_uri", uri.toString());
                        }
                        DIDLObject.Class clazz = album.getClazz();
                        if (clazz != null) {
                            values.put("_class", clazz.getValue());
                        }
                        valuesList.add(values);
                    } else if (didlObject instanceof MusicTrackItem) {
                        MusicTrackItem item = (MusicTrackItem) didlObject;

                        values = new ContentValues();
                        values.put("udn", udn);
                        values.put("object_id", item.getId());
                        values.put("parent_id", parentId);
                        values.put("title", item.getTitle());
                        values.put("creator", item.getCreator());
                        values.put("album", item.getAlbum());
                        values.put("genre", item.getFirstGenre());
                        // Numeric values such as track, duration and sizes are put as returned by
                        // the item; getObjects turns NULL columns back into null boxed values.
                        values.put("track", item.getOriginalTrackNumber());
                        values.put("_date", item.getDate());
                        values.put("description", item.getDescription());
                        // 1: item
                        values.put("object_type", 1);
                        values.put("object_index", index + 1);

                        values.put("artist", item.getFirstArtistName());
                        values.put("alumbumart_uri", item.getAlbumArtUriString());
                        values.put("item_uri", item.getResourceValue());
                        values.put("duration", item.getDurationMillis());
                        values.put("file_size", item.getResourceSize());
                        values.put("bitdepth", item.getBitsPerSample());
                        values.put("samplerate", item.getSampleFrequency());
                        values.put("protocol_info", item.getProtocolInfoString());
                        values.put("_class", item.getClassValue());

                        valuesList.add(values);
                    }
                    // Incremented outside both branches so that unconverted objects still advance
                    // the numbering.
                    index++;
                }

                // Skips the resolver call entirely when no object in the list was convertible.
                if (valuesList.size() > 0) {
                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = BrowseCache.contentsUri;
                    try {
                        // All rows go to the provider in a single bulkInsert call; the returned
                        // count is whatever the provider reports.
                        insertedCount = resolver.bulkInsert(uri, valuesList.toArray(new ContentValues[valuesList.size()]));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
        }

        return insertedCount;
    }

    /**
     * Collects the maximum object index
     * @return object_index
     */
    public static synchronized long getMaxObjectIndex(Context context, String udn, String parentId) {
        // Returned unchanged for invalid arguments, a null cursor, a cursor with no first row, or
        // a query failure.
        long index = 0;

        if (context != null && udn != null && !udn.isEmpty() && parentId != null && !parentId.isEmpty()) {

            Uri uri = BrowseCache.contentsUri;
            // Projects only the aggregate column, so the value is read at column 0.
            String[] projection = new String[] {String.format(Locale.US, "MAX(%s)", "object_index")};
            String selection = String.format(Locale.US, "%s=? AND %s=?", "udn", "parent_id");
            // udn and parentId are passed as bound arguments rather than being formatted into the
            // selection string.
            String[] selectionArgs = new String[] {udn, parentId};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        index = cursor.getLong(0);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return index;
    }

    /**
     * Collects objects from BrowseCache table.
     */
    public static synchronized List<DIDLObject> getObjects(Context context, String udn, String parentId, Long requestedCount, Long startIndex) {
        // Null signals invalid arguments; valid arguments always yield a list, which is empty when
        // no rows match.
        List<DIDLObject> list = null;

        if (context != null && udn != null && !udn.isEmpty() && parentId != null && !parentId.isEmpty()) {
            list = new ArrayList<DIDLObject>();

            Uri uri = BrowseCache.contentsUri;
            String selection = String.format(Locale.US, "%s=? AND %s=?", "udn", "parent_id");
            String[] selectionArgs = new String[] {udn, parentId};
            String orderBy = "object_index";
            // Paging is applied only when both values are given. For requestedCount 20 and
            // startIndex 40 the sort clause becomes "object_index LIMIT 20 OFFSET 40", returning
            // the 41st to 60th rows in index order.
            if (startIndex != null && requestedCount != null) {
                orderBy += String.format(Locale.US, " LIMIT %d OFFSET %d", requestedCount, startIndex);
            }

            Cursor cursor = null;
            try {
                // A null projection returns every column, which both the container and item
                // branches need.
                cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, orderBy);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Columns shared by both object types are read before branching on
                            // object_type.
                            String id = cursor.getString(cursor.getColumnIndexOrThrow("object_id"));
                            String parent = cursor.getString(cursor.getColumnIndexOrThrow("parent_id"));
                            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                            String creator = cursor.getString(cursor.getColumnIndexOrThrow("creator"));
                            String clazz = cursor.getString(cursor.getColumnIndexOrThrow("_class"));
                            String artist = cursor.getString(cursor.getColumnIndexOrThrow("artist"));
                            String genre = cursor.getString(cursor.getColumnIndexOrThrow("genre"));

                            String itemAlbumArtUrl = cursor.getString(cursor.getColumnIndexOrThrow("alumbumart_uri"));
                            int type = cursor.getInt(cursor.getColumnIndexOrThrow("object_type"));
                            // 0: container
                            if (type == 0) {
                                Integer childCount = null;
                                int index = cursor.getColumnIndexOrThrow("child_count");
                                // Checked with isNull so that a missing child count stays null
                                // instead of becoming a number.
                                if (!cursor.isNull(index)) {
                                    childCount = cursor.getInt(index);
                                }

                                MusicAlbum2 album = new MusicAlbum2(id, parent, title, creator, clazz, childCount, artist, genre, itemAlbumArtUrl);
                                list.add(album);
                            // 1: item
                            } else if (type == 1) {
                                String album = cursor.getString(cursor.getColumnIndexOrThrow("album"));
                                String date = cursor.getString(cursor.getColumnIndexOrThrow("_date"));
                                String description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
                                String itemUri = cursor.getString(cursor.getColumnIndexOrThrow("item_uri"));
                                String protocolInfo = cursor.getString(cursor.getColumnIndexOrThrow("protocol_info"));
                                Integer track = null;
                                int index = cursor.getColumnIndexOrThrow("track");
                                if (!cursor.isNull(index)) {
                                    track = cursor.getInt(index);
                                }
                                Long duration = null;
                                index = cursor.getColumnIndexOrThrow("duration");
                                if (!cursor.isNull(index)) {
                                    duration = cursor.getLong(index);
                                }
                                Long fileSize = null;
                                index = cursor.getColumnIndexOrThrow("file_size");
                                if (!cursor.isNull(index)) {
                                    fileSize = cursor.getLong(index);
                                }
                                Long bitDepth = null;
                                index = cursor.getColumnIndexOrThrow("bitdepth");
                                if (!cursor.isNull(index)) {
                                    bitDepth = cursor.getLong(index);
                                }
                                Long samplerate = null;
                                index = cursor.getColumnIndexOrThrow("samplerate");
                                if (!cursor.isNull(index)) {
                                    samplerate = cursor.getLong(index);
                                }

                                // The argument order follows the MusicTrackItem constructor and
                                // differs from the order the columns were read.
                                MusicTrackItem item = new MusicTrackItem(id, parent, title, creator, clazz, album, artist, genre, track, date, itemAlbumArtUrl, description, itemUri, protocolInfo, fileSize, duration, bitDepth, samplerate);
                                list.add(item);
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return list;
    }

    /**
     * Deletes devices whose last update is not newer than the timestamp at offset -30,
     * together with their cached objects.
     */
    public static synchronized void deleteStaleDevices(Context context) {
        // The cleanup runs in two steps: first the objects of every stale device are deleted, then
        // the stale device rows themselves. The order matters because the device rows supply the
        // udns needed to find the objects.
        if (context != null) {
            Uri uri = BrowseCache.devicesUri;

            String[] projection = {"device_udn"};
            // The cutoff is computed once, so both the query and the later delete use the same
            // boundary. It is embedded as a quoted literal and compared as text with <=, which
            // relies on device_last_update holding timestamps in the same format that
            // EncodingChecks produces.
            String selection = String.format(Locale.US, "%s<='%s'", "device_last_update", EncodingChecks.timestampWithOffset(-30));

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // Each stale device's udn is passed to deleteObjects, which removes
                            // every cached object row for that device.
                            String udn = cursor.getString(0);
                            deleteObjects(context, udn);
                        } while (cursor.moveToNext());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Runs even if the query step failed, deleting the device rows that match the same
            // selection.
            try {
                context.getContentResolver().delete(uri, selection, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts root item of a device.
     */
    public static synchronized void insertRoot(Context context, String udn) {
        // The root row is written unconditionally; the provider decides what happens if a row for
        // this udn already exists.
        if (context != null && udn != null && !udn.isEmpty()) {
            Uri uri = BrowseCache.contentsUri;

            ContentValues values = new ContentValues();
            values.put("udn", udn);
            // The root uses object_id "0" with parent_id "-1", so it belongs to no parent listed
            // under a real object, and its children are cached with parent_id "0".
            values.put("object_id", "0");
            values.put("parent_id", "-1");
            values.put("title", "ROOT");
            // 0: container
            values.put("object_type", 0);
            // Index 1 places the root first within its own "-1" parent group.
            values.put("object_index", 1);
            // The class value is taken from the library's StorageFolder class, so getObjects
            // rebuilds the root as a container carrying that class string.
            values.put("_class", StorageFolder.CLASS.getValue());

            try {
                context.getContentResolver().insert(uri, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the child count of a container object
     */
    public static synchronized void updateChildCount(Context context, String udn, String objectId, long childCount) {
        // Requires a non-empty objectId; only rows of the given device are touched.
        if (context != null && udn != null && !udn.isEmpty() && objectId != null && !objectId.isEmpty()) {
            Uri uri = BrowseCache.contentsUri;
            // The literal object_type=0 limits the update to container rows, so an item row with
            // the same object_id is left unchanged.
            String selection = String.format(Locale.US, "%s=? AND %s=? AND %s=%d", "udn", "object_id", "object_type", 0);
            String[] selectionArgs = new String[] {udn, objectId};

            ContentValues values = new ContentValues();
            // Overwrites any previous value, including NULL; this is the count later read back by
            // getChildCount.
            values.put("child_count", childCount);
            try {
                context.getContentResolver().update(uri, values, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects child_count value for a container object
     * @return the child count, -1 if it is not set, null if the object is not found
     */
    public static synchronized Long getChildCount(Context context, String udn, String objectId) {
        // Null means the arguments were invalid, no container row matched, or the query failed.
        Long childCount = null;

        if (context != null && udn != null && !udn.isEmpty() && objectId != null && !objectId.isEmpty()) {
            Uri uri = BrowseCache.contentsUri;
            String[] projection = {"child_count"};
            // Matches only containers, mirroring the selection in updateChildCount.
            String selection = String.format(Locale.US, "%s=? AND %s=? AND %s=%d", "udn", "object_id", "object_type", 0);
            String[] selectionArgs = new String[] {udn, objectId};

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Distinguishes a row that exists but has no count (-1) from a row that
                        // was not found (null). For example, a root inserted by insertRoot reports
                        // -1 until updateChildCount sets a value.
                        childCount = cursor.isNull(0)? -1 : cursor.getLong(0);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return childCount;
    }

    /**
     * Deletes objects of a device. A null or empty udn deletes all records.
     */
    public static synchronized void deleteObjects(Context context, String udn) {
        // With a null or empty udn both selection and arguments stay null, and the delete removes
        // every row in the contents table.
        if (context != null) {
            Uri uri = BrowseCache.contentsUri;
            String selection = null;
            String[] selectionArgs = null;

            // A non-empty udn limits the delete to that device, as used by deleteStaleDevices for
            // each stale device.
            if (udn != null && !udn.isEmpty()) {
                selection = String.format(Locale.US, "%s=?", "udn");
                selectionArgs = new String[] {udn};
            }

            try {
                context.getContentResolver().delete(uri, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Insert a device to BrowseCache table
     */
    public static synchronized void insertDevice(Context context, String udn, String host, long systemUpdateId) {
        // Host and update id are stored as given; host may be null.
        if (context != null && udn != null && !udn.isEmpty()) {
            Uri uri = BrowseCache.devicesUri;

            ContentValues values = new ContentValues();
            values.put("device_udn", udn);
            values.put("device_host", host);
            values.put("device_system_update_id", systemUpdateId);
            // This timestamp is what deleteStaleDevices later compares against its cutoff.
            values.put("device_last_update", EncodingChecks.currentTimestamp());

            try {
                context.getContentResolver().insert(uri, values);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collect a device from BrowseCache table
     */
    public static synchronized DeviceRecord getDevice(Context context, String udn) {
        // Null means invalid arguments, no matching row, or a query failure.
        DeviceRecord record = null;

        if (context != null && udn != null && !udn.isEmpty()) {
            Uri uri = BrowseCache.devicesUri;
            String selection = String.format(Locale.US, "%s=?", "device_udn");
            String[] selectionArgs = new String[] {udn};

            Cursor cursor = null;
            try {
                // Only the first row returned is used if several rows share the udn.
                cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String host = cursor.getString(cursor.getColumnIndexOrThrow("device_host"));
                        long updateId = cursor.getLong(cursor.getColumnIndexOrThrow("device_system_update_id"));
                        String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("device_last_update"));
                        record = new DeviceRecord(host, updateId, lastUpdate);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return record;
    }

    /**
     * Deletes children of a container item from BrowseCache
     */
    public static synchronized void deleteChildren(Context context, String udn, String parentId) {
        // Removes only the direct children of parentId; rows deeper in the tree that have other
        // parent ids stay in the table.
        if (context != null && udn != null && !udn.isEmpty() && parentId != null && !parentId.isEmpty()) {
            Uri uri = BrowseCache.contentsUri;
            String selection = String.format(Locale.US, "%s=? AND %s=?", "udn", "parent_id");
            String[] selectionArgs = new String[] {udn, parentId};

            try {
                context.getContentResolver().delete(uri, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Update device record in BrowseCache table
     */
    public static synchronized void updateDevice(Context context, String udn, String host, long systemUpdateId) {
        // Does nothing to the table when no row has this udn, because no row is inserted here.
        if (context != null && udn != null && !udn.isEmpty()) {
            Uri uri = BrowseCache.devicesUri;
            String selection = String.format(Locale.US, "%s=?", "device_udn");
            String[] selectionArgs = new String[] {udn};

            ContentValues values = new ContentValues();
            // A null host keeps the stored host rather than clearing it.
            if (host != null) {
                values.put("device_host", host);
            }

            values.put("device_system_update_id", systemUpdateId);
            // Refreshing the timestamp on every update keeps an active device above the cutoff
            // used by deleteStaleDevices.
            values.put("device_last_update", EncodingChecks.currentTimestamp());

            try {
                context.getContentResolver().update(uri, values, selection, selectionArgs);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

}
