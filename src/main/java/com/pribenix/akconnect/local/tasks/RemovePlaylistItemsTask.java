/*
 * Request that removes the given members through PlaylistManager.removeItems; no playlist is
 * passed in, only the item list reaches PlaylistManager.
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;

import java.util.List;

/**
 * Removes specified playlist members from the playlist.
 */
public class RemovePlaylistItemsTask extends ContextTask {

    private final List<MediaItem> items;

    public RemovePlaylistItemsTask(Context context, List<MediaItem> items, Callback2<Void> callback) {
        super(context, callback);
        this.items = items;
    }

    /**
     * A null or empty list throws before PlaylistManager is called. A false result from
     * removeItems also throws, so a normal return of null means the removal succeeded.
     */
    public Void removeItems() throws Exception {
        if ( items == null || items.isEmpty() ) throw new Exception("Cannot remove items from the playlist");
        if ( !PlaylistManager.removeItems(context, items) ) throw new Exception("Failed to add playlist members");
        return null;
    }

    @Override
    public Object call() throws Exception {
        return removeItems();
    }
}
