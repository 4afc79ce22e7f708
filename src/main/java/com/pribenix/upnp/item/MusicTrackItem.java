/*
 * Extends Cling's MusicTrack with constructors that take flat strings and numbers. The constructor
 * chain runs from the 18-argument form, through the single-genre form, to the array form, and then
 * to MusicTrack. Album-art setters tag each URI with a DLNA JPEG_TN profile attribute. The getters
 * read only the first resource and return null when it or the wanted field is missing.
 */
package com.pribenix.upnp.item;

import java.net.URI;
import java.util.ArrayList;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;

public class MusicTrackItem extends MusicTrack {

	public MusicTrackItem(){
		super();
	}
	
	/**
	 * Wraps a single genre and a single art URI into one-element arrays. A null value stays null,
	 * so nothing is set for it.
	 */
	public MusicTrackItem(String id2, String parentID, String title, String creator, String album, String artist,
			String genre, Integer originalTrackNumber, String date, String albumArtURI, Res... resource){
		
		this (id2, parentID, title, creator, album, artist, genre != null ? new String[]{genre} : null,
				originalTrackNumber, date, albumArtURI != null ? new String[]{albumArtURI} : null, resource);
		
	}
	
	/**
	 * Builds exactly one resource. The duration comes in milliseconds and is divided by 1000
	 * before formatting. For example, 125999 becomes 125 seconds, and the sub-second part is
	 * dropped.
	 */
	public MusicTrackItem(String id2, String parentID, String title, String creator, String clazz, String album, String artist,
			String  genre, Integer originalTrackNumber, String date, String albumArtURI, String description, String value,
			String protocolInfo, Long size, Long duration, Long bitsPerSample, Long sampleFrequency){

		this (id2, parentID, title, creator, album, artist, genre, originalTrackNumber, date, albumArtURI);
		
		// A null or empty class string keeps the class that MusicTrack sets by default.
		if (clazz != null && !clazz.isEmpty())
			setClazz(new org.fourthline.cling.support.model.DIDLObject.Class(clazz));
		
		setDescription(description);
		
		ProtocolInfo protocolInfo2 = null;
		if (protocolInfo != null)
			protocolInfo2 = new ProtocolInfo(protocolInfo);
		
		Res res = new Res(protocolInfo2, size, value);
		
		if (duration != null)
			res.setDuration(ModelUtil.toTimeString(duration/1000));
		
		res.setBitsPerSample(bitsPerSample);
		res.setSampleFrequency(sampleFrequency);
		
		addResource(res);
		
	}
	
	/**
	 * A null genre array, track number or art array is skipped, and so is a null or empty date, so
	 * the defaults stay in place.
	 */
	public MusicTrackItem(String id2, String parentID, String title, String creator, String album, String artist,
			String[] genre, Integer originalTrackNumber, String date, String[] albumArtURIs, Res... resource){
		
		super (id2, parentID, title, creator, album, artist, resource);
		
		if (genre != null)
			setGenres(genre);
		
		if (originalTrackNumber != null)
			setOriginalTrackNumber(originalTrackNumber);
		
		if (date != null && ! date.isEmpty())
			setDate(date);
		
		if (albumArtURIs != null)
			setAlbumArtUris(albumArtURIs);
		
	}
	
	public MusicTrackItem(org.fourthline.cling.support.model.item.Item item){
		
		super(item);
		
	}
	
    /**
     * Returns the first album art URI.
     */
	public URI getAlbumArtUri() {
        return getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
    }
	
    /**
     * Accepts string representations of URIs.
     *
     * @param albumArtURIs The URIs to set; might be an empty array or <tt>null</tt> to remove all.
     */
    public void setAlbumArtUris(String[] albumArtURIs) {
    	
        // A null array removes all art. Otherwise each string that URI.create rejects is skipped:
        // three strings with one malformed give two properties.
        if (albumArtURIs == null) {
            removeProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        } 
        
        else{
        	// Convert it to a strongly-typed URI array
            ArrayList<URI> uris = new ArrayList<URI>();
            for (String albumArtURI : albumArtURIs) {
            	
            	try {
            		uris.add(URI.create(albumArtURI));
				} catch (Exception e) {
					e.printStackTrace();
					// Ignore invalid URI and continue with the next one.
				}
            }
            setAlbumArtUris(uris.toArray(new URI[uris.size()]));
        }
        
    }
	
    /**
     * Accepts URIs.
     *
     * @param albumArtURIs The URIs to set; might be an empty array or <tt>null</tt> to remove all.
     */
    public void setAlbumArtUris(URI[] albumArtURIs) {
    	
        // Removes the existing art first, so each call replaces the art rather than appending. An
        // empty array leaves no art.
        removeProperties(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        
        if (albumArtURIs != null) {
            for (URI uri3 : albumArtURIs) {
            	
               DIDLObject.Property.UPNP.ALBUM_ART_URI prop =
                   new DIDLObject.Property.UPNP.ALBUM_ART_URI(
                       uri3
                   );
                   
                // Each art property carries a DLNA profile id of JPEG_TN in the DLNA metadata
                // namespace.
                DIDLObject.Property.DLNA.PROFILE_ID pid = 
                		new DIDLObject.Property.DLNA.PROFILE_ID(
                				new DIDLAttribute ("urn:schemas-dlna-org:metadata-1-0/","dlna","JPEG_TN")
                				);
                
                prop.addAttribute(pid);
                
                addProperty(prop);
            }
        }
        
    }
	
	public String getClassValue(){
		
		return clazz != null ? clazz.getValue() : null;
		
	}
	
	public String getFirstArtistName(){
		
		PersonWithRole artist = getFirstArtist();
		return artist != null ? artist.getName() : null;
		
	}
	
	public String getAlbumArtUriString(){

		URI uri = getAlbumArtUri();
		return uri != null ? uri.toString() : null;
		
	}
	
	public String getResourceValue(){

		Res res = getFirstResource();
		return res != null ? res.getValue() : null;
		
	}
	
	public Long getResourceSize(){
	
		Res res = getFirstResource();
		return res != null ? res.getSize() : null;
	
	}
	
	public String getProtocolInfoString(){

		Res res = getFirstResource();
		ProtocolInfo protocolInfo = res != null ? res.getProtocolInfo() : null;
		return protocolInfo != null ? protocolInfo.toString() : null;
		
	}
	
	public String getContentFormat2(){

		Res res = getFirstResource();
		ProtocolInfo protocolInfo = res != null ? res.getProtocolInfo() : null;
		return protocolInfo != null ? protocolInfo.getContentFormat() : null;
		
	}
	
	/**
	 * Parses the resource's duration string into seconds and multiplies by 1000. For example, 125
	 * seconds gives 125000. A missing, empty or unparsable duration gives null.
	 */
	public Long getDurationMillis(){
		
		Long result = null;
		
		Res res = getFirstResource();
		if (res != null){
			String durationString = res.getDuration();
			if (durationString != null && (! durationString.isEmpty())){
				try{
					long duration = ModelUtil.fromTimeString(durationString);
					result = duration * 1000;
				}
				catch (Exception e){
				}
			}
		}
		
		return result;
		
	}
	
	public Long getBitsPerSample(){

		Res res = getFirstResource();
		return res != null ? res.getBitsPerSample() : null;
		
	}
	
	public Long getSampleFrequency(){

		Res res = getFirstResource();
		return res != null ? res.getSampleFrequency() : null;
		
	}
	
}
