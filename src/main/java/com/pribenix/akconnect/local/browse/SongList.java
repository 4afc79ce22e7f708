/*
 * Lists audio tracks as LocalAudioItem objects. The constructors pick one query: playlist members
 * when a playlist key is given, otherwise a query chosen from the artist, album and genre keys.
 * loadItems runs that query once and builds an item from each row. Genre and album art come from
 * per-song entries in the shared MediaCache, so those extra lookups happen at most once per song
 * id, across all lists.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AudioColumns;

import com.pribenix.akconnect.local.item.LocalAudioItem;
import com.pribenix.upnp.log.QueryBuilder;

public class SongList extends BaseMediaList {

    /**
     * These keys select the query. The value "0" is normalised to null, which means no restriction
     * by that key.
     */
    private String artistKey = null;
    private String albumKey = null;
    private String genreKey = null;
    private String playlistKey = null;

    public SongList(Context context, String query) {
        this(context, query, null, null, null);
    }

    public SongList(Context context, String query, String playlistKey) {
        super(context, query);
        // A playlist key of "0" falls back to the track query with null album and genre.
        if ("0".equals(playlistKey)) {
            playlistKey = null;
        }
        this.playlistKey = playlistKey;
        initQuery();
    }

    public SongList(Context context, String query, String artistKey, String albumKey, String genreKey) {
        super(context, query);

        if ("0".equals(artistKey)) {
            artistKey = null;
        }

        if ("0".equals(albumKey)) {
            albumKey = null;
        }

        if ("0".equals(genreKey)) {
            genreKey = null;
        }

        this.artistKey = artistKey;
        this.albumKey = albumKey;
        this.genreKey = genreKey;
        initQuery();
    }

    private void initQuery() {
        QueryBuilder query;
        // Precedence is the playlist key first, then the artist key, then album and genre
        // together; for example, artist "5" with album "9" ignores the album.
        if (playlistKey != null) {
            query = MediaQueries.queryPlaylistMembers(playlistKey);
        } else if (artistKey != null) {
            query = MediaQueries.queryGenreTracks(artistKey);
        } else {
            query = MediaQueries.queryTracks(albumKey, genreKey);
        }

        setProgressListener(query);
    }

    @Override
    protected void loadItems() {
        Cursor c = null;
        try {
            c = QueryBuilder.query(getContext(), getProgressListener());
            if (c != null && c.moveToFirst()) {
                do {
                    // Per-song attributes are cached so the genre and album art lookups run once per song
                    String key = c.getString(c.getColumnIndexOrThrow(AudioColumns._ID));
                    String name = c.getString(c.getColumnIndexOrThrow(AudioColumns.TITLE));
                    String path = c.getString(c.getColumnIndexOrThrow(AudioColumns.DATA));
                    String composer = c.getString(c.getColumnIndexOrThrow(AudioColumns.COMPOSER));
                    String artist = c.getString(c.getColumnIndexOrThrow(AudioColumns.ARTIST));
                    String mime = c.getString(c.getColumnIndexOrThrow(AudioColumns.MIME_TYPE));
                    long size = c.getLong(c.getColumnIndexOrThrow(AudioColumns.SIZE));
                    long duration = c.getLong(c.getColumnIndexOrThrow(AudioColumns.DURATION));
                    String album = c.getString(c.getColumnIndexOrThrow(AudioColumns.ALBUM));
                    String albumKey = c.getString(c.getColumnIndexOrThrow(AudioColumns.ALBUM_ID));
                    int trackNum = c.getInt(c.getColumnIndexOrThrow(AudioColumns.TRACK));
                    String year = c.getString(c.getColumnIndexOrThrow(AudioColumns.YEAR));

                    String artDir;
                    String genre;

                    // Only the genre and album art path are read back from the cache. Artist,
                    // album and the other values always come from the current row, even for a
                    // cached song.
                    MediaCache.CachedSong cached = MediaCache.getInstance().getEntry(key);
                    if (cached == null) {
                        cached = new MediaCache.CachedSong();

                        cached.setArtist(artist);
                        cached.setAlbum(album);
                        cached.setAlbumId(albumKey);
                        cached.setComposer(composer);
                        cached.setYear(year);
                        cached.setTrackNumber(trackNum);
                        cached.setDuration(duration);

                        // The entry is stored before its genre and art path are filled. The
                        // setters below change the same object, so the cached entry receives those
                        // values.
                        MediaCache.getInstance().putEntry(key, cached);
                    }
                    genre = cached.getGenre();
                    // A song with no genre gets null from getGenreName on its first load, and the
                    // setter stores that as "". Later loads therefore pass "" instead of null.
                    if (genre == null) {
                        genre = getGenreName(key);
                        cached.setGenre(genre);
                    }

                    artDir = cached.getAlbumArtPath();
                    if (artDir == null) {
                        // The art path is looked up by the row's album id. A null result is cached
                        // as "", so it is not looked up again.
                        artDir = getAlbumArtPath(albumKey);
                        cached.setAlbumArtPath(artDir);
                    }

                    addSong(new LocalAudioItem(
                            getFilter(),
                            key,
                            name,
                            genre,
                            artist,
                            album,
                            albumKey,
                            artDir,
                            composer,
                            year,
                            trackNum,
                            duration,
                            path,
                            size,
                            mime
                    ));

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // An exception stops the loop; songs already added stay in the list, and the cursor is
            // closed in finally.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
