/*
 * Lists the three playback repeat modes with integer codes, which PlaybackQueue saves to and reads
 * from AppPreferences. fromValue returns null for an unknown code rather than NONE.
 */
package com.pribenix.akconnect.model;

/**
 * Playback Repeat mode
 */

public enum RepeatMode {
    NONE(0),
    ALL(1),
    ONE(2);

    int value;

    public static RepeatMode fromValue(int value) {
        RepeatMode[] types;
        RepeatMode type;

        type = null;
        types = values();

        for (RepeatMode t : types) {
            if (t.getValue() == value) {
                type = t;
                break;
            }
        }

        return type;
    }

    RepeatMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
