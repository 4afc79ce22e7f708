/*
 * Hooks a view holder gets when dragging or swiping starts and ends.
 */
package com.pribenix.akconnect.ui.widget.touch;

public interface ItemTouchViewHolder {
    void onDragStarted();

    void onSwipeStarted();

    void onClearState();
}
