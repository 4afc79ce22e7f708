/*
 * Mutable snapshot of playback position, duration and total, each null until set. Setters accept a
 * value only when it is non-null, differs from the current one and, for position and duration, is
 * not negative; they return whether the value changed.
 */
package com.pribenix.akconnect.model.error;

import android.support.annotation.Nullable;

public class TimeInfo {

    private Long position = null;
    private Long duration = null;
    private Long total = null;

    public TimeInfo() {
        super();
    }

    /**
     * Copies through the setters, so the same filters apply; rhs must not be null.
     */
    public TimeInfo(final TimeInfo rhs) {
        super();
        setPosition(rhs.getPosition());
        setDuration(rhs.getDuration());
        setTotal(rhs.getTotal());
    }

    public @Nullable
    Long getPosition() {
        return position;
    }

    public boolean setPosition(final Long position) {
        boolean changed = false;
        // E.g. setPosition(-1L) returns false and keeps the old position, while setPosition(0L) on
        // a fresh object returns true.
        if (position != null && position >= 0 && !position.equals(this.position)) {
            this.position = position;
            changed = true;
        }
        return changed;
    }

    public @Nullable
    Long getDuration() {
        return duration;
    }

    public boolean setDuration(final Long duration) {
        boolean changed = false;
        if (duration != null && duration >= 0 && !duration.equals(this.duration)) {
            this.duration = duration;
            changed = true;
        }
        return changed;
    }

    public @Nullable
    Long getTotal() {
        return total;
    }

    public boolean setTotal(final Long total) {
        boolean changed = false;
        // Unlike position and duration, total has no lower bound, so negative values are stored.
        if (total != null && !total.equals(this.total)) {
            this.total = total;
            changed = true;
        }
        return changed;
    }
}
