/*
 * Shows the members of one playlist, passed in as a parcelable argument, in a list that supports
 * selection, drag reordering and three edit actions. onResume starts a browse of the playlist on
 * the service looked up in onCreate and registers for list and content changes. onPause cancels
 * the browse and any pending edit and unregisters, so loads run only while the fragment is
 * resumed. Selected items flow from the inner adapter into dialog listeners that add them to the
 * play queue, add them to another playlist or remove them from this one, and a finished edit that
 * touches this playlist reloads it. Reordering swaps two rows in the adapter and passes both rows
 * to the service's play order update.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.local.playlists.PlaylistItem;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.Placement;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.device.ServerListener;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.model.request.SimpleCallback;
import com.pribenix.akconnect.task.TaskListener;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.dialog.NowPlayLocationDialog;
import com.pribenix.akconnect.ui.dialog.PlaylistDialog;
import com.pribenix.akconnect.ui.view.CustomToast;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchCallback;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchListener;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 플레이리스트에 포함된 곡 리스트를 보여주는 Fragment
 */
public class PlaylistMembersFragment extends BaseListFragment implements ServiceController.ListObserver, ServerListener, BaseListFragment.ItemDragCallback, ItemTouchListener {
    // Constants
    private final String nowPlayDialogTag = "AddToNowplayDialog";
    /**
     * The three tags identify the dialogs in the child fragment manager: the show methods use them
     * to avoid opening a second copy, and onViewCreated uses them to hand restored dialogs their
     * listeners again.
     */
    private final String playlistDialogTag = "AddToPlaylistDialog";
    private final String deleteDialogTag = "DeleteMembersDialog";

    // Members
    private Server2 playlistService = null;
    /**
     * Set once in onCreate from the arguments, and the service is looked up by the playlist URI;
     * every edit and reload path returns early when either is null.
     */
    private ContentObject playlist = null;
    /**
     * Each holds the request currently in flight. Callbacks compare their own Cancellable against
     * the field and return when it no longer matches, so a cancelled or superseded request cannot
     * touch the list.
     */
    private Cancellable pendingLoad = null;
    /**
     * A non-null pendingEdit also keeps onEditClick from entering edit mode until the add or
     * remove has finished.
     */
    private Cancellable pendingEdit = null;

    /**
     * Members for dialog actions
     */
    private NowPlayLocationDialog.ButtonListener nowPlayDialogListener = new NowPlayLocationDialog.ButtonListener() {
        @Override
        public boolean onButtonClicked(BaseDialogFragment.ButtonType buttonType) {
            // Only the positive button adds the selection; any other button leaves both the
            // selection and edit mode as they are.
            if (buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
                addSelectionToNowPlay();
            }
            return false;
        }
    };
    /**
     * Receives the playlist chosen in PlaylistDialog as content and adds the current selection to
     * it.
     */
    private PlaylistDialog.OnItemActionListener playlistDialogListener = new PlaylistDialog.OnItemActionListener() {
        @Override
        public boolean onAction(PlaylistDialog playlistDialog, final ContentObject content) {
            if (playlistService == null || playlist == null) return false;

            MembersAdapter adapter = (MembersAdapter) getAdapter();
            // The selection is captured in list order before edit mode is left; with a null
            // content nothing is captured, so the listener only leaves edit mode and sends no
            // request.
            final ArrayList<MediaItem> items = (adapter != null && content != null) ? adapter.getSelectedItems4() : null;
            enterEditMode(false);

            if (items != null && !items.isEmpty()) {
                final int count = items.size();
                // The callback overrides only onError and treats a null apiError as success; the
                // identity check first drops results of a request cancelled in onPause or replaced
                // by a later edit.
                pendingEdit = playlistService.addToPlaylist(content, items, new SimpleCallback<Void>() {
                    @Override
                    public void onError(Cancellable<Void> cancellable, final ApiError apiError, Object userData) {
                        if (pendingEdit != cancellable) return;

                        pendingEdit = null;
                        Activity activity = getActivity();
                        if (activity != null) {
                            // The toast and any reload are posted with runOnUiThread; if the
                            // fragment has no activity by then, the result is dropped without a
                            // message.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();

                                    String message;
                                    if (apiError == null) {
                                        // Example: a count of 1 shows the singular string, while a
                                        // count of 3 formats the plural string with 3.
                                        message = (count == 1)?
                                                getString(R.string.edit_added_song) : getString(R.string.edit_added_songs, count);
                                    } else {
                                        message = getString(R.string.edit_failed_to_add);
                                    }

                                    CustomToast.showMessage(getContext(), message, 1);
                                    // The list is reloaded only when the target is the playlist
                                    // shown here, since adding to a different playlist does not
                                    // change these rows.
                                    if (content.equals(playlist)) {
                                        saveScrollPosition();
                                        startRefreshAnimation();
                                    }
                                }
                            });
                        }
                    }
                }, null);

