/*
 * Gets a playable stream URL for one track at the delegate's sound quality, retrying on network
 * failures. fetchStreamUrl repeats the base call until it yields a result, an error with a code
 * other than -1 or -2 is recorded, or the retry limit is reached. parseResult turns the reply into
 * a StreamInfo with a media type derived from the codec.
 */
package com.pribenix.akconnect.streaming.tidal.request;

import android.support.annotation.NonNull;

import com.pribenix.akconnect.model.error.StreamInfo;
import com.pribenix.akconnect.model.request.Callback2;
import com.pribenix.akconnect.streaming.tidal.service.TidalService;
import com.pribenix.akconnect.streaming.tidal.service.TidalServiceDelegate;
import com.pribenix.akconnect.streaming.tidal.service.TidalSoundQuality;
import com.pribenix.akconnect.streaming.tidal.service.TidalStreamUrl;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.log.MediaType;

import java.util.Locale;

import retrofit2.Call;

public class StreamUrlRequest extends RequestTask<StreamInfo, TidalStreamUrl> {
    private final String trackId;
    /**
     * Counts retries on this object and is never reset, so a second fetch starts from the earlier
     * count.
     */
    private int attempt = 0;
    private final int maxRetries = 5;

    public StreamUrlRequest(@NonNull TidalServiceDelegate delegate, @NonNull String trackId, Callback2<StreamInfo> callback) {
        super(delegate, callback);
        this.trackId = trackId;
    }

    public StreamInfo fetchStreamUrl() throws Exception {
        // retries on network errors before giving up.
        while (true) {
            StreamInfo result = super.call();
            // TidalServiceException describes codes -1 and -2 as no internet connection and
            // network error; those, and a null result with no status, lead to another try.
            if (result != null || (status != null && status.getCode() != -2 && status.getCode() != -1)) {
                // we don't need to retry
                return result;
            }
            // With maxRetries at 5 the request is sent at most six times: the first attempt plus
            // five retries.
            if (attempt >= maxRetries) {
                if (LogUtil.isEnabled()) {
                    LogUtil.error(tag, "============== FAILED TO GET STREAM URL! ==============");
                }
                return result;
            }
            // Clearing status keeps the earlier failure from being read as the outcome of the next
            // try.
            status = null;
            ++attempt;
            if (LogUtil.isEnabled()) {
                LogUtil.warn(tag, String.format(Locale.US, "============== Error while getting stream url. Retry(%d)! ==============", attempt));
            }
        }
    }

    @Override
    protected Call<TidalStreamUrl> createCall(@NonNull TidalService service, @NonNull TidalServiceDelegate delegate) {
        TidalSoundQuality quality = delegate.getSoundQuality();
        // A null quality sends a null quality parameter.
        String qualityNow = quality != null ? quality.getQueryString() : null;
        return service.getStreamUrl(delegate.getSessionId(), trackId, qualityNow);
    }

    @Override
    StreamInfo parseResult(@NonNull TidalStreamUrl body) {
        String extension = body.getCodec();
        MediaType mediaType;
        // The match ignores case, so "mqa" also takes FLAC's primary extension.
        if ("MQA".equalsIgnoreCase(extension)) {
            // MQA is handled as FLAC.
            extension = MediaType.AUDIO_FLAC.getPrimaryExtension();
            mediaType = MediaType.AUDIO_FLAC;
        }
        else {
            mediaType = MediaType.fromExtension(extension);
        }
        // An unrecognised codec falls back to AUDIO_UNKNOWN, while the extension keeps the raw
        // codec text.
        mediaType = (mediaType != null) ? mediaType : MediaType.AUDIO_UNKNOWN;
        return new StreamInfo(body.getUrl(), mediaType.toString(), extension);
    }

    @Override
    public StreamInfo call() throws Exception {
        return fetchStreamUrl();
    }
}
