/*
 * Runs a paged search against the service for one browse category and reports each page to a
 * callback. The constructor maps the category to a search type. call runs search2 through the
 * browser with the current offset and limit, and handleResults passes each non-empty page on. A
 * full page advances the offset, raises the limit and executes the task again. The first empty or
 * short page ends the paging with a single onError call.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiRequest;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalBrowser;
import com.pribenix.akconnect.streaming.tidal.service.TidalSearchType;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;

import java.util.List;

public class TidalSearchTask extends ApiRequest {

    /**
     * The first page asks for PAGE_SIZE items. Every later page asks for MAX_PAGE_SIZE.
     */
    private final int PAGE_SIZE = 100;
    private final int MAX_PAGE_SIZE = 200;

    private TidalServiceDelegate delegate;

    private TidalSearchType searchType = null;
    private int offset = 0;
    private int limit = PAGE_SIZE;

    private String query;
    /**
     * Holds the error status of the latest search, filled in by the browser. A code of 0 means no
     * service error was recorded.
     */
    private TidalServiceException results = null;

    public TidalSearchTask(@NonNull TidalServiceDelegate delegate, BrowseCategory category, String query, Callback2<List<ContentObject>> callback) {
        super(callback);

        this.delegate = delegate;

        this.query = query;

        // category must be non-null because the switch dereferences it. Categories other than
        // these four leave searchType null.
        switch (category) {
            case SONGS:
                searchType = TidalSearchType.TRACKS;
                break;
            case ALBUMS:
                searchType = TidalSearchType.ALBUMS;
                break;
            case ARTISTS:
                searchType = TidalSearchType.ARTISTS;
                break;
            case PLAYLISTS:
                searchType = TidalSearchType.PLAYLISTS;
                break;
        }
    }

    /**
     * A fresh status object is created on each call, so a later page never reports an earlier
     * page's error.
     */
    public List<ContentObject> search2() throws Exception {
        results = new TidalServiceException(0, 0, null);
        return TidalBrowser.getInstance().search(delegate, query, searchType, offset, limit, results);
    }

    /**
     * For example, with limit 100 a page of 100 results is delivered, then offset becomes 100 and
     * limit becomes 200. If the next page returns 150, that page is delivered and, being short,
     * ends the paging.
     */
    protected boolean handleResults(List<ContentObject> results) {

        if (results != null && results.size() > 0) {

            Callback2<List<ContentObject>> callback = getCallback();
            if (callback != null)
                callback.onSuccess(this, results, getTag());

            // A full page means more results may follow: fetch the next, larger page
            if (results.size() >= limit) {

                offset += results.size();
                limit = MAX_PAGE_SIZE;

                execute2();

                return false;
            }
        }

        // An empty or short page ends the paging here. onError receives the service error only if
        // its code is nonzero, otherwise null.
        Callback2<List<ContentObject>> callback = getCallback();
        if (callback != null)
            callback.onError(this, this.results != null && this.results.getCode() != 0 ? this.results : null, getTag());

        return false;
    }

    @Override
    protected boolean deliverResult(Object result) {
        return handleResults((List<ContentObject>) result);
    }

    /**
     * Any exception is reported as a generic TidalServiceException. Returning false leaves no
     * further error reporting to the base class.
     */
    @Override
    protected boolean shouldReportError(Exception ex) {

        Callback2<List<ContentObject>> callback = getCallback();
        if (callback != null)
            callback.onError(this, new TidalServiceException(), getTag());

        return false;
    }

    /**
     * Returns the page list produced by search2.
     */
    @Override
    public Object call() throws Exception {
        return search2();
    }
}
