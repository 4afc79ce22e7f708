package com.pribenix.akconnect.model.error;

/**
 * Where a streamed track is played from: its URL, media type and file extension.
 */
public class StreamInfo {

    private final String url;
    private final String mimeType;
    private final String extension;

    public StreamInfo(String url, String mimeType, String extension) {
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
