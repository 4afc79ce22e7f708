/*
 * Content server operations built on Device2: browsing, search, editing and playlist management.
 * Every operation is asynchronous, taking a Callback2 and a userData object and returning a
 * Cancellable. ContentLoader passes the BrowseCategory as userData to searchCategory and treats a
 * null return as a request that never started. getContentVersion, together with ServerListener
 * being told a new version, lets callers see when content changed.
 */
package com.pribenix.akconnect.model.device;

import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;

import java.util.List;

public interface Server2 extends Device2 {

    String getContentVersion();

    Cancellable browseRoot(
            Callback2<List<ContentObject>> callback,
            Object userData);

    /**
     * Children arrive as MediaItem, while browse and browseRoot report ContentObject.
     */
    Cancellable browseChildren(
            ContentObject item,
            Callback2<List<MediaItem>> callback,
            Object userData);
    /**
     * Boxed Boolean, so the result may be null and unboxing it directly can throw.
     */
    Boolean isSearchable();

    Cancellable renameItem(
            ContentObject target,
            String name,
            Callback2<Void> callback,
            Object userData);

    Cancellable addToPlaylist(
            ContentObject target,
            List<MediaItem> resources,
            Callback2<Void> callback,
            Object userData);
    Cancellable searchCategory(
            BrowseCategory category,
            String query,
            Callback2<List<ContentObject>> callback,
            Object userData);

    Cancellable browse(
            String containerId,
            Callback2<List<ContentObject>> callback,
            Object userData);

    Cancellable deleteItems(
            List<ContentObject> items,
            Callback2<Void> callback,
            Object userData);

    void invalidate(String name);

    void addListener(ServerListener listener);

    void removeListener(ServerListener listener);

    Cancellable removeFromPlaylist(
            ContentObject item,
            List<MediaItem> resources,
            Callback2<Void> callback,
            Object userData);

    Cancellable createPlaylist(
            String name,
            Callback2<ContentObject> callback,
            Object userData
    );
}
