/*
 * A Preference whose row background can be switched between the settings item drawable and
 * transparent. The choice survives rebinding and instance-state save and restore. The flag lives
 * in backgroundEnabled. onBindViewHolder caches the bound row and reapplies the flag on each bind,
 * so setBackgroundEnabled takes effect at once when a row exists. The flag is saved in a
 * BaseSavedState subclass that wraps the parent's state.
 */
package com.pribenix.akconnect.ui.settings;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.pribenix.akconnect.R;

/**
 * Default preference item. Adds extra features.
 * <ul>
 *    <li>setBackgroundEnabled</li>
 * </ul>
 */
public class DefaultPreference extends Preference {
    /**
     * Defaults to true, so rows show the settings background until told otherwise.
     */
    private boolean backgroundEnabled = true;
    /**
     * Last bound row view. It is null until the first bind, and until then setBackgroundEnabled
     * only stores the flag.
     */
    private View rootView = null;

    public DefaultPreference(Context context) {
        this(context, null);
    }

    public DefaultPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DefaultPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the background visibility of this preference
     *
     * @param enabled flag to set
     */
    public void setBackgroundEnabled(boolean enabled) {
        backgroundEnabled = enabled;

        // Before any bind only the flag is kept; onBindViewHolder applies it later.
        if (rootView != null) {
            int bgId = backgroundEnabled? R.drawable.settings_item_bg : android.R.color.transparent;
            rootView.setBackgroundResource(bgId);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Rows can be recycled, so the newest item view replaces the cached one and the background
        // is reapplied on every bind.
        rootView = holder.itemView;

        setBackgroundEnabled(backgroundEnabled);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Null or foreign state goes straight to the parent. This class's own state is unwrapped
        // so the parent receives its nested state back.
        if (state == null || !(state instanceof DefaultSavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            DefaultSavedState ss = (DefaultSavedState) state;
            setBackgroundEnabled(ss.getEnabled());
            super.onRestoreInstanceState(ss.getSuperState());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        return new DefaultSavedState(super.onSaveInstanceState(),
                backgroundEnabled);
    }

    private static class DefaultSavedState extends BaseSavedState {
        private boolean enabled = true;

        public DefaultSavedState(Parcel source) {
            super(source);
            // Reads in the same order writeToParcel writes: parent fields first, then one byte
            // where nonzero means true.
            enabled = source.readByte() != 0;
        }

        DefaultSavedState(Parcelable superState, boolean enabled) {
            super(superState);
            this.enabled = enabled;
        }

        boolean getEnabled() {
            return enabled;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte)(enabled ? 1 : 0));
        }

        @SuppressWarnings("unused")
        public static final Parcelable.Creator<DefaultSavedState> CREATOR = new Parcelable.Creator<DefaultSavedState>() {
            @Override
            public DefaultSavedState createFromParcel(Parcel in) {
                return new DefaultSavedState(in);
            }

            @Override
            public DefaultSavedState[] newArray(int size) {
                return new DefaultSavedState[size];
            }
        };
    }
}
