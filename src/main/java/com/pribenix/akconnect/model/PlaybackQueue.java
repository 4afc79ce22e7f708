/*
 * Keeps the playback queue as three lists. The first is the master list of tracks in insertion
 * order. The second is the play order, which equals the master list or is shuffled in place by a
 * background AsyncTask. The third is a history of visited items that drives next and previous
 * navigation. Each entry is wrapped in an IndexedMediaItem with an id drawn from maxItemId. While
 * a ShuffleTask is pending, index lookups use the master list; when it finishes, history is moved
 * to the front of the play order. Shuffle and repeat settings are loaded from and saved to
 * AppPreferences.
 */
package com.pribenix.akconnect.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.media2.IndexedMediaItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.task.CallableTask;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * The holder of playback queue items
 */

public class PlaybackQueue {
    private final String tag;

    private final Context context;

    private final int selectedIndex;

    /**
     * Master list in insertion order. addItems inserts into it at the chosen placement, and
     * nowPlaying is rebuilt from it whenever a shuffle is cancelled or toggled.
     */
    private final List<IndexedMediaItem> items;
    /**
     * Play order. It is a copy of items in the same order, or the same elements reordered in place
     * by ShuffleTask when shuffle is on.
     */
    private final List<IndexedMediaItem> nowPlaying;
    /**
     * Items visited so far, in visiting order. findNext and findPrevious step through it, and it
     * counts as full once its size reaches items.size().
     */
    private final List<IndexedMediaItem> history;

    private PlaybackListener listener;

    /**
     * Highest id handed out to an IndexedMediaItem, or -1 for none. addItems pre-increments it and
     * removeItems recomputes it from the remaining items.
     */
    private int maxItemId;
    /**
     * Position of currentItem in nowPlaying, or in items while a shuffle task is pending; -1 when
     * nothing is current.
     */
    private int currentIndex;
    private IndexedMediaItem currentItem;
    /**
     * Number of entries in items whose track is searchable, as last recomputed by countPlayable.
     */
    private int playableCount;

    private boolean shuffle;
    private RepeatMode repeatMode;

    /**
     * Non-null while a shuffle of nowPlaying is running on another thread. Code that needs an
     * index then looks in items instead, because nowPlaying is being reordered.
     */
    private ShuffleTask shuffleTask;
    /**
     * Generator for random picks, created on first use. cancelShuffle and finishShuffle drop it.
     */
    private Random random;

    /**
     * Callbacks made after device changes. onCurrentItemChanged receives the item that was dropped
     * and its replacement, which may be null.
     */
    public interface PlaybackListener {
        void onQueueChanged();

        void onCurrentItemChanged(@NonNull IndexedMediaItem oldItem, IndexedMediaItem newItem);
    }

    /**
     * Starts with empty lists and no current item, then loads shuffle and repeat mode from
     * AppPreferences. No shuffle task runs until items are set.
     */
    PlaybackQueue(final Context context, final PlaybackListener l) {
        this.tag = LogUtil.getTag(getClass());

        this.selectedIndex = -1;

        this.items = new ArrayList<>();
        this.nowPlaying = new ArrayList<>();
        this.history = new ArrayList<>();

        this.maxItemId = -1;
        this.currentIndex = -1;

        this.currentItem = null;
        this.playableCount = 0;

        this.shuffle = false;
        this.repeatMode = RepeatMode.NONE;

        this.shuffleTask = null;
        this.random = null;

        this.listener = null;

        this.context = context;
        this.listener = l;

        this.shuffle = AppPreferences.isShuffle(context);
        this.repeatMode = RepeatMode.fromValue(AppPreferences.getRepeatMode(context));
    }

    boolean isShuffle() {
        synchronized (this) {
            return shuffle;
        }
    }

    @NonNull RepeatMode getRepeatMode() {
        synchronized (this) {
            return repeatMode;
        }
    }

    /**
     * Reads playableCount without taking the lock; the queue's own callers use it inside
     * synchronized blocks.
     */
    public boolean hasPlayableItems() {
        return playableCount > 0;
    }

    int getPlayableCount() {
        return playableCount;
    }

