/*
 * Base for the local lists that run one media query and expose its rows as containers and items. A
 * subclass installs its query in the constructor through setProgressListener, and callers may then
 * narrow it with setFilter and setRange. The first call to getAlbums, getSongs or load runs
 * loadItems, which fills the two lists through addAlbum and addSong. The query is not run again
 * after that, so later filter or range changes do not alter the results. Single-row lookups for a
 * song's genre and an album's art path are also provided.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Audio.AlbumColumns;
import android.provider.MediaStore.Audio.GenresColumns;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.upnp.log.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaList implements ItemSource {

    /**
     * Filled only during loadItems; getAlbums returns this same list object.
     */
    private List<MediaContainer> albums = new ArrayList<MediaContainer>();
    private List<MediaItem> songs = new ArrayList<MediaItem>();
    private QueryBuilder progressListener = null;
    private final Context context;
    /**
     * Raw filter string handed to every created item; setFilter leaves it alone, and only
     * setFilter2 replaces it.
     */
    private String filter;
    /**
     * Set by setFilter once a selection has been added, and never reset.
     */
    private boolean filtered = false;
    private boolean loaded = false;

    public BaseMediaList(Context context, String query) {
        this.context = context;
        this.filter = query;
    }

    private void ensureLoaded() {
        if (!loaded) {
            loadItems();
            // loaded is set even when loading hit an error, because the loadItems of the three
            // lists catch their own exceptions; a failed load is therefore not retried.
            loaded = true;
        }
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public void setRange(long beginIndex, long itemCount) {
        // Example: setRange(20, 10) passes limit 10 and offset 20. A negative begin index, a count
        // of 0, or no query leaves the range unchanged.
        if (progressListener != null && beginIndex >= 0 && itemCount > 0) {
            progressListener.setLimitOffset(itemCount, beginIndex);
        }
    }

    protected void addAlbum(MediaContainer album) {
        albums.add(album);
    }

    protected void addSong(MediaItem song) {
        songs.add(song);
    }

    /**
     * Subclasses should call this to set the query they run when loading their items.
     */
    protected void setProgressListener(QueryBuilder progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Replaces the filter string that is passed on to created items.
     *
     * @param query Final (modified) query
     */
    protected void setFilter2(String query) {
        this.filter = query;
    }

    protected String getFilter() {
        return this.filter;
    }

    /**
     * Extends the query with the given selection, unless it is empty or "*".
     *
     * @param filter
     */
    @Override
    public void setFilter(String filter) {
        // An empty or "*" filter means no narrowing. Each accepted call adds another parenthesised
        // selection to the same query.
        if (filter != null && !filter.isEmpty() && !"*".equals(filter) && progressListener != null) {
            // Extend the current query using the filter
            progressListener.addSelection("(" + filter + ")");
            filtered = true;
        }
    }

    protected QueryBuilder getProgressListener() {
        return this.progressListener;
    }

    protected String getGenreName(String songId) {
        String genre = null;
        // Returns the genre name from the first row of the genre query for this song. The result
        // is null for a null or empty id, when there is no row, or on an error.
        if (songId != null && !songId.isEmpty()) {
            QueryBuilder query = MediaQueries.queryGenres(songId);
            Cursor cursor = null;
            try {
                cursor = QueryBuilder.query(getContext(), query);
                if (cursor != null && cursor.moveToFirst()) {
                    genre = cursor.getString(cursor.getColumnIndexOrThrow(GenresColumns.NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return genre;
    }

    protected String getAlbumArtPath(String albumId) {
        String path = null;
        if (albumId != null && !albumId.isEmpty()) {
            QueryBuilder query = MediaQueries.queryAlbumArt(albumId);
            Cursor cursor = null;
            String artPath = null;
            try {
                cursor = QueryBuilder.query(getContext(), query);
                if (cursor != null && cursor.moveToFirst()) {
                    artPath = cursor.getString(cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM_ART));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Only use a stored path whose file still exists
            if (artPath == null || new File(artPath).exists()) {
                path = artPath;
            }
            if (path == null) {
                // Get URI of cover...See if it is rendered
                Uri albumUri = MediaQueries.buildAlbumArtUri(albumId);
                if (albumUri != null) {
                    try {
                        // A successful decode of the album art URI is taken as a sign that art
                        // exists, and the same query is run once more to read its path. Any
                        // failure here returns path as it stands.
                        if (BitmapFactory.decodeStream(getContext().getContentResolver().openInputStream(albumUri)) != null) {
                            // Render did produce an image! Try to get the exact path once more
                            cursor = QueryBuilder.query(getContext(), query);
                            if (cursor != null && cursor.moveToFirst()) {
                                path = cursor.getString(cursor.getColumnIndexOrThrow(AlbumColumns.ALBUM_ART));
                            }
                        }
                    } catch (Exception e) {
                        return path;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }
        return path;
    }

    protected boolean isFiltered() {
        return filtered;
    }

    public List<MediaContainer> getAlbums() {
        ensureLoaded();
        return albums;
    }

    public List<MediaItem> getSongs() {
        ensureLoaded();
        return songs;
    }

    @Override
    public List<ContentObject> load() {
        // Albums come before songs in the combined list, and this call triggers the one-time load.
        List<ContentObject> contents = new ArrayList<ContentObject>();
        contents.addAll(getAlbums());
        contents.addAll(getSongs());
        return contents;
    }

    protected abstract void loadItems();
}
