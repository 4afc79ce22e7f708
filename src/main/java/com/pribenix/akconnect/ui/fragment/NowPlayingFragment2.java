/*
 * Shows the playback controller's queue as a list, marks the row of the current item and whether
 * it is playing, and lets the user play, reorder, select, delete or copy rows into a playlist. On
 * resume the fragment fetches the queue through loadQueue and registers itself for queue,
 * player-state and playback callbacks. On pause it cancels pending tasks and unregisters. Callback
 * work that touches the list is run through runOnUiThread before the adapter is used. The inner
 * adapter holds the item list, the selected set and selections restored from saved state, and
 * SelectionState carries each selected row across saves as its queue index.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.task.CallableTask;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.akconnect.local.playlists.PlaylistManager;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.PlaybackController;
import com.pribenix.akconnect.model.PlaybackQueue;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.IndexedMediaItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.dialog.PlaylistDialog;
import com.pribenix.akconnect.ui.view.CustomToast;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchCallback;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchListener;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NowPlayingFragment2 extends BaseListFragment implements PlaybackController.PlaybackListener, PlaybackController.QueueListener, PlaybackController.PlayerStateListener, BaseListFragment.ItemDragCallback, ItemTouchListener {

    /**
     * Tags under which the two dialogs are added to the child fragment manager; the show methods
     * use them to avoid opening a second copy, and onViewCreated looks them up to reattach
     * listeners to dialogs that were restored.
     */
    private final String playlistDialogTag = "AddToPlaylistDialog";
    private final String deleteDialogTag = "DeleteNowplayDialog";
    /**
     * Handles of the pending queue fetch and the pending playlist insert, where non-null means the
     * task is still running; cancelLoad and cancelAddToPlaylist cancel and clear them, and
     * updateNowPlayingState skips its redraw while loadTask is non-null.
     */
    private CallableTask loadTask = null;
    private CallableTask addToPlaylistTask = null;

    /**
     * Runs when a target playlist is picked: it collects the selected queue rows, leaves edit mode
     * and starts an async insert of the eligible tracks into that playlist.
     */
    private PlaylistDialog.OnItemActionListener playlistDialogListener = new PlaylistDialog.OnItemActionListener() {
        @Override
        public boolean onAction(PlaylistDialog dialog, ContentObject selected) {
            // While an earlier insert is still pending, nothing is collected and edit mode is
            // kept; the method returns true here instead of the false returned after a normal
            // pick.
            if (addToPlaylistTask != null) {
                return true;
            }

            NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
            ArrayList<IndexedMediaItem> selection = adapter != null ? adapter.getSelectedItems2() : null;
            ArrayList<MediaItem> items = null;

            // Only MusicTrack2 items whose resource type is non-null and whose isTransferable() is
            // false are kept; for example, three selected tracks of which one has a null resource
            // yield two items.
            if (selection != null && !selection.isEmpty()) {
                items = new ArrayList<>();
                for (IndexedMediaItem indexed : selection) {
                    MediaItem mediaItem = indexed.getItem();
                    if (mediaItem instanceof MusicTrack2) {
                        DeviceType deviceType = mediaItem.getResource();
                        if (deviceType != null && !deviceType.isTransferable()) {
                            items.add(mediaItem);
                        }
                    }
                }
            }

            // The selection has already been copied into selection above, before edit mode is left
            // here.
            enterEditMode(false);

            if (items != null && !items.isEmpty()) {
                // items is reassigned above, so the anonymous listener cannot read it; its size is
                // copied into a final local for the message.
                final int count = items.size();
                addToPlaylistTask = PlaylistManager.addItemsAsync(getContext(), selected.getObjectId(), items, new TaskListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean added) {
                        // The slot is cleared before the resumed check, so a later pick can start
                        // a new insert even when no toast is shown.
                        addToPlaylistTask = null;

                        if (!isResumed()) {
                            return;
                        }

                        // One added track gives the singular text and several give the plural with
                        // the count, so 4 tracks produce edit_added_songs with 4; added being
                        // false gives the failure text.
                        String message = added ? count == 1 ?
                                    getString(R.string.edit_added_song) : getString(R.string.edit_added_songs, count)
                                    : getString(R.string.edit_failed_to_add);

                        CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
                    }

                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError(Exception e) {
                        addToPlaylistTask = null;
                    }
                });
            } else {
                // Reached when nothing was selected or when every selected row was filtered out
                // above.
                CustomToast.showMessage(getContext(), getString(R.string.edit_failed_to_add_all_items), Toast.LENGTH_LONG);
            }

            return false;
        }
    };


    /**
     * Confirms deletion of the selected rows; only the positive button acts, by reading the
     * selection, leaving edit mode and asking the controller to remove those rows.
     */
    private AlertDialogFragment.AlertActionListener deleteDialogListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment dialog, int index) {
            return false;
        }

        @Override
        public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType button) {
            if (button != BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
                return false;
            }

            NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
            ArrayList<IndexedMediaItem> items = adapter != null ? adapter.getSelectedItems2() : null;

            // Edit mode ends even when the selection turns out to be empty below.
            enterEditMode(false);

            if (items == null || items.isEmpty()) {
                return false;
            }

            // count is captured for the success message, which reports one item in the singular
            // and more items with their number.
            final int count = items.size();
            AkConnectManager.getInstance().getPlaybackController().removeItemsAsync(items, new TaskListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // If the fragment was paused meanwhile, the loading indicator and message are
                    // left alone; onResume reloads the queue in any case.
                    if (!isResumed()) {
                        return;
                    }
                    hideLoading();
                    String message = count == 1 ? getString(R.string.edit_deleted_item)
                            : getString(R.string.edit_deleted_items, count);
                    CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);

                    // The queue is fetched again without scrolling, so the list shows the order
                    // the controller now holds.
                    loadQueue(false);
                }

                @Override
                public void onCancelled() {

                }

                @Override
                public void onError(Exception e) {
                    if (!isResumed()) {
                        return;
                    }
                    hideLoading();
                }
            });

            // The loading indicator is shown after the request has started; success and error hide
            // it only when the fragment is still resumed.
            showLoading();

            return false;
        }
    };


    public static NowPlayingFragment2 newInstance(Context context) {
        NowPlayingFragment2 instance = new NowPlayingFragment2();
        return instance;
    }


    /**
     * Cancels a running queue fetch, if there is one, and clears the slot so updateNowPlayingState
     * can redraw again.
     */
    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Fetches the queue asynchronously and fills the adapter, and does nothing unless the fragment
     * is resumed. initialScrollNeeded is true only from onResume, where the list is then scrolled
     * to the current item.
     */
    private void loadQueue(final boolean initialScrollNeeded) {
        if (!isResumed()) {
            return;
        }

        // An earlier fetch is cancelled first, so an older result cannot overwrite a newer one;
        // button 1 stays disabled until a non-empty result arrives.
        cancelLoad();
        setButtonEnabled(1, false);

        final PlaybackQueue queue = AkConnectManager.getInstance().getPlaybackController().getQueue();
        // The task is kept in loadTask so that onPause and a later reload can cancel it.
        loadTask = queue.fetchItems(new TaskListener<Collection<IndexedMediaItem>>() {
            @Override
            public void onSuccess(final Collection<IndexedMediaItem> items) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The current item is read from the queue when the UI runnable runs,
                            // not when the fetch finished.
                            IndexedMediaItem now = queue.getCurrentItem();

                            NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
                            if (adapter != null) {
                                // setItems also reapplies a full or pending selection.
                                // setPlayingItem resets the playing flag to false, and
                                // updateNowPlayingState(false) then sets it from the player state
                                // without its own redraw, because notifyAdapterChanged follows.
                                adapter.setItems(items);
                                adapter.setPlayingItem(now);
                                updateNowPlayingState(false);
                                notifyAdapterChanged(true);
                            }

                            if (items.size() > 0)
                                setButtonEnabled(1, true);

                            if (adapter != null && initialScrollNeeded && now != null) {
                                // indexOf relies on IndexedMediaItem equality; a current item that
                                // is not in the fetched list gives -1, and then nothing scrolls.
                                int currentIdx = adapter.getItems().indexOf(now);
                                if (currentIdx >= 0) {
                                    RecyclerView recyclerView = getRecyclerView();
                                    recyclerView.getLayoutManager().scrollToPosition(currentIdx);
                                }
                            }
                        }
                    });
                }

                // Clearing the slot marks the fetch as finished for cancelLoad and for the
                // loadTask check in updateNowPlayingState.
                loadTask = null;
            }

            @Override
            public void onCancelled() {

            }

            @Override
            public void onError(Exception e) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
                            if (adapter != null) {
                                // On failure the list is emptied and the playing marker dropped,
                                // which leaves the empty icon and message set in onViewCreated.
                                adapter.setItems(null);
                                adapter.setPlayingItem(null);
                                notifyAdapterChanged(true);
                            }
                        }
                    });
                }

                loadTask = null;
            }
        });

        showLoading();

    }


    /**
     * Works out whether the player is playing and pushes that into the adapter's playing flag.
     * With refreshNeeded set, the list is redrawn only when the flag changed and no queue fetch is
     * pending, because a pending fetch redraws when it completes.
     */
    private void updateNowPlayingState(final boolean refreshNeeded) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
                    if (adapter != null) {
                        PlaybackController pc = AkConnectManager.getInstance().getPlaybackController();
                        PlaybackInfo info = pc.getPlaybackInfo();
                        // playing is true only when the playback info exists, reports PLAYING, and
                        // the controller's isPlaying() also returns true; a null info gives false.
                        boolean playing = info != null && info.getState() == PlayState.PLAYING ?
                                pc.isPlaying() : false;

                        // setPlaying returns true only on a change, so repeated status events with
                        // the same state cause no redraw.
                        if (adapter.setPlaying(playing) && refreshNeeded && loadTask == null) {
                            notifyAdapterChanged(true);

                            RecyclerView recyclerView = getRecyclerView();
                            recyclerView.postInvalidate();
                        }
                    }
                }
            });
        }
    }

    /**
     * Used by both playback callbacks, and it always asks for a redraw when the flag changes.
     */
    private void refreshNowPlaying() {
        updateNowPlayingState(true);
    }

    /**
     * Returns early when a dialog with this tag already exists, so repeated taps open only one
     * playlist picker.
     */
    private void showAddToPlaylistDialog() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(playlistDialogTag) != null) {
            return;
        }
        PlaylistDialog dialog = PlaylistDialog.newInstance(DeviceType.LOCAL_SERVER.getName());
        dialog.setActionListener(playlistDialogListener);
        dialog.show(fm, playlistDialogTag);
    }

    /**
     * Returns early in the same way when a delete confirmation is already showing, then builds a
     * plain-text confirm/cancel dialog.
     */
    private void showDeleteDialog() {
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(deleteDialogTag) != null) {
            return;
        }
        AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm),
                getString(R.string.label_cancel));
        dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[]{getString(R.string.edit_confirm_delete)});
        dialog.setListener(deleteDialogListener);
        dialog.show(fm, deleteDialogTag);
    }


    private void cancelAddToPlaylist() {
        if (addToPlaylistTask != null) {
            addToPlaylistTask.cancel(true);
            addToPlaylistTask = null;
        }
    }

    /**
     * Registers for all three controller callbacks; it is paired with unregisterListeners in
     * onPause, so the controller keeps no reference to a paused fragment.
     */
    private void registerListeners() {
        PlaybackController pc = AkConnectManager.getInstance().getPlaybackController();
        pc.addQueueListener(this);
        pc.addPlayerStateListener(this);
        pc.addPlaybackListener(this);
    }

    private void unregisterListeners() {
        PlaybackController pc = AkConnectManager.getInstance().getPlaybackController();
        pc.removeQueueListener(this);
        pc.removePlayerStateListener(this);
        pc.removePlaybackListener(this);
    }


    @Override
    protected int getMenuFlags() {
        return 6;
    }


    @Override
    protected ItemDragCallback createSelectionCallback() {
        return this;
    }

    @Override
    protected ItemTouchCallback createReorderCallback() {
        // Drag-to-reorder helper, given this fragment as its listener and the list item elevation
        // dimension in pixels.
        return new ItemTouchCallback(this, getResources().getDimensionPixelOffset(R.dimen.list_item_elevation));
    }

    /**
     * Reloads the queue on the UI thread without the initial scroll; loadQueue still returns early
     * when the fragment is not resumed.
     */
    public void startRefreshAnimation() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadQueue(false);
                }
            });
        }
    }


    /**
     * Action 2 opens the add-to-playlist dialog and action 4 the delete confirmation; any other
     * value is handled only by the superclass call.
     */
    @Override
    public void onAction(int action) {
        super.onAction(action);

        switch (action) {
            case 2:
                showAddToPlaylistDialog();
                break;

            case 4:
                showDeleteDialog();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getString(R.string.player_nowplaying_title_u);
        useSinglePane = true;
    }

    /**
     * Pending tasks are cancelled and listeners removed, so no callback changes the list while the
     * fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        cancelLoad();
        cancelAddToPlaylist();
        unregisterListeners();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The queue is loaded first and then the listeners are added; loadQueue(true) scrolls to
        // the current item once the fetch returns.
        loadQueue(true);
        registerListeners();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Button 1 starts disabled, and loadQueue enables it only when the fetched queue is
        // non-empty.
        setMenuFlags(1);
        setButtonEnabled(1, false);

        setEmptyIcon(ContextCompat.getDrawable(getContext(), R.drawable.now_playinglist_default_img));
        setEmptyMessage(getString(R.string.player_nowplay_empty_message));

        // Dialogs found under the known tags get this instance's listener objects set again,
        // because those listeners are fields of this fragment instance.
        FragmentManager fm = getChildFragmentManager();

        PlaylistDialog playlistDialog = (PlaylistDialog) fm.findFragmentByTag(playlistDialogTag);
        if (playlistDialog != null) {
            playlistDialog.setActionListener(playlistDialogListener);
        }

        AlertDialogFragment deleteDialog = (AlertDialogFragment) fm.findFragmentByTag(deleteDialogTag);
        if (deleteDialog != null) {
            deleteDialog.setListener(deleteDialogListener);
        }
    }


    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public void onChildClick(int position, View view, View childView, ClickableAdapter.ClickableViewHolder holder) {

    }

    @Override
    public void onPlaybackEvent(TrackInfo playingTrack) {
        refreshNowPlaying();
    }

    @Override
    public void onPlayerStatusChanged(PlaybackInfo playbackInfo) {
        refreshNowPlaying();
    }


    /**
     * Marks a new current row, where a null item clears the marker. setPlayingItem also resets the
     * playing flag to false until the next status refresh.
     */
    @Override
    public void onNowPlayingChanged(@Nullable final IndexedMediaItem item) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
                    if (adapter != null) {
                        adapter.setPlayingItem(item);
                        notifyAdapterChanged(true);
                    }
                }
            });
        }
    }


    /**
     * Swaps the two rows in the adapter and, if that succeeds, sends the whole reordered list to
     * the queue asynchronously; the result of that request is only logged.
     */
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean itemMoved = false;
        NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
        if (adapter != null) {
            itemMoved = adapter.onItemMove(fromPosition, toPosition);
            if (itemMoved) {
                AkConnectManager.getInstance().getPlaybackController().getQueue().replaceItemsAsync(adapter.getItems(), new TaskListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (LogUtil.isEnabled()) {
                            LogUtil.debug(logTag, "onItemMove", "Item has been moved!");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (LogUtil.isEnabled()) {
                            LogUtil.debug(logTag, "onItemMove", String.format(Locale.US,
                                    "Exception occurred while changing order(%s)", e != null ?
                                            e.toString() : "null exception"));
                        }
                    }

                    @Override
                    public void onCancelled() {
                        if (LogUtil.isEnabled()) {
                            LogUtil.debug(logTag, "onItemMove", "Changing order has been cancelled.");
                        }
                    }
                });
            }
        }

        return itemMoved;
    }


    /**
     * The row becomes selected only when the superclass accepts the long click, and the return
     * value follows that decision.
     */
    @Override
    public boolean onItemLongClick(int position, View view, ClickableAdapter.ClickableViewHolder holder) {
        if (super.onItemLongClick(position, view, holder)) {
            Object obj = holder.getData();
            if (obj != null && obj instanceof IndexedMediaItem) {
                NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
                if (adapter != null) {
                    view.setSelected(true);
                    adapter.selectItem((IndexedMediaItem) obj);
                    updateSelectAllState();
                    updateMenuState();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * In edit mode a tap toggles the row's selection based on the view's selected state; otherwise
     * an enabled row is played through the controller. bindItem enables rows only for items whose
     * isSearchable() is true.
     */
    @Override
    public void onItemClick(int position, View view, ClickableAdapter.ClickableViewHolder holder) {
        Object obj = holder.getData();
        if (obj == null || !(obj instanceof IndexedMediaItem)) {
            return;
        }

        if (isEditMode()) {
            NowPlayingAdapter adapter = (NowPlayingAdapter) getAdapter();
            if (adapter != null) {
                boolean select = !view.isSelected();
                view.setSelected(select);

                if (select) {
                    adapter.selectItem((IndexedMediaItem) obj);
                } else {
                    adapter.deselectItem((IndexedMediaItem) obj);
                }

                updateSelectAllState();
                updateMenuState();
            }
        } else if (holder.isEnabled()) {
            AkConnectManager.getInstance().getPlaybackController().playItem((IndexedMediaItem) obj);
        }
    }

    /**
     * The drag starts immediately and is always allowed.
     */
    @Override
    public boolean canStartDrag(RecyclerView.ViewHolder viewHolder) {
        startItemDrag(viewHolder);
        return true;
    }

    @Override
    public boolean canEndDrag(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    @Override
    protected ClickableAdapter.ItemClickListener createItemListener() {
        return this;
    }


    @Override
    protected BaseListFragment.SelectableAdapter createAdapter() {
        return new NowPlayingAdapter();
    }

    /**
     * items is the shown queue order, selectedItems holds the chosen rows, and pendingSelections
     * holds restored SelectionState entries not yet matched to loaded items. Changes to these
     * collections lock on the adapter instance.
     */
    private class NowPlayingAdapter extends SelectableAdapter {
        private IndexedMediaItem playingItem = null;
        private boolean playing = false;

        private final List<IndexedMediaItem> items = new ArrayList<>();
        private final HashSet<IndexedMediaItem> selectedItems = new HashSet<>();
        private final List<SelectionState> pendingSelections = new ArrayList<>();

        private NowPlayingAdapter() {
            super();
        }


        /**
         * Matches by queue index rather than by object; it returns null for a null state or for an
         * index that no loaded item has.
         */
        private IndexedMediaItem findItemById(SelectionState state) {
            if (state != null) {
                for (IndexedMediaItem item : items) {
                    if (item.getIndex() == state.getItemId()) {
                        return item;
                    }
                }
            }

            return null;
        }

        /**
         * Clearing playing here means a newly marked row is drawn as not playing until
         * setPlaying(true) is applied.
         */
        void setPlayingItem(IndexedMediaItem item) {
            synchronized (this) {
                playingItem = item;
                playing = false;
            }
        }

        /**
         * Positions outside the list are ignored. Title and artist fall back to the unknown labels
         * only for MusicTrack2, so other items keep their raw title and get no subtitle and no art
         * URL.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            if (position < 0 || position >= items.size()) {
                return;
            }

            IndexedMediaItem indexed = items.get(position);
            MediaItem mediaItem = indexed.getItem();

            boolean explicit = false;
            boolean nowPlaying = false;
            String title = null, artist = null, artUrl = null;

            title = mediaItem.getTitle();

            if (mediaItem instanceof MusicTrack2) {
                MusicTrack2 track = (MusicTrack2) mediaItem;

                if (title == null || title.isEmpty()) {
                    title = getContext().getString(R.string.label_unknown_title);
                }

                artist = track.getArtist();
                if (artist == null || artist.isEmpty()) {
                    artist = getContext().getString(R.string.label_unknown_artist);
                }

                // The icon URL comes from getAlbumArtPath, with the album art URI as the fallback when that
                // is null.
                artUrl = track.getAlbumArtPath() != null ? track.getAlbumArtPath() : track.getAlbumArtUri();

                // nowPlaying marks the row, while whether it is shown as playing comes from the
                // shared playing flag passed alongside it.
                if (indexed.equals(playingItem)) {
                    if (LogUtil.isEnabled()) {
                        LogUtil.info(NowPlayingFragment2.this.logTag, "onBindViewHolder", "mPlayingCurrentItem is " + (playing ? "TRUE" : "FALSE"));
                    }
                    nowPlaying = true;
                }

                // The explicit badge is set only for TrackItem tracks.
                if (track instanceof TrackItem) {
                    explicit = ((TrackItem) track).isExplicitTrack();
                }
            }

            holder.setTitle(title);
            holder.setSubtitle(artist);
            holder.loadIcon(artUrl, R.drawable.list_audio_icon);
            holder.setNowPlaying(nowPlaying, playing);
            holder.setExplicitVisible(explicit);
            holder.setMoreButtonVisible(false);
            holder.setMoveButtonVisible(NowPlayingFragment2.this.isEditMode());
            holder.setData(indexed);
            // Disabled rows are skipped by onItemClick outside edit mode.
            holder.setEnabled(mediaItem.isSearchable());

            holder.setSelected(selectedItems.contains(indexed));
        }

        /**
         * Keeps only SelectionState entries; they are matched to rows in the next setItems,
         * because the queue may not be loaded yet.
         */
        @Override
        void restoreSelection(ArrayList<? extends Parcelable> selection) {
            synchronized (this) {
                pendingSelections.clear();
                if (selection != null) {
                    for (Parcelable parcelable : selection) {
                        if (parcelable instanceof SelectionState) {
                            pendingSelections.add((SelectionState) parcelable);
                        }
                    }
                }
            }
        }

        /**
         * Replaces the list. When all rows are selected, the selection is widened to every new
         * item; otherwise the pending restored selections are matched by index and added. Pending
         * entries are dropped afterwards, even for a null or empty list, so each restore applies
         * to one load only.
         */
        void setItems(Collection<IndexedMediaItem> items) {
            synchronized (this) {
                this.items.clear();
                if (items != null && !items.isEmpty()) {
                    this.items.addAll(items);
                    if (isAllSelected()) {
                        selectedItems.clear();
                        selectedItems.addAll(items);
                    } else {
                        for (SelectionState state : pendingSelections) {
                            IndexedMediaItem item = findItemById(state);
                            if (item != null && !selectedItems.contains(item)) {
                                selectedItems.add(item);
                            }
                        }
                    }
                }

                pendingSelections.clear();
            }
        }

        /**
         * Collections.swap exchanges the two positions; for adjacent positions such as 3 and 4 a
         * swap gives the same order as a move. Out-of-range indices throw, are caught, and return
         * false.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            try {
                Collections.swap(items, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Returns true only when the flag changes: from false, setPlaying(true) returns true, and
         * a second setPlaying(true) returns false.
         */
        boolean setPlaying(boolean p) {
            synchronized (this) {
                if (playing != p) {
                    playing = p;
                    return true;
                }
            }
            return false;
        }


        /**
         * The set is changed under the lock, and updateSelectAllState runs after the lock is
         * released.
         */
        void selectItem(IndexedMediaItem item) {
            synchronized (this) {
                selectedItems.add(item);
            }
            updateSelectAllState();
        }

        void deselectItem(IndexedMediaItem item) {
            synchronized (this) {
                selectedItems.remove(item);
            }
            updateSelectAllState();
        }

        @Override
        public void selectAll() {
            // The superclass is updated first, and then every loaded item becomes selected and
            // pending restores are discarded.
            super.selectAll();
            synchronized (this) {
                selectedItems.clear();
                selectedItems.addAll(items);
                pendingSelections.clear();
            }
        }

        @Override
        public void deselectAll() {
            super.deselectAll();
            synchronized (this) {
                selectedItems.clear();
                pendingSelections.clear();
            }
        }

        @Override
        public int getSelectedCount() {
            return selectedItems.size();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


        @Override
        public boolean hasSelection() {
            return !selectedItems.isEmpty();
        }

        /**
         * Saved form of the selection: one SelectionState for each selected item plus any entries
         * still pending, so a restore made before the queue loads survives a second save.
         */
        @Override
        ArrayList<? extends Parcelable> getSelectedItems() {
            ArrayList<Parcelable> result = new ArrayList<>();
            synchronized (this) {
                for (IndexedMediaItem item : selectedItems) {
                    result.add(new SelectionState(item));
                }

                result.addAll(pendingSelections);
            }

            return result;
        }


        /**
         * Returns a copy, so callers such as replaceItemsAsync and indexOf work on a snapshot of
         * the list.
         */
        @NonNull
        List<IndexedMediaItem> getItems() {
            ArrayList<IndexedMediaItem> result = new ArrayList<>();
            synchronized (this) {
                result.addAll(items);
            }

            return result;
        }


        /**
         * Returns the selected rows in list order rather than set order; for example, rows 5, 1
         * and 3 selected come back as 1, 3, 5.
         */
        ArrayList<IndexedMediaItem> getSelectedItems2() {
            ArrayList<IndexedMediaItem> result = new ArrayList<>();
            synchronized (this) {
                for (IndexedMediaItem item : items) {
                    if (selectedItems.contains(item)) {
                        result.add(item);
                    }
                }
            }

            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }
    }


    /**
     * Parcelable record of one selected row that holds only the item's queue index, so it can go
     * into saved state and be matched back in findItemById.
     */
    static class SelectionState implements Parcelable {
        private int itemId = 0;

        SelectionState(IndexedMediaItem item) {
            this.itemId = item.getIndex();
        }

        SelectionState(Parcel parcel) {
            itemId = parcel.readInt();
        }

        int getItemId() {
            return itemId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(itemId);
        }

        /**
         * Parcelable creator that reads the single int written by writeToParcel; the fields must
         * be read in the same order in which they were written.
         */
        public static final Creator<SelectionState> CREATOR = new Creator<SelectionState>() {
            @Override
            public SelectionState createFromParcel(Parcel in) {
                return new SelectionState(in);
            }

            @Override
            public SelectionState[] newArray(int size) {
                return new SelectionState[size];
            }
        };
    }
}
