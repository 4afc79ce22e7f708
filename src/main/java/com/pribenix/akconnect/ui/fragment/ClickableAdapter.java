/*
 * Base RecyclerView adapter whose view holders turn clicks and long clicks on their rows into
 * ItemClickListener callbacks carrying the adapter position and the holder. It also satisfies
 * ItemTouchListener and ItemTouchViewHolder with no-op defaults, so subclasses override only the
 * drag or swipe hooks they need.
 */
package com.pribenix.akconnect.ui.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pribenix.akconnect.ui.widget.touch.ItemTouchListener;
import com.pribenix.akconnect.ui.widget.touch.ItemTouchViewHolder;

public abstract class ClickableAdapter<VH extends ClickableAdapter.ClickableViewHolder> extends RecyclerView.Adapter<VH>
    implements ItemTouchListener {

    /**
     * Stays null until setListener is called. It is package-private, so only classes in this
     * package can set it.
     */
    protected ItemClickListener listener = null;

    void setListener(ItemClickListener lis) {
        this.listener = lis;
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Do nothing. Application should override this on demand.
        return false;
    }

    @Override
    public void onItemDismiss(int position) {
        // Do nothing. Application should override this on demand.
    }

    public interface ItemClickListener {
        boolean onItemLongClick(int position, View itemView, ClickableViewHolder holder);
        void onItemClick(int position, View itemView, ClickableViewHolder holder);
        void onChildClick(int position, View itemView, View child, ClickableViewHolder holder);
    }

    /**
     * Each holder also carries an arbitrary data object and an enabled flag for its subclasses.
     * Activated and selected states go straight to itemView, where state-list drawables can react
     * to them.
     */
    public static class ClickableViewHolder extends RecyclerView.ViewHolder
                                implements View.OnClickListener, View.OnLongClickListener, ItemTouchViewHolder {

        private final ItemClickListener listener;
        private Object data;
        private boolean enabled = true;

        /**
         * The listener is fixed at construction, so a holder keeps reporting to it even if the
         * adapter's listener field changes later. Only itemView is wired here; child views need
         * this holder set as their click listener by a subclass.
         */
        public ClickableViewHolder(View view, ItemClickListener lis) {
            super(view);
            listener = lis;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        public void setData(Object data) {
            this.data = data;
        }

        public void setActivated(boolean activated) {
            itemView.setActivated(activated);
        }

        public Object getData() {
            return data;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public void setSelected(boolean selected) {
            itemView.setSelected(selected);
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public void onDragStarted() {
            // Empty implementation, children should override if necessary.
        }

        @Override
        public void onSwipeStarted() {
            // Empty implementation, children should override if necessary.
        }

        @Override
        public void onClearState() {
            // Empty implementation, children should override if necessary.
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Clicks on itemView go to onItemClick. Any other view that uses this holder as
                // its listener goes to onChildClick, which receives both the row and the clicked
                // child. The position can be RecyclerView.NO_POSITION (-1) while an adapter update
                // is pending.
                if (v == itemView) {
                    listener.onItemClick(getAdapterPosition(), v, this);
                } else {
                    listener.onChildClick(getAdapterPosition(), itemView, v, this);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // With no listener the method returns false, leaving the long click unconsumed so
            // normal handling continues.
            return listener != null ? listener.onItemLongClick(getAdapterPosition(), itemView, this) : false;
        }
    }
}
