/*
 * Describes each sortable list with a string id for lookup, a default order and direction, and the
 * orders that list may be sorted by. valueOfId maps a stored id back to its constant and falls
 * back to NONE, whose defaults are null.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import android.support.annotation.NonNull;

public enum TidalSortOption {
    NONE("0", null, null),
    MY_PLAYLISTS("1", TidalSortOrder.TITLE, TidalSortDirection.ASC,
            TidalSortOrder.DATE_ADDED, TidalSortOrder.TITLE),
    FAVORITE_PLAYLIST("2", TidalSortOrder.TITLE, TidalSortDirection.ASC,
            TidalSortOrder.DATE_ADDED, TidalSortOrder.TITLE),
    FAVORITE_ARTISTS("3", TidalSortOrder.TITLE, TidalSortDirection.ASC,
            TidalSortOrder.DATE_ADDED, TidalSortOrder.TITLE),
    FAVORITE_ALBUMS("4", TidalSortOrder.TITLE, TidalSortDirection.ASC,
            TidalSortOrder.DATE_ADDED, TidalSortOrder.TITLE, TidalSortOrder.ARTIST, TidalSortOrder.RELEASE_DATE),
    FAVORITE_TRACKS("5", TidalSortOrder.TITLE, TidalSortDirection.ASC,
            TidalSortOrder.DATE_ADDED, TidalSortOrder.TITLE, TidalSortOrder.ALBUM, TidalSortOrder.ARTIST);

    private String mId;
    private TidalSortOrder mDefaultOrder;
    private TidalSortDirection mDefaultDirection;
    private TidalSortOrder[] mOptions;

    /**
     * The trailing varargs become the allowed orders. NONE passes none, so its array has length
     * zero rather than being null.
     */
    TidalSortOption(String id, TidalSortOrder defaultOrder, TidalSortDirection defaultDirection,
                    TidalSortOrder... options) {
        mId = id;
        mDefaultOrder = defaultOrder;
        mDefaultDirection = defaultDirection;
        mOptions = options;
    }

    @NonNull
    public static TidalSortOption valueOfId(String name) {
        if (name != null) {
            for (TidalSortOption option : values()) {
                if (name.equals(option.getId())) {
                    return option;
                }
            }
        }
        return NONE;
    }

    public String getId() {
        return mId;
    }

    public TidalSortOrder getDefaultOrder() {
        return mDefaultOrder;
    }

    public TidalSortDirection getDefaultDirection() {
        return mDefaultDirection;
    }

    /**
     * Returns the internal array itself, so changing its elements changes this option for every
     * caller.
     */
    public TidalSortOrder[] getOptions() {
        return mOptions;
    }
}
