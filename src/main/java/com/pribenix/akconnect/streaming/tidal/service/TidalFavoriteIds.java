/*
 * Lists favorite ids grouped by content kind and returns each group through a plural getter.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import java.util.List;

public class TidalFavoriteIds {

    /**
     * Nothing in this class assigns these upper-case fields, so each getter returns null unless
     * they are filled from outside.
     */
    private List<String> ALBUM;
    private List<String> ARTIST;
    private List<String> PLAYLIST;
    private List<String> TRACK;
    private List<String> VIDEO;

    public List<String> getAlbums() {
        return ALBUM;
    }

    public List<String> getArtists() {
        return ARTIST;
    }

    public List<String> getPlaylists() {
        return PLAYLIST;
    }

    public List<String> getTracks() {
        return TRACK;
    }

    public List<String> getVideos() {
        return VIDEO;
    }
}
