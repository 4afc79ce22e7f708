/*
 * Shows the children of one container on a media server, or the server root when no container is
 * given, and lets the user select rows and act on them: add to the play queue, add to a playlist,
 * delete, rename, and, for Tidal, toggle favorites or open an info dialog. startBrowse clears the
 * ItemAdapter and calls server.browse. Each onSuccess batch is appended on the UI thread, and
 * collectMenuFlags ORs action bits into menuFlags2. An onError with a null error ends the load.
 * The browseRequest and pendingOperation fields are compared by identity in every callback, so
 * replies to cancelled or replaced requests are dropped.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.Placement;
import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.device.ServerListener;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.ImageItem;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.model.request.ApiError;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.model.request.Cancellable;
import com.pribenix.akconnect.model.request.SimpleCallback;
import com.pribenix.akconnect.streaming.tidal.items.AlbumItem;
import com.pribenix.akconnect.streaming.tidal.items.ArtistItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalItem;
import com.pribenix.akconnect.streaming.tidal.items.TidalPlaylistItem;
import com.pribenix.akconnect.streaming.tidal.items.TrackItem;
import com.pribenix.akconnect.streaming.tidal.request.TidalServiceException;
import com.pribenix.akconnect.streaming.tidal.service.TidalTreeManager;
import com.pribenix.akconnect.ui.dialog.AlbumInfoFragment;
import com.pribenix.akconnect.ui.dialog.AlertDialogFragment;
import com.pribenix.akconnect.ui.dialog.BaseDialogFragment;
import com.pribenix.akconnect.ui.dialog.BiographyFragment;
import com.pribenix.akconnect.ui.dialog.InfoDialog;
import com.pribenix.akconnect.ui.dialog.NowPlayLocationDialog;
import com.pribenix.akconnect.ui.dialog.OptionDialog;
import com.pribenix.akconnect.ui.dialog.OptionsDialog;
import com.pribenix.akconnect.ui.dialog.PlaylistDialog;
import com.pribenix.akconnect.ui.dialog.PlaylistInfoFragment;
import com.pribenix.akconnect.ui.dialog.RenameDialog;
import com.pribenix.akconnect.ui.dialog.SelectionDialog;
import com.pribenix.akconnect.ui.dialog.TidalLoginDialog;
import com.pribenix.akconnect.ui.dialog.TrackInfoFragment;
import com.pribenix.akconnect.ui.view.CustomToast;
import com.pribenix.akconnect.ui.view.OptionItemView;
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

/**
 * 하위 항목의 ContentObject 를 요청하기 위해 Server2.browse() 를 호출한다.
 * 선택된 Server 와 MediaContainer 를 인자로 받는다.
 */
public class ContainerBrowseFragment extends BaseListFragment implements ServerListener {

	/**
	 * Tags let each dialog be found again in the child FragmentManager. That blocks a second copy
	 * from being shown and lets onViewCreated give a re-created dialog this instance's listener.
	 */
	private final String addToNowplayDialogTag = "AddToNowplayDialog";
	private final String addToPlaylistDialogTag = "AddToPlaylistDialog";
	private final String tidalOptionDialogTag = "TidalOptionDialog";
	private final String removeFavoriteDialogTag = "TidalRemoveFavoriteAlertDialog";
	private final String renameDialogTag = "RenameObjectDialog";
	private final String deleteDialogTag = "DeleteObjectsDialog";
	private final String loginDialogTag = "LoginDialog";
	private final String sessionWarningDialogTag = "SessionWarningDialog";

	/**
	 * The what-value of the single message RefreshHandler handles; each delivery runs startBrowse.
	 */
	private final int MSG_BROWSE = 1;
	/**
	 * scheduleBrowse posts MSG_BROWSE with this delay after removing any queued one, so calls 200
	 * ms apart produce one browse 500 ms after the last call.
	 */
	private final int reloadDelayMs = 500;

	/**
	 * While true, onViewCreated adds bit 2 to the flags it passes to setMenuFlags.
	 */
	private boolean firstLoad = true;
	/**
	 * Chooses whether onRemoveFavorite first shows a confirmation dialog (true) or removes the
	 * favorite at once (false).
	 */
	private boolean confirmFavoriteRemoval = false;

	/**
	 * The server being browsed, resolved from the "ArgServerId" argument in onCreate; may be null
	 * when that lookup finds nothing.
	 */
	protected Server2 server = null;
	/**
	 * Target of "add to playlist": the browsed server itself when it is a BaseDevice, otherwise
	 * the manager's local server.
	 */
	protected Server2 playlistSource = null;

	private MediaContainer container = null;        // Child로 사용할 MediaContainer
	private Cancellable browseRequest = null;       // 처리중인 Browse 요청

	/**
	 * The one outstanding add/rename/delete/favorite request. While it is non-null, onEditClick,
	 * the rename and delete dialogs and the more button do nothing. Its callbacks act only if they
	 * still match this field, so cancelling and nulling it silences them.
	 */
	private Cancellable pendingOperation = null;
	/**
	 * Bitmask of actions offered for the loaded list, matching onAction's ids: 1 now-play, 2 and 8
	 * add to playlist, 4 delete, 16 rename. For example 0x14 means delete plus rename. startBrowse
	 * resets it to 0 and collectMenuFlags only ORs bits in.
	 */
	protected int menuFlags2 = 0;
	/**
	 * Set by startBrowse and cleared only when a browse ends with a null error. A failed or
	 * cancelled browse therefore leaves it true, and startRefreshAnimation reloads on the next
	 * resume.
	 */
	private boolean needsReload = true;
	/**
	 * Created in onCreate, so scheduleBrowse, startBrowse and cancelBrowse must not run before it
	 * exists.
	 */
	private RefreshHandler refreshHandler = null;

