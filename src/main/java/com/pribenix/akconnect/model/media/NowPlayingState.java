/*
 * Holds the now-playing snapshot that the media service shares across threads: renderer, playing
 * flag, title, artist, art URI, fallback art id and the decoded bitmap. Each update method
 * compares incoming data with the stored fields and returns true only on a change. The service
 * uses that result to decide whether to redraw or to start an art load. The applyArt methods
 * accept a loaded bitmap only while its URI or id is still current, so late loads for an earlier
 * track are dropped.
 */
package com.pribenix.akconnect.model.media;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.error.PlayState;
import com.pribenix.akconnect.model.error.PlaybackInfo;
import com.pribenix.akconnect.model.error.TrackInfo;
import com.pribenix.akconnect.model.media2.MediaItem;
import com.pribenix.akconnect.model.media2.MusicTrack2;
import com.pribenix.upnp.log.LogUtil;

class NowPlayingState {
    private final String logTag = LogUtil.getTag(getClass());
    private Renderer track = null;
    /**
     * Set and cleared together with track in updateTrack.
     */
    private String trackKey = null;
    private boolean playing = false;
    private String title = null;
    private String artist = null;
    private String albumArtUri = null;
    /**
     * The fallback art resource paired with albumArtUri; it is 0 before the first update and after
     * clear.
     */
    private int defaultArtId = 0;
    private Bitmap albumArt = null;

    /**
     * Recycles the bitmap it replaces before storing the new one, so a bitmap taken earlier from
     * getAlbumArt becomes unusable once the art changes. A null input or a failed createBitmap
     * leaves the art null.
     */
    private synchronized void setAlbumArt(Bitmap roAlbumArt) {
        if (albumArt != null) {
            albumArt.recycle();
        }

        Bitmap art = null;

        try {
            if (roAlbumArt != null) {
                // Keep a copy of the loaded bitmap
                art = Bitmap.createBitmap(roAlbumArt);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        albumArt = art;
    }

    @Nullable
    synchronized Renderer getTrack() {
        return track;
    }

    /**
     * Matches on the fallback id alone, so default art is applied even while a URI is set, which
     * happens after a URI load fails.
     */
    boolean applyArtForId(Bitmap art, int defaultResId) {
        boolean status = false;

        if (defaultArtId == defaultResId) {
            setAlbumArt(art);
            status = true;
        }

        return status;
    }

    boolean applyArtForUri(Bitmap art, String artUri) {
        boolean status = false;

        // A null current URI rejects every URI result.
        if (albumArtUri != null && albumArtUri.equals(artUri)) {
            setAlbumArt(art);
            status = true;
        }
        return status;
    }

    /**
     * The title comes from the detail item. Artist and art URI come only from a MusicTrack2: the
     * URI from getAlbumArtPath, or from getDisplayName when that is null or empty. A null trackInfo
     * or detail clears all three fields. A new defaultResId alone also counts as a change.
     */
    synchronized boolean updateFromTrackInfo(TrackInfo nowTrackInfo, int defaultResId) {
        boolean status = false;

        String lastTitle = null;
        String lastArtist = null;
        String lastArtUri = null;
        MediaItem detailItem = null;

        if (nowTrackInfo != null) {
            detailItem = nowTrackInfo.getDetail();
        }

        if (detailItem != null) {
            lastTitle = detailItem.getTitle();
            if (detailItem instanceof MusicTrack2) {
                MusicTrack2 musicTrack = (MusicTrack2) detailItem;
                lastArtist = musicTrack.getArtist();

                lastArtUri = musicTrack.getAlbumArtPath();
                if (lastArtUri == null || lastArtUri.isEmpty()) {
                    lastArtUri = musicTrack.getDisplayName();
                }
            }
        }

        // Each of the three blocks below sets status when the value differs, including a change to
        // or from null.
        if (lastTitle != null) {
            if (!(lastTitle.equals(title))) {
                status = true;
                title = lastTitle;
            }
        }
        else if (title != null) {
            status = true;
            title = null;
        }

        if (lastArtist != null) {
            if(!(lastArtist.equals(artist))) {
                status = true;
                artist = lastArtist;
            }
        }
        else if (artist != null) {
            status = true;
            artist = null;
        }

        if (lastArtUri != null) {
            // Example: the same URI with defaultResId moving from 5 to 7 still reports a change,
            // so the art is loaded again with the new fallback.
            if(!(lastArtUri.equals(albumArtUri)) || (defaultArtId != defaultResId)) {
                status = true;
                albumArtUri = lastArtUri;
                defaultArtId = defaultResId;
            }
        }
        else if (albumArtUri != null || defaultArtId != defaultResId) {
            status = true;
            albumArtUri = null;
            defaultArtId = defaultResId;
        }

        return status;
    }

    synchronized boolean updatePlaying(PlaybackInfo info) {
        boolean status = false;

        // A null info, or any state other than PLAYING, counts as not playing.
        boolean lastPlaying = (info != null && info.getState() == PlayState.PLAYING);

        if (lastPlaying != playing) {
            status = true;
            playing = lastPlaying;
        }

        return status;
    }

    synchronized boolean updateTrack(Renderer nowTrack) {
        boolean status = false;

        if (nowTrack != null) {
            // Compared with Renderer.equals, so an equal instance leaves the stored one in place
            // and reports no change.
            if (!nowTrack.equals(track)) {
                status = true;
                track = nowTrack;
                trackKey = nowTrack.getId();
            }
        }
        else {
            if (track != null) {
                status = true;
                track = null;
                trackKey = null;
            }
        }

        return status;
    }

    @Nullable
    synchronized String getTrackKey() {
        return trackKey;
    }

    synchronized boolean isPlaying() {
        return playing;
    }

    @Nullable
    synchronized String getTitle() {
        return title;
    }

    @Nullable
    synchronized String getArtist() {
        return artist;
    }

    @Nullable
    synchronized String getAlbumArtUri() {
        return albumArtUri;
    }

    /**
     * Returns null rather than a recycled bitmap; the error is logged only when a bitmap was
     * stored but has been recycled.
     */
    @Nullable
    synchronized Bitmap getAlbumArt() {
        Bitmap art = null;

        if (albumArt != null && !albumArt.isRecycled()) {
            art = albumArt;
        }
        else {
            if (LogUtil.isEnabled() && albumArt != null) {
                LogUtil.error(logTag, "!!!!!!!!!!!!! ALBUM ART HAS ALREADY BEEN RECYCLED !!!!!!!!!!!!!");
            }
        }

        return art;
    }

    /**
     * Clears the text fields, the URI and the fallback id but keeps track, playing and the bitmap,
     * so the next track update with any data reports a change.
     */
    void clear() {
        title = null;
        artist = null;
        albumArtUri = null;
        defaultArtId = 0;
    }
}
