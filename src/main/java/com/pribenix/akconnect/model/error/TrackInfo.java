/*
 * Current track data: a title and a MediaItem detail, with change-reporting setters that never
 * clear a value once set.
 */
package com.pribenix.akconnect.model.error;

import android.support.annotation.Nullable;

import com.pribenix.akconnect.model.media2.MediaItem;

public class TrackInfo {

    private String title = null;
    private MediaItem detail = null;

    public TrackInfo() {
        super();
    }

    public TrackInfo(final TrackInfo rhs) {
        super();
        setTitle(rhs.getTitle());
        setDetail(rhs.getDetail());
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null is ignored, so a detail once set is never cleared here. Returns true only when the
     * detail changed.
     */
    public boolean setDetail(final MediaItem detail) {
        boolean changed = false;
        if (detail != null) {
            changed = !detail.equals(this.detail);
            // An equal detail is still stored, so the new object replaces the old reference while
            // false is returned.
            this.detail = detail;
        }
        return changed;
    }

    public boolean setTitle(final String title) {
        boolean changed = false;
        // Null, empty or unchanged titles are ignored and return false.
        if (title != null && !title.isEmpty() && !title.equals(this.title)) {
            this.title = title;
            changed = true;
        }
        return changed;
    }

    @Nullable
    public MediaItem getDetail() {
        return detail;
    }
}
