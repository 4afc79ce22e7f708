/*
 * Models a music-album container on top of Cling's Container, storing artist, genre and album-art
 * URIs as DIDL properties rather than fields. Each setter removes every property of its kind and
 * then adds one per array element, so a call replaces rather than appends. Each getter returns
 * only the first property of that kind. The full constructor passes its optional values through
 * those same setters and skips any that are null.
 */
package com.pribenix.upnp.model.container;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.container.Container;

public class MusicAlbum2 extends  Container  {

    public MusicAlbum2() {
    }
    
    public MusicAlbum2(String id, String parentID, String title, String creator, String upnpClass, Integer childCount, String artistName, String genre, String icon) {
    	// The class is built from upnpClass even when it is null or empty; the check below then
    	// overwrites it with object.container.
    	super(id, parentID, title, creator, new org.fourthline.cling.support.model.DIDLObject.Class(upnpClass), childCount);
    	
    	// make sure that valid 'upnp:class' value
    	if (upnpClass == null || upnpClass.isEmpty()) {
    		setClazz(new org.fourthline.cling.support.model.DIDLObject.Class("object.container"));
    	}
    	
    	if (artistName != null) {
    		setArtists(new String[] { artistName });
    	}
    	
    	if (genre != null) {
    		setGenres(new String[]{ genre });
    	}
    	
    	if (icon != null) {
    		setAlbumArtUriStrings(new String[] { icon });
    	}
    }

    public MusicAlbum2(final Container other) {
        super(other);
    }

    public PersonWithRole getArtist() {
        return getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
    }

    /**
     * artistNames must be non-null; an empty array just removes all artists, and each name is
     * wrapped in a PersonWithRole built from the name alone.
     */
    public void setArtists(String[] artistNames) {
        removeProperties(DIDLObject.Property.UPNP.ARTIST.class);
        for (String artistName : artistNames) {
            addProperty(new DIDLObject.Property.UPNP.ARTIST(new PersonWithRole(artistName)));
        }
    }

    public void setAlbumArtUris(URI[] uris) {
        removeProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        for (URI uri : uris) {
            DIDLObject.Property.UPNP.ALBUM_ART_URI albumArt = new DIDLObject.Property.UPNP.ALBUM_ART_URI(uri);
            // Every URI gets the same DLNA profile attribute, JPEG_TN in the dlna namespace,
            // whatever the image at that URI is.
            albumArt.addAttribute(
            		new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute("urn:schemas-dlna-org:metadata-1-0/", "dlna", "JPEG_TN")));
            addProperty(albumArt);
        }
    }

    public String getGenre() {
        return getFirstPropertyValue(DIDLObject.Property.UPNP.GENRE.class);
    }
    
    public void setGenres(String[] genres) {
        removeProperties(DIDLObject.Property.UPNP.GENRE.class);
        for (String genre : genres) {
            addProperty(new DIDLObject.Property.UPNP.GENRE(genre));
        }
    }

    public URI getAlbumArtUri() {
		return getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
	}
    
    public void setAlbumArtUriStrings(String[] uriStrings) {
        // A null array leaves existing album-art properties untouched, but an array whose every
        // entry fails to parse yields an empty array and so removes them all; one valid and one
        // malformed string leave a single album-art URI.
        if (uriStrings != null) {
        	final List<URI> uriList = new ArrayList<URI>();
            for (String uriString : uriStrings) {
                try {
                    uriList.add(URI.create(uriString));
                } catch (Exception ex) {
                    // Ignore invalid URI
                	ex.printStackTrace();
                }
            }
            setAlbumArtUris(uriList.toArray(new URI[uriList.size()]));
        }
    }
    
    public String getUpnpClass() {
    	return (clazz != null) ? clazz.getValue() : null;
    }
    
    public String getArtistName() {
    	String artistName = null;
    	
    	PersonWithRole artist = getArtist();
    	if (artist != null) {
    		artistName = artist.getName();
    	}
    	
    	return artistName;
    }
    
    public String getAlbumArtUriString() {
    	String uri = null;
    	
    	URI albumArtUri = getAlbumArtUri();
    	if (albumArtUri != null) {
    		uri = albumArtUri.toString();
    	}
    	
    	return uri;
    }
}
