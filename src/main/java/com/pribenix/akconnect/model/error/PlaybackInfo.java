/*
 * Holds a renderer's play state and status code, both null until first set. Setters ignore null
 * and unchanged values and return true only on a real change, so updates can be merged and
 * listeners told only when something differs.
 */
package com.pribenix.akconnect.model.error;

import android.support.annotation.Nullable;

public class PlaybackInfo {

    private PlayState state = null;
    private ErrorCode status = null;

    public PlaybackInfo() {
        super();
    }

    /**
     * Copies through the setters, so a null field in rhs leaves this one null; rhs itself must not
     * be null.
     */
    public PlaybackInfo(final PlaybackInfo rhs) {
        super();
        setState(rhs.getState());
        setStatus(rhs.getStatus());
    }

    public @Nullable PlayState getState() {
        return state;
    }

    public boolean setState(final PlayState state) {
        boolean changed = false;
        if (state != null && !state.equals(this.state)) {
            this.state = state;
            changed = true;
        }
        return changed;
    }

    public boolean setStatus(final ErrorCode status) {
        boolean changed = false;
        if (status != null && !status.equals(this.status)) {
            this.status = status;
            changed = true;
        }
        return changed;
    }

    @Nullable public ErrorCode getStatus() {
        return status;
    }
}
