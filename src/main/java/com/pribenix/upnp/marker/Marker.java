/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package com.pribenix.upnp.marker;

public interface Marker {
}
