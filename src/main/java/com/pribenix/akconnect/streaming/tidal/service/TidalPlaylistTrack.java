/*
 * One playlist entry: its track, its type text and a cut value, all read-only.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalPlaylistTrack {

    private String cut;
    private String type;
    private TidalTrack item;

    public String getCut() {
        return cut;
    }

    public TidalTrack getItem() {
        return item;
    }

    public String getType() {
        return type;
    }
}
