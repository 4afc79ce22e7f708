/*
 * Supplies the shared control point access, media controller and UPnP settings.
 */
package com.pribenix.upnp;

import com.pribenix.upnp.media.MediaController;
import com.pribenix.upnp.uri.UpnpConfig;

public interface UpnpHost {

	ControlPointAccess getController();
	
	MediaController getMediaManager();

	UpnpConfig getSettings();
}
