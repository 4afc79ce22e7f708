/*
 * A Preference row holding a button whose text and click listener are kept by the preference
 * rather than the view. setText stores the text and updates the bound button if there is one.
 * onBindViewHolder looks up widget_button in each bound row, pushes the stored text into it and
 * routes its clicks to onClick, which forwards to the OnButtonClickListener along with this
 * preference. The text survives instance-state save and restore through a nested saved state.
 */
package com.pribenix.akconnect.ui.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.pribenix.akconnect.R;

/**
 * Preference with text button.
 */
public class TextButtonPreference extends Preference implements View.OnClickListener {
    /**
     * Kept separately from the button so that text set before binding appears on the first bind.
     */
    private String text = null;
    /**
     * Button from the latest bind. It is null before binding or when the row layout has no
     * widget_button.
     */
    private Button button = null;

    private OnButtonClickListener clickListener = null;

    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is set.
        if (clickListener != null) {
            clickListener.onButtonClicked(this);
        }
    }

    public interface OnButtonClickListener {
        void onButtonClicked(Preference preference);
    }

    public TextButtonPreference(Context context) {
        super(context, null);
    }

    public TextButtonPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the button click listener.
     *
     * @param listener button click listener
     */
    public void setClickListener(OnButtonClickListener listener) {
        clickListener = listener;
    }

    public void setText(String text) {
        this.text = text;
        // Before binding only the field changes, and the next bind applies it.
        if (button != null) {
            button.setText(text);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The row itself is always given a transparent background on each bind.
        holder.itemView.setBackgroundResource(android.R.color.transparent);

        // Set button's text
        button = (Button)holder.itemView.findViewById(R.id.widget_button);
        if (button != null) {
            button.setText(text);
            button.setOnClickListener(this);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null or foreign state goes straight to the parent. This class's own state is unwrapped
        // so the parent receives its nested state back.
        if (state == null || !(state instanceof TextButtonSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            TextButtonSavedState ss = (TextButtonSavedState) state;
            // Restoring goes through setText, so an already bound button shows the restored text
            // too.
            setText(ss.getText());
            super.onRestoreInstanceState(ss.getSuperState());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new TextButtonSavedState(super.onSaveInstanceState(), text);
    }

    private static class TextButtonSavedState extends BaseSavedState {
        private String text = null;

        private TextButtonSavedState(Parcel source) {
            super(source);
            // Reads in the same order writeToParcel writes: parent state first, then the text
            // string, which may be null.
            text = source.readString();
        }

        TextButtonSavedState(Parcelable superState, String text) {
            super(superState);
            this.text = text;
        }

        String getText() {
            return text;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<TextButtonSavedState> CREATOR = new Parcelable.Creator<TextButtonSavedState>() {
            @Override
            public TextButtonSavedState createFromParcel(Parcel in) {
                return new TextButtonSavedState(in);
            }

            @Override
            public TextButtonSavedState[] newArray(int size) {
                return new TextButtonSavedState[size];
            }
        };
    }
}
