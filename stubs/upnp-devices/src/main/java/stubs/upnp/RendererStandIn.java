/*
 * Stand-in for a UPnP renderer on the network: AVTransport (SetAVTransportURI, Play, Pause,
 * Stop, Seek, GetMediaInfo, GetPositionInfo, GetTransportInfo) and RenderingControl (volume and
 * mute, its volume range in the service description), both sending LastChange events. It fetches
 * the URL it is given over HTTP, answers error 716 for a URL it cannot fetch, counts the position
 * by the clock while playing and stops at the end of the track. Changes are sent every 250 ms at
 * most, as the stack drops events that come faster.
 */
package stubs.upnp;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Source;

import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.StateVariableAllowedValueRange;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.avtransport.AVTransportErrorCode;
import org.fourthline.cling.support.avtransport.AVTransportException;
import org.fourthline.cling.support.avtransport.AbstractAVTransportService;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.fourthline.cling.support.avtransport.lastchange.AVTransportVariable;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.lastchange.LastChangeAwareServiceManager;
import org.fourthline.cling.support.model.Channel;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DeviceCapabilities;
import org.fourthline.cling.support.model.MediaInfo;
import org.fourthline.cling.support.model.PositionInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.TransportAction;
import org.fourthline.cling.support.model.TransportInfo;
import org.fourthline.cling.support.model.TransportSettings;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.TransportStatus;
import org.fourthline.cling.support.renderingcontrol.AbstractAudioRenderingControl;
import org.fourthline.cling.support.renderingcontrol.RenderingControlException;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelMute;
import org.fourthline.cling.support.renderingcontrol.lastchange.ChannelVolume;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlVariable;

public class RendererStandIn {

    private final String friendlyName;
    private final int maxVolume;
    private final DeviceHost host = new DeviceHost();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private LastChangeAwareServiceManager<Transport> transportManager;
    private LastChangeAwareServiceManager<Volume> volumeManager;
    private final Transport transport = new Transport();
    private final Volume volume = new Volume();

    // Transport state, guarded by this.
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private String uri = "";
    private String metaData = "";
    private long durationMillis = 0;
    private long positionMillis = 0;
    private long playingSince = 0;
    private Thread download;
    private int currentVolume = 20;
    private boolean muted = false;
    // When each service last sent an event: the stack drops a LastChange sent within 200 ms of the
    // one before, so changes are gathered and sent by the clock.
    private volatile long transportEventAt = 0;
    private volatile long volumeEventAt = 0;

    public RendererStandIn(String friendlyName, int maxVolume) {
        this.friendlyName = friendlyName;
        this.maxVolume = maxVolume;
    }

    public static void main(String[] args) throws Exception {
        RendererStandIn renderer = new RendererStandIn(args.length > 0 ? args[0] : "Stand-in Renderer", 60);
        renderer.start();
        System.out.println("Renderer running (Ctrl-C stops)");
        Runtime.getRuntime().addShutdownHook(new Thread(renderer::stop));
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    public synchronized void start() throws Exception {
        AnnotationLocalServiceBinder binder = new AnnotationLocalServiceBinder();
        LocalService<Transport> transportService = binder.read(Transport.class);
        transportManager = new LastChangeAwareServiceManager<Transport>(transportService, transportParser()) {
            @Override
            protected Transport createServiceInstance() {
                return transport;
            }
        };
        transportService.setManager(transportManager);

        LocalService<Volume> volumeService = binder.read(Volume.class);
        // The description offers volumes 0..maxVolume.
        StateVariableAllowedValueRange range = volumeService.getStateVariable("Volume").getTypeDetails().getAllowedValueRange();
        Field maximum = StateVariableAllowedValueRange.class.getDeclaredField("maximum");
        maximum.setAccessible(true);
        maximum.setLong(range, maxVolume);
        volumeManager = new LastChangeAwareServiceManager<Volume>(volumeService, volumeParser()) {
            @Override
            protected Volume createServiceInstance() {
                return volume;
            }
        };
        volumeService.setManager(volumeManager);

        LocalDevice device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("renderer:" + friendlyName).getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"),
                        new ModelDetails("Stand-in Renderer", "Plays what it is sent", "1")),
                new LocalService[]{transportService, volumeService});
        host.start(device);
        clock.scheduleWithFixedDelay(this::tick, 100, 100, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        clock.shutdownNow();
        stopDownload();
        host.stop();
    }

    public synchronized TransportState getState() {
        return state;
    }

