/*
 * Represents one on-device audio file as a UPnP music track whose object id joins the parent and
 * audio ids with "$". Its album-art and resource getters ask the LocalWebServer singleton for URLs
 * each time they are called, so the server must be initialized first. Both ids travel through
 * Parcel after the MusicTrack2 fields.
 */
package com.pribenix.akconnect.local.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.MusicTrack2;

import org.fourthline.cling.support.model.Protocol;
import org.fourthline.cling.support.model.item.MusicTrack;

/**
 * A music track stored on this device; audioId and albumId are turned into local server URLs only
 * when asked for.
 */
public class LocalAudioItem extends MusicTrack2
{
    /**
     * Rebuilds items from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<LocalAudioItem> CREATOR = new Parcelable.Creator<LocalAudioItem>()
    {
        @Override
        public LocalAudioItem createFromParcel(Parcel source)
        {
            return new LocalAudioItem(source);
        }

        @Override
        public LocalAudioItem[] newArray(int size)
        {
            return new LocalAudioItem[size];
        }
    };

    private String audioId = null;
    private String albumId = null;

    /**
     * Reads audioId and then albumId after the superclass state, in the same order writeToParcel
     * writes them; changing one side alone misaligns every later field.
     */
    private LocalAudioItem(Parcel src)
    {
        super(src);

        audioId = src.readString();
        albumId = src.readString();
    }

    public LocalAudioItem(String parentId, String audioId, String title, String genre,
                          String artist, String album, String albumId, String albumArtPath,
                          String composer, String date, int trackNumber, long duration,
                          String filePath, long fileSize, String mimeType)
    {
        // Only audioId is checked, so the other arguments may be null. Example: parentId "albums"
        // and audioId "42" give the object id "albums$42", while a null or empty parentId gives
        // just "42".
        if (audioId == null)
            throw new IllegalArgumentException("Audio ID is null.");

        if (parentId == null || parentId.isEmpty())
            setObjectId(audioId);
        else
            setObjectId(parentId + "$" + audioId);

        setParentId(parentId);

        setTitle(title);
        setCreator(MusicTrack.CLASS.getValue());
        // The uri field holds the local server device-type name, not a URL; a playable address
        // comes from getResourceUri.
        setUri(DeviceType.LOCAL_SERVER.getName());
        setResource(DeviceType.LOCAL_SERVER);
        setGenre(genre);
        setArtist(artist);
        setAlbum(album);
        setAlbumArtPath(albumArtPath);
        setComposer(composer);
        setDate(date);
        setTrackNumber(trackNumber);
        setDuration(duration);
        setFilePath(filePath);
        buildProtocolInfo(mimeType);
        setSize(fileSize);
        setMimeType(mimeType);

        this.audioId = audioId;
        this.albumId = albumId;
    }

    /**
     * For mimeType "audio/mpeg" this yields the HTTP_GET protocol text followed by
     * ":*:audio/mpeg:*". A null or empty type becomes the "*" wildcard.
     */
    private void buildProtocolInfo(String mimeType)
    {
        StringBuilder builder = new StringBuilder();

        builder.append(Protocol.HTTP_GET.toString());
        builder.append(":");
        builder.append("*");
        builder.append(":");
        builder.append(mimeType == null || mimeType.isEmpty() ? "*" : mimeType);
        builder.append(":");
        builder.append("*");

        setProtocolInfo(builder.toString());
    }

    @Override
    public String getAlbumArtUri()
    {
        String url = null;

        // getInstance throws IllegalStateException if LocalWebServer.initialize has not run. The
        // URL is null when albumId is null or empty.
        LocalWebServer server = LocalWebServer.getInstance();
        if (server != null)
            url = server.getAlbumArtUrl(albumId);

        return url;
    }

    @Override
    public String getLargeAlbumArtUri()
    {
        // Gives the same URL as getAlbumArtUri; no larger size is requested.
        return getAlbumArtUri();
    }

    /**
     * Returns the local server URL for audioId, or null for an empty path or missing URI builder.
     * MediaPlaybackService plays this URL when the item has no stream URL.
     */
    @Override
    public String getResourceUri()
    {
        String url = null;

        LocalWebServer server = LocalWebServer.getInstance();
        if (server != null)
            url = server.getAudioUrl(audioId);

        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(audioId);
        dest.writeString(albumId);
    }
}
