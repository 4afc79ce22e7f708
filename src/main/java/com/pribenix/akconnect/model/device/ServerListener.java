package com.pribenix.akconnect.model.device;

/**
 * Notified when the content of a Server2 changes, with its new content version.
 */
public interface ServerListener {

    void onContentChanged(Server2 source, String version);
}
