package com.pribenix.akconnect.model.device;

/**
 * Notified when the name of a Server2 changes.
 */
public interface ServerListener {

    void onNameChanged(Server2 source, String name);
}
