package com.pribenix.akconnect.ui.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

import com.pribenix.akconnect.R;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.ui.widget.CyclingImageButton;

/**
 * 플레이 또는 일시정지 동작 버튼을 재생 상태에 따라 동작을 변경하고 모양을 변경하여 표현하는 기능을 제공하는 클래스
 */
public class PlayerPlayButton extends CyclingImageButton {

    public PlayerPlayButton(Context context) {
        this(context, null);
    }

    public PlayerPlayButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);


        // Each key comes with its own image and accessibility description. getCurrentType depends
        // on every key being a PlayButtonType.
        this.addState(PlayButtonType.PLAY, ContextCompat.getDrawable(context, R.drawable.player_play_button_bg),
                this.getResources().getString(R.string.player_desc_play));

        this.addState(PlayButtonType.PAUSE, ContextCompat.getDrawable(context, R.drawable.player_pause_button_bg),
                this.getResources().getString(R.string.player_desc_pause));
    }


    /** 플레이 버튼이 동작할 수 있는 상태를 정의한다. */
    public enum PlayButtonType {
        /** 플레이 동작 */
        PLAY,

        /** 일시 정지 동작 */
        PAUSE,
    }


    public PlayButtonType getCurrentType() {
        // The cast holds because the constructor adds only PlayButtonType keys.
        return (PlayButtonType) this.getCurrentKey();
    }

    public void setCurrentType(PlayButtonType type) {
        this.setCurrentKey(type);
    }


    /**
     * 현재의 Transport 정보에 맞춰 Play Button의 동작과 모양을 변경해 준다.
     * @param info 현재의 전송 정보
     */
    public void setTransportInfo(PlaybackInfo info) {
        // The button shows the action a tap would take. A null info or any state other than
        // PLAYING shows PLAY, and only PLAYING shows PAUSE.
        PlayButtonType type = PlayButtonType.PLAY;
        if (info != null) {
            if (info.getState() == PlayState.PLAYING) {
                type = PlayButtonType.PAUSE;
            }
        }
        this.setCurrentType(type);
    }
}
