/*
 * Describes one browse category by name, path and image, with flags telling which kinds of content
 * it offers. hasCategory maps a Filter onto those flags, so a category can be tested against one
 * content kind.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalCategory {

    private String name;
    private String path;
    private boolean hasAlbums;
    private boolean hasArtists;
    private boolean hasPlaylists;
    private boolean hasTracks;
    private boolean hasVideos;
    private String image;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean hasAlbums() {
        return hasAlbums;
    }

    public boolean hasArtists() {
        return hasArtists;
    }

    /**
     * A null filter matches every category, even one whose flags are all false. Otherwise the
     * matching flag decides, for example Filter.TRACK returns hasTracks().
     */
    public boolean hasCategory(Filter filter) {
        boolean hasCategory = false;
        if (filter != null) {
            switch (filter) {
                case ALBUM:
                    hasCategory = hasAlbums();
                    break;
                case ARTIST:
                    hasCategory = hasArtists();
                    break;
                case TRACK:
                    hasCategory = hasTracks();
                    break;
                case VIDEO:
                    hasCategory = hasVideos();
                    break;
                case PLAYLIST:
                    hasCategory = hasPlaylists();
                    break;
            }
        } else {
            hasCategory = true;
        }
        return hasCategory;
    }

    public boolean hasPlaylists() {
        return hasPlaylists;
    }

    public boolean hasTracks() {
        return hasTracks;
    }

    public boolean hasVideos() {
        return hasVideos;
    }

    /**
     * Each constant has one branch in hasCategory. A constant added without a branch there always
     * yields false.
     */
    public enum Filter {
        PLAYLIST,
        ARTIST,
        ALBUM,
        TRACK,
        VIDEO
    }
}