	// 비동기 Browsing 요청에 대한 응답 콜백
	private Callback2<List<ContentObject>> browseCallback = new Callback2<List<ContentObject>>() {
		@Override
		public void onSuccess(Cancellable<List<ContentObject>> request, final List<ContentObject> items, Object o) {
			// Drops results from a request that was cancelled or replaced, and results that arrive
			// while paused. browseRequest is not cleared here, so later batches of the same
			// request keep being accepted until onError ends it.
			if (browseRequest == request && isResumed()) {
				// Runs on the callback's thread before the UI work is posted; the comment in
				// startBrowse explains the ordering with the reset of menuFlags2.
				collectMenuFlags(items);
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
							if (itemAdapter != null) {
								// Each batch is appended, not swapped in, because startBrowse has
								// already emptied the adapter.
								itemAdapter.addItems(items);
								notifyAdapterChanged(false);
							}
							// Button 1 stays disabled from startBrowse until some batch yields at
							// least one action bit.
							if (menuFlags2 > 0) {
								setButtonEnabled(1, true);
							}
						}
					});
				}
			}
		}

		@Override
		public void onError(final Cancellable<List<ContentObject>> request, final ApiError error, Object o) {
			// onError ends every browse, whether it succeeded or failed, so browseRequest is
			// cleared first; that lets onContentChanged start a new browse.
			if (browseRequest == request && isResumed()) {
				browseRequest = null;
				// A null error is the normal end of the listing; only then is the content treated
				// as current.
				if (null == error) {
					needsReload = false;
				}
				final Activity activity = getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							notifyAdapterChanged(true);
							cancelAnimation();
							// An expired Tidal session opens the warning dialog; its button then
							// runs showLoginIfNeeded.
							if (error != null && error instanceof TidalServiceException) {
								TidalServiceException sessionError = (TidalServiceException) error;
								if (sessionError.isSessionExpired()) {
									showSessionWarning();
								}
							}
						}
					});
				}
			}
		}
	};

	// ****************************************************************************************************
	// *
	// *                  Dialog Listener (NowPlay/AddToPlaylist/Rename/Delete)
	// *
	// ****************************************************************************************************

	private NowPlayLocationDialog.ButtonListener nowplayListener = new NowPlayLocationDialog.ButtonListener() {
		@Override
		public boolean onButtonClicked(BaseDialogFragment.ButtonType buttonType) {
			// Only the positive button adds the selection; every other button just closes the
			// dialog.
			if (buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
				addToNowplay();
			}
			return false;
		}
	};

	/**
	 * When the preference asks for the location popup, the user picks it in a dialog first;
	 * otherwise the tracks go straight to the queue at the stored location.
	 */
	private void showAddToNowplayDialog() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(logTag, "***** Add to Nowplay *****");
		}
		if (AppPreferences.isNowPlayLocationPopupShown(getContext())) {
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag(addToNowplayDialogTag) == null) {
				NowPlayLocationDialog dialog = new NowPlayLocationDialog();
				dialog.setListener(nowplayListener);
				dialog.show(fm, addToNowplayDialogTag);
			}
		}
		else {
			addToNowplay();
		}
	}

	/**
	 * The selected tracks are read before edit mode is left, then passed to the playback
	 * controller with the placement stored in preferences. The toast singular/plural form follows
	 * the count, e.g. 3 tracks gives the plural form with 3. Nothing happens when no track is
	 * selected.
	 */
	private void addToNowplay() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
					ArrayList<MediaItem> selected = (itemAdapter != null) ? itemAdapter.getSelectedTracks() : null;

					enterEditMode(false);
					if (selected != null && !selected.isEmpty()) {
						// The stored int is mapped through Placement.fromValue, so it must be a
						// value that enum accepts.
						int where = AppPreferences.getNowPlayLocation(getContext());
						Placement placement = Placement.fromValue(where);
						boolean success = AkConnectManager.getInstance().getPlaybackController().addToPlayQueue(selected, placement);

						String message;
						if (success) {
							message =
								(selected.size() == 1)
									? getString(R.string.edit_added_song)
									: getString(R.string.edit_added_songs, selected.size());
						}
						else {
							message = getString(R.string.edit_failed_to_add);
						}
						CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
					}
				}
			});
		}
	}

	/**
	 * Inside this listener the parameter `container` is the playlist chosen in the dialog; the
	 * browsed container is reached as ContainerBrowseFragment.this.container.
	 */
	private PlaylistDialog.OnItemActionListener playlistListener = new PlaylistDialog.OnItemActionListener() {
		@Override
		public boolean onAction(PlaylistDialog dialog, final ContentObject container) {
			if (LogUtil.isEnabled()) {
				LogUtil.debug(logTag, String.format(Locale.US, "***** Add to Playlist(%s) *****", container.getTitle()));
			}
			final ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
			// Only MediaItem rows are added; selected playlists are left out by getSelectedTracks.
			final ArrayList<MediaItem> selected = (itemAdapter != null) ? itemAdapter.getSelectedTracks() : null;

			enterEditMode(false);
			if (selected != null && !selected.isEmpty()) {
				final int count = selected.size();
				// The outcome arrives through onError: a null error means the tracks were added.
				pendingOperation = playlistSource.addToPlaylist(container, selected, new SimpleCallback<Void>() {
					@Override
					public void onError(Cancellable<Void> request, final ApiError error, Object context) {
						if (pendingOperation == request) {
							pendingOperation = null;
							final Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideLoading();
										String message = (error == null)
											? (count == 1)
												? getString(R.string.edit_added_song)
												: getString(R.string.edit_added_songs, count)
											: getString(R.string.edit_failed_to_add);
										CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
										// After the add, the list reloads only if the chosen
										// playlist is the one being shown. Two Tidal playlists
										// count as the same when their non-null UUIDs match;
										// otherwise equals() decides.
										if (ContainerBrowseFragment.this.container != null) {
											boolean isSameContainer = false;
											if (ContainerBrowseFragment.this.container instanceof TidalPlaylistItem && container instanceof TidalPlaylistItem) {
												String uuid = ((TidalPlaylistItem) ContainerBrowseFragment.this.container).getUuid();
												isSameContainer = (uuid != null && uuid.equals(((TidalPlaylistItem) container).getUuid()));
											}
											if (!isSameContainer) {
												isSameContainer = ContainerBrowseFragment.this.container.equals(container);
											}
											if (isSameContainer) {
												cancelBrowse();
												saveScrollPosition();
												startBrowse();
											}
										}
									}
								});
							}
						}
					}
				}, null);
				// A null return means no request started, so no loading indicator is shown.
				if (pendingOperation != null) {
					showLoading();
				}
			}
			return false;
		}
	};

	private void showAddToPlaylistDialog() {
		if (LogUtil.isEnabled()) {
			LogUtil.debug(logTag, "***** Add to Playlist *****");
		}
		if (playlistSource != null) {
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag(addToPlaylistDialogTag) == null) {
				PlaylistDialog dialog = PlaylistDialog.newInstance(playlistSource.getName());
				dialog.setActionListener(playlistListener);
				dialog.show(fm, addToPlaylistDialogTag);
			}
		}
	}

	/**
	 * Applies the name typed in RenameDialog to the item stored as the dialog's user data.
	 */
	private AlertDialogFragment.AlertActionListener renameListener = new AlertDialogFragment.AlertActionListener() {
		@Override
		public boolean onItemClick(AlertDialogFragment alertDialogFragment, int i) {
			// Nothing to do
			return false;
		}

		@Override
		public boolean onButtonClick(AlertDialogFragment fragment, BaseDialogFragment.ButtonType buttonType) {
			if (buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
				if (server == null) {
					return false;       // Not available
				}
				final ContentObject item = (ContentObject) fragment.getUserData();
				final String newName = fragment.getInputText();
				// An empty or null name shows a toast and returns true, the only path in this
				// listener that returns true.
				if ((newName == null) || newName.isEmpty()) {
					String message = getString(R.string.playlist_name_is_incorrect);
					CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
					return true;
				}
				enterEditMode(false);
				// onSuccess is empty; as with the other operations, completion and failure both
				// come through onError, with a null error meaning success.
				pendingOperation = server.renameItem(item, newName, new Callback2<Void>() {
					@Override
					public void onSuccess(Cancellable<Void> request, Void aVoid, Object context) {
						// No used.
					}

					@Override
					public void onError(Cancellable<Void> request, final ApiError error, Object context) {
						if (pendingOperation == request) {
							pendingOperation = null;
							final Activity activity = getActivity();
							if (activity != null) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										hideLoading();
										if (error == null) {
											String message = getString(R.string.playlist_renamed, newName);
											CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
											// After a rename the current browse is cancelled and
											// restarted with the scroll position saved, so the new
											// name appears in place.
											cancelBrowse();
											saveScrollPosition();
											startBrowse();
										}
										else {
											String message = getString(R.string.playlist_failed_rename);
											CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
										}
									}
								});
							}
						}
					}
				}, null);
				if (pendingOperation != null) {
					showLoading();
				}
			}
			return false;
		}
	};

	/**
	 * Offered only for exactly one selected row that is an owned Tidal playlist, and only when no
	 * other operation is running.
	 */
	private void showRenameDialog() {
		if ((server != null) && (pendingOperation == null)) {
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag(renameDialogTag) == null) {
				ContentObject item;
				ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
				ArrayList<ContentObject> items = (itemAdapter != null) ? itemAdapter.getSelectedItemsList() : null;
				if ((items != null) && (items.size() == 1) && isFavoriteCapable((item = items.get(0)))) {
					RenameDialog dialog = RenameDialog.newInstance(item);
					dialog.setListener(renameListener);
					dialog.show(fm, renameDialogTag);
				}
			}
		}
	}

	/**
	 * Confirmed deletion takes one of two paths. If any owned Tidal playlists are selected, those
	 * playlists are deleted and selected tracks are ignored. Otherwise, when the shown container
	 * is an owned playlist, the selected tracks are removed from it. For example, 2 owned
	 * playlists plus 1 track selected gives deleteItems with 2 items and a toast for 2 deleted
	 * items.
	 */
	private AlertDialogFragment.AlertActionListener deleteListener = new AlertDialogFragment.AlertActionListener() {
		@Override
		public boolean onItemClick(AlertDialogFragment dialog, int position) {
			return false;
		}

		@Override
		public boolean onButtonClick(AlertDialogFragment dialog, BaseDialogFragment.ButtonType buttonType) {
			if ((buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) && (server != null)) {
				ArrayList<ContentObject> selected = null;
				ArrayList<MediaItem> selectedTracks = null;
				ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
				if (itemAdapter != null) {
					// Despite its name, getSelectedPlayable returns only owned Tidal playlists
					// among the selection.
					selected = itemAdapter.getSelectedPlayable();
					selectedTracks = itemAdapter.getSelectedTracks();
				}

				enterEditMode(false);
				if ((selected != null) && !selected.isEmpty()) {
					final int count = selected.size();
					pendingOperation = server.deleteItems(selected, new SimpleCallback<Void>() {
						@Override
						public void onError(Cancellable<Void> request, final ApiError error, Object context) {
							if (pendingOperation == request) {
								pendingOperation = null;
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideLoading();
											if (error == null) {
												String message = (count == 1)
													? getString(R.string.edit_deleted_item)
													: getString(R.string.edit_deleted_items,
														count);
												CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
												cancelBrowse();
												saveScrollPosition();
												startBrowse();
											}
											else {
												CustomToast.showResourceMessage(getContext(),
													R.string.edit_failed_delete,
													Toast.LENGTH_LONG);
											}
										}
									});
								}
							}
						}
					}, null);
					if (pendingOperation != null) {
						showLoading();
					}
				}
				else if (isContainerFavoriteCapable() && (selectedTracks != null) && !selectedTracks.isEmpty()) {
					final int count = selectedTracks.size();
					// Removes the tracks from the browsed playlist (the field), not from any
					// dialog choice.
					pendingOperation = server.removeFromPlaylist(container, selectedTracks, new SimpleCallback<Void>() {
						@Override
						public void onError(Cancellable<Void> request, final ApiError error, Object context) {
							if (pendingOperation == request) {
								pendingOperation = null;
								final Activity activity = getActivity();
								if (activity != null) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideLoading();
											if (error == null) {
												String message = (count == 1)
													? getString(R.string.edit_deleted_item)
													: getString(R.string.edit_deleted_items,
														count);
												CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
												cancelBrowse();
												saveScrollPosition();
												startBrowse();
											}
											else {
												CustomToast.showResourceMessage(getContext(),
													R.string.edit_failed_delete,
													Toast.LENGTH_LONG);
											}
										}
									});
								}
							}
						}
					}, null);
					if (pendingOperation != null) {
						showLoading();
					}
				}
			}
			return false;
		}
	};

	/**
	 * Shows a confirm/cancel text dialog; the actual work happens in deleteListener.
	 */
	private void showDeleteDialog() {
		if ((server != null) && (pendingOperation == null)) {
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag(deleteDialogTag) == null) {
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(R.string.label_confirm), getString(R.string.label_cancel));
				dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
					new String[]{ getString(R.string.edit_confirm_delete) });
				dialog.setListener(deleteListener);
				dialog.show(fm, deleteDialogTag);
			}
		}
	}

	/**
	 * Option id 0 toggles favorite state: an activated item is already a favorite (onChildClick
	 * sets this from the client's isFavorite), so it is removed, otherwise added. Id 1 opens the
	 * item's info dialog.
	 */
	private OptionDialog.OptionListener optionListener = new OptionDialog.OptionListener() {
		@Override
		public boolean onOptionSelected(View view, OptionItemView.OptionItem optionItem, Object userData) {
			if (userData instanceof ContentObject) {
				switch (optionItem.getId()) {
					case 0:     // 즐겨찾기 추가/삭제
						if (!optionItem.isActivated()) {
							addToFavorites((ContentObject) userData);
						}
						else {
							onRemoveFavorite((ContentObject) userData);
						}
						break;
					case 1:     // 정보 보기
						showItemInfo((ContentObject) userData);
						break;
					default:
						break;
				}
			}
			return false;
		}
	};

	// ****************************************************************************************************
	// *
	// *                                Login/Warning Listener
	// *
	// ****************************************************************************************************

	/** 로그인 완료 시 목록 갱신 */
	private SelectionDialog.SelectionListener loginListener = new SelectionDialog.SelectionListener() {
		@Override
		public void onSelected(BaseDevice device) {
			refreshContents();
		}
	};

	/** 세션 만료 경고창 확인 후 로그인 필요여부 체크 */
	AlertDialogFragment.AlertActionListener sessionWarningListener = new AlertDialogFragment.AlertActionListener() {
		@Override
		public boolean onItemClick(AlertDialogFragment fragment, int itemIndex) {
			return false;
		}

		@Override
		public boolean onButtonClick(AlertDialogFragment fragment, BaseDialogFragment.ButtonType button) {
			showLoginIfNeeded();
			return false;
		}
	};

	/**
	 * Debounced reload: any queued browse is replaced by one 500 ms later, while the loading state
	 * and animation start at once.
	 */
	private void scheduleBrowse() {
		refreshHandler.removeMessages(MSG_BROWSE);
		refreshHandler.sendEmptyMessageDelayed(MSG_BROWSE, reloadDelayMs);

		showLoading();
		scheduleStartAnimation();
	}

	/**
	 * Runs the browse on the UI thread and removes any queued MSG_BROWSE so a scheduled browse
	 * cannot repeat this one.
	 */
	private void startBrowse() {
		refreshHandler.removeMessages(MSG_BROWSE);

		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Cleared before the request starts: its results collect the flags on the
					// callback's own thread, which may run before this runnable ends.
					menuFlags2 = 0;
					if (server != null) {
						// A null container id asks the server for its root.
						String id = (container != null) ? container.getObjectId() : null;
						browseRequest = server.browse(id, browseCallback, null);
					}
					// The action button is disabled until browse results supply action bits again.
					setButtonEnabled(1, false);
					needsReload = true;

					ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
					if (itemAdapter != null) {
						if (server != null) {
							// The getContentVersion value becomes the signature that bindItem passes to
							// loadIconWithSignature for every row.
							itemAdapter.setSystemUpdateId(server.getContentVersion());
						}
						// Only the rows are cleared; the adapter's selected set is kept.
						itemAdapter.clearItems();
					}
					// A null request (no server, or browse returned null) shows the empty list
					// right away and may prompt for Tidal login instead of showing loading.
					if (browseRequest != null) {
						showLoading();
						scheduleStartAnimation();
					}
					else {
						notifyAdapterChanged(true);
						showLoginIfNeeded();
					}
				}
			});
		}
	}

	/**
	 * Nulling browseRequest after cancel makes any late callback fail the identity check in
	 * browseCallback.
	 */
	private void cancelBrowse() {
		refreshHandler.removeMessages(MSG_BROWSE);
		if (browseRequest != null) {
			browseRequest.cancel();
			browseRequest = null;
		}
	}

	/**
	 * Called from onPause. Both requests are cancelled and their fields nulled, so a reply that
	 * still arrives shows no toast and triggers no reload.
	 */
	protected void onPauseCancel() {
		cancelBrowse();
		cancelPendingOperation();
	}

	protected void cancelPendingOperation() {
		if (pendingOperation != null) {
			pendingOperation.cancel();
			pendingOperation = null;
		}
	}

	/** Tidal 로그인 필요여부 체크 */
	private void showLoginIfNeeded() {
		if (server instanceof BaseDevice) {
			if (!((BaseDevice) server).isLoggedIn()) {
				showLoginDialog();
			}
		}
	}

	/**
	 * Tidal 서버용 로그인창 설정
	 */
	private void showLoginDialog() {
		FragmentManager fm = getChildFragmentManager();
		if (fm.findFragmentByTag(loginDialogTag) == null) {
			SelectionDialog dialog = null;
			DeviceType type = server.getType();
			if (type == DeviceType.TIDAL) {
				dialog = new TidalLoginDialog();
			}
			if (dialog != null) {
				dialog.setListener(loginListener);
				dialog.show(fm, loginDialogTag);
			}
		}
	}

	/** Tidal 세션 만료 경고창 */
	private void showSessionWarning() {
		FragmentManager fm = getChildFragmentManager();
		if (fm.findFragmentByTag(sessionWarningDialogTag) == null) {
			String title = getString(R.string.label_confirm);
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(title);
			dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
				new String[]{ getString(R.string.tidal_invalid_session_message) });
			dialog.setListener(sessionWarningListener);
			dialog.show(fm, sessionWarningDialogTag);
		}
	}

	/**
	 * 현재 컨테이너의 Child를 다시 읽음
	 */
	private void refreshContents() {
		cancelBrowse();
		clearScrollPosition();
		ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
		itemAdapter.clearItems();
		itemAdapter.notifyDataSetChanged();
		if (server != null) {
			String name = (container != null) ? container.getObjectId() : null;
			server.invalidate(name);
		}
		startBrowse();
	}

	/**
	 * A null container makes the fragment browse the server root.
	 */
	public static ContainerBrowseFragment newRootInstance(String serverId) {
		return newInstance(serverId, null);
	}

	/**
	 * The two argument keys are read back in onCreate.
	 */
	public static ContainerBrowseFragment newInstance(String serverId, MediaContainer container) {
		Bundle args = new Bundle();
		args.putString("ArgServerId", serverId);
		args.putParcelable("ArgContainer", container);

		ContainerBrowseFragment fragment = new ContainerBrowseFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The server is looked up by id through AkConnectManager; the container arrives as a
		// Parcelable copy in the arguments.
		Bundle args = getArguments();
		if (args != null) {
			String id = args.getString("ArgServerId");
			server = AkConnectManager.getInstance().getEntryById(id);
			container = args.getParcelable("ArgContainer");
		}
		if ((server != null) && (server instanceof BaseDevice)) {
			playlistSource = server;
		}
		else {
			playlistSource = AkConnectManager.getInstance().getLocalServer();
		}

		// A root listing takes its title from the server id and uses the single-pane layout; a
		// child container takes its own title.
		if (container == null) {
			title = (server != null) ? server.getId() : null;
			useSinglePane = true;
		}
		else {
			title = container.getTitle();
			useSinglePane = false;
		}

		// Registered here and removed in onDestroy, so content-change notifications reach this
		// fragment for its whole lifetime, including while paused.
		if (server != null) {
			server.addListener(this);
		}
		// Built on the main looper so handleMessage, and with it startBrowse, is delivered on the
		// UI thread.
		refreshHandler = new RefreshHandler(Looper.getMainLooper());
	}

	@Override
	public void onDestroy() {
		if (server != null) {
			server.removeListener(this);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Leaving the screen cancels the browse and any running operation.
		super.onPause();
		onPauseCancel();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume decides through startRefreshAnimation whether the list must be loaded again.
		startRefreshAnimation();
	}

	/** True when the screen's layout shows a second pane beside the list (the wide player layout). */
	private boolean isTwoPane() {
		Activity activity = getActivity();
		return (activity != null) && (activity.findViewById(R.id.player_nowplay_container) != null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Bit 1 is set when the list is not beside the player pane, and bit 2 on a first load or
		// an inactive server. Single pane with an active server on first load gives 3.
		int flags = (!isTwoPane()) ? 1 : 0;
		if (firstLoad || ((server != null) && !server.isActive())) {
			flags |= 2;
		}
		setMenuFlags(flags);
		setButtonEnabled(1, false);

		// Dialog Listener 설정
		FragmentManager fm = getChildFragmentManager();
		NowPlayLocationDialog nowplayDialog = (NowPlayLocationDialog) fm.findFragmentByTag(addToNowplayDialogTag);
		if (nowplayDialog != null) {
			nowplayDialog.setListener(nowplayListener);
		}
		PlaylistDialog playlistDialog = (PlaylistDialog) fm.findFragmentByTag(addToPlaylistDialogTag);
		if (playlistDialog != null) {
			playlistDialog.setActionListener(playlistListener);
		}
		OptionsDialog optionDialog = (OptionsDialog) fm.findFragmentByTag(tidalOptionDialogTag);
		if (optionDialog != null) {
			optionDialog.setListener2(optionListener);
		}
		AlertDialogFragment removeFavoriteDialog = (AlertDialogFragment) fm.findFragmentByTag(removeFavoriteDialogTag);
		if (removeFavoriteDialog != null) {
			removeFavoriteDialog.setListener(removeFavoriteListener);
		}

		RenameDialog renameDialog = (RenameDialog) fm.findFragmentByTag(renameDialogTag);
		if (renameDialog != null) {
			renameDialog.setListener(renameListener);
		}
		AlertDialogFragment deleteDialog = (AlertDialogFragment) fm.findFragmentByTag(deleteDialogTag);
		if (deleteDialog != null) {
			deleteDialog.setListener(deleteListener);
		}

		SelectionDialog tidalLoginDialog = (SelectionDialog) fm.findFragmentByTag(loginDialogTag);
		if (tidalLoginDialog != null) {
			tidalLoginDialog.setListener(loginListener);
		}
		AlertDialogFragment sessionWarning = (AlertDialogFragment) fm.findFragmentByTag(sessionWarningDialogTag);
		if (sessionWarning != null) {
			sessionWarning.setListener(sessionWarningListener);
		}
	}

	@Override
	public void onRefreshClick() {
		super.onRefreshClick();
		refreshContents();
	}

	@Override
	protected void onEditClick() {
		if (pendingOperation == null) {
			super.onEditClick();
		}
	}

	@Override
	public void onAction(int actionId) {
		super.onAction(actionId);
		switch (actionId) {
			case 1:
				showAddToNowplayDialog();
				break;
			case 2:
			case 8:
				showAddToPlaylistDialog();
				break;
			case 4:
				showDeleteDialog();
				break;
			case 16:
				showRenameDialog();
				break;
			default:
				break;
		}
	}

	@Override
	protected int getMenuFlags() {
		return menuFlags2;
	}

	/** 선택된 항목에 따라 사용할 수 있는 메뉴 플래그를 계산한다 */
	@Override
	protected void updateMenuState() {
		// flags collects the actions the selection supports. ref starts as the list's mask and
		// each such bit is XORed out when set, so ref keeps the bits that are offered for the list
		// but not for this selection.
		ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
		if ((itemAdapter != null) && itemAdapter.hasSelection()) {
			boolean favoriteCapable = isContainerFavoriteCapable();
			int ref = getMenuFlags();
			int flags = 0;

			ArrayList<ContentObject> selected = itemAdapter.getSelectedItemsList();
			// A single owned playlist gets delete plus rename (20 = 4|16). ref is toggled by 0x14
			// without a check: with a mask of 0x15 the result is flags 20 and ref 1.
			if ((selected.size() == 1) && isFavoriteCapable(selected.get(0))) {
				flags = 20;
				ref ^= 0x14;
			}
			else {
				// For several items each MediaItem adds bits 1 and 2, a TrackItem also adds 8,
				// plus 4 inside an owned playlist, and each owned playlist adds 4 only. One
				// TrackItem in an owned playlist with ref 0x0D gives flags 15 and ref 0.
				for (ContentObject item : selected) {
					if (item instanceof MediaItem) {
						flags |= 3;

						if ((ref & 1) != 0) {
							ref ^= 1;
						}
						if (item instanceof TrackItem) {
							flags |= 8;
							if ((ref & 8) != 0) {
								ref ^= 8;
							}
							if (favoriteCapable) {
								flags |= 4;
								if ((ref & 4) != 0) {
									ref ^= 4;
								}
							}
						}
						else {
							flags |= 2;
							if ((ref & 2) != 0) {
								ref ^= 2;
							}
						}
					}
					else if (isFavoriteCapable(item)) {
						flags |= 4;
						if ((ref & 4) != 0) {
							ref ^= 4;
						}
					}
				}
			}
			notifyMenuCount(flags);
			updateMenuFlags(ref);
		}
		else {
			// With nothing selected the selection bar is hidden instead of recounting the actions.
			hideSelectionBar();
		}
	}

	@Override
	protected BaseListFragment.SelectableAdapter createAdapter() {
		return new ItemAdapter();
	}

	@Override
	protected BaseListFragment.ItemDragCallback createSelectionCallback() {
		// No used.
		return null;
	}

	@Override
	protected ItemTouchCallback createReorderCallback() {
		// No used.
		return null;
	}

	@Override
	protected ClickableAdapter.ItemClickListener createItemListener() {
		return this;
	}

	/**
	 * Chooses what a resume does. A logged-out BaseDevice always clears the rows and reloads,
	 * which leads to the login prompt. Otherwise it reloads when needsReload is set, and when it
	 * is not, it just enables the action button again if any action bits exist.
	 */
	protected void startRefreshAnimation() {
		if ((server instanceof BaseDevice) && !((BaseDevice) server).isLoggedIn()) {
			ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
			if ((itemAdapter != null) && (itemAdapter.getItemCount() > 0)) {
				itemAdapter.clearItems();
				clearScrollPosition();
				notifyAdapterChanged(true);
			}
			scheduleBrowse();
		}
		else if (needsReload) {
			scheduleBrowse();
		}
		else if (menuFlags2 > 0) {
			setButtonEnabled(1, true);
		}
	}

	@Override
	public void onChildClick(int position, View itemView, View child, ClickableAdapter.ClickableViewHolder vh) {
		if (pendingOperation == null) {
			Object data = vh.getData();
			if (data != null) {
				switch (child.getId()) {
					case R.id.item_more_button:
						if ((server instanceof TidalDevice) && (data instanceof ContentObject)) {
							FragmentManager fm = getChildFragmentManager();
							final boolean isActivated = ((TidalDevice) server).getClient().isFavorite((ContentObject) data);
							OptionsDialog optionDialog = OptionsDialog.newInstance((ContentObject) data, isActivated);
							optionDialog.setListener2(optionListener);

							optionDialog.show(fm, tidalOptionDialogTag);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onContentChanged(Server2 changedServer, String id) {
		if ((server != null) && server.equals(changedServer)) {
			if (isResumed()) {
				if (!isEditMode() && (browseRequest == null) && !refreshHandler.hasMessages(MSG_BROWSE)) {
					if (LogUtil.isEnabled()) {
						LogUtil.error(logTag, "##### onChangeContents - startBrowse #####");
					}
					saveScrollPosition();
					startBrowse();
				}
			}
			else {
				if (LogUtil.isEnabled()) {
					LogUtil.error(logTag, "##### onChangeContents - Reload onResume #####");
				}
				needsReload = true;
			}
		}
	}

	@Override
	public boolean onItemLongClick(int position, View itemView, ClickableAdapter.ClickableViewHolder vh) {
		if (super.onItemLongClick(position, itemView, vh)) {
			Object data = vh.getData();
			if (data != null) {
				ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
				if ((itemAdapter != null) && isPlayableItem(data)) {
					itemView.setSelected(true);
					itemAdapter.selectItem((ContentObject) data);
					updateSelectAllState();
					updateMenuState();
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onItemClick(int position, View itemView, ClickableAdapter.ClickableViewHolder vh) {
		Object data = vh.getData();
		if (data != null) {
			if (isEditMode()) {
				ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
				if ((itemAdapter != null) && isPlayableItem(data)) {
					boolean isSelected = !itemView.isSelected();
					itemView.setSelected(isSelected);
					if (isSelected) {
						itemAdapter.selectItem((ContentObject) data);
					}
					else {
						itemAdapter.deselectItem((ContentObject) data);
					}
					updateSelectAllState();
					updateMenuState();
				}
			}
			else if (data instanceof MediaContainer) {
				// 컨테이너인 경우, 다음 아이템 목록 표시
				MediaContainer childContainer = (MediaContainer) data;
				String name = (server != null) ? server.getName() : null;
				addFragment(newInstance(name, childContainer));
			}
			else if (vh.isEnabled() && data instanceof MediaItem) {
				// 미디어 아이템인 경우, 현재 목록의 아이템들로 재생 요청
				ItemAdapter itemAdapter = (ItemAdapter) getAdapter();
				if (itemAdapter != null) {
					MediaItem item = (MediaItem) data;
					if (LogUtil.isEnabled()) {
						if (item instanceof MusicTrack2) {
							LogUtil.error(logTag, String.format(Locale.US, "Selected Music Track\nUri - %s\nAlbumArt - %s\n",
								item.getUri(), ((MusicTrack2) item).getDescription()));
						}
						else if (item instanceof ImageItem) {
							LogUtil.error(logTag, String.format(Locale.US, "Selected Audio Broadcast\nUri - %s\n",
								item.getUri()));
						}
					}
					// Playback gets every MediaItem in the current list and starts at the tapped
					// one. For rows [folder, trackA, trackB], tapping trackB plays [trackA,
					// trackB] from trackB.
					ArrayList<MediaItem> tracks = new ArrayList<>();
					for (ContentObject child : itemAdapter.getItemsArray()) {
						if (child instanceof MediaItem) {
							tracks.add((MediaItem) child);
						}
					}
					AkConnectManager.getInstance().getPlaybackController().play(tracks, item);
				}
			}
		}
	}

	/**
	 * ORs bits for one batch into menuFlags2 and never clears any. A MusicTrack2 adds 1. A
	 * TrackItem adds 8, plus 4 when the container is an owned playlist. Other tracks add 2, and an
	 * owned playlist adds 0x14. A batch with a plain MusicTrack2 and an owned playlist gives 0x17.
	 */
	protected void collectMenuFlags(List<ContentObject> items) {
		boolean favoriteCapable = isContainerFavoriteCapable();
		for (ContentObject item : items) {
			if (item instanceof MusicTrack2) {
				menuFlags2 |= 1;
				if (item instanceof TrackItem) {
					menuFlags2 |= 8;
					if (favoriteCapable) {
						menuFlags2 |= 4;
					}
				}
				else {
					menuFlags2 |= 2;
				}
			}
			else if (isFavoriteCapable(item)) {
				menuFlags2 |= 0x14;
			}
		}
	}

	/**
	 * True only while browsing inside an owned Tidal playlist; the root (null container) gives
	 * false.
	 */
	private boolean isContainerFavoriteCapable() {
		return isFavoriteCapable(container);
	}

	/**
	 * Owned Tidal playlists are the only objects this screen can rename, delete or edit tracks in;
	 * null gives false.
	 */
	private boolean isFavoriteCapable(ContentObject item) {
		return (item instanceof TidalPlaylistItem) && ((TidalPlaylistItem) item).isOwned();
	}

	/**
	 * Decides which rows can be selected: any MediaItem or an owned Tidal playlist, never other
	 * containers.
	 */
	private boolean isPlayableItem(Object obj) {
		return (obj instanceof MediaItem)
			|| ((obj instanceof TidalPlaylistItem) && ((TidalPlaylistItem) obj).isOwned());
	}

	// ****************************************************************************************************
	// *
	// *                                      Options Listener
	// *
	// ****************************************************************************************************

	private void addToFavorites(final ContentObject data) {
		// The cast relies on the option dialog, the only caller, which onChildClick opens only for
		// a TidalDevice.
		pendingOperation = ((TidalDevice) server).getClient().addFavorite(data, new SimpleCallback<Void>() {
			@Override
			public void onError(Cancellable<Void> request, final ApiError error, Object context) {
				if (pendingOperation == request) {
					pendingOperation = null;
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
								String message;
								if (error == null) {
									// The list reloads only when it is itself a Tidal "my
									// favorites" group, where the change shows up as a row.
									if ((container instanceof TidalItem) &&
										TidalTreeManager.TidalTreeGroup.MY_FAVORITES.equals(((TidalItem) container).getTreeGroup2())) {
										cancelBrowse();
										saveScrollPosition();
										startBrowse();
									}
									message = getString(R.string.tidal_added_to_favorites);
								}
								else {
									// On failure the toast shows the error's own detail text
									// instead of a fixed message.
									message = error.describeDetail(getContext());
								}
								CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
							}
						});
					}
				}
			}
		}, null);
		if (pendingOperation != null) {
			showLoading();
		}
	}

	private void onRemoveFavorite(ContentObject item) {
		// With confirmation on, the item rides in the dialog's user data and is removed only when
		// the dialog is confirmed.
		if (confirmFavoriteRemoval) {
			FragmentManager fm = getChildFragmentManager();
			if (fm.findFragmentByTag(removeFavoriteDialogTag) == null) {
				String title = getString(R.string.label_remove);
				String label = getString(R.string.label_cancel);
				AlertDialogFragment dialog = AlertDialogFragment.newInstance(title, label);
				dialog.setContent(AlertDialogFragment.AlertStyle.PLAIN_TEXT,
					new String[]{ getString(R.string.tidal_remove_favorite_message) });
				dialog.setUserData(item);
				dialog.setListener(removeFavoriteListener);
				dialog.show(fm, removeFavoriteDialogTag);
			}
		}
		else {
			removeFromFavorites(item);
		}
	}

	private void removeFromFavorites(final ContentObject data) {
		// Mirrors addToFavorites: same TidalDevice assumption, same reload rule for the favorites
		// group, and a different success text.
		pendingOperation = ((TidalDevice) server).getClient().removeFavorite(data, new SimpleCallback<Void>() {
			@Override
			public void onError(Cancellable<Void> request, final ApiError error, Object context) {
				if (pendingOperation == request) {
					pendingOperation = null;
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideLoading();
								String message;
								if (error == null) {
									if ((container instanceof TidalItem) &&
										TidalTreeManager.TidalTreeGroup.MY_FAVORITES.equals(((TidalItem) container).getTreeGroup2())) {
										cancelBrowse();
										saveScrollPosition();
										startBrowse();
									}
									message = getString(R.string.tidal_removed_from_favorites);
								}
								else {
									message = error.describeDetail(getContext());
								}
								CustomToast.showMessage(getContext(), message, Toast.LENGTH_LONG);
							}
						});
					}
				}
			}
		}, null);
		if (pendingOperation != null) {
			showLoading();
		}
	}

	AlertDialogFragment.AlertActionListener removeFavoriteListener = new AlertDialogFragment.AlertActionListener() {
		@Override
		public boolean onItemClick(AlertDialogFragment alertDialogFragment, int i) {
			// Nothing to do
			return false;
		}

		@Override
		public boolean onButtonClick(AlertDialogFragment fragment, BaseDialogFragment.ButtonType buttonType) {
			if (buttonType == BaseDialogFragment.ButtonType.POSITIVE_BUTTON) {
				// The item comes from the user data that onRemoveFavorite put on this dialog.
				Object userData = fragment.getUserData();
				if (userData instanceof ContentObject) {
					removeFromFavorites((ContentObject) userData);
				}
			}
			return false;
		}
	};

	/**
	 * Picks the info dialog by the item's Tidal type; any other type shows nothing. The null tag
	 * means no duplicate check and no listener reattachment.
	 */
	private void showItemInfo(ContentObject item) {
		InfoDialog dialog = null;
		if (item instanceof TidalPlaylistItem) {
			dialog = PlaylistInfoFragment.newInstance((TidalPlaylistItem) item);
		}
		else if (item instanceof AlbumItem) {
			dialog = AlbumInfoFragment.newInstance((AlbumItem) item);
		}
		else if (item instanceof ArtistItem) {
			dialog = BiographyFragment.newInstance((ArtistItem) item);
		}
		else if (item instanceof TrackItem) {
			dialog = TrackInfoFragment.newInstance((TrackItem) item);
		}

		if (dialog != null) {
			dialog.show(getChildFragmentManager(), null);
		}
	}

	// ****************************************************************************************************
	// *
	// *                                        Item Adapter
	// *
	// ****************************************************************************************************

	/**
	 * 해당 리스트의 아이템들과 선택 상태를 관리한다.
	 */
	class ItemAdapter extends SelectableAdapter {

		/**
		 * Signature passed to every icon load in bindItem; startBrowse sets it from the server's
		 * content version.
		 */
		private String systemUpdateId = null;
		/**
		 * Rows in display order, appended per browse batch and emptied by clearItems.
		 */
		private final List<ContentObject> items = Collections.synchronizedList(new ArrayList<ContentObject>());
		/**
		 * Selected objects, matched by ContentObject equality. It can hold objects not currently
		 * listed (after clearItems or restoreSelection). The getSelected* list methods keep only
		 * listed rows, in row order.
		 */
		private final Set<ContentObject> selectedItems = Collections.synchronizedSet(new HashSet<ContentObject>());

		ItemAdapter() {
			super();
		}

		/**
		 * 목록에 아이템을 추가하고, 전체 선택 상태이면 추가된 아이템도 선택한다.
		 */
		void addItems(List<ContentObject> items) {
			if ((items != null) && !items.isEmpty()) {
				this.items.addAll(items);
				// While select-all is on, new rows from later batches are selected as they arrive,
				// so the selection stays complete.
				if (isAllSelected()) {
					for (ContentObject item : items) {
						if (!selectedItems.contains(item)) {
							this.selectedItems.add(item);
						}
					}
				}
			}
		}

		void selectItem(ContentObject item) {
			if (!selectedItems.contains(item)) {
				this.selectedItems.add(item);
			}
			// The select-all state is recomputed after each single selection change.
			updateSelectAllState();
		}

		void deselectItem(ContentObject item) {
			this.selectedItems.remove(item);
			updateSelectAllState();
		}

		@Override
		public void selectAll() {
			super.selectAll();
			selectedItems.clear();
			for (ContentObject item : items) {
				if (isPlayableItem(item)) {
					selectedItems.add(item);
				}
			}
		}

		@Override
		public void deselectAll() {
			super.deselectAll();
			selectedItems.clear();
		}

		@Override
		int countItems() {
			int count = 0;
			for (ContentObject item : items) {
				count = (isPlayableItem(item)) ? count + 1 : count;
			}
			return count;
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

		@SuppressWarnings("unchecked")
		@Override
		void restoreSelection(ArrayList<? extends Parcelable> saveList) {
			if ((saveList != null) && !saveList.isEmpty()) {
				Object obj = saveList.get(0);
				if (obj instanceof ContentObject) {
					this.selectedItems.addAll((Collection<? extends ContentObject>) saveList);
				}
			}
		}

		@Override
		ArrayList<? extends Parcelable> getSelectedItems() {
			// Returns a new list, so saving state does not share the live set.
			return new ArrayList<>(selectedItems);
		}

		ContentObject[] getItemsArray() {
			// A snapshot array that onItemClick walks to build the playback list.
			return items.toArray(new ContentObject[items.size()]);
		}

		void clearItems() {
			// The selected set is left untouched.
			items.clear();
		}

		/**
		 * Walks the rows in order, so the result follows display order rather than selection
		 * order.
		 */
		ArrayList<ContentObject> getSelectedItemsList() {
			ArrayList<ContentObject> selected = new ArrayList<>();
			for (ContentObject item : items) {
				if (selectedItems.contains(item)) {
					selected.add(item);
				}
			}
			return selected;
		}

		ArrayList<MediaItem> getSelectedTracks() {
			// MediaItem rows only; this feeds now-play, add-to-playlist and track removal.
			ArrayList<MediaItem> selected = new ArrayList<>();
			for (ContentObject item : items) {
				if ((item instanceof MediaItem) && selectedItems.contains(item)) {
					selected.add((MediaItem) item);
				}
			}
			return selected;
		}

		ArrayList<ContentObject> getSelectedPlayable() {
			// Only owned Tidal playlists qualify, which is what the delete path needs.
			ArrayList<ContentObject> selected = new ArrayList<>();
			for (ContentObject item : items) {
				if (isFavoriteCapable(item) && selectedItems.contains(item)) {
					selected.add(item);
				}
			}
			return selected;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
			// Every row is bound as an ItemViewHolder.
			ItemViewHolder holder = (ItemViewHolder) rawHolder;
			bindItem(holder, position);
		}

		void setSystemUpdateId(String updateId) {
			// Logs the old and new values whenever logging is enabled.
			if (LogUtil.isEnabled()) {
				LogUtil.error(logTag, String.format(Locale.US, "##### Changed SystemUpdateId('%s' -> '%s') #####", systemUpdateId, updateId));
			}
			systemUpdateId = updateId;
		}

		/**
		 * 실제 ItemViewHolder 에 데이터를 할당하고, 비트맵을 로딩 요청한다.
		 */
		public void bindItem(ItemViewHolder holder, int position) {
			// Positions outside the current rows are ignored and leave the holder unchanged.
			if ((position >= 0) && (position < items.size())) {
				final ContentObject item = items.get(position);
				String title = item.getTitle();
				String subtitle = null;
				String artUri = null;
				int iconId = 0;
				boolean explicit = false;
				boolean moreVisible = false;
				// isSearchable decides the enabled state, and onItemClick plays only from enabled
				// rows.
				boolean enabled = item.isSearchable();

				if (item instanceof MediaContainer) {
					final MediaContainer container = (MediaContainer) item;
					final ContainerType type = container.getContainerType();
					// The art URI comes from getComposer and falls back to getAlbum only
					// when that is null.
					artUri = container.getComposer();
					if (artUri == null) {
						artUri = container.getAlbum();
					}
					switch (type) {
						case PLAYLIST:
							// Container titles fall back per type only when null; an empty title
							// is kept.
							title = (title != null) ? title : getContext().getString(R.string.label_unknown);
							if (container instanceof TidalPlaylistItem) {
								final TidalPlaylistItem playlist = (TidalPlaylistItem) container;
								final int trackCount = playlist.getNumberOfTracks();
								final String duration = DurationFormatter.formatDuration(playlist.getDuration());
								// The subtitle combines the track count with the duration
								// formatted by DurationFormatter.
								subtitle = getContext().getString(R.string.tidal_playlist_subtitle, trackCount, duration);
							}
							iconId = R.drawable.list_playlist_icon;
							break;
						case ARTIST:
							title = (title != null) ? title : getContext().getString(R.string.label_unknown_artist);
							iconId = R.drawable.list_artist_icon;
							break;
						case ALBUM:
							title = (title != null) ? title : getContext().getString(R.string.label_unknown_album);
							String artistName = container.getArtist();
							if ((artistName == null) || artistName.isEmpty()) {
								artistName = getContext().getString(R.string.label_unknown_artist);
							}
							subtitle = artistName;
							iconId = R.drawable.list_album_icon;
							break;
						case GENRE:
							title = (title != null) ? title : getContext().getString(R.string.label_unknown_genre);
							iconId = R.drawable.list_genre_icon;
							break;
						default:
							title = (title != null) ? title : getContext().getString(R.string.label_unknown);
							iconId = R.drawable.list_folder_icon;
							break;
					}
					// Tidal playlists, albums and artists get the more button; only a Tidal album
					// can show the explicit mark.
					if (container instanceof TidalItem) {
						moreVisible = (type == ContainerType.PLAYLIST || type == ContainerType.ALBUM || type == ContainerType.ARTIST);
						explicit = (container instanceof AlbumItem) && ((AlbumItem) container).isExplicit();
					}
				}
				else if (item instanceof MusicTrack2) {
					MusicTrack2 track = (MusicTrack2) item;
					// Track title and artist fall back to placeholders when null or empty.
					title = ((title == null) || title.isEmpty()) ? getContext().getString(R.string.label_unknown_title) : title;
					subtitle = track.getArtist();
					subtitle = ((subtitle == null) || subtitle.isEmpty()) ? getContext().getString(R.string.label_unknown_artist) : subtitle;
					// The art URI comes from getAlbumArtPath and falls back to getAlbumArtUri only
					// when that is null.
					artUri = track.getAlbumArtPath();
					if (artUri == null) {
						artUri = track.getAlbumArtUri();
					}
					if (track instanceof TrackItem) {
						explicit = ((TrackItem) track).isExplicitTrack();
						moreVisible = true;
					}
					// Any other content type keeps its raw title with no subtitle, no art and icon
					// id 0.
					iconId = R.drawable.list_audio_icon;
				}
				holder.setTitle(title);
				holder.setSubtitle(subtitle);
				holder.loadIconWithSignature(artUri, iconId, systemUpdateId);
				holder.setExplicitVisible(explicit);
				holder.setMoreButtonVisible(moreVisible);
				// Reorder handles and now-playing markers are always off in this list.
				holder.setMoveButtonVisible(false);
				holder.setNowPlaying(false, false);
				holder.setEnabled(enabled);
				holder.setData(item);
				// Selection comes from the adapter's set, not the view, so recycled rows show the
				// correct state.
				holder.setSelected(selectedItems.contains(item));
			}
		}

	}

	// ****************************************************************************************************
	// *
	// *                                       Handler Class
	// *
	// ****************************************************************************************************

	/**
	 * 지연된 Browse 요청을 처리한다.
	 */
	private class RefreshHandler extends Handler {

		RefreshHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_BROWSE:
					startBrowse();
					break;
				default:
					break;
			}
		}

	}

}
