/*
 * Frameless notice dialog whose back key reports confirmation to the host activity when that
 * activity implements NoticeListener. The volume keys are ignored.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.pribenix.akconnect.R;

/**
 * A custom dialog used for displaying a notice.
 *
 */
public class NoticeDialog extends BaseDialogFragment {

    private NoticeListener listener = null;

    /**
     * Calls the listener only. Nothing here dismisses the dialog.
     */
    @Override
    protected void handleBack() {
        if (listener != null)
            listener.onNoticeConfirmed();
    }

    /**
     * Left empty so the volume keys have no effect while the notice is shown.
     */
    @Override
    protected void handleVolumeDown() {
        // NOP
    }

    @Override
    protected void handleVolumeUp() {
        // NOP
    }

    /**
     * The listener is found only here, so a back press before onActivityCreated, or with a host
     * that does not implement NoticeListener, does nothing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof NoticeListener)
            listener = (NoticeListener) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogNoFrameStyle_NoticeDialog);
    }

    public interface NoticeListener {
        void onNoticeConfirmed();
    }

}
