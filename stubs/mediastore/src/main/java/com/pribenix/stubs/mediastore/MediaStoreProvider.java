/*
 * Stand-in for Android's media provider (authority "media", android.provider.MediaStore), which
 * Robolectric lacks. It answers the MediaStore URIs the app reads (audio media, albums, artists
 * and an artist's albums, genres, a track's genres and a genre's members, playlists and their
 * members, files, album art) from an in-memory SQLite database filled from a small music folder
 * (MusicFolder, described by music.txt). Selection, selection arguments, projection and sort order
 * are applied by SQLite; "LIMIT n OFFSET m" may ride on the sort order, as MediaStore allows.
 * Read only. Register it in a test with
 * ContentProviderController.of(new MediaStoreProvider(description)).create(info with authority "media").
 */
package com.pribenix.stubs.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds an in-memory SQLite copy of the described music folder in onCreate and answers reads of
 * the external volume from it. fill writes the tables, addFiles mirrors the folder tree with ids
 * shared with the audio rows, sourceOf turns each URI into a table or sub-select, and query and
 * openFile read through that. Unlike Android's media provider, it never scans storage, knows no
 * internal volume, and keeps its rows exactly as onCreate made them.
 */
public class MediaStoreProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private final File description;
    private File root;
    private SQLiteDatabase db;
    /** The audio rows' _id by file path, which the files rows take; the count of the other files rows. */
    private final Map<String, Long> audioIds = new HashMap<>();
    private int otherFiles;

    public MediaStoreProvider() {
        this(new File("stubs/mediastore/music.txt"));
    }

    public MediaStoreProvider(File description) {
        this.description = description;
    }

    /** Makes the music folder from a description without Android: main(description, folder). */
    public static void main(String[] args) throws IOException {
        MusicFolder folder = new MusicFolder(new File(args.length > 0 ? args[0] : "stubs/mediastore/music.txt"),
                new File(args.length > 1 ? args[1] : "music"));
        for (MusicFolder.Track t : folder.tracks) {
            System.out.println(t.file.getPath() + "\t" + t.artist + "\t" + t.album + "\t" + t.duration + " ms");
        }
    }

    /** The storage root the music folder was written under. */
    public File getRoot() {
        return root;
    }

    @Override
    public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        try {
            MusicFolder folder = new MusicFolder(description, root);
            db = SQLiteDatabase.create(null);
            fill(folder);
            return true;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make the music folder", e);
        }
    }

    private void fill(MusicFolder folder) {
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, _display_name TEXT,"
                + " composer TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, mime_type TEXT, _size INTEGER,"
                + " duration INTEGER, album TEXT, album_id INTEGER, album_key TEXT, track INTEGER, year INTEGER,"
                + " is_music INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, album_key TEXT, album_art TEXT,"
                + " artist TEXT, numsongs INTEGER)");
        db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, artist_key TEXT,"
                + " number_of_albums INTEGER, number_of_tracks INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                + " play_order INTEGER)");
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, parent INTEGER, media_type INTEGER,"
                + " mime_type TEXT, title TEXT, _display_name TEXT, _size INTEGER, is_music INTEGER)");

        Map<String, Long> artists = new LinkedHashMap<>();
        Map<String, Long> albums = new LinkedHashMap<>();
        Map<String, Long> genres = new LinkedHashMap<>();
        Map<String, Long> titles = new LinkedHashMap<>();
        for (MusicFolder.Track t : folder.tracks) {
            long artistId = idOf(artists, t.artist, "artists", "artist", t.artist.toLowerCase());
            long albumId = idOf(albums, t.album, "albums", "album", t.album.toLowerCase());
            if (t.art) {
                db.execSQL("UPDATE albums SET album_art=? WHERE _id=?", new Object[] {folder.coverOf(t).getAbsolutePath(), albumId});
            }
            db.execSQL("UPDATE albums SET artist=? WHERE _id=? AND artist IS NULL", new Object[] {t.artist, albumId});
            long genreId = genres.containsKey(t.genre) ? genres.get(t.genre) : insertGenre(genres, t.genre);
            ContentValues v = new ContentValues();
            v.put("title", t.title);
            v.put("_data", t.file.getAbsolutePath());
            v.put("_display_name", t.file.getName());
            v.put("artist", t.artist);
            v.put("artist_id", artistId);
            // Both key columns are plain lower-case names here, while Android derives its key
            // columns with MediaStore.Audio.keyFor, so ordering or matching by key can differ.
            v.put("artist_key", t.artist.toLowerCase());
            v.put("mime_type", "audio/x-wav");
            v.put("_size", t.file.length());
            v.put("duration", t.duration);
            v.put("album", t.album);
            v.put("album_id", albumId);
            v.put("album_key", t.album.toLowerCase());
            v.put("track", t.track);
            v.put("year", t.year);
            v.put("is_music", 1);
            v.put("genre_id", genreId);
            titles.put(t.title, db.insert("audio", null, v));
            audioIds.put(t.file.getAbsolutePath(), titles.get(t.title));
        }
        db.execSQL("UPDATE albums SET numsongs=(SELECT COUNT(*) FROM audio WHERE album_id=albums._id)");
        db.execSQL("UPDATE artists SET number_of_tracks=(SELECT COUNT(*) FROM audio WHERE artist_id=artists._id),"
                + " number_of_albums=(SELECT COUNT(DISTINCT album_id) FROM audio WHERE artist_id=artists._id)");
        for (MusicFolder.Playlist p : folder.playlists) {
            ContentValues v = new ContentValues();
            v.put("name", p.name);
            long playlistId = db.insert("playlists", null, v);
            int order = 0;
            for (String title : p.titles) {
                ContentValues m = new ContentValues();
                m.put("playlist_id", playlistId);
                m.put("audio_id", titles.get(title));
                m.put("play_order", order++);
                db.insert("playlist_members", null, m);
            }
        }
        addFiles(root, 0);
    }

    private long idOf(Map<String, Long> ids, String name, String table, String column, String key) {
        Long id = ids.get(name);
        if (id == null) {
            ContentValues v = new ContentValues();
            v.put(column, name);
            v.put(column + "_key", key);
            id = db.insert(table, null, v);
            ids.put(name, id);
        }
        return id;
    }

    private long insertGenre(Map<String, Long> genres, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        long id = db.insert("genres", null, v);
        genres.put(name, id);
        return id;
    }

    /**
     * One files row per folder and file under dir; the storage root itself is parent 0. As on
     * Android, an audio file's row has its audio row's _id; the others are numbered after them.
     */
    private void addFiles(File dir, long parent) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        java.util.Arrays.sort(children);
        for (File f : children) {
            ContentValues v = new ContentValues();
            v.put("_data", f.getAbsolutePath());
            v.put("parent", parent);
            v.put("_display_name", f.getName());
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            v.put("title", dot > 0 ? name.substring(0, dot) : name);
            v.put("_size", f.isDirectory() ? 0 : f.length());
            boolean audio = name.endsWith(".wav");
            v.put("media_type", audio ? 2 : name.endsWith(".jpg") ? 1 : 0);
            v.put("mime_type", audio ? "audio/x-wav" : name.endsWith(".jpg") ? "image/jpeg" : null);
            v.put("is_music", audio ? 1 : 0);
            v.put("_id", audio ? audioIds.get(f.getAbsolutePath()) : audioIds.size() + ++otherFiles);
            long id = db.insert("files", null, v);
            if (f.isDirectory()) {
                addFiles(f, id);
            }
        }
    }

    /** The rows a MediaStore URI stands for, as a table or sub-select; null for other URIs. */
    private String sourceOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        if (s.size() < 2 || !"external".equals(s.get(0))) {
            return null;
        }
        if (s.size() == 2 && "file".equals(s.get(1))) {
            return "files";
        }
        if (!"audio".equals(s.get(1)) || s.size() < 3) {
            return null;
        }
        String kind = s.get(2);
        if (s.size() == 3) {
            switch (kind) {
                case "media": return "audio";
                case "albums": return "albums";
                case "artists": return "artists";
                case "genres": return "genres";
                case "playlists": return "playlists";
                default: return null;
            }
        }
        long id;
        try {
            id = Long.parseLong(s.get(3));
        } catch (NumberFormatException e) {
            return null;
        }
        if (s.size() == 4) {
            switch (kind) {
                case "media": return "(SELECT * FROM audio WHERE _id=" + id + ")";
                case "albumart": return "(SELECT _id AS album_id, album_art AS _data FROM albums WHERE _id=" + id
                        + " AND album_art IS NOT NULL)";
                default: return null;
            }
        }
        String sub = s.get(4);
        if ("media".equals(kind) && "genres".equals(sub)) {
            return "(SELECT genres._id AS _id, genres.name AS name FROM genres JOIN audio ON audio.genre_id=genres._id"
                    + " WHERE audio._id=" + id + ")";
        }
        if ("artists".equals(kind) && "albums".equals(sub)) {
            return "(SELECT * FROM albums WHERE _id IN (SELECT album_id FROM audio WHERE artist_id=" + id + "))";
        }
        if ("genres".equals(kind) && "members".equals(sub)) {
            return "(SELECT *, _id AS audio_id FROM audio WHERE genre_id=" + id + ")";
        }
        if ("playlists".equals(kind) && "members".equals(sub)) {
            return "(SELECT audio.*, playlist_members.audio_id AS audio_id, playlist_members.play_order AS play_order,"
                    + " playlist_members.playlist_id AS playlist_id FROM playlist_members JOIN audio"
                    + " ON audio._id=playlist_members.audio_id WHERE playlist_members.playlist_id=" + id + ")";
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String source = sourceOf(uri);
        if (source == null) {
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(projection == null || projection.length == 0 ? "*" : String.join(", ", projection));
        sql.append(" FROM ").append(source);
        if (selection != null && !selection.isEmpty()) {
            sql.append(" WHERE (").append(selection).append(")");
        }
        if (sortOrder != null && !sortOrder.trim().isEmpty()) {
            String order = sortOrder.trim();
            sql.append(order.toUpperCase().startsWith("LIMIT") ? " " : " ORDER BY ").append(order);
        }
        Cursor cursor = db.rawQuery(sql.toString(), selectionArgs);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor c = query(uri, new String[] {"_data"}, null, null, null);
        String path = null;
        if (c != null) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        if (path == null || !new File(path).isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        // The mode argument is ignored and the file is always opened read-only, whereas Android's
        // provider opens media files by the mode asked for.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always null, where Android's provider names the type of the URI's rows, such as
        // vnd.android.cursor.dir/audio for the audio media table.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores nothing and returns null, where Android's provider inserts rows, for example new
        // playlists and their members.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and reports 0 rows, where Android's provider deletes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and reports 0 rows, where Android's provider updates the matching rows.
        return 0;
    }
}
