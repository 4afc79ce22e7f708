/*
 * A single-choice list inside one preference row: a RecyclerView found in the bound layout shows
 * ListItems through ItemAdapter. A tap asks the optional SelectionChangeListener, and if the tap
 * is allowed, the adapter moves the checked flag from the old selection to the new one and rebinds
 * all rows. Checked rows show a bold title and a visible icon. The item list, with its checked
 * flags, is saved in instance state and fed back through setItems on restore.
 */
package com.pribenix.akconnect.ui.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.fragment.ClickableAdapter;
import com.pribenix.upnp.log.LogUtil;

import java.util.List;

public class CheckListPreference extends Preference implements ClickableAdapter.ItemClickListener
{
	private final String tag = LogUtil.getTag(getClass());

	private RecyclerView recyclerView = null;
	private ItemAdapter adapter = null;

	private SelectionChangeListener selectionListener = null;

	public CheckListPreference(Context context)
	{
		this(context, null);
	}

	public CheckListPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CheckListPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		// The adapter exists before any view is bound, so setItems works before the first bind;
		// the RecyclerView is attached later in onBindViewHolder.
		adapter = new ItemAdapter(this);
	}

	public void setSelectionListener(SelectionChangeListener listener)
	{
		this.selectionListener = listener;
	}

	/**
	 * The adapter takes the list as is and selects its first checked item; setting the adapter
	 * again on a bound list makes it redraw.
	 */
	public void setItems(List<ListItem> items)
	{
		if(LogUtil.isEnabled())
			LogUtil.info(tag, "########## setCheckListItems ##########");

		adapter.setItems(items);
		if(recyclerView != null)
		{
			recyclerView.setAdapter(adapter);
		}
	}

	@Override
	public void onChildClick(int group, View parent, View child, ClickableAdapter.ClickableViewHolder viewHolder)
	{ }

	@Override
	public boolean onItemLongClick(int which, View anchor, ClickableAdapter.ClickableViewHolder viewHolder)
	{
		return false;
	}

	/**
	 * Items match by id only. Tapping the current selection does nothing. A missing listener
	 * accepts every change, and a listener returning false keeps the old selection. Example: with
	 * id 2 selected and id 5 tapped and accepted, item 2 is unchecked, item 5 is checked, and
	 * every row is rebound.
	 */
	@Override
	public void onItemClick(int which, View view, ClickableAdapter.ClickableViewHolder viewHolder)
	{
		Object data = viewHolder.getData();

		if((adapter != null) && (data instanceof ListItem))
		{
			ListItem oldItem = adapter.getSelectedItem();
			ListItem newItem = (ListItem)data;

			if((oldItem == null) || (!oldItem.equals(newItem)))
			{
				if((selectionListener == null) || selectionListener.onSelectionChanged(this,
					oldItem, newItem))
				{
					adapter.setListener(newItem);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		if(LogUtil.isEnabled())
			LogUtil.info(tag, "########## onBindViewHolder ##########");

		// The list is looked up again on each bind because the row view may differ; a layout
		// without R.id.recycler_view leaves it null and nothing is attached.
		recyclerView = (RecyclerView)holder.itemView.findViewById(R.id.recycler_view);
		if(recyclerView != null)
		{
			recyclerView.setAdapter(adapter);
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		if((state != null) && (state instanceof CheckListSavedState))
		{
			CheckListSavedState savedState = (CheckListSavedState)state;

			setItems(savedState.getItems());
			super.onRestoreInstanceState(savedState.getSuperState());
		}
		else
		{
			super.onRestoreInstanceState(state);
		}
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable supeState = super.onSaveInstanceState();
		// Saves the adapter's own list, so the items' current checked flags are stored; a null
		// list is saved as null.
		List<ListItem> items = (adapter != null) ? adapter.getItems() : null;

		return new CheckListSavedState(supeState, items);
	}

	/**
	 * Return true to accept the change from oldItem to newItem, or false to keep the current
	 * selection.
	 */
	public interface SelectionChangeListener
	{
		boolean onSelectionChanged(CheckListPreference preference, ListItem oldItem, ListItem newItem);
	}

	/**
	 * A Parcelable list entry written as id, title, then a checked byte; the Parcel constructor
	 * reads back in that same order.
	 */
	static class ListItem implements Parcelable
	{
		private int id = 0;
		private String title = null;
		private boolean checked = false;

		ListItem(int id, String title, boolean checked)
		{
			this.id = id;
			this.title = title;
			this.checked = checked;
		}

		private ListItem(Parcel source)
		{
			this.id = source.readInt();
			this.title = source.readString();
			this.checked = (source.readByte() != 0);
		}

		int getId()
		{
			return id;
		}

		void setChecked(boolean checked)
		{
			this.checked = checked;
		}

		String getTitle()
		{
			return title;
		}

		boolean isChecked()
		{
			return checked;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public boolean equals(Object object)
		{
			// Only ids are compared, so two items with the same id but different titles or checked
			// flags are equal; hashCode returns the id to stay consistent with this.
			return (object instanceof ListItem) && (id == ((ListItem)object).getId());
		}

		@Override
		public int hashCode()
		{
			return id;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeInt(id);
			dest.writeString(title);
			dest.writeByte((byte)(checked ? 1 : 0));
		}

		public static final Creator<ListItem> CREATOR = new Creator<ListItem>()
		{
			@Override
			public ListItem createFromParcel(Parcel source)
			{
				return new ListItem(source);
			}

			@Override
			public ListItem[] newArray(int size)
			{
				return new ListItem[size];
			}
		};
	}

	private class ItemViewHolder extends ClickableAdapter.ClickableViewHolder
	{
		private TextView titleView = null;
		private ImageView iconView = null;

		ItemViewHolder(View rootView, ClickableAdapter.ItemClickListener listener)
		{
			super(rootView, listener);

			titleView = (TextView)rootView.findViewById(R.id.title_view);
			iconView = (ImageView)rootView.findViewById(R.id.icon_view);
		}

		void setTitle(String title)
		{
			if(titleView != null)
			{
				titleView.setText(title);
			}
		}

		/**
		 * Activated rows get a bold title and a visible icon; other rows hide the icon with
		 * INVISIBLE, so titles stay aligned.
		 */
		@Override
		public void setActivated(boolean activated)
		{
			super.setActivated(activated);

			if(titleView != null)
			{
				titleView.setTypeface(null, activated ? Typeface.BOLD : Typeface.NORMAL);
			}

			if(iconView != null)
			{
				iconView.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
			}
		}
	}

	private class ItemAdapter extends ClickableAdapter
	{
		private List<ListItem> items = null;
		private ListItem selectedItem = null;

		private ItemClickListener listener = null;

		ItemAdapter(ItemClickListener listener)
		{
			super();

			this.listener = listener;
		}

		public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(CheckListPreference.this.getContext());
			View rootView = inflater.inflate(R.layout.settings_check_list_item, parent, false);

			return new ItemViewHolder(rootView, listener);
		}

		List<ListItem> getItems()
		{
			return items;
		}

		/**
		 * Moves the checked flag: the old selection is cleared and the new item is checked.
		 * Passing null leaves nothing selected.
		 */
		void setListener(ListItem item)
		{
			if(selectedItem != null)
			{
				selectedItem.setChecked(false);
			}

			selectedItem = item;

			if(selectedItem != null)
			{
				selectedItem.setChecked(true);
			}
		}

		public void bindItem(ItemViewHolder viewHolder, int position)
		{
			// Positions outside the list and null entries are skipped without binding.
			if((position >= 0) && (position < getItemCount()))
			{
				ListItem item = items.get(position);

				if(item != null)
				{
					viewHolder.setTitle(item.getTitle());
					viewHolder.setActivated(item.isChecked());
					viewHolder.setData(item);
				}
			}
		}

		/**
		 * Only the first checked item becomes the selection. Example: flags false, true, true
		 * select the second item, and the third keeps its flag. A null list gives a count of 0 and
		 * no selection.
		 */
		void setItems(List<ListItem> items)
		{
			this.items = items;
			selectedItem = null;

			if(items != null)
			{
				for(ListItem item : items)
				{
					if(item.isChecked())
					{
						selectedItem = item;
						break;
					}
				}
			}
		}

		ListItem getSelectedItem()
		{
			return selectedItem;
		}

		@Override
		public int getItemCount()
		{
			return (items != null) ? items.size() : 0;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			bindItem((ItemViewHolder)holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			return inflateViewHolder(parent, viewType);
		}
	}

	private static class CheckListSavedState extends BaseSavedState
	{
		private List<ListItem> items = null;

		private CheckListSavedState(Parcel source)
		{
			super(source);
			// Reads the base fields first and then the typed list, the order writeTypedList uses;
			// a list saved as null comes back as null.
			items = source.createTypedArrayList(ListItem.CREATOR);
		}

		CheckListSavedState(Parcelable superState, List<ListItem> items)
		{
			super(superState);
			this.items = items;
		}

		List<ListItem> getItems()
		{
			return items;
		}

		@Override
		public void writeToParcel(Parcel destination, int flags)
		{
			super.writeToParcel(destination, flags);
			destination.writeTypedList(items);
		}

		public static final Creator<CheckListSavedState> CREATOR = new Creator<CheckListSavedState>()
		{
			@Override
			public CheckListSavedState createFromParcel(Parcel source)
			{
				return new CheckListSavedState(source);
			}

			@Override
			public CheckListSavedState[] newArray(int size)
			{
				return new CheckListSavedState[size];
			}
		};
	}
}
