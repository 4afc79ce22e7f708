package com.pribenix.akconnect.ui.fragment;

/**
 * Edit toolbar callbacks, split into calls that take the toolbar's item flags and calls that act
 * on the saved state.
 */
public interface ContentActionListener {
    void onSavedEnabled();
    void onEditModeStarted(int items);
    void onEditItemsEnabled(int items);
    void onEditItemsDisabled(int items);
    void onEditModeFinished();
    void onSavedDisabled();
}
