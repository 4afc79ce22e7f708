/*
 * Lets a caller attach user data to an action, then start it or cancel it.
 */
package com.pribenix.upnp.action;

public interface ActionController<T extends ActionCallback2> {

    void startAction();
    void setUserData(Object userData);
    void cancel();
}
