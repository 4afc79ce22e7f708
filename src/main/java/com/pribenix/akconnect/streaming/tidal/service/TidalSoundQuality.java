/*
 * Playback quality levels, each with a numeric id and the string used both as the soundQuality
 * query value and in the stream URL response. The two static lookups map either key back to a
 * constant.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public enum TidalSoundQuality {
    NORMAL(0, "LOW"),
    HIGH(1, "HIGH"),
    HIFI(2, "LOSSLESS");

    private int mId;
    private String mQueryString;

    TidalSoundQuality(int id, String queryString) {
        mId = id;
        mQueryString = queryString;
    }

    /**
     * Searches the constants in turn; an id outside 0 to 2, such as 3, returns null, so callers
     * must handle a missing result.
     */
    public static TidalSoundQuality valueWithId(int id) {
        for (TidalSoundQuality quality : values()) {
            if (quality.getId() == id) {
                return quality;
            }
        }
        return null;
    }

    /**
     * Reverses getQueryString, so "LOSSLESS" yields HIFI, while null or an unknown string yields
     * null. The match is case-sensitive.
     */
    public static TidalSoundQuality valueWithQueryString(String queryString) {
        if (queryString != null) {
            for (TidalSoundQuality quality : values()) {
                if (queryString.equals(quality.getQueryString())) {
                    return quality;
                }
            }
        }
        return null;
    }

    public int getId() {
        return mId;
    }

    public String getQueryString() {
        return mQueryString;
    }
}
