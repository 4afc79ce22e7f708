/*
 * Pages through playlist names from PlaylistManager.getPlaylistNames: 50 on the first request and
 * up to 100 after that. Each non-empty page goes to the callback. loadPlaylists copies each page
 * into an ArrayList. onPlaylistsLoaded checks whether the page was full and, if so, advances
 * offset, switches limit to maxPageSize and calls execute2.
 */
package com.pribenix.akconnect.local.tasks;

import android.content.Context;

import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.Callback2;

import java.util.ArrayList;
import java.util.List;

public class PlaylistsPageTask extends ContextTask {

    private final int pageSize = 50;
    private final int maxPageSize = 100;

    private int offset = 0;
    private int limit = pageSize;

    public PlaylistsPageTask(Context context, Callback2 callback) {
        super(context, callback);
    }

    public List<ContentObject> loadPlaylists() throws Exception {
        return new ArrayList<ContentObject>(PlaylistManager.getPlaylistNames(context, offset, limit));
    }

    protected boolean onPlaylistsLoaded(List<ContentObject> playlists) {
        boolean loaded = true;
        if (playlists != null && playlists.size() > 0) {
            Callback2<List<ContentObject>> c = getCallback();
            if ( c != null ) {
                c.onSuccess(this, playlists, getTag());
            }
        }
        // A page shorter than limit ends paging and returns true. For example, pages of 50, 100
        // and 30 rows take three requests and leave offset at 150.
        if (playlists != null && playlists.size() >= limit) {
            // requests next batch of items
            offset += playlists.size();
            limit = maxPageSize;
            loaded = false;
            execute2();
        }
        return loaded;
    }

    @Override
    protected boolean deliverResult(Object result) {
        return onPlaylistsLoaded((List<ContentObject>) result);
    }

    @Override
    public Object call() throws Exception {
        return loadPlaylists();
    }
}
