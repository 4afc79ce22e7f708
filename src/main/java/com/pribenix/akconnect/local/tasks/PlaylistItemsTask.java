/*
 * Loads one playlist's members in pages through PlaylistManager.getPlaylistItems: at most 20 on
 * the first request, then up to 50 per request. call() fetches the window at offset and limit, and
 * deliverResult passes it to onItemsLoaded. That method reports non-empty pages to the callback
 * and, on a full page, moves the window and calls execute2 for the next one.
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;

import java.util.List;

/**
 * Task that retrieves playlist members in paginated mode.
 */
public class PlaylistItemsTask extends ContextTask {

    private final int pageSize = 20;
    private final int maxPageSize = 50;

    private final ContentObject playlist;

    private int offset = 0;
    private int limit = pageSize;

    public PlaylistItemsTask(Context context, ContentObject playlist, Callback2<List<MediaItem>> callback) {
        super(context, callback);
        this.playlist = playlist;
    }

    /**
     * The playlist and its object id are checked again on every page; either being null or empty
     * throws before PlaylistManager is called.
     */
    public List<MediaItem> loadPlaylistItems() throws Exception {
        if ( playlist == null ) throw new Exception("Invalid playlist.");
        String playlistID = playlist.getObjectId();
        if ( playlistID == null || playlistID.isEmpty() ) throw new Exception("Invalid playlist ID.");
        return PlaylistManager.getPlaylistItems(context, playlistID, offset, limit);
    }

    protected boolean onItemsLoaded(List<MediaItem> items) {
        boolean loaded = true;
        if (items != null && items.size() > 0) {
            Callback2<List<MediaItem>> c = getCallback();
            if ( c != null ) {
                c.onSuccess(this, items, getTag());
            }
        }
        // Example: 20 items on the first page give offset 20, limit 50 and a new request; 12 items
        // next return true and end paging. A final empty page is not sent to the callback.
        if (items != null && items.size() >= limit) {
            // requests next batch of items
            offset += items.size();
            limit = maxPageSize;
            loaded = false;
            execute2();
        }
        return loaded;
    }

    @Override
    protected boolean deliverResult(Object result) {
        return onItemsLoaded((List<MediaItem>)result);
    }

    @Override
    public Object call() throws Exception {
        return loadPlaylistItems();
    }
}
