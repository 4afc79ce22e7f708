/*
 * Builds a navigation menu as a RecyclerView whose rows are a flat numbering of a small tree: two
 * groups of devices (libraries and speakers), three plain entries, and dividers between them. Each
 * MenuItem stores its own row position. updateItemPositions recomputes these positions after every
 * structural change, and the adapter finds a row by walking the tree for a matching position.
 * Between onResume and onPause the fragment receives events from the ServiceController singleton
 * and replays them on the UI thread into the adapter, which sends RecyclerView change
 * notifications. A click either toggles a group or is forwarded to the hosting activity through
 * MenuListener, and the refresh button resets discovery while spinning for at most ten seconds.
 */
package com.pribenix.akconnect.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AkConnectManager;
import com.pribenix.akconnect.model.MainMenu;
import com.pribenix.akconnect.model.ServiceController;
import com.pribenix.akconnect.model.device.Device2;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.upnp.log.AppUtil;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.log.Range;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance serves as the controller event listener, the adapter row click listener and the
 * refresh button listener, so it is registered in each of those places.
 */
public class MenuFragment extends Fragment implements View.OnClickListener, ServiceController.DeviceListener,
				ServiceController.ItemListener, ServiceController.ListListener, ServiceController.ItemObserver,
				ServiceController.ListObserver, ClickableAdapter.ItemClickListener {
	private final String tag = LogUtil.getTag(getClass());
	private ImageButton refreshButton;
	private RecyclerView recyclerView;
	private TextView versionView;
	private MenuAdapter adapter;
	private final int unsetIndex = 0;
	/**
	 * Longest time the refresh spinner runs before RefreshHandler stops it.
	 */
	private final int refreshIntervalMs = 10 * 1000;
	/**
	 * Set from beginRefresh until endRefresh; while it is set, further refresh requests are
	 * ignored.
	 */
	private boolean refreshing = false;
	/**
	 * Created in onViewCreated, so onPause relies on the view having been created before it runs.
	 */
	private RefreshHandler refreshHandler = null;

	/**
	 * Callbacks to the hosting activity. They are picked up in onActivityCreated only if the
	 * activity implements this interface; otherwise clicks on entries and devices go nowhere.
	 */
	public interface MenuListener {
		void onTypeSelected(MainMenu type);

		void onLibrarySelected(Server2 library);

		void onSpeakerSelected(Renderer speaker);
	}

	private MenuListener listener = null;

	/**
	 * The adapter is built over a fixed list of top-level items. Group items expand into device
	 * rows, so getItemCount sums each item's row count instead of using items.size().
	 */
	public static class MenuAdapter extends ClickableAdapter {
		/**
		 * View type codes. Each MenuItem also stores one as its type, so getItemViewType can
		 * return it directly.
		 */
		private static final int ENTRY_ITEM = 1;
		private static final int GROUP_ITEM = 2;
		private static final int DEVICE_ITEM = 3;
		private static final int DIVIDER_ITEM = 4;
		/**
		 * Top-level rows in display order. itemsByType gives direct access to the non-divider rows
		 * by menu type.
		 */
		private List<MenuItem> items = new ArrayList<MenuItem>();
		private Map<MainMenu, MenuItem> itemsByType = new EnumMap<MainMenu, MenuItem>(MainMenu.class);
		/**
		 * Menu type whose entry row is drawn as selected; the fragment sets it from the
		 * controller's current menu.
		 */
		private MainMenu selectedType = null;

		static class BaseItemHolder extends ClickableViewHolder {
			BaseItemHolder(View itemView, ItemClickListener listener) {
				super(itemView, listener);
			}

			/**
			 * Returns null when the bound data is not a MenuItem.
			 */
			MenuItem getItem() {
				Object data = getData();
				return data instanceof MenuItem ? (MenuItem) data : null;
			}
		}

		/**
		 * Base row model. position is the flat adapter position and goes stale after any tree
		 * change until updateItemPositions runs.
		 */
		static class MenuItem {
			int position = 0;
			int type;
			String title;
			int iconRes;
			Object payload;

			MenuItem(int type, String title, int iconRes, Object payload) {
				this.type = type;
				this.title = title;
				this.iconRes = iconRes;
				this.payload = payload;
			}

			int getRowCount() {
				return 1;
			}

			/**
			 * Sets the row position and returns the last position this item occupies. For a single
			 * row that is the same value; groups override it to number their children as well.
			 */
			int assignPosition(int position) {
				return this.position = position;
			}

			MenuItem findByPosition(int position) {
				return this.position != position ? null : this;
			}

			/**
			 * Two items are equal only when both have non-null, equal payloads. Dividers have a
			 * null payload, so they never equal anything, not even themselves. List lookups such
			 * as contains and indexOf rely on this rule.
			 */
			@Override
			public boolean equals(Object o) {
				boolean equals = false;
				if (o != null && o instanceof MenuItem) {
					Object payload = ((MenuItem) o).getPayload();
					equals = payload != null && this.payload != null && this.payload.equals(payload);
				}
				return equals;
			}

			int getType() {
				return type;
			}

			String getTitle() {
				return title;
			}

			int getIconRes() {
				return iconRes;
			}

			/**
			 * Consistent with equals: hashes the payload, and returns 0 for items without one.
			 */
			@Override
			public int hashCode() {
				return payload != null ? payload.hashCode() : 0;
			}

			int getPosition() {
				return position;
			}

			Object getPayload() {
				return payload;
			}
		}

		/**
		 * Separator row with no title, icon or payload.
		 */
		static class DividerItem extends MenuAdapter.MenuItem {
			DividerItem() {
				super(MenuAdapter.DIVIDER_ITEM, null, 0, null);
			}
		}

		/**
		 * Plain menu row whose payload is its MainMenu type; a click on it reports that type to
		 * the listener.
		 */
		static class EntryItem extends MenuAdapter.MenuItem {
			EntryItem(String title, int iconRes, MainMenu type) {
				super(MenuAdapter.ENTRY_ITEM, title, iconRes, type);
			}

			MainMenu getMenuType() {
				return payload != null ? (MainMenu) payload : null;
			}
		}

		/**
		 * Expandable row. deviceItems holds every known device, while children holds only the rows
		 * shown beneath the group: every device when expanded, and only the selected device when
		 * collapsed.
		 */
		static class GroupItem extends MenuAdapter.MenuItem {
			private boolean expanded = false;
			private List<MenuAdapter.MenuItem> children = new ArrayList<MenuAdapter.MenuItem>();
			private List<MenuAdapter.DeviceItem> deviceItems = new ArrayList<MenuAdapter.DeviceItem>();
			private MenuAdapter.DeviceItem selectedDevice = null;

			GroupItem(String title, int iconRes, MainMenu type) {
				super(MenuAdapter.GROUP_ITEM, title, iconRes, type);
			}

			/** Expands the group to all devices and returns the range of child rows. */
			private Range buildChildRange() {
				Range range = null;
				// Children are rebuilt only when there are two or more devices; otherwise range
				// stays null, yet the group is still flagged as expanded. Example: a group at
				// position 2 with devices A, B and C gets children at 3, 4 and 5, and a Range with
				// start 3 and length 3.
				if (deviceItems.size() > 1) {
					int lastIndex = getPosition() + 1;
					int childCount = 0;
					children.clear();
					for (MenuAdapter.DeviceItem item : deviceItems) {
						item.assignPosition(lastIndex + childCount);
						children.add(item);
						childCount++;
					}
					if (childCount > 0)
						range = new Range(lastIndex, childCount);
				}
				expanded = true;
				return range;
			}

			/** Collapses the group down to the selected device and returns the removed row ranges. */
			@SuppressWarnings("Convert2streamapi")
			private Range[] collectRemovedRanges() {
				// Positions used here are the ones in place before the collapse; the adapter is
				// renumbered afterwards by the caller.
				List<Range> removedRanges = new ArrayList<Range>();
				if (children.size() > 0) {
					Iterator<MenuAdapter.MenuItem> iterator = children.iterator();
					int count = 0;
					int start = -1;
					while (iterator.hasNext()) {
						MenuAdapter.MenuItem item = iterator.next();
						// Every child except the selected device is removed, and consecutive
						// removed rows are merged into one range.
						if (!item.equals(selectedDevice)) {
							if (start == -1) {
								start = item.getPosition();
								count = 1;
							} else {
								count++;
							}
							iterator.remove();
						} else {
							if (start != -1 && count > 0) {
								removedRanges.add(new Range(start, count));
								// After each run is closed, the children still in the list are
								// renumbered right after the group, so the next run's start is the
								// position it will have once the earlier run is gone. The caller
								// can then notify the ranges one after another. Example: a group
								// at 2 with A=3, B=4 (selected) and C=5 yields (3,1), after which
								// B becomes 3 and C becomes 4, so C's range is (4,1).
								assignPosition(getPosition());
								count = 0;
								start = -1;
							}
						}
					}
					if (start != -1 && count > 0) {
						removedRanges.add(new Range(start, count));
						assignPosition(getPosition());
					}
				}
				expanded = false;
				return removedRanges.toArray(new Range[removedRanges.size()]);
			}

			/**
			 * One row for the group plus one for each child currently shown.
			 */
			@Override
			public int getRowCount() {
				int rowCount = 1;
				for (MenuAdapter.MenuItem item : children)
					rowCount += item.getRowCount();
				return rowCount;
			}

			/**
			 * Numbers the children consecutively after the group and returns the last position
			 * used, so updateItemPositions continues after the group's last child. With no
			 * children it returns the group's own position.
			 */
			@Override
			public int assignPosition(int position) {
				position = super.assignPosition(position);
				int lastPosition = position;
				for (MenuAdapter.MenuItem item : children) {
					item.assignPosition(++lastPosition);
					lastPosition = item.getPosition();
				}
				return lastPosition;
			}

			/**
			 * Adds a device unless an equal device is already known. Only when the group is
			 * expanded is the device also shown, appended after the last child row or directly
			 * below the group if it has none, and its position is returned. Otherwise -1 means no
			 * row was inserted.
			 */
			int addDevice(Device2 device) {
				int position = -1;
				MenuAdapter.DeviceItem item = new MenuAdapter.DeviceItem(device, getSelectedType());
				if (!deviceItems.contains(item)) {
					deviceItems.add(item);
					if (isExpanded()) {
						int lastIndex = getPosition() + 1;
						if (children.size() > 0)
							lastIndex = children.get(children.size() - 1).getPosition() + 1;
						children.add(item);
						position = item.assignPosition(lastIndex);
					}
				}
				return position;
			}

			/**
			 * Replaces all devices and the selection, matching selected by Device2.equals; a null
			 * list leaves the group empty. Rows are numbered from the group's current position, so
			 * updateItemPositions must still run to shift the rows that follow the group.
			 */
			void setDevices(List<? extends Device2> devices, Device2 selected) {
				int lastIndex = getPosition();
				children.clear();
				deviceItems.clear();
				selectedDevice = null;
				if (devices != null) {
					for (Device2 device : devices) {
						MenuAdapter.DeviceItem item = new MenuAdapter.DeviceItem(device, getSelectedType());
						deviceItems.add(item);
						if (device.equals(selected)) {
							selectedDevice = item;
							selectedDevice.setSelected(true);
						}
					}
					if (expanded) {
						for (MenuAdapter.DeviceItem item : deviceItems) {
							children.add(item);
							lastIndex = item.assignPosition(++lastIndex);
						}
					} else if (selectedDevice != null) {
						children.add(selectedDevice);
						selectedDevice.assignPosition(++lastIndex);
					}
				}
			}

			/**
			 * Drops the device from the known list. If the device had a visible row, that row is
			 * removed and its old position is returned for notifyItemRemoved; -1 means no visible
			 * row changed.
			 */
			int removeDevice(Device2 device) {
				MenuAdapter.DeviceItem item = new MenuAdapter.DeviceItem(device, getSelectedType());
				deviceItems.remove(item);
				int index = children.indexOf(item);
				return index != -1 ? children.remove(index).getPosition() : -1;
			}

			MainMenu getSelectedType() {
				return payload != null ? (MainMenu) payload : null;
			}

			@Override
			public MenuAdapter.MenuItem findByPosition(int position) {
				MenuAdapter.MenuItem found = super.findByPosition(position);
				if (found == null) {
					for (MenuAdapter.MenuItem item : children) {
						if ((found = item.findByPosition(position)) != null)
							break;
					}
				}
				return found;
			}

			int getDeviceCount() {
				return deviceItems.size();
			}

			/**
			 * Returns false for null or for the device that is already selected. A device not
			 * found in deviceItems is still selected, through a new item that is not added to the
			 * list. When the group is collapsed, the visible child row is swapped to the new
			 * selection; the caller must then renumber and rebind.
			 */
			boolean selectDevice(Device2 device) {
				if (device != null) {
					MenuAdapter.DeviceItem item = new MenuAdapter.DeviceItem(device, getSelectedType());
					if (!item.equals(selectedDevice)) {
						int index = deviceItems.indexOf(item);
						item = index != -1 ? deviceItems.get(index) : item;
						if (selectedDevice != null)
							selectedDevice.setSelected(false);
						selectedDevice = item;
						if (selectedDevice != null) {
							selectedDevice.setSelected(true);
						}
						if (!isExpanded()) {
							children.clear();
							if (selectedDevice != null)
								children.add(selectedDevice);
						}
						return true;
					}
				}
				return false;
			}

			MenuAdapter.DeviceItem getSelectedDevice() {
				return selectedDevice;
			}

			boolean isExpanded() {
				return expanded;
			}
		}

		/**
		 * Row for one device. groupType records which group the row belongs to, so a click can be
		 * routed to the library or the speaker callback. The title is the device id, and the
		 * constructor dereferences device, so device must not be null.
		 */
		static class DeviceItem extends MenuAdapter.MenuItem {
			private MainMenu groupType = null;
			private boolean selected;

			@SuppressWarnings("ConstantConditions")
			DeviceItem(Device2 device, MainMenu type) {
				super(MenuAdapter.DEVICE_ITEM, device.getId(), 0, device);
				groupType = type;
			}

			void setSelected(boolean selected) {
				this.selected = selected;
			}

			MainMenu getGroupType() {
				return groupType;
			}

			Device2 getDevice() {
				return payload != null ? (Device2) payload : null;
			}

			boolean isSelected() {
				return selected;
			}

			/**
			 * Equal to another DeviceItem that holds an equal device, or to a Device2 directly.
			 * Lookups build a throwaway DeviceItem and find the stored one through this rule.
			 */
			@Override
			public boolean equals(Object o) {
				Device2 device = getDevice();
				return device != null ?
								(o != null && o instanceof Device2 ? device.equals(o) :
												(o != null && o instanceof MenuAdapter.DeviceItem ? device.equals(((MenuAdapter.DeviceItem) o).getDevice()) : false)) :
								super.equals(o);
			}

			@Override
			public int hashCode() {
				Device2 device = getDevice();
				return device != null ? device.hashCode() : super.hashCode();
			}
		}

		static class EntryViewHolder extends MenuAdapter.BaseItemHolder {
			private TextView title;
			private ImageView icon;

			EntryViewHolder(View itemView, ItemClickListener listener) {
				super(itemView, listener);
				title = (TextView) itemView.findViewById(R.id.menu_item_title);
				icon = (ImageView) itemView.findViewById(R.id.menu_item_icon);
			}

			@Override
			public void setData(Object data) {
				super.setData(data);
				if (data != null && data instanceof MenuAdapter.MenuItem) {
					MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) data;
					if (title != null)
						title.setText(item.getTitle());
					if (icon != null) {
						// An icon resource of 0 hides the icon view instead of showing an empty
						// image.
						if (item.getIconRes() != 0) {
							icon.setImageResource(item.getIconRes());
							icon.setVisibility(View.VISIBLE);
						} else
							icon.setVisibility(View.GONE);
					}
				}
			}
		}

		static class GroupViewHolder extends MenuAdapter.BaseItemHolder {
			private TextView title;
			private ImageView icon;
			private ImageView expandIcon;
			private ImageView collapseIcon;

			GroupViewHolder(View itemView, ItemClickListener listener) {
				super(itemView, listener);
				title = (TextView) itemView.findViewById(R.id.menu_item_title);
				icon = (ImageView) itemView.findViewById(R.id.menu_item_icon);
				expandIcon = (ImageView) itemView.findViewById(R.id.menu_item_expand);
				collapseIcon = (ImageView) itemView.findViewById(R.id.menu_item_collapse);
			}

			@Override
			public void setData(Object data) {
				super.setData(data);
				if (data != null && data instanceof MenuAdapter.MenuItem) {
					final MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) data;
					if (title != null)
						title.setText(item.getTitle());
					if (icon != null) {
						if (item.getIconRes() != 0) {
							icon.setImageResource(item.getIconRes());
							icon.setVisibility(View.VISIBLE);
						} else
							icon.setVisibility(View.GONE);
					}
					// Shows the collapse arrow while expanded and the expand arrow otherwise. The
					// row is enabled only with more than one device, and onItemClick ignores
					// disabled rows, so a group with zero or one device cannot be toggled.
					if (item instanceof MenuAdapter.GroupItem) {
						if (((GroupItem) item).isExpanded()) {
							expandIcon.setVisibility(View.GONE);
							collapseIcon.setVisibility(View.VISIBLE);
						} else {
							expandIcon.setVisibility(View.VISIBLE);
							collapseIcon.setVisibility(View.GONE);
						}
						setEnabled(((MenuAdapter.GroupItem) item).getDeviceCount() > 1);
					}
				}
			}

			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				if (expandIcon != null)
					expandIcon.setEnabled(enabled);
				if (collapseIcon != null)
					collapseIcon.setEnabled(enabled);
			}
		}

		static class DeviceViewHolder extends MenuAdapter.BaseItemHolder {
			private TextView title;
			private ImageView icon;

			DeviceViewHolder(View itemView, ItemClickListener listener) {
				super(itemView, listener);
				icon = (ImageView) itemView.findViewById(R.id.menu_item_icon);
				title = (TextView) itemView.findViewById(R.id.menu_item_title);
			}

			@Override
			public void setData(Object data) {
				super.setData(data);
				if (data != null && data instanceof MenuAdapter.DeviceItem) {
					MenuAdapter.DeviceItem item = (MenuAdapter.DeviceItem) data;
					Device2 device = item.getDevice();
					// The row's selected look follows the item's flag, which selectDevice and
					// setDevices maintain.
					itemView.setSelected(item.isSelected());
					if (title != null)
						title.setText(item.getTitle());
					if (device != null && icon != null)
						icon.setImageResource(device.getIconResId());
				}
			}
		}

		/**
		 * Initial order is library group, speaker group, playlist, settings and exit, with a
		 * divider between each pair; with no devices this gives rows 0 to 8.
		 */
		MenuAdapter(Context context) {
			itemsByType.put(MainMenu.LIBRARY, new GroupItem(context.getString(R.string.menu_library_u), R.drawable.menu_library_ic, MainMenu.LIBRARY));
			itemsByType.put(MainMenu.SPEAKER, new GroupItem(context.getString(R.string.menu_speaker_u), R.drawable.menu_speaker_ic, MainMenu.SPEAKER));
			itemsByType.put(MainMenu.PLAYLIST, new EntryItem(context.getString(R.string.menu_playlist_u), R.drawable.menu_playlist_ic, MainMenu.PLAYLIST));
			itemsByType.put(MainMenu.SETTINGS, new EntryItem(context.getString(R.string.menu_settings_u), R.drawable.menu_setting_ic, MainMenu.SETTINGS));
			itemsByType.put(MainMenu.EXIT, new EntryItem(context.getString(R.string.menu_exit_u), R.drawable.menu_exit_ic, MainMenu.EXIT));
			items.add(itemsByType.get(MainMenu.LIBRARY));
			items.add(new DividerItem());
			items.add(itemsByType.get(MainMenu.SPEAKER));
			items.add(new DividerItem());
			items.add(itemsByType.get(MainMenu.PLAYLIST));
			items.add(new DividerItem());
			items.add(itemsByType.get(MainMenu.SETTINGS));
			items.add(new DividerItem());
			items.add(itemsByType.get(MainMenu.EXIT));
			updateItemPositions();
		}

		/**
		 * Walks the top-level items, starting each one right after the last position returned by
		 * the one before it. Example: a library group at 0 with two children returns 2, so the
		 * divider after it gets 3.
		 */
		private void updateItemPositions() {// recompute item positions
			int lastIndex = -1;
			for (MenuItem item : items)
				lastIndex = item.assignPosition(lastIndex + 1);
		}

		/**
		 * Linear search through the tree; returns null when the position lies beyond every row.
		 */
		private MenuItem findItemAt(int position) {
			MenuItem found = null;
			for (MenuItem item : items) {
				if ((found = item.findByPosition(position)) != null)
					break;
			}
			return found;
		}

		/**
		 * The group row is rebound first so its enabled state and arrows follow the new device
		 * count. A row insert is notified only when the group was expanded.
		 */
		void addSpeaker(Renderer item) {
			MenuItem menu = itemsByType.get(MainMenu.SPEAKER);
			if (menu != null && menu instanceof GroupItem) {
				notifyItemChanged(menu.getPosition());
				int position = ((GroupItem) menu).addDevice(item);
				if (position != -1) {
					updateItemPositions();
					notifyItemInserted(position);
				}
			}
		}

		/**
		 * listener is the click listener held by ClickableAdapter. An unknown view type returns
		 * null.
		 */
		public BaseItemHolder createItemViewHolder(ViewGroup parent, int viewType) {
			BaseItemHolder vh = null;
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			if (viewType == ENTRY_ITEM) {
				View view = inflater.inflate(R.layout.menu_item_general, parent, false);
				vh = new EntryViewHolder(view, listener);
			} else if (viewType == GROUP_ITEM) {
				View view = inflater.inflate(R.layout.menu_item_device_group, parent, false);
				vh = new GroupViewHolder(view, listener);
			} else if (viewType == DEVICE_ITEM) {
				View view = inflater.inflate(R.layout.menu_item_device, parent, false);
				vh = new DeviceViewHolder(view, listener);
			} else if (viewType == DIVIDER_ITEM) {
				View view = inflater.inflate(R.layout.menu_item_divider, parent, false);
				vh = new BaseItemHolder(view, listener);
			}
			return vh;
		}

		/**
		 * An entry row is marked selected when its type matches selectedType.
		 */
		public void bindItem(BaseItemHolder holder, int position) {
			MenuAdapter.MenuItem item = findItemAt(position);
			if (item != null) {
				holder.setData(item);
				if (item instanceof EntryItem) {
					holder.setSelected(((EntryItem) item).getMenuType() == selectedType);
				}
			}
		}

		@Override
		public int getItemCount() {
			int count = 0;
			for (MenuItem item : items) {
				count += item.getRowCount();
			}
			return count;
		}

		@Override
		public int getItemViewType(int position) {
			MenuItem item = findItemAt(position);
			// Falls back to the base view type when no item sits at the position.
			return item != null ? item.getType() : super.getItemViewType(position);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			bindItem((BaseItemHolder) holder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createItemViewHolder(parent, viewType);
		}

		/**
		 * Rebinds the group row and notifies a removal only when the renderer had a visible row.
		 * The rows after it are renumbered before the notification.
		 */
		void removeSpeaker(Renderer item) {
			MenuItem menu = itemsByType.get(MainMenu.SPEAKER);
			if (menu != null && menu instanceof GroupItem) {
				notifyItemChanged(menu.getPosition());
				int position = ((GroupItem) menu).removeDevice(item);
				if (position != -1) {
					updateItemPositions();
					notifyItemRemoved(position);
				}
			}
		}

		void setSelectedType(MainMenu type) {
			this.selectedType = type;
		}

		void removeLibrary(Server2 item) {
			MenuItem menu = itemsByType.get(MainMenu.LIBRARY);
			if (menu != null && menu instanceof GroupItem) {
				notifyItemChanged(menu.getPosition());
				int position = ((GroupItem) menu).removeDevice(item);
				if (position != -1) {
					updateItemPositions();
					notifyItemRemoved(position);
				}
			}
		}

		/**
		 * Changing the selection can swap the visible child of a collapsed group, so the whole
		 * list is rebound instead of a single row.
		 */
		void updateSpeaker(Renderer item) {
			MenuItem menu = itemsByType.get(MainMenu.SPEAKER);
			if (menu != null && menu instanceof GroupItem) {
				if (((GroupItem) menu).selectDevice(item)) {
					updateItemPositions();
					notifyDataSetChanged();
				}
			}
		}

		void updateLibrary(Server2 item) {
			MenuItem menu = itemsByType.get(MainMenu.LIBRARY);
			if (menu != null && menu instanceof GroupItem) {
				if (((GroupItem) menu).selectDevice(item)) {
					updateItemPositions();
					notifyDataSetChanged();
				}
			}
		}

		void addLibrary(Server2 item) {
			MenuItem menu = itemsByType.get(MainMenu.LIBRARY);
			if (menu != null && menu instanceof GroupItem) {
				notifyItemChanged(menu.getPosition());
				int position = ((GroupItem) menu).addDevice(item);
				if (position != -1) {
					updateItemPositions();
					notifyItemInserted(position);
				}
			}
		}

		/**
		 * Replaces both groups' devices and selections together and rebinds everything, bringing
		 * the adapter up to the controller's current state.
		 */
		void setSourceData(List<Server2> servers, Server2 selectedServer, List<Renderer> renderers,
						Renderer selectedRenderer) {
			MenuItem menu = itemsByType.get(MainMenu.LIBRARY);
			if (menu != null && menu instanceof GroupItem) {
				((GroupItem) menu).setDevices(servers, selectedServer);
			}
			menu = itemsByType.get(MainMenu.SPEAKER);
			if (menu != null && menu instanceof GroupItem) {
				((GroupItem) menu).setDevices(renderers, selectedRenderer);
			}
			updateItemPositions();
			notifyDataSetChanged();
		}
	}

	/**
	 * Cancels the pending spinner timeout and stops the spinner, then stops receiving controller
	 * events until onResume registers again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LogUtil.info(tag, "===== onPause MenuFragment");
		refreshHandler.removeCallbacksAndMessages(null);
		endRefresh();
		unregisterListeners();
	}

	@Override
	public void onStop() {
		super.onStop();
		LogUtil.info(tag, "===== onStop MenuFragment");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.info(tag, "===== onDestroy MenuFragment");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtil.info(tag, "===== onStart MenuFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtil.info(tag, "===== onResume MenuFragment");
		// Loads the controller's current lists and selections before registering, so the adapter
		// starts from the present state rather than waiting for the next event.
		if (adapter != null) {
			ServiceController serviceCtr = AkConnectManager.getInstance();
			adapter.setSourceData(serviceCtr.getLists(), serviceCtr.getSelectedList(), serviceCtr.getItems(),
							serviceCtr.getCurrentItem());
			adapter.setSelectedType(serviceCtr.getCurrentMenu());
		}
		registerListeners();
	}

	/**
	 * Paired with unregisterListeners in onPause.
	 */
	private void registerListeners() {
		ServiceController serviceCtr = AkConnectManager.getInstance();
		serviceCtr.addListObserver(this);
		serviceCtr.addItemObserver(this);
		serviceCtr.addListListener(this);
		serviceCtr.addItemListener(this);
		serviceCtr.addDeviceListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.info(tag, "===== onCreateView MenuFragment");
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	private void unregisterListeners() {
		ServiceController serviceCtr = AkConnectManager.getInstance();
		serviceCtr.removeListObserver(this);
		serviceCtr.removeItemObserver(this);
		serviceCtr.removeListListener(this);
		serviceCtr.removeItemListener(this);
		serviceCtr.removeDeviceListener(this);
	}

	/**
	 * Returns false if a refresh is already running. Otherwise it starts an endless one-second
	 * rotation about the button's centre (unless an animation is already attached) and disables
	 * the button. It also queues message 0, so RefreshHandler ends the refresh ten seconds later,
	 * after dropping any earlier timeout message.
	 */
	private boolean beginRefresh() {
		boolean success;
		if (success = !refreshing) {
			if (refreshButton != null) {
				if (refreshButton.getAnimation() == null) {
					RotateAnimation anim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
									Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setInterpolator(new LinearInterpolator());
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(1000);
					refreshButton.startAnimation(anim);
					refreshButton.setEnabled(false);
				}
				refreshHandler.removeMessages(0);
				refreshHandler.sendEmptyMessageDelayed(0, refreshIntervalMs);
			}
			refreshing = true;
		}
		return success;
	}

	/**
	 * Clearing the animation stops the spin. onPause also calls this whether or not a refresh is
	 * running.
	 */
	private void endRefresh() {
		if (refreshButton != null) {
			refreshButton.setAnimation(null);
			refreshButton.setEnabled(true);
		}
		refreshing = false;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.info(tag, "===== onViewCreated MenuFragment");
		refreshButton = (ImageButton) view.findViewById(R.id.menu_refresh_button);
		recyclerView = (RecyclerView) view.findViewById(R.id.menu_recycler_view);
		versionView = (TextView) view.findViewById(R.id.menu_version_view);
		// The handler runs on the main looper, so endRefresh touches the views on the UI thread.
		refreshHandler = new RefreshHandler(Looper.getMainLooper());
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.info(tag, "===== onActivityCreated MenuFragment");
		FragmentActivity activity = getActivity();
		if (activity instanceof MenuListener)
			listener = (MenuListener) activity;
		if (recyclerView != null) {
			// The adapter is created only once, so it outlives view recreation and keeps its
			// expansion state; it is reattached to each new RecyclerView.
			if (adapter == null)
				adapter = new MenuAdapter(getContext());
			adapter.setListener(this);
			recyclerView.setAdapter(adapter);
			recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
			// A zero change duration makes notifyItemChanged rebind a row without the default
			// cross-fade.
			recyclerView.getItemAnimator().setChangeDuration(0);
		}
		if (refreshButton != null) {
			refreshButton.setOnClickListener(this);
		}
		if (versionView != null) {
			String name = AppUtil.getAppVersionName(getContext());
			// With logging enabled, the version code is appended in parentheses after the version
			// name.
			String version = LogUtil.isEnabled() ?
							(name + String.format(Locale.US, " (%d)", AppUtil.getAppVersionCode(getContext()))) :
							name;
			versionView.setText(String.format(Locale.US, "%s %s", getString(R.string.app_name), version));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.info(tag, "===== onDestroyView MenuFragment");
	}

	@Override
	public boolean onItemLongClick(int position, View childView, ClickableAdapter.ClickableViewHolder holder) {
		// Long clicks are not consumed.
		return false;
	}

	@SuppressWarnings("ConstantConditions")
	private void dispatchEntryItem(MenuAdapter.EntryItem item) {
		if (item != null && item.getMenuType() != null) {
			MainMenu type = item.getMenuType();
			if (listener != null)
				listener.onTypeSelected(type);
		}
	}

	/** Toggles a group between expanded and collapsed and notifies the adapter of the changed rows. */
	private void updateGroupItems(MenuAdapter.GroupItem item) {
		if (item != null) {
			if (item.isExpanded()) {
				// When collapsing, the ranges are notified in order, and each start already
				// accounts for the removals notified before it.
				Range[] ranges = item.collectRemovedRanges();
				if (ranges.length > 0) {
					adapter.updateItemPositions();
					for (Range range : ranges) {
						adapter.notifyItemRangeRemoved(range.getStart(), range.getLength());
					}
				}
			} else {
				// A collapsed group shows only its selected device, so this is where the existing
				// child row sits now, or -1 when nothing is selected.
				int srcPosition = item.getSelectedDevice() != null ? item.getSelectedDevice().getPosition() : -1;
				Range range = item.buildChildRange();
				if (range != null && range.getLength() > 1) {
					adapter.updateItemPositions();
					int destPosition = item.getSelectedDevice() != null ? item.getSelectedDevice().getPosition() : -1;
					// When the selected row moves, rows are inserted around its new position
					// instead of at its old one. Example: a group at 2, collapsed with B shown at
					// 3; expanding A, B and C puts B at 4, so one row is inserted at 3 and the
					// remainder after 4.
					if (srcPosition != -1 && srcPosition != destPosition) {
						if (destPosition == -1) {
							adapter.notifyItemRemoved(srcPosition);
							adapter.notifyItemRangeInserted(range.getStart(), range.getLength());
						} else {
							adapter.notifyItemRangeInserted(range.getStart(), destPosition - range.getStart());
							if (destPosition < range.getEnd())
								adapter.notifyItemRangeInserted(destPosition + 1, range.getEnd() - destPosition);
						}
					} else {
						// Otherwise the existing row keeps its place. Example: a group at 2 with A
						// selected at 3 expands to 3, 4 and 5, so two rows are inserted from 4.
						// Without a selection, the whole range is inserted.
						int start = srcPosition == -1 ? range.getStart() : (range.getStart() + 1);
						int length = srcPosition == -1 ? range.getLength() : (range.getLength() - 1);
						adapter.notifyItemRangeInserted(start, length);
					}
				}
			}
			// Rebinds the group row so its arrow reflects the new state.
			adapter.notifyItemChanged(item.getPosition());
		}
	}

	@SuppressWarnings("ConstantConditions")
	private void dispatchDeviceItem(MenuAdapter.DeviceItem item) {
		// Routes by the group type stored on the item, so the cast matches the group the device
		// was listed under.
		if (item != null && item.getDevice() != null) {
			MainMenu type = item.getGroupType();
			if (type == MainMenu.LIBRARY) {
				if (listener != null)
					listener.onLibrarySelected((Server2) item.getDevice());
			} else if (type == MainMenu.SPEAKER) {
				if (listener != null)
					listener.onSpeakerSelected((Renderer) item.getDevice());
			}
		}
	}

	@Override
	public void onItemClick(int position, View view, ClickableAdapter.ClickableViewHolder holder) {
		MenuAdapter.MenuItem clickedItem = ((MenuAdapter.BaseItemHolder) holder).getItem();
		// Disabled holders, which are groups with one device or none, are ignored.
		if (clickedItem != null && holder.isEnabled()) {
			switch (clickedItem.getType()) {
				case MenuAdapter.ENTRY_ITEM:
					if (clickedItem instanceof MenuAdapter.EntryItem)
						dispatchEntryItem((MenuAdapter.EntryItem) clickedItem);
					break;
				case MenuAdapter.GROUP_ITEM:
					if (clickedItem instanceof MenuAdapter.GroupItem)
						updateGroupItems((MenuAdapter.GroupItem) clickedItem);
					break;
				case MenuAdapter.DEVICE_ITEM:
					if (clickedItem instanceof MenuAdapter.DeviceItem)
						dispatchDeviceItem((MenuAdapter.DeviceItem) clickedItem);
					break;
				case MenuAdapter.DIVIDER_ITEM:
				default:
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.menu_refresh_button:
				refreshDevices();
				break;
			default:
				break;
		}
	}

	@Override
	public void onChildClick(int position, View view, View childView, ClickableAdapter.ClickableViewHolder holder) {

	}

	/**
	 * Runs on the UI thread because it touches the button. reset is called only when beginRefresh
	 * starts a new refresh, so taps during a running refresh do nothing.
	 */
	public void refreshDevices() {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (beginRefresh())
						AkConnectManager.getInstance().reset();
				}
			});
		}
	}

	@Override
	public void onItemAdded(final Renderer renderer) {
		// Each controller callback runs its adapter change on the UI thread, and drops the event
		// when the fragment has no activity. This one selects the renderer through updateSpeaker.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						adapter.updateSpeaker(renderer);
				}
			});
		}
	}

	@Override
	public void onItemRemoved(final Renderer renderer) {
		// Removes the renderer's row if it is visible, and drops it from the speaker group.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						adapter.removeSpeaker(renderer);
				}
			});
		}
	}

	@Override
	public void onListAdded(final Server2 server) {
		// Selects the server in the library group through updateLibrary.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						adapter.updateLibrary(server);
				}
			});
		}
	}

	@Override
	public void onListRemoved(final Server2 server) {
		// Removes the server's row if it is visible, and drops it from the library group.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						adapter.removeLibrary(server);
				}
			});
		}
	}

	@Override
	public void onItemUpdated(final Renderer renderer) {
		// Adds the renderer through addSpeaker, which ignores renderers that are already known.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						adapter.addSpeaker(renderer);
				}
			});
		}
	}

	@Override
	public void onListUpdated(final Server2 server) {
		// Adds the server through addLibrary, which ignores servers that are already known.
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (adapter != null)
						adapter.addLibrary(server);
				}
			});
		}
	}

	@Override
	public void onMenuChanged(MainMenu state) {
		// Runs on the calling thread and assumes the adapter exists; every row is rebound so the
		// entry highlight follows the new menu.
		adapter.setSelectedType(state);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Message code 0 is the refresh timeout queued by beginRefresh; other codes are ignored.
	 */
	private class RefreshHandler extends Handler {
		RefreshHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					endRefresh();
					break;
				default:
					break;
			}
		}
	}
}
