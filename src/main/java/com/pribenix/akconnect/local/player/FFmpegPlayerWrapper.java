/*
 * Wraps an FFmpegMediaPlayer in a state machine that checks a local file or URL on a background
 * thread, prepares it asynchronously and then applies the last play, pause or stop request.
 * setDataSource recreates the player, starts the check thread and records targetState; the check
 * thread calls startPrepare, and onPrepared replays targetState through play, pause or stop. Every
 * state change goes through setState, which may reclassify the error code before telling the
 * weakly held listener. Errors and stop drop the player but keep the state, while releaseAll also
 * resets it to none. Volume fades run as self-rescheduling messages on the main looper.
 */
package com.pribenix.akconnect.local.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.pribenix.akconnect.util.DurationFormatter;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.log.MediaType;
import com.pribenix.upnp.log.WakeLockManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import wseemann.media.FFmpegMediaPlayer;

class FFmpegPlayerWrapper implements FFmpegMediaPlayer.OnBufferingUpdateListener,
        FFmpegMediaPlayer.OnCompletionListener,
        FFmpegMediaPlayer.OnErrorListener,
        FFmpegMediaPlayer.OnPreparedListener
{
    private final String TAG = LogUtil.getTag(getClass());

    /**
     * Both timeouts are in milliseconds and apply only to the reachability check of a remote
     * source.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    /**
     * setState builds a new instance for each change and nothing shown alters one afterwards, so a
     * reference from getState keeps describing the moment it was taken; arg holds the error "what"
     * code, or 1 for failures found by the source check.
     */
    class PlayerState {
        private int state;
        private int arg;
        private int extra;

        PlayerState(int state) {
            this(state, 0, 0);
        }

        PlayerState(int state, int arg, int extra) {
            this.state = state;
            this.arg = arg;
            this.extra = extra;
        }

        int getState() {
            return this.state;
        }

        int getError() {
            return this.extra;
        }
    }

    /**
     * Called on the thread that made the change, which may be the check thread started by
     * checkSourceAsync rather than the main thread.
     */
    interface StateListener {
        void onStateChanged(@NonNull PlayerState playerState);
    }

    private final PlayerHandler handler;
    /**
     * Bound to the main looper, so each fade step runs on the main thread whatever thread asked
     * for the fade.
     */
    private class PlayerHandler extends Handler {
        private final static int MSG_FADE_IN = 0;
        private final static int MSG_FADE_OUT = 1;
        PlayerHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FADE_IN:
                    fadeInStep();
                    break;
                case MSG_FADE_OUT:
                    fadeOutStep();
                    break;
            }
        }
    }

    /**
     * Acquired when a player is created with none present, released with false whenever the player
     * is dropped, and with true only by releaseAll.
     */
    private final WakeLockManager powerHelper;
    /**
     * Code compares states numerically: paused and completed count as prepared via >=
     * statePrepared, while error and stopped fall below stateInitialized.
     */
    private final static int stateNone = 0;
    private final static int stateIdle = 1;
    private final static int stateError = 2;
    private final static int stateStopped = 3;
    private final static int stateInitialized = 4;
    private final static int statePrepared = 5;
    private final static int stateStarted = 6;
    private final static int statePaused = 7;
    private final static int stateCompleted = 8;

    /**
     * Used to name codes in onError logs and to decide in setState whether an error is left as is
     * or reclassified.
     */
    private final static int errorUnknown = 1;
    private final static int errorServerDied = 100;
    private final static int errorIo = -1004;
    private final static int errorMalformed = -1007;
    private final static int errorUnsupported = -1010;
    private final static int errorTimedOut = -110;
    private final static int errorSystem = -2147483648;

    /**
     * When true, setDataSource logs every decoder and whether the given MIME type is handled.
     */
    private boolean verbose = false;
    private FFmpegMediaPlayer mediaPlayer = null;
    /**
     * Assigned while setDataSource still holds the lock, so the check thread's startPrepare, which
     * needs the same lock, always sees the new path.
     */
    private String dataSource = null;
    private String mimeType = null;
    /**
     * The check thread whose result is still wanted; a check thread acts only if it is still this
     * value when it finishes.
     */
    private Thread prepareThread = null;
    /**
     * The last state requested by the caller; onPrepared uses it to finish a play, pause or stop
     * that came before preparation.
     */
    private int targetState = stateNone;

    private PlayerState state = new PlayerState(stateNone);
    /**
     * Cached values served when the player cannot be queried; release and recreatePlayer reset all
     * three to zero.
     */
    private long lastPosition = 0;
    private long duration = 0;
    private int bufferPercent = 0;
    /**
     * fadeInStep raises this toward 1.0 and fadeOutStep lowers it toward 0.2.
     */
    private float volume = 1.0f;
    /**
     * Held weakly, so once the listener is collected notifications are silently dropped.
     */
    private WeakReference<StateListener> listenerRef = null;

    FFmpegPlayerWrapper(Context context) {
        super();
        handler = new PlayerHandler(Looper.getMainLooper());
        powerHelper = new WakeLockManager(context, this.getClass().getSimpleName());
    }

    private void setState(int state) {
        setState(state, 0, 0);
    }

    /**
     * Example: onError with what 1 and extra -110 while prepared, with lastPosition 0 and a MIME
     * type no decoder handles, stores extra -1010; the same error before initialization stores
     * -1004.
     */
    private void setState(int state, int arg, int extra) {
        synchronized (this) {
            if (this.state.getState() != state) {
                if (LogUtil.isEnabled()) {
                    LogUtil.debug(TAG, String.format(Locale.US, "Changed State(%s -> %s)",
                            stateName(this.state.getState()), stateName(state)));
                }

                // An unclassified error is reported as an I/O error before initialization,
                // or as unsupported when nothing was played and no decoder handles the type
                if (state == stateError && extra != errorIo
                        && extra != errorUnsupported && extra != errorMalformed) {
                    if (this.state.getState() >= stateInitialized) {
                        if (this.lastPosition <= 0 && !isCodecSupported(this.mimeType))
                            extra = errorUnsupported;
                    } else {
                        extra = errorIo;
                    }
                }
                this.state = new PlayerState(state, arg, extra);
            } else {
                // Setting the current state again builds nothing and notifies nobody, even if arg
                // or extra differ; -1 marks that case.
                state = -1;
            }
        }

        if (state != -1) {
            notifyState(this.state);
        }
    }

    /**
     * The listener is read under the lock but called after setState's own lock is left.
     */
    private void notifyState(@NonNull PlayerState playerState) {
        StateListener listener;

        synchronized (this) {
            listener = this.listenerRef.get();
        }

        if (listener != null)
            listener.onStateChanged(playerState);
    }

    /**
     * With releaseAll false the current state (error or stopped) stays visible to getState; with
     * true the state and target go back to none. A pending check thread is cleared so its result
     * is ignored.
     */
    private void release(boolean releaseAll) {
        synchronized (this) {
            if (LogUtil.isEnabled())
                LogUtil.info(TAG, "##### release #####");
            interruptCheck();
            if (this.mediaPlayer != null) {
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
                this.mediaPlayer = null;
                this.powerHelper.release(false);
            }

            if (releaseAll) {
                setState(stateNone);
                this.targetState = stateNone;
                this.powerHelper.release(true);
            }
            this.lastPosition = 0;
            this.duration = 0;
            this.bufferPercent = 0;
        }
    }

    /**
     * Returns false for a null or empty type; otherwise true if DurationFormatter accepts the type
     * or any decoder lists it, compared without case. The break ends only the inner loop, but
     * result stays true.
     */
    private boolean isCodecSupported(String mimeType) {
        boolean result = false;

        if (mimeType != null && !mimeType.isEmpty()) {
            if (DurationFormatter.isSupportedMimeType(mimeType)) {
                result = true;
            } else {
                int count = MediaCodecList.getCodecCount();
                for (int i = 0; i < count; i++) {
                    MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                    if (info.isEncoder()) continue;

                    String[] mimeTypes = info.getSupportedTypes();
                    for (String supportedType : mimeTypes) {
                        if (supportedType.equalsIgnoreCase(mimeType)) {
                            result = true;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A non-empty MIME type decides alone, so the path is not looked at then; only without a type
     * is the text after the last dot mapped through MediaType.fromExtension. A path with no dot
     * gives false.
     */
    private boolean isDsdFile(String path, String mimeType) {
        if (mimeType != null && !mimeType.isEmpty()) {
            if (mimeType.equals(MediaType.AUDIO_DSF.toString())
                    || mimeType.equals(MediaType.AUDIO_DFF.toString())) {
                return true;
            }
        } else if (path != null && !path.isEmpty()) {
            int pos = path.lastIndexOf(".");
            if (pos >= 0) {
                String extension = path.substring(pos + 1);
                MediaType mediaType = MediaType.fromExtension(extension);
                if (mediaType == MediaType.AUDIO_DSF || mediaType == MediaType.AUDIO_DFF) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For logging only; values outside the known states print as UNKNOWN with the number.
     */
    private String stateName(int state) {
        switch (state) {
            case stateNone:
                return "NONE";
            case stateError:
                return "ERROR";
            case stateStopped:
                return "STOPPED";
            case stateInitialized:
                return "INITIALIZED";
            case statePrepared:
                return "PREPARED";
            case stateStarted:
                return "STARTED";
            case statePaused:
                return "PAUSED";
            case stateCompleted:
                return "COMPLETED";
            case stateIdle:
                return "IDLE";
        }
        return String.format(Locale.US, "UNKNOWN(%d)", state);
    }

    /**
     * DSD sources are rejected as unsupported without any I/O. A local path is accepted if the
     * file exists; a remote one once connect() returns within the timeouts, without reading the
     * response. Any exception during the connection leaves accept false, which becomes an I/O
     * error.
     */
    private void checkSourceAsync(final String path, final String mimeType, final boolean isLocal) {
        Thread checkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean accept = false;
                boolean isDsd = isDsdFile(path, mimeType);
                if (!isDsd) {
                    if (isLocal) {
                        accept = new File(path).exists();
                    } else {
                        HttpURLConnection conn = null;
                        try {
                            URL url = new URL(path);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.setConnectTimeout(CONNECT_TIMEOUT);
                            conn.setReadTimeout(READ_TIMEOUT);
                            conn.connect();
                            accept = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
                }

                boolean isInterrupted;
                // The caller of checkSourceAsync holds this lock until prepareThread is assigned,
                // so this check cannot run before that assignment. A thread replaced by a newer
                // setDataSource or cleared by interruptCheck sees a mismatch and drops its
                // result.
                synchronized (FFmpegPlayerWrapper.this) {
                    isInterrupted = Thread.currentThread() != prepareThread;
                }

                if (!isInterrupted) {
                    if (isDsd) {
                        // Each failure path drops the player but keeps the error state, so the
                        // listener sees the error code.
                        setState(stateError, 1, errorUnsupported);
                        release(false);
                    } else if (!accept) {
                        setState(stateError, 1, errorIo);
                        release(false);
                    } else {
                        startPrepare();
                    }
                    // Cleared only by the thread that still owns the slot, so a stale thread
                    // cannot clear a newer one.
                    prepareThread = null;
                }
            }
        });
        checkThread.start();
        prepareThread = checkThread;
    }

    /**
     * Every caller holds the lock. Interrupting may not stop a blocking connect; clearing
     * prepareThread is what makes the running check drop its result.
     */
    private void interruptCheck() {
        if (prepareThread != null) {
            prepareThread.interrupt();
            prepareThread = null;
        }
    }

    /**
     * Runs on the check thread; the outcome of prepareAsync arrives later in onPrepared or
     * onError. The state becomes initialized only after prepareAsync has been started.
     */
    private void startPrepare() {
        synchronized (this) {
            // Skipped when the player was dropped (stop, error or releaseAll) while the source
            // check ran. An IOException here is reported as an I/O error and drops the player.
            if (mediaPlayer != null && targetState >= stateInitialized) {
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(dataSource);
                    mediaPlayer.prepareAsync();
                    setState(stateInitialized);
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(stateError, 1, errorIo);
                    release(false);
                }
            }
        }
    }

    /**
     * The wake lock is acquired only when no player existed, so replacing a live player does not
     * acquire it again. Callbacks from the released player are ignored because each listener
     * compares mp with the current mediaPlayer.
     */
    private void recreatePlayer() {
        synchronized (this) {
            if (LogUtil.isEnabled())
                LogUtil.info(TAG, "##### release #####");
            interruptCheck();
            if (this.mediaPlayer != null) {
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
            }

            if (this.mediaPlayer == null) {
                this.powerHelper.acquire();
            }

            this.mediaPlayer = new FFmpegMediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            setState(stateIdle);
            this.targetState = stateIdle;
            this.lastPosition = 0;
            this.duration = 0;
            this.bufferPercent = 0;
        }
    }

    /**
     * Codec numbers are 1-based positions in the full list, so the skipped encoders leave gaps in
     * the numbering.
     */
    private void logCodecs() {
        LogUtil.error(TAG, "-------------------------------------------------------------");
        StringBuilder builder = new StringBuilder();
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) continue;

            if (builder.length() > 0)
                builder.append("\n");

            builder.append(String.format(Locale.US, "Codec[%d]\n", i + 1));
            builder.append(String.format(Locale.US, "Name: %s\n", info.getName()));
            String[] mimeTypes = info.getSupportedTypes();
            if (mimeTypes != null && mimeTypes.length > 0) {
                builder.append(String.format(Locale.US, "Type: %s\n", TextUtils.join(", ", mimeTypes)));
            } else {
                builder.append("Type: (null)\n");
            }
        }
        LogUtil.error(TAG, builder.toString());
        LogUtil.error(TAG, "-------------------------------------------------------------");
    }

    /**
     * Cancels any pending fade-out and avoids starting a second fade-in chain if one is already
     * queued.
     */
    private void startFadeIn() {
        synchronized (this) {
            handler.removeMessages(PlayerHandler.MSG_FADE_OUT);
            if (!handler.hasMessages(PlayerHandler.MSG_FADE_IN)) {
                handler.sendEmptyMessage(PlayerHandler.MSG_FADE_IN);
            }
        }
    }

    /**
     * Adds 0.01 every 10 ms, so going from 0.2 to 1.0 takes 80 steps, about 0.8 s. The step that
     * reaches 1.0 still queues one more message, which returns at once and ends the chain. In the
     * error state the volume still rises but is not applied.
     */
    private void fadeInStep() {
        float maxVolume = 1.0f;

        if (this.volume >= maxVolume) {
            return;
        }

        synchronized (this) {
            this.volume += 0.01f;
            this.volume = (this.volume < maxVolume) ? this.volume : maxVolume;

            if (this.mediaPlayer != null && this.state.getState() != stateError) {
                this.mediaPlayer.setVolume(this.volume, this.volume);
            }
            handler.sendEmptyMessageDelayed(PlayerHandler.MSG_FADE_IN, 10);
        }
    }

    /**
     * Subtracts 0.05 every 10 ms down to 0.2; from 1.0 that takes 16 steps, about 0.16 s.
     */
    private void fadeOutStep() {
        float minVolume = 0.2f;

        if (this.volume <= minVolume) {
            return;
        }

        synchronized (this) {
            this.volume -= 0.05f;
            this.volume = (this.volume > minVolume) ? this.volume : minVolume;

            if (this.mediaPlayer != null && this.state.getState() != stateError) {
                this.mediaPlayer.setVolume(this.volume, this.volume);
            }
            handler.sendEmptyMessageDelayed(PlayerHandler.MSG_FADE_OUT, 10);
        }
    }

    @NonNull
    PlayerState getState() {
        return this.state;
    }

    /**
     * Ignored until prepared. The position is narrowed to int, so a value above Integer.MAX_VALUE
     * wraps.
     */
    void seekTo(long position) {
        synchronized (this) {
            if (isInitialized()
                    && this.state.getState() >= statePrepared) {
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, String.format(Locale.US, "##### seek(%d) #####", position));
                this.mediaPlayer.seekTo((int) position);
            }
        }
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    void setStateListener(StateListener listener) {
        synchronized (this) {
            this.listenerRef = new WeakReference<>(listener);
        }
    }

    /**
     * The order matters: recreatePlayer sets idle and clears any old check, then the new check
     * starts. Setting targetState to initialized means a new source is prepared but not started
     * unless play is called.
     */
    void setDataSource(final String path, final String mimeType, final boolean isLocal) {
        synchronized (this) {
            if (LogUtil.isEnabled())
                LogUtil.info(TAG, String.format(Locale.US, "##### setDataSource(%s) #####", path));

            if (this.verbose) {
                logCodecs();
                if (isCodecSupported(mimeType)) {
                    LogUtil.debug(TAG, mimeType + " is supported.");
                } else {
                    LogUtil.debug(TAG, mimeType + " is not supported.");
                }
            }

            recreatePlayer();
            checkSourceAsync(path, mimeType, isLocal);
            this.dataSource = path;
            this.mimeType = mimeType;
            this.targetState = stateInitialized;
        }
    }

    /**
     * Before preparation only targetState is recorded, and onPrepared calls play again. Fade-in
     * starts even when already started. If start throws, the state stays unchanged.
     */
    void play() {
        synchronized (this) {
            if (isInitialized()) {
                if (this.state.getState() != stateStarted
                        && this.state.getState() >= statePrepared) {
                    if (LogUtil.isEnabled())
                        LogUtil.info(TAG, "##### Play #####");

                    try {
                        if (!this.mediaPlayer.isPlaying())
                            this.mediaPlayer.start();
                        setState(stateStarted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                startFadeIn();
            }
            targetState = stateStarted;
        }
    }

    /**
     * Also true for paused and completed; false after stop or an error because the player is then
     * null.
     */
    boolean isInitialized() {
        return this.mediaPlayer != null
                && this.state.getState() >= stateInitialized;
    }

    /**
     * Moves to paused from prepared or completed too; the player's pause is called only when it is
     * actually playing.
     */
    void pause() {
        synchronized (this) {
            if (isInitialized()
                    && this.state.getState() >= statePrepared) {
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "##### Pause #####");

                try {
                    if (this.state.getState() >= stateStarted
                            && this.mediaPlayer.isPlaying())
                        this.mediaPlayer.pause();
                    setState(statePaused);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.targetState = statePaused;
        }
    }

    /**
     * Before preparation only the target is recorded, and onPrepared then calls stop.
     */
    void stop() {
        synchronized (this) {
            if (isInitialized()
                    && this.state.getState() >= statePrepared) {
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "##### Stop #####");

                try {
                    this.mediaPlayer.stop();
                    setState(stateStopped);
                    // After stop the player is dropped while the state stays stateStopped.
                    // isInitialized() is then false, so play() does nothing until setDataSource
                    // is called again.
                    release(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            this.targetState = stateStopped;
        }
    }

    /**
     * Reads the player only while started or paused; in prepared or completed it returns the
     * cached value, and 0 when not initialized. The cached value also feeds the error
     * reclassification in setState.
     */
    long getCurrentPosition() {
        synchronized (this) {
            long position = 0L;

            if (isInitialized()) {
                if (this.state.getState() == stateStarted
                        || this.state.getState() == statePaused) {
                    this.lastPosition = position = this.mediaPlayer.getCurrentPosition();
                } else {
                    position = this.lastPosition;
                }
            }
            return position;
        }
    }

    /**
     * The player is asked only while actually playing, so a prepared but never started source
     * reports 0. After pausing, the last value read during playback is returned.
     */
    long getDuration() {
        synchronized (this) {
            long duration = 0L;
            if (isInitialized()
                    && this.state.getState() >= statePrepared) {
                if (this.state.getState() == stateStarted
                        && this.mediaPlayer.isPlaying()) {
                    this.duration = duration = this.mediaPlayer.getDuration();
                } else {
                    duration = this.duration;
                }
            }
            return duration;
        }
    }

    /**
     * Example: 40 percent of a 200000 ms duration gives 80000; the product is computed as long.
     * The nested lock in getDuration is reentrant.
     */
    long getBufferedPosition() {
        synchronized (this) {
            long duration = getDuration();
            return duration > 0 ? this.bufferPercent * duration / 100 : 0;
        }
    }

    void releaseAll() {
        release(true);
    }

    //wseemann.media.FFmpegMediaPlayer.OnBufferingUpdateListener
    @Override
    public void onBufferingUpdate(FFmpegMediaPlayer mp, int percent) {
        // Keeps the highest percent seen, so a lower report never moves the buffered position
        // back; reports from a replaced player are ignored.
        synchronized (this) {
            if (mp != null && mp.equals(this.mediaPlayer)) {
                if (LogUtil.isEnabled())
                    LogUtil.verbose(TAG, String.format(Locale.US, "##### onBufferingUpdate(%d%%) #####", percent));
                this.bufferPercent = this.bufferPercent < percent ? percent : this.bufferPercent;
            }
        }
    }

    //wseemann.media.FFmpegMediaPlayer.OnCompletionListener
    @Override
    public void onCompletion(FFmpegMediaPlayer mp) {
        synchronized (this) {
            // Completed still counts as prepared, so a later play() restarts the player.
            if (mp != null && mp.equals(this.mediaPlayer)) {
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "##### onCompletion #####");
                setState(stateCompleted);
            }
        }
    }

    //wseemann.media.FFmpegMediaPlayer.OnErrorListener
    @Override
    public boolean onError(FFmpegMediaPlayer mp, int what, int extra) {
        // Returns true even for a callback from a replaced player, which is otherwise ignored. The
        // error is recorded through setState, which may reclassify extra, then the player is
        // dropped while the error state stays.
        synchronized (this) {
            if (mp != null && mp.equals(this.mediaPlayer)) {
                if (LogUtil.isEnabled()) {
                    String whatStr, extraStr;
                    switch (what) {
                        case errorServerDied:
                            whatStr = "MEDIA_ERROR_SERVER_DIED";
                            break;
                        case errorUnknown:
                            whatStr = "MEDIA_ERROR_UNKNOWN";
                            break;
                        default:
                            whatStr = "UNKNOWN(what: " + what + ")";
                            break;
                    }

                    switch (extra) {
                        case errorMalformed:
                            extraStr = "MEDIA_ERROR_MALFORMED";
                            break;
                        case errorTimedOut:
                            extraStr = "MEDIA_ERROR_TIMED_OUT";
                            break;
                        case errorIo:
                            extraStr = "MEDIA_ERROR_IO";
                            break;
                        case errorUnsupported:
                            extraStr = "MEDIA_ERROR_UNSUPPORTED";
                            break;
                        case errorSystem:
                            extraStr = "MEDIA_ERROR_SYSTEM";
                            break;
                        default:
                            extraStr = "UNKNOWN(extra: " + extra + ")";
                            break;
                    }

                    LogUtil.info(TAG, String.format(Locale.US, "##### onError(%s / %s) #####", whatStr, extraStr));
                }
                setState(stateError, what, extra);
                release(false);
            }
        }
        return true;
    }

    //wseemann.media.FFmpegMediaPlayer.OnPreparedListener
    @Override
    public void onPrepared(FFmpegMediaPlayer mp) {
        synchronized (this) {
            // play, stop and pause lock again on the same object, which works because the lock is
            // reentrant. A target of initialized leaves the source prepared and waiting.
            if (mp != null && mp.equals(this.mediaPlayer)) {
                if (LogUtil.isEnabled())
                    LogUtil.info(TAG, "##### onPrepared #####");

                setState(statePrepared);

                if (this.targetState != stateInitialized) {
                    if (this.targetState == stateStarted) {
                        play();
                    } else if (this.targetState == stateStopped) {
                        stop();
                    } else if (this.targetState == statePaused) {
                        pause();
                    }
                }
            }
        }
    }
}
