/*
 * Pages through BrowseManager.searchByQuery results for one filter id: 50 rows first, then up to
 * 100 per request. Each page goes through deliverResult to onTracksLoaded. That method drops null
 * entries and local items whose file is missing or unreadable, reports the rest to the callback,
 * and on a full page advances offset and limit and calls execute2. Because the instance keeps
 * offset and limit between pages, each call() reads the window left by the previous page.
 */
package com.pribenix.akconnect.local.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.item.LocalAudioItem;
import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;

/**
 * Retrieves tracks from phone in paginated mode.
 */
public class TrackListTask extends ApiRequest {

    private final int pageSize = 50;
    private final int maxPageSize = 100;

    private final String filterId;

    private int offset = 0;
    private int limit = pageSize;

    public TrackListTask(String filterId, Callback2<List<ContentObject>> callback) {
        super(callback);
        // A null or empty filter id is replaced with "0", so searchByQuery never receives null or
        // empty from this task.
        this.filterId = (filterId == null || filterId.isEmpty()) ? "0" : filterId;
    }

    public List<ContentObject> loadTracks() throws Exception {
        return BrowseManager.getInstance().searchByQuery(filterId, offset, limit);
    }

    /**
     * Containers are checked by thumbnail path and audio items by file path. Each is kept when its
     * path is null, and other types are kept unchecked. Paging uses the unfiltered size: 50 rows
     * with 10 stale entries still report 40 items and request another page.
     */
    protected boolean onTracksLoaded(List<ContentObject> songs) {
        boolean loaded = true;
        if (songs != null && songs.size() > 0) {
            // filter out tracks that don't exist anymore
            List<ContentObject> filteredItems = new ArrayList<ContentObject>();
            for (ContentObject co : songs) {
                if ( co == null ) {
                    continue;
                } else if ( co instanceof LocalContainer ) {
                    final LocalContainer container = (LocalContainer)co;
                    if ( container.getThumbnailPath() != null ) {
                        File f = new File(container.getThumbnailPath());
                        if ( !f.exists() || f.isHidden() || !f.canRead() ) {
                            continue;
                        }
                    }
                } else if ( co instanceof LocalAudioItem ) {
                    final LocalAudioItem item = (LocalAudioItem)co;
                    if ( item.getFilePath() != null ) {
                        File f = new File(item.getFilePath());
                        if ( !f.exists() || f.isHidden() || !f.canRead() ) {
                            continue;
                        }
                    }
                }
                filteredItems.add(co);
            }
            Callback2<List<ContentObject>> c = getCallback();
            if (c != null) {
                c.onSuccess(this, filteredItems, getTag());
            }
        }
        // Example: pages of 50, 100 and 0 rows leave offset at 150 after the second page; the
        // empty third page sends nothing and returns true.
        if (songs != null && songs.size() >= limit) {
            // requests next batch of tracks
            offset += songs.size();
            limit = maxPageSize;
            loaded = false;
            execute2();
        }
        return loaded;
    }

    @Override
    protected boolean deliverResult(Object result) {
        // The cast is unchecked; call() supplies the List returned by searchByQuery.
        return onTracksLoaded((List<ContentObject>)result);
    }

    @Override
    public Object call() throws Exception {
        return loadTracks();
    }
}
