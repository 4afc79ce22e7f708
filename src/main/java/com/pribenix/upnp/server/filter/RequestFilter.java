/*
 * Empty interface: declares no methods, so implementing it requires nothing.
 */
package com.pribenix.upnp.server.filter;

public interface RequestFilter {
}
