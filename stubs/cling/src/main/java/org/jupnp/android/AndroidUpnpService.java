/*
 * Stand-in for Cling's AndroidUpnpService, which the served fork lacks: what a bound UPnP
 * service hands its clients. Relocated to org.fourthline.cling.android by the shade build.
 */
package org.jupnp.android;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    UpnpService get();

    UpnpServiceConfiguration getConfiguration();

    Registry getRegistry();

    ControlPoint getControlPoint();
}
