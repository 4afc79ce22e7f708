/*
 * Converts between the UPnP library's DIDL objects and the app's media model in both directions.
 * convert turns a parsed album or music track into a ContainerItem or TrackItem carrying the given
 * uri. toAudioItem turns an app MusicTrack2 back into a UPnP MusicTrackItem.
 */
package com.pribenix.akconnect.library;

import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.ImageItem;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.upnp.model.container.MusicAlbum2;
import com.pribenix.upnp.item.BroadcastItem;
import com.pribenix.upnp.item.MusicTrackItem;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.item.AudioItem;

public class DidlConverter {
    /**
     * MusicAlbum2 is tested before MusicTrackItem. Returns null for a null object and for any type
     * not matched below, so callers must check the result for null.
     */
    public static ContentObject convert(DIDLObject object, String uri) {
        ContentObject item = null;
        if (object != null) {
            if (object instanceof MusicAlbum2) {
                item = new ContainerItem((MusicAlbum2)object, uri);
            } else if (object instanceof MusicTrackItem) {
                item = new TrackItem((MusicTrackItem) object, uri);
            } else if (object instanceof BroadcastItem) {
            }
        }
        return item;
    }

    /**
     * Passes every track field by position into the MusicTrackItem constructor, so the argument
     * order here must follow that constructor's parameter order. Null input gives null.
     */
    private static MusicTrackItem toUpnpItem(MusicTrack2 track) {
        if (track != null) {
            return new MusicTrackItem(track.getObjectId(),
                    track.getParentId(),
                    track.getTitle(),
                    track.getComposer(),
                    track.getCreator(),
                    track.getAlbum(),
                    track.getArtist(),
                    track.getGenre(),
                    track.getTrackNumber(),
                    track.getDate(),
                    track.getDisplayName(),
                    track.getDescription(),
                    track.getResourceUri(),
                    track.getProtocolInfo(),
                    track.getSize(),
                    track.getDuration(),
                    track.getBitDepth(),
                    track.getSampleRate());
        }
        return null;
    }

    /**
     * Returns null for null input and for any MediaItem that is not a MusicTrack2. A non-null
     * result is the MusicTrackItem built by toUpnpItem.
     */
    public static AudioItem toAudioItem(MediaItem item) {
        AudioItem audioItem = null;
        if (item != null) {
            if (item instanceof MusicTrack2) {
                audioItem = toUpnpItem((MusicTrack2) item);
            } else if (item instanceof ImageItem) {
            }
        }
        return audioItem;
    }
}
