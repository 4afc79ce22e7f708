package com.pribenix.akconnect.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import com.pribenix.akconnect.control.ControlManager;
import com.pribenix.akconnect.control.ControlServer;
import com.pribenix.akconnect.local.browse.BrowseManager;
import com.pribenix.akconnect.local.server.LocalWebServer;
import com.pribenix.akconnect.model.device.BaseDevice;
import com.pribenix.akconnect.model.device.Device2;
import com.pribenix.akconnect.model.device.DeviceType;
import com.pribenix.akconnect.model.device.LocalRenderer;
import com.pribenix.akconnect.model.device.LocalServer;
import com.pribenix.akconnect.model.device.RemoteRendererDevice;
import com.pribenix.akconnect.model.device.RemoteServerDevice;
import com.pribenix.akconnect.model.device.Renderer;
import com.pribenix.akconnect.model.device.Server2;
import com.pribenix.akconnect.model.device.ServerListener;
import com.pribenix.akconnect.model.device.TidalDevice;
import com.pribenix.akconnect.streaming.proxy.HttpProxy;
import com.pribenix.upnp.ControlPointAccess;
import com.pribenix.upnp.UpnpHost;
import com.pribenix.upnp.UpnpUuid;
import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.log.LogUtil;
import com.pribenix.upnp.media.DiscoveryHandler;
import com.pribenix.upnp.media.MediaController;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Singleton that owns the UPnP control point, the network monitor, the local server and renderer,
 * and the current source, renderer and menu selections. Listener lists are copied under their own
 * lock before callbacks run, so a listener may add or remove itself while being notified.
 */
