/*
 * Sort keys for list requests, each carrying the literal sent as the order query value. Two names
 * differ from their wire values: DATE_ADDED sends DATE and TITLE sends NAME.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public enum TidalSortOrder {
    DATE_ADDED("DATE"),
    TITLE("NAME"),
    ALBUM("ALBUM"),
    ARTIST("ARTIST"),
    RELEASE_DATE("RELEASE_DATE"),
    INDEX("INDEX");

    private String mQueryString;

    TidalSortOrder(String queryString) {
        mQueryString = queryString;
    }

    @SuppressWarnings("unused")
    public String getQueryString() {
        return mQueryString;
    }
}
