/*
 * SeekBar that only lets the value be dragged when the touch starts on the thumb. A touch
 * beginning elsewhere is either ignored or, with tap seeking on, turned on release into one left
 * or right arrow key press toward the tap. The value therefore moves by one key step instead of
 * jumping to the touch point. draggingThumb records whether the current gesture started on the
 * thumb and is cleared on ACTION_UP or ACTION_CANCEL.
 */
package com.pribenix.akconnect.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

public class VolumeSeekBar extends SeekBar {

    private boolean tapSeekEnabled = false;
    private boolean draggingThumb = false;

    public VolumeSeekBar(Context context) {
        this(context, null);
    }

    public VolumeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VolumeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Negative direction sends DPAD_LEFT, positive sends DPAD_RIGHT, and zero sends nothing; the
     * SeekBar's own key handling applies the change.
     */
    private void sendArrowKey(int direction) {
        if (direction == 0) return;

        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
            (direction < 0) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
        onKeyDown(event.getKeyCode(), event);
    }

    /**
     * Tests the touch point, truncated to integers, against the thumb drawable's bounds.
     */
    private boolean isOnThumb(MotionEvent event) {
        Drawable thumb = getThumb();
        Rect bounds = thumb.getBounds();
        return bounds.contains((int) event.getX(), (int) event.getY());
    }

    public void setTapSeekEnabled(boolean enabled) {
        tapSeekEnabled = enabled;
    }

    /**
     * Lets callers tell a drag in progress apart from other progress changes.
     */
    public boolean isDraggingThumb() {
        return draggingThumb;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled bars and bars without a thumb keep the default behaviour.
        if (!isEnabled() || getThumb() == null)
            return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isOnThumb(event)) {
                    draggingThumb = true;
                    return super.onTouchEvent(event);
                }
                // Returning true claims the gesture so that the ACTION_UP arrives here. Returning
                // false drops it, and the base class never saw this down event.
                return tapSeekEnabled;

            case MotionEvent.ACTION_UP:
                if (draggingThumb) {
                    draggingThumb = false;
                    return super.onTouchEvent(event);
                }

                if (tapSeekEnabled) {
                    Rect bounds = getThumb().getBounds();
                    int thumbCenterX = (bounds.left + bounds.right) / 2;
                    // Thumb bounds 100 to 140 put the center at 120; a release at 300 gives +180,
                    // which is one step right.
                    int deltaX = ((int) event.getX()) - thumbCenterX;
                    sendArrowKey(deltaX);
                }
                return tapSeekEnabled;

            case MotionEvent.ACTION_MOVE:
                // Moves in a gesture that did not start on the thumb are not passed on, so the
                // value cannot follow the finger.
                if (!draggingThumb)
                    return false;
                break;

            case MotionEvent.ACTION_CANCEL:
                draggingThumb = false;
                break;
        }

        return super.onTouchEvent(event);
    }
}
