/*
 * Represents a folder-like node of on-device media, typed by ContainerType, as a media container
 * whose object id joins the parent and the id with "$". Its album getter returns an album-art URL
 * that the LocalWebServer builds from localPath each time it is called. localPath and
 * thumbnailPath travel through Parcel after the base fields.
 */
package com.pribenix.akconnect.local.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.media2.ContainerType;
import com.pribenix.akconnect.model.media2.MediaContainer;

public class LocalContainer extends MediaContainer
{
    public static final Parcelable.Creator<LocalContainer> CREATOR = new Parcelable.Creator<LocalContainer>()
    {
        @Override
        public LocalContainer createFromParcel(Parcel source)
        {
            return new LocalContainer(source);
        }

        @Override
        public LocalContainer[] newArray(int size)
        {
            return new LocalContainer[size];
        }
    };

    private String localPath = null;
    private String thumbnailPath = null;

    /**
     * Reads localPath and then thumbnailPath, in the order writeToParcel writes them.
     */
    private LocalContainer(Parcel src)
    {
        super(src);

        localPath = src.readString();
        thumbnailPath = src.readString();
    }

    public LocalContainer(String parentId, String id, String title, ContainerType type)
    {
        this(parentId, id, title, null, null, null, -1, type);
    }

    /**
     * Delegates with no artist, path or composer and an unknown track count, then stores
     * thumbnailPath, which this class only keeps and parcels and never turns into a URL.
     */
    public LocalContainer(String parentId, String id, String title,
                          String thumbnailPath, ContainerType type)
    {
        this(parentId, id, title, null, null, null, -1, type);

        this.thumbnailPath = thumbnailPath;
    }

    public LocalContainer(String parentId, String id, String title, String artist, String localPath,
                          String composer, int trackCount, ContainerType containerType)
    {
        if (id == null)
            throw new IllegalArgumentException("ID is null.");

        if (parentId == null || parentId.isEmpty())
            setObjectId(id);
        else
            setObjectId(parentId + "$" + id);

        setParentId(parentId);

        setTitle(title);
        setContainerType(containerType);
        setUri(DeviceType.LOCAL_SERVER.getName());
        setResource(DeviceType.LOCAL_SERVER);
        setArtist(artist);
        setComposer(composer);
        // A negative count means unknown and leaves the child count null: -1 gives null, while 0
        // gives 0.
        setChildCount(trackCount < 0 ? null : trackCount);
        setContainerClass(containerType);

        this.localPath = localPath;
    }

    /**
     * Returns an album-art URL for localPath instead of an album name. It is null when localPath
     * is null or empty, so containers made by the two shorter constructors have none.
     */
    @Override
    public String getAlbum()
    {
        String url = null;

        LocalWebServer server = LocalWebServer.getInstance();
        if (server != null)
            url = server.getAlbumArtUrl(localPath);

        return url;
    }

    public String getThumbnailPath()
    {
        return thumbnailPath;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        dest.writeString(localPath);
        dest.writeString(thumbnailPath);
    }
}
