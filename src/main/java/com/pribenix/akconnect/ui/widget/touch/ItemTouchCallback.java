/*
 * Connects RecyclerView's ItemTouchHelper to an ItemTouchListener, which receives moves and swipe
 * dismissals, and to view holders implementing ItemTouchViewHolder, which are told when a drag or
 * swipe starts and when the item is reset. Long-press dragging and item-view swiping are off, so
 * gestures start only through the helper's startDrag and startSwipe calls. On API 21 and up, a
 * drag saves the item's elevation in onSelectedChanged, raises it in onChildDraw while the finger
 * is down, and restores it in clearView.
 */
package com.pribenix.akconnect.ui.widget.touch;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchListener listener;
    private final float maxAlpha = 1.0f;

    private final float liftedElevation;
    /**
     * Elevation saved at drag start for clearView to put back; -1 means nothing is saved, and
     * clearView sets it back to -1 after restoring.
     */
    private float savedElevation = -1f; // Flag for disabled

    /**
     * @param listener The touch listener
     * @param liftedItemElevation pass -1 to disable elevation
     */
    public ItemTouchCallback(final ItemTouchListener listener, final float liftedItemElevation) {
        super();
        this.listener = listener;
        this.liftedElevation = liftedItemElevation;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    /**
     * Grid layouts reorder in all four directions and never swipe; other layouts reorder
     * vertically and swipe horizontally, with START and END following the layout direction.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // Drag up, down, left, right; no swipe
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
        } else {
            // Drag up, down; swipe start, end
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
        }
    }

    /**
     * Only items of the same view type may swap; the listener's result tells the helper whether
     * the adapter moved the item.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        final boolean sameType = source.getItemViewType() == target.getItemViewType();
        if (sameType) {
            return listener.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        } else {
            return false;
        }
    }

    /**
     * The direction is ignored, so either swipe dismisses the item at its current adapter
     * position.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Swipe To Dismiss
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    /**
     * Runs when the gesture ends; alpha goes back to 1 because a swipe faded it, and elevation is
     * restored only if a drag saved one.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        viewHolder.itemView.setAlpha(1f);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (savedElevation != -1f) {
                viewHolder.itemView.setElevation(savedElevation);
                savedElevation = -1f;
            }
        }
        if (viewHolder instanceof ItemTouchViewHolder) {
            ((ItemTouchViewHolder) viewHolder).onClearState();
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Opacity falls linearly with horizontal distance: a width of 400 and dX of -100 give
            // 1 - 100/400 = 0.75, and a full-width swipe gives 0. The translation is set here
            // instead of by super, so only X moves.
            final float alpha = 1f - Math.abs(dX) / (float) viewHolder.itemView.getWidth();
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && isCurrentlyActive) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Skipped when the constructor got -1; the elevation is written only when it
                // differs, since this runs on every drag frame.
                if (liftedElevation != -1f && viewHolder.itemView.getElevation() != liftedElevation) {
                    viewHolder.itemView.setElevation(liftedElevation);
                }
            }
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * The elevation is saved before the drag's first frame so that onChildDraw can overwrite it.
     * The idle state on release matches neither branch.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                savedElevation = viewHolder.itemView.getElevation();
            }
            if (viewHolder instanceof ItemTouchViewHolder) {
                final ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onDragStarted();
            }
        } else if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE){
            if (viewHolder instanceof ItemTouchViewHolder) {
                final ItemTouchViewHolder itemViewHolder = (ItemTouchViewHolder) viewHolder;
                itemViewHolder.onSwipeStarted();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }
}