    public synchronized long getPositionMillis() {
        return positionMillis + (state == TransportState.PLAYING ? System.currentTimeMillis() - playingSince : 0);
    }

    private void tick() {
        try {
            synchronized (this) {
                if (state == TransportState.PLAYING && durationMillis > 0 && getPositionMillis() >= durationMillis) {
                    stopDownload();
                    positionMillis = 0;
                    setState(TransportState.STOPPED);
                }
            }
            long now = System.currentTimeMillis();
            if (now - transportEventAt >= 250 && !transport.getLastChange().toString().isEmpty()) {
                transportEventAt = now;
                transportManager.fireLastChange();
            }
            if (now - volumeEventAt >= 250 && !volume.getLastChange().toString().isEmpty()) {
                volumeEventAt = now;
                volumeManager.fireLastChange();
            }
        } catch (RuntimeException e) {
            // Try again on the next tick.
        }
    }

    private void setState(TransportState newState) {
        if (state == TransportState.PLAYING) {
            positionMillis = getPositionMillis();
        }
        if (newState == TransportState.PLAYING) {
            playingSince = System.currentTimeMillis();
        }
        state = newState;
        transport.getLastChange().setEventedValue(AbstractAVTransportService.getDefaultInstanceID(),
                new AVTransportVariable.TransportState(state),
                new AVTransportVariable.TransportStatus(TransportStatus.OK),
                new AVTransportVariable.CurrentTransportActions(actions()));
    }

    private TransportAction[] actions() {
        switch (state) {
            case PLAYING: return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
            case PAUSED_PLAYBACK: return new TransportAction[]{TransportAction.Stop, TransportAction.Play, TransportAction.Seek};
            case STOPPED: return new TransportAction[]{TransportAction.Play, TransportAction.Seek};
            default: return new TransportAction[0];
        }
    }

