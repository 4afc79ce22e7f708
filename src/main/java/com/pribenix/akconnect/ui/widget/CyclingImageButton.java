/*
 * Image button that steps through an ordered set of keyed states, each with a background drawable
 * and a content description, advancing one state per click and wrapping to the first after the
 * last. States are registered with addState, and the first one registered becomes current. A click
 * first passes an optional delegate, which can cancel the whole click, then an optional listener,
 * which sees the current and next keys and can stop the advance. The regular OnClickListener still
 * fires afterwards. Key list, state map and current index are guarded by synchronizing on the
 * button.
 */
package com.pribenix.akconnect.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cycling ImageButton
 */
public class CyclingImageButton extends ImageButton {

    /**
     * Keys in cycling order; the current state is an index into this list.
     */
    private final List<Object> keys = new ArrayList<>();
    private final Map<Object, StateEntry> states = new HashMap<>();
    /**
     * Stays -1 until the first state is added; performClick and getCurrentKey use it to tell that
     * no state exists.
     */
    private int currentIndex = -1;

    private ToggleButtonDelegate delegate = null;
    private OnClickToggleButtonListener clickListener = null;

    private class StateEntry {
        private final Drawable drawable;
        private final String description;

        StateEntry(Drawable drawable, String description) {
            this.drawable = drawable;
            this.description = description;
        }

        Drawable getDrawable() {
            return drawable;
        }

        String getDescription() {
            return description;
        }
    }

    public CyclingImageButton(Context context) {
        this(context, null);
    }

    public CyclingImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CyclingImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    /**
     * Calls with a null key or drawable are dropped. Adding a key that is already present removes
     * and re-appends it, so it moves to the end of the cycle and its entry is replaced.
     */
    public void addState(Object key, Drawable drawable, final String description) {
        if (key == null || drawable == null)
            return;

        synchronized (this) {
            if (keys.contains(key))
                keys.remove(key);

            keys.add(key);
            states.put(key, new StateEntry(drawable, description));

            if (currentIndex == -1) {
                currentIndex = keys.indexOf(key);
                setBackground(drawable);
                setContentDescription(description);
            }
        }
    }

    public Object getCurrentKey() {
        synchronized (this) {
            if (currentIndex != -1)
                return keys.get(currentIndex);
        }

        return null;
    }

    @Override
    public boolean performClick() {
        boolean handled = false;

        // A delegate returning false cancels everything, including super.performClick, so no
        // OnClickListener runs and false is returned.
        if (delegate == null || delegate.shouldToggle(this)) {
            if (currentIndex != -1 && keys.size() > 0) {
                // Wraps around: with three keys and currentIndex 2, nextIndex stays 0; with
                // currentIndex 1 it becomes 2.
                int nextIndex = 0;
                if (currentIndex < (keys.size() - 1)) {
                    nextIndex = currentIndex + 1;
                }

                Object currentKey = keys.get(currentIndex);
                Object nextKey = keys.get(nextIndex);

                boolean shouldToggle = true;
                if (clickListener != null) {
                    shouldToggle = clickListener.onClickToggle(this, currentKey, nextKey);
                }

                // If the listener returns false the state is kept, but the click is still passed
                // to super.performClick below.
                if (shouldToggle) {
                    synchronized (this) {
                        currentIndex = nextIndex;
                        StateEntry entry = states.get(keys.get(currentIndex));
                        setBackground(entry.getDrawable());
                        setContentDescription(entry.getDescription());
                    }
                }
            }

            handled = super.performClick();
        }
        return handled;
    }

    /**
     * Moves to the given key without consulting the delegate or the toggle listener; an unknown
     * key or the key already current changes nothing.
     */
    public void setCurrentKey(Object key) {
        synchronized (this) {
            if (keys.contains(key)) {
                int newIndex = keys.indexOf(key);
                if (newIndex != currentIndex) {
                    currentIndex = newIndex;
                    StateEntry entry = states.get(key);
                    setBackground(entry.getDrawable());
                    setContentDescription(entry.getDescription());
                }
            }
        }
    }

    public void setOnClickToggleButtonListener(OnClickToggleButtonListener listener) {
        clickListener = listener;
    }

    public void setToggleButtonDelegate(ToggleButtonDelegate listener) {
        delegate = listener;
    }

    public interface OnClickToggleButtonListener {
        /**
         * Return true to let the button advance to nextKey, false to keep currentKey.
         */
        boolean onClickToggle(CyclingImageButton button, @NonNull Object currentKey, @NonNull Object nextKey);
    }

    public interface ToggleButtonDelegate {
        /**
         * Return false to swallow the click entirely.
         */
        boolean shouldToggle(CyclingImageButton button);
    }
}
