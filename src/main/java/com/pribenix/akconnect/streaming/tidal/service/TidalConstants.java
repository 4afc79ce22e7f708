/*
 * Collects the strings the Tidal REST client is built from: a base URL, relative path templates
 * with brace placeholders, and the parameter and header names those requests carry. Everything is
 * static and package-private, so only classes in this package can refer to these values.
 */
package com.pribenix.akconnect.streaming.tidal.service;

class TidalConstants {

    // REST API.
    static final String API_BASE_URL = "https://api.tidal.com/v1/";

    // URLs.
    static final String API_URL_LOGIN = "login/username";
    /**
     * The paths have no leading slash and the base URL ends with one, so joining them gives a path
     * under the versioned API root.
     */
    static final String API_URL_ALBUM_TRACKS = "albums/{albumId}/tracks";
    /**
     * Artist albums, appears-on and EPs/singles use one path and differ only in the filter value.
     * These templates therefore already carry a query part.
     */
    static final String API_URL_ARTIST_ALBUMS = "artists/{artistId}/albums?filter=ALBUMS";
    static final String API_URL_ARTIST_APPEARS_ON = "artists/{artistId}/albums?filter=COMPILATIONS";
    /**
     * Already holds a query parameter, so any further parameters must be joined with & rather than
     * ?.
     */
    static final String API_URL_ARTIST_BIOGRAPHY = "artists/{artistId}/bio?includeImageLinks=false";
    static final String API_URL_ARTIST_EPS_SINGLES = "artists/{artistId}/albums?filter=EPSANDSINGLES";
    static final String API_URL_ARTIST_TOP_TRACKS = "artists/{artistId}/toptracks";
    static final String API_URL_ARTIST_SIMILAR_ARTISTS = "artists/{artistId}/similar";
    static final String API_URL_FEATURED_ALBUMS = "featured/{category}/albums";
    static final String API_URL_FEATURED_PLAYLISTS = "featured/{category}/playlists";
    static final String API_URL_FEATURED_TRACKS = "featured/{category}/tracks";
    static final String API_URL_LIST_ALL_FEATURED = "featured";
    static final String API_URL_LOGOUT = "logout";
    static final String API_URL_GENRES_ALBUMS = "genres/{category}/albums";
    static final String API_URL_GENRES_PLAYLISTS = "genres/{category}/playlists";
    static final String API_URL_GENRES_TRACKS = "genres/{category}/tracks";
    static final String API_URL_LIST_ALL_GENRES = "genres";
    static final String API_URL_MOODS_PLAYLISTS = "moods/{category}/playlists";
    static final String API_URL_LIST_ALL_MOODS = "moods";
    /**
     * Every users/{user} path takes the same user placeholder, spelled like API_KEY_USER.
     */
    static final String API_URL_FAVORITE_ALBUMS = "users/{user}/favorites/albums";
    static final String API_URL_FAVORITE_ARTISTS = "users/{user}/favorites/artists";
    static final String API_URL_FAVORITE_IDS = "users/{user}/favorites/ids";
    static final String API_URL_FAVORITE_PLAYLISTS = "users/{user}/favorites/playlists";
    static final String API_URL_FAVORITE_TRACKS = "users/{user}/favorites/tracks";
    static final String API_URL_MY_PLAYLISTS = "users/{user}/playlists";
    static final String API_URL_PLAYLIST = "playlists/{playlistId}";
    static final String API_URL_PLAYLIST_ITEMS = "playlists/{playlistId}/items";
    /**
     * The removal templates end in a list placeholder (albumIds, artistIds, trackIds, uuids or
     * itemIndices), each spelled like one of the API_KEY values below.
     */
    static final String API_URL_REMOVE_FAVORITE_ALBUMS = "users/{user}/favorites/albums/{albumIds}";
    static final String API_URL_REMOVE_FAVORITE_ARTISTS = "users/{user}/favorites/artists/{artistIds}";
    static final String API_URL_REMOVE_FAVORITE_TRACKS = "users/{user}/favorites/tracks/{trackIds}";
    static final String API_URL_REMOVE_FAVORITE_PLAYLISTS = "users/{user}/favorites/playlists/{uuids}";
    static final String API_URL_REMOVE_PLAYLIST_ITEMS = "playlists/{playlistId}/items/{itemIndices}";
    static final String API_URL_RISING_ALBUMS = "rising/new/albums";
    static final String API_URL_RISING_TRACKS = "rising/new/tracks";
    static final String API_URL_SEARCH = "search";
    static final String API_URL_SUBSCRIPTION = "users/{user}/subscription";
    static final String API_URL_TRACK_CONTRIBUTORS = "tracks/{trackId}/contributors";
    static final String API_URL_TRACK_STREAM_URL = "tracks/{trackId}/streamurl";

    // HTTP keys.
    static final String API_KEY_ALBUM_ID = "albumId";
    /**
     * Each key that names a path placeholder uses the same spelling as that placeholder. For
     * example, API_KEY_ARTIST_ID is "artistId" for {artistId}, so a renamed placeholder needs its
     * key renamed too.
     */
    static final String API_KEY_ALBUM_IDS = "albumIds";
    static final String API_KEY_ARTIST_ID = "artistId";
    static final String API_KEY_ARTIST_IDS = "artistIds";
    static final String API_KEY_CATEGORY = "category";
    static final String API_KEY_COUNTRY_CODE = "countryCode";
    static final String API_KEY_DESCRIPTION = "description";
    /**
     * ETag and If-None-Match are standard HTTP header names for conditional requests: an ETag
     * value from a response is sent back in If-None-Match.
     */
    static final String API_KEY_ETAG = "ETag";
    static final String API_KEY_IF_NON_MATCH = "If-None-Match";
    static final String API_KEY_ITEM_IDS = "itemIds";
    static final String API_KEY_ITEM_INDICES = "itemIndices";
    static final String API_KEY_LIMIT = "limit";
    static final String API_KEY_OFFSET = "offset";
    static final String API_KEY_ORDER = "order";
    static final String API_KEY_ORDER_DIRECTION = "orderDirection";
    static final String API_KEY_PASSWORD = "password";
    static final String API_KEY_PLAYLIST_ID = "playlistId";
    static final String API_KEY_QUERY = "query";
    static final String API_KEY_SOUND_QUALITY = "soundQuality";
    static final String API_KEY_TITLE = "title";
    static final String API_KEY_TO_INDEX = "toIndex";
    static final String API_KEY_TRACK_ID = "trackId";
    static final String API_KEY_TRACK_IDS = "trackIds";
    static final String API_KEY_TYPES = "types";
    static final String API_KEY_USER = "user";
    static final String API_KEY_USERNAME = "username";
    static final String API_KEY_UUIDS = "uuids";
    static final String API_KEY_X_TIDAL_SESSION_ID = "X-Tidal-SessionId";
    static final String API_KEY_X_TIDAL_TOKEN = "X-Tidal-Token";
}
