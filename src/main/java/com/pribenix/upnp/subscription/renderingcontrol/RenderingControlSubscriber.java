/*
 * Subscribes to a device's RenderingControl service and turns each event's LastChange variable
 * into a parsed LastChange object for a RenderingControlListener. onEventReceived reads the string
 * value, parses it with the RenderingControl parser and passes the result to notifyLastChange,
 * which drops it once the subscriber has been stopped.
 */
package com.pribenix.upnp.subscription.renderingcontrol;

import com.pribenix.upnp.subscription.EventSubscriber;
import com.pribenix.upnp.log.LogUtil;

import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

/**
 * Events subscriber for RenderingControl
 */
public class RenderingControlSubscriber extends EventSubscriber {

    private final String serviceName = "RenderingControl";
    private final String variableName = "LastChange";

    /**
     * Instantiates a new RenderingControl events subscriber.
     */
    public RenderingControlSubscriber() {
        super();
    }

    /**
     * Marks the subscription live, as matchesDevice does, and delivers only while not stopped; a
     * listener that is not a RenderingControlListener receives no LastChange calls.
     */
    private void notifyLastChange(LastChange lastChange) {
        boolean isStopped = false;
        synchronized (this) {
            subscribed = true;
            isStopped = stopped;
        }
        if (!isStopped) {
            if (LogUtil.isEnabled()) {
                String lastChangeStr;
                try {
                    // toString() runs only when logging is on; if it throws, the exception message
                    // is logged instead and the event is still delivered.
                    lastChangeStr = lastChange.toString();
                } catch (Exception ex) {
                    lastChangeStr = ex.getMessage();
                }
                LogUtil.debug(logTag, "receivedLastChange", lastChangeStr);
            }

            if (listener != null && (listener instanceof RenderingControlListener)) {
                ((RenderingControlListener) listener).onLastChange(device, lastChange, userData);
            }
        }
    }

    @Override
    protected void onEventReceived(GENASubscription subscription) {
        super.onEventReceived(subscription);

        StateVariableValue stateVarValue = getStateVariableValue(subscription, variableName);
        if (stateVarValue != null) {
            Object value = stateVarValue.getValue();
            // Events without a LastChange string are ignored.
            if (value != null && (value instanceof String)) {
                final String strValue = (String) value;
                // A value that fails to parse is printed and dropped, and the listener is not
                // told.
                try {
                    LastChange lastChange = new LastChange(new RenderingControlLastChangeParser(), strValue);
                    notifyLastChange(lastChange);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected String getServiceType() {
        return serviceName;
    }
}
