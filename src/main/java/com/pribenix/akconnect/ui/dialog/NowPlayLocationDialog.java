/*
 * Lets the user pick one Placement and toggle a do-not-show option, then writes both to
 * AppPreferences when OK is pressed. The adapter lists every Placement constant in declaration
 * order and holds the current selection. A row tap updates that selection and rebinds the list. On
 * creation, the selection and the toggle come from saved state when present, or otherwise from the
 * preferences. OK and cancel both go through handleButton, where an optional ButtonListener can
 * keep the dialog open.
 */
package com.pribenix.akconnect.ui.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.AppPreferences;
import com.pribenix.akconnect.model.Placement;
import com.pribenix.akconnect.ui.fragment.ClickableAdapter;

/**
 * A custom dialog that lets the user choose where songs are placed in the now playing list.
 *
 */
public class NowPlayLocationDialog extends BaseDialogFragment implements View.OnClickListener, ClickableAdapter.ItemClickListener {

    private class LocationViewHolder extends ClickableAdapter.ClickableViewHolder {

        private TextView titleView = null;
        private ImageView iconView = null;

        LocationViewHolder(final View itemView, final ClickableAdapter.ItemClickListener listener) {
            super(itemView, listener);
            titleView = itemView.findViewById(R.id.title_view);
            iconView = itemView.findViewById(R.id.icon_view);
        }

        void setTitle(final String title) {
            if (titleView != null)
                titleView.setText(title);
        }

        /**
         * The selected row shows a bold title and a visible icon. INVISIBLE keeps the icon's space
         * so titles stay aligned.
         */
        @Override
        public void setActivated(boolean activated) {
            super.setActivated(activated);
            if (titleView != null)
                titleView.setTypeface(null, activated ? Typeface.BOLD : Typeface.NORMAL);
            if (iconView != null)
                iconView.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
        }

    }

    /**
     * Position n shows Placement.values()[n], so the list order follows the enum's declaration
     * order.
     */
    private class LocationAdapter extends ClickableAdapter {

        private Placement selectedLocation = null;
        private ItemClickListener itemListener = null;

        LocationAdapter(final Placement selectedLocation, final ItemClickListener itemListener) {
            this.selectedLocation = selectedLocation;
            this.itemListener = itemListener;
        }

        Placement getSelectedLocation() {
            return selectedLocation;
        }

        /**
         * Each holder gets the dialog as its click listener, so row taps reach onItemClick.
         */
        public LocationViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View itemView = inflater.inflate(R.layout.nowplay_location_item_view, parent, false);
            return new LocationViewHolder(itemView, itemListener);
        }

        void setSelectedLocation(final Placement location) {
            selectedLocation = location;
        }

        /**
         * TOP, BOTTOM and CURRENT_SONG get localized labels, and any other constant shows its enum
         * name. setData stores the placement so onItemClick can read it back from the holder.
         */
        public void bindLocation(LocationViewHolder viewHolder, int position) {
            Placement[] placements = Placement.values();
            if (position < 0 || position >= placements.length)
                return;
            Placement placement = placements[position];
            String labelText = null;
            switch (placement) {
                case TOP:       labelText = getString(R.string.settings_nowplay_add_to_top); break;
                case BOTTOM:    labelText = getString(R.string.settings_nowplay_add_to_bottom); break;
                case CURRENT_SONG:  labelText = getString(R.string.settings_nowplay_add_to_current); break;
                default:    labelText = placement.name(); break;
            }
            viewHolder.setTitle(labelText);
            // With a null selection no row is activated.
            viewHolder.setActivated(placement == selectedLocation);
            viewHolder.setData(placement);
        }

