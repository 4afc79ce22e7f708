/*
 * Fixed-size variant of NoticeDialog showing the permission layout. Its OK button reports to the
 * host activity when that activity implements PermissionListener. Back-key handling and the
 * NoticeListener lookup come from NoticeDialog.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pribenix.akconnect.R;

/**
 * A custom dialog that shows the permission request.
 *
 */
public class PermissionDialog extends NoticeDialog implements View.OnClickListener {

    private PermissionListener listener = null;

    @Override
    protected int getDialogWidth() {
        return getResources().getDimensionPixelSize(R.dimen.permission_dialog_width);
    }

    @Override
    protected int getDialogHeight() {
        return getResources().getDimensionPixelSize(R.dimen.permission_dialog_height);
    }

    /**
     * super first looks up the NoticeListener. The PermissionListener is looked up separately, so
     * a host may implement either, both or neither.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof PermissionListener)
            listener = (PermissionListener) activity;
    }

    /**
     * Only notifies the listener. The dialog does not dismiss itself here.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.permission_ok_button:
                if (listener != null)
                    listener.onPermissionConfirmed();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_permission, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button okButton = view.findViewById(R.id.permission_ok_button);
        if (okButton != null)
            okButton.setOnClickListener(this);
    }

    public interface PermissionListener {
        void onPermissionConfirmed();
    }

}
