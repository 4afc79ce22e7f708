/*
 * Builds the album containers for a local browse. The constructor installs an album query,
 * optionally narrowed to one artist, and loadItems runs it once, turning each cursor row into a
 * LocalContainer of type ALBUM.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.AlbumColumns;

import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.upnp.log.QueryBuilder;

public class AlbumList extends BaseMediaList {

    public AlbumList(Context context, String query) {
        this(context, query, null);
    }

    public AlbumList(Context context, String query, String artistKey) {
        super(context, query);
        // An artist key of "0" is treated the same as no key, so queryAlbums receives null and the
        // album query is not narrowed to an artist.
        if ("0".equals(artistKey)) {
            artistKey = null;
        }
        setProgressListener(MediaQueries.queryAlbums(artistKey));
    }

    @Override
    protected void loadItems() {
        Cursor c = null;
        try {
            c = QueryBuilder.query(getContext(), getProgressListener());
            if (c != null && c.moveToFirst()) {
                do {
                    String albumKey = c.getString(c.getColumnIndexOrThrow("_id"));
                    String album = c.getString(c.getColumnIndexOrThrow(AlbumColumns.ALBUM));
                    String albumArt = c.getString(c.getColumnIndexOrThrow(AlbumColumns.ALBUM_ART));
                    String artist = c.getString(c.getColumnIndexOrThrow(AlbumColumns.ARTIST));
                    int songCount = c.getInt(c.getColumnIndexOrThrow(AlbumColumns.NUMBER_OF_SONGS));
                    // The row id is passed twice, as the container id and as its album key, and
                    // the current filter string is copied into every container.
                    addAlbum(new LocalContainer(getFilter(), albumKey, album, artist, albumKey, albumArt,
                            songCount, ContainerType.ALBUM));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any failure, including a column missing for getColumnIndexOrThrow, ends the loop;
            // albums added before it stay in the list.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
