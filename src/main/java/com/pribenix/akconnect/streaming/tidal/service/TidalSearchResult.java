/*
 * Groups one search reply by content kind. Albums, artists, playlists and tracks each sit in their
 * own typed TidalItemList, so each kind is read separately.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalSearchResult {

    private TidalItemList<TidalAlbum> albums;
    private TidalItemList<TidalArtist> artists;
    private TidalItemList<TidalPlaylist> playlists;
    private TidalItemList<TidalTrack> tracks;

    public TidalItemList<TidalAlbum> getAlbums() {
        return albums;
    }

    public TidalItemList<TidalArtist> getArtists() {
        return artists;
    }

    public TidalItemList<TidalPlaylist> getPlaylists() {
        return playlists;
    }

    public TidalItemList<TidalTrack> getTracks() {
        return tracks;
    }
}
