/*
 * Runs one search across every BrowseCategory on the current Server2 and keeps the results per
 * category. search cancels whatever is pending and clears all lists, then starts one
 * searchCategory request per category and records it in pendingRequests. Callbacks are accepted
 * only from the request still recorded for their category, so results of cancelled or replaced
 * searches are dropped. Each success batch is appended to its category list and passed to
 * listeners, while an error or the null-error end signal removes the pending entry and calls
 * onFailed.
 */
package com.pribenix.akconnect.model;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.util.ListenerList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ContentLoader {

    /**
     * Told per category: onLoaded with each new batch of results, onFailed when the category's
     * request ends, by error or by its normal end signal.
     */
    public interface Listener {
        void onLoaded(@NonNull BrowseCategory category, List<ContentObject> items);
        void onFailed(@NonNull BrowseCategory category);
    }

    private Server2 server = null;
    private String query = null;
    /**
     * One list per category, created in the constructor and reused; clearing and appending mutate
     * the same list that getItems hands out.
     */
    private final Map<BrowseCategory, List<ContentObject>> items = Collections.synchronizedMap(
            new EnumMap<BrowseCategory, List<ContentObject>>(BrowseCategory.class));
    /**
     * The request currently running for each category; an entry exists only from a successful
     * start until its end callback or cancelPending.
     */
    private final Map<BrowseCategory, Cancellable> pendingRequests;
    private final ListenerList<Listener> listeners;

    public ContentLoader() {
        super();
        // Every category gets an empty list up front, so getItems returns a list, not null, for
        // any category.
        for (BrowseCategory c : BrowseCategory.values()) {
            items.put(c, new ArrayList<ContentObject>());
        }
        pendingRequests = Collections.synchronizedMap(
                new EnumMap<BrowseCategory, Cancellable>(BrowseCategory.class));
        listeners = new ListenerList<>();
    }

    /**
     * Listeners get only the new batch, not the whole accumulated list; use getItems for that.
     */
    private void notifyLoaded(@NonNull BrowseCategory category, List<ContentObject> items) {
        for (Listener l : listeners.getItems()) {
            l.onLoaded(category, items);
        }
    }

    /**
     * Precondition: server is non-null, which search checks before calling. Returns false when
     * searchCategory gives no request, leaving the category idle.
     */
    private boolean startLoad(@NonNull BrowseCategory category, final String query) {
        boolean started = false;
        Callback2<List<ContentObject>> callback = new Callback2<List<ContentObject>>() {

            @Override
            public void onSuccess(Cancellable<List<ContentObject>> request, List<ContentObject> result,
                                  Object userData) {
                // The category is read from userData, which is passed as the last argument of
                // searchCategory below.
                final BrowseCategory category = (BrowseCategory) userData;
                // Identity check: after cancelPending or a newer search the map holds another
                // request or none, so late results are ignored.
                if (pendingRequests.get(category) == request) {
                    // Success does not end the request, so several batches may arrive and
                    // accumulate; batches of 20 then 5 give 25 stored items while onLoaded sees 20
                    // and then 5.
                    items.get(category).addAll(result);
                    notifyLoaded(category, result);
                }
            }

            @Override
            public void onError(Cancellable<List<ContentObject>> request, ApiError error, Object userData) {
                final BrowseCategory category = (BrowseCategory) userData;
                // Any error callback for the current request ends it and reports failure for that
                // category; a null error (finished) is reported the same way, as the search screen
                // waits for it to end an empty search.
                if (pendingRequests.get(category) == request) {
                    pendingRequests.remove(category);
                    notifyFailed(category);
                }
            }
        };
        Cancellable request = server.searchCategory(category, query, callback, category);
        if (request != null) {
            pendingRequests.put(category, request);
            started = true;
        }
        return started;
    }

    private void notifyFailed(@NonNull BrowseCategory category) {
        for (Listener l : listeners.getItems()) {
            l.onFailed(category);
        }
    }

    private void clearItems() {
        query = null;
        for (BrowseCategory c : BrowseCategory.values()) {
            List<ContentObject> categoryItems = items.get(c);
            if (categoryItems != null) {
                categoryItems.clear();
            }
        }
    }

    public Server2 getServer() {
        return server;
    }

    public List<ContentObject> getItems(@NonNull BrowseCategory category) {
        return items.get(category);
    }

    public void setServer(Server2 server) {
        // Only a different server resets state: the same instance or an equal one keeps the
        // current object, its pending requests and items, while any change, including to or from
        // null, cancels everything first.
        if (this.server != server) {
            if (this.server == null || server == null || !this.server.equals(server)) {
                cancelPending();
                this.server = server;
            }
        }
    }

    public void addListener(Listener l) {
        listeners.addItem(l);
    }

    public boolean search(String query) {
        boolean changed = false;
        // cancelPending also resets query to null, so the new query must be stored after it.
        cancelPending();
        this.query = query;
        // With no server the lists stay cleared and false is returned.
        if (server != null) {
            for (BrowseCategory c : BrowseCategory.values()) {
                // changed becomes true if at least one category started a request.
                if (startLoad(c, query)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Runs the current query again on the current server. Without a query nothing is started and
     * false is returned.
     */
    public boolean reload() {
        // search receives this value; its cancelPending sets the field to null before storing it
        // again.
        final String current = query;
        return current != null && search(current);
    }

    public void cancelPending() {
        for (BrowseCategory category : pendingRequests.keySet()) {
            Cancellable request = pendingRequests.get(category);
            if (request != null) {
                request.cancel();
            }
        }
        // Clearing the map after cancelling makes any late callback from those requests fail the
        // identity check.
        pendingRequests.clear();
        // Cancelling also drops the lists and the query, so a cancelled search leaves no partial
        // results.
        clearItems();
    }

    public void removeListener(Listener l) {
        listeners.removeItem(l);
    }

    public boolean hasItems(@NonNull BrowseCategory category) {
        List<ContentObject> categoryItems = items.get(category);
        return categoryItems != null && !categoryItems.isEmpty();
    }

    public String getQuery() {
        return query;
    }

    /**
     * Idle means no recorded request, whether it ended, failed, never started or was cancelled.
     */
    public boolean isIdle(@NonNull BrowseCategory category) {
        return pendingRequests.get(category) == null;
    }

    /**
     * True unless some category is still pending with no items yet; a pending category already
     * holding 3 items counts as loaded, so partial results can be shown.
     */
    public boolean isLoaded() {
        boolean result = true;
        for (BrowseCategory c : BrowseCategory.values()) {
            if (!isIdle(c) && !hasItems(c)) {
                result = false;
                break;
            }
        }
        return result;
    }

    public boolean isLoading() {
        // True while any category has a recorded request.
        return pendingRequests.size() > 0;
    }
}
