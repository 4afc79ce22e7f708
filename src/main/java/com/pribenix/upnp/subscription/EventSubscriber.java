/*
 * Manages one GENA event subscription to a single UPnP service on a device through a Cling control
 * point, with subclasses naming the service type and parsing events. start() finds the service,
 * wraps it in a SubscriptionCallback whose hooks first pass through matchesDevice, and executes
 * it; Cling then drives onEstablished, onEventReceived, onEventsMissed, onEnded and onFailed. A
 * failed renewal or a failure carrying an exception triggers restartSubscription, which ends the
 * old callback and executes a fresh one; any other end or failure calls stop(). The callback,
 * target and flags are changed under the instance lock, while end() and execute() run outside it.
 * Once stopped, the instance stays stopped: restarts are refused and any later callback ends the
 * subscription.
 */
package com.pribenix.upnp.subscription;

import com.pribenix.upnp.device.DeviceInfo;
import com.pribenix.upnp.log.LogUtil;

import java.util.Map;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.controlpoint.SubscriptionCallback;
import org.fourthline.cling.model.gena.CancelReason;
import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UDAServiceType;

/**
 * Superclass of a UPnP events subscriber
 */
public abstract class EventSubscriber {

    protected final String logTag = LogUtil.getTag(getClass());
    /**
     * Requested subscription duration in seconds, passed to each new SubscriptionCallback;
     * defaults to 1800, which is 30 minutes.
     */
    protected int subscriptionTimeout = 1800;
    protected ControlPoint controlPoint = null;
    protected DeviceInfo device = null;
    /**
     * Non-null while a subscription is running or being set up; start() does nothing while it is
     * set, so a second start() without stop() is ignored.
     */
    protected SubscriptionCallback callback = null;
    /**
     * Becomes true on the first Cling callback, through matchesDevice or a subclass's notify
     * method; stop() only ends the callback once this is true.
     */
    protected boolean subscribed = false;
    /**
     * Set by stop() and never cleared in this class.
     */
    protected boolean stopped = false;
    protected EventListener listener = null;
    protected Object userData = null;

    /**
     * Instantiates a new Event subscriber.
     */
    public EventSubscriber() {
        this(1800);
    }

    /**
     * Instantiates a new Event subscriber.
     *
     * @param timeoutSeconds the timeout seconds for the subscription
     */
    public EventSubscriber(int timeoutSeconds) {
        subscriptionTimeout = timeoutSeconds;
    }

    /**
     * Gets the type name of the service to subscribe to.
     *
     * @return the service type name
     */
    protected abstract String getServiceType();

    /**
     * Replaces the current subscription with a new one after a renewal failure or exception, and
     * refuses once stopped. The work is split into three locked sections so that end() and
     * execute(), which call into Cling, run without holding the lock.
     */
    private void restartSubscription() {
        synchronized (this) {
            if (stopped) {
                if (LogUtil.isEnabled())
                    LogUtil.error(logTag, "restartSubscription", "##### CANNOT restart subscription!! This event subscriber is not usable!! #####");
                return;
            }
        }

        if (LogUtil.isEnabled())
            LogUtil.error(logTag, "restartSubscription", "##### Restart subscription!! #####");

        SubscriptionCallback stopCallback = null;
        synchronized (this) {
            if (callback != null) {
                // Take the old callback and clear the field, so a concurrent stop() finds nothing
                // to end a second time.
                stopCallback = callback;
                callback = null;
            }
        }

        if (stopCallback != null) {

            if (LogUtil.isEnabled())
                LogUtil.error(logTag, "restartSubscription", "##### Stop Previous subscription!! #####");

            stopCallback.end();
        }

        SubscriptionCallback newCallback = null;
        synchronized (this) {
            // stop() may have cleared controlPoint and device in the meantime; then no new
            // subscription is built.
            if (controlPoint != null && device != null) {
                callback = createCallback();
                newCallback = callback;
                if (callback == null) {
                    if (LogUtil.isEnabled())
                        LogUtil.error(logTag, "restartSubscription", "##### Failed to restart subscription!! #####");

                    // The service is no longer found on the device, so the target is dropped and a
                    // later start() can set a new one.
                    controlPoint = null;
                    device = null;
                }
            }
        }

        if (newCallback != null) {

            if (LogUtil.isEnabled())
                LogUtil.error(logTag, "restartSubscription", "##### Start new subscription!! #####");

            controlPoint.execute(newCallback);
        }
    }

