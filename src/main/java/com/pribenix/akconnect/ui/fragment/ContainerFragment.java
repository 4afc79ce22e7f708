/*
 * Shows the contents of one media container and opens sub-containers by pushing a new
 * ContainerFragment for each one through addFragment. Clicks in edit mode and clicks on media
 * items go to the base class. Dragging the list, clicking an item or clicking a view hides the
 * soft keyboard through scheduleBrowse. The scroll listener is added in onViewCreated and removed
 * in onDestroyView, so it is attached only while a view exists.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pribenix.akconnect.model.media2.MediaContainer;
import com.pribenix.akconnect.model.media2.MediaItem;

public class ContainerFragment extends ContainerBrowseFragment
{
	/**
	 * Reacts only when a drag starts, so settling and idle states leave the keyboard alone.
	 */
	private RecyclerView.OnScrollListener scrollListener =
		new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState)
			{
				if(newState == RecyclerView.SCROLL_STATE_DRAGGING)
				{
					scheduleBrowse();
				}
			}
		};

	// Hides the soft keyboard from the currently focused view
	private void scheduleBrowse()
	{
		// A detached fragment has no activity, so nothing happens; otherwise the work runs on the
		// UI thread, where focus and window-token calls belong.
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

	/**
	 * The friendly name goes under the key ArgServerId and the container under ArgContainer; a
	 * null name is stored as null.
	 */
	public static ContainerFragment newInstance2(String friendlyName, MediaContainer container)
	{
		Bundle arguments = new Bundle();
		arguments.putString("ArgServerId", friendlyName);
		arguments.putParcelable("ArgContainer", container);

		ContainerFragment fragment = new ContainerFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	protected void onPauseCancel()
	{
		super.onPauseCancel();
		// Edit mode is left after the base class has done its own pause handling.
		enterEditMode(false);
	}

	@Override
	public void onItemClick(int which, View anchor, ClickableAdapter.ClickableViewHolder viewHolder)
	{
		scheduleBrowse();
		Object clickedItem = viewHolder.getData();

		if(clickedItem != null)
		{
			// Outside edit mode, any non-MediaItem data is taken to be a MediaContainer; for
			// example, tapping a folder while not editing pushes a child fragment for that folder.
			if(isEditMode() || clickedItem instanceof MediaItem)
			{
				super.onItemClick(which, anchor, viewHolder);
			}
			else
			{
				MediaContainer mediaContainer = (MediaContainer)clickedItem;
				// Without a server, the child fragment gets a null friendly name.
				String friendlyName = (server != null) ? server.getName() : null;

				addFragment(ContainerFragment.newInstance2(friendlyName, mediaContainer));
			}
		}
	}

	/**
	 * Example: flags 7 (binary 111) reach the base class as 5 (binary 101); the other bits pass
	 * through unchanged.
	 */
	@Override
	protected void setMenuFlags(int menuFlags)
	{
		// Clears menu flag bit 2
		super.setMenuFlags(menuFlags & ~2);
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		scheduleBrowse();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		RecyclerView recyclerView = getRecyclerView();

		if(recyclerView != null)
		{
			// Pairs with the add in onViewCreated, so a recreated view does not pile up a second
			// copy of the same listener.
			recyclerView.removeOnScrollListener(scrollListener);
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		RecyclerView recyclerView = getRecyclerView();

		if(recyclerView != null)
		{
			recyclerView.addOnScrollListener(scrollListener);
		}
	}
}
