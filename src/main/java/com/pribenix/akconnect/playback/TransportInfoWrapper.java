/*
 * Turns a renderer's transport info into the app's playback info. The UPnP transport state is
 * mapped to a PlayState and the transport status to an ErrorCode. The TransportInfo constructor
 * only unpacks the state and status and passes them to the two-argument constructor.
 */
package com.pribenix.akconnect.playback;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.error.ErrorCode;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;

import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.TransportStatus;

public class TransportInfoWrapper extends PlaybackInfo {
    public TransportInfoWrapper(@NonNull TransportInfo transportInfo) {
        this(transportInfo.getCurrentTransportState(), transportInfo.getCurrentTransportStatus());
    }

    public TransportInfoWrapper(@NonNull TransportState state, @NonNull TransportStatus status) {
        setState(convertState(state));
        setStatus(convertStatus(status));
    }

    /**
     * Returns null for a null state. The four states the app models map one to one.
     */
    private static PlayState convertState(TransportState state) {
        PlayState playState = null;
        if (state != null) {
            switch (state) {
                case STOPPED:
                    playState = PlayState.STOPPED;
                    break;
                case PLAYING:
                    playState = PlayState.PLAYING;
                    break;
                case TRANSITIONING:
                    playState = PlayState.TRANSITIONING;
                    break;
                case PAUSED_PLAYBACK:
                    playState = PlayState.PAUSED_PLAYBACK;
                    break;
                // Recording, custom and no-media states, and any other value reaching the default,
                // all become NO_MEDIA_PRESENT, so a recording state never reaches the app.
                case PAUSED_RECORDING:
                case RECORDING:
                case CUSTOM:
                case NO_MEDIA_PRESENT:
                default:
                    playState = PlayState.NO_MEDIA_PRESENT;
                    break;
            }
        }
        return playState;
    }

    /**
     * Only ERROR_OCCURRED is reported as an error. OK, CUSTOM and any other status become OK, and
     * a null status gives null.
     */
    private ErrorCode convertStatus(TransportStatus status) {
        ErrorCode errorCode = null;
        if (status != null) {
            switch (status) {
                case ERROR_OCCURRED:
                    errorCode = ErrorCode.ERROR_OCCURRED;
                    break;
                case OK:
                case CUSTOM:
                default:
                    errorCode = ErrorCode.OK;
                    break;
            }
        }
        return errorCode;
    }
}
