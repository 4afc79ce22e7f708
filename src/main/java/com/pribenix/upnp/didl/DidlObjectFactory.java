/*
 * Parses DIDL-Lite XML with Cling's DIDLParser and wraps the first container, or if there is none
 * the first item, in this app's model classes. Containers become MusicAlbum2. Items become
 * MusicTrackItem or BroadcastItem, chosen first by Java type and then by the upnp:class string.
 * Anything else comes out as null.
 */
package com.pribenix.upnp.didl;

import com.pribenix.upnp.model.container.MusicAlbum2;
import com.pribenix.upnp.item.BroadcastItem;
import com.pribenix.upnp.item.MusicTrackItem;

import java.util.List;
import java.util.Locale;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.AudioBroadcast;
import org.fourthline.cling.support.model.item.AudioItem;

public class DidlObjectFactory {
	
	/**
	 * These suffixes and substrings are matched against the lowercased upnp:class value.
	 */
	private final String audioItemClass = "audioitem";
	private final String musicTrackClass = "musictrack";
	private final String audioBroadcastClass = "audiobroadcast";
	
	private DidlObjectFactory(){
	}
	
	/**
	 * Returns null for null, empty or "NOT_IMPLEMENTED" input, for a parse failure, or when
	 * nothing was parsed. Containers take precedence over items.
	 */
	public static DIDLObject parse(String xmlDidl){
		
		DIDLObject result = null;
		
		if (xmlDidl != null && ! xmlDidl.isEmpty() && (! "NOT_IMPLEMENTED".equals(xmlDidl))){
			
			DIDLParser parser = new DIDLParser();
			DIDLContent d = null;
			
			try{
				d = parser.parse(xmlDidl);
			} catch (Exception e){
				e.printStackTrace();
			}
			
			if (d != null){
				List<Container> containers = d.getContainers();
				if (containers != null && containers.size() > 0)
					result = new DidlObjectFactory().wrapObject(containers.get(0));
				else{
					List<org.fourthline.cling.support.model.item.Item> items = d.getItems();
					if (items != null && items.size() > 0)
						result = new DidlObjectFactory().wrapObject(items.get(0));
				}
			}
		}
		
		return result;
		
	}
	
	/*
	 * Wraps a Container as a MusicAlbum2
	 */
	private DIDLObject wrapContainer(Container container){
		
		DIDLObject result = null;
		if (container != null){
			result = new MusicAlbum2(container);
		}
		
		return result;
		
	}
	
	/*
	 * Wraps an Item as a MusicTrackItem or BroadcastItem, based on its type or class name
	 */
	private DIDLObject wrapItem(org.fourthline.cling.support.model.item.Item item){
		
		DIDLObject result = null;
		String itemClass;
		
		if (item instanceof org.fourthline.cling.support.model.item.MusicTrack){
			/*
			 * This must come before the "AudioItem" check below because MusicTrack
			 * is a subclass of AudioItem, and therefore any MusicTrack object would
			 * qualify as an AudioItem. The Broadcast class is also an AudioItem, so it
			 * must also be checked before AudioItem
			 */
			result = new MusicTrackItem(item);
		}
		else if (item instanceof AudioBroadcast){
			result = new BroadcastItem(item);
		}
		else if (item instanceof AudioItem){
			result = new MusicTrackItem(item);
		}
		else {
			/*
			 * Fall back to the class name of the item
			 */
			itemClass = getClassName(item);
			if (itemClass != null){
				if (itemClass.endsWith(musicTrackClass)){
					result = new MusicTrackItem(item);
				}
				else if (itemClass.endsWith(audioBroadcastClass)){
					result = new BroadcastItem(item);
				}
				else if (itemClass.contains(audioItemClass)){
					result = new MusicTrackItem(item);
				}
			}
		}
		
		return result;
		
	}
	
	private String getClassName(DIDLObject item){

		// Starts from "" rather than null, so the caller's endsWith and contains calls need no
		// null check.
		String result = "";
		if (item != null){
			DIDLObject.Class tempClass = item.getClazz();
			if (tempClass != null){
				String tempValue = tempClass.getValue();
				if (tempValue != null){
					// Locale.US keeps lowercasing independent of the device locale.
					result = tempValue.toLowerCase(Locale.US);
				}
			}
		}
		
		return result;
		
	}
	
	public static DIDLObject wrap(DIDLObject object){
		
		return new DidlObjectFactory().wrapObject(object);
		
	}
	
	/**
	 * Objects that are neither a Container nor an Item give null.
	 */
	public DIDLObject wrapObject(DIDLObject object){
		
		DIDLObject result = null;
		
		if (object != null){
			if (object instanceof Container){
				result = wrapContainer((Container)object);
			}
			else if (object instanceof org.fourthline.cling.support.model.item.Item){
				result = wrapItem((org.fourthline.cling.support.model.item.Item)object);
			}
		}
		
		return result;
		
	}
	
}
