/*
 * Lists the playlists of one library and lets the user create, rename and delete them through
 * dialogs. onCreate picks the library from the fragment arguments, and every onResume reloads the
 * list through startRefreshAnimation, which calls browseRoot and feeds the results into
 * PlaylistAdapter. Each dialog listener starts at most one changing request, held in
 * pendingRequest; its completion arrives through onError, where a null error means success, and
 * then shows a toast and reloads. All callbacks compare their caller with the stored request
 * field, so results of requests that onPause cancelled or that were replaced are dropped.
 * PlaylistAdapter keeps the loaded items and the selected set, and edit mode turns item taps into
 * selection toggles.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.model.request.SimpleCallback;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.dialog.InputDialog;
import com.pribenix.akconnect.ui.dialog.RenameDialog;
import com.pribenix.akconnect.ui.view.CustomToast;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchCallback;
import com.pribenix.akconnect.util.DurationFormatter;
import com.pribenix.upnp.log.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PlaylistFragment extends BaseListFragment {
    /**
     * Child fragment manager tags. They are used to avoid opening a second copy of a dialog, and
     * to reattach listeners to dialogs restored after the view is recreated.
     */
    private final String newPlaylistTag   = "NewPlaylistDialog";
    private final String renamePlaylistTag   = "RenamePlaylistDialog";
    private final String deletePlaylistTag   = "DeletePlaylistDialog";

    /**
     * Stays null when the fragment has no arguments, and every action method then does nothing.
     */
    private Server2         library       = null;
    private boolean         showNavBar    = true;
    private View            controlBar        = null;
    /**
     * The browse request now loading the list. Callbacks from any other request are ignored by
     * comparing against this field.
     */
    private Cancellable<List<ContentObject>> loadRequest = null;
    /**
     * The single create, rename or delete request in progress. While it is set, the new, rename
     * and delete dialogs and edit mode cannot be started.
     */
    private Cancellable<?>  pendingRequest = null;
    /**
     * Optional host hook that can take over item taps and the handling of a newly created
     * playlist.
     */
    private PlaylistItemListener listener = null;

    /**
     * Confirms the new-playlist input dialog and starts createPlaylist with the chosen name.
     */
    private AlertDialogFragment.AlertActionListener newPlaylistListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment dialog, int which) {
            return false;
        }

        @Override
        public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType button) {
            // Only the positive button does any work. Every other button, like item clicks,
            // returns false.
            if (button == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
                if (library == null) {
                    return false;
                }
                final String input = dialog.getInputText();
                final String playlistName;
                // An empty input falls back to the dialog's hint only when the library is active,
                // which is the case where showNewPlaylistDialog put the suggested numbered name
                // into the hint. In any other case an empty name triggers the warning.
                if (input == null || input.isEmpty()) {
                    playlistName = library.isActive() ? dialog.getInputHint() : input;
                    if (playlistName == null || playlistName.isEmpty()) {
                        final String warning = getString(R.string.playlist_name_is_incorrect);
                        CustomToast.showMessage(getContext(), warning, Toast.LENGTH_LONG);
                        // This is the only path of this handler that returns true, after rejecting
                        // the name.
                        return true;
                    }
                } else {
                    playlistName = input;
                }
                pendingRequest = library.createPlaylist(playlistName, new Callback2<ContentObject>() {
                    // Filled by onSuccess so that the completion step in onError can pass the new
                    // playlist to the listener.
                    private ContentObject created = null;
                    @Override
                    public void onError(Cancellable<ContentObject> caller, final ApiError error, Object cookie) {
                        // onError doubles as the completion callback. The identity check drops
                        // calls from a request that onPause cancelled, because pendingRequest is
                        // null by then.
                        if (pendingRequest == caller) {
                            // Cleared before posting to the UI thread so that new dialogs and edit
                            // mode are allowed again.
                            pendingRequest = null;
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        String message;
                                        if (error == null) {
                                            // The listener may take over handling of the created playlist
                                            if (created == null || listener == null || !listener.onItemLongSelected(created)) {
                                                message = getString(R.string.playlist_created, playlistName);
                                                CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
                                                startRefreshAnimation();
                                            }
                                        } else {
                                            message = getString(R.string.playlist_failed_create);
                                            CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    @Override
                    public void onSuccess(Cancellable<ContentObject> caller, ContentObject value, Object cookie) {
                        if (pendingRequest == caller) {
                            // Only records the result. The toast and reload wait for the
                            // completion call in onError.
                            created = value;
                        }
                    }
                }, null);
                // A null return means no request was started, so no loading indicator is shown and
                // dialogs stay usable.
                if (pendingRequest != null) {
                    showLoading();
                }
            }
            return false;
        }
    };

    /**
     * Confirms the rename dialog and renames the playlist stored as the dialog's user data.
     */
    private AlertDialogFragment.AlertActionListener renameListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment dialog, int which) {
            return false;
        }

        @Override
        public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType button) {
            if (button == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
                if (library == null) {
                    return false;
                }
                final ContentObject item = (ContentObject) dialog.getUserData();
                final String name = dialog.getInputText();
                // Unlike creation, an empty name has no fallback here. It is always rejected and
                // this handler returns true.
                if (name == null || name.isEmpty()) {
                    final String warning = getString(R.string.playlist_name_is_incorrect);
                    CustomToast.showMessage(getContext(), warning, Toast.LENGTH_LONG);
                    return true;
                }
                // Leaves edit mode before the request starts, because the rename only ever targets
                // the one item picked while editing.
                enterEditMode(false);
                pendingRequest = library.renameItem(item, name, new Callback2<Void>() {
                    @Override
                    public void onError(Cancellable<Void> caller, final ApiError error, Object cookie) {
                        // As with creation, a null error in onError signals success, and the
                        // identity check ignores requests that were cancelled or replaced.
                        if (pendingRequest == caller) {
                            pendingRequest = null;
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        String message;
                                        if (error == null) {
                                            message = getString(R.string.playlist_renamed, name);
                                            CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
                                            startRefreshAnimation();
                                        } else {
                                            message = getString(R.string.playlist_failed_rename);
                                            CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Success is reported through onError with a null error, so nothing is done
                    // here.
                    @Override
                    public void onSuccess(Cancellable<Void> caller, Void result, Object cookie) {
                        // ignored
                    }
                }, null);
                if (pendingRequest != null) {
                    showLoading();
                }
            }

            return false;
        }
    };

    /**
     * Confirms the delete dialog and deletes every selected playlist in a single request.
     */
    private AlertDialogFragment.AlertActionListener deleteListener = new AlertDialogFragment.AlertActionListener() {
        @Override
        public boolean onItemClick(AlertDialogFragment dialog, int which) {
            return false;
        }

        @Override
        public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType button) {
            if (button == BaseDialogFragment.ButtonType.POSITIVE_BUTTON && library != null) {
                PlaylistAdapter adapter = (PlaylistAdapter)getAdapter();
                // The selection is read before enterEditMode(false) runs, so the list does not
                // depend on what leaving edit mode does to the selection.
                ArrayList<ContentObject> deletingList = adapter != null ? adapter.getSelectedPlaylists() : null;
                enterEditMode(false);
                if (deletingList != null && !deletingList.isEmpty()) {
                    // Captured for the message. For example, 1 gives the singular string, and 3
                    // gives the plural string formatted with 3.
                    final int count = deletingList.size();
                    pendingRequest = library.deleteItems(deletingList, new SimpleCallback<Void>() {
                        @Override
                        public void onError(Cancellable<Void> caller, final ApiError error, Object cookie) {
                            if (pendingRequest == caller) {
                                pendingRequest = null;
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideLoading();
                                            if (error == null) {
                                                final String message;
                                                if (count == 1) {
                                                    message = getString(R.string.edit_deleted_item);
                                                } else {
                                                    message = getString(R.string.edit_deleted_items, count);
                                                }
                                                CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
                                                // The scroll position is saved before the reload
                                                // clears and refills the list.
                                                saveScrollPosition();
                                                startRefreshAnimation();
                                            } else {
                                                CustomToast.showResourceMessage(getContext(), R.string.edit_failed_delete, Toast.LENGTH_LONG);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, null);
                    if (pendingRequest != null) {
                        showLoading();
                    }
                }
            }

            return false;
        }
    };

    /**
     * Cancels the running browse and clears loadRequest, so its callbacks no longer match and are
     * ignored.
     */
    private void cancelLoad() {
        if (loadRequest != null) {
            loadRequest.cancel();
            loadRequest = null;
        }
    }

    /**
     * Opens the name input dialog unless one is already showing or a change request is pending.
     */
    private void showNewPlaylistDialog() {
        if (library != null && pendingRequest == null) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(newPlaylistTag) == null) {
                String initName;
                boolean emptyHint = false;
                // An active library is cast to LocalServer to read its existing names. Otherwise a
                // fixed hint string is used and emptyHint stays false.
                if (library.isActive()) {
                    // Suggest the first numbered name that is not taken yet
                    int index = 1;
                    initName = getString(R.string.playlist_name, index);
                    Set<String> names = ((LocalServer)library).getPlaylistNames();
                    if (!names.isEmpty()) {
                        // Counts up from 1 until the formatted name is free. For example, if the
                        // names for 1 and 2 are taken, the suggestion uses 3.
                        while (names.contains(initName)) {
                            initName = getString(R.string.playlist_name, ++index);
                        }
                    }
                    emptyHint = true;
                } else {
                    initName = getString(R.string.tidal_playlist_name_hint);
                }
                InputDialog dialog = InputDialog.newInstance(initName, emptyHint);
                dialog.setListener(newPlaylistListener);
                dialog.show(fm, newPlaylistTag);
            }
        }
    }

    /**
     * Renaming needs exactly one selected playlist. With zero or several selected, no dialog
     * opens.
     */
    private void showRenamePlaylistDialog() {
        if (library != null && pendingRequest == null) {
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(renamePlaylistTag) == null) {
                PlaylistAdapter adapter = (PlaylistAdapter)getAdapter();
                if (adapter != null) {
                    ArrayList<ContentObject> selectedItems = adapter.getSelectedPlaylists();
                    if (selectedItems != null && selectedItems.size() == 1) {
                        ContentObject orig = selectedItems.get(0);
                        if (orig != null) {
                            RenameDialog renameDialog = RenameDialog.newInstance(orig);
                            renameDialog.setListener(renameListener);
                            renameDialog.show(fm, renamePlaylistTag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks for confirmation first. The actual deletion runs in deleteListener, which reads the
     * selection at the time of confirmation.
     */
    private void showDeletePlaylistDialog() {
        if (library != null && pendingRequest == null) {
            if (LogUtil.isEnabled()) {
                LogUtil.debug(logTag, "***** Delete Playlists *****");
            }
            FragmentManager fm = getChildFragmentManager();
            if (fm.findFragmentByTag(deletePlaylistTag) == null) {
                AlertDialogFragment deleteDialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm), getString(R.string.label_cancel));
                deleteDialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT, new String[] {getString(R.string.edit_confirm_delete)});
                deleteDialog.setListener(deleteListener);
                deleteDialog.show(fm, deletePlaylistTag);
            }
        }
    }

    /**
     * Builds the fragment with its argument bundle. A null or empty serverId makes onCreate use
     * the local server.
     */
    public static PlaylistFragment newInstance(String serverId, boolean showNavBar) {
        Bundle args = new Bundle();
        args.putString("ArgServerId", serverId);
        args.putBoolean("ArgShowNavigationBar", showNavBar);
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reloads the list. It cancels the previous browse, then on the UI thread starts browseRoot,
     * disables button 1 and empties the adapter until results come in.
     */
    private void startRefreshAnimation() {
        cancelLoad();
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (library != null) {
                        loadRequest = library.browseRoot(new Callback2<List<ContentObject>>() {
                            @Override
                            public void onError(Cancellable<List<ContentObject>> caller, ApiError error, Object cookie) {
                                // On failure the stale request is forgotten and, while the
                                // fragment is resumed, the list is redrawn with the true flag, the
                                // same flag used for an empty list.
                                if (loadRequest == caller) {
                                    loadRequest = null;
                                    if (isResumed()) {
                                        Activity activity = getActivity();
                                        if (activity != null) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    notifyAdapterChanged(true);
                                                }
                                            });
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onSuccess(Cancellable<List<ContentObject>> caller, final List<ContentObject> items, Object cookie) {
                                // Results are applied only for the current request and while the
                                // fragment is resumed.
                                if (loadRequest == caller && isResumed()) {
                                    Activity activity = getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                PlaylistAdapter adapter = (PlaylistAdapter)getAdapter();
                                                if (adapter != null) {
                                                    adapter.addItems(items);
                                                    notifyAdapterChanged(false);
                                                }
                                                // Button 1 is re-enabled only when at least one
                                                // playlist came back. An empty or null result leaves
                                                // it disabled.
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
                    // This runs right after the browse is started, so the list is emptied and
                    // button 1 disabled until a result arrives.
                    setButtonEnabled(1, false);
                    PlaylistAdapter adapter = (PlaylistAdapter)getAdapter();
                    if (adapter != null) {
                        adapter.clearItems();
                    }
                    // With no request started, for example when library is null, the empty list is
                    // shown at once instead of a loading indicator.
                    if (loadRequest != null) {
                        showLoading();
                    } else {
                        notifyAdapterChanged(true);
                    }
                }
            });
        }
    }

    @Override
    public void onChildClick(int visibleChildId, View groupView, View clickedView, ClickableAdapter.ClickableViewHolder viewHolder) {}

    public void setItemListener(PlaylistItemListener listener) {
        this.listener = listener;
    }

    /**
     * In edit mode the control bar is disabled, and the disclosure icons are shown only when the
     * navigation bar is visible and editing is off.
     */
    @Override
    protected void setEditMode(boolean editMode, boolean multiSelMode) {
        if (controlBar != null) {
            controlBar.setEnabled(!editMode);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)getAdapter();
        if (adapter != null) {
            adapter.setSelectable(showNavBar && !editMode);
        }
        super.setEditMode(editMode, multiSelMode);
    }

    @Override
    protected int getMenuFlags() {
        // 20 is 16 + 4, the two action ids that onAction handles.
        return 20;
    }

    @Override
    public boolean onItemLongClick(int visibleItemId, View groupView, ClickableAdapter.ClickableViewHolder viewHolder) {
        // The base class decides whether the long press counts. Only then is the pressed playlist
        // marked selected and the selection and menu state refreshed.
        boolean result = super.onItemLongClick(visibleItemId, groupView, viewHolder);
        if (result) {
            Object object = viewHolder.getData();
            if (object != null && object instanceof ContentObject) {
                PlaylistAdapter adapter = (PlaylistAdapter) getAdapter();
                if (adapter != null) {
                    groupView.setSelected(true);
                    adapter.selectItem((ContentObject) object);
                    updateSelectAllState();
                    updateMenuState();
                }
            }
        }
        return result;
    }

    @Override
    protected View createControlBarView(LayoutInflater inflater, ViewGroup parent) {
        controlBar = inflater.inflate(R.layout.playlist_top_control_bar, parent, false);
        if (controlBar != null) {
            controlBar.setOnClickListener(this);
        }
        return controlBar;
    }

    @Override
    public void onItemClick(int itemPosition, View groupView, ClickableAdapter.ClickableViewHolder viewHolder) {
        Object object = viewHolder.getData();
        if (object != null && object instanceof ContentObject) {
            ContentObject orig = (ContentObject) object;
            // In edit mode a tap toggles selection based on the view's current selected state,
            // keeping the view and the adapter's set in step.
            if (isEditMode()) {
                PlaylistAdapter adapter = (PlaylistAdapter) getAdapter();
                if (adapter != null) {
                    boolean sel = !groupView.isSelected();
                    groupView.setSelected(sel);
                    if (sel) {
                        adapter.selectItem(orig);
                    } else {
                        adapter.deselectItem(orig);
                    }
                    updateSelectAllState();
                    updateMenuState();
                }
            } else if (listener == null || !listener.onItemSelected(orig)) {
                addFragment(PlaylistMembersFragment.newInstance(orig));
            }
        }
    }

    @Override
    protected SelectableAdapter createAdapter() {
        return new PlaylistAdapter(showNavBar);
    }

    @Override
    protected ClickableAdapter.ItemClickListener createItemListener() {
        return this;
    }

    /**
     * Drag selection and reordering are not offered for playlists, so both callbacks are null.
     */
    @Override
    protected ItemDragCallback createSelectionCallback() {
        return null;
    }

    @Override
    protected ItemTouchCallback createReorderCallback() {
        return null;
    }

    @Override
    public void onAction(int actionId) {
        // The base class handles the action first. This method then adds rename for id 16 and
        // delete for id 4.
        super.onAction(actionId);
        switch (actionId) {
            case 16: {
                showRenamePlaylistDialog();
            }
            break;
            case 4: {
                showDeletePlaylistDialog();
            }
            break;
            default: break;
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The new-playlist button lives in the control bar, whose click listener is this
            // fragment.
            case R.id.playlist_new_playlist: {
                showNewPlaylistDialog();
            }
            break;
            default: break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String serverId = args.getString("ArgServerId");
            // A missing or empty server id selects the local server. Otherwise the library is
            // looked up by id and may be null if none matches.
            library = serverId != null && !serverId.isEmpty() ? AkConnectManager.getInstance().getEntryById(serverId) : AkConnectManager.getInstance().getLocalServer();
            showNavBar = args.getBoolean("ArgShowNavigationBar", true);
        }
        title = getString(R.string.menu_playlist_u);
        useSinglePane = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        cancelLoad();
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, which also picks up changes made elsewhere.
        startRefreshAnimation();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setMenuFlags(1);
        setButtonEnabled(1, false);
        setNavigationBarVisible(showNavBar);
        setEmptyMessage(getString(R.string.playlist_empty_message));
        FragmentManager fm = getChildFragmentManager();
        // Dialogs restored by the child fragment manager come back without their listeners, so the
        // matching listener fields are attached again here.
        InputDialog newPlaylist = (InputDialog)fm.findFragmentByTag(newPlaylistTag);
        if (newPlaylist != null) {
            newPlaylist.setListener(newPlaylistListener);
        }
        RenameDialog renameDialog = (RenameDialog)fm.findFragmentByTag(renamePlaylistTag);
        if (renameDialog != null) {
            renameDialog.setListener(renameListener);
        }
        AlertDialogFragment delDialog = (AlertDialogFragment)fm.findFragmentByTag(deletePlaylistTag);
        if (delDialog != null) {
            delDialog.setListener(deleteListener);
        }
    }

    /**
     * Edit mode cannot start without a library or while a change request is running.
     */
    @Override
    protected void onEditClick() {
        if (library != null && pendingRequest == null) {
            super.onEditClick();
        }
    }

    /**
     * Row holder that shows either a loaded icon or a zero-padded position number in the same
     * slot.
     */
    private class PlaylistItemHolder extends ItemViewHolder {
        private TextView   numberView   = null;
        private ImageView  disclosureIcon = null;

        PlaylistItemHolder(Context context, View itemView, ClickableAdapter.ItemClickListener listener) {
            super(context, itemView, listener, null);
            numberView = (TextView)itemView.findViewById(R.id.playlist_item_number_view);
            disclosureIcon = (ImageView)itemView.findViewById(R.id.item_disclosure_icon);
        }

        void showItemNumber(int number) {
            if (numberView != null) {
                // Pads to at least two digits. For example, 3 gives "03" and 123 gives "123". The
                // icon is hidden so only the number shows.
                numberView.setText(String.format(Locale.US, "%02d", number));
                numberView.setVisibility(View.VISIBLE);
                if (iconView != null) {
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        void loadIconWithSignature(String signature, int urlId, String defaultIcon) {
            // Reverses showItemNumber, because a recycled row may have shown a number before.
            super.loadIconWithSignature(signature, urlId, defaultIcon);
            if (iconView != null) {
                iconView.setVisibility(View.VISIBLE);
            }
            if (numberView != null) {
                numberView.setVisibility(View.GONE);
            }
        }

        void setDisclosureVisible(boolean visible) {
            if (disclosureIcon != null) {
                disclosureIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Holds the loaded playlists and the selected ones. Selection is kept by object equality in a
     * HashSet, not by position.
     */
    private class PlaylistAdapter extends SelectableAdapter {
        /**
         * Both collections are synchronized wrappers. The compound steps below also lock on the
         * adapter.
         */
        private final List<ContentObject> items = Collections.synchronizedList(new ArrayList<ContentObject>());
        private final Set<ContentObject> selectedItems = Collections.synchronizedSet(new HashSet<ContentObject>());
        /**
         * Controls whether each row shows its disclosure icon.
         */
        private boolean selectable   = false;

        PlaylistAdapter(boolean selectable) {
            setSelectable(selectable);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            View view = LayoutInflater.from(getAdapterContext()).inflate(R.layout.playlist_item, parent, false);
            return new PlaylistItemHolder(getAdapterContext(), view, listener);
        }

        void selectItem(ContentObject item) {
            synchronized (this) {
                // Adds the item only if it is not already present, then refreshes the select-all
                // state.
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                }
            }
            updateSelectAllState();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            ItemViewHolder holder = (ItemViewHolder) rawHolder;
            // Out-of-range positions are skipped, leaving the holder as it was.
            if (position < 0 || position >= items.size()) {
                return;
            }
            int icon = 0;
            ContentObject item = items.get(position);
            String display = null;
            String description = null;
            String title = item.getTitle();
            title = title != null ? title : getAdapterContext().getString(R.string.label_unknown);
            // Only a Tidal library gets an icon, with its uuid passed as the display value, and a
            // subtitle built from the track count and formatted duration. Other libraries keep
            // icon 0 and no subtitle.
            if (library instanceof TidalDevice) {
                if (item instanceof TidalPlaylistItem) {
                    TidalPlaylistItem normal = (TidalPlaylistItem)item;
                    display = normal.getUuid();
                    description = getAdapterContext().getString(R.string.tidal_playlist_subtitle, normal.getNumberOfTracks(), DurationFormatter.formatDuration(normal.getDuration()));
                } else {
                    description = getAdapterContext().getString(R.string.label_unknown);
                }
                icon = R.drawable.list_playlist_icon;
            }
            holder.setData(item);
            holder.setTitle(title);
            holder.setSubtitle(description);
            // Rows with no icon show their position number instead. For example, position 0 shows
            // "01".
            if (icon > 0) {
                holder.loadIcon(display, icon);
            } else {
                ((PlaylistItemHolder)holder).showItemNumber(position + 1);
            }
            ((PlaylistItemHolder)holder).setDisclosureVisible(selectable);
            holder.setSelected(selectedItems.contains(item));
        }

        @Override
        void restoreSelection(ArrayList<? extends Parcelable> selectedItems) {
            // Only the first element's type is checked before the whole list is added as content
            // objects.
            if (selectedItems != null && !selectedItems.isEmpty() && selectedItems.get(0) instanceof ContentObject) {
                this.selectedItems.addAll((Collection<? extends ContentObject>) selectedItems);
            }
        }

        /**
         * If everything was selected before the new items arrive, they are selected too, so
         * select-all holds as results are added.
         */
        void addItems(List<ContentObject> items) {
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
                if (isAllSelected()) {
                    for (ContentObject item : items) {
                        if (!selectedItems.contains(item)) {
                            selectedItems.add(item);
                        }
                    }
                }
            }
        }

        void setSelectable(boolean selectable) {
            this.selectable = selectable;
        }

        @Override
        public void selectAll() {
            // Replaces the selection with every currently loaded item.
            super.selectAll();
            synchronized (this) {
                selectedItems.clear();
                selectedItems.addAll(items);
            }
        }

        void deselectItem(ContentObject item) {
            synchronized (this) {
                selectedItems.remove(item);
            }
            updateSelectAllState();
        }

        @Override
        public void deselectAll() {
            super.deselectAll();
            synchronized (this) {
                selectedItems.clear();
            }
        }

        @Override
        public int getSelectedCount() {
            return selectedItems.size();
        }

        @Override
        public int getItemCount() {
            synchronized (this) {
                return items.size();
            }
        }

        @Override
        public boolean hasSelection() {
            return !selectedItems.isEmpty();
        }

        @Override
        ArrayList<? extends Parcelable> getSelectedItems() {
            // Returns a copy of the set, so its order follows the HashSet, not the list.
            return new ArrayList<>(selectedItems);
        }

        /**
         * Only the items are cleared. Selected objects stay in the set, and getSelectedPlaylists
         * returns only those that are loaded again.
         */
        void clearItems() {
            items.clear();
        }

        // Selected playlists in list order
        ArrayList<ContentObject> getSelectedPlaylists() {
            // Walks the loaded items and keeps the ones in the selected set, so the result never
            // includes selected objects that are no longer loaded.
            ArrayList<ContentObject> list = new ArrayList<>();
            synchronized (this) {
                for (ContentObject item : items) {
                    if (selectedItems.contains(item)) {
                        list.add(item);
                    }
                }
            }
            return list;
        }
    }

    /**
     * Host callbacks that return true to take over handling. onItemSelected is called for a tap
     * outside edit mode, and onItemLongSelected with a newly created playlist.
     */
    public interface PlaylistItemListener {
        boolean onItemSelected(ContentObject item);
        boolean onItemLongSelected(ContentObject item);
    }
}
