/*
 * Hosts the search results for one BrowseCategory in the child container R.id.content_list. The
 * category arrives as an int argument and is turned back into an enum in onCreate. On first
 * creation that child is a SearchResultFragment. applyEditMode forwards the edit-mode switch to
 * whichever supported fragment currently fills the container.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.BrowseCategory;

public class SearchHostFragment extends BaseContentFragment
{
	private BrowseCategory category = null;

	/**
	 * The category is stored as its int value and rebuilt with BrowseCategory.fromValue in
	 * onCreate.
	 */
	public static SearchHostFragment newInstance(@NonNull BrowseCategory category)
	{
		SearchHostFragment fragment = new SearchHostFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("ArgSearchCategory", category.getValue());
		fragment.setArguments(arguments);

		return fragment;
	}

	public BrowseCategory getCategory()
	{
		return category;
	}

	public void applyEditMode(final boolean enable)
	{
		final Activity activity = getActivity();

		if(activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The container may hold a SearchResultFragment or a ContainerFragment; any
					// other fragment type, or an empty container, is ignored.
					Fragment fragment = getChildFragmentManager().findFragmentById(R.id.content_list);

					if(fragment != null)
					{
						if(fragment instanceof SearchResultFragment)
						{
							((SearchResultFragment)fragment).enterEditMode(enable);
						}
						else if(fragment instanceof ContainerFragment)
						{
							((ContainerFragment)fragment).enterEditMode(enable);
						}
					}
				}
			});
		}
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

		// On recreation the child fragment manager restores the existing child, so the replace is
		// skipped to avoid a second result list. An unknown category value gives no child at all.
		if((category != null) && (savedInstanceState == null))
		{
			SearchResultFragment fragment = SearchResultFragment.newInstance(category);
			getChildFragmentManager().beginTransaction().replace(R.id.content_list, fragment).commit();
		}
	}
}
