/*
 * Lists the four browse categories, each paired with a fixed integer code. fromValue maps a code
 * back to its constant by linear search and returns null for an unknown code.
 */
package com.pribenix.akconnect.model;

public enum BrowseCategory {
    SONGS(0),
    ARTISTS(1),
    ALBUMS(2),
    PLAYLISTS(3);

    private int value;

    public static BrowseCategory fromValue(int value) {
        BrowseCategory category = null;
        BrowseCategory[] values = BrowseCategory.values();

        for (BrowseCategory temp : values) {
            if (temp.getValue() == value) {
                category = temp;
                break;
            }
        }

        return category;
    }

    BrowseCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
