/*
 * Only getters and private fields, so every value comes from Gson, which matches each field name
 * to a JSON key of the same name; renaming a field stops it from being filled. When a key is
 * absent, numbers stay 0, publicPlaylist stays false, and the strings and creator stay null.
 * lastUpdated and created are kept as the strings received; nothing here parses them.
 */
package com.pribenix.akconnect.streaming.tidal.service;

/**
 * A TIDAL playlist as the service returns it, filled by Gson.
 */
public class TidalPlaylist {
    private String uuid;
    private String title;
    private String image;
    private int numberOfTracks;
    private TidalCreator creator;
    private String description;
    private int duration;
    private String lastUpdated;
    private String created;
    private String type;
    private boolean publicPlaylist;
    private int popularity;

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public TidalCreator getCreator() {
        return creator;
    }

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getCreated() {
        return created;
    }

    public String getType() {
        return type;
    }

    public boolean isPublicPlaylist() {
        return publicPlaylist;
    }

    public int getPopularity() {
        return popularity;
    }
}
