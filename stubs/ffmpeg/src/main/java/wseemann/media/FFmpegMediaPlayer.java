/*
 * Stand-in for wseemann.media.FFmpegMediaPlayer (a native FFmpeg player that is not served).
 * Written from the calls FFmpegPlayerWrapper makes. It opens the data source (a file must exist,
 * an http URL must answer), prepares on a thread of its own, reads the length from a WAV header
 * (any other content is reported as unsupported), then "plays" by the clock: the position is the
 * time played since start, pause and seek move it, and completion is reported when it reaches the
 * end. Listener calls arrive on the looper of the thread that created the player (the main looper
 * when that thread has none). No sound is made.
 */
package wseemann.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FFmpegMediaPlayer {
    public static final int MEDIA_ERROR_UNKNOWN = 1;
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int MEDIA_ERROR_UNSUPPORTED = -1010;

    public interface OnPreparedListener {
        void onPrepared(FFmpegMediaPlayer mp);
    }

    public interface OnCompletionListener {
        void onCompletion(FFmpegMediaPlayer mp);
    }

    public interface OnErrorListener {
        boolean onError(FFmpegMediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(FFmpegMediaPlayer mp, int percent);
    }

    private final Handler handler;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnBufferingUpdateListener bufferingListener;

    private String dataSource = null;
    private boolean prepared = false;
    private boolean playing = false;
    private int duration = 0;
    /** Position at the last start, pause or seek, and the clock reading at that moment. */
    private int basePosition = 0;
    private long baseTime = 0;
    /** Bumped on reset/release so that a late prepare or completion is dropped. */
    private int generation = 0;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            synchronized (FFmpegMediaPlayer.this) {
                if (!playing) {
                    return;
                }
                if (getCurrentPosition() < duration) {
                    scheduleCompletion();
                    return;
                }
                basePosition = duration;
                playing = false;
            }
            if (completionListener != null) {
                completionListener.onCompletion(FFmpegMediaPlayer.this);
            }
        }
    };

    public FFmpegMediaPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    /**
     * This and setVolume do nothing in this stub, while the library's player applies the stream
     * type and the left and right volumes to its audio output.
     */
    public void setAudioStreamType(int streamType) {
    }

    public void setVolume(float left, float right) {
    }

    public synchronized void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("No data source");
        }
        if (!isUrl(path) && !new File(path).isFile()) {
            throw new IOException("No such file: " + path);
        }
        dataSource = path;
    }

    public synchronized void prepareAsync() {
        if (dataSource == null) {
            throw new IllegalStateException("No data source");
        }
        final String source = dataSource;
        final int token = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int extra = 0;
                int length = 0;
                try {
                    // The whole source is read into memory just to find its length, and nothing is
                    // decoded; the library's player opens the stream with FFmpeg and decodes it.
                    length = readDuration(source);
                    if (length < 0) {
                        extra = MEDIA_ERROR_UNSUPPORTED;
                    }
                } catch (IOException e) {
                    extra = MEDIA_ERROR_IO;
                }
                final int error = extra;
                final int ms = length;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (FFmpegMediaPlayer.this) {
                            if (token != generation) {
                                return;
                            }
                            if (error == 0) {
                                duration = ms;
                                prepared = true;
                            }
                        }
                        if (error != 0) {
                            if (errorListener != null) {
                                errorListener.onError(FFmpegMediaPlayer.this, MEDIA_ERROR_UNKNOWN, error);
                            }
                            return;
                        }
                        if (bufferingListener != null) {
                            // Buffering is reported once, at 100 percent, and only after the whole
                            // source was read; the library's player reports it as the stream
                            // loads.
                            bufferingListener.onBufferingUpdate(FFmpegMediaPlayer.this, 100);
                        }
                        if (preparedListener != null) {
                            preparedListener.onPrepared(FFmpegMediaPlayer.this);
                        }
                    }
                });
            }
        }, "FFmpegMediaPlayer-prepare").start();
    }

    public synchronized void start() {
        if (!prepared) {
            throw new IllegalStateException("Not prepared");
        }
        if (!playing) {
            if (basePosition >= duration) {
                basePosition = 0;
            }
            baseTime = SystemClock.uptimeMillis();
            playing = true;
            scheduleCompletion();
        }
    }

    public synchronized void pause() {
        if (playing) {
            basePosition = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completion);
        }
    }

    public synchronized void stop() {
        pause();
        prepared = false;
        basePosition = 0;
    }

    public synchronized void seekTo(int msec) {
        if (!prepared) {
            throw new IllegalStateException("Not prepared");
        }
        basePosition = Math.max(0, Math.min(msec, duration));
        baseTime = SystemClock.uptimeMillis();
        if (playing) {
            scheduleCompletion();
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized int getCurrentPosition() {
        if (!playing) {
            return basePosition;
        }
        long position = basePosition + (SystemClock.uptimeMillis() - baseTime);
        return (int) Math.min(position, duration);
    }

    public synchronized int getDuration() {
        return prepared || playing ? duration : 0;
    }

    public synchronized void reset() {
        generation++;
        handler.removeCallbacks(completion);
        dataSource = null;
        prepared = false;
        playing = false;
        duration = 0;
        basePosition = 0;
    }

    public synchronized void release() {
        reset();
        preparedListener = null;
        completionListener = null;
        errorListener = null;
        bufferingListener = null;
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, Math.max(0, duration - getCurrentPosition()));
    }

    private static boolean isUrl(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    /** Length in ms from the WAV header of the source, or -1 when it is not a WAV stream. */
    private static int readDuration(String source) throws IOException {
        byte[] data;
        if (isUrl(source)) {
            HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try {
                if (conn.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + conn.getResponseCode());
                }
                data = readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        } else {
            data = readAll(new FileInputStream(source));
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length < 12 || buf.getInt(0) != 0x46464952 || buf.getInt(8) != 0x45564157) {
            return -1;
        }
        int byteRate = 0;
        int pos = 12;
        while (pos + 8 <= data.length) {
            int id = buf.getInt(pos);
            int size = buf.getInt(pos + 4);
            if (id == 0x20746d66 && pos + 20 <= data.length) {
                byteRate = buf.getInt(pos + 16);
            } else if (id == 0x61746164 && byteRate > 0) {
                return (int) (size * 1000L / byteRate);
            }
            pos += 8 + size + (size & 1);
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
