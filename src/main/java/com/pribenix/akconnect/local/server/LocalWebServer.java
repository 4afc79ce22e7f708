/*
 * Builds HTTP URLs for on-device audio and album art through the configured URI builder, as one
 * shared instance. start and stop set the host used as the base of every URL.
 */
package com.pribenix.akconnect.local.server;

import android.content.Context;

import com.pribenix.upnp.server.handler.AlbumArtHandler;
import com.pribenix.upnp.uri.UpnpConfig;

import java.io.IOException;
import java.net.URI;

/**
 * Process-wide singleton. initialize() must run before getInstance(), which throws
 * IllegalStateException until then.
 */
public class LocalWebServer extends AlbumArtHandler
{
    private static LocalWebServer instance = null;

    private String host = null;
    private boolean running = false;

    private LocalWebServer(Context context, UpnpConfig config)
    {
        super(context, config);
    }

    public static LocalWebServer getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("Not initialized. You must call " +
                    "LocalWebServer.initialize() before getInstance()");

        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create one instance. Later calls return without
     * using their context or config.
     */
    public synchronized static void initialize(Context context, UpnpConfig config)
    {
        if (instance != null)
            return;

        instance = new LocalWebServer(context, config);
    }

    private URI buildBaseUri()
    {
        URI uri = null;

        if (host != null && !host.isEmpty())
        {
            try
            {
                uri = URI.create("http://" + host);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return uri;
    }

    /**
     * A null or empty path, a missing config or a missing URI builder each give null before any
     * URL is built.
     */
    public String getAlbumArtUrl(String path)
    {
        UpnpConfig config;
        String loc = null;

        if (path == null || path.isEmpty())
            return null;

        config = getConfig();
        if (config == null || config.getUriBuilder() == null)
            return null;

        loc = config.getUriBuilder().buildAlbumArtUri(buildBaseUri(), path);

        return loc;
    }

    /**
     * Builds the URL the same way as getAlbumArtUrl, but through buildAudioItemUri.
     */
    public String getAudioUrl(String path)
    {
        UpnpConfig config;
        String loc = null;

        if (path == null || path.isEmpty())
            return null;

        config = getConfig();
        if (config == null || config.getUriBuilder() == null)
            return null;

        loc = config.getUriBuilder().buildAudioItemUri(buildBaseUri(), path);

        return loc;
    }

    /**
     * If b() throws IOException, running stays false and host is left unchanged. Otherwise host
     * comes from the config's path provider, or is null when there is none.
     */
    public void start() throws IOException
    {
        b();
        running = true;

        host = getConfig() == null || getConfig().getPathProvider() == null ? null
                : getConfig().getPathProvider().getPath();
    }

    public void stop()
    {
        c();
        running = false;

        // Clearing host gives later URLs a null base URI.
        host = null;
    }

    public boolean isRunning()
    {
        return running;
    }

    /**
     * The track id or path an audio URL built by getAudioUrl stands for; null for null.
     */
    public String toTrackPath(String url)
    {
        return url == null ? null : extractTrackPath(url);
    }
}
