/*
 * Alert dialog in input-box style with add and cancel labels. Unless empty input is allowed,
 * enabled flag 1 starts off and follows whether the trimmed text is non-empty as the user types.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;

import com.pribenix.akconnect.R;

/**
 * A custom dialog that shows an input box.
 *
 */
public class InputDialog extends AlertDialogFragment {

    private boolean allowEmptyTitle = false;

    /**
     * The allow-empty choice travels in the fragment arguments, so it is read back in onCreate
     * after any recreation.
     */
    public static InputDialog newInstance(final String title, final boolean allowEmptyTitle) {
        Bundle args = new Bundle();
        args.putBoolean("ArgAllowEmptyTitle", allowEmptyTitle);
        InputDialog dialog = new InputDialog();
        dialog.setContent(AlertStyle.INPUT_BOX, title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        positiveText = getString(R.string.label_add);
        negativeText = getString(R.string.label_cancel);
        Bundle args = getArguments();
        if (args != null)
            allowEmptyTitle = args.getBoolean("ArgAllowEmptyTitle");
        // Disabled only on first creation. A recreated dialog does not reset the flag here.
        if (savedInstanceState == null && !allowEmptyTitle)
            setEnabledFlag(1, false);
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        if (!allowEmptyTitle) {
            String input = (text != null ? text.toString() : null);
            if (input != null)
                input = input.trim();
            // For example, "   " trims to "" and sets false, while " a " trims to "a" and sets
            // true.
            setEnabledFlag(1, (input != null && !input.isEmpty()));
        }
    }

}
