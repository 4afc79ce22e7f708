/*
 * Bound Android service that owns one Cling UPnP stack. The first onBind creates it with the HTTP
 * port taken from the intent, starts it, and returns a binder whose getters read that stack.
 * onDestroy calls the stack's shutdown, which unregisters the router's network receiver and then,
 * on a new thread, shuts down the registry, router and configuration in that order. When those
 * steps finish, a SHUTDOWN_COMPLETE broadcast tells listeners, because shutdown itself returns
 * before the work is done.
 */
package com.pribenix.upnp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.pribenix.upnp.log.LogUtil;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;
import org.fourthline.cling.transport.spi.InitializationException;

public class AKUpnpService extends Service {
    private final String logTag = LogUtil.getTag(getClass());

    /**
     * Stays null until the first onBind; the binder's getters dereference it, so they rely on a
     * bind having happened.
     */
    protected UpnpService upnpService = null;
    protected UpnpServiceBinder binder = null;

    /**
     * Subclasses may override this to supply a different configuration for the same port.
     */
    protected AKUpnpConfiguration createConfiguration(final int upnpHttpPort) {
        return new AKUpnpConfiguration(upnpHttpPort);
    }

    protected class AKRouter extends AndroidRouter {
        public AKRouter(UpnpServiceConfiguration configuration,
                        ProtocolFactory protocolFactory,
                        Context context) throws InitializationException {
            super(configuration, protocolFactory, context);
        }

        @Override
        protected int getLockTimeoutMillis() {
            // 65000 ms is how long the router waits for its lock before giving up.
            return 65000;
        }
    }

    protected class AKUpnpServiceImpl extends UpnpServiceImpl {
        private final String logTag = LogUtil.getTag(getClass());

        public AKUpnpServiceImpl(UpnpServiceConfiguration configuration) {
            super(configuration);
        }

        @Override
        protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
            if (LogUtil.isEnabled()) {
                LogUtil.verbose(logTag, "##### createRouter #####");
            }
            // The outer service is passed as the Context the Android router needs.
            return new AKRouter(configuration, protocolFactory, AKUpnpService.this);
        }

        @Override
        public synchronized void shutdown() {
            if (LogUtil.isEnabled()) {
                LogUtil.verbose(logTag, "##### shutdown #####");
            }
            ((AndroidRouter)getRouter()).unregisterBroadcastReceiver();
            shutdown(true);
        }

        @Override
        protected void shutdown(boolean fromShutdownHook) {
            if (LogUtil.isEnabled()) {
                LogUtil.verbose(logTag, "##### shutdown(separateThread: " + (fromShutdownHook?"true" : "false") + ") #####");
            }
            Runnable shutdown = new Runnable() {
                public void run() {
                    if (LogUtil.isEnabled()) {
                        LogUtil.info(logTag, ">>> Shutting down UPnP service...");
                    }
                    // Each step has its own try, so a failure in one still lets the later steps
                    // and the broadcast run.
                    try { shutdownRegistry(); } catch (Exception ignored) {}
                    try { shutdownRouter(); } catch (Exception ignored) {}
                    try { shutdownConfiguration(); } catch (Exception ignored) {}
                    if (LogUtil.isEnabled()) {
                        LogUtil.info(logTag, "<<< UPnP service shutdown completed");
                    }

                    // UPnP 서비스 종료 정보 송신
                    Intent shutdownCompleteIntent = new Intent("com.pribenix.upnp.action.SHUTDOWN_COMPLETE");
                    sendBroadcast(shutdownCompleteIntent);
                }
            };
            if (fromShutdownHook) {
                new Thread(shutdown).start();
            } else {
                shutdown.run();
            }
        }
    }

    protected class UpnpServiceBinder extends Binder implements AndroidUpnpService {
        @Override
        public UpnpService get() {
            return upnpService;
        }

        @Override
        public UpnpServiceConfiguration getConfiguration() {
            return upnpService.getConfiguration();
        }

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "onBind", "UPnP Service binded.");
        }
        // Later binds reuse the same stack, so only the first intent's port is used; 5500 applies
        // when the extra is absent.
        if (upnpService == null) {
            final int upnpHttpPort = intent.getIntExtra("upnp_http_port", 5500);
            upnpService = new AKUpnpServiceImpl(createConfiguration(upnpHttpPort));
            // The stack's constructor does not start it; startup() does.
            upnpService.startup();
        }
        if (binder == null) {
            binder = new UpnpServiceBinder();
        }

        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "onCreate", "UPnP Service is created.");
        }
    }

    @Override
    public void onDestroy() {
        if (LogUtil.isEnabled()) {
            LogUtil.debug(logTag, "onDestroy", "UPnP Service has destroyed.");
        }

        if (upnpService != null) {
            // Null when the service was never bound, so nothing was started.
            upnpService.shutdown();
        }

        super.onDestroy();
    }
}
