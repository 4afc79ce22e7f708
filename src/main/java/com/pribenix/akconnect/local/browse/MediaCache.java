/*
 * Process-wide cache of per-song attributes, keyed by song id and shared by every caller through
 * getInstance. Access goes through a synchronized map, and entries stay until clear is called.
 */
package com.pribenix.akconnect.local.browse;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class MediaCache {

    /**
     * The synchronized map makes each single get or put thread-safe. A get followed by a put is
     * not atomic, so two loaders may both create an entry, and the later put wins.
     */
    private final Map<String, CachedSong> entries = Collections.synchronizedMap(new HashMap<String, CachedSong>());

    private MediaCache() {

    }

    private static MediaCache instance = null;
    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls receive the
     * same object.
     */
    public static synchronized MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
        }

        return instance;
    }

    /**
     * Returns null for a null or empty key, as well as for an unknown one.
     */
    CachedSong getEntry(String key) {
        CachedSong copy = null;
        if (key != null && !key.isEmpty()) {
            copy = entries.get(key);
        }
        return copy;
    }

    /**
     * Null or empty keys and null songs are ignored, so putting null never removes an existing
     * entry.
     */
    void putEntry(String key, CachedSong song) {
        if (key != null && !key.isEmpty()) {
            if (song != null) {
                entries.put(key, song);
            }
        }
    }

    void clear() {
        entries.clear();
    }

    public static class CachedSong {
        private String genre;
        private String artist;
        private String album;
        private String albumId;
        private String albumArtPath;
        private String composer;
        private String year;
        private int trackNumber;
        private long duration;

        /**
         * Fields start as null, whereas the setters store an empty string for null; SongList
         * treats null as "not looked up yet".
         */
        public CachedSong() {
            this.genre = null;
            this.artist = null;
            this.album = null;
            this.albumId = null;
            this.albumArtPath = null;
            this.composer = null;
            this.year = null;
            this.trackNumber = 0;
            this.duration = 0L;
        }

        String getGenre() {
            return genre;
        }

        void setTrackNumber(int trackNumber) {
            this.trackNumber = trackNumber;
        }

        void setDuration(long duration) {
            this.duration = duration;
        }

        void setGenre(String genre) {
            // Example: setGenre(null) stores "", so a later getGenre returns "" rather than null,
            // and the genre lookup is not repeated.
            this.genre = genre == null? "": genre;
        }

        String getArtist() {
            return artist;
        }

        void setArtist(String artist) {
            this.artist = artist == null? "": artist;
        }

        String getAlbum() {
            return album;
        }

        void setAlbum(String album) {
            this.album = album == null? "": album;
        }

        String getAlbumId() {
            return albumId;
        }

        void setAlbumId(String id) {
            this.albumId = id == null? "": id;
        }

        String getAlbumArtPath() {
            return albumArtPath;
        }

        void setAlbumArtPath(String path) {
            this.albumArtPath = path == null? "": path;
        }

        String getComposer() {
            return composer;
        }

        void setComposer(String composer) {
            this.composer = composer == null? "": composer;
        }

        String getYear() {
            return year;
        }

        void setYear(String year) {
            this.year = year == null? "": year;
        }

        int getTrackNumber() {
            return trackNumber;
        }

        long getDuration() {
            return duration;
        }
    }
}
