/*
 * An immutable value returned by a stream lookup. PlaybackController passes url and extension to
 * the HTTP proxy, and sets mimeType on the media item it sends to the renderer.
 */
package com.pribenix.akconnect.model.error;

/**
 * A resolved stream: the URL to play, its mime type and the file extension that goes with it.
 */
public class StreamInfo {

    private final String url;
    private final String mimeType;
    private final String extension;

    public StreamInfo(String url, String mimeType, String extension) {
        super();
        this.url = url;
        this.mimeType = mimeType;
        this.extension = extension;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getExtension() {
        return extension;
    }
}
