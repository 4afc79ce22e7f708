/*
 * Holds the stream URL response as decoded by Gson: the playable url plus codec, encryption key
 * and quality details. It has no setters, so its values come only from the JSON.
 */
package com.pribenix.akconnect.streaming.tidal.service;

public class TidalStreamUrl {
    private String codec;
    private String encryptionKey;
    private String soundQuality;
    private String url;
    private int playTimeLeftInMinutes;
    private int trackId;

    public String getCodec() {
        return codec;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public int getPlayTimeLeftInMinutes() {
        return playTimeLeftInMinutes;
    }

    /**
     * Maps the raw quality string through TidalSoundQuality, so any value other than LOW, HIGH or
     * LOSSLESS comes back as null.
     */
    public TidalSoundQuality getSoundQuality() {
        return TidalSoundQuality.valueWithQueryString(soundQuality);
    }

    public int getTrackId() {
        return trackId;
    }

    public String getUrl() {
        return url;
    }
}
