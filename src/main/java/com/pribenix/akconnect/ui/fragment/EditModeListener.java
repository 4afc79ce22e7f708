package com.pribenix.akconnect.ui.fragment;

/**
 * Listener for edit mode enabled/disabled events
 */

public interface EditModeListener {
    /**
     * Container implementations pass the flag on to the child shown in content_list.
     */
    void setEditMode(boolean enable);
}