    /**
     * A null mode is treated as NONE, and the preference is written only when the mode actually
     * changes.
     */
    void setRepeatMode(final RepeatMode repeatMode) {
        synchronized (this) {
            final RepeatMode mode = (repeatMode == null) ? RepeatMode.NONE : repeatMode;
            if (this.repeatMode != mode) {
                this.repeatMode = mode;
                AppPreferences.setRepeatMode(context, this.repeatMode.getValue());
            }
        }
    }

    /**
     * Builds a snapshot of items through copyItems on the task and hands it to l. With no listener
     * nothing runs and null is returned, so callers must check for null.
     */
    public CallableTask fetchItems(final TaskListener<Collection<IndexedMediaItem>> l) {
        if (l == null) {
            return null;
        } else {
            final CallableTask<Collection<IndexedMediaItem>> task;
            task = new CallableTask<>();
            task.setListener(l);
            task.setCallable(new Callable<Collection<IndexedMediaItem>>() {
                @Override
                public Collection<IndexedMediaItem> call() throws Exception {
                    return copyItems();
                }
            });
            task.execute();
            return task;
        }
    }

    /**
     * Runs markDevice as a task and returns it; no listener is attached. Tracks are matched by
     * comparing the device name with each track's URI.
     */
    CallableTask<Void> updateDeviceAsync(@NonNull final Server2 device, final boolean on) {
        final CallableTask<Void> task;

        task = new CallableTask<>();
        task.setCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                markDevice(device, on);
                return null;
            }
        });
        task.execute();

        return task;
    }

    /**
     * Removes the given items on a CallableTask and reports to l when done. The list reference is
     * captured as passed, not copied.
     */
    CallableTask removeItemsAsync(final List<IndexedMediaItem> items,
                               final TaskListener<Void> l) {
        final CallableTask<Void> task;

        task = new CallableTask<>();
        task.setListener(l);
        task.setCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                removeItems(items);
                return null;
            }
        });
        task.execute();

        return task;
    }

    /**
     * Runs replaceItems on a CallableTask like removeItemsAsync does, but does not return the task
     * to the caller.
     */
    public void replaceItemsAsync(final List<IndexedMediaItem> items,
                                  final TaskListener<Void> l) {
        final CallableTask<Void> task;

        task = new CallableTask<>();
        task.setListener(l);
        task.setCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                replaceItems(items);
                return null;
            }
        });
        task.execute();
    }

    /**
     * Replaces the whole queue and sets the current item. That is the entry equal to selected;
     * failing that, the first searchable entry, or a random searchable pick when shuffle is on.
     * History is then the play-order prefix up to the current item, or only the current item when
     * shuffled.
     */
    void setItems(List<MediaItem> items, MediaItem selected) {
        synchronized (this) {
            // Any pending shuffle must stop first, because it reorders nowPlaying, which is
            // cleared next.
            cancelShuffle();

            this.items.clear();
            this.nowPlaying.clear();

            this.currentItem = null;
            this.currentIndex = -1;

            this.maxItemId = -1;

            clearHistory();

            IndexedMediaItem selectedItem;

            selectedItem = null;

            if (items != null && items.size() > 0) {
                for (int i = 0; i < items.size(); i ++) {
                    final MediaItem src;

                    if ((src = items.get(i)) != null) {
                        IndexedMediaItem dest;

                        try {
                            // The source position becomes the id, so skipped null entries leave
                            // gaps in the ids.
                            dest = new IndexedMediaItem(src, i);
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                            dest = null;
                        }

                        if (dest != null) {
                            this.items.add(dest);
                            this.nowPlaying.add(dest);

                            if (src.equals(selected)) {
                                selectedItem = dest;
                            }
                        }
                    }
                }

                // Counts null and failed entries too, so ids from a later addItems start above
                // every position used here.
                this.maxItemId = items.size() - 1;
            }

            countPlayable();

            if (hasPlayableItems()) {
                if (selectedItem == null) {
                    // With shuffle off, the first searchable entry wins: for three items where
                    // only the second is searchable, index 0 fails and index 1 becomes current.
                    // With shuffle on, each of up to items.size() attempts draws a random index,
                    // and the same index can be drawn twice.
                    for (int i = 0, index; i < this.items.size(); i ++) {
                        if (shuffle) {
                            if (random == null) {
                                random = new Random();
                            }

                            index = random.nextInt(this.items.size());
                        } else {
                            index = i;
                        }

                        final IndexedMediaItem candidate = this.items.get(index);

                        if (candidate.getItem().isSearchable()) {
                            this.currentItem = candidate;
                            break;
                        }
                    }
                } else {
                    this.currentItem = selectedItem;
                }

                if (this.currentItem != null) {
                    // No shuffle has run yet, so nowPlaying still matches items and this index is
                    // valid in both lists.
                    this.currentIndex = this.nowPlaying.indexOf(this.currentItem);

                    if (shuffle) {
                        addHistory(this.currentItem);
                    } else {
                        // History becomes every item up to and including the current one. For
                        // example, current at index 2 gives a history of indices 0, 1 and 2, so
                        // going back walks through them.
                        setHistory(this.nowPlaying.subList(0, this.currentIndex + 1));
                    }
                }

                if (shuffle) {
                    // Started after history is set, because finishShuffle moves history to the
                    // front of the shuffled order.
                    startShuffle();
                }
            }
        }
    }

    /**
     * Toggling rebuilds nowPlaying from items in insertion order and resets history around the
     * current item. Turning shuffle on also starts a new ShuffleTask. The preference is saved only
     * when the value changes.
     */
    void setShuffle(final boolean shuffle) {
        synchronized (this) {
            if (this.shuffle != shuffle) {
                cancelShuffle();

                this.shuffle = shuffle;
                this.nowPlaying.clear();

                this.clearHistory();

                if (items.size() > 0) {
                    this.nowPlaying.addAll(items);

                    if (this.currentItem != null) {
                        this.currentIndex = nowPlaying.indexOf(this.currentItem);

                        // The current item is not among items, so nothing is left current.
                        if (this.currentIndex == -1) {
                            this.currentItem = null;
                            this.currentIndex = -1;
                        } else {
                            if (this.shuffle) {
                                addHistory(this.currentItem);
                            } else {
                                setHistory(this.nowPlaying.subList(0, this.currentIndex + 1));
                            }
                        }
                    }

                    if (this.shuffle) {
                        startShuffle();
                    }
                }

                AppPreferences.setShuffle(context, shuffle);
            }
        }
    }

    /**
     * Empties all three lists and resets current state. maxItemId is not reset, so ids from a
     * later addItems continue from the old value.
     */
    void clear() {
        cancelShuffle();

        items.clear();
        nowPlaying.clear();
        history.clear();

        this.currentItem = null;
        this.currentIndex = -1;
        this.playableCount = 0;
    }

    /**
     * Returns true only when item differs from the current one by both identity and equals. A null
     * item, or one not in the queue, clears the current item and the history. With shuffle on, the
     * item moves to the end of history; otherwise history becomes the play-order prefix up to the
     * item.
     */
    boolean setCurrentItem(final IndexedMediaItem item) {
        boolean result = false;

        synchronized (this) {
            if ((currentItem != item) && (currentItem == null || !currentItem.equals(item))) {
                currentItem = item;

                if (currentItem != null && !items.isEmpty()) {
                    final int index;

                    // While shuffling, nowPlaying is being reordered, so the index is taken from
                    // items.
                    if (shuffleTask != null) {
                        index = items.indexOf(currentItem);
                    } else {
                        index = nowPlaying.indexOf(currentItem);
                    }

                    if (index != -1) {
                        currentIndex = index;

                        if (shuffle) {
                            // Once every item has been visited, a new round begins with an empty
                            // history and, if none is pending, a fresh shuffle.
                            if (isHistoryFull()) {
                                clearHistory();

                                if (shuffleTask == null) {
                                    startShuffle();
                                }
                            }

                            // Removing before adding moves an already visited item to the end,
                            // because addHistory ignores items already present.
                            history.remove(currentItem);
                            addHistory(currentItem);
                        } else {
                            setHistory(nowPlaying.subList(0, currentIndex + 1));
                        }
                    } else {
                        currentItem = null;
                        currentIndex = -1;

                        clearHistory();
                    }
                } else {
                    currentItem = null;
                    currentIndex = -1;

                    clearHistory();
                }

                result = true;
            }
        }

        return result;
    }

    @Nullable
    public IndexedMediaItem getCurrentItem() {
        synchronized (this) {
            return currentItem;
        }
    }

    /**
     * Inserts the non-null items at the top, at the bottom, or just after the current item, giving
     * each a new id. Returns the first inserted item, or null when nothing was inserted. Any
     * pending shuffle is cancelled and nowPlaying is rebuilt in insertion order, then reshuffled
     * when shuffle is on.
     */
    IndexedMediaItem addItems(List<MediaItem> items, Placement placement) {
        IndexedMediaItem firstItem;

        firstItem = null;

        if (items != null && !items.isEmpty()) {
            synchronized (this) {
                // Cancel shuffle
                cancelShuffle();

                final int size;
                final int offset;

                size = items.size();

                // Five items with current at index 1 and CURRENT_SONG give offset 2, so new items
                // follow the current one. If currentItem is missing from items, indexOf gives -1
                // and the offset becomes 0. An unrecognised placement gives -1, and nothing is
                // added.
                offset = (placement == Placement.TOP) ? 0 : (
                     (placement == Placement.BOTTOM) ? this.items.size() : (
                             (placement == Placement.CURRENT_SONG) ?
                                     ((this.currentItem == null || this.items.isEmpty()) ? 0 : this.items.indexOf(this.currentItem) + 1)
                                     : -1
                     )
                );

                if (offset >= 0) {
                    int position = offset;
                    for (int i = 0; i < size; i++) {
                        final MediaItem src;

                        if ((src = items.get(i)) != null) {
                            IndexedMediaItem dest = null;

                            try {
                                // Pre-incrementing continues after the highest id used: maxItemId
                                // 4 gives ids 5, 6 and so on.
                                dest = new IndexedMediaItem(src, ++maxItemId);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }

                            if (dest != null) {
                                // Advancing the position keeps the new items in their given order.
                                this.items.add(position++, dest);
                                firstItem = (firstItem == null) ? dest : firstItem;
                            }
                        }
                    }

                    // Rebuild now playing list with all the items
                    nowPlaying.clear();
                    nowPlaying.addAll(this.items);

                    countPlayable();

                    if (currentItem != null) {
                        currentIndex = nowPlaying.indexOf(currentItem);

                        if (shuffle) {
                            // With shuffle on, existing history is kept, and the current item is
                            // added only if it is missing.
                            addHistory(currentItem);
                        } else {
                            setHistory(nowPlaying.subList(0, currentIndex + 1));
                        }
                    }

                    if (shuffle) {
                        startShuffle();
                    }
                }
            }
        }

        return firstItem;
    }

    @Nullable IndexedMediaItem getPreviousItem() {
        return findPrevious(currentItem);
    }

    /**
     * force skips the repeat-one rule and lets a finished round restart even when repeat is off.
     */
    @Nullable IndexedMediaItem nextItem(boolean force) {
        return findNext(currentItem, currentIndex, force);
    }

    @Nullable
    private IndexedMediaItem findNext(IndexedMediaItem oldItem, final int oldIndex, final boolean force) {
        synchronized (this) {
            int index = oldIndex;
            int historyIndex = -1;

            IndexedMediaItem item = null;

            if (hasPlayableItems()) {
                // Under repeat-one without force, no other item is chosen; a null or unsearchable
                // oldItem gives a null result.
                if (!force && repeatMode == RepeatMode.ONE) {
                    if (oldItem != null && oldItem.getItem().isSearchable()) {
                        return oldItem;
                    }
                } else {
                    if (oldItem != null) {
                        historyIndex = history.indexOf(oldItem);
                    }

                    // oldItem sits inside history, as after stepping back, so the following
                    // history entry is replayed instead of choosing anew.
                    if (historyIndex >= 0 && historyIndex < history.size() - 1) {
                        item = history.get(historyIndex + 1);

                        index = (shuffleTask != null) ? items.indexOf(item) : nowPlaying.indexOf(item);
                    } else {
                        // Every item has been visited. With force or a repeat mode the round
                        // restarts; with repeat off and no force, playback ends here.
                        if (isHistoryFull()) {
                            if (force || repeatMode != RepeatMode.NONE) {
                                clearHistory();

                                if (shuffle) {
                                    if (shuffleTask == null) {
                                        startShuffle();
                                    }
                                } else {
                                    // Start from the top
                                    index = -1;
                                    // Resetting index and oldItem makes the sequential loop below
                                    // start at position 0.
                                    oldItem = null;
                                }
                            }
                            else {
                                return null;
                            }
                        }

                        if (shuffleTask != null) {
                            if (random == null) {
                                random = new Random();
                            }

                            // Draws random entries until one is neither in history nor equal to
                            // oldItem.
                            do {
                                index = random.nextInt(items.size());
                                item = items.get(index);
                            } while (isInHistory(item) || (oldItem != null && oldItem.equals(item)));
                        }
                        else {
                            // Walks forward from index, wrapping to 0 after the last entry, to the
                            // first unvisited item. Example: four items, index 3, history holding
                            // indices 0, 2 and 3. Index 0 is tried and is visited, then 1 is
                            // picked.
                            do {
                                index = (index != -1 && index < nowPlaying.size() - 1) ? index + 1 : 0;
                                item = nowPlaying.get(index);
                            } while (isInHistory(item));
                        }

                    }

                    if (item != null && index != -1) {
                        // Unsearchable picks are recorded too, so the recursive call moves past
                        // them and a round can still fill the history.
                        addHistory(item);

                        if (item.getItem().isSearchable()) {
                            this.currentItem = item;
                            this.currentIndex = index;
                        } else {
                            item = findNext(item, index, force);
                        }
                    } else {
                        item = null;
                    }
                }
            }

            return item;
        }
    }

    @Nullable
    private IndexedMediaItem findPrevious(final IndexedMediaItem oldItem) {
        synchronized (this) {
            IndexedMediaItem item = null;
            int historyIndex = -1;
            int index = -1;

            if (hasPlayableItems()) {
                if (oldItem != null) {
                    historyIndex = history.indexOf(oldItem);
                }

                // historyIndex 0 means nothing earlier exists in history, and -1 means oldItem is
                // not in it; both fall to the wrap-around branch.
                if (historyIndex > 0) {
                    item = history.get(historyIndex - 1);

                    // Find index
                    index = (shuffleTask != null) ? items.indexOf(item) : nowPlaying.indexOf(item);
                }
                else {
                    // Find again
                    if (shuffleTask != null) {
                        if (isHistoryFull()) {
                            item = history.get(history.size() - 1);
                            index = items.indexOf(item);
                        } else {
                            if (random == null) {
                                random = new Random();
                            }

                            do {
                                index = random.nextInt(items.size());
                                item = items.get(index);
                            } while (isInHistory(item));

                            // Putting the new pick at the front of history means a later next
                            // walks forward from it through the existing history.
                            insertHistory(0, item);
                        }
                    }
                    else {
                        index = nowPlaying.size() - 1;
                        item = nowPlaying.get(index);

                        // The whole play order becomes history, so each further previous call
                        // steps back one item from the end.
                        setHistory(nowPlaying);
                    }
                }

                if (item != null && index != -1) {
                    if (item.getItem().isSearchable()) {
                        currentItem = item;
                        currentIndex = index;
                    } else {
                        item = findPrevious(item);
                    }
                } else {
                    item = null;
                }
            }

            return item;
        }
    }

    /**
     * With on true, matching tracks become unsearchable. With on false, they become searchable
     * only if LocalServer.isTrackAvailable or BaseDevice.isLoggedIn confirms it, and their URLs are
     * pointed at the device's current host. When anything changed, the playable count and current
     * item are refreshed and the listener is told.
     */
    private void markDevice(Server2 device, boolean on) {
        if (!items.isEmpty()) {
            boolean updated;

            synchronized (this) {
                MediaItem item;

                boolean searchable;

                updated = false;

                for (IndexedMediaItem indexed : items) {
                    if ((item = indexed.getItem()) instanceof MusicTrack2) {
                        MusicTrack2 track = (MusicTrack2)item;

                        if (device.getName().equals(track.getUri())) {
                            searchable = !on;

                            if (searchable) {
                                if (device instanceof LocalServer) {
                                    searchable = ((LocalServer)device).isTrackAvailable(track);
                                } else if (device instanceof BaseDevice) {
                                    searchable = ((BaseDevice)device).isLoggedIn();
                                }
                            }

                            if (track.isSearchable() != searchable) {
                                track.setSearchable(searchable);
                                updated = true;
                            }

                            // URLs are rewritten only when the device comes back (on false);
                            // rewriteUrls reports whether either URL changed.
                            if (!on && rewriteUrls(track, device)) {
                                updated = true;
                            }
                        }
                    }
                }
            }

            if (updated) {
                boolean shuffleLock;

                // A running shuffle is cancelled. When one was running, nowPlaying is restored to
                // insertion order and refreshNowPlaying starts a new shuffle.
                shuffleLock = cancelShuffle();

                if (shuffleLock) {
                    nowPlaying.clear();
                    nowPlaying.addAll(items);
                }

                countPlayable();

                refreshNowPlaying(shuffleLock);

                notifyListener();
            }
        }
    }

    /**
     * Points the track's resource and album art URLs at the server's current address. A URL is
     * left alone if it already contains "://" plus that address or if it cannot be rebuilt.
     * Returns true if either URL changed; nothing happens when the server has no address.
     */
    private boolean rewriteUrls(@NonNull MusicTrack2 item, @NonNull Server2 server) {
        boolean updated = false;

        String host;
        String oldUrl;
        String newUrl;

        host = server.getAddress();

        if (host != null && !host.isEmpty()) {
            oldUrl = item.getResourceUri();

            if (oldUrl != null && !oldUrl.isEmpty() && !oldUrl.contains("://" + host)) {
                newUrl = rebuildUrl(oldUrl, host);

                if (newUrl != null) {
                    item.setResourceUri(newUrl);
                    updated = true;
                }
            }

            oldUrl = item.getAlbumArtUri();

            if (oldUrl != null && !oldUrl.isEmpty() && !oldUrl.contains("://" + host)) {
                newUrl = rebuildUrl(oldUrl, host);

                if (newUrl != null) {
                    item.setAlbumArtUri(newUrl);
                    updated = true;
                }
            }
        }

        return updated;
    }

    private String rebuildUrl(@NonNull String url, @NonNull String host) {
        Uri uri = Uri.parse(url);

        String scheme = uri.getScheme();
        int port = uri.getPort();
        String path = uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        String fragment = uri.getEncodedFragment();

        String result = null;

        if (scheme != null && !scheme.isEmpty()) {
            result = scheme + "://" + host;

            // Uri.getPort returns -1 when the URL has no port, so no port is written then.
            if (port >= 0) {
                result += ":" + port;
            }

            if (path != null && !path.isEmpty()) {
                result += path;

                if (query != null && !query.isEmpty()) {
                    result += "?" + query;
                }

                if (fragment != null && !fragment.isEmpty()) {
                    result += "#" + fragment;
                }
            }
        }

        return result;
    }

    /**
     * Copies items into a new list under the lock, so the caller can iterate it while the queue
     * keeps changing.
     */
    private Collection<IndexedMediaItem> copyItems() {
        final Collection<IndexedMediaItem> list;

        list = new ArrayList<>();

        synchronized (this) {
            list.addAll(items);
        }

        return list;
    }

    /**
     * Removes the given items from items, nowPlaying and history, then revalidates the current
     * item. maxItemId becomes the highest remaining id: removing id 4 from ids 0 to 4 leaves 3, so
     * the next added item gets 4 again.
     */
    private void removeItems(List<IndexedMediaItem> removed) {
        if (removed != null && !removed.isEmpty()) {
            synchronized (this) {
                // Stop shuffle task
                boolean shuffling = cancelShuffle();

                items.removeAll(removed);

                maxItemId = -1;

                for (IndexedMediaItem item : items) {
                    if (item.getIndex() > maxItemId) {
                        maxItemId = item.getIndex();
                    }
                }

                // A cancelled shuffle may have left nowPlaying reordered, so it is rebuilt from
                // items; refreshNowPlaying then starts a new shuffle.
                if (shuffling) {
                    nowPlaying.clear();
                    nowPlaying.addAll(items);
                } else {
                    nowPlaying.removeAll(removed);
                }

                // Remove removed items from history
                removeHistory(removed);

                countPlayable();

                // Validate current item
                refreshNowPlaying(shuffling);
            }
        }
    }

    /**
     * Replaces items with an updated list of the same size; a list of any other size is ignored.
     * Without shuffle, the play order follows the new list and history is rebuilt up to the
     * current item. With shuffle on, nowPlaying and history stay as they are, and playableCount is
     * not recomputed here.
     */
    private void replaceItems(List<IndexedMediaItem> updated) {
        if (updated != null && !updated.isEmpty() && updated.size() == items.size()) {
            synchronized (this) {
                items.clear();
                items.addAll(updated);

                if (!shuffle) {
                    nowPlaying.clear();
                    nowPlaying.addAll(updated);

                    // Update current index and history
                    if (currentItem != null) {
                        int newIndex = nowPlaying.indexOf(currentItem);
                        if (newIndex != -1) {
                            currentIndex = newIndex;
                            setHistory(nowPlaying.subList(0, currentIndex + 1));
                        } else {
                            clearHistory();
                        }
                    }
                }
            }
        }
    }

    private void notifyCurrentChanged(@NonNull IndexedMediaItem oldItem, IndexedMediaItem newItem) {
        if (listener != null) {
            listener.onCurrentItemChanged(oldItem, newItem);
        }
    }

    /**
     * Cancels and forgets any pending ShuffleTask and drops the shared Random. Returns true when a
     * task was pending, which tells callers such as removeItems and markDevice that nowPlaying
     * must be rebuilt.
     */
    private boolean cancelShuffle() {
        final boolean active;

        synchronized (this) {
            if (shuffleTask != null) {
                shuffleTask.cancel(true);
                shuffleTask = null;

                active = true;
            }
            else {
                active = false;
            }

            if (random != null) {
                random = null;
            }
        }

        return active;
    }

    /**
     * Drops the current item if it became unsearchable or left nowPlaying, then rebuilds history
     * around the current item. When restart is set and shuffle is on, it starts a new shuffle. The
     * listener hears onCurrentItemChanged only when a current item was dropped, and the
     * replacement may be null.
     */
    private void refreshNowPlaying(boolean restart) {
        // Keep old current value
        IndexedMediaItem old = null;

        if (currentItem != null && (!currentItem.getItem().isSearchable() || !nowPlaying.contains(currentItem))) {
            old = currentItem;

            currentItem = null;
            currentIndex = -1;
        }

        if (!this.hasPlayableItems()) {
            // Clear history
            clearHistory();
        }

        final boolean hasItems = !nowPlaying.isEmpty();

        if (hasItems) {
            if (currentItem == null) {
                // Move to the next
                nextItem(false);
            }

            if (currentItem != null) {
                // Recomputed in nowPlaying, which matches items in order whenever the shuffle was
                // just cancelled and rebuilt.
                currentIndex = nowPlaying.indexOf(currentItem);

                // Refill history
                if (shuffle) {
                    addHistory(currentItem);
                } else {
                    setHistory(nowPlaying.subList(0, currentIndex + 1));
                }
            }

            if (restart && shuffle) {
                // Restart shuffle
                startShuffle();
            }
        }

        if (old != null) {
            notifyCurrentChanged(old, currentItem);
        }
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onQueueChanged();
        }
    }

    private void countPlayable() {
        playableCount = 0;

        for (IndexedMediaItem indexed : items) {
            if (indexed.getItem().isSearchable()) {
                playableCount ++;
            }
        }
    }

    private void removeHistory(List<IndexedMediaItem> items) {
        if (items != null && !items.isEmpty()) {
            history.removeAll(items);

            logHistory();
        }
    }

    /**
     * addAll copies the elements, so history does not stay tied to a subList view of nowPlaying
     * that callers pass in.
     */
    private void setHistory(List<IndexedMediaItem> items) {
        clearHistory();

        if (items != null && !items.isEmpty()) {
            history.addAll(items);
        }

        logHistory();
    }

    /**
     * addHistory and insertHistory ignore null and duplicates, so each item appears in history at
     * most once; isHistoryFull relies on that when comparing sizes.
     */
    private void addHistory(IndexedMediaItem item) {
        if (item != null && !history.contains(item)) {
            history.add(item);

            logHistory();
        }
    }

    private void insertHistory(int index, IndexedMediaItem item) {
        if (item != null && !history.contains(item)) {
            history.add(index, item);

            logHistory();
        }
    }

    private void clearHistory() {
        history.clear();

        if (LogUtil.isEnabled()) {
            LogUtil.error(tag, "* Clear History *");
        }
    }

    private boolean isInHistory(IndexedMediaItem item) {
        return history.contains(item);
    }

    private void logHistory() {
        if (LogUtil.isEnabled()) {
            LogUtil.warn(tag, "|====================================================");
            LogUtil.warn(tag, "| History");

            StringBuilder builder = new StringBuilder();

            if (history.isEmpty()) {
                builder.append("| History is empty");
            } else {
                for (IndexedMediaItem item : history) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append("| ").append(item.getItem().getTitle());
                }
            }

            LogUtil.warn(tag, builder.toString());
            LogUtil.warn(tag, "====================================================|");
        }
    }

    /**
     * True once history has as many entries as items, which means every queue item has been
     * visited; an empty queue also counts as full.
     */
    private boolean isHistoryFull() {
        return history.size() >= items.size();
    }

    /**
     * Shuffles nowPlaying itself, not a copy, on the thread pool. A queue of fewer than two items
     * never gets a task, so shuffleTask stays null and sequential order is used.
     */
    private void startShuffle() {
        if (nowPlaying.size() > 1) {
            final ShuffleTask task = new ShuffleTask(nowPlaying);

            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            shuffleTask = task;
        }
    }

    /**
     * Called from onPostExecute on the main thread. It moves history to the front of nowPlaying in
     * history order and re-indexes the current item. Example: history B, A with a shuffled order
     * C, A, D, B becomes B, A, C, D.
     */
    private void finishShuffle() {
        synchronized (this) {
            shuffleTask = null;
            random = null;

            if (!history.isEmpty()) {
                nowPlaying.removeAll(history);
                nowPlaying.addAll(0, history);
            }

            if (this.currentItem != null) {
                this.currentIndex = nowPlaying.indexOf(currentItem);
            }

            logNowPlaying();
        }
    }

    private void logNowPlaying() {
        if (LogUtil.isEnabled()) {
            LogUtil.info(tag, "|====================================================");
            LogUtil.info(tag, "| Nowplay");

            StringBuilder builder = new StringBuilder();

            if (nowPlaying.isEmpty()) {
                builder.append("| Nowplay is empty");
            } else {
                for (IndexedMediaItem nowplay : nowPlaying) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }
                    builder.append("| ").append(nowplay.getItem().getTitle());
                }
            }

            LogUtil.info(tag, builder.toString());
            LogUtil.info(tag, "====================================================|");
        }
    }

    /**
     * Shuffles the given list in place on a background thread with its own Random. The list it
     * gets is the queue's nowPlaying.
     */
    private class ShuffleTask extends AsyncTask<Void, Void, Void> {

        private final List<IndexedMediaItem> items;

        private final Random random;

        ShuffleTask(List<IndexedMediaItem> l) {
            this.items = l;
            this.random = new Random();
        }

        @Override
        protected Void doInBackground(Void[] nothings) {
            if (items != null && items.size() > 1) {
                if (LogUtil.isEnabled()) {
                    LogUtil.error(tag, String.format(Locale.US, "Started shuffle task(%d)", items.size()));
                }

                Collections.shuffle(items, random);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);

            // A cancelled or replaced task must not apply its result, or an old shuffle would
            // reorder the queue after a newer task started.
            if (!isCancelled() && shuffleTask == this) {
                if (LogUtil.isEnabled()) {
                    LogUtil.error(tag, String.format(Locale.US, "Finished shuffle task(%s)", Looper.myLooper() == Looper.getMainLooper() ? "true" : "false"));
                }

                finishShuffle();
            }
        }
    }
}
