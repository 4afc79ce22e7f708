/*
 * Copies elapsed time and track duration from a renderer's position info, converting whole seconds
 * to milliseconds; null info leaves both unset.
 */
package com.pribenix.akconnect.playback;

import com.pribenix.akconnect.model.error.TimeInfo;

import org.fourthline.cling.support.model.PositionInfo;

public class PositionInfoWrapper extends TimeInfo {
    public PositionInfoWrapper(PositionInfo positionInfo) {
        if (positionInfo != null) {
            // Each value is read in its own try block, so a failure on the elapsed time still lets
            // the duration be set. For example, 125 seconds becomes 125000.
            try {
                setPosition(positionInfo.getTrackElapsedSeconds() * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                setDuration(positionInfo.getTrackDurationSeconds() * 1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