public class AkConnectManager implements
        ServiceController,
        com.pribenix.akconnect.model.device.DeviceListener,
        NetworkMonitor.ConnectionListener {

    private final String tag = LogUtil.getTag(getClass());

    private static AkConnectManager instance = null;
    private boolean akDevicesOnly = false;
    private boolean started = false;

    /**
     * Held weakly so the singleton does not keep the Context alive; once it is collected,
     * registering and unregistering the shutdown receiver do nothing.
     */
    private final WeakReference<Context> contextRef;

    private final ControlPointAccess controlPoint;
    private final MediaController upnpDeviceManager;
    private final UpnpHost upnpContext;
    private final NetworkMonitor localServer;
    private final PlaybackController stateManager;
    private final ContentLoader playerController;

    private final List<BaseDevice> sourceProviders;
    private final List<RemoteServerDevice> remoteEntries;
    private Server2 currentSource;

    private final List<RemoteRendererDevice> rendererDevices;
    private Renderer currentRenderer;

    private MainMenu currentMenu;

    private final LocalServer localServerSource;
    private final LocalRenderer localRendererSource;

    private final List<ServiceController.ListObserver> entryListeners;
    private final List<ServiceController.ListListener> sourceListeners;
    private final List<ServiceController.ItemObserver> deviceListeners;
    private final List<ServiceController.ItemListener> rendererListeners;
    private final List<ServiceController.DeviceListener> stateListeners;

    /**
     * Discovered devices are compared with equals: removal builds a fresh wrapper from the
     * DeviceInfo, so it must equal the stored one for the entry to be found.
     */
    private com.pribenix.upnp.media.DeviceListener speakerListener = new com.pribenix.upnp.media.DeviceListener() {

        @Override
        public void onDeviceAdded(DeviceInfo di) {
            RemoteServerDevice remoteDevice = new RemoteServerDevice(getContext(), upnpContext, di);
            if (remoteEntries.contains(remoteDevice)) {
                return;
            }

            remoteEntries.add(remoteDevice);
            notifyServerAdded(remoteDevice);
            // The false flag here matches the one passed when a server is added; removal passes
            // true.
            stateManager.updateServerState(remoteDevice, false);
        }

        @Override
        public void onDeviceRemoved(DeviceInfo di) {
            RemoteServerDevice remoteDevice = new RemoteServerDevice(getContext(), upnpContext, di);
            boolean removed = false;
            synchronized (remoteEntries) {
                if (remoteEntries.contains(remoteDevice)) {
                    remoteEntries.remove(remoteDevice);
                    removed = true;
                }
            }

            if (!removed) {
                return;
            }

            notifyServerRemoved(remoteDevice);
            stateManager.updateServerState(remoteDevice, true);

            // Losing the selected server falls back to the local server, the same path taken when
            // the current source disconnects.
            if (remoteDevice.equals(currentSource)) {
                selectList(null, false);
                StatusNotifier.getInstance().publish(1);
            }
        }

        @Override
        public void onDevicesChanged(DeviceInfo[] dis) {
        }

    };

    private com.pribenix.upnp.media.DeviceListener rendererListener = new com.pribenix.upnp.media.DeviceListener() {

        @Override
        public void onDeviceAdded(DeviceInfo di) {
            RemoteRendererDevice remoteDevice = new RemoteRendererDevice(getContext(), upnpContext, di);
            // When akDevicesOnly is set, renderers whose model is not UpnpUuid.Vendor.AK never
            // enter the list.
            if (akDevicesOnly && remoteDevice.getVendor() != UpnpUuid.Vendor.AK) {
                return;
            }

            if (rendererDevices.contains(remoteDevice)) {
                return;
            }

            rendererDevices.add(remoteDevice);
            notifyRendererAdded(remoteDevice);
        }

        @Override
        public void onDeviceRemoved(DeviceInfo di) {
            RemoteRendererDevice remoteDevice = new RemoteRendererDevice(getContext(), upnpContext, di);
            boolean removed = false;
            synchronized (rendererDevices) {
                removed = rendererDevices.remove(remoteDevice);
            }

            if (!removed) {
                return;
            }

            notifyRendererRemoved(remoteDevice);

            // Losing the selected renderer falls back to the local renderer.
            if (remoteDevice.equals(currentRenderer)) {
                setCurrentRenderer(null);
                StatusNotifier.getInstance().publish(2);
            }
        }

        @Override
        public void onDevicesChanged(DeviceInfo[] dis) {
        }

    };

    private ServerListener sourceSelectionListener = new ServerListener() {

        @Override
        public void onContentChanged(Server2 server, String name) {
            stateManager.updateServerState(server, false);
        }
    };

    /**
     * Device shutdown runs the same teardown as an explicit stop().
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                stop();
            }
        }
    };

    /**
     * Selections start on the local server and local renderer, and a null selection later falls
     * back to them. In this class currentSource and currentRenderer are therefore never left null.
     */
    private AkConnectManager(Context context) {
        contextRef = new WeakReference<>(context);

        ControlServer controlServer = new ControlServer(context);
        upnpContext = new ControlManager(context, controlServer);

        controlPoint = upnpContext.getController();
        upnpDeviceManager = upnpContext.getMediaManager();

        localServer = new NetworkMonitor(context, this);

        sourceProviders = new ArrayList<>();
        remoteEntries = new ArrayList<>();

        localServerSource = new LocalServer(context);
        currentSource = localServerSource;

        localRendererSource = new LocalRenderer(context);
        currentRenderer = localRendererSource;

        rendererDevices = new ArrayList<>();

        currentMenu = MainMenu.LIBRARY;

        entryListeners = new ArrayList<>();
        sourceListeners = new ArrayList<>();
        deviceListeners = new ArrayList<>();
        rendererListeners = new ArrayList<>();
        stateListeners = new ArrayList<>();

        stateManager = new PlaybackController(context);
        playerController = new ContentLoader();

        this.sourceProviders.add(new TidalDevice(context));

        BrowseManager.initialize(context);
        LocalWebServer.initialize(context, controlServer);
        // streaming proxy port
        HttpProxy.initialize(50010);
    }

    private void unregisterShutdownReceiver() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        context.unregisterReceiver(shutdownReceiver);
    }

    /**
     * Snapshot under the lock so callbacks run without holding it and later registration changes
     * do not affect an ongoing notification.
     */
    private ListObserver[] getEntryListeners() {
        synchronized (entryListeners) {
            return entryListeners.toArray(new ListObserver[entryListeners.size()]);
        }
    }

    private ListListener[] getSourceListeners() {
        synchronized (sourceListeners) {
            return sourceListeners.toArray(new ListListener[sourceListeners.size()]);
        }
    }

    private ItemObserver[] getDeviceListeners() {
        synchronized (deviceListeners) {
            return deviceListeners.toArray(new ItemObserver[deviceListeners.size()]);
        }
    }

    private ItemListener[] getRendererListeners() {
        synchronized (rendererListeners) {
            return rendererListeners.toArray(new ItemListener[rendererListeners.size()]);
        }
    }

    private DeviceListener[] getStateListeners() {
        synchronized (stateListeners) {
            return stateListeners.toArray(new DeviceListener[stateListeners.size()]);
        }
    }

    /**
     * Only the first call creates the instance; later calls, even with another Context, are
     * ignored. getInstance() returns null until this has run.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AkConnectManager(context);
        }
    }

    private void notifyServerAdded(Server2 ds) {
        ListObserver[] u = getEntryListeners();
        for (ListObserver l : u) {
            l.onListUpdated(ds);
        }
    }

    private void notifyRendererAdded(Renderer r) {
        ItemObserver[] u = getDeviceListeners();
        for (ItemObserver l : u) {
            l.onItemUpdated(r);
        }
    }

    private void notifyServerRemoved(Server2 ds) {
        ListObserver[] u = getEntryListeners();
        for (ListObserver l : u) {
            l.onListRemoved(ds);
        }
    }

    private void notifyMenuChanged(MainMenu menu) {
        DeviceListener[] list = getStateListeners();
        for (DeviceListener l : list) {
            l.onMenuChanged(menu);
        }
    }

    private void notifyRendererRemoved(Renderer r) {
        ItemObserver[] u = getDeviceListeners();
        for (ItemObserver l : u) {
            l.onItemRemoved(r);
        }
    }

    private void notifyServerSelected(Server2 ds) {
        ListListener[] u = getSourceListeners();
        for (ListListener l : u) {
            l.onListAdded(ds);
        }
    }

    private void notifyRendererSelected(Renderer r) {
        ItemListener[] u = getRendererListeners();
        for (ItemListener l : u) {
            l.onItemAdded(r);
        }
    }

    public static ServiceController getInstance() {
        return instance;
    }

    private Context getContext() {
        return contextRef.get();
    }

    /**
     * Starts only when the network monitor reports an IP. An IOException is printed and swallowed,
     * so startDiscovery and connectivity handling carry on without the server.
     */
    private void startLocalWebServer() {
        try {
            if (localServer.hasIp()) {
                if (LogUtil.isEnabled()) {
                    LogUtil.debug(tag, "##### Start Local Web Server. #####");
                }

                LocalWebServer alb = LocalWebServer.getInstance();
                alb.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopLocalWebServer() {
        LocalWebServer lws = LocalWebServer.getInstance();
        if (lws.isRunning()) {
            if (LogUtil.isEnabled()) {
                LogUtil.debug(tag, "##### Stop Local Web Server. #####");
            }

            lws.stop();
        }
    }

    /**
     * Runs on every connectivity change, whether or not the address actually changed.
     */
    private void restartLocalWebServer() {
        stopLocalWebServer();
        startLocalWebServer();
    }

    /**
     * Binds to the current IP, so a restart after an address change binds to the new one.
     */
    private void startStreamingServer() {
        if (localServer.hasIp()) {
            try {
                HttpProxy.getInstance().start(localServer.getIp());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void stopStreamingServer() {
        HttpProxy.getInstance().stop();
    }

    private void restartStreamingServer() {
        stopStreamingServer();
        startStreamingServer();
    }

    private void startSourceProviders() {
        for (BaseDevice bd : sourceProviders) {
            bd.connect2();
            bd.addStateListener(this);
        }
    }

    /**
     * The state listener is removed before disconnecting, so this disconnect does not reach
     * onStateChanged and switch the selected source.
     */
    private void stopSourceProviders() {
        for (BaseDevice bd : sourceProviders) {
            bd.removeStateListener(this);
            bd.disconnect2();
        }
    }

    /**
     * The local server and renderer are named after the device IP. getEntryById matches on that
     * name, so after an address change the local server is found only under the new IP.
     */
    private void updateSourceAddresses() {
        localServerSource.setAddress(localServer.getIp());
        localRendererSource.setAddress(localServer.getIp());
    }

    private void registerShutdownReceiver() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        context.registerReceiver(
                shutdownReceiver,
                new IntentFilter(Intent.ACTION_SHUTDOWN)
        );
    }

    /**
     * Local types return the local devices. Other types are searched among the source providers
     * only when transferable, and the first provider of that type wins. Anything else yields null.
     */
    @Override
    public Device2 findDevice(DeviceType type) {
        BaseDevice result = null;
        if (type == DeviceType.LOCAL_SERVER) {
            return localServerSource;
        }

        if (type == DeviceType.LOCAL_RENDERER) {
            return localRendererSource;
        }

        if (type.isTransferable()) {
            for (BaseDevice bd : sourceProviders) {
                if (bd.getType() != type) {
                    continue;
                }
                return bd;
            }
        }
        return result;
    }

    /**
     * Returns null for a null or empty id. Lists are scanned in getLists() order, so the local
     * server wins a name clash.
     */
    @Override
    public Server2 getEntryById(String id) {
        if ((id == null) || id.isEmpty()) {
            return null;
        }

        for (Server2 ds : getLists()) {
            if (!id.equals(ds.getName())) {
                continue;
            }

            return ds;
        }
        return null;
    }

    /**
     * Does nothing if already started; stop() clears the flag, so a later call starts again.
     */
    @Override
    public synchronized void startDiscovery() {
        if (started) {
            return;
        }

        if (upnpDeviceManager != null) {
            DiscoveryHandler dh1 = upnpDeviceManager.getServerHandler();
            if (dh1 != null) {
                dh1.addListener(speakerListener);
            }

            DiscoveryHandler dh2 = upnpDeviceManager.getRendererHandler();
            if (dh2 != null) {
                dh2.addListener(rendererListener);
            }
        }

        localServer.start();

        // Without an IP the control point stays stopped. The connectivity callback starts it once
        // an address appears.
        if (localServer.hasIp()) {
            if (controlPoint != null) {
                controlPoint.start();
            }
        }

        updateSourceAddresses();
        BrowseManager.getInstance().registerObserver();

        localServerSource.startListening();
        localServerSource.addListener(sourceSelectionListener);

        localRendererSource.start();

        // The current source is connected and handed to the play queue before the source providers
        // are started.
        if (currentSource != null) {
            currentSource.connect();
            playerController.setServer(currentSource);
        }

        stateManager.setCurrentRenderer(currentRenderer);

        startSourceProviders();
        startLocalWebServer();
        startStreamingServer();

        registerShutdownReceiver();

        // Set last, so a start that throws part-way is retried by the next call.
        started = true;
    }

    /**
     * A listener already registered is ignored, so it gets one callback per event and one remove
     * call unregisters it. The other add methods follow the same rule.
     */
    @Override
    public void addDeviceListener(DeviceListener listener) {
        synchronized (stateListeners) {
            if (stateListeners.contains(listener)) {
                return;
            }

            stateListeners.add(listener);
        }
    }

    @Override
    public void addItemListener(ItemListener listener) {
        synchronized (rendererListeners) {
            if (rendererListeners.contains(listener)) {
                return;
            }

            rendererListeners.add(listener);
        }
    }

    @Override
    public void addListListener(ListListener listener) {
        synchronized (sourceListeners) {
            if (sourceListeners.contains(listener)) {
                return;
            }

            sourceListeners.add(listener);
        }
    }

    @Override
    public void addItemObserver(ItemObserver listener) {
        synchronized (deviceListeners) {
            if (deviceListeners.contains(listener)) {
                return;
            }

            deviceListeners.add(listener);
        }
    }

    @Override
    public void addListObserver(ListObserver listener) {
        synchronized (entryListeners) {
            if (entryListeners.contains(listener)) {
                return;
            }

            entryListeners.add(listener);
        }
    }

    /**
     * Null selects the local renderer. The field is swapped under the lock, and listeners are told
     * only on a real change, outside the lock.
     */
    @Override
    public void setCurrentRenderer(Renderer renderer) {
        boolean changed = false;
        Renderer ir = renderer;
        if (ir == null) {
            ir = localRendererSource;
        }

        synchronized (this) {
            changed = ((currentRenderer == null) || !currentRenderer.equals(ir));
            if (changed) {
                currentRenderer = ir;
                stateManager.setCurrentRenderer(currentRenderer);
            }
        }

        if (changed) {
            notifyRendererSelected(currentRenderer);
        }
    }

    /**
     * Null selects the local server. With force set, even the same source is disconnected and
     * reconnected and listeners are told again. The old source is always disconnected before the
     * new one connects.
     */
    @Override
    public void selectList(Server2 server, boolean force) {
        boolean needsUpdate = false;
        Server2 ds = server;

        if (ds == null) {
            ds = localServerSource;
        }

        synchronized (this) {
            if (force) {
                needsUpdate = true;
            } else {
                needsUpdate = ((currentSource == null) || !currentSource.equals(ds));
            }

            if (needsUpdate) {
                if (currentSource != null) {
                    currentSource.disconnect();
                }

                currentSource = ds;
                currentSource.connect();
                playerController.setServer(currentSource);
            }
        }

        if (needsUpdate) {
            notifyServerSelected(currentSource);
        }
    }

    /**
     * The playback controller gets the inverted flag. Fallback to the local server happens only
     * when the current source itself lost its connection and its active state changed.
     */
    @Override
    public void onStateChanged(BaseDevice sender, boolean connected, boolean activeStateChanged) {
        stateManager.updateDeviceState(sender, !connected);

        if (!connected && activeStateChanged) {
            if ((currentSource != null) && currentSource.equals(sender)) {
                selectList(null, false);
                StatusNotifier.getInstance().publish(1);
            }
        }
    }

    /**
     * Records the current menu; a null menu is ignored, and listeners hear only of a real change.
     */
    @Override
    public void setCurrentMenu(MainMenu menu) {
        if (menu == null) {
            return;
        }

        boolean changed = false;
        synchronized (this) {
            changed = (currentMenu != menu);
            if (changed) {
                currentMenu = menu;
            }
        }

        if (changed) {
            notifyMenuChanged(currentMenu);
        }
    }

    /**
     * Addresses are refreshed and both servers restarted first, so the fallback and control-point
     * steps below see the new IP.
     */
    @Override
    public void onStateChanged(boolean connected, String ip) {
        if (LogUtil.isEnabled()) {
            LogUtil.warn(tag, "onChangeConnectivity", String.format(Locale.US, "connected: %s, ip: %s",
                connected ? "true" : "false", ip != null ? ip : "null"));
        }

        updateSourceAddresses();
        restartLocalWebServer();
        restartStreamingServer();

        boolean hasAddress = ((ip != null) && !ip.isEmpty());

        // Without a connection, only selections that report themselves inactive fall back to
        // local.
        if (!connected) {
            if ((currentSource != null) && !currentSource.isActive()) {
                selectList(null, false);
                StatusNotifier.getInstance().publish(1);
            }

            if ((currentRenderer != null) && !currentRenderer.isActive()) {
                setCurrentRenderer(null);
                StatusNotifier.getInstance().publish(2);
            }
        } else if (!hasAddress) {
            if (currentSource instanceof RemoteServerDevice) {
                selectList(null, false);
                StatusNotifier.getInstance().publish(1);
            }

            if (currentRenderer instanceof RemoteRendererDevice) {
                setCurrentRenderer(null);
                StatusNotifier.getInstance().publish(2);
            }
        }

        // The control point is always stopped if running and restarted only when an address is
        // present.
        if (controlPoint != null) {
            if (controlPoint.isRunning()) {
                controlPoint.stop();
            }

            if (hasAddress) {
                controlPoint.start();
            }
        }
    }

    /**
     * Does nothing unless started.
     */
    @Override
    public synchronized void stop() {
        if (!started) {
            return;
        }

        if (currentSource != null) {
            currentSource.disconnect();
        }

        stateManager.stop();

        localServerSource.removeListener(sourceSelectionListener);
        localServerSource.stopListening();

        localRendererSource.stop();
        localServer.stop();

        playerController.setServer((Server2) null);

        stopLocalWebServer();
        stopStreamingServer();
        stopSourceProviders();

        if (upnpDeviceManager != null) {
            DiscoveryHandler dh1 = upnpDeviceManager.getServerHandler();
            if (dh1 != null) {
                dh1.removeListener(speakerListener);
            }

            DiscoveryHandler dh2 = upnpDeviceManager.getRendererHandler();
            if (dh2 != null) {
                dh2.removeListener(rendererListener);
            }
        }

        if (controlPoint != null) {
            controlPoint.stop();
        }

        BrowseManager.getInstance().unregisterObserver();
        unregisterShutdownReceiver();

        // Discovered devices are cleared so the next start rediscovers them.
        remoteEntries.clear();
        rendererDevices.clear();

        // Selections and menu are reset by direct assignment, so no selection or menu listeners
        // are notified.
        currentSource = localServerSource;
        currentRenderer = localRendererSource;
        currentMenu = MainMenu.LIBRARY;

        started = false;
    }

    @Override
    public void removeDeviceListener(DeviceListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    @Override
    public void removeItemListener(ItemListener listener) {
        synchronized (rendererListeners) {
            rendererListeners.remove(listener);
        }
    }

    @Override
    public void removeListListener(ListListener listener) {
        synchronized (sourceListeners) {
            sourceListeners.remove(listener);
        }
    }

    @Override
    public void removeItemObserver(ItemObserver listener) {
        synchronized (deviceListeners) {
            deviceListeners.remove(listener);
        }
    }

    @Override
    public void removeListObserver(ListObserver listener) {
        synchronized (entryListeners) {
            entryListeners.remove(listener);
        }
    }

    @Override
    public synchronized boolean isConnected() {
        return started;
    }

    /**
     * Only requests a new search. Results arrive through the discovery listeners, which exist only
     * between startDiscovery and stop.
     */
    @Override
    public void reset() {
        if (upnpDeviceManager != null) {
            upnpDeviceManager.search();
        }
    }

    /**
     * Returns a new list on each call, ordered local server, source providers, then discovered
     * servers.
     */
    @Override
    public List<Server2> getLists() {
        List<Server2> result = new ArrayList<>();

        if (localServerSource != null) {
            result.add(localServerSource);
        }

        synchronized (sourceProviders) {
            result.addAll(sourceProviders);
        }

        synchronized (remoteEntries) {
            result.addAll(remoteEntries);
        }

        return result;
    }

    /**
     * Returns a new list on each call, with the local renderer first.
     */
    @Override
    public List<Renderer> getItems() {
        List<Renderer> result = new ArrayList<>();

        if (localRendererSource != null) {
            result.add(localRendererSource);
        }

        synchronized (rendererDevices) {
            result.addAll(rendererDevices);
        }
        return result;
    }

    @Override
    public Server2 getLocalServer() {
        return localServerSource;
    }

    @Override
    public Server2 getSelectedList() {
        synchronized (this) {
            return currentSource;
        }
    }

    @Override
    public Renderer getCurrentItem() {
        synchronized (this) {
            return currentRenderer;
        }
    }

    @Override
    public MainMenu getCurrentMenu() {
        return currentMenu;
    }

    @Override
    public @NonNull
    PlaybackController getPlaybackController() {
        return stateManager;
    }

    @Override
    public @NonNull
    ContentLoader getContentLoader() {
        return playerController;
    }

    @Override
    public ControlPointAccess getControlPointAccess() {
        return controlPoint;
    }

    @Override
    public NetworkMonitor getNetworkMonitor() {
        return localServer;
    }
}
