/*
 * Bottom-anchored, full-width sheet showing a title and an OptionItemView list. The caller sets
 * title, options and payload before the view is created. Choosing an option passes the option and
 * the payload to the OptionListener, and the dialog dismisses unless the listener returns true.
 * The close button always dismisses.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.view.OptionItemView;

import java.util.List;

/**
 * A custom dialog that shows a list of options to choose.
 *
 */
public class OptionDialog extends BaseDialogFragment implements View.OnClickListener, OptionItemView.OptionItemListener {

    /**
     * These fields are read only in onViewCreated and onItemClick and are not written to saved
     * state.
     */
    protected String title = null;
    protected List<OptionItemView.OptionItem> options = null;
    protected Object payload = null;
    private OptionListener listener = null;

    @Override
    protected int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected int getDialogHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    protected int getDialogGravity() {
        return Gravity.BOTTOM;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.option_close_button:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.DialogNoFrameStyle_OptionDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_option_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView titleView = view.findViewById(R.id.option_title_view);
        if (titleView != null)
            titleView.setText(title);
        ImageButton closeButton = view.findViewById(R.id.option_close_button);
        if (closeButton != null)
            closeButton.setOnClickListener(this);
        // The list is filled only once, here, so changes to options made after the view exists do
        // not show.
        OptionItemView optionView = view.findViewById(R.id.option_item_view);
        if (optionView != null) {
            optionView.setOptionItems(options);
            optionView.setListener(this);
        }
    }

    public void setListener2(final OptionListener listener) {
        this.listener = listener;
    }

    /**
     * With no listener, handled stays false and any selection just closes the dialog.
     */
    @Override
    public void onItemClick(int position, View itemView, OptionItemView.OptionItem optionItem) {
        boolean handled = false;
        if (listener != null)
            handled = listener.onOptionSelected(itemView, optionItem, payload);
        if (!handled)
            dismiss();
    }

    /**
     * Return true to keep the dialog open after handling the option.
     */
    public interface OptionListener {
        boolean onOptionSelected(View itemView, OptionItemView.OptionItem option, Object payload);
    }

}
