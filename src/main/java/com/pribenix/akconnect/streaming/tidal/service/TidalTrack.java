/*
 * Holds one track as decoded by Gson from item lists, favorites and other objects that embed it,
 * and exposes its values through read-only getters. It nests the album, a single artist and a list
 * of artists, so one response carries the related metadata without further requests.
 */
package com.pribenix.akconnect.streaming.tidal.service;

import java.util.List;

public class TidalTrack {
    /**
     * Numeric in the JSON, but getId exposes it as a String, the form that TidalService paths and
     * id fields take.
     */
    private int id;
    private String title;
    private String version;
    private int duration;
    private String url;
    private int trackNumber;
    private int volumeNumber;
    /**
     * Numeric fields absent from the JSON stay at 0 or 0.0, so a zero replayGain or peak may mean
     * the value was missing.
     */
    private double replayGain;
    private double peak;
    private String copyright;
    private String isrc;
    private boolean allowStreaming;
    private boolean explicit;
    private boolean streamReady;
    private boolean premiumStreamingOnly;
    private String streamStartDate;
    private int popularity;
    /**
     * The single artist and the artists list are separate JSON fields, and either is null when the
     * response omits it.
     */
    private TidalArtist artist;
    private List<TidalArtist> artists;
    private TidalAlbum album;
    private boolean editable;
    /**
     * Kept as a raw string; unlike the quality in TidalStreamUrl, it is never converted to
     * TidalSoundQuality.
     */
    private String audioQuality;

    public TidalAlbum getAlbum() {
        return album;
    }

    public TidalArtist getArtist() {
        return artist;
    }

    public List<TidalArtist> getArtists() {
        return artists;
    }

    public String getAudioQuality() {
        return audioQuality;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * String.valueOf never returns null here, so a track decoded without an id reports "0".
     */
    public String getId() {
        return String.valueOf(id);
    }

    public String getIsrc() {
        return isrc;
    }

    public double getPeak() {
        return peak;
    }

    public int getPopularity() {
        return popularity;
    }

    public double getReplayGain() {
        return replayGain;
    }

    public String getStreamStartDate() {
        return streamStartDate;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public int getVolumeNumber() {
        return volumeNumber;
    }

    public boolean isAllowStreaming() {
        return allowStreaming;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isExplicit() {
        return explicit;
    }

    public boolean isPremiumStreamingOnly() {
        return premiumStreamingOnly;
    }

    public boolean isStreamReady() {
        return streamReady;
    }
}
