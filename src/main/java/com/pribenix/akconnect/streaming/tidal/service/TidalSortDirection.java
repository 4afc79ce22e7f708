/*
 * Ascending and descending sort directions, each carrying the literal sent as the orderDirection
 * query value.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public enum TidalSortDirection {
    ASC("ASC"),
    DESC("DESC");

    private String mQueryString;

    TidalSortDirection(String queryString) {
        mQueryString = queryString;
    }

    @SuppressWarnings("unused")
    public String getQueryString() {
        return mQueryString;
    }
}