        @Override
        public int getItemCount() {
            // The row count is the number of Placement constants.
            return Placement.values().length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindLocation((LocationViewHolder) viewHolder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

    }

    private final String locationKey = "CurrentNowplayLocation";
    private final String doNotShowKey = "DoNotShowAgain";

    private TextView doNotShowView = null;
    private LocationAdapter adapter = null;
    private ButtonListener listener = null;

    /**
     * The view's selected state serves as the checkbox value.
     */
    private void toggleDoNotShow() {
        if (doNotShowView != null)
            doNotShowView.setSelected(!doNotShowView.isSelected());
    }

    @Override
    protected int getDialogWidth() {
        return getResources().getDimensionPixelSize(R.dimen.nowplay_location_popup_width);
    }

    @Override
    protected int getDialogHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Only the positive button writes preferences. Cancel goes straight to the listener-or-dismiss
     * step.
     */
    private void handleButton(final ButtonType type) {
        if (type == ButtonType.POSITIVE_BUTTON) {
            if (adapter != null) {
                Placement location = adapter.getSelectedLocation();
                if (location != null)
                    AppPreferences.setNowPlayLocation(getContext(), location.getValue());
            }
            if (doNotShowView != null) {
                // A selected view means do not show. onViewCreated reads the preference back
                // through isNowPlayLocationPopupShown and negates it, so the value is stored
                // negated: a selected view stores false.
                boolean doNotShow = !doNotShowView.isSelected();
                AppPreferences.setNowPlayLocationPopup(getContext(), doNotShow);
            }
        }
        // A listener returning true keeps the dialog open. With no listener, or a false return,
        // the dialog is dismissed.
        if (listener == null || !listener.onButtonClicked(type))
            dismiss();
    }

    @Override
    public boolean onItemLongClick(int position, View itemView, ClickableAdapter.ClickableViewHolder viewHolder) {
        return false;
    }

    /**
     * Selecting the row that is already selected skips the rebind. Otherwise every row is rebound,
     * so the old row loses its bold title and icon.
     */
    @Override
    public void onItemClick(int position, View itemView, ClickableAdapter.ClickableViewHolder viewHolder) {
        Object data = viewHolder.getData();
        if (adapter != null && data instanceof Placement) {
            Placement location = (Placement) data;
            if (adapter.getSelectedLocation() != location) {
                adapter.setSelectedLocation(location);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onChildClick(int position, View itemView, View childView, ClickableAdapter.ClickableViewHolder viewHolder) {
        // NOP
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                handleButton(ButtonType.NEGATIVE_BUTTON);
                break;
            case R.id.do_not_show_view:
                toggleDoNotShow();
                break;
            case R.id.ok_button:
                handleButton(ButtonType.POSITIVE_BUTTON);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_nowplay_location_dialog, container, false);
    }

    /**
     * Stores the selection as its int value, and stores the toggle as the raw selected state, not
     * negated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            Placement location = adapter.getSelectedLocation();
            if (location != null)
                outState.putInt(locationKey, location.getValue());
        }
        if (doNotShowView != null)
            outState.putBoolean(doNotShowKey, doNotShowView.isSelected());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // restore current location if possible
        Placement location = (savedInstanceState != null ? Placement.fromValue(savedInstanceState.getInt(locationKey, -1)) : null);
        // Falls back to the preference when there is no saved state or fromValue gives null for
        // the stored int, including the -1 default. Both may still yield null, which leaves no row
        // selected.
        if (location == null)
            location = Placement.fromValue(AppPreferences.getNowPlayLocation(getContext()));
        adapter = new LocationAdapter(location, this);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
            // The row count is set by the enum and never changes.
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        doNotShowView = view.findViewById(R.id.do_not_show_view);
        if (doNotShowView != null) {
            // restore do-not-show if possible
            boolean doNotShow = (savedInstanceState != null ?
                savedInstanceState.getBoolean(doNotShowKey, false) :
                !AppPreferences.isNowPlayLocationPopupShown(getContext()));
            // Saved state holds the raw selected state, while the preference path negates
            // isNowPlayLocationPopupShown, matching how handleButton stores it.
            doNotShowView.setSelected(doNotShow);
            doNotShowView.setOnClickListener(this);
        }
        Button okButton = view.findViewById(R.id.ok_button);
        if (okButton != null)
            okButton.setOnClickListener(this);
        Button cancelButton = view.findViewById(R.id.cancel_button);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this);
    }

    /**
     * Return true to keep the dialog open after a button press.
     */
    public interface ButtonListener {
        boolean onButtonClicked(ButtonType button);
    }

    /**
     * The listener is not kept in saved state, so after recreation it stays null until set again.
     */
    public void setListener(final ButtonListener listener) {
        this.listener = listener;
    }

}