                // Loading is shown only when the service returned a request handle, so no
                // indicator waits on a request that was never made.
                if (pendingEdit != null) {
                    showLoading();
                }
            }

            return false;
        }
    };
    /**
     * Acts on the delete confirmation by removing the selected rows from the playlist shown here.
     */
    private AlertDialogFragment.AlertActionListener deleteDialogListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment alertDialogFragment, int position) {
            return false;
        }

        @Override
        public boolean onButtonClick(AlertDialogFragment alertDialogFragment, BaseDialogFragment.ButtonType buttonType) {
            if (buttonType != BaseDialogFragment.ButtonType.POSITIVE_BUTTON) return false;
            if (playlistService == null || playlist == null) return false;

            MembersAdapter adapter = (MembersAdapter) getAdapter();
            final ArrayList<MediaItem> items = (adapter != null)? adapter.getSelectedItems4() : null;
            enterEditMode(false);

            if (items != null && !items.isEmpty()) {
                final int count = items.size();
                // Unlike the add path, success always reloads because the removed items belong to
                // the shown playlist; on failure the rows stay as they are and an error toast is
                // shown.
                pendingEdit = playlistService.removeFromPlaylist(playlist, items, new SimpleCallback<Void>() {
                    @Override
                    public void onError(Cancellable<Void> cancellable, final ApiError apiError, Object userData) {
                        if (pendingEdit != cancellable) return;

                        pendingEdit = null;
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();

                                    if (apiError == null) {
                                        String message = (count == 1)?
                                                getString(R.string.edit_deleted_item) : getString(R.string.edit_deleted_items, count);
                                        CustomToast.showMessage(getContext(), message, 1);

                                        // The scroll position is saved before
                                        // startRefreshAnimation because the reload clears the
                                        // adapter's rows.
                                        saveScrollPosition();
                                        startRefreshAnimation();
                                    } else {
                                        CustomToast.showResourceMessage(getContext(), R.string.edit_failed_delete, 1);
                                    }
                                }
                            });
                        }
                    }
                }, null);

                if (pendingEdit != null) {
                    showLoading();
                }
            }

            return false;
        }
    };

    /**
     * 진행 중인 목록 로드 요청을 취소한다
     */
    private void cancelPendingLoad() {
        // Clearing the field after cancel also makes any late callback from the old request fail
        // its identity check.
        if (pendingLoad != null) {
            pendingLoad.cancel();
            pendingLoad = null;
        }
    }

    /**
     * 디바이스 서비스 리스너를 등록한다
     */
    private void registerServiceListener() {
        ServiceController manager = AkConnectManager.getInstance();
        manager.addListObserver(this);
        // The listener goes on whichever server getLocalServer returns at this moment.
        Server2 server = manager.getLocalServer();
        if (server != null) {
            ((Server2) server).addListener(this);
        }
    }

    /**
     * 디바이스 서비스 리스너를 해제한다
     */
    private void unregisterServiceListener() {
        ServiceController manager = AkConnectManager.getInstance();
        manager.removeListObserver(this);
        // Detaches from whatever getLocalServer returns now, which is not necessarily the server
        // attached in registerServiceListener.
        Server2 server = manager.getLocalServer();
        if (server != null) {
            ((Server2) server).removeListener(this);
        }
    }

    /**
     * 현재목록에 담기 위한 다이얼로그를 띄운다
     */
    private void showAddToNowPlayDialog() {
        // When the location popup preference is set the user confirms through the dialog first;
        // otherwise the selection goes straight to the queue.
        if (AppPreferences.isNowPlayLocationPopupShown(getContext())) {
            FragmentManager fragmentManager = getChildFragmentManager();

            Fragment dialog = fragmentManager.findFragmentByTag(nowPlayDialogTag);
            // A dialog already attached under the tag is left alone, so repeated actions do not
            // stack copies.
            if (dialog == null) {
                dialog = new NowPlayLocationDialog();
                ((NowPlayLocationDialog) dialog).setListener(nowPlayDialogListener);
                ((NowPlayLocationDialog) dialog).show(fragmentManager, nowPlayDialogTag);
            }
        } else {
            addSelectionToNowPlay();
        }
    }

    /**
     * 현재목록에 담는 명령을 실행한다
     */
    private void addSelectionToNowPlay() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MembersAdapter adapter = (MembersAdapter) getAdapter();
                    ArrayList<MediaItem> items = (adapter != null) ? adapter.getSelectedItems4() : null;
                    enterEditMode(false);

                    if (items != null && !items.isEmpty()) {
                        // Unlike the playlist edits, the queue add is synchronous: its boolean
                        // result picks the toast directly, with no loading indicator and no
                        // pending field.
                        Placement placement = Placement.fromValue(AppPreferences.getNowPlayLocation(getContext()));
                        boolean result = AkConnectManager.getInstance().getPlaybackController().addToPlayQueue(items, placement);

                        String message = (result) ?
                                ((items.size() == 1) ? getString(R.string.edit_added_song) : getString(R.string.edit_added_songs, items.size()))
                                : getString(R.string.edit_failed_to_add);
                        CustomToast.showMessage(getContext(), message, 1);
                    }
                }
            });
        }
    }

    /**
     * Show PlaylistDialog with selected items
     */
    private void showAddToPlaylistDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment dialog = fragmentManager.findFragmentByTag(playlistDialogTag);
        if (dialog == null) {
            // The current playlist URI is passed to the dialog, or null when no playlist was
            // given.
            dialog = PlaylistDialog.newInstance((playlist != null)?playlist.getUri(): null);
            ((PlaylistDialog) dialog).setActionListener(playlistDialogListener);
            ((PlaylistDialog) dialog).show(fragmentManager, playlistDialogTag);
        }
    }

    /**
     * Show delete confirmation dialog in order to delete selected items
     */
    private void showDeleteConfirmDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();

        Fragment dialog = fragmentManager.findFragmentByTag(deleteDialogTag);
        if (dialog == null) {
            // Only the positive button is acted on by deleteDialogListener; the cancel label
            // dismisses without an edit.
            dialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm),
                    getString(R.string.label_cancel));
            ((AlertDialogFragment) dialog).setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
                    new String[]{getString(R.string.edit_confirm_delete)});
            ((AlertDialogFragment) dialog).setListener(deleteDialogListener);
            ((AlertDialogFragment) dialog).show(fragmentManager, deleteDialogTag);
        }
    }

    /**
     * Create a new instance of PlaylistMembersFragment
     *
     * @param playlist specifies the playlist to browse
     * @return a new instance of PlaylistMembersFragment
     */
    public static PlaylistMembersFragment newInstance(ContentObject playlist) {
        // The playlist travels as a parcelable argument so it comes back with the fragment after
        // recreation; onCreate reads it under the same key.
        Bundle arguments = new Bundle();
        arguments.putParcelable("ArgPlaylist", playlist);

        PlaylistMembersFragment fragment = new PlaylistMembersFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * 리스트 항목을 갱신하기 시작한다
     */
    private void startRefreshAnimation() {
        // Any earlier browse is cancelled first so that only one load owns pendingLoad at a time.
        cancelPendingLoad();

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With no service or playlist no request is made, but the rows are still
                    // cleared and the list is notified straight away below.
                    if (playlistService != null && playlist != null) {
                        pendingLoad = playlistService.browseChildren(playlist, new Callback2<List<MediaItem>>() {
                            @Override
                            public void onError(Cancellable<List<MediaItem>> cancellable, ApiError apiError, Object userData) {
                                if (pendingLoad != cancellable) return;
                                pendingLoad = null;

                                // Results arriving while the fragment is not resumed are dropped,
                                // since onPause has cancelled the load by then.
                                if (isResumed()) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // On error the rows stay empty and the list is
                                                // notified the same way as when no request could be
                                                // started.
                                                notifyAdapterChanged(true);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(Cancellable<List<MediaItem>> cancellable, final List<MediaItem> items, Object userData) {
                                if (pendingLoad != cancellable) return;

                                if (isResumed()) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MembersAdapter adapter = (MembersAdapter) getAdapter();
                                                if (adapter != null) {
                                                    // addItems appends to the rows cleared when this
                                                    // load began; a null or empty result adds nothing
                                                    // and leaves the button disabled.
                                                    adapter.addItems(items);
                                                    notifyAdapterChanged(false);
                                                }

                                                if (items != null && !items.isEmpty()) {
                                                    setButtonEnabled(1, true);
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }, null);
                    }

                    // The button is disabled and the rows cleared each time a load starts, and
                    // enabled again only when a non-empty result arrives.
                    setButtonEnabled(1, false);

                    MembersAdapter adapter = (MembersAdapter) getAdapter();
                    if (adapter != null) {
                        adapter.clearItems();
                    }

                    // A request handle means results will follow, so loading is shown; without one
                    // the empty list is shown at once.
                    if (pendingLoad != null) {
                        showLoading();
                    } else {
                        notifyAdapterChanged(true);
                    }
                }
            });
        }
    }

    @Override
    public void onChildClick(int i, View view, View view1, ClickableAdapter.ClickableViewHolder clickableViewHolder) {

    }

    @Override
    public boolean onItemLongClick(int position, View view, ClickableAdapter.ClickableViewHolder clickableViewHolder) {
        // Handled only when the base class accepts the long press; the pressed PlaylistItem is
        // then marked selected and the select-all and menu states are recomputed.
        if (!super.onItemLongClick(position, view, clickableViewHolder)) return false;

        MembersAdapter adapter = (MembersAdapter) getAdapter();
        Object data = clickableViewHolder.getData();

        if (adapter != null && data != null && data instanceof PlaylistItem) {
            view.setSelected(true);
            adapter.setListener((PlaylistItem) data);

            updateSelectAllState();
            updateMenuState();
        }

        return true;
    }

    @Override
    public boolean canStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Starting a drag is handed to startItemDrag and is always allowed, as is ending one.
        startItemDrag(viewHolder);

        return true;
    }

    @Override
    public boolean canEndDrag(RecyclerView.ViewHolder viewHolder) {
        return true;
    }

    @Override
    public void onItemClick(int position, View view, ClickableAdapter.ClickableViewHolder clickableViewHolder) {
        MembersAdapter adapter = (MembersAdapter) getAdapter();
        Object data = clickableViewHolder.getData();

        if (adapter == null || data == null) return;

        // In edit mode a click toggles the row's selection, taking the view's selected state as
        // the current value; outside edit mode it plays the rows.
        if (isEditMode()) {
            if (data instanceof PlaylistItem) {
                boolean isSelected = !view.isSelected();
                view.setSelected(isSelected);

                if (isSelected) {
                    adapter.setListener((PlaylistItem) data);
                } else {
                    adapter.removeSelected((PlaylistItem) data);
                }

                updateSelectAllState();
                updateMenuState();
            }
        } else {
            // Rows disabled in bindItem, which passes the track's searchable flag to setEnabled,
            // do not start playback.
            boolean isPlayable = clickableViewHolder.isEnabled();
            if (!isPlayable || !(data instanceof MediaItem)) return;

            // A copy of all loaded rows becomes the queue, with the clicked item as the starting
            // point.
            List<MediaItem> items = adapter.getAllItems();
            AkConnectManager.getInstance().getPlaybackController().play(items, (MediaItem) data);
        }
    }

    @Override
    public void onItemDismiss(int position) {

    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean result = false;
        // Reordering needs an active service, and the cast below needs that service to be a
        // LocalServer.
        if (playlistService != null && playlistService.isActive()) {
            MembersAdapter adapter = (MembersAdapter) getAdapter();
            // The adapter rejects out-of-range positions and rows that are not PlaylistItems; then
            // nothing is sent and false is returned.
            if (adapter != null && adapter.onItemMove(fromPosition, toPosition)) {
                result = true;
                List<PlaylistItem> items = new ArrayList<PlaylistItem>();
                // After the swap, fromPosition holds the item that was at toPosition. Both items,
                // each now carrying the other's play order, are sent to be stored.
                items.add((PlaylistItem) adapter.getItemAt(fromPosition));
                items.add((PlaylistItem) adapter.getItemAt(toPosition));

                ((LocalServer) playlistService).updatePlayOrderAsync(items, new TaskListener<Void>() {
                    @Override
                    public void onError(Exception exception) {
                        if (LogUtil.isEnabled()) {
                            LogUtil.debug(logTag, "onItemMove", String.format(Locale.US, "Exception occurred while updating play order(%s)",
                                    (exception != null) ? exception.toString() : "null exception"));
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                        if (LogUtil.isEnabled()) {
                            LogUtil.debug(logTag, "onItemMove", "Play order has been updated!");
                        }
                    }

                    @Override
                    public void onCancelled() {
                        if (LogUtil.isEnabled()) {
                            LogUtil.debug(logTag, "onItemMove", "Changing play order has been cancelled.");
                        }
                    }
                });
            }
        }

        return result;
    }

    @Override
    public void onListUpdated(Server2 server) {
        // Each list or content change reloads the whole playlist, with the scroll position saved
        // before the rows are cleared.
        saveScrollPosition();
        startRefreshAnimation();
    }

    @Override
    public void onListRemoved(Server2 server) {
        saveScrollPosition();
        startRefreshAnimation();
    }

    @Override
    public void onContentChanged(Server2 server, String s) {
        saveScrollPosition();
        startRefreshAnimation();
    }

    @Override
    protected BaseListFragment.SelectableAdapter createAdapter() {
        return new MembersAdapter();
    }

    @Override
    protected ClickableAdapter.ItemClickListener createItemListener() {
        return this;
    }

    @Override
    protected BaseListFragment.ItemDragCallback createSelectionCallback() {
        return this;
    }

    @Override
    protected ItemTouchCallback createReorderCallback() {
        // The drag elevation comes from the list item elevation dimension.
        return new ItemTouchCallback(this, getResources().getDimensionPixelOffset(R.dimen.list_item_elevation));
    }

    @Override
    public void onAction(int action) {
        // The base class handles the action first; ids 1, 2 and 4 then open the now-play,
        // add-to-playlist and delete dialogs, and other ids do nothing more here.
        super.onAction(action);
        switch (action) {
            case 1:
                showAddToNowPlayDialog();
                break;

            case 2:
                showAddToPlaylistDialog();
                break;

            case 4:
                showDeleteConfirmDialog();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments playlist stays null, so no service is looked up and every edit and
        // reload path then does nothing.
        Bundle arguments = getArguments();
        if (arguments != null) {
            playlist = arguments.getParcelable("ArgPlaylist");
        }

        if (playlist != null) {
            playlistService = AkConnectManager.getInstance().getEntryById(playlist.getUri());
            title = playlist.getTitle();
        }

        useSinglePane = false;
    }

    @Override
    public void onPause() {
        // Both requests are cancelled and their fields cleared, so late callbacks fail their
        // identity checks and leave the paused fragment alone.
        super.onPause();
        cancelPendingLoad();
        unregisterServiceListener();

        if (pendingEdit != null) {
            pendingEdit.cancel();
            pendingEdit = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reloads the list from scratch before listening for changes again.
        startRefreshAnimation();
        registerServiceListener();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button stays disabled until a load returns at least one row.
        setMenuFlags(1);
        setButtonEnabled(1, false);
        setEmptyMessage(getString(R.string.playlist_members_empty_message));

        // Dialogs restored by the child fragment manager are new instances, so each one found by
        // its tag gets this fragment's listener again.
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment dialog = fragmentManager.findFragmentByTag(nowPlayDialogTag);
        if (dialog != null) {
            ((NowPlayLocationDialog) dialog).setListener(nowPlayDialogListener);
        }

        dialog = fragmentManager.findFragmentByTag(playlistDialogTag);
        if (dialog != null) {
            ((PlaylistDialog) dialog).setActionListener(playlistDialogListener);
        }

        dialog = fragmentManager.findFragmentByTag(deleteDialogTag);
        if (dialog != null) {
            ((AlertDialogFragment) dialog).setListener(deleteDialogListener);
        }
    }

    @Override
    protected void onEditClick() {
        // Edit mode cannot start without a service or while an add or remove is still pending.
        if (playlistService != null && pendingEdit == null) {
            super.onEditClick();
        }
    }

    @Override
    protected int getMenuFlags() {
        // The flags depend on the service being present and active, the same isActive check that
        // gates drag reordering in onItemMove.
        return (playlistService != null && playlistService.isActive()) ? 7 : 1;
    }

    /**
     * Keeps the loaded rows in list order and the selected items as a set; both collections are
     * synchronized, and compound updates also lock on the adapter.
     */
    private class MembersAdapter extends SelectableAdapter {
        // Members
        private final List<MediaItem> items = Collections.synchronizedList(new ArrayList<MediaItem>());
        private final Set<MediaItem> selected = Collections.synchronizedSet(new HashSet<MediaItem>());

        /**
         * Adds the item to the selection, where a set makes a repeated add a no-op, then refreshes
         * the select-all state.
         */
        void setListener(MediaItem item) {
            synchronized (this) {
                if (!selected.contains(item)) {
                    selected.add(item);
                }
            }

            updateSelectAllState();
        }

        public void bindItem(ItemViewHolder itemViewHolder, int position) {
            // An out-of-range position is ignored and the holder keeps whatever it was last bound
            // to.
            if (position >= 0 && position < items.size()) {
                MediaItem item = items.get(position);
                String title = null, subtitle = null, artUri = null;
                boolean searchable = true;

                // Only MusicTrack2 rows get text and art; any other item is bound with a null
                // title, subtitle and art URI, the fallback icon and an enabled row.
                if (item instanceof MusicTrack2) {
                    MusicTrack2 track = (MusicTrack2) item;
                    title = track.getTitle();
                    if (title == null || title.isEmpty()) {
                        title = getAdapterContext().getString(R.string.label_unknown_title);
                    }

                    subtitle = track.getArtist();
                    if (subtitle == null || subtitle.isEmpty()) {
                        subtitle = getAdapterContext().getString(R.string.label_unknown_artist);
                    }

                    // The art URI comes from the description and falls back to the display name
                    // only when the description is null.
                    String albumArtUri = track.getDescription();
                    artUri = (albumArtUri != null)? albumArtUri : track.getDisplayName();
                    searchable = track.isSearchable();
                }

                itemViewHolder.setTitle(title);
                itemViewHolder.setSubtitle(subtitle);
                itemViewHolder.loadIcon(artUri, R.drawable.list_audio_icon);
                itemViewHolder.setNowPlaying(false, false);
                itemViewHolder.setExplicitVisible(false);
                itemViewHolder.setMoreButtonVisible(false);
                itemViewHolder.setMoveButtonVisible(isEditMode());
                itemViewHolder.setData(item);
                itemViewHolder.setEnabled(searchable);
                // Selection is looked up in the set, so it relies on the items' equals and
                // hashCode rather than on position.
                itemViewHolder.setSelected(selected.contains(item));
            }
        }

        @Override
        void restoreSelection(ArrayList<? extends Parcelable> list) {
            // The type of the first element decides whether the restored list is added to the
            // selection as MediaItems.
            if (list == null || list.isEmpty()) return;

            Parcelable item = list.get(0);
            if (item instanceof MediaItem) {
                selected.addAll((Collection<? extends MediaItem>)list);
            }
        }

        void addItems(List<MediaItem> newItems) {
            if (newItems == null || newItems.isEmpty()) return;

            items.addAll(newItems);

            // When every row was selected, the new rows join the selection so that the select-all
            // state still holds after the list grows.
            if (isAllSelected()) {
                for (MediaItem item : newItems) {
                    if (!selected.contains(item)) {
                        selected.add(item);
                    }
                }
            }
        }

        @Override
        public boolean onItemMove(final int fromPosition, final int toPosition) {
            try {
                if (LogUtil.isEnabled()) {
                    LogUtil.debug(logTag, String.format(Locale.US, "Item has been moved(from: %d, to: %d)", fromPosition, toPosition));
                }

                if (fromPosition < 0 || fromPosition >= items.size() || toPosition < 0 || toPosition >= items.size()) {
                    return false;
                }

                MediaItem fromItem = items.get(fromPosition);
                MediaItem toItem = items.get(toPosition);
                // Only two PlaylistItems can be swapped; any other pair, or an exception, makes
                // the move return false.
                if (fromItem != null && fromItem instanceof PlaylistItem
                        && toItem != null && toItem instanceof PlaylistItem) {
                    // Play orders are swapped along with the positions, so each value stays with
                    // its slot rather than with the item. Example: orders a at 2 and b at 5; after
                    // the move, slot 2 still has a and slot 5 still has b.
                    int temp = ((PlaylistItem) fromItem).getPlayOrder();
                    ((PlaylistItem) fromItem).setPlayOrder(((PlaylistItem) toItem).getPlayOrder());
                    ((PlaylistItem) toItem).setPlayOrder(temp);

                    Collections.swap(items, fromPosition, toPosition);
                    notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Returns null for a position outside the loaded rows.
         */
        MediaItem getItemAt(int position) {
            synchronized (this) {
                return ((position >= 0) && (position < items.size()))? items.get(position): null;
            }
        }

        @Override
        public void selectAll() {
            // The selection is replaced by every loaded row.
            super.selectAll();

            synchronized (this) {
                selected.clear();
                selected.addAll(items);
            }
        }

        void removeSelected(MediaItem item) {
            synchronized (this) {
                selected.remove(item);
            }

            updateSelectAllState();
        }

        @Override
        public void deselectAll() {
            super.deselectAll();

            synchronized (this) {
                selected.clear();
            }
        }

        @Override
        public int getSelectedCount() {
            return selected.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder itemHolder, int position) {
            bindItem((ItemViewHolder)itemHolder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean hasSelection() {
            return !selected.isEmpty();
        }

        @Override
        ArrayList<? extends Parcelable> getSelectedItems() {
            // The selection comes back as a new list in set order, which has no ordering;
            // getSelectedItems4 returns list order instead.
            return new ArrayList<Parcelable>(selected);
        }

        void clearItems() {
            // Only the rows are cleared; the selection set keeps its items.
            items.clear();
        }

        List<MediaItem> getAllItems() {
            // Returns a copy, so callers such as playback do not share the synchronized list.
            List<MediaItem> allItems = new ArrayList<MediaItem>();

            synchronized (this) {
                if (!items.isEmpty()) {
                    allItems.addAll(items);
                }
            }

            return allItems;
        }

        ArrayList<MediaItem> getSelectedItems4() {
            // Walks the rows under the lock and keeps those that are selected, so the result
            // follows list order and leaves out selected items that are no longer loaded.
            ArrayList<MediaItem> result = new ArrayList<MediaItem>();
            synchronized (this) {
                for (MediaItem item : items) {
                    if (selected.contains(item)) {
                        result.add(item);
                    }
                }
            }

            return result;
        }
    }
}