    /** Opens the URL and reads its first bytes; the rest is read in the background. */
    private void fetch(String url) throws AVTransportException {
        stopDownload();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() / 100 != 2) {
                throw new AVTransportException(716, "Resource not found: HTTP " + connection.getResponseCode());
            }
            final InputStream in = connection.getInputStream();
            if (in.read(new byte[4096]) < 0) {
                throw new AVTransportException(716, "Resource is empty");
            }
            download = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    // Bytes read are discarded and nothing is decoded. The position comes from the
                    // clock in getPositionMillis, so it advances in real time even if this
                    // download stalls or ends early, unlike a renderer whose position follows the
                    // audio it plays.
                    while (!Thread.currentThread().isInterrupted() && in.read(buffer) >= 0) {
                        // Played bytes go nowhere.
                    }
                } catch (Exception ignored) {
                    // Stopped or cut off.
                } finally {
                    connection.disconnect();
                }
            });
            download.setDaemon(true);
            download.start();
        } catch (AVTransportException e) {
            throw e;
        } catch (Exception e) {
            throw new AVTransportException(716, "Resource not found: " + e);
        }
    }

    private void stopDownload() {
        if (download != null) {
            download.interrupt();
            download = null;
        }
    }

    private static long durationOf(String metaData) {
        try {
            // The duration comes only from the first res of the DIDL-Lite metadata, never from the
            // media itself. With no metadata, no item or no duration it is 0, so tick never ends
            // the track and seek accepts any target.
            DIDLContent didl = new DIDLParser().parse(metaData);
            Res res = didl.getItems().get(0).getFirstResource();
            return ModelUtil.fromTimeString(res.getDuration()) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    private static String time(long millis) {
        return ModelUtil.toTimeString(millis / 1000);
    }

    /*
     * The fork's LastChange parsers validate against schema files it does not ship, unless it runs
     * on Android; these skip the validation.
     */
    private static AVTransportLastChangeParser transportParser() {
        return new AVTransportLastChangeParser() {
            @Override
            protected Source[] getSchemaSources() {
                return null;
            }
        };
    }

    private static RenderingControlLastChangeParser volumeParser() {
        return new RenderingControlLastChangeParser() {
            @Override
            protected Source[] getSchemaSources() {
                return null;
            }
        };
    }

    public class Transport extends AbstractAVTransportService {

        public Transport() {
            super(new LastChange(transportParser()));
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData)
                throws AVTransportException {
            synchronized (RendererStandIn.this) {
                fetch(currentURI);
                uri = currentURI;
                metaData = currentURIMetaData != null ? currentURIMetaData : "";
                durationMillis = durationOf(metaData);
                positionMillis = 0;
                getLastChange().setEventedValue(instanceId,
                        new AVTransportVariable.AVTransportURI(URI.create(uri)),
                        new AVTransportVariable.AVTransportURIMetaData(metaData),
                        new AVTransportVariable.CurrentTrackURI(URI.create(uri)),
                        new AVTransportVariable.CurrentTrackMetaData(metaData),
                        new AVTransportVariable.NumberOfTracks(new UnsignedIntegerFourBytes(1)),
                        new AVTransportVariable.CurrentTrackDuration(time(durationMillis)),
                        new AVTransportVariable.CurrentMediaDuration(time(durationMillis)));
                state = TransportState.STOPPED;
                setState(TransportState.STOPPED);
            }
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
                throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No next track");
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                return new MediaInfo(uri, metaData, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                        time(durationMillis), StorageMedium.NETWORK);
            }
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                return new TransportInfo(state, TransportStatus.OK);
            }
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                String position = time(getPositionMillis());
                return new PositionInfo(uri.isEmpty() ? 0 : 1, time(durationMillis), metaData, uri, position, position,
                        Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            synchronized (RendererStandIn.this) {
                if (state == TransportState.NO_MEDIA_PRESENT) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
                }
                stopDownload();
                setState(TransportState.STOPPED);
                positionMillis = 0;
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            // speed is never read, so any requested speed plays at the normal rate; the
            // AVTransport spec has error 717 (Play speed not supported) for a speed the renderer
            // cannot use.
            synchronized (RendererStandIn.this) {
                if (state == TransportState.NO_MEDIA_PRESENT) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
                }
                if (download == null) {
                    // Fetched again after a stop.
                    fetch(uri);
                }
                if (state != TransportState.PLAYING) {
                    setState(TransportState.PLAYING);
                }
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            synchronized (RendererStandIn.this) {
                if (state != TransportState.PLAYING) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing");
                }
                setState(TransportState.PAUSED_PLAYBACK);
            }
        }

        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
            synchronized (RendererStandIn.this) {
                // REL_TIME and ABS_TIME are handled alike, as a time within the one track;
                // TRACK_NR and the byte and frame units that AVTransport defines all get
                // SEEKMODE_NOT_SUPPORTED here.
                if (!"REL_TIME".equals(unit) && !"ABS_TIME".equals(unit)) {
                    throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
                }
                long millis;
                try {
                    millis = ModelUtil.fromTimeString(target) * 1000;
                } catch (Exception e) {
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
                }
                if (state == TransportState.NO_MEDIA_PRESENT || (durationMillis > 0 && millis > durationMillis)) {
                    throw new AVTransportException(AVTransportErrorCode.ILLEGAL_SEEK_TARGET, target);
                }
                positionMillis = millis;
                playingSince = System.currentTimeMillis();
            }
        }

        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No recording");
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "One track only");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "One track only");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
                throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                return actions();
            }
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        public void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes instanceId) throws Exception {
            transportEventAt = System.currentTimeMillis();
            super.appendCurrentState(lc, instanceId);
        }
    }

    public class Volume extends AbstractAudioRenderingControl {

        public Volume() {
            super(new LastChange(volumeParser()));
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            synchronized (RendererStandIn.this) {
                return muted;
            }
        }

        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute)
                throws RenderingControlException {
            synchronized (RendererStandIn.this) {
                muted = desiredMute;
                getLastChange().setEventedValue(instanceId,
                        new RenderingControlVariable.Mute(new ChannelMute(Channel.Master, muted)));
            }
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName)
                throws RenderingControlException {
            synchronized (RendererStandIn.this) {
                return new UnsignedIntegerTwoBytes(currentVolume);
            }
        }

        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume)
                throws RenderingControlException {
            synchronized (RendererStandIn.this) {
                // channelName is never read: every channel shares the one Master volume and mute
                // value, which are also the only ones evented.
                if (desiredVolume.getValue() > maxVolume) {
                    throw new RenderingControlException(601, "Volume above " + maxVolume);
                }
                currentVolume = desiredVolume.getValue().intValue();
                getLastChange().setEventedValue(instanceId,
                        new RenderingControlVariable.Volume(new ChannelVolume(Channel.Master, currentVolume)));
            }
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
        }

        @Override
        public void appendCurrentState(LastChange lc, UnsignedIntegerFourBytes instanceId) throws Exception {
            volumeEventAt = System.currentTimeMillis();
            super.appendCurrentState(lc, instanceId);
        }
    }
}
