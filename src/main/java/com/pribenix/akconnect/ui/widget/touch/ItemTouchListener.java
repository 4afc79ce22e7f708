package com.pribenix.akconnect.ui.widget.touch;

/**
 * Receives the moves and dismissals that ItemTouchCallback reports, using adapter positions.
 */
public interface ItemTouchListener {
    /**
     * Called when an item has been dragged far enough to trigger a move.
     *
     * @param fromPosition start position
     * @param toPosition target position
     * @return True if the item was moved to the new adapter position.
     */
    boolean onItemMove(final int fromPosition, final int toPosition);

    /**
     * Called when an item has been swiped.
     *
     * @param position  Adapter position of the item that is being dismissed.
     */
    void onItemDismiss(final int position);
}
