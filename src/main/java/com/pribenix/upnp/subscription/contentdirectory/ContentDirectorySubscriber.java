/*
 * Subscribes to a device's ContentDirectory service and reports each SystemUpdateID change to a
 * ContentDirectoryListener as a long. onEventReceived extracts the variable's unsigned integer
 * value and passes it to notifySystemUpdateId, which skips delivery after stop().
 */
package com.pribenix.upnp.subscription.contentdirectory;

import com.pribenix.upnp.subscription.EventSubscriber;

import org.fourthline.cling.model.gena.GENASubscription;
import org.fourthline.cling.model.state.StateVariableValue;
import org.fourthline.cling.model.types.UnsignedVariableInteger;

/**
 * Events subscriber for ContentDirectory
 */
public class ContentDirectorySubscriber extends EventSubscriber {

    private final String serviceName = "ContentDirectory";
    private final String variableName = "SystemUpdateID";

    /**
     * Instantiates a new ContentDirectory events subscriber.
     */
    public ContentDirectorySubscriber() {
        super();
    }

    /**
     * Marks the subscription live and delivers only to ContentDirectoryListener instances while
     * not stopped; other listener types get nothing.
     */
    private void notifySystemUpdateId(long value) {
        boolean isStopped = false;
        synchronized (this) {
            subscribed = true;
            isStopped = stopped;
        }
        if (!isStopped) {
            if (listener != null && (listener instanceof ContentDirectoryListener)) {
                ((ContentDirectoryListener) listener).onSystemUpdateId(device, value, userData);
            }
        }
    }

    @Override
    protected void onEventReceived(GENASubscription subscription) {
        super.onEventReceived(subscription);

        StateVariableValue stateVarValue = getStateVariableValue(subscription, variableName);
        if (stateVarValue != null) {
            Object value = stateVarValue.getValue();
            // Values of any other type, and events without this variable, are ignored.
            if (value != null && (value instanceof UnsignedVariableInteger)) {
                // The unsigned value is held as a Long and unboxed for the callback.
                final Long longValue = ((UnsignedVariableInteger) value).getValue();
                notifySystemUpdateId(longValue.longValue());
            }
        }
    }

    @Override
    protected String getServiceType() {
        return serviceName;
    }
}
