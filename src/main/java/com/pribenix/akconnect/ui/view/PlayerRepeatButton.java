/*
 * A play-screen button keyed by RepeatMode. The constructor registers a drawable and a content
 * description for NONE, ALL and ONE, in that order. The CyclingImageButton base holds the current
 * key, and the getter and setter read and write it directly.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.RepeatMode;
import com.pribenix.akconnect.ui.widget.CyclingImageButton;

public class PlayerRepeatButton extends CyclingImageButton {

    public PlayerRepeatButton(Context context) {
        this(context, null);
    }

    public PlayerRepeatButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerRepeatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.addState(RepeatMode.NONE, ContextCompat.getDrawable(context, R.drawable.player_repeat_none_button_bg),
                getResources().getString(R.string.player_desc_repeat_none));
        this.addState(RepeatMode.ALL, ContextCompat.getDrawable(context, R.drawable.player_repeat_all_button_bg),
                getResources().getString(R.string.player_desc_repeat_all));
        this.addState(RepeatMode.ONE, ContextCompat.getDrawable(context, R.drawable.player_repeat_one_button_bg),
                getResources().getString(R.string.player_desc_repeat_one));
    }

    /**
     * The cast holds for every key this class registers, since all three are RepeatMode values.
     */
    public RepeatMode getRepeat() {
        return (RepeatMode) this.getCurrentKey();
    }

    /**
     * Passes the mode through unchanged as the current key.
     */
    public void setRepeat(RepeatMode repeat) {
        this.setCurrentKey(repeat);
    }
}
