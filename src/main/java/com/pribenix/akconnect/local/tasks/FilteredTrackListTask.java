/*
 * Pages through BrowseManager.searchByType results for one category and query, handing each page
 * to the callback after dropping entries whose files are gone. call() loads the window at the
 * current offset and limit, and deliverResult passes it to onTracksLoaded. That method filters the
 * page, reports it, and, when the page was full, advances offset, raises limit and calls execute2
 * for the next window. The same instance carries offset and limit from one page to the next, so
 * these steps depend on running in that order.
 */
package com.pribenix.akconnect.local.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.item.LocalAudioItem;
import com.pribenix.akconnect.local.item.LocalContainer;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;

public class FilteredTrackListTask extends ApiRequest {

    /**
     * The first request asks for at most 50 rows; every later request uses maxPageSize, 100.
     */
    private final int pageSize = 50;
    private final int maxPageSize = 100;

    private final BrowseCategory filter;
    private final String query;

    /**
     * Number of rows already consumed; it grows by the size of each full page.
     */
    private int offset = 0;
    private int limit = pageSize;

    public FilteredTrackListTask(BrowseCategory filter, String query, Callback2<List<ContentObject>> callback) {
        super(callback);
        this.filter = filter;
        this.query = query;
    }

    public List<ContentObject> loadTracks() throws Exception {
        return BrowseManager.getInstance().searchByType(filter, query, offset, limit);
    }

    /**
     * Drops null entries. Drops containers whose thumbnail path is set but whose file is missing,
     * hidden or unreadable, and audio items checked the same way on their file path. Other types,
     * and items with no path, are kept. A page that filters down to nothing still reaches
     * onSuccess as an empty list. Returns true only when no further page is requested.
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
        // The full-page test uses the unfiltered size, so stale entries do not stop paging.
        // Example: 50 rows give offset 50, limit 100 and another request; 37 rows next return true
        // and stop. A final empty page reaches no callback.
        if (songs != null && songs.size() >= limit) {
            // requests next batch of tracks
            offset += songs.size();
            limit = maxPageSize;
            loaded = false;
            // offset and limit are updated before execute2, so the next call() reads the new
            // window.
            execute2();
        }
        return loaded;
    }

    @Override
    protected boolean deliverResult(Object result) {
        // The cast is unchecked; call() returns the List from searchByType.
        return onTracksLoaded((List<ContentObject>) result);
    }

    @Override
    public Object call() throws Exception {
        return loadTracks();
    }

}
