/*
 * Formats playback values for display. A duration in seconds becomes a clock string, a bit depth
 * and sample rate become a PCM or DSD format label, and a fixed list of MIME types decides whether
 * a type is supported. All methods are static and keep no state.
 */
package com.pribenix.akconnect.util;

import com.pribenix.upnp.log.MediaType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DurationFormatter {
    /**
     * Compared case-insensitively by isSupportedMimeType. Parameters such as a charset are not
     * stripped, so a type that carries them never matches.
     */
    private static final String[] supportedMimeTypes = {
            "audio/3gpp",
            "audio/amr-wb",
            "audio/mpeg",
            "audio/mpeg-L1",
            "audio/mpeg-L2",
            "audio/mp4a-latm",
            "audio/qcelp",
            "audio/vorbis",
            "audio/g711-alaw",
            "audio/g711-mlaw",
            "audio/raw",
            "audio/flac",
            "audio/aac-adts",
            "audio/gsm",
            "audio/x-wav",
            "application/ogg",
            "audio/mp3",
            "audio/wav",
            "audio/ogg"
    };

    /**
     * Takes whole seconds. For example, 3725 gives 1:02:05 and 65 gives 01:05; minutes and seconds
     * are zero-padded, hours are not.
     */
    public static String formatDuration(long duration) {
        String ret;

        long remainder = duration;
        long hour = remainder / 3600;
        remainder %= 3600;
        long min = remainder / 60;
        remainder %= 60;
        long sec = remainder;

        if (hour > 0) {
            ret = "" + hour + ":" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
        } else {
            ret = "" + (min < 10 ? "0" : "") + min + ":" + (sec < 10 ? "0" : "") + sec;
        }
        return ret;
    }

    /**
     * Returns null unless both numbers are present. A bit depth of 28, 56 or 112 is read directly
     * as a DSD rate. Otherwise, a file name that MediaType classes as DFF or DSF marks the track
     * as DSD, and the sample rate then chooses the rate.
     */
    public static String formatAudioFormat(Long bitDepth, Long sampleRate, String fileName) {
        String ret = null;
        if (bitDepth != null && sampleRate != null) {
            boolean isDsd = false;
            // DSD rates are carried as tenths of a MHz (28 = 2.8MHz)
            if (bitDepth == 28 || bitDepth == 56 || bitDepth == 112) {
                isDsd = true;
            } else {
                MediaType mediaType = MediaType.fromFileName(fileName);
                if (mediaType == MediaType.AUDIO_DFF || mediaType == MediaType.AUDIO_DSF) {
                    isDsd = true;
                    // Three known sample rates map to a DSD rate; for example, 176400 gives 28,
                    // shown as 2.8MHz. Any other rate returns the bare label DSD.
                    if (sampleRate == 176400L) {
                        bitDepth = 28L;
                    } else if (sampleRate == 352800L) {
                        bitDepth = 56L;
                    } else if (sampleRate == 705600L) {
                        bitDepth = 112L;
                    } else {
                        return "DSD";
                    }
                }
            }

            if (isDsd) {
                DecimalFormat df = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
                // For example, 56 / 10 = 5.6 is printed as DSD / 5.6MHz; the 0.### pattern drops
                // trailing zeros.
                float sampleRateM = bitDepth / 10f;
                ret = String.format(Locale.US, "DSD / %sMHz", df.format(sampleRateM));
            } else {
                DecimalFormat df = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));
                // For example, 24 bit at 44100 gives 24bit / 44.1kHz, and 16 bit at 48000 gives
                // 16bit / 48kHz. US symbols keep a dot as the decimal separator.
                float sampleRateK = sampleRate / 1000f;
                ret = String.format(Locale.US, "%dbit / %skHz", bitDepth, df.format(sampleRateK));
            }
        }
        return ret;
    }

    /**
     * Null or empty input returns false without scanning the list.
     */
    public static boolean isSupportedMimeType(String mimeType) {
        boolean ret = false;
        if (mimeType != null && !mimeType.isEmpty()) {
            for (String supportedMimeType : supportedMimeTypes) {
                if (supportedMimeType.equalsIgnoreCase(mimeType)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
}
