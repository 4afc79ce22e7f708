/*
 * Holds an optional SelectionListener and forwards a chosen BaseDevice to it. notifySelected has
 * package access, so only code in this package can report a selection.
 */
package com.pribenix.akconnect.ui.dialog;

import com.pribenix.akconnect.model.device.BaseDevice;

/**
 * A custom dialog that shows selectable items.
 *
 */
public class SelectionDialog extends BaseDialogFragment {

    private SelectionListener listener = null;

    /**
     * With no listener set, the selection is dropped.
     */
    void notifySelected(final BaseDevice selected) {
        if (listener != null)
            listener.onSelected(selected);
    }

    public void setListener(final SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onSelected(BaseDevice item);
    }

}
