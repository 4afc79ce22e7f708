/*
 * A shuffle toggle on CyclingImageButton, keyed by Boolean.FALSE for off and Boolean.TRUE for on.
 * Each key has its own drawable and content description.
 */
package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.ui.widget.CyclingImageButton;

public class PlayerShuffleButton extends CyclingImageButton {

    public PlayerShuffleButton(Context context) {
        this(context, null);
    }

    public PlayerShuffleButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerShuffleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.addState(Boolean.FALSE, ContextCompat.getDrawable(context, R.drawable.player_shuffle_off_button_bg),
                this.getResources().getString(R.string.player_desc_shuffle_off));
        this.addState(Boolean.TRUE, ContextCompat.getDrawable(context, R.drawable.player_shuffle_on_button_bg),
                this.getResources().getString(R.string.player_desc_shuffle_on));
    }


    public boolean getShuffle() {
        Boolean suffle = (Boolean) this.getCurrentKey();
        // A null current key reads as off.
        return suffle != null ? suffle : false;
    }

    public void setShuffle(boolean suffle) {
        // Autoboxing goes through Boolean.valueOf, which yields the same FALSE or TRUE instances
        // registered in the constructor.
        this.setCurrentKey(suffle);
    }

}
