/*
 * Lists artists as containers of type ARTIST, one per row of the artist query. The artist name
 * serves as both title and artist, and the album count becomes the child count.
 */
package com.pribenix.akconnect.local.browse;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.ArtistColumns;

import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.upnp.log.QueryBuilder;

public class ArtistList extends BaseMediaList {

    public ArtistList(Context context, String query) {
        super(context, query);
        setProgressListener(MediaQueries.queryArtists());
    }

    @Override
    protected void loadItems() {
        Cursor c = null;
        try {
            c = QueryBuilder.query(getContext(), getProgressListener());
            if (c != null && c.moveToFirst()) {
                do {
                    String artistKey = c.getString(c.getColumnIndexOrThrow("_id"));
                    String artist = c.getString(c.getColumnIndexOrThrow(ArtistColumns.ARTIST));
                    int albumCount = c.getInt(c.getColumnIndexOrThrow(ArtistColumns.NUMBER_OF_ALBUMS));
                    // isFiltered only turns true once setFilter has added a selection, so the
                    // filter must be set before the first load for the suffix to appear; for
                    // example, id "12" becomes "12$0".
                    if (isFiltered()) {
                        // Filtered results get a "$0" suffix on their id
                        addAlbum(new LocalContainer(getFilter(), artistKey+ "$0", artist, artist, null, null,
                                albumCount, ContainerType.ARTIST));
                    } else {
                        addAlbum(new LocalContainer(getFilter(), artistKey, artist, artist, null, null,
                                albumCount, ContainerType.ARTIST));
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // An error drops the remaining rows, and the finally block still closes the cursor.
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
