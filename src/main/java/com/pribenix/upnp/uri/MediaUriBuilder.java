/*
 * Builds and recognizes HTTP URIs for album art and audio items served on a fixed port. It
 * produces paths of the form "/AlbumArt/<id>" and "/AudioItem/<id>" and joins them to the host
 * taken from a given URI.
 */
package com.pribenix.upnp.uri;

import java.net.URI;
import java.util.Locale;

public class MediaUriBuilder implements UriBuilder
{
    public final int port;
    public final String albumArtKey = "AlbumArt";
    public final String audioItemKey = "AudioItem";

    public MediaUriBuilder(int port)
    {
        this.port = port;
    }

    @Override
    public String getAlbumArtPath()
    {
        return buildAlbumArtPath(null);
    }

    public String buildAlbumArtPath(String resourceId)
    {
        if (resourceId == null)
            resourceId = "";
        return "/" + albumArtKey + "/" + resourceId;
    }

    @Override
    public String buildAlbumArtUri(URI uri, String resourceId)
    {
        return (resourceId != null && !resourceId.isEmpty()) ? toAbsoluteUri(uri, buildAlbumArtPath(resourceId.split(",")[0])) : null;
    }

    @Override
    public String getAudioItemPath()
    {
        return buildAudioItemPath(null);
    }

    public String buildAudioItemPath(String resourceId)
    {
        if (resourceId == null)
            resourceId = "";
        return "/" + audioItemKey + "/" + resourceId;
    }

    @Override
    public String buildAudioItemUri(URI uri, String resourceId)
    {
        // Unlike album art, the whole ID is used as given, commas included.
        return (resourceId != null && !resourceId.isEmpty()) ? toAbsoluteUri(uri, buildAudioItemPath(resourceId)) : null;
    }

    /**
     * A null URI gives null; a missing leading slash is added, and a null path becomes "/".
     */
    protected String toAbsoluteUri(URI uri, String relativePath)
    {
        String absoluteUri = null;

        if (uri != null)
        {
            if (relativePath == null)
            {
                relativePath = "/";
            }
            else if (!relativePath.startsWith("/"))
            {
                relativePath = "/" + relativePath;
            }

            // Host of the given URI, this builder's port, then the path
            absoluteUri = String.format(Locale.US, "http://%s:%d%s", uri.getHost(), port, relativePath);
        }

        return absoluteUri;
    }

    @Override
    public boolean isAlbumArtUri(String uri)
    {
        // Matches the substring "/AlbumArt/" anywhere in the URI text.
        return uri.indexOf(getAlbumArtPath()) >= 0;
    }

    @Override
    public boolean isAudioItemUri(String uri)
    {
        return uri.indexOf(getAudioItemPath()) >= 0;
    }
}
