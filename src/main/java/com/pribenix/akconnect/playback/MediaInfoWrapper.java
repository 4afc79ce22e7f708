/*
 * Wraps a renderer's current media as playback track info. The current URI becomes the title, and
 * the DIDL metadata, parsed and then converted through DidlConverter, becomes the detail when it
 * yields a media item. The MediaInfo and metadata-string constructors both lead into the
 * DIDLObject constructor.
 */
package com.pribenix.akconnect.playback;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.library.DidlConverter;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.ContentObject;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.upnp.didl.DidlObjectFactory;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.MediaInfo;

public class MediaInfoWrapper extends TrackInfo {
    public MediaInfoWrapper(String uri, String metadata) {
        this(uri, DidlObjectFactory.parse(metadata));
    }

    public MediaInfoWrapper(String uri, DIDLObject object) {
        if (uri != null) {
            setTitle(uri);
        }
        ContentObject item = DidlConverter.convert(object, null);
        // A null result, or one that is not a MediaItem, leaves the detail unset so that only the
        // title is filled. The converted item's own uri is null because convert is given none.
        if (item != null && item instanceof MediaItem) {
            setDetail((MediaItem)item);
        }
    }

    public MediaInfoWrapper(@NonNull MediaInfo mediaInfo) {
        this(mediaInfo.getCurrentURI(), mediaInfo.getCurrentURIMetaData());
    }
}
