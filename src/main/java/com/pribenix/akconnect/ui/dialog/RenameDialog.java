/*
 * Text-box dialog prefilled with a content object's title. The rename button is enabled only when
 * the trimmed input is non-empty and differs from that title. The object is stored as user data,
 * which isNameChanged reads for the current title.
 */
package com.pribenix.akconnect.ui.dialog;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.media2.ContentObject;

public class RenameDialog extends AlertDialogFragment {
    public static RenameDialog newInstance(@NonNull ContentObject track) {
        String placeHolder = track.getTitle();
        RenameDialog dlg = new RenameDialog();

        dlg.setContent(AlertStyle.INPUT_BOX, placeHolder, placeHolder);
        dlg.setUserData((Parcelable) track);

        return dlg;
    }

    /**
     * Null or empty input never counts as a change. If the user data is not a ContentObject, name
     * stays null and any non-empty input counts as changed.
     */
    private boolean isNameChanged(String value) {
        String name = null;

        if ((value != null) && !value.isEmpty()) {
            if (userData instanceof ContentObject) {
                name = ((ContentObject)userData).getTitle();
            }

            return !value.equals(name);
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.positiveText = this.getString(R.string.label_rename);
        this.negativeText = this.getString(R.string.label_cancel);

        // Only on first creation is the button state computed from the initial text. Prefilled
        // with the title, it starts disabled.
        if (savedInstanceState == null) {
            this.setEnabledFlag(1, this.isNameChanged(this.inputText));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // Trimming means input "Song " against the title "Song" counts as unchanged, so the button
        // stays disabled.
        String value = null;
        if (s != null) {
            value = s.toString();
        }
        if (value != null) {
            value = value.trim();
        }
        this.setEnabledFlag(1, this.isNameChanged(value));
    }
}
