/*
 * Empty interface with no methods; implementers take on no obligations.
 */
package com.pribenix.upnp.server.handler;

public interface MediaHandler {
}
