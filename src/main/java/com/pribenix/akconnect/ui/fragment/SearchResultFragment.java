/*
 * Lists search results for one BrowseCategory taken from the shared ContentLoader. onCreate reads
 * the category and picks the server and playlist source. onViewCreated sets menu flags and
 * disables button 1. startRefreshAnimation runs scheduleBrowse, which loads the items already
 * found and, if the loader is still busy, registers for callbacks. onLoaded appends each later
 * batch and updates the title, and onFailed closes the list; both ignore other categories.
 * onPauseCancel unregisters the listener. Clicking a container pushes a ContainerFragment, and
 * clicking an enabled media item starts playback.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.BrowseCategory;
import com.pribenix.akconnect.model.ContentLoader;
import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.ImageItem;
import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchCallback;
import com.pribenix.upnp.log.LogUtil;

import java.util.List;
import java.util.Locale;

public class SearchResultFragment extends ContainerBrowseFragment implements ContentLoader.Listener
{
	/**
	 * The shared loader is set in onCreate, and each category's results are read from it.
	 */
	private ContentLoader searchRepository = null;
	private BrowseCategory category = null;

	/**
	 * Hides the keyboard as soon as the user starts dragging the results.
	 */
	private RecyclerView.OnScrollListener scrollListener =
		new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
				{
					cancelBrowse();
				}
			}
		};

	private void scheduleBrowse()
	{
		// Clearing menuFlags2 and disabling button 1 first means flags from an earlier list cannot
		// leave the button enabled; it is enabled again only if menuFlags2 is positive after the
		// new items are scanned.
		menuFlags2 = 0;
		setButtonEnabled(1, false);

		if(category != null)
		{
			ItemAdapter adapter = (ItemAdapter)getAdapter();

			if(adapter != null)
			{
				List<ContentObject> items = searchRepository.getItems(category);

				// The adapter is cleared and refilled with everything the loader has so far for
				// this category, so repeated calls do not duplicate rows.
				adapter.clearItems();
				adapter.addItems(items);

				collectMenuFlags(items);
				startBrowse();

				if(menuFlags2 > 0)
				{
					setButtonEnabled(1, true);
				}

				// An idle loader means no more results will come, so the change is reported with
				// true. Otherwise false is passed, the empty view is hidden so an unfinished
				// search does not look empty, and this fragment subscribes for later batches.
				if(searchRepository.isIdle(category))
				{
					notifyAdapterChanged(true);
				}
				else
				{
					notifyAdapterChanged(false);
					hideEmptyView();

					searchRepository.addListener(this);
				}
			}
		}
	}

	/**
	 * Builds the list title from the adapter's current row count, so each new batch updates it.
	 */
	private void startBrowse()
	{
		ItemAdapter adapter = (ItemAdapter)getAdapter();
		if(adapter != null)
		{
			String listTitle = "";

			if(category != null)
			{
				int itemCount = adapter.getItemCount();

				// Counts above 1 use the plural strings; 0 and 1 both use the singular ones. For
				// example, 0 songs gets search_list_title_song with 0. A category outside these
				// four cases leaves the title empty.
				if(itemCount > 1)
				{
					switch(category)
					{
						case SONGS:
						{
							listTitle = getString(R.string.search_list_title_songs, itemCount);
							break;
						}
						case ARTISTS:
						{
							listTitle = getString(R.string.search_list_title_artists, itemCount);
							break;
						}
						case ALBUMS:
						{
							listTitle = getString(R.string.search_list_title_albums, itemCount);
							break;
						}
						case PLAYLISTS:
						{
							listTitle = getString(R.string.search_list_title_playlists, itemCount);
							break;
						}
					}
				}
				else
				{
					switch(category)
					{
						case SONGS:
						{
							listTitle = getString(R.string.search_list_title_song, itemCount);
							break;
						}
						case ARTISTS:
						{
							listTitle = getString(R.string.search_list_title_artist, itemCount);
							break;
						}
						case ALBUMS:
						{
							listTitle = getString(R.string.search_list_title_album, itemCount);
							break;
						}
						case PLAYLISTS:
						{
							listTitle = getString(R.string.search_list_title_playlist, itemCount);
							break;
						}
					}
				}
			}

			// The title is always set, even when empty, so an old title does not remain.
			setTitle(listTitle);
		}
	}

	// Hides the soft keyboard from the currently focused view
	private void cancelBrowse()
	{
		final Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					final View view = activity.getCurrentFocus();

					if(view != null)
					{
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(
							Context.INPUT_METHOD_SERVICE);

						if(imm != null)
						{
							imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
					}
				}
			});
		}
	}

	public static SearchResultFragment newInstance(@NonNull BrowseCategory category)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("ArgSearchCategory", category.getValue());

		SearchResultFragment fragment = new SearchResultFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Removing the listener stops callbacks while paused; scheduleBrowse adds it again if the
	 * loader is still busy.
	 */
	@Override
	protected void onPauseCancel()
	{
		enterEditMode(false);
		cancelPendingOperation();

		searchRepository.removeListener(this);
	}

	@Override
	protected void startRefreshAnimation()
	{
		scheduleBrowse();
	}

	@Override
	public void onContentChanged(Server2 server2, String newName)
	{ }

	/**
	 * The loader reports for every category, so the result is posted to the UI thread and applied
	 * only when it matches this fragment's category. It is dropped if the fragment has no
	 * activity.
	 */
	@Override
	public void onFailed(final BrowseCategory category)
	{
		final Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(SearchResultFragment.this.category == category)
					{
						notifyAdapterChanged(true);
					}
				}
			});
		}
	}

	/**
	 * Each batch is appended, not substituted. Button 1 is enabled if menuFlags2 is positive after
	 * the batch is scanned and is never disabled here. The title is recounted even when there is
	 * no adapter.
	 */
	@Override
	public void onLoaded(final BrowseCategory category, final List<ContentObject> items)
	{
		final Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if(SearchResultFragment.this.category == category)
					{
						ItemAdapter adapter = (ItemAdapter)getAdapter();
						if(adapter != null)
						{
							adapter.addItems(items);

							notifyAdapterChanged(false);
							collectMenuFlags(items);

							if(menuFlags2 > 0)
							{
								setButtonEnabled(1, true);
							}
						}

						startBrowse();
					}
				}
			});
		}
	}

	/**
	 * The keyboard is hidden first. Null data is ignored, edit mode defers to the base class, and
	 * outside edit mode only containers and enabled media items act; other data does nothing.
	 */
	@Override
	public void onItemClick(int which, View anchor, ClickableAdapter.ClickableViewHolder viewHolder)
	{
		cancelBrowse();
		Object clickedItem = viewHolder.getData();

		if(clickedItem == null)
			return;

		if(isEditMode())
		{
			super.onItemClick(which, anchor, viewHolder);
		}
		else
		{
			if(clickedItem instanceof MediaContainer)
			{
				MediaContainer mediaContainer = (MediaContainer)clickedItem;
				String friendlyName = (server != null) ? server.getName() : null;

				addFragment(ContainerFragment.newInstance2(friendlyName, mediaContainer));
			}
			else if(viewHolder.isEnabled() && (clickedItem instanceof MediaItem))
			{
				MediaItem mediaItem = (MediaItem)clickedItem;

				// Details are formatted only when logging is on, and Locale.US keeps the
				// formatting independent of the device locale.
				if(LogUtil.isEnabled())
				{
					if(mediaItem instanceof MusicTrack2)
					{
						LogUtil.error(logTag, String.format(Locale.US,
							"Selected Music Track\nUri - %s\nAlbumArt - %s\n",
							mediaItem.getResourceUri(), ((MusicTrack2)mediaItem).getAlbumArtUri()));
					}
					else if(mediaItem instanceof ImageItem)
					{
						LogUtil.error(logTag, String.format(Locale.US,
							"Selected Audio Broadcast\nUri - %s\n",
							mediaItem.getResourceUri()));
					}
				}

				AkConnectManager.getInstance().getPlaybackController().play(mediaItem);
			}
		}
	}

	@Override
	protected ClickableAdapter.ItemClickListener createItemListener()
	{
		return this;
	}

	/**
	 * Returns no drag callback for item selection, and the next override returns no reorder
	 * callback.
	 */
	@Override
	protected ItemDragCallback createSelectionCallback()
	{
		return null;
	}

	@Override
	protected ItemTouchCallback createReorderCallback()
	{
		return null;
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		cancelBrowse();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if(arguments != null)
		{
			category = BrowseCategory.fromValue(arguments.getInt("ArgSearchCategory"));
		}

		searchRepository = AkConnectManager.getInstance().getContentLoader();
		// The server comes from the loader that ran the search, so the results and child
		// containers refer to that server.
		server = searchRepository.getServer();

		// playlistSource falls back to the local server when the search server is null or not a
		// BaseDevice.
		if((server != null) && (server instanceof BaseDevice))
		{
			playlistSource = server;
		}
		else
		{
			playlistSource = AkConnectManager.getInstance().getLocalServer();
		}

		useSinglePane = true;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		RecyclerView recyclerView = getRecyclerView();

		if(recyclerView != null)
		{
			recyclerView.removeOnScrollListener(scrollListener);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Button 1 stays disabled until some loaded items set menuFlags2.
		setMenuFlags(1);
		setButtonEnabled(1, false);

		RecyclerView recyclerView = getRecyclerView();

		if(recyclerView != null)
		{
			recyclerView.addOnScrollListener(scrollListener);
		}
	}
}
