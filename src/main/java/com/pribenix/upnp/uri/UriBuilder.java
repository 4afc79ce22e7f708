/*
 * Contract for building and recognizing album-art and audio-item URIs; MediaUriBuilder implements
 * it using fixed path keys and a port.
 */
package com.pribenix.upnp.uri;

import java.net.URI;

public interface UriBuilder
{
	public abstract String getAlbumArtPath();

	public abstract String buildAlbumArtUri(URI uri, String resourceId);

	public abstract String getAudioItemPath();

	public abstract String buildAudioItemUri(URI uri, String resourceId);

	public abstract boolean isAlbumArtUri(String uri);

	public abstract boolean isAudioItemUri(String uri);
}
