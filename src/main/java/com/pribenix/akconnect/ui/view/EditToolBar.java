/*
 * Shows a row of up to five image buttons, one per action, and reports which one was tapped. Each
 * action is one bit of an int, so which buttons are shown and which are enabled can each be
 * written as a single mask. applyState replaces both masks at once and records them in a
 * ToolBarState. enableItems and disableItems change only the enabled bits, and enableSaved and
 * disableSaved reuse the recorded visible mask. A click is turned back into its bit and passed to
 * the delegate, and getSavedState with restoreState lets a host keep and reapply the masks, for
 * example through a Parcel.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.pribenix.akconnect.R;

public class EditToolBar extends FrameLayout implements View.OnClickListener {
	/**
	 * Each action is a separate bit (1, 2, 4, 8, 16), so actions combine into one mask, e.g. 1 | 4
	 * = 5 selects the now-play and delete buttons; the single bit is also the value the delegate
	 * gets on a click.
	 */
	private static final int ACTION_NOWPLAY = 1;
	private static final int ACTION_ADD_TO_PLAYLIST = 2;
	private static final int ACTION_DELETE = 4;
	private static final int ACTION_ADD_TO_TIDAL_PLAYLIST = 8;
	private static final int ACTION_RENAME = 16;

	private ImageButton nowPlayButton = null;
	private ImageButton addToPlaylistButton = null;
	private ImageButton addToTidalButton = null;
	private ImageButton renameButton = null;
	private ImageButton deleteButton = null;

	/**
	 * Tracks the last masks applied or changed here, and is updated even when a button was not
	 * found in the layout; getSavedState hands out this same instance.
	 */
	private ToolBarState savedState = new ToolBarState();
	
	/**
	 * While null, clicks are dropped in notifyAction.
	 */
	private ToolBarDelegate delegate = null;
	
	public EditToolBar(Context context) {
		this(context, null);
	}

	public EditToolBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EditToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		initViews(context);
	}

	/**
	 * True when any bit of flag is present, e.g. flags 5 with flag 4 gives 5 & 4 = 4, so true;
	 * with flag 2 gives 0, so false.
	 */
	private static boolean isFlagSet(int flags, int flag) {
		return (flags & flag) != 0;
	}
	
	/**
	 * Replaces both masks wholesale: a button whose bit is missing from visibleFlags becomes GONE,
	 * so it also gives up its layout space, and one missing from enabledFlags is disabled. The
	 * state is recorded before the views are touched, so it holds even for buttons absent from the
	 * layout.
	 */
	private void applyState(int visibleFlags, int enabledFlags) {
		savedState.setVisible(visibleFlags);
		savedState.setEnabled(enabledFlags);
		
		if (nowPlayButton != null) {
			if (isFlagSet(visibleFlags, ACTION_NOWPLAY)) {
				nowPlayButton.setVisibility(View.VISIBLE);
			}
			else {
				nowPlayButton.setVisibility(View.GONE);
			}
			nowPlayButton.setEnabled(isFlagSet(enabledFlags, ACTION_NOWPLAY));
		}
		
		if (addToPlaylistButton != null) {
			if (isFlagSet(visibleFlags, ACTION_ADD_TO_PLAYLIST)) {
				addToPlaylistButton.setVisibility(View.VISIBLE);
			}
			else {
				addToPlaylistButton.setVisibility(View.GONE);
			}
			addToPlaylistButton.setEnabled(isFlagSet(enabledFlags, ACTION_ADD_TO_PLAYLIST));
		}
		
		if (addToTidalButton != null) {
			if (isFlagSet(visibleFlags, ACTION_ADD_TO_TIDAL_PLAYLIST)) {
				addToTidalButton.setVisibility(View.VISIBLE);
			}
			else {
				addToTidalButton.setVisibility(View.GONE);
			}
			addToTidalButton.setEnabled(isFlagSet(enabledFlags, ACTION_ADD_TO_TIDAL_PLAYLIST));
		}
		
		if (renameButton != null) {
			if (isFlagSet(visibleFlags, ACTION_RENAME)) {
				renameButton.setVisibility(View.VISIBLE);
			}
			else {
				renameButton.setVisibility(View.GONE);
			}
			renameButton.setEnabled(isFlagSet(enabledFlags, ACTION_RENAME));
		}		
		
		if (deleteButton != null) {
			if (isFlagSet(visibleFlags, ACTION_DELETE)) {
				deleteButton.setVisibility(View.VISIBLE);
			}
			else {
				deleteButton.setVisibility(View.GONE);
			}
			deleteButton.setEnabled(isFlagSet(enabledFlags, ACTION_DELETE));
		}
	}

	private void initViews(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// With attachToRoot true the inflated children are added to this FrameLayout; each button
		// is looked up separately, and one with a missing id stays null and is skipped by every
		// later method.
		View root = inflater.inflate(R.layout.edit_toolbar_layout, this, true);
		if (root != null) {
			nowPlayButton = (ImageButton)root.findViewById(R.id.edit_add_to_nowplay_button);
			if (nowPlayButton != null) {
				nowPlayButton.setOnClickListener(this);
			}

			addToPlaylistButton = (ImageButton)root.findViewById(R.id.edit_add_to_playlist_button);
			if (addToPlaylistButton != null) {
				addToPlaylistButton.setOnClickListener(this);
			}
			
			addToTidalButton = (ImageButton)root.findViewById(R.id.edit_add_to_tidal_playlist_button);
			if (addToTidalButton != null) {
				addToTidalButton.setOnClickListener(this);
			}
			
			renameButton = (ImageButton)root.findViewById(R.id.edit_rename_button);
			if (renameButton != null) {
				renameButton.setOnClickListener(this);
			}
			
			deleteButton = (ImageButton)root.findViewById(R.id.edit_delete_button);
			if (deleteButton != null) {
				deleteButton.setOnClickListener(this);
			}
		}
	}

	private void notifyAction(int action) {
		if (delegate != null) {
			delegate.onAction(action);
		}
	}
	
	/**
	 * Enables every button in the saved visible mask; hidden buttons are left as they are.
	 */
	public void enableSaved() {
		enableItems(savedState.getVisible());
	}
	
	/**
	 * Shows exactly the given buttons but with an enabled mask of 0, so all of them start disabled
	 * until enableItems or enableSaved is called.
	 */
	public void showItems(int visibleFlags) {
		applyState(visibleFlags, 0);
	}
	
	/**
	 * Reapplies both masks from a state such as one returned by getSavedState or read from a
	 * Parcel; a null state changes nothing.
	 */
	public void restoreState(ToolBarState state) {
		if (state != null) {
			applyState(state.getVisible(), state.getEnabled());
		}
	}
	
	/**
	 * Disables every button in the saved visible mask without changing visibility.
	 */
	public void disableSaved() {
		disableItems(savedState.getVisible());
	}
	
	/**
	 * Additive: sets only the given bits and leaves other buttons alone. Visibility is not
	 * touched, so enabling a hidden button records the bit while the button stays GONE; the
	 * isEnabled check only skips redundant calls.
	 */
	public void enableItems(int flags) {
		savedState.enableFlags(flags);
		
		if (nowPlayButton != null) {
			if (isFlagSet(flags, ACTION_NOWPLAY) && nowPlayButton.isEnabled() == false) {
				nowPlayButton.setEnabled(true);
			}
		}
	
		if (addToPlaylistButton != null) {
			if (isFlagSet(flags, ACTION_ADD_TO_PLAYLIST) && addToPlaylistButton.isEnabled() == false) {
				addToPlaylistButton.setEnabled(true);
			}
		}
		
		if (addToTidalButton != null) {
			if (isFlagSet(flags, ACTION_ADD_TO_TIDAL_PLAYLIST) && addToTidalButton.isEnabled() == false) {
				addToTidalButton.setEnabled(true);
			}
		}

		if (renameButton != null) {
			if (isFlagSet(flags, ACTION_RENAME) && renameButton.isEnabled() == false) {
				renameButton.setEnabled(true);
			}
		}
			
		if (deleteButton != null) {
			if (isFlagSet(flags, ACTION_DELETE) && deleteButton.isEnabled() == false) {
				deleteButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Counterpart of enableItems that clears bits, e.g. a saved enabled mask of 7 with
	 * disableItems(2) becomes 7 & ~2 = 5.
	 */
	public void disableItems(int flags) {
		savedState.disableFlags(flags);
		
		if (nowPlayButton != null) {
			if (isFlagSet(flags, ACTION_NOWPLAY) && nowPlayButton.isEnabled()) {
				nowPlayButton.setEnabled(false);
			}
		}
		
		if (addToPlaylistButton != null) {
			if (isFlagSet(flags, ACTION_ADD_TO_PLAYLIST) && addToPlaylistButton.isEnabled()) {
				addToPlaylistButton.setEnabled(false);
			}
		}
		
		if (addToTidalButton != null) {
			if (isFlagSet(flags, ACTION_ADD_TO_TIDAL_PLAYLIST) && addToTidalButton.isEnabled()) {
				addToTidalButton.setEnabled(false);
			}
		}
		
		if (renameButton != null) {
			if (isFlagSet(flags, ACTION_RENAME) && renameButton.isEnabled()) {
				renameButton.setEnabled(false);
			}
		}
		
		if (deleteButton != null) {
			if (isFlagSet(flags, ACTION_DELETE) && deleteButton.isEnabled()) {
				deleteButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * Returns the live object rather than a snapshot, so later calls on the toolbar change what
	 * the caller holds.
	 */
	public ToolBarState getSavedState() {
		return savedState;
	}
	
	@Override
	public void onClick(View v) {
		// Maps the tapped button's id back to its single action bit; any other id produces no
		// callback.
		switch (v.getId()) {
		case R.id.edit_add_to_nowplay_button:
			notifyAction(ACTION_NOWPLAY);
			break;

		case R.id.edit_add_to_playlist_button:
			notifyAction(ACTION_ADD_TO_PLAYLIST);
			break;

		case R.id.edit_add_to_tidal_playlist_button:
			notifyAction(ACTION_ADD_TO_TIDAL_PLAYLIST);
			break;

		case R.id.edit_rename_button:
			notifyAction(ACTION_RENAME);
			break;

		case R.id.edit_delete_button:
			notifyAction(ACTION_DELETE);
			break;
		}
	}
	
	public void setDelegate(ToolBarDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Receives exactly one action bit per click, never a combined mask.
	 */
	public interface ToolBarDelegate {
		void onAction(int action);
	}

	/**
	 * Holds the visible and enabled masks and parcels them as two ints.
	 */
	public static class ToolBarState implements Parcelable {
		public static final Creator<ToolBarState> CREATOR = new Creator<ToolBarState>() {
			@Override
			public ToolBarState createFromParcel(Parcel source) {
				return new ToolBarState(source);
			}

			@Override
			public ToolBarState[] newArray(int size) {
				return new ToolBarState[size];
			}
		};

		private int visibleFlags = 0;
		private int enabledFlags = 0;
		
		ToolBarState() {
		}

		/**
		 * Must read in the same order writeToParcel writes: visible first, then enabled.
		 */
		ToolBarState(Parcel source) {
			this.visibleFlags = source.readInt();
			this.enabledFlags = source.readInt();
		}
		
		int getVisible() {
			return visibleFlags;
		}
		
		void setVisible(int visibleFlags) {
			this.visibleFlags = visibleFlags;
		}
		
		int getEnabled() {
			return enabledFlags;
		}
		
		void setEnabled(int enabledFlags) {
			this.enabledFlags = enabledFlags;
		}
		
		/**
		 * OR adds bits, e.g. 4 | 1 = 5.
		 */
		void enableFlags(int flags) {
			enabledFlags |= flags;
		}
		
		/**
		 * AND with the complement clears only the given bits.
		 */
		void disableFlags(int flags) {
			enabledFlags &= ~flags;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(this.visibleFlags);
			dest.writeInt(this.enabledFlags);
		}
	}
}