    /**
     * Gets the SubscriptionCallback instance for a device and a service type.
     *
     * @return the SubscriptionCallback instance for the device and the service type
     */
    private SubscriptionCallback createCallback() {
        // find the service
        Service service = findService();
        // Returns null when the device lacks the service, which start() and restartSubscription()
        // treat as failure by clearing their target.
        if (service == null)
            return null;

        // Every Cling hook is forwarded only after matchesDevice, which also records that the
        // subscription is live and ends it if the subscriber was stopped in the meantime.
        return new SubscriptionCallback(service, subscriptionTimeout) {

            @Override
            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
                if (matchesDevice(subscription)) {
                    EventSubscriber.this.onEnded(subscription, reason, response);
                }
            }

            @Override
            protected void established(GENASubscription subscription) {
                if (matchesDevice(subscription)) {
                    EventSubscriber.this.onEstablished(subscription);
                }
            }

            @Override
            protected void eventReceived(GENASubscription subscription) {
                if (matchesDevice(subscription)) {
                    EventSubscriber.this.onEventReceived(subscription);
                }
            }

            @Override
            protected void eventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
                if (matchesDevice(subscription)) {
                    EventSubscriber.this.onEventsMissed(subscription, numberOfMissedEvents);
                }
            }

            @Override
            protected void failed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception,
                                  String defaultMsg) {
                if (matchesDevice(subscription)) {
                    EventSubscriber.this.onFailed(subscription, responseStatus, exception, defaultMsg);
                }
            }
        };
    }

    /**
     * Gets the state variable value for SubscriptionCallback.
     *
     * @param subscription the subscription
     * @param name         the name
     * @return the state variable value for SubscriptionCallback
     */
    protected StateVariableValue getStateVariableValue(GENASubscription subscription, String name) {
        // Returns null for a null subscription, a null or empty name, a missing map, an absent
        // name, or a value of another type.
        if (subscription == null || name == null || name.isEmpty())
            return null;

        @SuppressWarnings("unchecked")
        final Map<String, StateVariableValue> values = subscription.getCurrentValues();
        if (values != null) {
            Object value = values.get(name);
            if (value != null && (value instanceof StateVariableValue)) {
                return (StateVariableValue) value;
            }
        }
        return null;
    }

    /**
     * End a subscription.
     */
    public void stop() {
        if (LogUtil.isEnabled())
            LogUtil.debug(logTag, "stopSubscription", "Stop subscription");

        SubscriptionCallback stopCallback = null;
        synchronized (this) {
            // If no Cling callback has arrived yet, the callback is left running here. The first
            // callback to arrive sees stopped in matchesDevice and calls stop() again, and by then
            // subscribed is true, so the callback is ended.
            if (subscribed && callback != null) {
                if (LogUtil.isEnabled())
                    LogUtil.error(logTag, ">>>>> Stop subscription!!");

                stopCallback = callback;
                callback = null;
                device = null;
                controlPoint = null;
            }
            // Set in every case, so restarts are refused from now on.
            stopped = true;
        }

        if (stopCallback != null) {
            // Ended outside the lock, as in restartSubscription, so Cling's work does not run
            // while holding the monitor.
            stopCallback.end();
            if (LogUtil.isEnabled())
                LogUtil.error(logTag, "<<<<< Stopped subscription!!");
        }
    }

    /**
     * Set a listener instance into the subscriber
     */
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Start subscription.
     *
     * @param controlPoint the ControlPoint instance
     * @param deviceInfo   the device to subscribe to
     */
    public void start(ControlPoint controlPoint, DeviceInfo deviceInfo) {
        SubscriptionCallback newCallback = null;
        synchronized (this) {
            // Ignored while a callback exists, or when either argument is null.
            if (callback == null && controlPoint != null && deviceInfo != null) {
                this.controlPoint = controlPoint;
                device = deviceInfo;
                callback = createCallback();
                newCallback = callback;
                // Service not found: clear the target so the subscriber stays idle and start() can
                // be retried.
                if (callback == null) {
                    device = null;
                    this.controlPoint = null;
                }
            }
        }

        if (newCallback != null) {
            // Executed with the argument rather than the field, outside the lock.
            controlPoint.execute(newCallback);
        }
    }

    /**
     * Handles events notification
     */
    protected void onEventReceived(GENASubscription subscription) {
        // Subclasses call this first and then read their own state variable.
        if (LogUtil.isEnabled())
            LogUtil.debug(logTag, "SubscriptionCallback", "Received event(sequence : " + subscription.getCurrentSequence() + ")");
    }

    /**
     * Handles events missed notification
     */
    protected void onEventsMissed(GENASubscription subscription, int numberOfMissedEvents) {
        if (LogUtil.isEnabled())
            LogUtil.debug(logTag, "SubscriptionCallback", "Missed events(count : " + numberOfMissedEvents + ")");
    }

    /**
     * Restarts only when Cling reports RENEWAL_FAILED and stop() has not run; any other reason
     * stops the subscriber for good. The listener then hears onFailed with no exception or
     * message. In the stop branch, device may just have been cleared, so the listener can receive
     * null.
     */
    protected void onEnded(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
        if (LogUtil.isEnabled())
            LogUtil.debug(logTag, "SubscriptionCallback", "Ended(reason : " + reason + ")");

        boolean isStopped;
        synchronized (this) {
            isStopped = stopped;
        }
        if (reason == CancelReason.RENEWAL_FAILED && !isStopped) {
            restartSubscription();
        } else {
            stop();
        }

        if (listener != null) {
            listener.onFailed(device, null, null, userData);
        }
    }

    /**
     * Retries only when Cling supplies an exception and stop() has not run. A failure reported
     * only through a response status, with no exception, stops the subscriber for good. The
     * listener is told in either case.
     */
    protected void onFailed(GENASubscription subscription, UpnpResponse responseStatus, Exception exception, String defaultMsg) {
        if (LogUtil.isEnabled())
            LogUtil.debug(logTag, "SubscriptionCallback", "Failed - " +
                    (exception != null ? exception.toString() : "") +
                    (defaultMsg != null ? defaultMsg : ""));

        boolean isStopped;
        synchronized (this) {
            isStopped = stopped;
        }
        if (exception != null && !isStopped) {
            restartSubscription();
        } else {
            stop();
        }

        if (listener != null) {
            listener.onFailed(device, exception, defaultMsg, userData);
        }
    }

    /**
     * Looks for the Service instance with the service type in a device.
     *
     * @return the Service instance with the service type in the device
     */
    protected Service findService() {
        // Builds a UDA service type from the subclass's name and asks the underlying Cling device
        // for it; returns null when no device is set or no service matches.
        if (device != null) {
            UDAServiceType serviceType = new UDAServiceType(getServiceType());
            return device.getDevice().findService(serviceType);
        }
        return null;
    }

    /**
     * Marks the subscription as active and checks whether it belongs to the device.
     * Stops the subscriber if it has already been stopped.
     *
     * @return true if the subscription belongs to the device, false otherwise
     */
    protected boolean matchesDevice(GENASubscription subscription) {
        boolean isStopped;
        synchronized (this) {
            // Any callback, matching or not, counts as proof that the subscription is live, which
            // lets stop() end it.
            subscribed = true;
            isStopped = stopped;
        }

        // A stopped subscriber turns every late callback into a stop() that ends the subscription,
        // and reports no match, so no handler runs.
        if (isStopped) {
            stop();
        } else {
            if (device != null && subscription != null) {
                final Service svc = subscription.getService();
                // The match is decided by DeviceInfo.equals against the Cling device that owns the
                // event's service.
                return (svc != null && device.equals(svc.getDevice()));
            }
        }
        return false;
    }

    /**
     * Handles when a event subscription is done
     */
    protected void onEstablished(GENASubscription subscription) {
        if (LogUtil.isEnabled())
            LogUtil.debug(logTag, "SubscriptionCallback", "Established");

        // Called without the lock; nothing is sent if no listener was set.
        if (listener != null) {
            listener.onEstablished(device, userData);
        }
    }
}
