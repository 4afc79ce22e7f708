/*
 * Names the content kinds a search can cover: tracks, albums, artists, videos and playlists.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public enum TidalSearchType {
    TRACKS,
    ALBUMS,
    ARTISTS,
    VIDEOS,
    PLAYLISTS
}
